/*
 * Shows a vertical popup menu with four icon items anchored to a given view and forwards each item
 * click to a static FaceDetectActivity action. Camera, gallery, undo and save are chosen by the
 * item's action id, and a save failure is shown as a toast instead of being thrown.
 */
package com.fenvoro.zombiechanger.settingNavigation;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenvoro.zombiechanger.FaceDetectActivity;
import com.fenvoro.zombiechanger.R;

import java.io.IOException;

public class NavigationBar extends Activity{
	private Context context;
	private View v;
	boolean alarmCheck = false;
	boolean callCheck = false;
	boolean smsCheck = false;
	private QuickAction menuAction;

	/**
	 * The context must be an Activity, because the camera and gallery actions cast it; v is the
	 * view the menu is anchored to.
	 */
	public NavigationBar(Context context, View v)
	{
		this.context = context;
		this.v = v;
	}
	
	public void showSideMenu()
	{
        // The ids 1 to 4 are what the click switch matches on, while the order of the
        // addActionItem calls sets the display order: refresh, save, load, photo.
        ActionItem photoItem  	= new ActionItem(1, context.getResources().getDrawable(R.drawable.photo_basic));
        ActionItem loadItem     = new ActionItem(2, context.getResources().getDrawable(R.drawable.load_basic));
        ActionItem refreshItem  = new ActionItem(3, context.getResources().getDrawable(R.drawable.refresh_basic));
        ActionItem saveItem     = new ActionItem(4, context.getResources().getDrawable(R.drawable.save_basic));
		
		menuAction = new QuickAction(context, LinearLayout.VERTICAL);// 初始化QuickAction
		
		    
	    menuAction.addActionItem(refreshItem);
        menuAction.addActionItem(saveItem);
        menuAction.addActionItem(loadItem);
        menuAction.addActionItem(photoItem);
		menuAction.show(v); // 从这里开始执行QuickAction 把window锚到v显示
		menuAction.setAnimStyle(4); // 设置显示的动画放式
		menuAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
		{
			 
                @Override
                public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                 switch(actionId) {
                 case 1: //camera
                                  FaceDetectActivity.startCamera((Activity)NavigationBar.this.context);
                                  break;
                 case 2: //load
                                  FaceDetectActivity.startGalleryActivity((Activity)NavigationBar.this.context);
                                  break;
                 case 3: //refresh
                                  FaceDetectActivity.undo();
                                  break;
                 case 4: //save
                                  // An IOException from saving is logged and shown in a long toast
                                  // ending in "Error", so the menu keeps working.
                                  try
                                  {
                                       FaceDetectActivity.saveImage(NavigationBar.this.context);
                                  }
                                  catch (IOException e)
                                  {
                                  	e.printStackTrace();
                                  	Toast.makeText(NavigationBar.this.context, e.toString() + "Error", Toast.LENGTH_LONG).show();
                                  }
                                  break;
                 }
                }
        });
		
	}
	
}

/*
 * Lets the user pick a photo from the gallery or the camera, scales it to 480 pixels wide, saves
 * it as a JPEG under the Scare folder on external storage, and broadcasts its path to the upload
 * service. The service answers with an UPLOAD_FINISH broadcast, which UploadList receives. On
 * success, the service's image and links replace the preview, and the two main buttons change from
 * Submit/Cancel to Share/Use the image. Every UI change is queued through sendAnMessage to the
 * handler's numbered cases. flag records which pair of button meanings is active, and static
 * fields carry the bitmap and links between this activity, UploadFileService and
 * ScareYourFriendActivity.
 */
package com.fenvoro.zombiechanger.scareyourfriends;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.fenvoro.zombiechanger.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class PicActivity extends Activity {
	/**
	 * Eight frames built in onCreate; imageView shows them in a loop while an upload is pending
	 * (handler case 0) and hides them again in cases -1 and 1.
	 */
	private AnimationDrawable animationDrawable;  
	private ImageView imageView;
	
	/**
	 * Static fields are initialised when the class loads, so the two constants declared further
	 * down are already set when this instance field is built.
	 */
	final String pic_path = SDCARD_ROOT_PATH + SAVE_PATH_IN_SDCARD;
	Button btnOKorSave;
	Button btnCancelorShare;
	Button upload;
	ImageView upload_image;
	
	/**
	 * Sent as the TITLE, TAG and URL extras of the NEW_FILE broadcast in addFileToUploadService.
	 */
	public static String pic_title = "zombie";
	public static String pic_tag = "11111";
	public static String pic_http = "https://share.example/upload.php";
	/**
	 * Both links are copied from UploadFileService when an upload succeeds; share() sends
	 * pic_save_http as plain text.
	 */
	public static String pic_save_http;
	public static String pic_more_http;
	/**
	 * Holds the current bitmap: first the picked photo, then the image returned by the service.
	 * save() and more() both read it.
	 */
	public static Bitmap image;
	/**
	 * Full path of the last JPEG written by onActivityResult, sent to the service as ADDFILEPATH.
	 */
	public static String path;
	
	/**
	 * False while the buttons mean Submit/Cancel, and true after a successful upload, when they
	 * mean Share/Use the image.
	 */
	boolean flag;
	/**
	 * onCreate sets this to 1, the value that makes addFileToUploadService, save and share do
	 * their work.
	 */
	int num;
	
	private void startAds() {
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(UploadList);
		super.onDestroy();
		}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pic);
		upload_image = (ImageView)findViewById(R.id.upload_image);
		
		flag = false;
		num = 1;
		
		btnOKorSave = (Button)findViewById(R.id.upload_OK);
		// In the Share state the button queues case 2. Otherwise it queues case 0, which shows the
		// spinner, and sends the file to the service.
		btnOKorSave.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(flag) {
					sendAnMessage(2);
				}
				else {
					sendAnMessage(0);
					addFileToUploadService();
				}
			}       		
    	});
		
		btnCancelorShare = (Button)findViewById(R.id.upload_Cancel);
		// Before a successful upload this simply closes the activity; afterwards it queues case 3,
		// which hands the image back through more().
		btnCancelorShare.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(flag) {
					sendAnMessage(3);
				}
				else {
					finish();
				}
			}      
		});
		
		upload = (Button)findViewById(R.id.upload_tip);
		// Resets the buttons to the Submit/Cancel state and hides them until a new photo has been
		// saved (case 4), then opens the source chooser.
		upload.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				btnOKorSave.setVisibility(View.INVISIBLE);
				btnCancelorShare.setVisibility(View.INVISIBLE);
				btnOKorSave.setText("Submit");
				btnCancelorShare.setText("Cancel");

				flag = false;
				showSelectWindow(PicActivity.this, findViewById(R.id.upload_image));
			}       		
    	});
		
		btnOKorSave.setVisibility(View.INVISIBLE);
		btnCancelorShare.setVisibility(View.INVISIBLE);
		
        // Registration here is paired with unregisterReceiver in onDestroy; both must stay. From
        // API 33 the receiver is marked not exported, so it takes only broadcasts from this app;
        // below it, the signature permission of UploadFileService does the same.
        IntentFilter filter = new IntentFilter(ACTION_FINISH);     
        if (Build.VERSION.SDK_INT >= 33) {
        	registerReceiver(UploadList, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
        	registerReceiver(UploadList, filter, UploadFileService.PERMISSION, null);
        }
        
        imageView = (ImageView)findViewById(R.id.imageview1);
        imageView.setVisibility(View.INVISIBLE);
        animationDrawable = new AnimationDrawable();  
        // Frames are looked up by name, progress_1 to progress_8. At 100 ms each, one loop of the
        // animation lasts 800 ms.
        for(int i = 1; i <= 8; i++) {  
        	int id = getResources().getIdentifier("progress_"+i, "drawable", getPackageName());  
        	animationDrawable.addFrame(getResources().getDrawable(id), 100);  
        }          
        animationDrawable.setOneShot(false);  
        imageView.setImageDrawable(animationDrawable);
		
		// start upload_sevice
		Intent i = new Intent();
		// setPackage limits the action to this app, because Android 5.0 and later reject implicit
		// intents for startService.
		i.setAction("com.learn.scare.service");
		i.setPackage(getPackageName());
		startService(i);
		Toast.makeText(this, "Select a photo from albums or camera!", Toast.LENGTH_LONG).show();
	}
	
	private void addFileToUploadService() {
		if(num == 1) {
			// Sent as a broadcast rather than a direct service call; the service must already be
			// running from onCreate to receive it.
			Intent intentAddFile = new Intent(ACTION);
			intentAddFile.putExtra("TITLE", pic_title);
			intentAddFile.putExtra("URL", pic_http);
			intentAddFile.putExtra("ADDFILEPATH", path);
			intentAddFile.putExtra("TAG", pic_tag);
			intentAddFile.putExtra("WHO", ACTION_NEW_WHO);
			sendBroadcast(intentAddFile);
		}
		else if (num ==2 ) {
			
		}
	}
	
	private static final String ACTION_NEW_WHO = "1";
	private static final String ACTION = "com.learn.scare.action.NEW_FILE";
	private static final String ACTION_FINISH = "com.learn.scare.action.UPLOAD_FINISH";
	/**
	 * Runs on the main thread. RESULT "YES" with NUMBER 1 is the only case that fills the preview;
	 * any other result string counts as failure.
	 */
	private final BroadcastReceiver UploadList = new BroadcastReceiver() {
		@Override
		public void onReceive(Context content, Intent intent) {
			String result = intent.getStringExtra("RESULT");
			// This local shadows the num field, so the broadcast's NUMBER never changes the field.
			int num = intent.getIntExtra("NUMBER", 0 );
			if(result.equals("YES"))
			{
				if(num == 1) {
					flag = true;
					btnOKorSave.setText("Share");
					btnCancelorShare.setText("Use the image");
			
					// The message is only queued, so the handler runs case 1 after this method
					// returns. save() therefore writes the service image assigned just below, not
					// the picked photo.
					sendAnMessage(1);			

					image = UploadFileService.image;
					upload_image.setImageBitmap(image);
					pic_save_http = UploadFileService.pic_save_http;
					pic_more_http = UploadFileService.pic_more_http;
				}
			}
			else {
				flag = false;
				Toast.makeText(PicActivity.this, "The photo can not recognized, please select another or try agian !", Toast.LENGTH_LONG).show();
				// Case -1 shows the buttons again and stops the spinner. The labels keep whatever
				// text they last had.
				sendAnMessage(-1);
			}
		}
	};
	
	
	/**
	 * Codes: -1 failure, 0 upload started, 1 upload succeeded, 2 share, 3 use image, 4 photo
	 * saved. Going through the handler defers each change until the current callback returns.
	 */
	private void sendAnMessage(int num) {
		Message msg = new Message();
		msg.what = num;
		handler.sendMessage(msg);
	}
	
	/**
	 * Returns the width in physical pixels, not dp.
	 */
	public int getDisplayMetrics() {  
        DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);          
        return dm.widthPixels;  
	}   
	
	 private void showSelectWindow(Context context, View parent) {
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	final View vPopupWindow = inflater.inflate(R.layout.select_pop, null, false);
 	
    	final PopupWindow window;
    	vPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.select_style));
    	// Screens wider than 320 pixels get a 320×420 popup, others 250×400. The last argument
    	// makes the popup focusable, so it takes touches and the Back key.
    	if(getDisplayMetrics() > 320) {
    		window = new PopupWindow(vPopupWindow, 320, 420,true);	 
    	}
    	else {window = new PopupWindow(vPopupWindow, 250, 400,true);	}

		Button btn1 = (Button) vPopupWindow.findViewById(R.id.select_albums);		
		btn1.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Request code 1 is handled by case 1 of onActivityResult.
				PicActivity.this.startActivityForResult(intent, 1);
				window.dismiss();
			}    		
		});
	
		Button btn2 = (Button) vPopupWindow.findViewById(R.id.select_camera);
		btn2.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(isHasSdcard()){   
					//打开系统相机，并获取拍摄照片
			    	File path = new File( SDCARD_ROOT_PATH + SAVE_PATH_IN_SDCARD);
		    		if ( !path.exists()) {
		    			path.mkdirs();
		    		}
			        
					try {
					// No EXTRA_OUTPUT is given, so the camera app returns only a small bitmap in
					// the "data" extra. Case 2's extras branch reads it.
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);		    
				    startActivityForResult(intent, 2);
				    } catch (Exception e) {
				    	e.printStackTrace();
				    }
				}
			    else {
			    	Toast.makeText(getApplicationContext(),"There is no SDcard, please check !",Toast.LENGTH_SHORT).show();
			    } 
			    window.dismiss(); 
			}
		});
	
		Button btn3 = (Button) vPopupWindow.findViewById(R.id.select_Cancel);
		btn3.setOnClickListener(new OnClickListener(){
			 @Override
			public void onClick(View v) {
				 window.dismiss();
			 }
		});
    	
	    // Anchored on the preview view but centred in the window, with no offset.
	    window.showAtLocation(parent, Gravity.CENTER, 0, 0); 
    }
	
    /**
     * Returns true only when external storage is mounted, as Environment.MEDIA_MOUNTED reports it.
     */
    public static boolean isHasSdcard() {    
        String status = Environment.getExternalStorageState();    
        if (status.equals(Environment.MEDIA_MOUNTED)) {    
            return true;    
        } else    
            return false;    
    	} 
    
    
    public static final String IMAGE_CAPTURE_NAME = "cameraTmp";    
    public static final String SAVE_PATH_IN_SDCARD = "/Scare/";
    public static final String SDCARD_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
  
    /**
     * Both request codes share the same steps: decode from the returned URI, or else from the
     * "data" extra, scale, save, scan, then queue case 4. Any exception is logged and no message
     * is sent. Results other than RESULT_OK are ignored.
     */
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {  
    	if(resultCode==RESULT_OK)
    	{
    		switch(requestCode)
    		{
    		case 1:
    			if(data!=null)
    			{
    				Uri mImageCaptureUri = data.getData();
    				if (mImageCaptureUri != null) {
    				try {
    					image = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mImageCaptureUri);
    					
    				       int width = image.getWidth();
    					   int height = image.getHeight();
    					   //set new width & height
    					   int newWidth = 480;
    					   // Keeps the aspect ratio with integer division; for example, 1200×900
    					   // gives 480×360 (scale 0.4), and 1000×333 gives 480×159.
    					   int newHeight = newWidth * height / width;
    					   //compute scaling ratio
    					   float scaleWidth = ((float) newWidth) / width;
    					   float scaleHeight = ((float) newHeight) / height;
    					   Matrix matrix = new Matrix();
    					   //resize bitmap
    					   matrix.postScale(scaleWidth, scaleHeight);
    					   
    					   Bitmap bm = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
    					    
    					if (image != null) {
    						// The millisecond timestamp becomes the file name, which path must
    						// match exactly for the service to find the file.
    						String name = Long.toString(System.currentTimeMillis());
    						saveSeleteImageFile(bm, name);
    						path = pic_path + name + ".jpg";
    						// The media scanner is asked to pick up the new file.
    						MediaScannerConnection.scanFile(this, new String[] { path }, null, null);
    						sendAnMessage(4);
    					}
    				} catch (Exception e) {
    					
    					e.printStackTrace();
    				}
    			} else {
    				try {
    				// Used when the result carries no URI, as with a camera thumbnail; a missing
    				// bitmap makes getWidth throw, which the catch below logs.
    				Bundle extras = data.getExtras();
    				if (extras != null) {
    					image = extras.getParcelable("data");
    					
    					int width = image.getWidth();
    					   int height = image.getHeight();
    					   //set new width & height
    					   int newWidth = 480;
    					   int newHeight = newWidth * height / width;
    					   //compute scaling ratio
    					   float scaleWidth = ((float) newWidth) / width;
    					   float scaleHeight = ((float) newHeight) / height;
    					   Matrix matrix = new Matrix();
    					   //resize bitmap
    					   matrix.postScale(scaleWidth, scaleHeight);
    					   
    					   Bitmap bm = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
    					    
    					if (image != null) {
    						String name = Long.toString(System.currentTimeMillis());
    						saveSeleteImageFile(bm, name);
    						path = pic_path + name + ".jpg";
    						MediaScannerConnection.scanFile(this, new String[] { path }, null, null);
    						sendAnMessage(4);
    					}
    				}
    				}catch (Exception e) {
    					
    					
    					e.printStackTrace();
    				}
			
    			}
    			}
    			break;
    		case 2:
    			if(data!=null)
    			{
    				Uri mImageCaptureUri = data.getData();
    				if (mImageCaptureUri != null) {
    				try {
    					image = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mImageCaptureUri);
    					
    					   int width = image.getWidth();
    					   int height = image.getHeight();
    					   //set new width & height
    					   int newWidth = 480;
    					   int newHeight = newWidth * height / width;
    					   //compute scaling ratio
    					   float scaleWidth = ((float) newWidth) / width;
    					   float scaleHeight = ((float) newHeight) / height;
    					   Matrix matrix = new Matrix();
    					   //resize bitmap
    					   matrix.postScale(scaleWidth, scaleHeight);
    					   
    					   Bitmap bm = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
    					    
    					if (image != null) {
    						String name = Long.toString(System.currentTimeMillis());
    						saveSeleteImageFile(bm, name);
    						path = pic_path + name + ".jpg";
    						MediaScannerConnection.scanFile(this, new String[] { path }, null, null);
    						sendAnMessage(4);
    					}
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			} else {
    				try {
    				Bundle extras = data.getExtras();
    				if (extras != null) {
    					image = extras.getParcelable("data");
    					
    					int width = image.getWidth();
    					   int height = image.getHeight();
    					   //set new width & height
    					   int newWidth = 480;
    					   int newHeight = newWidth * height / width;
    					   //compute scaling ratio
    					   float scaleWidth = ((float) newWidth) / width;
    					   float scaleHeight = ((float) newHeight) / height;
    					   Matrix matrix = new Matrix();
    					   //resize bitmap
    					   matrix.postScale(scaleWidth, scaleHeight);
    					   
    					   Bitmap bm = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
    					    
    					if (image != null) {
    						String name = Long.toString(System.currentTimeMillis());
    						saveSeleteImageFile(bm, name);
    						path = pic_path + name + ".jpg";
    						MediaScannerConnection.scanFile(this, new String[] { path }, null, null);
    						sendAnMessage(4);
    					}
    				}
    				}catch (Exception e) {
    					
    					e.printStackTrace();
    				}
			
    			}
    			}
    			break;
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    	
	} 
    
    /**
     * Takes a bare file name and adds the folder and ".jpg" itself. mkdir creates only the last
     * folder level, and write errors propagate to the caller.
     */
    private void saveSeleteImageFile(Bitmap bm, String fileName) throws IOException {   
        
        File dirFile = new File(pic_path);   
        if (!dirFile.exists())  { 
        	dirFile.mkdir();      
        } 
        
        File myFile = new File(pic_path + fileName + ".jpg");     
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myFile)); 
        
        bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);  
        bos.flush(); 
        bos.close(); 
    } 
    
    /**
     * Stores the service-returned image under an MD5-hex name of the current timestamp and adds
     * the path to ScareYourFriendActivity.favo_list. An IOException is logged and the path is not
     * added.
     */
    private void save() {
    	String name = Long.toString(System.currentTimeMillis());
    	
    	String path = pic_path + getStringMD5(name) + ".jpg";
		if (num == 1) {
			try {
				saveImageFile(image, path);
				ScareYourFriendActivity.favo_list.add(path);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (num ==2 ) {
			
		}
		return;
    }
    
 	private void share() {
 		if(num == 1) {
 			try{
	 		// Shares only the link text, not the image file, through the system chooser.
	 		Intent intent = new Intent(Intent.ACTION_SEND);
	 		intent.setType("text/plain");
	 		intent.putExtra(Intent.EXTRA_TEXT, pic_save_http);
	 		startActivity(Intent.createChooser(intent, "Share"));
	 		}
	 		catch (Exception e) {
	 			
	 			e.printStackTrace();
	 		}
 		}
 		else if (num == 2) {
 			
 			
 		}
 		return;
 	}
 	
    private void more() {
		// Hands the image back through ScareYourFriendActivity's static fields and sets its flag
		// before closing this activity.
		ScareYourFriendActivity.imageResBitmap = image;
		ScareYourFriendActivity.flag = true;
		
			
		finish();
 	}

    /**
     * Built with no looper argument while the activity is created on the main thread, so messages
     * run on the UI thread. Case 1 also calls save(), and case 4 resets flag and shows the newly
     * saved photo.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) { 
        	switch (msg.what) {
        	case -1:
        		upload.setVisibility(View.VISIBLE);
        		btnOKorSave.setVisibility(View.VISIBLE);
        		btnCancelorShare.setVisibility(View.VISIBLE);
        		imageView.setVisibility(View.INVISIBLE);
        		animationDrawable.stop();
        		break;
        	case 0:
        		
        		startAds();
        		upload.setVisibility(View.INVISIBLE);
        		btnOKorSave.setVisibility(View.INVISIBLE);
        		btnCancelorShare.setVisibility(View.INVISIBLE);
        		imageView.setVisibility(View.VISIBLE);
        		animationDrawable.start();
        		break;
        		
        	case 1:
        		upload.setVisibility(View.VISIBLE);
        		btnOKorSave.setVisibility(View.VISIBLE);
        		btnCancelorShare.setVisibility(View.VISIBLE);
        		imageView.setVisibility(View.INVISIBLE);
        		animationDrawable.stop();
        		save();
        		break;
        	case 2: 
        		share();
        		break;
        		
        	case 3:
        		more();
        		break;
        	case 4:
        		flag = false;
				btnOKorSave.setVisibility(View.VISIBLE);
				btnCancelorShare.setVisibility(View.VISIBLE);
				
				upload_image.setImageBitmap(image);
        	}
        } 
    };
    
	/**
	 * The digest is 16 bytes, so the result is a 32-character lowercase hex string. If the digest
	 * fails, the input string is returned unchanged.
	 */
	private String getStringMD5(String originString) {
		String resultString = null;
		try {
			resultString = new String(originString);
			MessageDigest md = MessageDigest.getInstance("MD5");
			resultString = bytesToString(md.digest(resultString.getBytes()));

		} catch (Exception ex) {

		}
		return resultString;
	}

	private String bytesToString(byte[] data) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		char temp[] = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			byte b = data[i];
			// The mask is needed because the byte is sign-extended; for example, (byte)0xA7
			// becomes 0xFFFFFFA7, and >>> 4 & 0x0f yields 0xA, so the pair written is "a7".
			temp[i * 2] = hexDigits[b >>> 4 & 0x0f];
			temp[i * 2 + 1] = hexDigits[b & 0x0f];
		}
		return new String(temp);
	}
	
	/**
	 * Unlike saveSeleteImageFile, this takes a full path, not a bare name.
	 */
	private void saveImageFile(Bitmap bm, String fileName) throws IOException {   
        
        File dirFile = new File(pic_path);   
        if (!dirFile.exists())  { 
        	dirFile.mkdir();      
        } 
        
        File myFile = new File(fileName);     
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myFile)); 
        
        bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);  
        bos.flush(); 
        bos.close(); 
	} 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the spinner is visible, returning false without calling super keeps the default
		// Back handling from closing the activity.
		if ( keyCode == KeyEvent.KEYCODE_BACK
				&& this.imageView.getVisibility() == View.VISIBLE ) {
			return false;
		}
		else return super.onKeyDown(keyCode, event);
	}

}

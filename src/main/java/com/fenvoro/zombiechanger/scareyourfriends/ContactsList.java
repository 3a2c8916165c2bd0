/*
 * Lists the images whose paths are in ScareYourFriendActivity.favo_list, each with a checkbox, and
 * removes the ticked entries from that list. prepareData decodes each path into a bitmap and
 * builds data, a list of maps with ICON, NAME and CHECK ("0" or "1"), in the same order as
 * favo_list. The adapter's checkbox listener rewrites CHECK in that same list, and the OK button
 * calls getContact, which removes every ticked entry from both lists and raises
 * ScareYourFriendActivity.delete_flag before closing. Only list entries are removed; the image
 * files themselves are not touched.
 */
package com.fenvoro.zombiechanger.scareyourfriends;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoro.zombiechanger.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsList extends Activity {
Button		Delete;
	Button cancel;
	private ListView listView;
	private List<Map<String, Object>> data;
	/**
	 * Entry count of data; getView compares positions against it and getContact lowers it as rows
	 * are removed.
	 */
	private int totalNum;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.delete);
		listView = (ListView) findViewById(R.id.contact);

		prepareData();
		listView.setAdapter(new EfficientAdapter(this, data));
		
		Delete = (Button) findViewById(R.id.ok);
		
		Delete.setOnClickListener(new  View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// getContact returns true only if at least one row was ticked and removed;
				// otherwise the screen stays open.
				if (getContact()) {
					// Tells ScareYourFriendActivity that favo_list changed while this screen was
					// open.
					ScareYourFriendActivity.delete_flag = true;
					//distroyed the screen....
					ContactsList.this.finish();
				} else {
					Toast.makeText(getApplicationContext(),
							"Selete images frist !", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
		
		cancel = (Button) findViewById(R.id.no);
		
		cancel.setOnClickListener(new  View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				//Destroy the screen....
				ContactsList.this.finish();
			}
		});
		
		
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Empties data on the way out.
		clearFlag();
	}

	//drop the list data
	private void clearFlag() {
		data.clear();
		totalNum = 0;
	}

	//build the list entries from the saved images
	private void prepareData() {
		data = new ArrayList<Map<String, Object>>();
		totalNum = 0;

		int i = 0;
		int len = ScareYourFriendActivity.favo_list.size();
		for (i = 0; i < len; ++i) {
			// A missing file gets the fault drawable; an IOException from close keeps the bitmap
			// already decoded, and a file BitmapFactory can't decode leaves null.
			Bitmap _bitmap = null;
			FileInputStream FIS = null;
			try {
				FIS = new FileInputStream(ScareYourFriendActivity.favo_list.get(i));
				_bitmap = BitmapFactory.decodeStream(FIS);
				FIS.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				_bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.fault);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Labels are 1-based: index 0 shows as "image 1".
			String _name = "image " + String.valueOf(i + 1);
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("ICON", _bitmap);
			item.put("NAME", _name);
			// CHECK is a string flag; the adapter and getContact compare it with "1".
			item.put("CHECK", "0");
			data.add(item);
		}

		totalNum = data.size();

	}

	// delete the selected images
	private boolean getContact() {
		boolean res = false;
		Map<String, Object> item = new HashMap<String, Object>();
		int i = 0;
		// The loop bound comes from favo_list, so data must be exactly as long and in the same
		// order.
		totalNum = ScareYourFriendActivity.favo_list.size();
		for (i = 0; i < totalNum; ++i) {
			item = data.get(i);
			String ch = (String) item.get("CHECK");
			if (ch.equals("1")) {
				res = true;
				// Removing at i shifts later entries down, so i steps back to recheck the same
				// slot. Example: with rows 1 and 2 ticked out of 4, i=1 removes row 1, the old row
				// 2 moves to index 1 and is removed next, leaving 2 rows.
				ScareYourFriendActivity.favo_list.remove(i);
				data.remove(i);
				--totalNum;
				--i;
			}
		}
		return res;
	}

	private class EfficientAdapter extends BaseAdapter {
		/**
		 * Holds the most recent map read from mdata.
		 */
		Map<String, Object> cache;

		private List<Map<String, Object>> mdata;
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context, List<Map<String, Object>> data) {
			// Same list object as data, so ticks made here are what getContact reads.
			mdata = data;
			mInflater = LayoutInflater.from(context);
			cache = new HashMap<String, Object>();
		}

		@Override
		public int getCount() {
			return mdata.size();
		}

		@Override
		public Object getItem(int position) {
			return mdata.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder = null;
				// An existing row is reused only for positions at or past totalNum; every other
				// position inflates and binds a new row.
				if (convertView != null && position >= totalNum) {
					holder = (ViewHolder) convertView.getTag();
				} else {
					convertView = mInflater.inflate(R.layout.list_item_icon_text,
							null);
					holder = new ViewHolder();
					holder.check = (CheckBox) convertView.findViewById(R.id.check);
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.icon = (ImageView) convertView.findViewById(R.id.icon);
					convertView.setTag(holder);
					// change mData
					cache = mdata.get(position);
					String name = (String) cache.get("NAME");
					Bitmap icon = (Bitmap) cache.get("ICON");
					String state = (String) cache.get("CHECK");
					if (state.equals("1"))
						holder.check.setChecked(true);
					else
						holder.check.setChecked(false);

					holder.check.setText("");
					// The position stored as a tag lets the shared listener find which map to
					// update.
					holder.check.setTag(position);

					holder.check
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								public void onCheckedChanged(CompoundButton buttonView,
										boolean isChecked) {
									if (isChecked) {
										int index = Integer.parseInt(buttonView.getTag()
												.toString());
										cache = mdata.get(index);
										Map<String, Object> item = new HashMap<String, Object>();
										item.put("ICON", cache.get("ICON"));
										item.put("NAME", cache.get("NAME"));
										item.put("CHECK", "1");
										mdata.set(index, item);
									} else {
										int index = Integer.parseInt(buttonView.getTag()
												.toString());
										cache = mdata.get(index);
										Map<String, Object> item = new HashMap<String, Object>();
										item.put("ICON", cache.get("ICON"));
										item.put("NAME", cache.get("NAME"));
										item.put("CHECK", "0");
										mdata.set(index, item);
									}
								}
							});
					holder.name.setText(name);
					holder.icon.setImageBitmap(icon);
				}

			} catch (Exception e) {
			}
			return convertView;
		}

	}

	/**
	 * Caches the three child views of a row in its tag.
	 */
	private class ViewHolder {
		CheckBox check;
		TextView name;
		ImageView icon;
	}
}

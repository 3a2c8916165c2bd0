/*
 * Shows every file in the external-storage folder /ZombieChanger/ as a grid of image cells and
 * lets the user open, delete or email one. onCreate builds the image display options and the click
 * listeners, then starts MyGalleryAsy, which fills the static photo list off the main thread
 * behind a progress dialog and attaches ImageAdapter once that list is non-empty. photo is shared
 * state: the adapter sizes and loads cells from it, and deletion and email look entries up by grid
 * position, so its order must match the grid. A tap opens ViewOnePic with the position, and a
 * RESULT_OK reply closes this screen too.
 */
package com.fenvoro.zombiechanger.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.fenvoro.zombiechanger.CutPictureName;
import com.fenvoro.zombiechanger.R;
import com.fenvoro.zombiechanger.contact.Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MyGallery extends Activity {
	private GridView gridView;
	private ImageAdapter imageAdapter;
	public static ArrayList<String> photo = new ArrayList<String>();
	/**
	 * Request code for ViewOnePic, matched again in onActivityResult.
	 */
	private final int START_VIEW_ONE = 100;
	private String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
	private String newFolder = "/ZombieChanger/";
	/**
	 * _location is set by readImage to the folder path; imageFileList holds the raw names returned
	 * by File.list.
	 */
	private String _location, imageFileList[];
	ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
	/**
	 * Built in onCreate before any adapter exists, so every getView call finds it set.
	 */
	DisplayImageOptions options;

	/**
	 * Removes the file first, then the entry at the same index in photo, then redraws the grid
	 * with one fewer cell. A file that can't be deleted keeps its cell.
	 */
	private void deleted(int position) {
		// The stored URI is passed through CutPictureName.cutnofile to get the path given to File.
		File file = new File(CutPictureName.cutnofile(photo.get(position)));
		if (!file.delete()) {
			Toast.makeText(MyGallery.this, "Can not delete", Toast.LENGTH_LONG).show();
			return;
		}
		//update urls list after deletion
		photo.remove(position);
		// photo was already shortened above; this call mainly triggers notifyDataSetChanged so
		// getCount sees the new size.
		imageAdapter.updateItemList(photo);
		Toast.makeText(MyGallery.this, "Successfully Deleted", Toast.LENGTH_LONG).show();
	}
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// True whenever the system reports an active network, whatever its state.
		return cm.getActiveNetworkInfo() != null;
	}
	/**
	 * Fades a bitmap in only the first time its URI is shown while the process lives; later
	 * displays of the same URI appear at once.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so it is shared by every adapter instance and survives the activity being
		 * recreated; entries are only ever added.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Example: a cell scrolled away and back reuses the same URI, finds it here and
				// skips the 500 ms fade.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}


		/**
		 * Grid adapter whose size and content come straight from the outer photo list; cells are
		 * addressed by position only, so getItem and getItemId carry nothing.
		 */
		public class ImageAdapter extends BaseAdapter {

			private int mGalleryItemBackground;	
			private Context context;
			private LayoutInflater layoutInflater;
			private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
			/**
			 * Cell height in pixels; the two-argument constructor sets it to one third of the
			 * display width, and the one-argument one leaves it 0.
			 */
			private int width;

			// Define your default constructer here
			
			public ImageAdapter(Context c) {
				context = c;	
			}

			// your local constructer
			public ImageAdapter(Context c,int width) {
				context = c;	
				this.width = width;
			}
			// Here we count the how any images have been found on phone.
			public int getCount() {
				return photo.size();
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return 0;
			}
			/**
			 * Inflates a fresh row on every call instead of reusing convertView, adds an ImageView
			 * that fills the row's width and is width pixels tall, and sets the row to that same
			 * height. With a 1080-pixel-wide display, width is 360 and each cell is 360 pixels
			 * tall.
			 */
			public View getView(int position, View convertView, ViewGroup parent) {
				View v1;
				RelativeLayout galleryLayout;

				layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v1 = layoutInflater.inflate(R.layout.galleryadapter, null);
				galleryLayout = (RelativeLayout) v1.findViewById(R.id.galleryLayout);
				ImageView galleryAded = new ImageView(context);
				galleryLayout.addView(galleryAded, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,width));
				galleryAded
				.setScaleType(ImageView.ScaleType.FIT_XY);
				galleryLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,width));

				// Universal Image Loader must be initialised before displayImage; this runs the
				// default configuration on each getView call.
				imageLoader.init(ImageLoaderConfiguration.createDefault(MyGallery.this));
				

				  // Loads asynchronously: options supply the loading, empty-URI and failure
				  // placeholders, and the listener adds the first-time fade.
				  imageLoader.displayImage(
				    photo.get(position),
				    galleryAded,
				     options,
				    animateFirstListener);

				return (v1);
			}
			/**
			 * Swaps the shared static list and redraws the grid.
			 */
			public void updateItemList(ArrayList<String> photos) {
				photo = photos;
				notifyDataSetChanged();
			}
		}
		private void readImage() {
			if(photo != null) {
				photo = new ArrayList<String>();
			}
			try {
				if(isSdPresent()) {
					_location = extStorageDirectory + newFolder;
					File file = new File(_location);
					if(file.isDirectory()) {
						imageFileList = file.list();
						// File.list returns null on an I/O error; photo then stays empty.
						if(imageFileList == null) {
							return;
						}
						for (int i=0; i<imageFileList.length; i++) {
							photo.add("file://"+_location + imageFileList[i].trim());
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * Only the exact MEDIA_MOUNTED state counts, so read-only or absent storage yields false.
		 */
		public static boolean isSdPresent() {
			return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		}
		// send the image at the given position by e-mail
		private void sendemail(final int position) {
			try {
				Uri emailattach =  Uri.parse(photo.get(position));
				String url = Constant.AppUrl;
				SpannableStringBuilder buf = new SpannableStringBuilder();
				buf.append("Zombie Changer App App Available here..Play Link");
				int start = buf.length();
				buf.append(url);
				int end = buf.length();
				// The span covers only the URL appended after the intro text, turning it into a
				// link; EXCLUSIVE_EXCLUSIVE stops later appends from joining the link.
				buf.setSpan(new URLSpan(url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				Intent i = new Intent(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_EMAIL, new String[] {"recipient@mail.example", ""});
				i.putExtra(Intent.EXTRA_SUBJECT, "Sample mail");
				i.putExtra(Intent.EXTRA_STREAM, emailattach);
				i.putExtra(Intent.EXTRA_TEXT, buf);
				i.setType("text/html");
					// The second setType replaces the first, so the intent goes out as image/png.
					i.setType("image/png");
				// Any failure while building or starting the intent is only printed, so the popup
				// stays as it was.
				startActivity(Intent.createChooser(i, "Send mail client :")); 
			} catch (Exception e) {
				e.printStackTrace();
			}


		}

		// Alert Dialog for Images
		private void sharePopup(final int position) {
			// A new dialog for each long-press; the listeners capture position, so they act on the
			// cell that was pressed.
			final Dialog dialog = new Dialog(MyGallery.this,R.style.CustomStyle);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.work_popup);
			Button delete = (Button) dialog.findViewById(R.id.deleteButton);
			Button myCloseButton = (Button) dialog.findViewById(R.id.myCloseButton);
			Button myEmailButton = (Button) dialog.findViewById(R.id.myEmailButton);

			delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The dialog is closed before the deletion runs.
					dialog.cancel(); 
					deleted(position);
				}
				});
			myCloseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.cancel(); 
				}
				});
			myEmailButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {  
					// Unlike delete, email leaves the popup open.
					sendemail(position);
				}
				});
			dialog.show(); 
		} 


		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.mygallery);

			// Caches each image in memory and on disk and applies EXIF rotation; a corner radius
			// of 0 draws square corners.
			options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_action_search) // resource or drawable
			.showImageForEmptyUri(R.drawable.ic_launcher) // resource or drawable
			.showImageOnFail(R.drawable.error) // resource or drawable
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(0))
			.build();
			// Listeners go on before the adapter exists; they only act once MyGalleryAsy has
			// attached it.
			gridView = (GridView) findViewById(R.id.gridView);
			//if user click any image on gallery it will open the single picture view
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent=new Intent(MyGallery.this,ViewOnePic.class);
					// Only the index is sent; ViewOnePic reads it under the key "position".
					intent.putExtra("position", position);
					startActivityForResult(intent, START_VIEW_ONE);
				}
				});
			//On Longpress you can email and delete any media file
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					sharePopup(position);
					// Returning true consumes the long-press so it doesn't also count as a tap.
					return true;
				}
				});
			new MyGalleryAsy().execute();
		}

		// Background Asyn Task
		public class MyGalleryAsy extends AsyncTask<Void, Void, Void> {
			private ProgressDialog dialog;
			Bitmap mBitmap ;


			protected void onPreExecute() {
				// Indeterminate progress shown on the main thread until onPostExecute dismisses
				// it.
				dialog = ProgressDialog.show(MyGallery.this, "", "Loading ...",true);
				dialog.show();  

			}
			protected Void doInBackground(Void... params) {
				readImage();
				return null;

			}

			protected void onPostExecute(final Void unused) {
				dialog.dismiss();  
				Display display = getWindowManager().getDefaultDisplay();
				// Example: a 720-pixel-wide display gives 240-pixel cells.
				int width = display.getWidth()/3;

				// With an empty folder no adapter is set and the grid stays blank.
				if (photo.size() > 0) {
						imageAdapter =  new ImageAdapter(MyGallery.this,width);
					gridView.setAdapter(imageAdapter);}
								}
		}


			@Override
			protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				super.onActivityResult(requestCode, resultCode, data);  
				// Only a RESULT_OK reply to the ViewOnePic request closes the gallery; cancelling
				// there returns to the grid.
				if(requestCode==START_VIEW_ONE && resultCode == RESULT_OK){
					finish();

				}
			}

			public void closeActivity() { finish(); }

		}

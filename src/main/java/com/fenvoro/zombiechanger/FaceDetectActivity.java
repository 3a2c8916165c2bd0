/*
 * Lets the user take or pick a photo, crop it at a fixed aspect ratio, then stack draggable
 * face-part overlays (mask, two eyes, glasses, mouth) on it and save the result as a JPEG. Control
 * runs from startCamera or startGalleryActivity to onActivityResult, then performCrop, which shows
 * the crop screen; the crop button then hands the cropped bitmap to the editor view. The editor
 * view, the slot map and the screen size are static, so the static helpers saveImage, undo and
 * createScaledBitmap only work after onCreate has run. replaceMap ties each part slot, keys 1 to
 * 5, to the value addOverlayBitmap returned, so a later pick replaces that overlay instead of
 * adding another.
 */
package com.fenvoro.zombiechanger;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.edmodo.cropper.CropImageView;
import com.fenvoro.zombiechanger.adapter.EyeAdapter;
import com.fenvoro.zombiechanger.adapter.GlassicAdapter;
import com.fenvoro.zombiechanger.adapter.HairAdapter;
import com.fenvoro.zombiechanger.adapter.MouthAdapter;
import com.fenvoro.zombiechanger.dragView.DraggableBitmap;
import com.fenvoro.zombiechanger.dragView.DraggableImageView;
import com.fenvoro.zombiechanger.settingNavigation.NavigationBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class FaceDetectActivity extends Activity implements View.OnClickListener {
	private ViewFlipper edit_view,crop_view;
	private Button rota_btn, crop_btn, cancel_btn;
	/**
	 * Set by onActivityResult from the camera file or the gallery result, then read by
	 * performCrop.
	 */
	private static Uri imageUri;
	private Bitmap cameraBitmap = null;

	/**
	 * Set in onCreate to the placeholder image's size and used as the crop frame's aspect ratio.
	 */
	public static int scale_width = 0;
	public static int scale_height = 0;

	/**
	 * Static so the static saveImage and undo can reach the editor view; it is null until onCreate
	 * assigns it.
	 */
	private static DraggableImageView mImageView;
	/**
	 * Slot keys: 1 mask, 2 left eye, 3 right eye, 4 glasses, 5 mouth; each value is what
	 * addOverlayBitmap returned for that slot.
	 */
	private static HashMap<Integer, Integer> replaceMap = new HashMap<Integer, Integer>();

	private CropImageView cropImageView;
	/**
	 * Request codes that onActivityResult matches to decide how to read the returned result.
	 */
	static final int CAMERA_CAPTURE = 1;
	final int PIC_CROP = 2;
	static final int LIBRARY_PIC_REQUEST = 3;

	/**
	 * Screen size in pixels from initDisplay; createScaledBitmap uses it as the target size.
	 */
	private static int mWidth;
	private static int mHeight;

	private static String extStorageDirectory = Environment
			.getExternalStorageDirectory().toString();

	private static String newFolder = "/ZombieChanger";

	/**
	 * With CROP, returns the centred part of the source that has the target's aspect ratio; any
	 * other logic uses the whole source. Example: source 1000x500 (aspect 2) into 400x400 (aspect
	 * 1) gives width 500*1 = 500, left (1000-500)/2 = 250, so Rect(250, 0, 750, 500).
	 */
	public static Rect calculateSrcRect(int srcWidth, int srcHeight,
			int dstWidth, int dstHeight, ScalingUtilities.ScalingLogic scalingLogic) {
		if (scalingLogic == ScalingUtilities.ScalingLogic.CROP) {
			final float srcAspect = (float) srcWidth / (float) srcHeight;
			final float dstAspect = (float) dstWidth / (float) dstHeight;

			if (srcAspect > dstAspect) {
				final int srcRectWidth = (int) (srcHeight * dstAspect);
				final int srcRectLeft = (srcWidth - srcRectWidth) / 2;
				return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth,
						srcHeight);
			} else {
				// Taller source case: 500x1000 into 400x400 gives height 500/1 = 500 and top
				// (1000-500)/2 = 250, so Rect(0, 250, 500, 750).
				final int srcRectHeight = (int) (srcWidth / dstAspect);
				final int srcRectTop = (srcHeight - srcRectHeight) / 2;
				return new Rect(0, srcRectTop, srcWidth, srcRectTop
						+ srcRectHeight);
			}
		} else {
			return new Rect(0, 0, srcWidth, srcHeight);
		}
	}

	/**
	 * With FIT, shrinks the target so the whole source fits at its own aspect ratio, anchored at
	 * the top left; otherwise it fills the target. Example: source 1000x500 into 400x400 gives
	 * Rect(0, 0, 400, 400/2 = 200).
	 */
	public static Rect calculateDstRect(int srcWidth, int srcHeight,
			int dstWidth, int dstHeight, ScalingUtilities.ScalingLogic scalingLogic) {
		if (scalingLogic == ScalingUtilities.ScalingLogic.FIT) {
			final float srcAspect = (float) srcWidth / (float) srcHeight;
			final float dstAspect = (float) dstWidth / (float) dstHeight;

			if (srcAspect > dstAspect) {
				return new Rect(0, 0, dstWidth, (int) (dstWidth / srcAspect));
			} else {
				return new Rect(0, 0, (int) (dstHeight * srcAspect), dstHeight);
			}
		} else {
			return new Rect(0, 0, dstWidth, dstHeight);
		}
	}

	/**
	 * Scales to the screen size held in mWidth and mHeight, so initDisplay must run first. The new
	 * bitmap is exactly dstRect's size, so FIT output has no empty border. FILTER_BITMAP_FLAG
	 * smooths pixels when the drawing rescales them.
	 */
	public static Bitmap createScaledBitmap(Bitmap unscaledBitmap,
			ScalingUtilities.ScalingLogic scalingLogic) {
		Rect srcRect = calculateSrcRect(unscaledBitmap.getWidth(),
				unscaledBitmap.getHeight(), mWidth, mHeight, scalingLogic);
		Rect dstRect = calculateDstRect(unscaledBitmap.getWidth(),
				unscaledBitmap.getHeight(), mWidth, mHeight, scalingLogic);
		Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(),
				dstRect.height(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(scaledBitmap);

		canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, new Paint(
				Paint.FILTER_BITMAP_FLAG));

		return scaledBitmap;
	}

	// methods for camera
	public static final int MEDIA_TYPE_IMAGE = 1;

	/** Create a file Uri for saving an image */
	public static Uri getOutputMediaFileUri(int type, Context context) {
		return Uri.fromFile(getOutputMediaFile(type, context));
	}

	/** Create a File for saving an image */
	private static File getOutputMediaFile(int type, Context context) {
		// Builds a path only and creates no file. It uses external storage when mounted and the
		// app's files directory otherwise. The name is a timestamp to the second, so two calls
		// within the same second return the same path.
		String basePath = null;
		if (isSdPresent()) {
			basePath = Environment.getExternalStorageDirectory().toString();
		} else {
			basePath = context.getFilesDir().toString();
		}

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMMddHmmss");
		String timestamp = sdf1.format(calendar.getTime());

		File mediaFile = new File(basePath + "/" + timestamp + ".9.JPEG");

		return mediaFile;
	}

	public static boolean isSdPresent() {// To check sd card present or not
		// Only a fully mounted state counts; a read-only mount returns false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static void startCamera(Context context) {// To start the camera

		// context must be an Activity, because of the cast below; the result comes back to that
		// activity's onActivityResult with CAMERA_CAPTURE.
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes to temp.jpg, and onActivityResult reads back that same path.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(Environment
						.getExternalStorageDirectory(), "temp.jpg")));
		((Activity) context).startActivityForResult(cameraIntent, CAMERA_CAPTURE);
	}

	public static void startGalleryActivity(Context context) {// To start image
																// gallery
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		// The picked image comes back as a content Uri in data.getData() under
		// LIBRARY_PIC_REQUEST.
		photoPickerIntent.setType("image/*");
		((Activity) context).startActivityForResult(photoPickerIntent,
				LIBRARY_PIC_REQUEST);
	}

	/**
	 * Writes the edited view to a JPEG at quality 100. Only FileNotFoundException is handled here;
	 * other IOExceptions from compress or close go to the caller.
	 */
	public static void saveImage(Context context) throws IOException {// To save
																		// image
		String path = null;
		// External storage gets a ZombieChanger folder, created with any missing parents;
		// otherwise the folder goes under the app's files directory. The return value of each
		// mkdir call is ignored.
		if (isSdPresent()) {
			File dir = new File(extStorageDirectory + newFolder);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			path = extStorageDirectory + newFolder;
		} else {
			try {
				File dir = new File(context.getFilesDir() + newFolder);
				if (!dir.exists()) {
					dir.mkdir();
				}

				path = context.getFilesDir() + newFolder;
			} catch (Exception e) {
				e.printStackTrace();

				Toast.makeText(context, "Desire folder in sd card not found", Toast.LENGTH_LONG)
						.show();
			}
		}

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMMddHmmss");
		String timestamp = sdf1.format(calendar.getTime());

		File mediaFile = new File(path + "/" + timestamp + ".9.JPEG");

		FileOutputStream fos;

		try {
			fos = new FileOutputStream(mediaFile);

			// The drawing cache holds the view as rendered, overlays included; it is enabled only
			// for this capture and turned off once the bitmap is taken.
			mImageView.setDrawingCacheEnabled(true);
			Bitmap bitmap = Bitmap.createBitmap(mImageView.getDrawingCache());
			mImageView.setDrawingCacheEnabled(false);

			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			// The stream is closed only on the success path.
			fos.close();

			Toast.makeText(context, "Successfully saved", Toast.LENGTH_LONG).show();

		} catch (FileNotFoundException e) {
			e.printStackTrace();

			Toast.makeText(context, e.toString() + "Error", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Resetting replaceMap with the overlays means the next part pick adds a fresh overlay instead
	 * of trying to replace one that removeAll just cleared.
	 */
	public static void undo() {// To undo changes
		mImageView.removeAll();
		replaceMap = new HashMap<Integer, Integer>();
	}

	/**
	 * Reads the full display size; onCreate calls it before scaling anything to the screen.
	 */
	private void initDisplay() {// To initialize display
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mHeight = metrics.heightPixels;
		mWidth = metrics.widthPixels;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {// to crop image
		// Only RESULT_OK is handled, so cancelled pickers leave the current image as it is. Each
		// request code is distinct, so only one of the three branches below runs.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CAMERA_CAPTURE) {
				// Reads back the file that startCamera asked the camera to write.
				File fl = new File(Environment.getExternalStorageDirectory()
						+ "/temp.jpg");
				imageUri = Uri.fromFile(fl);
				performCrop();
			}

			if (requestCode == PIC_CROP) {
				// get the returned data
				Bundle extras = data.getExtras();
				// get the cropped bitmap
				Bitmap theImage = extras.getParcelable("data");

				if (theImage != null) {
					// A fresh result clears every overlay and the slot map, as undo does, then
					// shows the returned image.
					cameraBitmap = Bitmap.createBitmap(theImage);

					mImageView.removeAll();
					replaceMap = new HashMap<Integer, Integer>();
					mImageView.setBackgroundDrawable(null);
					mImageView.setImageBitmap(theImage);

				} else {
					Toast.makeText(getApplicationContext(),
							"no image selected", Toast.LENGTH_LONG).show();
				}
			}
			if (requestCode == LIBRARY_PIC_REQUEST) {

				// The gallery's Uri goes through the same crop path as the camera file.
				imageUri = data.getData();
				performCrop();
			}
		}
	}

	/**
	 * Loads imageUri into the crop view. Only width is tested: 1600x1200 becomes 800x600, while
	 * 799 wide is kept as is. On a load error the placeholder goes into the crop view, but the
	 * visibility lines are skipped, so the editor stays on screen.
	 */
	private void performCrop() {// To crop image.
		ContentResolver cr = getContentResolver();
		// load the picked image into the crop view, halved if it is large
		try {
			Bitmap bm = MediaStore.Images.Media.getBitmap(cr, imageUri);
			if (bm.getWidth() >= 800) {
				bm = Bitmap.createScaledBitmap(bm, (bm.getWidth() / 2),
						(bm.getHeight() / 2), true);
				cropImageView.setImageBitmap(bm);
			}
			else
			{
				cropImageView.setImageBitmap(bm);
				
			}
			// Swaps to the crop screen; crop_btn or cancel_btn swaps back.
			crop_view.setVisibility(View.VISIBLE);
			edit_view.setVisibility(View.GONE);
			
		}

		catch (FileNotFoundException e) {
			e.printStackTrace();
			cropImageView.setImageResource(R.drawable.human_2);

		} catch (IOException e) {
			e.printStackTrace();
			cropImageView.setImageResource(R.drawable.human_2);

		}

	}

	private Button menuBtn, eyeBtn, faceBtn, mouthBtn, glassBtn;

	private HorizontalListView horizontalFaceListView, horizontalMouthListView,
			horizontalGlassicListView, horizontalEyeListView;
	private HairAdapter faceAdapter;
	private EyeAdapter eyeAdapter;
	private GlassicAdapter glassicAdapter;
	private MouthAdapter mouthAdapter;
	private RelativeLayout horizontalListLayout;
	/**
	 * Item click handlers index these arrays by list position, and the same arrays feed the
	 * adapters, so their order decides which drawable a tap picks.
	 */
	private Integer[] faceArray = { R.drawable.mask1, R.drawable.mask2,
			R.drawable.mask3, R.drawable.mask4, R.drawable.mask5,
			R.drawable.mask6 };
	private Integer[] eyeArray = { R.drawable.eye_1, R.drawable.eye_2, R.drawable.eye_3, R.drawable.eye_4, R.drawable.eye_5,
			 R.drawable.eye_6, R.drawable.eye_7, R.drawable.eye_8, R.drawable.eye_9, R.drawable.eye_10, R.drawable.eye_11, 
			 R.drawable.eye_12, R.drawable.eye_13, R.drawable.eye_14};

	private Integer[] mouthArray = {R.drawable.mouth_01, R.drawable.mourh_02, R.drawable.mouth_03, R.drawable.mouth_04, R.drawable.mouth_05, R.drawable.mouth_06, R.drawable.mouth_07, R.drawable.mouth_08, R.drawable.mouth_09, R.drawable.mouth_10, R.drawable.mouth_11, R.drawable.mouth_12};
	private Integer[] goggleArray = { R.drawable.kill_1, R.drawable.kill_2, R.drawable.kill_3, R.drawable.kill_4, R.drawable.kill_5,
			 R.drawable.kill_6, R.drawable.kill_7, R.drawable.kill_8, R.drawable.kill_9, R.drawable.kill_10, R.drawable.kill_11, 
			 R.drawable.kill_12, R.drawable.kill_13, R.drawable.kill_14};

	/**
	 * Only read and written by onClick.
	 */
	private Boolean faceSelect = false, eyeSelect = false,
			glassicSelect = false, mouthSelect = false;

	/**
	 * The face, eye, mouth and glass buttons each toggle their own part list. Pressing the same
	 * button again hides the list row. INVISIBLE keeps the row's space in the layout. Pressing
	 * another button shows only that button's list and clears the other flags, so at most one
	 * flag is true.
	 */
	@Override
	public void onClick(View v) {// To handle click on views.
		switch (v.getId()) {
		case R.id.menuBtn:
			// A new NavigationBar is built on each press, anchored to the pressed button.
			NavigationBar navigationBar = new NavigationBar(this, v);
			navigationBar.showSideMenu();
			break;
		case R.id.faceBtn:
			if (faceSelect) {
				horizontalListLayout.setVisibility(View.INVISIBLE);
				faceSelect = false;
			} else {
				horizontalListLayout.setVisibility(View.VISIBLE);
				horizontalFaceListView.setVisibility(View.VISIBLE);
				horizontalEyeListView.setVisibility(View.GONE);
				horizontalGlassicListView.setVisibility(View.GONE);
				horizontalMouthListView.setVisibility(View.GONE);
				faceSelect = true;
				eyeSelect = false;
				glassicSelect = false;
				mouthSelect = false;
			}
			break;
		case R.id.eyeBtn:
			if (eyeSelect) {
				horizontalListLayout.setVisibility(View.INVISIBLE);
				eyeSelect = false;
			} else {
				horizontalListLayout.setVisibility(View.VISIBLE);
				horizontalEyeListView.setVisibility(View.VISIBLE);
				horizontalFaceListView.setVisibility(View.GONE);
				horizontalGlassicListView.setVisibility(View.GONE);
				horizontalMouthListView.setVisibility(View.GONE);
				faceSelect = false;
				eyeSelect = true;
				glassicSelect = false;
				mouthSelect = false;
			}
			break;
		case R.id.mouthBtn:
			if (mouthSelect) {
				horizontalListLayout.setVisibility(View.INVISIBLE);
				mouthSelect = false;
			} else {
				horizontalListLayout.setVisibility(View.VISIBLE);
				horizontalMouthListView.setVisibility(View.VISIBLE);
				horizontalFaceListView.setVisibility(View.GONE);
				horizontalEyeListView.setVisibility(View.GONE);
				horizontalGlassicListView.setVisibility(View.GONE);
				faceSelect = false;
				eyeSelect = false;
				glassicSelect = false;
				mouthSelect = true;
			}
			break;
		case R.id.glassBtn:
			if (glassicSelect) {
				horizontalListLayout.setVisibility(View.INVISIBLE);
				glassicSelect = false;
			} else {
				horizontalListLayout.setVisibility(View.VISIBLE);
				horizontalGlassicListView.setVisibility(View.VISIBLE);
				horizontalFaceListView.setVisibility(View.GONE);
				horizontalEyeListView.setVisibility(View.GONE);
				horizontalMouthListView.setVisibility(View.GONE);
				faceSelect = false;
				eyeSelect = false;
				glassicSelect = true;
				mouthSelect = false;

			}
			break;
			
		case R.id.rota_btn:
			
			// Each press turns the image in the crop view by 90 degrees.
			cropImageView.rotateImage(90);
			
			break;
		case R.id.crop_btn:
			
			try
			{
				crop_view.setVisibility(View.GONE);
				edit_view.setVisibility(View.VISIBLE);
				// Switches back to the editor before placing the cropped bitmap there.
				mImageView.setImageBitmap(cropImageView.getCroppedImage());
				
			}
			catch(OutOfMemoryError e)
			{
				e.printStackTrace();
				mImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.human_2));
			}
			catch(Exception e)
			{
				e.printStackTrace();
				mImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.human_2));
			}
			break;
			
		case R.id.cancel_btn:
			
			// Returns to the editor and keeps the image that was there before.
			crop_view.setVisibility(View.GONE);
			edit_view.setVisibility(View.VISIBLE);
			
			break;

		default:
			break;
		}
	}

	/**
	 * Hold the most recently decoded part bitmaps so onDestroy can recycle them; each new pick
	 * drops the reference to the previous one.
	 */
	private Bitmap faceBitmap = null, leftBitmap = null, rightBitmap = null,
			glassicBitmap = null, mouthBitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {// To initialize
														// components
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_face_detection);
		// Must run before the screen-size scaling below, which reads mWidth and mHeight.
		initDisplay();

		mImageView = (DraggableImageView) findViewById(R.id.canvasImage);
		edit_view = (ViewFlipper) findViewById(R.id.edit_view);
		crop_view = (ViewFlipper) findViewById(R.id.crop_view);
		// The editor shows first; performCrop switches to the crop screen.
		edit_view.setVisibility(View.VISIBLE);
		crop_view.setVisibility(View.GONE);
		 cropImageView = (CropImageView) findViewById(R.id.cropImageView);
		crop_btn = (Button)findViewById(R.id.crop_btn);
		crop_btn.setOnClickListener(this);
		cancel_btn = (Button)findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(this);
		rota_btn = (Button) findViewById(R.id.rota_btn);
		rota_btn.setOnClickListener(this);

		menuBtn = (Button) findViewById(R.id.menuBtn);
		faceBtn = (Button) findViewById(R.id.faceBtn);
		eyeBtn = (Button) findViewById(R.id.eyeBtn);
		mouthBtn = (Button) findViewById(R.id.mouthBtn);
		glassBtn = (Button) findViewById(R.id.glassBtn);

		horizontalListLayout = (RelativeLayout) findViewById(R.id.horizontalListLayout);
		horizontalFaceListView = (HorizontalListView) findViewById(R.id.horizontalHairListView);
		horizontalEyeListView = (HorizontalListView) findViewById(R.id.horizontalMustacheListView);
		horizontalGlassicListView = (HorizontalListView) findViewById(R.id.horizontalGlassicListView);
		horizontalMouthListView = (HorizontalListView) findViewById(R.id.horizontalGapListView);
		faceAdapter = new HairAdapter(this, R.layout.image_adapter, faceArray);
		horizontalFaceListView.setAdapter(faceAdapter);
		eyeAdapter = new EyeAdapter(this, R.layout.mustache_adapter,
				eyeArray);
		horizontalEyeListView.setAdapter(eyeAdapter);
		glassicAdapter = new GlassicAdapter(this, R.layout.mustache_adapter,
				goggleArray);
		horizontalGlassicListView.setAdapter(glassicAdapter);
		mouthAdapter = new MouthAdapter(this, R.layout.mustache_adapter,
				mouthArray);
		horizontalMouthListView.setAdapter(mouthAdapter);

		menuBtn.setOnClickListener(this);
		faceBtn.setOnClickListener(this);
		eyeBtn.setOnClickListener(this);
		mouthBtn.setOnClickListener(this);
		glassBtn.setOnClickListener(this);
		
		
		Bitmap bg1 = BitmapFactory.decodeResource(getResources(), R.drawable.trans);
		Bitmap mIV = Bitmap.createScaledBitmap(bg1, mWidth, mHeight, true);
		mImageView.setImageBitmap(mIV);

		// cameraBitmap starts as the placeholder, and its size sets the crop aspect ratio below.
		cameraBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.human_2);
		mImageView.setImageBitmap(cameraBitmap);

		scale_width = cameraBitmap.getWidth();
		scale_height = cameraBitmap.getHeight();

		// The crop frame is locked to the placeholder's proportions, so every crop has that shape.
		cropImageView.setFixedAspectRatio(true);
		cropImageView.setAspectRatio(scale_width, scale_height);

		// Slot 1: the first mask pick adds an overlay and stores its value; later picks replace
		// that same overlay, so at most one mask is shown.
		horizontalFaceListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						faceBitmap = BitmapFactory.decodeResource(
								getResources(), faceArray[position]);
						DraggableBitmap faceDraggable = new DraggableBitmap(
								faceBitmap);
						if (!replaceMap.containsKey(1)) {

							replaceMap.put(1,
									mImageView.addOverlayBitmap(faceDraggable));
						} else {
							mImageView.replaceOverlayBitmap(faceDraggable,
									replaceMap.get(1));
						}

					}

				});
		// The same drawable is decoded twice into separate bitmaps, giving slots 2 and 3 two
		// draggable eyes that can be moved on their own.
		horizontalEyeListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						leftBitmap = BitmapFactory.decodeResource(
								getResources(), eyeArray[position]);
						rightBitmap = BitmapFactory.decodeResource(
								getResources(), eyeArray[position]);
						DraggableBitmap leftDraggable = new DraggableBitmap(
								leftBitmap);
						DraggableBitmap rightDraggable = new DraggableBitmap(
								rightBitmap);
						if (!replaceMap.containsKey(2)) {
							replaceMap.put(2,
									mImageView.addOverlayBitmap(leftDraggable));
						} else {
							mImageView.replaceOverlayBitmap(leftDraggable,
									replaceMap.get(2));
						}

						if (!replaceMap.containsKey(3)) {
							replaceMap.put(3,
									mImageView.addOverlayBitmap(rightDraggable));
						} else {
							mImageView.replaceOverlayBitmap(rightDraggable,
									replaceMap.get(3));
						}
					}

				});
		// Slot 4 follows the same add-then-replace pattern for glasses.
		horizontalGlassicListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						glassicBitmap = BitmapFactory.decodeResource(
								getResources(), goggleArray[position]);
						DraggableBitmap glassicDraggable = new DraggableBitmap(
								glassicBitmap);
						if (!replaceMap.containsKey(4)) {
							replaceMap.put(
									4,
									mImageView
											.addOverlayBitmap(glassicDraggable));
						} else {
							mImageView.replaceOverlayBitmap(glassicDraggable,
									replaceMap.get(4));
						}

					}

				});
		// Slot 5 follows the same add-then-replace pattern for the mouth.
		horizontalMouthListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						mouthBitmap = BitmapFactory.decodeResource(
								getResources(), mouthArray[position]);
						DraggableBitmap mouthDraggable = new DraggableBitmap(
								mouthBitmap);
						if (!replaceMap.containsKey(5)) {
							replaceMap.put(
									5,
									mImageView
											.addOverlayBitmap(mouthDraggable));
						} else {
							mImageView.replaceOverlayBitmap(mouthDraggable,
									replaceMap.get(5));
						}

					}

				});

	}

	@Override
	protected void onDestroy() {// To destroy bitmaps and memory release
		super.onDestroy();
		// replaceMap is static and outlives this instance, so it is reset here to stop a new
		// activity trying to replace overlays that are gone.
		replaceMap = new HashMap<Integer, Integer>();
		// Recycles only the bitmaps this activity still holds a reference to; earlier picks were
		// already dropped when the next one was decoded.
		if (rightBitmap != null) {

			rightBitmap.recycle();
			rightBitmap = null;

		}
		if (mouthBitmap != null) {

			mouthBitmap.recycle();
			mouthBitmap = null;

		}
		if (leftBitmap != null) {

			leftBitmap.recycle();
			leftBitmap = null;

		}
		if (glassicBitmap != null) {

			glassicBitmap.recycle();
			glassicBitmap = null;

		}
		if (cameraBitmap != null) {

			cameraBitmap.recycle();
			cameraBitmap = null;

		}
		if (faceBitmap != null) {

			faceBitmap.recycle();
			faceBitmap = null;

		}

	}
}

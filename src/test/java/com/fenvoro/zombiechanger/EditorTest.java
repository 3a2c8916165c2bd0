/*
 * Runs the editor under Robolectric with native graphics, so the pixels read back come from real
 * drawing. Before each test the card is remounted empty, the activity is set up and idled, and the
 * canvas centre and the photo's pixel there are recorded. Tests act only through clicks, raw touch
 * events, popup items and delivered activity results. After each action they idle the main looper
 * so that posted work has run before any assertion.
 */
package com.fenvoro.zombiechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.fenvoro.zombiechanger.ScalingUtilities.ScalingLogic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/** The editor (FaceDetectActivity) and its menu, used as a person would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
	private ActivityController<FaceDetectActivity> controller;
	private FaceDetectActivity activity;
	private View canvas;
	/**
	 * cx and cy are the canvas centre. photo is the placeholder's pixel there, taken before any
	 * overlay, so a later match shows that nothing covers the centre.
	 */
	private int cx, cy, photo;

	@Before
	public void open() {
		Card.mount();
		controller = Robolectric.buildActivity(FaceDetectActivity.class).setup();
		activity = controller.get();
		idle();
		canvas = activity.findViewById(R.id.canvasImage);
		cx = canvas.getWidth() / 2;
		cy = canvas.getHeight() / 2;
		photo = pixel(cx, cy);
	}

	@After
	public void close() {
		// Running the rest of the lifecycle keeps one test's activity from outliving it.
		controller.pause().stop().destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * The event has zero down and event times and no meta state. Its coordinates are in the view's
	 * own space, and it is recycled once dispatched.
	 */
	private static void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * The finger jumps to the end point in a single MOVE. The dragging code sets the position from
	 * that one event, and the list scrolls by its full distance.
	 */
	private static void swipe(View view, float fromX, float fromY, float toX, float toY) {
		touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
		touch(view, MotionEvent.ACTION_MOVE, toX, toY);
		touch(view, MotionEvent.ACTION_UP, toX, toY);
		idle();
	}

	/** Opens the row of button unless it shows, scrolls the item into sight and taps it. */
	private void pick(int button, int row, int position) {
		HorizontalListView list = (HorizontalListView) activity.findViewById(row);
		// A button clicked while its row already shows hides the row again, so the button is
		// clicked only when the row or its container is hidden.
		if (list.getVisibility() != View.VISIBLE
				|| activity.findViewById(R.id.horizontalListLayout).getVisibility() != View.VISIBLE) {
			click(button);
		}
		View item = list.getChildAt(position);
		// hidden is how far the item's right edge lies past the visible right edge. For example,
		// right 700, scroll 0 and width 480 give 220, and the swipe from 470 to 250 scrolls 220 so
		// the item ends flush with the edge.
		int hidden = item.getRight() - list.getScrollX() - list.getWidth();
		if (hidden > 0) {
			swipe(list, list.getWidth() - 10, 10, list.getWidth() - 10 - hidden, 10);
		}
		// The item's centre is turned from content to screen coordinates by subtracting the
		// scroll; the list's tap handler adds it back.
		float x = item.getLeft() + item.getWidth() / 2f - list.getScrollX();
		// A down and an up with no move between them is a single tap.
		touch(list, MotionEvent.ACTION_DOWN, x, 10);
		touch(list, MotionEvent.ACTION_UP, x, 10);
		idle();
	}

	/**
	 * The whole canvas is snapshotted on every call, so each read sees the current overlays.
	 */
	private int pixel(int x, int y) {
		return Card.shot(canvas).getPixel(x, y);
	}

	/**
	 * The tests expect the canvas pixel under an overlay to equal the drawable's own pixel at (40,
	 * 40).
	 */
	private int color(int drawable) {
		return BitmapFactory.decodeResource(activity.getResources(), drawable).getPixel(40, 40);
	}

	private Bitmap photoShown() {
		return ((BitmapDrawable) ((ImageView) canvas).getDrawable()).getBitmap();
	}

	private Bitmap inCropView() {
		View cropImageView = activity.findViewById(R.id.cropImageView);
		return ((BitmapDrawable) ((ImageView) cropImageView.findViewById(R.id.ImageView_image)).getDrawable()).getBitmap();
	}

	/**
	 * The crop and edit views are alternatives: exactly one is VISIBLE and the other GONE.
	 */
	private void assertShows(int flipper) {
		assertEquals(flipper == R.id.crop_view ? View.VISIBLE : View.GONE, activity.findViewById(R.id.crop_view).getVisibility());
		assertEquals(flipper == R.id.edit_view ? View.VISIBLE : View.GONE, activity.findViewById(R.id.edit_view).getVisibility());
	}

	/** Taps the menu's item for actionId; the popup shows refresh, save, load, camera. */
	private void menu(int actionId) {
		click(R.id.menuBtn);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// shown maps popup positions to action ids. For example, menu(2), which loads, clicks
		// child 2, and menu(3), which refreshes, clicks child 0. The click must also close the
		// popup.
		int[] shown = { 3, 4, 2, 1 };
		for (int pos = 0; pos < shown.length; pos++) {
			if (shown[pos] == actionId) {
				((ViewGroup) popup.getContentView()).getChildAt(pos).performClick();
			}
		}
		idle();
		assertFalse(popup.isShowing());
	}

	/**
	 * The picture's PNG bytes are registered under a content Uri, so the result's data opens to a
	 * real image.
	 */
	private ShadowActivity.IntentForResult pickPicture(int width, int height, int color) {
		menu(2);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Card.solid(width, height, color).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
		return picker;
	}

	@Test
	public void opensWithThePlaceholderAndNoPartsRow() {
		assertTrue(photoShown().sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.human_2)));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.horizontalListLayout).getVisibility());
		assertShows(R.id.edit_view);
	}

	@Test
	public void eachButtonShowsItsOwnRowAndHidesItAgain() {
		// Buttons and rows pair by index, so faceBtn goes with the hair row; each click must show
		// only its own row.
		int[] buttons = { R.id.faceBtn, R.id.eyeBtn, R.id.mouthBtn, R.id.glassBtn };
		int[] rows = { R.id.horizontalHairListView, R.id.horizontalMustacheListView,
				R.id.horizontalGapListView, R.id.horizontalGlassicListView };
		View layout = activity.findViewById(R.id.horizontalListLayout);
		for (int b = 0; b < buttons.length; b++) {
			click(buttons[b]);
			assertEquals(View.VISIBLE, layout.getVisibility());
			for (int r = 0; r < rows.length; r++) {
				assertEquals(r == b ? View.VISIBLE : View.GONE, activity.findViewById(rows[r]).getVisibility());
			}
		}
		// A second click on the open row's button hides the container as INVISIBLE, not GONE.
		click(R.id.glassBtn);
		assertEquals(View.INVISIBLE, layout.getVisibility());
	}

	@Test
	public void aSecondPickInARowReplacesTheFirst() {
		// Positions are zero-based, so position 1 is mask2 and position 4 is mask5.
		pick(R.id.faceBtn, R.id.horizontalHairListView, 1);
		assertEquals(color(R.drawable.mask2), pixel(cx, cy));
		pick(R.id.faceBtn, R.id.horizontalHairListView, 4);
		assertEquals(color(R.drawable.mask5), pixel(cx, cy));
		// Dragging the mask down 150 px must uncover the photo, which proves the second pick
		// replaced the first instead of stacking on it.
		swipe(canvas, cx, cy, cx, cy + 150);
		assertEquals(color(R.drawable.mask5), pixel(cx, cy + 150));
		assertEquals(photo, pixel(cx, cy));
	}

	@Test
	public void anEyePickLaysTwoAndOtherRowsAddTheirOwn() {
		// After one eye is dragged 100 px left, eye colour remains at the centre, so the pick laid
		// a second eye there. Dragging that one away then uncovers the photo.
		pick(R.id.eyeBtn, R.id.horizontalMustacheListView, 0);
		swipe(canvas, cx, cy, cx - 100, cy);
		assertEquals(color(R.drawable.eye_1), pixel(cx - 100, cy));
		assertEquals(color(R.drawable.eye_1), pixel(cx, cy));
		swipe(canvas, cx, cy, cx + 100, cy);
		assertEquals(photo, pixel(cx, cy));

		// Position 13 is kill_14. The mouth is added last, so it is topmost and the drag moves it,
		// uncovering the glass under it.
		pick(R.id.glassBtn, R.id.horizontalGlassicListView, 13);
		pick(R.id.mouthBtn, R.id.horizontalGapListView, 0);
		assertEquals(color(R.drawable.mouth_01), pixel(cx, cy));
		swipe(canvas, cx, cy, cx, cy + 150);
		assertEquals(color(R.drawable.kill_14), pixel(cx, cy));
	}

	@Test
	public void aFingerDragsAnOverlayByItsOffsetAndATouchBesideMovesNone() {
		pick(R.id.faceBtn, R.id.horizontalHairListView, 0);
		int mask = color(R.drawable.mask1);
		// The down at x = 5 lies beside the mask, so this swipe must move nothing.
		swipe(canvas, 5, cy, 60, cy + 60);
		assertEquals(mask, pixel(cx, cy));
		// The finger grabs the mask 20 px from the centre and moves 50 px right. The mask keeps
		// that offset, so the old centre's colour shows at cx + 50.
		swipe(canvas, cx + 20, cy + 20, cx + 70, cy + 20);
		assertEquals(mask, pixel(cx + 50, cy));
		assertEquals(photo, pixel(cx - 30, cy));
	}

	@Test
	public void createScaledBitmapSizesToTheScreen() {
		DisplayMetrics screen = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(screen);
		Bitmap wide = Card.solid(1000, 500, 0xFF00FF00);
		for (ScalingLogic logic : ScalingLogic.values()) {
			// For each logic, the scaled bitmap must match calculateDstRect for a 1000x500 source
			// fitted to the screen. FIT keeps the 2:1 ratio, giving half the screen width in
			// height; CROP fills the screen height.
			Rect dst = FaceDetectActivity.calculateDstRect(1000, 500, screen.widthPixels, screen.heightPixels, logic);
			Bitmap scaled = FaceDetectActivity.createScaledBitmap(wide, logic);
			assertEquals(dst.width(), scaled.getWidth());
			assertEquals(dst.height(), scaled.getHeight());
			assertEquals(0xFF00FF00, scaled.getPixel(dst.width() / 2, dst.height() / 2));
		}
		assertEquals(screen.widthPixels / 2, FaceDetectActivity.createScaledBitmap(wide, ScalingLogic.FIT).getHeight());
		assertEquals(screen.heightPixels, FaceDetectActivity.createScaledBitmap(wide, ScalingLogic.CROP).getHeight());
	}

	@Test
	public void scalingRectsFollowTheirLogic() {
		// CROP of 1000x500 into a square cuts the centred 500x500 block, whose left edge is (1000
		// - 500) / 2 = 250. FIT keeps the whole source and scales it to 400x200.
		assertEquals(new Rect(250, 0, 750, 500), FaceDetectActivity.calculateSrcRect(1000, 500, 400, 400, ScalingLogic.CROP));
		assertEquals(new Rect(0, 250, 500, 750), FaceDetectActivity.calculateSrcRect(500, 1000, 400, 400, ScalingLogic.CROP));
		assertEquals(new Rect(0, 0, 1000, 500), FaceDetectActivity.calculateSrcRect(1000, 500, 400, 400, ScalingLogic.FIT));
		assertEquals(new Rect(0, 0, 400, 200), FaceDetectActivity.calculateDstRect(1000, 500, 400, 400, ScalingLogic.FIT));
		assertEquals(new Rect(0, 0, 200, 400), FaceDetectActivity.calculateDstRect(500, 1000, 400, 400, ScalingLogic.FIT));
		assertEquals(new Rect(0, 0, 400, 400), FaceDetectActivity.calculateDstRect(500, 1000, 400, 400, ScalingLogic.CROP));
	}

	@Test
	public void cameraPhotoOpensInTheCropViewHalvedWhenLarge() throws Exception {
		menu(1);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// A cancelled capture must leave the editor showing.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertShows(R.id.edit_view);

		// The capture is read from temp.jpg at the card's root. A 1600x1200 picture must arrive
		// halved, at 800x600.
		Card.jpeg(new File(Environment.getExternalStorageDirectory(), "temp.jpg"), 1600, 1200, 0xFF3366CC);
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		idle();
		assertShows(R.id.crop_view);
		assertEquals(800, inCropView().getWidth());
		assertEquals(600, inCropView().getHeight());
	}

	@Test
	public void loadOpensThePickedImageInTheCropView() {
		ShadowActivity.IntentForResult picker = pickPicture(400, 300, 0xFF33AA33);
		assertEquals("image/*", picker.intent.getType());
		assertShows(R.id.crop_view);
		assertEquals(400, inCropView().getWidth());
		assertEquals(0xFF33AA33, inCropView().getPixel(200, 150));
	}

	@Test
	public void cropViewRotatesCancelsAndCrops() {
		pickPicture(400, 300, 0xFF33AA33);
		// Rotating swaps the sides, so 400x300 becomes 300x400. Cancel must then restore the
		// placeholder untouched.
		click(R.id.rota_btn);
		assertEquals(300, inCropView().getWidth());
		assertEquals(400, inCropView().getHeight());
		click(R.id.cancel_btn);
		assertShows(R.id.edit_view);
		assertTrue(photoShown().sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.human_2)));

		pickPicture(400, 300, 0xFF33AA33);
		click(R.id.crop_btn);
		assertShows(R.id.edit_view);
		Bitmap cropped = photoShown();
		assertEquals(0xFF33AA33, cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2));
		// The crop is expected to be three parts wide to four high, within 0.05.
		assertEquals(0.75, cropped.getWidth() / (double) cropped.getHeight(), 0.05);
	}

	@Test
	public void refreshRemovesEveryOverlayAndTheNextPickAddsAnew() {
		pick(R.id.faceBtn, R.id.horizontalHairListView, 0);
		pick(R.id.mouthBtn, R.id.horizontalGapListView, 2);
		// Refresh must clear both the mask and the mouth, and a later pick must still work.
		menu(3);
		assertEquals(photo, pixel(cx, cy));
		pick(R.id.faceBtn, R.id.horizontalHairListView, 1);
		assertEquals(color(R.drawable.mask2), pixel(cx, cy));
	}

	@Test
	public void saveWritesTheViewWithItsOverlaysAsJpeg() {
		pick(R.id.faceBtn, R.id.horizontalHairListView, 0);
		menu(4);
		assertEquals("Successfully saved", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Card.DIR, "ZombieChanger").listFiles();
		assertEquals(1, saved.length);
		Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(canvas.getWidth(), jpeg.getWidth());
		assertEquals(canvas.getHeight(), jpeg.getHeight());
		// JPEG is lossy, so colours are compared with a tolerance. x = 5 lies beside the mask and
		// must keep the photo.
		assertTrue(Card.near(color(R.drawable.mask1), jpeg.getPixel(cx, cy)));
		assertTrue(Card.near(photo, jpeg.getPixel(5, cy)));
	}

	@Test
	public void withNoCardSaveWritesIntoTheFilesDir() {
		// With the card removed, the saved folder must appear under the app's files directory and
		// nothing on the card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		menu(4);
		assertEquals("Successfully saved", ShadowToast.getTextOfLatestToast());
		assertEquals(1, new File(activity.getFilesDir(), "ZombieChanger").listFiles().length);
		assertFalse(new File(Card.DIR, "ZombieChanger").exists());
	}
}

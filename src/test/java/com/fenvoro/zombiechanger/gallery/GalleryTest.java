/*
 * Runs MyGallery under Robolectric against a mounted card that holds two solid-colour JPEGs, saved
 * fresh before each test, and drives it the way a person would. open() builds the activity, keeps
 * its grid, and waits for the latest dialog to close, so it must run before cell(), longPress() or
 * emailed() touch the grid or gallery fields. longPress() returns the popup that the long press
 * raises, and emailed() clicks its email button and unwraps the chooser to get the SEND stream
 * Uri. Between them the tests cover loading, an empty folder, viewing one picture, deleting, and
 * emailing after a delete.
 */
package com.fenvoro.zombiechanger.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.fenvoro.zombiechanger.Card;
import com.fenvoro.zombiechanger.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** My Work (MyGallery) with the card mounted, used as a person would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
	/**
	 * The pictures live here, so a test that deletes them before open() sees an empty gallery.
	 */
	private File folder;
	private MyGallery gallery;
	private GridView grid;

	@Before
	public void saveTwoPictures() throws Exception {
		// Card.mount() gives the parent directory, and the gallery's pictures go in its
		// ZombieChanger folder.
		folder = new File(Card.mount(), "ZombieChanger");
		// Each picture has its own colour so that loaded() and the tap test can tell which one is
		// drawn in a cell.
		Card.jpeg(new File(folder, "one.jpg"), 60, 80, 0xFFCC2222);
		Card.jpeg(new File(folder, "two.jpg"), 60, 80, 0xFF2222CC);
	}

	private void open() throws Exception {
		gallery = Robolectric.buildActivity(MyGallery.class).setup().get();
		grid = (GridView) gallery.findViewById(R.id.gridView);
		// Tests read the grid only after the most recent dialog has stopped showing.
		Card.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * The position is used as a child index, which holds while both cells are laid out and the
	 * grid is unscrolled.
	 */
	private View cell(int position) {
		return grid.getChildAt(position);
	}

	private Dialog longPress(int position) {
		// Calls the listener directly with id 0 instead of sending a touch, then takes the newest
		// dialog as the popup it raised.
		grid.getOnItemLongClickListener().onItemLongClick(grid, cell(position), position, 0);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Takes the next started activity, so each call uses up one start; a chooser that does not
	 * wrap ACTION_SEND fails the test.
	 */
	private Uri emailed(Dialog popup) {
		popup.findViewById(R.id.myEmailButton).performClick();
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getParcelableExtra(Intent.EXTRA_STREAM);
	}

	@Test
	public void theGridShowsEverySavedPictureLoaded() throws Exception {
		open();
		assertEquals(2, grid.getChildCount());
		// Loading may finish after open() returns, so this loops until both cells show a picture.
		Card.idleUntil(() -> loaded(0) && loaded(1));
		assertTrue(loaded(0) && loaded(1));
	}

	private boolean loaded(int position) {
		// The first child of a cell is taken as its image; its centre pixel is read from a
		// rendered shot, and near() allows for JPEG colour drift.
		View image = ((ViewGroup) cell(position)).getChildAt(0);
		int center = Card.shot(image).getPixel(image.getWidth() / 2, image.getHeight() / 2);
		return Card.near(0xFFCC2222, center) || Card.near(0xFF2222CC, center);
	}

	@Test
	public void withNoPicturesTheGridStaysEmpty() throws Exception {
		new File(folder, "one.jpg").delete();
		new File(folder, "two.jpg").delete();
		open();
		// With no pictures the gallery never sets an adapter, so the grid has no cells.
		assertNull(grid.getAdapter());
		assertEquals(0, grid.getChildCount());
	}

	@Test
	public void aTapShowsThatPictureAndOkClosesItAndTheGallery() throws Exception {
		open();
		grid.performItemClick(cell(1), 1, 0);
		ShadowActivity.IntentForResult opened = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(1, opened.intent.getIntExtra("position", -1));
		ViewOnePic view = Robolectric.buildActivity(ViewOnePic.class, opened.intent).setup().get();
		ImageView image = (ImageView) view.findViewById(R.id.image);
		int shown = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(30, 40);
		// The test does not fix the order of MyGallery.photo, so the expected colour depends on
		// which file sits at index 1.
		int expected = MyGallery.photo.get(1).endsWith("one.jpg") ? 0xFFCC2222 : 0xFF2222CC;
		assertTrue(Card.near(expected, shown));

		view.findViewById(R.id.ok_btn).performClick();
		assertTrue(view.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
		// The result is handed back to the gallery by hand, and RESULT_OK must make the gallery
		// finish too.
		shadowOf(gallery).receiveResult(opened.intent, Activity.RESULT_OK, null);
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void deleteRemovesTheFileAndItsCell() throws Exception {
		open();
		// Entries in photo are Uri strings, so the file to check for deletion is built from the
		// Uri's path.
		File first = new File(Uri.parse(MyGallery.photo.get(0)).getPath());
		longPress(0).findViewById(R.id.deleteButton).performClick();
		// The cell goes away asynchronously, so this waits before checking the file and the toast.
		Card.idleUntil(() -> grid.getChildCount() == 1);
		assertFalse(first.exists());
		assertEquals(1, grid.getChildCount());
		assertEquals("Successfully Deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emailSendsThatCellsPictureAlsoAfterADelete() throws Exception {
		open();
		String second = MyGallery.photo.get(1);
		Dialog popup = longPress(1);
		assertEquals(Uri.parse(second), emailed(popup));
		assertTrue(popup.isShowing());
		popup.findViewById(R.id.myCloseButton).performClick();
		assertFalse(popup.isShowing());

		// After cell 0 is deleted, the former second picture moves to cell 0, and emailing from
		// there must still send that picture, not a stale entry.
		longPress(0).findViewById(R.id.deleteButton).performClick();
		Card.idleUntil(() -> grid.getChildCount() == 1);
		assertEquals(Uri.parse(second), emailed(longPress(0)));
	}
}

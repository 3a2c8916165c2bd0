/*
 * Covers the scare flow: the scare screen's two buttons, picking and submitting a photo in
 * PicActivity through PicFlow against a local ShareServer, and ContactsList removing checked
 * pictures. State passes between activities through static fields, namely
 * ScareYourFriendActivity.favo_list, flag and delete_flag and PicActivity.pic_http, path and
 * pic_save_http. setUp therefore clears the list and flag and points pic_http at a new server, and
 * tearDown stops the upload service and the server so the next test starts clean.
 */
package com.fenvoro.zombiechanger.scareyourfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoro.zombiechanger.Card;
import com.fenvoro.zombiechanger.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import share.ShareServer;

/** Scare your friends: the scare screen, PicActivity with the stand-in server, ContactsList. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScareTest {
	/**
	 * A new server with its own temporary folder is made for each test, so files stored by one
	 * test are not seen by the next.
	 */
	private ShareServer server;

	@Before
	public void setUp() throws Exception {
		Card.mount();
		// The list and flag are static, so they are cleared here to keep one test's pictures out
		// of the next.
		ScareYourFriendActivity.favo_list.clear();
		ScareYourFriendActivity.flag = false;
		// Port 0 lets the system choose a free port, which url() then reports.
		server = new ShareServer(0, Files.createTempDirectory("share").toFile());
		PicActivity.pic_http = server.url();
	}

	@After
	public void tearDown() {
		PicFlow.stopService();
		server.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Expects a BitmapDrawable and throws ClassCastException for any other drawable.
	 */
	private static Bitmap shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static ScareYourFriendActivity scareScreen() {
		return Robolectric.buildActivity(ScareYourFriendActivity.class).setup().get();
	}

	@Test
	public void theScareScreenLeadsToPicActivityAndContactsList() {
		ScareYourFriendActivity scare = scareScreen();
		scare.findViewById(R.id.selectImage).performClick();
		// getNextStartedActivity takes each start off the queue, so the second check sees the
		// ContactsList start.
		assertEquals(PicActivity.class.getName(), shadowOf(scare).getNextStartedActivity().getComponent().getClassName());
		scare.findViewById(R.id.btnStart).performClick();
		assertEquals(ContactsList.class.getName(), shadowOf(scare).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anAlbumPhotoIsSaved480WideInTheScareFolderAndShown() {
		PicActivity pic = PicFlow.pickFromAlbums();
		// Exactly one file must have been saved to the Scare folder.
		File[] saved = new File(Card.DIR, "Scare").listFiles();
		assertEquals(1, saved.length);
		Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(480, jpeg.getWidth());
		// Scaling keeps the 16:9 shape: 1920x1080 at width 480 gives 1080 * 480 / 1920 = 270.
		assertEquals(270, jpeg.getHeight());
		assertEquals(saved[0].getPath(), PicActivity.path);
		// A singleton set means the media scanner was given exactly that one path.
		assertEquals(Collections.singleton(PicActivity.path), ShadowMediaScannerConnection.getSavedPaths());
		// (5,5) lies in the solid upper half of the picked photo, so it must match that colour
		// within JPEG tolerance.
		assertTrue(Card.near(0xFF8844AA, shown((ImageView) pic.findViewById(R.id.upload_image)).getPixel(5, 5)));
		Button submit = (Button) pic.findViewById(R.id.upload_OK);
		Button cancel = (Button) pic.findViewById(R.id.upload_Cancel);
		assertEquals(View.VISIBLE, submit.getVisibility());
		assertEquals("Submit", submit.getText().toString());
		assertEquals(View.VISIBLE, cancel.getVisibility());
		assertEquals("Cancel", cancel.getText().toString());
	}

	@Test
	public void submitShowsTheReturnedPictureToShareOrUse() throws Exception {
		PicActivity pic = PicFlow.pickFromAlbums();
		Button ok = (Button) pic.findViewById(R.id.upload_OK);
		Button cancel = (Button) pic.findViewById(R.id.upload_Cancel);
		// The first click on Submit starts the upload; while imageview1 is shown, Back returns
		// false and must not finish the activity.
		ok.performClick();
		idle();
		assertEquals(View.VISIBLE, pic.findViewById(R.id.imageview1).getVisibility());
		assertFalse(pic.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(pic.isFinishing());

		// The upload ends asynchronously, and the buttons are relabelled to "Share" and "Use the
		// image" when it does.
		Card.idleUntil(() -> ok.getText().toString().equals("Share"));
		assertEquals("Use the image", cancel.getText().toString());
		assertEquals(View.INVISIBLE, pic.findViewById(R.id.imageview1).getVisibility());
		// The shown bitmap must have the same pixels as UploadFileService.image, the picture the
		// service produced.
		assertTrue(shown((ImageView) pic.findViewById(R.id.upload_image)).sameAs(UploadFileService.image));
		assertEquals(1, ScareYourFriendActivity.favo_list.size());
		// The one favo_list entry must be a path to a file that decodes at 480 pixels wide.
		assertEquals(480, BitmapFactory.decodeFile(ScareYourFriendActivity.favo_list.get(0)).getWidth());

		// Now labelled Share, the same button starts a chooser that wraps a plain-text SEND
		// carrying pic_save_http, which points at the local server.
		ok.performClick();
		idle();
		Intent share = shadowOf(pic).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(PicActivity.pic_save_http, share.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(PicActivity.pic_save_http.startsWith("http://127.0.0.1:"));

		// Now labelled "Use the image", the same button finishes PicActivity; a new scare screen
		// then shows that image, and the list still holds one entry.
		cancel.performClick();
		idle();
		assertTrue(pic.isFinishing());
		ScareYourFriendActivity scare = scareScreen();
		assertTrue(shown((ImageView) scare.findViewById(R.id.selectedImage)).sameAs(UploadFileService.image));
		assertEquals(1, ScareYourFriendActivity.favo_list.size());
	}

	@Test
	public void contactsListRemovesTheCheckedPicturesAndTheNewestLeftShows() throws Exception {
		// Writes three 40x40 JPEGs, 0.jpg to 2.jpg in Scare, one per colour, and adds their paths
		// in that order.
		int[] colors = { 0xFFCC2222, 0xFF22CC22, 0xFF2222CC };
		for (int i = 0; i < colors.length; i++) {
			ScareYourFriendActivity.favo_list.add(Card.jpeg(new File(Card.DIR, "Scare/" + i + ".jpg"), 40, 40, colors[i]).getPath());
		}
		ContactsList list = Robolectric.buildActivity(ContactsList.class).setup().get();
		idle();
		ListView rows = (ListView) list.findViewById(R.id.contact);
		for (int i = 0; i < colors.length; i++) {
			// Rows are named by their 1-based position in favo_list.
			assertEquals("image " + (i + 1), ((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString());
		}
		// Checking rows 0 and 1 and pressing OK must remove those two entries, finish the list and
		// set delete_flag.
		rows.getChildAt(0).findViewById(R.id.check).performClick();
		rows.getChildAt(1).findViewById(R.id.check).performClick();
		list.findViewById(R.id.ok).performClick();
		assertTrue(list.isFinishing());
		assertTrue(ScareYourFriendActivity.delete_flag);
		assertEquals(1, ScareYourFriendActivity.favo_list.size());

		ScareYourFriendActivity scare = scareScreen();
		// Opening the scare screen resets delete_flag and shows the one picture left, sampled at
		// its centre.
		assertFalse(ScareYourFriendActivity.delete_flag);
		assertTrue(Card.near(colors[2], shown((ImageView) scare.findViewById(R.id.selectedImage)).getPixel(20, 20)));
	}

	@Test
	public void contactsListKeepsItsRowsAndChecksAfterAPause() throws Exception {
		ScareYourFriendActivity.favo_list.add(Card.jpeg(new File(Card.DIR, "Scare/0.jpg"), 40, 40, 0xFFCC2222).getPath());
		ActivityController<ContactsList> controller = Robolectric.buildActivity(ContactsList.class).setup();
		ContactsList list = controller.get();
		idle();
		((ListView) list.findViewById(R.id.contact)).getChildAt(0).findViewById(R.id.check).performClick();
		// A pause and resume between the check and OK must keep the row and its check mark.
		controller.pause().resume();
		list.findViewById(R.id.ok).performClick();
		assertTrue(list.isFinishing());
		assertTrue(ScareYourFriendActivity.favo_list.isEmpty());
	}

	@Test
	public void contactsListOkWithNoneCheckedAsksForOneAndCancelCloses() throws Exception {
		ScareYourFriendActivity.favo_list.add(Card.jpeg(new File(Card.DIR, "Scare/0.jpg"), 40, 40, 0xFFCC2222).getPath());
		ContactsList list = Robolectric.buildActivity(ContactsList.class).setup().get();
		// OK with nothing checked shows a toast and leaves the list and activity as they were,
		// while "no" simply finishes.
		list.findViewById(R.id.ok).performClick();
		assertEquals("Selete images frist !", ShadowToast.getTextOfLatestToast());
		assertFalse(list.isFinishing());
		assertEquals(1, ScareYourFriendActivity.favo_list.size());
		list.findViewById(R.id.no).performClick();
		assertTrue(list.isFinishing());
	}
}

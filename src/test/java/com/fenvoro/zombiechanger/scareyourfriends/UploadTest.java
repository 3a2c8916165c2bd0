/*
 * Tests UploadFileService's exchange with a ShareServer on a free local port. Each test picks a
 * photo through PicFlow, lets a BeforeSubmit step change the saved photo or the server's stored
 * copy, clicks Submit, and waits for the single UPLOAD_FINISH broadcast caught by the receiver
 * registered in setUp. Assertions then read the broadcast's RESULT and NUMBER extras and the
 * server's log, one "CMD FILE_POS bytes" line per request. The cases are a full upload, a resumed
 * upload, a file the server already holds whole, and four that end NO.
 */
package com.fenvoro.zombiechanger.scareyourfriends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenvoro.zombiechanger.Card;
import com.fenvoro.zombiechanger.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import share.ShareServer;

/** UploadFileService's protocol against the share-server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {
	private ShareServer server;
	/**
	 * Filled by the receiver; each test gets a new instance, so it starts empty.
	 */
	private final List<Intent> finished = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		Card.mount();
		ScareYourFriendActivity.favo_list.clear();
		server = new ShareServer(0, Files.createTempDirectory("share").toFile());
		PicActivity.pic_http = server.url();
		// Registered without export and filtered on the finish action, so only that broadcast is
		// collected.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finished.add(intent);
			}
		}, new IntentFilter("com.learn.scare.action.UPLOAD_FINISH"), Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		PicFlow.stopService();
		server.stop();
	}

	/** Picks a photo, lets before change things, then submits it; returns the finish broadcast. */
	private Intent submit(BeforeSubmit before) throws Exception {
		PicActivity pic = PicFlow.pickFromAlbums();
		// Runs before the Submit click, so changes to the photo file or the server's copy affect
		// what the service finds and sends.
		before.run(new File(PicActivity.path));
		pic.findViewById(R.id.upload_OK).performClick();
		// Waits for the first broadcast, then requires that exactly one arrived.
		Card.idleUntil(() -> !finished.isEmpty());
		assertEquals(1, finished.size());
		return finished.get(0);
	}

	private interface BeforeSubmit {
		void run(File photo) throws Exception;
	}

	private static void assertResult(String result, Intent finish) {
		assertEquals(result, finish.getStringExtra("RESULT"));
		// getIntExtra defaults to 0, so a missing NUMBER fails as well as a wrong one.
		assertEquals(1, finish.getIntExtra("NUMBER", 0));
	}

	private List<String> sent(String command) {
		List<String> lines = new ArrayList<String>();
		for (String line : server.log) {
			// Matching the command plus a space keeps a longer command with the same prefix from
			// being counted.
			if (line.startsWith(command + " ")) {
				lines.add(line);
			}
		}
		return lines;
	}

	/** Checks that send_file packets of at most 2000 bytes ran on from start to the file's end. */
	private void assertPacketsFrom(long start, File photo) throws Exception {
		// Each packet must start where the last one ended, for example 0, then 2000, then 4000, so
		// gaps and overlaps both fail; the total must reach the file's length, and the stored copy
		// must equal the photo byte for byte.
		long pos = start;
		for (String line : sent("send_file")) {
			String[] parts = line.split(" ");
			assertEquals(pos, Long.parseLong(parts[1]));
			assertTrue(Integer.parseInt(parts[2]) <= 2000);
			pos += Integer.parseInt(parts[2]);
		}
		assertEquals(photo.length(), pos);
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(server.stored(photo.getName()).toPath()));
	}

	@Test
	public void aSubmittedPhotoReachesTheServerWholeInPackets() throws Exception {
		final File[] photo = new File[1];
		Intent finish = submit(file -> photo[0] = file);
		assertResult("YES", finish);
		// More than 4000 bytes at no more than 2000 a packet forces at least three send_file
		// packets.
		assertTrue(photo[0].length() > 4000);
		// The service must ask the server what it already holds before sending anything.
		assertEquals("query_file", server.log.get(0).split(" ")[0]);
		assertPacketsFrom(0, photo[0]);
		assertEquals(1, sent("upload_web").size());
		assertNotNull(UploadFileService.image);
		assertEquals(480, UploadFileService.image.getWidth());
		// The share address must be the /pic/ URL that the server returned for this file name.
		assertTrue(UploadFileService.pic_save_http.endsWith("/pic/" + photo[0].getName()));
		assertNotNull(UploadFileService.pic_more_http);
	}

	@Test
	public void aServerHoldingPartOfTheFileReceivesOnlyTheRest() throws Exception {
		final File[] photo = new File[1];
		Intent finish = submit(file -> {
			photo[0] = file;
			// The server's copy gets the first 3000 bytes, so query_file reports UPLOAD_SIZE 3000
			// and sending must resume from there.
			FileOutputStream part = new FileOutputStream(server.stored(file.getName()));
			part.write(Arrays.copyOf(Files.readAllBytes(file.toPath()), 3000));
			part.close();
		});
		assertResult("YES", finish);
		assertTrue(sent("send_file").get(0).startsWith("send_file 3000 "));
		assertPacketsFrom(3000, photo[0]);
	}

	@Test
	public void aServerHoldingTheWholeFileReceivesOnlyUploadWeb() throws Exception {
		// With the whole file already stored, the log must hold only query_file and upload_web,
		// each with no FILE_POS and 0 data bytes.
		Intent finish = submit(file -> Files.copy(file.toPath(), server.stored(file.getName()).toPath()));
		assertResult("YES", finish);
		assertEquals(Arrays.asList("query_file null 0", "upload_web null 0"), server.log);
	}

	@Test
	public void aFileThatIsNoPictureEndsNoAndThePhotoIsNotRecognised() throws Exception {
		// Text in place of the photo fails the server's picture check, so upload_web gets RES=0;
		// the result is NO, a toast is shown, and nothing is added to favo_list.
		Intent finish = submit(file -> Files.write(file.toPath(), "no picture here".getBytes()));
		assertResult("NO", finish);
		assertEquals("The photo can not recognized, please select another or try agian !", ShadowToast.getTextOfLatestToast());
		assertTrue(ScareYourFriendActivity.favo_list.isEmpty());
	}

	@Test
	public void aServerAnsweringNot200EndsNo() throws Exception {
		// Any path other than /upload gets a 404 from the server.
		PicActivity.pic_http = server.url().replace("/upload", "/missing");
		assertResult("NO", submit(file -> { }));
	}

	@Test
	public void aPictureThatCanNotBeReadBackEndsNo() throws Exception {
		// These four bytes pass the server's first-bytes JPEG check, so upload_web is answered,
		// but the file cannot be read back as a picture, so the result must still be NO.
		Intent finish = submit(file -> Files.write(file.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0 }));
		assertEquals(1, sent("upload_web").size());
		assertResult("NO", finish);
		assertTrue(ScareYourFriendActivity.favo_list.isEmpty());
	}

	@Test
	public void anAddressWhereNothingListensEndsNo() throws Exception {
		// Binding port 0 reserves a free port, and closing the socket before submitting leaves
		// nothing listening there.
		ServerSocket closed = new ServerSocket(0);
		PicActivity.pic_http = "http://127.0.0.1:" + closed.getLocalPort() + "/upload";
		closed.close();
		assertResult("NO", submit(file -> { }));
	}
}

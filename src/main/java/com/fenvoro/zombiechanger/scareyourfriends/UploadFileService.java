/*
 * Runs a background service that queues upload requests arriving as broadcasts and works through
 * them one at a time on a worker thread, sending each file over HTTP POST in 2000-byte chunks. The
 * receiver turns each broadcast into a map, appends it to the shared static list data and notifies
 * the worker. The worker peeks at the head entry, copies its fields into instance fields through
 * getInfo, then runs a query, send and publish exchange with the server. When that ends, the head
 * is removed, the picture named in the publish reply is fetched into the static image, and a
 * finish broadcast reports YES or NO with the entry's WHO number.
 */
package com.fenvoro.zombiechanger.scareyourfriends;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class UploadFileService extends Service
{
	/**
	 * Action of the broadcast sent when an entry finishes; it carries the RESULT ("YES" or "NO")
	 * and NUMBER extras.
	 */
	private static final String ACTION_FINISH = "com.learn.scare.action.UPLOAD_FINISH";
	/**
	 * Action the receiver listens for; each such broadcast adds exactly one entry to the queue.
	 */
	private static final String ACTION = "com.learn.scare.action.NEW_FILE";
	/** Signature permission of this app; below API 33 only its holders reach the receivers. */
	static final String PERMISSION = "com.fenvoro.zombiechanger.permission.UPLOAD";
	/**
	 * Pending uploads shared by the receiver and the worker, and also the monitor for wait/notify,
	 * so every access is inside synchronized(data); the head entry stays in the list while it is
	 * uploaded.
	 */
	public static List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private HandleThread thread;

	private String userName;
	private String passWord;

	/**
	 * Set by getInfo from the entry's file as strings: its name, length in bytes and last-modified
	 * time in milliseconds, sent as FILE_NAME, FILE_SIZE and FILE_INFO.
	 */
	private String fileName;
	private String fileSize;
	private String fileInfo;

	private String webUrl = null;
	private String path = null;

	private String title;
	private String tag;
	private String who;

	/**
	 * Picture of the last finished entry; null when its upload failed or the picture could not be
	 * fetched or decoded.
	 */
	public static Bitmap image;
	/**
	 * Filled by sendWeb from the PIC_URL and TX_ID fields of a successful publish reply.
	 */
	public static String pic_save_http;
	public static String pic_more_http;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Started service only; binding is not supported.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		IntentFilter filter = new IntentFilter(ACTION);
		// From API 33 the exported flag can be passed. NOT_EXPORTED limits delivery to broadcasts
		// from this app; below it, the signature permission does.
		if (Build.VERSION.SDK_INT >= 33)
		{
			this.registerReceiver(UploadReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			this.registerReceiver(UploadReceiver, filter, PERMISSION, null);
		}

		thread = new HandleThread();
		thread.start();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregistering first stops this instance from queuing new entries once the worker is told
		// to exit.
		this.unregisterReceiver(UploadReceiver);

		thread.requestExit();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
	}

	private class HandleThread extends Thread
	{
		/**
		 * Taken under the lock but used outside it, so the slow network work never blocks the
		 * receiver from adding entries.
		 */
		private Map<String, Object> cache = null;
		private boolean bRun = true;

		public void requestExit()
		{
			// Setting the flag and notifying under the same lock wakes a worker blocked in
			// data.wait; an upload already running still finishes before the loop sees the flag.
			synchronized (data)
			{
				bRun = false;
				data.notify();
			}
		}

		@Override
		public void run()
		{
			while (bRun)
			{
				synchronized (data)
				{
					// Empty queue: wait until the receiver adds an entry or exit is requested;
					// checking bRun under the lock means an exit requested earlier is not missed,
					// and the continue re-checks both.
					if (data.size() <= 0)
					{
						try
						{
							if (bRun)
								data.wait();
						}
						catch (InterruptedException e)
						{
							Log.d("data", "data.wait");
						}
						continue;
					}
					else
					{
						// Peeks without removing; startUploadFile removes the entry once it has a
						// result.
						cache = data.get(0);
					}
				}
				if (cache != null)
				{
					// Must run before startUploadFile, since the upload methods read the fields it
					// sets.
					initFileInfo(cache);
					startUploadFile();
					cache = null;
				}
			}
		}
	}

	private void initFileInfo(Map<String, Object> mcache)
	{
		getInfo(mcache);
	}

	private void getInfo(Map<String, Object> mcache)
	{
		// Keys match those the receiver puts into each entry.
		path = (String) mcache.get("ADDFILEPATH");
		title = (String) mcache.get("TITLE");
		webUrl = (String) mcache.get("URL");
		tag = (String) mcache.get("TAG");
		who = (String) mcache.get("WHO");

		if (path != null)
		{
			File mFile = new File(path);
			fileName = mFile.getName();
			// A 4500-byte file gives "4500", which later bounds the resume offset.
			fileSize = Long.toString(mFile.length());
			fileInfo = Long.toString(mFile.lastModified());
		}
		else
		{
			fileName = null;
			fileSize = null;
			fileInfo = null;
		}
	}

	private void startUploadFile()
	{
		// uploadFile returns only 1 or -1; both branches drop the head so the next entry can
		// start.
		int res = uploadFile();
		if (res == 1)
		{
			synchronized (data)
			{
				data.remove(0);
			}
			// PIC_URL was stored by sendWeb during this upload; the image is set before the finish
			// broadcast goes out, which says NO when the picture could not be fetched.
			image = getPictrue(pic_save_http);
			// WHO must be a decimal integer string; it becomes the NUMBER extra.
			noticeUploadList(Integer.parseInt(who), image != null ? "YES" : "NO");
		}
		else if (res == -1)
		{
			synchronized (data)
			{
				data.remove(0);
			}
			image = null;
			noticeUploadList(Integer.parseInt(who), "NO");
		}
	}

	private int uploadFile()
	{
		int nFlag = -1;
		// Query command asking what the server already holds of this file; the body's character
		// count goes in the Command-Length header.
		String pHead = "VER=2.0&CMD=query_file&UID=" + encode(userName)
				+ "&PS=" + encode(passWord) + "&FILE_NAME=" + encode(fileName)
				+ "&FILE_SIZE=" + encode(fileSize) + "&FILE_INFO="
				+ encode(fileInfo) + "\r\n";
		String commandLength = Integer.toString(pHead.length());
		byte[] post = pHead.getBytes();
		String res = post(webUrl, post, commandLength);

		if (res != null)
		{
			// The status is read by position, four characters after "RES", i.e. just past "RES=";
			// in "RES=1&STAT=0" that is '1', meaning accepted.
			int buf1 = res.indexOf("RES");
			char des = res.charAt(buf1 + 4);

			if (des == '1')
			{
				int buf2 = res.indexOf("STAT");
				des = res.charAt(buf2 + 5);
				int pointer = 0;
				// STAT '0' means nothing is stored yet, so sending starts at offset 0.
				if (des == '0')
				{
					if (sendFile(pointer))
					{
						nFlag = 1;
					}
					else
					{
						nFlag = -1;
					}
				}
				else
				{
					int buf3 = res.indexOf("UPLOAD_SIZE");
					// The stored byte count runs from after "UPLOAD_SIZE=" to before the reply's
					// last two characters, so a reply ending "UPLOAD_SIZE=4000" plus two trailing
					// characters gives 4000.
					String des3 = res.substring(buf3 + "UPLOAD_SIZE=".length(),
							res.length() - 2);
					pointer = Integer.parseInt(des3);
					// If the stored bytes already cover the file, sending is skipped and the file
					// is published; otherwise sending resumes at that offset.
					if (pointer >= Integer.parseInt(fileSize))
					{
						if (sendWeb())
						{
							nFlag = 1;
						}
						else
						{
							nFlag = -1;
						}
					}
					else
					{
						if (sendFile(pointer))
						{
							nFlag = 1;
						}
						else
						{
							nFlag = -1;
						}
					}
				}
			}
			else
			{
				nFlag = -1;
			}
		}
		return nFlag;
	}

	private boolean sendFile(int pointer)
	{
		String postHead = "VER=2.0&CMD=send_file&UID=" + encode(userName)
				+ "&PS=" + encode(passWord) + "&FILE_NAME=" + encode(fileName)
				+ "&FILE_INFO=" + encode(fileInfo) + "&FILE_SIZE="
				+ encode(fileSize);
		String end = "\r\n";
		String commandLength;
		int length;
		// Each packet carries at most 2000 file bytes.
		int packetLength = 2000;
		int bufferSize = packetLength;
		byte[] buffer = new byte[bufferSize];

		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(this.path);
			// Moves to the resume offset so bytes the server holds are not sent again.
			fis.skip(pointer);
			boolean returnFlag = true;

			// 每次最多读取 bufferSize 字节，FILE_POS 为相对文件的偏移量
			while ((length = fis.read(buffer, 0, bufferSize)) != -1)
			{
				// For a 4500-byte file sent from 0 the packets carry FILE_POS/LEN of 0/2000,
				// 2000/2000 and 4000/500.
				String filePos = Integer.toString(pointer);
				String len = Integer.toString(length);
				pointer = pointer + length;
				String packetHead = postHead + '&' + "FILE_POS=" + filePos
						+ '&' + "LEN=" + len + end;
				// Command-Length counts only the header, so the server can separate it from the
				// raw bytes appended after it.
				commandLength = Integer.toString(packetHead.length());
				byte splittingPacket[] = packetHead.getBytes();

				byte[] content = new byte[splittingPacket.length + length];
				System.arraycopy(splittingPacket, 0, content, 0,
						splittingPacket.length);
				System.arraycopy(buffer, 0, content, splittingPacket.length,
						length);

				String res = post(webUrl, content, commandLength);
				if (res != null)
				{
					int buf1 = res.indexOf("RES");
					char des1 = res.charAt(buf1 + 4);
					if (des1 == '1')
					{
						returnFlag = true;
					}
					else
					{
						// A rejected chunk or a failed post stops sending, and the file is not
						// published.
						returnFlag = false;
						break;
					}
				}
				else
				{
					returnFlag = false;
					break;
				}
			}

			if (returnFlag == false)
				return false;
		}
		catch (Exception e)
		{
			// Any exception, including failing to open or read the file, counts as failure.
			return false;
		}
		finally
		{
			try
			{
				if (fis != null)
					fis.close();
			}
			catch (IOException e)
			{
			}
		}

		// Runs only after every chunk was accepted.
		return sendWeb();
	}

	private boolean sendWeb()
	{
		boolean returnFlag = false;

		// Publish command; the title is sent as both TITLE and DESC, and FILE_INFO is appended
		// unencoded.
		String postToWeb = "VER=2.0&CMD=upload_web&MICAT_UID=&MICAT_PS=&P_ID=&UID=&PS=&"
				+ "TAG="
				+ encode(tag)
				+ "&"
				+ "TITLE="
				+ encode(title)
				+ "&"
				+ "DESC="
				+ encode(title)
				+ "&"
				+ "ITEM_ID=mobile&"
				+ "FILE_NUM=1&"
				+ "FILE_NAME="
				+ encode(fileName)
				+ "&"
				+ "FILE_INFO="
				+ fileInfo + "\r\n";

		byte[] content = postToWeb.getBytes();
		String commandLength = Integer.toString(postToWeb.length());

		String res = post(webUrl, content, commandLength);

		if (res != null)
		{
			int buf1 = res.indexOf("RES");
			char des = res.charAt(buf1 + 4);
			if (des == '1')
			{
				// A success reply is split on '&': the fourth field holds PIC_URL and the fifth
				// TX_ID, e.g. "RES=1&a&b&PIC_URL=u&TX_ID=t" yields u and t.
				String s[] = res.split("&");
				int index1 = s[3].indexOf("PIC_URL=");
				pic_save_http = s[3].substring(index1 + "PIC_URL=".length());

				int index2 = s[4].indexOf("TX_ID=");
				pic_more_http = s[4].substring(index2 + "TX_ID=".length());
				returnFlag = true;
			}
		}

		return returnFlag;
	}

	/**
	 * Returns the URL-decoded body. A non-200 status or any exception gives null.
	 */
	private String post(String staticPath, byte[] content, String commandLength)
	{
		String strResult = new String();

		HttpParams httpParams = new BasicHttpParams();
		// Connecting and reading each time out after 20 seconds.
		httpParams.setIntParameter(HttpConnectionParams.SO_TIMEOUT, 20000)
				.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 20000)
				.setBooleanParameter(HttpConnectionParams.STALE_CONNECTION_CHECK, true);
		// A new client per call; it is shut down in finally so its connections are released on
		// every path.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httpRequest = new HttpPost(staticPath);
		httpclient.setParams(httpParams);
		String des = null;
		try
		{
			ByteArrayEntity reqEntity = new ByteArrayEntity(content);
			httpRequest.setHeader("Command-Length", commandLength);
			httpRequest.setEntity(reqEntity);
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200)
			{
				strResult = EntityUtils.toString(httpResponse.getEntity());
				// The body is URL-decoded before callers scan it for keys.
				des = Uri.decode(strResult);
			}

		}
		catch (ClientProtocolException e)
		{

		}
		catch (IOException e)
		{

		}
		catch (Exception e)
		{

		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}

		return des;
	}

	private String encode(String src)
	{
		return Uri.encode(src);
	}

	private void noticeUploadList(int who, String result)
	{
		Intent intent = new Intent(ACTION_FINISH);
		intent.putExtra("RESULT", result);
		intent.putExtra("NUMBER", who);
		this.sendBroadcast(intent);
	}

	private final BroadcastReceiver UploadReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Extras are stored as received, so any missing one is kept as null.
			String addFilePath = intent.getStringExtra("ADDFILEPATH");

			String title = intent.getStringExtra("TITLE");

			String url = intent.getStringExtra("URL");

			String tag = intent.getStringExtra("TAG");

			String who = intent.getStringExtra("WHO");

			int pointer = 0;

			Map<String, Object> mcache = new HashMap<String, Object>();
			mcache.put("ADDFILEPATH", addFilePath);
			mcache.put("TITLE", title);
			mcache.put("URL", url);
			mcache.put("TAG", tag);
			mcache.put("WHO", who);
			mcache.put("POINTER", pointer);
			synchronized (data)
			{
				data.add(mcache);
				// Wakes the worker if it is waiting on an empty queue.
				data.notify();
			}

		}
	};

	
	private Bitmap getPictrue(String url)
	{
		Bitmap ret = null;
		MyHttpGet myHttpGet = new MyHttpGet(url);
		byte[] byteArray = myHttpGet.httpGet();
		// With no bytes the result stays null; decodeByteArray also returns null for data it
		// cannot decode.
		if (byteArray != null)
		{
			int imageLength = byteArray.length;
			ret = BitmapFactory.decodeByteArray(byteArray, 0, imageLength);
		}

		return ret;
	}

	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				break;

			}
		}

	};

}

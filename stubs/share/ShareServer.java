package share;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the share server, which can't be had: written from the client's side of the
 * protocol (UploadFileService) alone. A POST body is a text head of Command-Length characters,
 * URL-encoded fields joined by '&', then the bytes of a send_file packet. The files received are
 * kept in the folder named at the start; GET /pic/NAME serves one back. Other paths answer 404.
 *
 * Start: java stubs/share/ShareServer.java PORT FOLDER
 */
public class ShareServer {
	private final HttpServer server;
	private final File folder;
	private final AtomicInteger lastTxId = new AtomicInteger();
	/** One line a request, "CMD FILE_POS bytes", as printed. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	public ShareServer(int port, File folder) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address to give the app (PicActivity.pic_http). */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
	}

	public void stop() {
		server.stop(0);
	}

	/** Where the stand-in keeps the file of that name. */
	public File stored(String fileName) {
		return new File(folder, new File(fileName == null ? "unnamed" : fileName).getName());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (exchange.getRequestMethod().equals("GET") && path.startsWith("/pic/")) {
				File picture = stored(path.substring("/pic/".length()));
				reply(exchange, picture.isFile() ? 200 : 404,
						picture.isFile() ? Files.readAllBytes(picture.toPath()) : new byte[0]);
				return;
			}
			if (!path.equals("/upload")) {
				reply(exchange, 404, new byte[0]);
				return;
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			int headLength = Integer.parseInt(exchange.getRequestHeaders().getFirst("Command-Length"));
			Map<String, String> fields = new HashMap<String, String>();
			for (String field : new String(body, 0, headLength, StandardCharsets.ISO_8859_1).trim().split("&")) {
				int eq = field.indexOf('=');
				if (eq > 0) {
					fields.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
				}
			}
			byte[] data = Arrays.copyOfRange(body, headLength, body.length);
			String command = String.valueOf(fields.get("CMD"));
			String line = command + " " + fields.get("FILE_POS") + " " + data.length;
			log.add(line);
			System.out.println(line);
			File file = stored(fields.get("FILE_NAME"));
			String answer;
			if (command.equals("query_file")) {
				answer = file.length() == 0 ? "RES=1&STAT=0" : "RES=1&STAT=1&UPLOAD_SIZE=" + file.length();
			} else if (command.equals("send_file")) {
				RandomAccessFile out = new RandomAccessFile(file, "rw");
				out.seek(Long.parseLong(fields.get("FILE_POS")));
				out.write(data);
				out.close();
				answer = "RES=1";
			} else if (command.equals("upload_web") && isPicture(file)) {
				String picUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic/" + file.getName();
				answer = "RES=1&MSG=OK&FILE_NUM=1&PIC_URL=" + URLEncoder.encode(picUrl, "UTF-8")
						+ "&TX_ID=" + lastTxId.incrementAndGet();
			} else {
				answer = "RES=0";
			}
			reply(exchange, 200, (answer + "\r\n").getBytes(StandardCharsets.US_ASCII));
		} catch (RuntimeException e) {
			reply(exchange, 400, "RES=0\r\n".getBytes(StandardCharsets.US_ASCII));
		}
	}

	/** A JPEG or PNG, by its first bytes. */
	private static boolean isPicture(File file) throws IOException {
		byte[] head = new byte[4];
		if (!file.isFile()) {
			return false;
		}
		FileInputStream in = new FileInputStream(file);
		int n = in.read(head);
		in.close();
		boolean jpeg = n >= 3 && (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xD8 && (head[2] & 0xff) == 0xFF;
		boolean png = n == 4 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G';
		return jpeg || png;
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		ShareServer server = new ShareServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("share server stand-in at " + server.url());
	}
}

/*
 * Each accepted connection gets its own daemon thread, which reads the request line, skips the
 * headers, maps the path under the root folder and sends the file in reads of up to 1024 bytes,
 * then closes the socket.
 */
package com.mivorio.dev700805.app849895;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the web servers the app fetches from (track files, playlists), which can't be
 * had here. A small HTTP/1.0 file server on 127.0.0.1: it serves the files under its root folder
 * (the setting stub.root, by default stubs/www) with a content type from the file's extension,
 * and answers 404 for anything else. A query of ?slow=N sleeps N ms after each kilobyte sent.
 * The port is the setting stub.port (by default 8765, the port the app's playlists name); 0
 * takes any free port. It also answers as an HTTP proxy (a request naming the whole URL), so a
 * test can send the app's URLs of port 8765 to a stand-in on a free port.
 */
public class HttpStandIn {
	public static final int DEFAULT_PORT = 8765;

	private final ServerSocket serverSocket;
	private final File root;
	/** Like ?slow=N for every request, for URLs a test can't change (those in the app's arrays). */
	public volatile int slowMillis;

	private HttpStandIn(int port, File root) throws IOException {
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.root = root;
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "HttpStandIn");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Starts on the port of the setting stub.port. */
	public static HttpStandIn start() throws IOException {
		return start(Integer.getInteger("stub.port", DEFAULT_PORT));
	}

	public static HttpStandIn start(int port) throws IOException {
		return new HttpStandIn(port, new File(System.getProperty("stub.root", "stubs/www")));
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** The full URL of a path on this server, such as "/audio/track1.wav". */
	public String url(String path) {
		return "http://127.0.0.1:" + getPort() + path;
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				if (serverSocket.isClosed()) {
					// Accepted while stop() closed the socket: a stopped server answers nothing.
					socket.close();
					break;
				}
				Thread worker = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				}, "HttpStandIn-request");
				worker.setDaemon(true);
				worker.start();
			} catch (IOException e) {
				// Closed by stop()
			}
		}
	}

	private void serve(Socket socket) {
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = reader.readLine();
			String line;
			while ((line = reader.readLine()) != null && line.length() > 0) {
				// The headers are read and not needed.
			}
			OutputStream out = socket.getOutputStream();
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			if (parts.length < 2) {
				respond(out, 400, "text/plain", "Bad request".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			String target = parts[1];
			if (target.startsWith("http://")) {
				// Sent to it as a proxy: the whole URL is named, and its path is served.
				int slash = target.indexOf('/', "http://".length());
				target = slash < 0 ? "/" : target.substring(slash);
			}
			int query = target.indexOf('?');
			String path = query < 0 ? target : target.substring(0, query);
			int slowMillis = this.slowMillis;
			if (query >= 0 && target.startsWith("slow=", query + 1)) {
				slowMillis = Integer.parseInt(target.substring(query + 6));
			}
			File file = new File(root, path);
			// Any path holding ".." gets the same 404 as a missing file.
			if (path.contains("..") || !file.isFile()) {
				respond(out, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			writeHead(out, 200, contentType(path), file.length());
			if (!"HEAD".equals(parts[0])) {
				InputStream in = new FileInputStream(file);
				try {
					byte[] buffer = new byte[1024];
					int count;
					while ((count = in.read(buffer)) > 0) {
						out.write(buffer, 0, count);
						out.flush();
						// With slow=50, a 10 KB file takes about ten reads and so at least half a
						// second.
						if (slowMillis > 0) Thread.sleep(slowMillis);
					}
				} finally {
					in.close();
				}
			}
			out.flush();
		} catch (IOException e) {
			// The client went away.
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// Nothing to do
			}
		}
	}

	private static void respond(OutputStream out, int status, String type, byte[] body) throws IOException {
		writeHead(out, status, type, body.length);
		out.write(body);
		out.flush();
	}

	private static void writeHead(OutputStream out, int status, String type, long length) throws IOException {
		String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : "Error";
		String head = "HTTP/1.0 " + status + " " + reason + "\r\n"
				+ "Content-Type: " + type + "\r\n"
				+ "Content-Length: " + length + "\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static String contentType(String path) {
		if (path.endsWith(".wav")) return "audio/wav";
		if (path.endsWith(".mp3")) return "audio/mpeg";
		if (path.endsWith(".m3u")) return "audio/x-mpegurl";
		if (path.endsWith(".html")) return "text/html";
		return "text/plain";
	}

	/** Runs the stand-in on its own until the process is stopped. */
	public static void main(String[] args) throws Exception {
		HttpStandIn server = start();
		System.out.println("HttpStandIn serving " + server.url("/"));
		Thread.currentThread().join();
	}
}

/*
 * Sends one HTTP POST with an XML body encoded as UTF-8 and reads the whole reply body back as a
 * UTF-8 string, through one lazily created shared instance. Any exception, including a timeout, is
 * printed and turns the result into null.
 */
package pt.pritedor.unicorn.connect;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the XML of a call to the DeskMan server and returns its reply
 */
public class SenderClass {

	private static SenderClass instance;

	public static synchronized SenderClass getInstance() {
		if (instance == null) instance = new SenderClass();
		return instance;
	}

	/** @return the reply body, or null when no reply came */
	public String send(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();

			// Statuses of 400 and above read the error stream, so an error page is returned like
			// any other reply.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) reply.write(buffer, 0, n);
			in.close();
			return reply.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs after success and failure alike, releasing the connection.
			if (conn != null) conn.disconnect();
		}
	}
}

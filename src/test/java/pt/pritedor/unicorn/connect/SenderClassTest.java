/*
 * Tests the HTTP sender against a local JDK HttpServer that echoes whether the request came as
 * text/xml, followed by the raw body. The reply thus shows the XML was posted unchanged, including
 * a non-ASCII character, and returned as text. A second test binds and closes a port to get one
 * nothing listens on, and expects null from send.
 */
package pt.pritedor.unicorn.connect;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SenderClassTest {

	@Test
	public void postsRawXmlAndReturnsReply() throws Exception {
		// Port 0 lets the system choose a free port, read back below through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/unicorn/service", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int c; (c = in.read()) != -1; ) body.write(c);
				byte[] reply = ("OK " + ex.getRequestHeaders().getFirst("Content-Type").startsWith("text/xml")
						+ " " + body.toString("UTF-8")).getBytes("UTF-8");
				// The length sent is the byte count of the UTF-8 reply, which differs from its
				// character count because of the accented letter.
				ex.sendResponseHeaders(200, reply.length);
				OutputStream out = ex.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/unicorn/service";
			assertEquals("OK true <Data><method>getnews</method><t>Notícias</t></Data>",
					SenderClass.getInstance().send(url, "<Data><method>getnews</method><t>Notícias</t></Data>"));
		} finally {
			// Stopped in finally so the port is freed even when the assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void closedPortGivesNull() throws Exception {
		// Binding and then closing gives a local port with nothing listening on it.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		assertNull(SenderClass.getInstance().send("http://127.0.0.1:" + port + "/unicorn/service", "<Data/>"));
	}
}

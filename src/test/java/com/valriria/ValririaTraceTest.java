/*
 * Checks ValririaTrace.send against a local HTTPS AdServer, which it reaches through a
 * one-connection CONNECT proxy set as the JVM's HTTPS proxy. Before each test a new server and
 * tunnel are made, and after each test the server is stopped. Results come from the server's
 * recorded traces and from Robolectric's log under the tag ValririaTrace.
 */
package com.valriria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import adserver.AdServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ValririaTraceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private AdServer adServer;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS pick a free port, which is then read back from the server's address
		// for the tunnel.
		adServer = new AdServer(0);
		tunnel(adServer.server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		adServer.server.stop(0);
	}

	// The HTTPS proxy: it answers one CONNECT and joins the client to the port.
	private static void tunnel(int port) throws IOException {
		ServerSocket proxy = new ServerSocket(0);
		System.setProperty("https.proxyHost", "127.0.0.1");
		// These properties send every HTTPS connection in the JVM to this proxy, so the test's
		// requests go through the tunnel.
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		new Thread(() -> {
			// The proxy is closed with the rest, so each tunnel serves one client only, and
			// @Before builds a new one for every test.
			try (proxy; Socket client = proxy.accept(); Socket server = new Socket("127.0.0.1", port)) {
				DataInputStream request = new DataInputStream(client.getInputStream());
				while (!request.readLine().isEmpty());
				client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
				// The server-to-client copy runs on its own thread while this thread copies client
				// to server, so TLS traffic flows both ways at once.
				new Thread(() -> { try { server.getInputStream().transferTo(client.getOutputStream()); } catch (IOException e) { } }).start();
				request.transferTo(server.getOutputStream());
			} catch (IOException e) {
			}
		}).start();
	}

	// How often the message is logged under the tag, waiting up to ten seconds for send's worker.
	private static long logged(String msg) throws InterruptedException {
		long count = 0;
		// 100 polls of 100 ms give the ten seconds; the loop stops at the first match, so
		// expecting 2 needs both messages logged by then.
		for (int i = 0; i < 100 && count == 0; i++, Thread.sleep(100))
			count = ShadowLog.getLogsForTag("ValririaTrace").stream().filter(log -> log.msg.equals(msg)).count();
		return count;
	}

	@Test
	public void sendPostsTheTrace() throws Exception {
		// The é checks that a non-ASCII id survives form encoding and the server's UTF-8 decoding.
		ValririaTrace.send(context, "gamé-1", "apply-2");
		assertEquals(1, logged("Connection success"));
		// The stub returns the same id for the whole process, so this equals what send posted.
		String uuid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
		assertArrayEquals(new String[] { "gamé-1", "apply-2", uuid }, adServer.traces.get(0));
	}

	@Test
	public void sendPostsNothingWithoutIdsOrNetwork() throws Exception {
		ValririaTrace.send(context, "", "apply-2");
		ValririaTrace.send(context, "game-1", "");
		assertEquals(2, logged("Please enter your id."));
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ValririaTrace.send(context, "game-1", "apply-2");
		assertEquals(1, logged("Connection error."));
		// An empty list shows that none of the three calls reached the server.
		assertEquals(0, adServer.traces.size());
	}

	@Test
	public void sendLogsAnErrorWhenTheServerIsUnreachable() throws Exception {
		// With the server stopped, the proxy's connect to its port fails and the client's socket
		// is closed.
		adServer.server.stop(0);
		ValririaTrace.send(context, "game-1", "apply-2");
		assertEquals(1, logged("Connection error."));
	}
}

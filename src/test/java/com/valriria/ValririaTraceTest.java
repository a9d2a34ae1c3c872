package com.valriria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import adserver.AdServer;

import java.net.ServerSocket;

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
		adServer = new AdServer(0);
		proxy(adServer.server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		adServer.server.stop(0);
	}

	private static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	// How often the message is logged under the tag, waiting up to ten seconds for send's worker.
	private static long logged(String msg) throws InterruptedException {
		long count = 0;
		for (int i = 0; i < 100 && count == 0; i++, Thread.sleep(100))
			count = ShadowLog.getLogsForTag("ValririaTrace").stream().filter(log -> log.msg.equals(msg)).count();
		return count;
	}

	@Test
	public void sendPostsTheTrace() throws Exception {
		ValririaTrace.send(context, "gamé-1", "apply-2");
		assertEquals(1, logged("Connection success"));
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
		assertEquals(0, adServer.traces.size());
	}

	@Test
	public void sendLogsAnErrorWhenTheServerIsUnreachable() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			proxy(socket.getLocalPort());
		}
		ValririaTrace.send(context, "game-1", "apply-2");
		assertEquals(1, logged("Connection error."));
	}
}

// Stand-in for the ad server that ValririaTrace.send reports to, which can't be had here.
// It serves HTTPS on 127.0.0.1 with the JVM's default key, from javax.net.ssl.keyStore.
package adserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public class AdServer {
	// Each trace received, as GAME_ID, APPLY_ID and UUID.
	public final List<String[]> traces = new CopyOnWriteArrayList<>();
	public final HttpsServer server;

	public AdServer(int port) throws Exception {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/portal/analysis/openreturn/", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			String[] trace = { form.get("GAME_ID"), form.get("APPLY_ID"), form.get("UUID") };
			traces.add(trace);
			System.out.println("trace GAME_ID=" + trace[0] + " APPLY_ID=" + trace[1] + " UUID=" + trace[2]);
			boolean whole = exchange.getRequestMethod().equals("POST");
			for (String value : trace)
				whole &= value != null && !value.isEmpty();
			exchange.sendResponseHeaders(whole ? 200 : 400, -1);
			exchange.close();
		});
		server.start();
	}

	public static void main(String[] args) throws Exception {
		new AdServer(Integer.parseInt(args[0]));
	}
}

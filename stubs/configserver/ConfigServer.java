// Stand-in for the maker's config server: serves a JSON body on loopback at the address of
// R.string.extra_config (stubs/extra_config.json unless another body is handed in).
package configserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ConfigServer {
	private static HttpServer server;
	private static volatile byte[] body;

	/** The config that ships with the stand-in. */
	public static String defaultBody() throws IOException {
		return new String(Files.readAllBytes(Paths.get("stubs/extra_config.json")),
				StandardCharsets.UTF_8);
	}

	/** Serves json at address (an http URL on 127.0.0.1), starting the server if it is down. */
	public static void serve(String address, String json) throws IOException {
		body = json.getBytes(StandardCharsets.UTF_8);
		if (server != null)
			return;
		URI uri = URI.create(address);
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext(uri.getPath(), exchange -> {
			byte[] answer = body;
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	public static void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}
}

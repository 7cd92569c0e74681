// Stand-in for the radio-lists server (http://radio-lists.example/), which can't be reached from here.
// It serves the files below this folder; the app reaches it through the JVM's proxy setting
// (http.proxyHost=127.0.0.1, http.proxyPort). A station's stream (an .mp3 file under audio/) is sent over and over
// at its bitrate, as a live radio would, until the player hangs up or STREAM_MILLIS have passed.
package radiolists;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public class RadioListsServer {

	public static final Path ROOT = Paths.get("stubs", "radiolists");

	// the streams are 32 kbit/s MP3
	static final int STREAM_BYTES_PER_SECOND = 4000;

	static final long STREAM_MILLIS = 120_000;

	// serves root on 127.0.0.1, on a free port: server.getAddress().getPort()
	public static HttpServer start(Path root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> serve(root, exchange));
		server.start();
		return server;
	}

	static void serve(Path root, HttpExchange exchange) throws IOException {
		try (exchange) {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
			if (!Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = Files.readAllBytes(file);
			if (!file.toString().endsWith(".mp3")) {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			for (long end = System.currentTimeMillis() + STREAM_MILLIS; System.currentTimeMillis() < end;) {
				out.write(body);
				out.flush();
				Thread.sleep(body.length * 1000L / STREAM_BYTES_PER_SECOND);
			}
		} catch (IOException | InterruptedException e) {
			// the player hung up
		}
	}
}

/*
 * Stand-in for the crash-report server, which can't be had here. It listens on 127.0.0.1 at the
 * given port, prints each report that ReportConfig posts, field by field, and answers 200.
 *
 *   java stubs/ReportCollector.java 8080
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ReportCollector {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				in.transferTo(body);
			}
			System.out.println("--- report to " + exchange.getRequestURI());
			for (String field : body.toString(StandardCharsets.UTF_8).split("&")) {
				String[] pair = field.split("=", 2);
				String value = pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "";
				System.out.println(URLDecoder.decode(pair[0], StandardCharsets.UTF_8) + ": " + value);
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Collecting reports on http://127.0.0.1:" + port + "/");
	}
}

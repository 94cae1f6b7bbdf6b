/*
 * Binds port 0 so each instance gets a free loopback port, which url() reads back; close stops the
 * server at once.
 */
package com.cynotia.backgrounduploader;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// the upload server in tests: records each request body; a body holding "FAIL" gets 500
class TestServer implements AutoCloseable {

	final HttpServer Server;
	final List<String> Bodies = new CopyOnWriteArrayList<>();
	volatile int Status = 200;

	TestServer() throws IOException {
		Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		Server.createContext("/", exchange -> {
			// ISO-8859-1 maps each byte to one char, so a body can be searched as text whatever
			// bytes it holds.
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			Bodies.add(body);
			// A length of -1 sends no response body.
			exchange.sendResponseHeaders(body.contains("FAIL") ? 500 : Status, -1);
			exchange.close();
		});
		Server.start();
	}

	String url() {
		return "http://127.0.0.1:" + Server.getAddress().getPort() + "/upload";
	}

	static File folder(String... namesAndContents) throws IOException {
		File dir = Files.createTempDirectory("parts").toFile();
		// Arguments come in name, content pairs; for example, folder("a.part", "alpha") writes one
		// file a.part holding alpha.
		for (int i = 0; i < namesAndContents.length; i += 2)
			Files.writeString(new File(dir, namesAndContents[i]).toPath(), namesAndContents[i + 1]);
		return dir;
	}

	@Override
	public void close() {
		Server.stop(0);
	}
}

// Stand-in for the app's upload server (JDK only): java stubs/UploadServer.java <port> <folder>
// Saves the "file" part of each multipart/form-data POST under its filename in <folder>, answers 200;
// a request without such a part gets 400.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

	static final Pattern FilePart = Pattern.compile("(?s)Content-Disposition: form-data; name=\"file\"; filename=\"([^\"/\\\\]+)\"\r\n.*?\r\n\r\n");

	public static void main(String[] args) throws Exception {
		Path folder = Files.createDirectories(Path.of(args[1]));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			// bytes kept one to one as ISO-8859-1 characters
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			Matcher part = FilePart.matcher(body);
			int status = 400;
			if ("POST".equals(exchange.getRequestMethod()) && type.contains("boundary=") && part.find()) {
				int end = body.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), part.end());
				if (end >= 0) {
					byte[] bytes = body.substring(part.end(), end).getBytes(StandardCharsets.ISO_8859_1);
					Files.write(folder.resolve(part.group(1)), bytes);
					System.out.println("received " + part.group(1) + " (" + bytes.length + " bytes)");
					status = 200;
				}
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		System.out.println("listening on http://127.0.0.1:" + args[0] + "/upload, saving to " + folder);
	}
}

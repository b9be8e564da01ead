// Stand-in for the app's backend: an HTTPS server for every https://*.example host the
// app names. It reads each request (query and form merged, JSON and multipart bodies read
// leniently), hands it to the handler table in Api, and serves stored media on the CDN paths. A share
// link on a link host (links.*, invite.*: the long dynamic link) is redirected to its deep link.
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class Server {

	/** One request: method, host, path (no slash at either end), merged query and form parameters. */
	public static class Req {
		String method, host, path, rawPath, body = "";
		Map<String, String> p = new LinkedHashMap<>();
		Map<String, String> query = new LinkedHashMap<>(); // the URL's own parameters
		Map<String, byte[]> files = new HashMap<>();
		JsonObject json;

		String get(String k) {
			String v = p.get(k);
			return v == null ? "" : v;
		}

		int num(String k, int def) {
			try {
				return Integer.parseInt(get(k).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		boolean flag(String k) {
			return "true".equalsIgnoreCase(get(k).trim());
		}
	}

	/** A reply that is not JSON: bytes with a type and a status. */
	public static class Raw {
		final int status;
		final String type;
		final byte[] bytes;

		Raw(int status, String type, byte[] bytes) {
			this.status = status;
			this.type = type;
			this.bytes = bytes;
		}
	}

	static PrintStream logOut = System.out;

	static synchronized void log(String s) {
		logOut.println(LocalDateTime.now().withNano(0) + " " + s);
		logOut.flush();
	}

	public static void main(String[] a) throws Exception {
		String host = System.getProperty("server.host", "127.0.0.1");
		int port = Integer.getInteger("server.port", 443);
		Path data = Paths.get(System.getProperty("server.data", "target/data"));
		Path seed = Paths.get(System.getProperty("server.seed", "seed"));
		Files.createDirectories(data.resolve("media"));

		Api api = new Api(Store.load(data.resolve("store.json"), seed.resolve("seed.json")),
				data.resolve("media"), seed.resolve("media"));
		api.store.save();

		KeyStore ks = KeyStore.getInstance("PKCS12");
		char[] pw = System.getProperty("server.keypass", "changeit").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("server.keystore", "target/server.p12"))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(host, port), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ex -> handle(api, ex));
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		log("backend stand-in listening on https://" + host + ":" + port + ", data in " + data.toAbsolutePath());
	}

	static void handle(Api api, HttpExchange ex) {
		Req r = new Req();
		Object out;
		try {
			r.method = ex.getRequestMethod();
			r.host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			r.rawPath = ex.getRequestURI().getRawPath();
			r.path = decode(r.rawPath).replaceAll("/+", "/").replaceAll("^/|/$", "");
			parseQuery(ex.getRequestURI().getRawQuery(), r.p);
			parseQuery(ex.getRequestURI().getRawQuery(), r.query);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (type.toLowerCase().startsWith("multipart/")) {
				parseMultipart(body, type, r);
			} else if (body.length > 0) {
				r.body = new String(body, StandardCharsets.UTF_8);
				String t = r.body.trim();
				if (t.startsWith("{")) {
					try {
						r.json = JsonParser.parseString(t).getAsJsonObject();
					} catch (RuntimeException e) {
						parseQuery(r.body, r.p);
					}
				} else {
					parseQuery(r.body, r.p); // form bodies, also those sent as application/json
				}
			}
			String link = r.query.get("link");
			if (link != null && r.host.matches("(links|invite)\\..*")) { // a long share link: on to its deep link
				ex.getResponseHeaders().set("Location", link);
				out = new Raw(302, "text/plain", new byte[0]);
			} else synchronized (api) {
				out = api.handle(r);
			}
		} catch (Exception e) {
			log("error on " + r.path + ": " + e);
			e.printStackTrace(logOut);
			out = new Raw(500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
		}
		Raw reply = out instanceof Raw ? (Raw) out
				: out instanceof String ? new Raw(200, "text/plain; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8))
				: new Raw(200, "application/json; charset=utf-8", Store.JSON.toJson(out).getBytes(StandardCharsets.UTF_8));
		log(r.method + " " + r.host + "/" + r.path + " " + r.p.keySet() + " -> " + reply.status + " " + reply.bytes.length + "b");
		try {
			ex.getResponseHeaders().set("Content-Type", reply.type);
			boolean head = "HEAD".equalsIgnoreCase(r.method);
			ex.sendResponseHeaders(reply.status, head ? -1 : (reply.bytes.length == 0 ? -1 : reply.bytes.length));
			if (!head && reply.bytes.length > 0) {
				try (OutputStream os = ex.getResponseBody()) {
					os.write(reply.bytes);
				}
			}
		} catch (Exception e) {
			log("reply failed: " + e);
		} finally {
			ex.close();
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s; // a stray '%' (values the app does not encode): keep the text as sent
		}
	}

	static void parseQuery(String q, Map<String, String> into) {
		if (q == null) return;
		for (String pair : q.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			try {
				into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				into.put(k, v);
			}
		}
	}

	/** Splits on the boundary; tolerates extra boundary lines and a missing closing boundary. */
	static void parseMultipart(byte[] body, String type, Req r) {
		int bi = type.indexOf("boundary=");
		if (bi < 0) return;
		String b = type.substring(bi + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			int next = indexOf(body, delim, start);
			int end = next < 0 ? body.length : next;
			byte[] part = java.util.Arrays.copyOfRange(body, Math.min(start, end), end);
			int h = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
			if (h >= 0) {
				String headers = new String(part, 0, h, StandardCharsets.UTF_8);
				int cs = h + 4, ce = part.length;
				if (ce - 2 >= cs && part[ce - 2] == '\r' && part[ce - 1] == '\n') ce -= 2;
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
				if (m.find()) {
					byte[] content = java.util.Arrays.copyOfRange(part, cs, ce);
					if (headers.contains("filename=") || m.group(1).equals("filecontent") || m.group(1).equals("video")) {
						r.files.put(m.group(1), content);
					} else {
						r.p.put(m.group(1), new String(content, StandardCharsets.UTF_8).trim());
					}
				}
			}
			pos = next;
		}
	}

	static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}
}

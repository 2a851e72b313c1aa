/*
 * Stand-in for the binDa! meeting server at https://meet.example, which can't be had here. It holds
 * the meetings given as arguments (slug:key:expires_at) in memory and answers, over HTTPS on
 * 127.0.0.1:443 with the self-signed certificate in the given PKCS12 store, the four calls that
 * BindaShareService makes. Started by stubs/run.sh.
 * Usage: java stubs/MeetServer.java <store.p12> <password> slug:key:expires_at...
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MeetServer {

  static class Meeting {
    String key;
    long expiresAt;
    String pos;
    boolean paused;
  }

  static final Map<String, Meeting> meetings = new ConcurrentHashMap<>();

  public static void main(String[] args) throws Exception {
    char[] password = args[1].toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(args[0])) { store.load(in, password); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    for (int i = 2; i < args.length; i++) {
      String[] m = args[i].split(":");
      Meeting meeting = new Meeting();
      meeting.key = m[1];
      meeting.expiresAt = Long.parseLong(m[2]);
      meetings.put(m[0], meeting);
    }
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/api/s/", MeetServer::handle);
    server.start();
    System.out.println("meet.example stand-in on 127.0.0.1:443 with " + meetings.keySet());
  }

  // /api/s/{slug} plus pos or pause; the key comes in the X-Binda-Key header.
  static void handle(HttpExchange x) throws IOException {
    String[] path = x.getRequestURI().getPath().split("/");
    Meeting m = path.length > 3 ? meetings.get(path[3]) : null;
    String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String out = "";
    int code = 200;
    if (m == null) code = 404;
    else if (!m.key.equals(x.getRequestHeaders().getFirst("X-Binda-Key"))) code = 403;
    else synchronized (m) {
      switch (x.getRequestMethod() + " " + (path.length > 4 ? path[4] : "")) {
        case "POST pos": m.pos = body; break;
        case "DELETE pos": m.pos = null; break;
        case "POST pause": m.paused = true; break;
        case "GET ":
          out = "{\"expires_at\":" + m.expiresAt + ",\"paused\":" + m.paused + ",\"pos\":" + m.pos + "}";
          break;
        default: code = 404;
      }
    }
    byte[] b = out.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    x.getResponseBody().write(b);
    x.close();
  }
}

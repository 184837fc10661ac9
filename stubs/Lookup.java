// Stand-in for iTunes search/artwork, Wikipedia search/summary and lyrics.ovh, chosen by Host header.
// Run: java Lookup.java <data.tsv> <keystore.p12> <password>  (HTTPS on 127.0.0.1:443)
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Lookup {
  static List<String[]> S = new ArrayList<>();

  public static void main(String[] a) throws Exception {
    for (String l : Files.readAllLines(Path.of(a[0])))
      if (!l.startsWith("#") && !l.isBlank()) S.add(Arrays.copyOf(l.split("\t", -1), 5));
    char[] p = a[2].toCharArray();
    var k = KeyStore.getInstance("PKCS12");
    k.load(new FileInputStream(a[1]), p);
    var f = KeyManagerFactory.getInstance("SunX509"); f.init(k, p);
    var c = SSLContext.getInstance("TLS"); c.init(f.getKeyManagers(), null, null);
    var s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    s.setHttpsConfigurator(new HttpsConfigurator(c));
    s.createContext("/", Lookup::handle);
    s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    s.start();
  }

  static String q(String s) { // JSON string literal
    var b = new StringBuilder("\"");
    for (char ch : s.toCharArray())
      b.append(ch == '"' || ch == '\\' ? "\\" + ch : ch == '\n' ? "\\n" : ch < 32 ? String.format("\\u%04x", (int) ch) : "" + ch);
    return b.append('"').toString();
  }

  static String dec(String s) { return URLDecoder.decode(s, UTF_8); }

  static int n(String s) { return Integer.parseInt(s); }

  static List<String[]> search(String t) {
    var r = new ArrayList<String[]>();
    for (String[] x : S)
      if (!t.isBlank() && Arrays.stream(t.toLowerCase().trim().split("\\s+")).allMatch((x[0] + " " + x[1]).toLowerCase()::contains)) r.add(x);
    return r;
  }

  static void handle(HttpExchange e) throws IOException {
    int code = 404;
    String type = "application/json; charset=utf-8", out = "{\"error\":\"Not found\"}";
    byte[] body = null;
    try {
      String h = ("" + e.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(), p = e.getRequestURI().getRawPath(), rq = e.getRequestURI().getRawQuery(), u = h + p;
      var m = new HashMap<String, String>();
      if (rq != null) for (String kv : rq.split("&")) { String[] z = kv.split("=", 2); m.put(dec(z[0]), z.length > 1 ? dec(z[1]) : ""); }
      Matcher art = Pattern.compile("itunes.apple.com/art/(\\d+)/(\\d+)x(\\d+)bb\\.png").matcher(u);
      var j = new StringJoiner(",");
      if (u.equals("itunes.apple.com/search")) {
        var r = search(m.getOrDefault("term", ""));
        r = r.subList(0, Math.min(r.size(), n(m.getOrDefault("limit", "50"))));
        for (String[] x : r)
          j.add("{\"artistName\":" + q(x[0]) + ",\"trackName\":" + q(x[1]) + ",\"artworkUrl100\":\"https://itunes.apple.com/art/" + S.indexOf(x) + "/100x100bb.png\"}");
        code = 200; out = "{\"resultCount\":" + r.size() + ",\"results\":[" + j + "]}";
      } else if (art.matches() && n(art.group(1)) < S.size()) {
        int w = Math.min(n(art.group(2)), 3000), ht = Math.min(n(art.group(3)), 3000);
        var img = new java.awt.image.BufferedImage(w, ht, 1);
        String[] x = S.get(n(art.group(1)));
        // The artwork is one solid colour derived from artist and title, not a picture.
        var g = img.createGraphics(); g.setColor(new java.awt.Color((x[0] + x[1]).hashCode() & 0xFFFFFF)); g.fillRect(0, 0, w, ht);
        var bo = new ByteArrayOutputStream(); javax.imageio.ImageIO.write(img, "png", bo);
        code = 200; type = "image/png"; body = bo.toByteArray();
      } else if (u.equals("en.wikipedia.org/w/api.php") && "search".equals(m.get("list"))) {
        // Hits carry only the namespace and title, while Wikipedia's search also gives a page id
        // and a snippet.
        for (String[] x : search(m.getOrDefault("srsearch", ""))) j.add("{\"ns\":0,\"title\":" + q(x[2]) + "}");
        code = 200; out = "{\"query\":{\"search\":[" + j + "]}}";
      } else if (u.startsWith("en.wikipedia.org/api/rest_v1/page/summary/")) {
        String t = e.getRequestURI().getPath().substring(26).replace('_', ' ');
        out = "{\"title\":\"Not found.\",\"detail\":\"Page or revision not found.\"}";
        for (String[] x : S)
          if (x[2].equals(t)) { code = 200; out = "{\"title\":" + q(x[2]) + ",\"extract\":" + q(x[3]) + "}"; }
      } else if (u.matches("api.lyrics.ovh/v1/[^/]+/[^/]+")) {
        String[] z = p.split("/");
        out = "{\"error\":\"No lyrics found\"}";
        for (String[] x : S)
          if (x[0].equalsIgnoreCase(dec(z[2])) && x[1].equalsIgnoreCase(dec(z[3])) && !x[4].isBlank()) { code = 200; out = "{\"lyrics\":" + q(x[4].replace("\\n", "\n")) + "}"; }
      }
    } catch (RuntimeException x) { code = 400; out = "{\"error\":" + q("" + x) + "}"; }
    if (body == null) body = out.getBytes(UTF_8);
    e.getResponseHeaders().set("Content-Type", type);
    e.sendResponseHeaders(code, body.length);
    try (var o = e.getResponseBody()) { o.write(body); }
  }
}

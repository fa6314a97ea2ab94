// Stand-in for the remote servers the code calls by fixed names (exam-server.example, exam-service.example,
// files.example, api.example, service.example, ...): reached as an HTTP proxy, answers from its data folder.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: RemoteServers PORT DATA_DIR [SERVICE_URL]   (SERVICE_URL default http://127.0.0.1:8080/)
 * Run the programs with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. Requests come in absolute
 * form; the host is ignored and the request is dispatched on r= and the path:
 *   r=esapi/exam/getCardInfo  cardnum=N | shortcode=S -> DATA/cards/N.json (short codes: DATA/cards/shortcodes.properties)
 *   r=dsapi/sjob/submitExam2  form field data         -> stored in DATA/submits/; answers the file and the ssk it came with
 *   r=dsapi/scan/serialNoAuth                         -> always refused (licence check)
 *   r=down/list  b=NAME                               -> files in DATA/down/NAME/
 *   r=dsapi/system/getCardImage  examID [start len]   -> DATA/cards/*.jpg of the cards with that eid
 *   POST multipart/form-data (upfile.php, ...)        -> stored in DATA/uploads/, {"msg":"URL"}
 *   POST .../server.php (JSON imgList)                -> handed on to the service's card.predictNumbers
 *   GET other paths                                   -> files of DATA
 */
public class RemoteServers implements HttpHandler {
    private final File data;
    private final String serviceUrl;

    public RemoteServers(File data, String serviceUrl) {
        this.data = data;
        this.serviceUrl = serviceUrl;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: RemoteServers PORT DATA_DIR [SERVICE_URL]");
            System.exit(1);
        }
        int port = Integer.parseInt(args[0]);
        File data = new File(args[1]).getCanonicalFile();
        String service = args.length > 2 ? args[2] : "http://127.0.0.1:8080/";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new RemoteServers(data, service));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("remote stand-in on 127.0.0.1:" + port + ", data " + data + ", service " + service);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getAuthority() : ex.getRequestHeaders().getFirst("Host");
            String path = uri.getPath() == null ? "/" : uri.getPath();
            Map<String, String> q = parseQuery(uri.getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null) type = "";
            System.out.println(ex.getRequestMethod() + " " + uri + " (" + body.length + " bytes)");
            String r = q.get("r");
            if (r != null) {
                if (type.startsWith("application/x-www-form-urlencoded"))
                    q.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
                if (r.equals("esapi/exam/getCardInfo")) getCardInfo(ex, q);
                else if (r.equals("dsapi/sjob/submitExam2")) submitExam(ex, q);
                else if (r.equals("dsapi/scan/serialNoAuth")) send(ex, 200, "{\"status\":1,\"msg\":\"serial not authorised\"}");
                else if (r.equals("down/list")) downList(ex, q, host);
                else if (r.equals("dsapi/system/getCardImage")) cardImages(ex, q, host);
                else send(ex, 404, "{\"status\":404,\"msg\":\"unknown r=" + esc(r) + "\"}");
            } else if (type.startsWith("multipart/form-data")) {
                upload(ex, type, body, host);
            } else if (path.endsWith("server.php") && ex.getRequestMethod().equals("POST")) {
                predictNumbers(ex, body);
            } else {
                serveFile(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "{\"status\":500,\"msg\":\"" + esc(String.valueOf(e)) + "\"}");
        }
    }

    /** {"data":{"cardCode":"<card description>"}}; an unknown card gets no data */
    private void getCardInfo(HttpExchange ex, Map<String, String> q) throws IOException {
        String num = q.get("cardnum");
        if (num == null && q.get("shortcode") != null) {
            Properties codes = new Properties();
            File f = new File(data, "cards/shortcodes.properties");
            if (f.isFile()) {
                try (InputStream in = new FileInputStream(f)) {
                    codes.load(in);
                }
            }
            num = codes.getProperty(q.get("shortcode"));
        }
        File card = num != null && num.matches("\\d+") ? new File(data, "cards/" + num + ".json") : null;
        if (card == null || !card.isFile()) {
            send(ex, 200, "{\"status\":1,\"msg\":\"card not found\"}");
            return;
        }
        String text = new String(Files.readAllBytes(card.toPath()), StandardCharsets.UTF_8).trim();
        send(ex, 200, "{\"status\":0,\"data\":{\"cardCode\":\"" + esc(text) + "\"}}");
    }

    private void submitExam(HttpExchange ex, Map<String, String> q) throws IOException {
        String exam = q.get("data");
        if (exam == null || !exam.trim().startsWith("{")) {
            send(ex, 200, "{\"status\":1,\"msg\":\"no exam data\"}");
            return;
        }
        File dir = new File(data, "submits");
        dir.mkdirs();
        File f = new File(dir, System.currentTimeMillis() + "-" + Math.abs(exam.hashCode()) + ".json");
        Files.write(f.toPath(), exam.getBytes(StandardCharsets.UTF_8));
        send(ex, 200, "{\"status\":0,\"msg\":\"submitted\",\"data\":{\"file\":\"submits/" + f.getName()
                + "\",\"ssk\":\"" + esc(String.valueOf(q.get("ssk"))) + "\"}}");
    }

    private void downList(HttpExchange ex, Map<String, String> q, String host) throws IOException {
        String b = q.get("b") == null ? "" : q.get("b");
        StringBuilder sb = new StringBuilder();
        File dir = new File(data, "down/" + b);
        if (b.matches("[\\w.-]+") && dir.isDirectory()) {
            File[] files = dir.listFiles();
            Arrays.sort(files);
            for (File f : files) {
                if (!f.isFile()) continue;
                if (sb.length() > 0) sb.append(',');
                sb.append("{\"name\":\"").append(esc(f.getName())).append("\",\"size\":").append(f.length())
                        .append(",\"url\":\"http://").append(host).append("/down/").append(b).append('/')
                        .append(esc(f.getName())).append("\"}");
            }
        }
        send(ex, 200, "{\"status\":0,\"data\":[" + sb + "]}");
    }

    /** the card images (DATA/cards/N*.jpg) of the cards whose description has "eid":examID */
    private void cardImages(HttpExchange ex, Map<String, String> q, String host) throws IOException {
        String examID = q.get("examID");
        int start = q.get("start") == null ? 0 : Integer.parseInt(q.get("start"));
        int len = q.get("len") == null ? Integer.MAX_VALUE : Integer.parseInt(q.get("len"));
        StringBuilder sb = new StringBuilder();
        File[] files = new File(data, "cards").listFiles();
        int index = 0, count = 0;
        if (files != null && examID != null) {
            Arrays.sort(files);
            Pattern eid = Pattern.compile("\"eid\"\\s*:\\s*(\\d+)");
            Pattern jpg = Pattern.compile("^(\\d+).*\\.jpg$");
            for (File f : files) {
                Matcher m = jpg.matcher(f.getName());
                if (!m.matches()) continue;
                File card = new File(data, "cards/" + m.group(1) + ".json");
                if (!card.isFile()) continue;
                Matcher e = eid.matcher(new String(Files.readAllBytes(card.toPath()), StandardCharsets.UTF_8));
                if (!e.find() || !e.group(1).equals(examID)) continue;
                if (index++ < start || count >= len) continue;
                count++;
                if (sb.length() > 0) sb.append(',');
                sb.append("{\"imageUrl\":\"http://").append(host).append("/cards/").append(esc(f.getName())).append("\"}");
            }
        }
        send(ex, 200, "{\"status\":0,\"data\":{\"total\":" + index + ",\"list\":[" + sb + "]}}");
    }

    /** stores every file part; msg is the URL of the stored file (a list of URLs for several files) */
    private void upload(HttpExchange ex, String type, byte[] body, String host) throws IOException {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) {
            send(ex, 400, "{\"status\":1,\"msg\":\"no boundary\"}");
            return;
        }
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        File dir = new File(data, "uploads");
        dir.mkdirs();
        StringBuilder urls = new StringBuilder();
        int n = 0;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int partStart = pos + delim.length + 2;       // after the boundary and its CRLF
            int next = indexOf(body, delim, partStart);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, partStart, headEnd - partStart, StandardCharsets.UTF_8);
                Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (fm.find()) {
                    String name = new File(fm.group(1).replace('\\', '/')).getName().replaceAll("[^\\w.-]", "_");
                    File f = new File(dir, System.currentTimeMillis() + "-" + n + "-" + name);
                    Files.write(f.toPath(), Arrays.copyOfRange(body, headEnd + 4, next - 2));
                    if (n++ > 0) urls.append(',');
                    urls.append("\"http://").append(host).append("/uploads/").append(f.getName()).append('"');
                }
            }
            pos = next;
        }
        if (n == 0) send(ex, 200, "{\"status\":1,\"msg\":\"no file\"}");
        else send(ex, 200, "{\"status\":0,\"msg\":" + (n == 1 ? urls.toString() : "[" + urls + "]") + "}");
    }

    /** {"imgList":[{"name","img"}]} -> the service's card.predictNumbers, whose "data":[{"path","num"}] is passed back */
    private void predictNumbers(HttpExchange ex, byte[] body) throws IOException {
        String json = new String(body, StandardCharsets.UTF_8).trim();
        if (!json.startsWith("{") || !json.contains("\"imgList\"")) {
            send(ex, 400, "{\"status\":1,\"msg\":\"no imgList\"}");
            return;
        }
        // the service writes the digit images under its own working folder
        String post = "{\"path\":\"tempFile/\"," + json.substring(1);
        URL url = new URL(serviceUrl + (serviceUrl.contains("?") ? "&" : "?") + "r=card.predictNumbers");
        HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(post.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        send(ex, code == 200 ? 200 : 502, in == null ? "{}" : new String(readAll(in), StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        File f = new File(data, path).getCanonicalFile();
        if (!f.toPath().startsWith(data.toPath()) || !f.isFile()) {
            send(ex, 404, "{\"status\":404,\"msg\":\"not found\"}");
            return;
        }
        String type = Files.probeContentType(f.toPath());
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f.toPath(), out);
        }
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static Map<String, String> parseQuery(String s) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            m.put(URLDecoder.decode(k, "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** JSON string escape */
    private static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch == '\n') sb.append("\\n");
            else if (ch == '\r') sb.append("\\r");
            else if (ch == '\t') sb.append("\\t");
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.toString();
    }
}

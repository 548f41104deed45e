/*
 * Stub server standing in for the servers the app talks to, which cannot be had here: the
 * timetable search (diagrams.example/ekitan/timesearch.php), the timetable
 * (diagrams-host.example/ekitan/gettable.php), the user board (diagrams-host.example/AndroidTweet8/
 * Mssg/list and insert) and, over https, the Google Drive v2 API (www.googleapis.com). JDK only.
 *
 * It is reached as an HTTP proxy (the test JVM's http(s).proxyHost/Port): plain requests come with
 * absolute URLs, https comes as CONNECT and is served over TLS with a certificate that start.sh
 * makes. Searches, timetables and the first posts come from data.tsv; posts and Drive files sent
 * to it are kept in memory for as long as it runs.
 *
 * Usage: java StubServer <port> <data.tsv> <keystore.p12> <storepass>
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * One instance is shared by every connection thread. The handlers that read or change its maps and
 * counter are synchronized on the instance, while serve and handle only parse requests and
 * dispatch them, so they hold no lock.
 */
public class StubServer {
    /**
     * Both the host answered inside CONNECT tunnels and the base of the Location and downloadUrl
     * values this server hands back.
     */
    static final String DRIVE_HOST = "www.googleapis.com";

    /** station code -> {name, area} */
    final Map<String, String[]> stations = new LinkedHashMap<>();
    /** line code -> {station code, line name, direction} */
    final Map<String, String[]> lines = new LinkedHashMap<>();
    /** "line code/dateGroup" -> "H:MM destination" in running order */
    final Map<String, List<String>> times = new HashMap<>();
    /** board posts, oldest first: {number, date, user, title, message} */
    final List<String[]> posts = new ArrayList<>();
    /** Drive: id -> {title, mimeType, parent id}; id -> content */
    final Map<String, String[]> driveFiles = new LinkedHashMap<>();
    /**
     * Holds entries only for files created with content; fileJson adds size and download fields
     * only when an entry exists.
     */
    final Map<String, byte[]> driveContent = new HashMap<>();
    /** resumable uploads begun: upload id -> metadata JSON */
    final Map<String, String> uploads = new HashMap<>();
    /**
     * One counter serves both resumable upload ids and file ids ("file" + n). For example,
     * starting an upload takes 1, and the PUT that finishes it then creates "file2".
     */
    int nextId = 1;
    final SSLContext ssl;

    StubServer(String dataFile, String keystore, String storepass) throws Exception {
        // Rows are tab-separated, and the first field picks the kind. A line row keys on its third
        // field (the line code) and stores the station code first. Posts are numbered 1, 2, … in
        // file order.
        for (String row : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (row.isEmpty() || row.startsWith("#")) continue;
            String[] f = row.split("\t");
            switch (f[0]) {
                case "station": stations.put(f[1], new String[] {f[2], f[3]}); break;
                case "line": lines.put(f[2], new String[] {f[1], f[3], f[4]}); break;
                case "times": times.put(f[1] + "/" + f[2], List.of(f[3].split(","))); break;
                case "post": posts.add(new String[] {String.valueOf(posts.size() + 1), f[1], f[2], f[3], f[4]}); break;
                // Any other row kind stops startup, so a mistyped data file fails at once.
                default: throw new IOException("unknown row: " + row);
            }
        }
        // The root folder has a null parent, so it never shows up as a child in a listing, and
        // /about names it as rootFolderId.
        driveFiles.put("root", new String[] {"My Drive", "application/vnd.google-apps.folder", null});
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
            ks.load(in, storepass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storepass.toCharArray());
        ssl = SSLContext.getInstance("TLS");
        // Only the server's own key is supplied; null trust managers and a null random source take
        // the JDK defaults, and no client certificate is asked for.
        ssl.init(kmf.getKeyManagers(), null, null);
    }

    public static void main(String[] args) throws Exception {
        // Arguments in order: port, data file, keystore, store password.
        StubServer server = new StubServer(args[1], args[2], args[3]);
        ExecutorService pool = Executors.newCachedThreadPool();
        // Bound to loopback only, with a backlog of 50 pending connections.
        try (ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("stub server on 127.0.0.1:" + args[0]);
            while (true) {
                Socket socket = listener.accept();
                // Each connection gets its own pooled thread and carries a single request, since
                // every response says Connection: close.
                pool.execute(() -> server.serve(socket));
            }
        }
    }

    /**
     * For CONNECT, path holds the "host:port" target and host stays null until serve fills it from
     * that target.
     */
    static class Request {
        String method, host, path, query = "";
        Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];

        String param(String name, String charset) throws IOException {
            // The whole query is decoded again on every call, in the charset the caller names.
            return params(query, charset).get(name);
        }
    }

    static class Response {
        final int status;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * Not final, so a handler can swap the text body for raw bytes, as the Drive media
         * download does.
         */
        byte[] body;

        Response(int status, String type, String text) {
            this.status = status;
            this.type = type;
            this.body = text.getBytes(StandardCharsets.UTF_8);
        }
    }

    void serve(Socket socket) {
        try (Socket s = socket) {
            Request req = read(s.getInputStream());
            if (req == null) return;
            if ("CONNECT".equals(req.method)) {
                // https through the proxy: answer the tunnel, then speak TLS as the named host
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // The tunnel target is "host:port"; only the host part is kept.
                String host = req.path.split(":")[0];
                // TLS is layered over the already accepted socket, and autoClose is false, so the
                // outer try-with-resources closes the raw socket.
                try (SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(s, host, s.getPort(), false)) {
                    // Sockets from the factory start in client mode, so server mode must be set
                    // before the handshake.
                    tls.setUseClientMode(false);
                    Request inner = read(tls.getInputStream());
                    if (inner == null) return;
                    // The CONNECT target overrides any host that read took from the inner
                    // request's Host header.
                    inner.host = host;
                    write(tls.getOutputStream(), handle(inner));
                }
                return;
            }
            write(s.getOutputStream(), handle(req));
        } catch (Exception e) {
            // Failures are only printed; the connection closes without a response.
            e.printStackTrace();
        }
    }

    Response handle(Request req) {
        try {
            // For example, host "diagrams-host.example" and path "/ekitan/gettable.php" give the
            // key for the timetable.
            String key = req.host + req.path;
            System.out.println(req.method + " " + key + (req.query.isEmpty() ? "" : "?" + req.query));
            if (key.equals("diagrams.example/ekitan/timesearch.php")) return search(req);
            if (key.equals("diagrams-host.example/ekitan/gettable.php")) return timetable(req);
            if (key.equals("diagrams-host.example/AndroidTweet8/Mssg/list")) return boardList(req);
            if (key.equals("diagrams-host.example/AndroidTweet8/Mssg/insert")) return boardInsert(req);
            // Any path on the Drive host goes to the Drive handler, which answers unknown paths
            // itself.
            if (req.host.equals(DRIVE_HOST)) return drive(req);
            return new Response(404, "text/plain", "not found");
        } catch (Exception e) {
            e.printStackTrace();
            // A handler exception, such as a missing numeric parameter, becomes a 500 whose body
            // is the exception text.
            return new Response(500, "text/plain", String.valueOf(e));
        }
    }

    // ---- timetable search and timetable ----

    synchronized Response search(Request req) throws IOException {
        // The search parameters are Shift_JIS; the other handlers decode as UTF-8.
        String name = req.param("SFNAME", "Shift_JIS");
        String code = req.param("SFCODE", "Shift_JIS");
        StringBuilder sb = new StringBuilder();
        // Without SFCODE the request is a name search that lists name, area and code for each
        // match. With a known code it gives "result", the station name, then name, direction and
        // code for each of its lines.
        if (code == null) {
            // candidates: stations whose name holds the keyword
            for (Map.Entry<String, String[]> st : stations.entrySet()) {
                // A null or empty name matches nothing, which leaves the body empty.
                if (name != null && !name.isEmpty() && st.getValue()[0].contains(name)) {
                    sb.append(st.getValue()[0]).append('\n').append(st.getValue()[1]).append('\n').append(st.getKey()).append('\n');
                }
            }
            // The "select" header is added only when at least one station matched.
            if (sb.length() > 0) sb.insert(0, "select\n");
        } else if (stations.containsKey(code)) {
            // An unknown code also gives an empty body.
            sb.append("result\n").append(stations.get(code)[0]).append('\n');
            for (Map.Entry<String, String[]> line : lines.entrySet()) {
                if (line.getValue()[0].equals(code)) {
                    sb.append(line.getValue()[1]).append('\n').append(line.getValue()[2]).append('\n').append(line.getKey()).append('\n');
                }
            }
        }
        return new Response(200, "text/plain; charset=UTF-8", sb.toString());
    }

    synchronized Response timetable(Request req) throws IOException {
        // sta is itself a URL-encoded query, so it is decoded twice: once as a parameter, then
        // into its own code, stationCode and dateGroup pairs.
        Map<String, String> sta = params(req.param("sta", "UTF-8"), "UTF-8");
        String[] line = lines.get(sta.get("code"));
        List<String> list = times.get(sta.get("code") + "/" + sta.get("dateGroup"));
        StringBuilder sb = new StringBuilder();
        // The line must belong to the station that was asked for; otherwise, or with no times for
        // that day group, the body is empty.
        if (line != null && line[0].equals(sta.get("stationCode")) && list != null) {
            // lines alternate: train kind or destination, then its time
            for (String train : list) {
                int sp = train.indexOf(' ');
                // A stored entry "6:00 X" is written as X, a newline, then 6:00.
                sb.append(train.substring(sp + 1)).append('\n').append(train, 0, sp).append('\n');
            }
        }
        return new Response(200, "text/plain; charset=UTF-8", sb.toString());
    }

    // ---- user board ----

    synchronized Response boardList(Request req) throws IOException {
        int start = Integer.parseInt(req.param("start", "UTF-8"));
        int rows = Integer.parseInt(req.param("row_count", "UTF-8"));
        StringBuilder sb = new StringBuilder();
        // newest first; each record date, user, title, message, ended by a tab
        for (int i = posts.size() - 1 - start; i >= 0 && i > posts.size() - 1 - start - rows; i--) {
            String[] p = posts.get(i);
            sb.append(p[1]).append('\n').append(p[2]).append('\n').append(p[3]).append('\n').append(p[4]).append('\t');
        }
        return new Response(200, "text/plain; charset=UTF-8", sb.toString());
    }

    synchronized Response boardInsert(Request req) throws IOException {
        // A URL-encoded form is plain ASCII on the wire; its escapes are decoded as UTF-8.
        Map<String, String> form = params(new String(req.body, StandardCharsets.US_ASCII), "UTF-8");
        for (String field : new String[] {"user", "title", "message"}) {
            if (form.get(field) == null || form.get(field).isEmpty()) {
                // A missing or empty field is still answered with status 200, but the body starts
                // with 0 and names the field.
                return new Response(200, "text/plain; charset=UTF-8", "0\n" + field + " is missing\n");
            }
        }
        // The new post's number is the post count plus one, and it is the whole reply.
        String number = String.valueOf(posts.size() + 1);
        // time is optional and is stored as an empty string when absent.
        posts.add(new String[] {number, form.getOrDefault("time", ""), form.get("user"), form.get("title"), form.get("message")});
        return new Response(200, "text/plain; charset=UTF-8", number + "\n");
    }

    // ---- Google Drive v2 ----

    synchronized Response drive(Request req) throws IOException {
        // Header names were lowercased in read, so this lookup ignores the case the client used.
        String auth = req.headers.getOrDefault("authorization", "");
        // Any token with the prefix the sign-in stub produces is accepted; the account name after
        // the prefix is not checked.
        if (!auth.startsWith("Bearer stub-token-")) {
            return new Response(401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
        }
        String path = req.path;
        String json = "application/json; charset=UTF-8";
        if (path.equals("/drive/v2/about")) {
            return new Response(200, json, "{\"kind\":\"drive#about\",\"rootFolderId\":\"root\"}");
        }
        // Matched first, and only for GET, since the single-file pattern below cannot match a path
        // with /children after the id.
        Matcher children = Pattern.compile("/drive/v2/files/([^/]+)/children").matcher(path);
        if (children.matches() && req.method.equals("GET")) {
            StringBuilder items = new StringBuilder();
            for (Map.Entry<String, String[]> f : driveFiles.entrySet()) {
                if (children.group(1).equals(f.getValue()[2])) {
                    items.append(items.length() > 0 ? "," : "").append("{\"kind\":\"drive#childReference\",\"id\":\"").append(f.getKey()).append("\"}");
                }
            }
            return new Response(200, json, "{\"kind\":\"drive#childList\",\"items\":[" + items + "]}");
        }
        Matcher file = Pattern.compile("/drive/v2/files/([^/]+)").matcher(path);
        if (file.matches()) {
            String id = file.group(1);
            if (!driveFiles.containsKey(id)) return new Response(404, json, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
            // DELETE removes only that entry and its content; files whose parent it was keep their
            // parent id.
            if (req.method.equals("DELETE")) {
                driveFiles.remove(id);
                driveContent.remove(id);
                return new Response(204, json, "");
            }
            // alt=media returns the raw stored bytes, which are empty for a file created without
            // content.
            if ("media".equals(req.param("alt", "UTF-8"))) {
                Response r = new Response(200, "application/octet-stream", "");
                r.body = driveContent.getOrDefault(id, new byte[0]);
                return r;
            }
            return new Response(200, json, fileJson(id));
        }
        if (path.equals("/drive/v2/files") && req.method.equals("POST")) {
            // A POST without upload makes a metadata-only file, such as a folder.
            return new Response(200, json, fileJson(create(new String(req.body, StandardCharsets.UTF_8), null)));
        }
        if (path.equals("/upload/drive/v2/files")) {
            String uploadId = req.param("upload_id", "UTF-8");
            // Starting a resumable upload keeps the metadata under a new upload id and points the
            // client, through Location, at the URL for the PUT.
            if (req.method.equals("POST") && "resumable".equals(req.param("uploadType", "UTF-8"))) {
                uploadId = String.valueOf(nextId++);
                uploads.put(uploadId, new String(req.body, StandardCharsets.UTF_8));
                Response r = new Response(200, json, "");
                r.headers.put("Location", "https://" + DRIVE_HOST + "/upload/drive/v2/files?uploadType=resumable&upload_id=" + uploadId);
                return r;
            }
            if (req.method.equals("PUT") && uploads.containsKey(uploadId)) {
                // The PUT creates the file from the kept metadata and the body; removing the entry
                // means an upload id completes only once.
                return new Response(200, json, fileJson(create(uploads.remove(uploadId), req.body)));
            }
        }
        return new Response(404, json, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
    }

    String create(String metadata, byte[] content) {
        String id = "file" + nextId++;
        // Takes the first id inside the parents array; a file without parents goes under root.
        String parent = jsonString(metadata, "\"parents\"\\s*:\\s*\\[\\s*\\{[^}]*?\"id\"\\s*:\\s*\"([^\"]*)\"");
        // Title and mimeType are null when the metadata lacks them, and fileJson then leaves them
        // out.
        driveFiles.put(id, new String[] {
            jsonString(metadata, "\"title\"\\s*:\\s*\"([^\"]*)\""),
            jsonString(metadata, "\"mimeType\"\\s*:\\s*\"([^\"]*)\""),
            parent == null ? "root" : parent});
        if (content != null) driveContent.put(id, content);
        return id;
    }

    String fileJson(String id) {
        String[] f = driveFiles.get(id);
        StringBuilder sb = new StringBuilder("{\"kind\":\"drive#file\",\"id\":\"").append(id).append("\"");
        if (f[0] != null) sb.append(",\"title\":\"").append(f[0]).append("\"");
        if (f[1] != null) sb.append(",\"mimeType\":\"").append(f[1]).append("\"");
        if (f[2] != null) sb.append(",\"parents\":[{\"id\":\"").append(f[2]).append("\"}]");
        if (driveContent.containsKey(id)) {
            // fileSize is written as a JSON string, and downloadUrl points back at this server's
            // alt=media path for the file.
            sb.append(",\"fileSize\":\"").append(driveContent.get(id).length).append("\"");
            sb.append(",\"downloadUrl\":\"https://").append(DRIVE_HOST).append("/drive/v2/files/").append(id).append("?alt=media\"");
        }
        return sb.append("}").toString();
    }

    static String jsonString(String json, String regex) {
        Matcher m = Pattern.compile(regex).matcher(json);
        // Gives group 1 of the first match, or null when nothing matches.
        return m.find() ? m.group(1) : null;
    }

    // ---- HTTP ----

    static Map<String, String> params(String query, String charset) throws IOException {
        Map<String, String> map = new HashMap<>();
        // A null query gives an empty map. A pair without '=' maps its name to "", and a repeated
        // name keeps its last value.
        if (query == null) return map;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            map.put(decode(name, charset), eq < 0 ? "" : decode(pair.substring(eq + 1), charset));
        }
        return map;
    }

    /** Percent-decoding over bytes, as a Shift_JIS trail byte may be a plain ASCII character. */
    static String decode(String s, String charset) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                // The two characters after '%' are one hex byte; for example, "%41" writes 0x41.
                // '+' becomes a space.
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c == '+' ? ' ' : c);
            }
        }
        // The bytes are turned into text only once all have been gathered, so a multibyte
        // character written as several escapes comes out whole.
        return bytes.toString(charset);
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reads up to LF and drops every CR, so both CRLF and bare LF lines work.
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') line.write(c);
        }
        // null only at end of stream with nothing read; ISO-8859-1 maps each byte to one char, so
        // header bytes pass through unchanged.
        return c < 0 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    static Request read(InputStream in) throws IOException {
        String first = readLine(in);
        // An empty stream or a blank first line gives null, and serve then sends nothing.
        if (first == null || first.isEmpty()) return null;
        String[] parts = first.split(" ");
        Request req = new Request();
        req.method = parts[0];
        String target = parts[1];
        for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
            int colon = h.indexOf(':');
            // Header names are lowercased, and a repeated header keeps its last value.
            req.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
        }
        if (req.method.equals("CONNECT")) {
            // A CONNECT request has no body to read; its target is kept whole for serve.
            req.path = target;
            return req;
        }
        URI uri = URI.create(target);
        // A proxy request carries an absolute URL with the host. Inside a tunnel, the URL is
        // path-only, so the Host header, without its port, is used.
        req.host = uri.getHost() != null ? uri.getHost() : req.headers.getOrDefault("host", "").split(":")[0];
        req.path = uri.getRawPath();
        req.query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(req.headers.get("transfer-encoding"))) {
            // Each chunk starts with a hex size line, and any ";extension" is dropped (for
            // example, "1a;x" gives 26). After the bytes comes the line ending, which the loop's
            // update step reads. A size of 0 ends the loop.
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                body.write(in.readNBytes(size));
            }
            // Reads the blank line that follows the zero-size chunk.
            readLine(in);
        } else if (req.headers.containsKey("content-length")) {
            body.write(in.readNBytes(Integer.parseInt(req.headers.get("content-length"))));
        }
        req.body = body.toByteArray();
        if ("gzip".equalsIgnoreCase(req.headers.get("content-encoding"))) {
            // A gzip body is inflated so the handlers always see plain bytes.
            try (InputStream gz = new GZIPInputStream(new java.io.ByteArrayInputStream(req.body))) {
                req.body = gz.readAllBytes();
            }
        }
        return req;
    }

    static void write(OutputStream out, Response r) throws IOException {
        // The reason text is only "OK" below 300 and "Error" otherwise; clients act on the status
        // code.
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(r.status).append(r.status < 300 ? " OK" : " Error").append("\r\n");
        head.append("Content-Type: ").append(r.type).append("\r\n");
        // The length is taken from the body bytes, so binary and empty bodies are framed
        // correctly.
        head.append("Content-Length: ").append(r.body.length).append("\r\n");
        for (Map.Entry<String, String> h : r.headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(r.body);
        out.flush();
    }
}

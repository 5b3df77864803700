/*
 * Stand-in for the media gateway that the upload client (002's com.bridato.snc.tmo.TmoClientApp) talks to: one local
 * process speaking its XML-over-HTTP protocol. It listens on 127.0.0.1 only and is reached as an HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>) for the site root of /conf/sngprotocoldefaults.properties.
 * Every request must carry the client's SngAuth signature (MD5 over method, path and sorted parameters with the shared
 * API secret), else 401. Registration gives a user token to a client that accepts the terms; a refusal code set at the
 * start (third argument) refuses every registration with that gateway error instead. The phone account's sign-in
 * takes the AES-encrypted credentials. Uploads are created, resumed (HEAD tells the bytes held), written in one piece
 * or, above PART_SIZE, in parts that an ack closes; an upload that would pass the user's quota (no limit unless a caller
 * sets one) is refused with 507. Complete files are stored in the folder, one per upload, and each
 * destination registration is written beside them (<user>/<sns>.txt) and answered with a batch whose status is 1 once
 * the file is complete. The weekly configuration check offers a welcome text, the network metadata and sort order,
 * and, when a newer version is set (fourth argument), its download link.
 * Start: java -cp stubs/target/classes stub.upload.UploadServer [port] [folder] [refusal code|-] [newer version]
 *        (default port 8090, folder <tmp>/uploads)
 */
package stub.upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UploadServer {

    static final String API_KEY = "TEST_API_KEY";
    static final String API_SECRET = "YOUR_API_SECRET!";
    /** Files above this size are uploaded in parts of this size. */
    static final int PART_SIZE = 65536;
    /** The version of the configuration the weekly check hands out. */
    static final int CONFIG_VERSION = 1;
    static final String[] COUNTRIES = { "us", "uk", "fr", "de", "it", "es", "ie", "pt" };

    /** One registered phone. */
    static class User {
        String token;
        String uid = "";
        String username = "";
        String password = "";
    }

    /** One media upload; parts are empty for an upload sent in one piece. */
    static class Upload {
        String id, owner, type;
        int size, version = 1;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final List<Part> parts = new ArrayList<>();
        boolean stored;
    }

    static class Part {
        int first, last, version = 1;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        int count() {
            return last - first + 1;
        }
    }

    static class Batch {
        String upload;
    }

    final File folder;
    /** The gateway error code every registration is refused with; null accepts registrations. */
    final String refusal;
    /** A newer MIDlet version the weekly check offers; null offers none. */
    final String newerVersion;
    final Map<String, User> usersByIdentity = new HashMap<>();
    final Map<String, User> users = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final Map<String, Batch> batches = new HashMap<>();
    int counter;
    /** The bytes each user may upload; a new upload past it is refused with 507. */
    public volatile long quota = Long.MAX_VALUE;

    public UploadServer(File folder, String refusal, String newerVersion) {
        this.folder = folder;
        this.refusal = refusal;
        this.newerVersion = newerVersion;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File folder = new File(args.length > 1 ? args[1] : new File(System.getProperty("java.io.tmpdir"), "uploads").getPath());
        String refusal = args.length > 2 && !args[2].equals("-") ? args[2] : null;
        new UploadServer(folder, refusal, args.length > 3 ? args[3] : null).start(port);
        System.out.println("UploadServer listening on 127.0.0.1:" + port + ", storing in " + folder);
    }

    /** Listens on 127.0.0.1 at the port (0: any free one) and returns the server. */
    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 10);
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    /** A reply: status, headers and body. */
    static class Reply {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        Reply header(String name, Object value) {
            headers.put(name, String.valueOf(value));
            return this;
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = answer(exchange);
        } catch (RuntimeException e) {
            reply = new Reply(400, error("sng.error.badrequest", String.valueOf(e.getMessage()), ""));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            exchange.getResponseBody().write(reply.body);
        }
        exchange.close();
    }

    static final Pattern USER = Pattern.compile("/sng/user/([^/]+)(/.*)?");

    synchronized Reply answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if ("PUT".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-Http-Method-Override"))) {
            method = "PUT";
        }
        URI uri = exchange.getRequestURI();
        String path = uri.getRawPath();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean form = type != null && type.startsWith("application/x-www-form-urlencoded");
        byte[] body = form ? readAll(exchange.getRequestBody()) : new byte[0];
        Map<String, String> params = form ? decodeForm(new String(body, StandardCharsets.UTF_8)) : decodeForm(uri.getRawQuery());
        if (!signed(exchange.getRequestMethod(), path, form ? params : decodeForm(method.equals("GET") ? uri.getRawQuery() : null),
                exchange.getRequestHeaders().getFirst("Authorization"))) {
            return new Reply(401, error("sng.error.unauthorised", "The request signature does not match", ""));
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");

        if (path.startsWith("/ancillary/")) {
            return ancillary(base, path.substring("/ancillary/".length()), params, exchange.getRequestHeaders().getFirst("User-Agent"));
        }
        if (method.equals("POST") && path.equals("/sng/user/register")) {
            return register(params);
        }
        Matcher m = USER.matcher(path);
        if (!m.matches() || !users.containsKey(m.group(1))) {
            return new Reply(404, error("sng.error.notfound", "No such user", ""));
        }
        User user = users.get(m.group(1));
        String[] rest = m.group(2) == null ? new String[0] : m.group(2).substring(1).split("/");
        if (method.equals("GET") && rest.length == 1 && rest[0].equals("sns")) {
            return new Reply(200, communities(user));
        }
        if (method.equals("POST") && rest.length == 3 && rest[0].equals("sns") && rest[2].equals("auth")) {
            return signIn(user, rest[1], params);
        }
        if (method.equals("POST") && rest.length == 1 && rest[0].equals("media")) {
            return create(base, user, type, exchange.getRequestHeaders().getFirst("Content-Range"));
        }
        if (rest.length >= 2 && rest[0].equals("media")) {
            Upload upload = uploads.get(rest[1]);
            if (upload == null || !upload.owner.equals(user.token)) {
                return new Reply(404, error("sng.error.notfound", "No such upload", ""));
            }
            String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
            if (rest.length == 2 && method.equals("GET")) {
                return new Reply(200, entry(base, upload));
            }
            if (rest.length == 3 && rest[2].equals("data") && method.equals("HEAD")) {
                return new Reply(200, "").header("etag", upload.version).header("Content-Length", held(upload));
            }
            if (rest.length == 3 && rest[2].equals("data") && method.equals("PUT")) {
                return write(upload, upload.data, ifMatch, upload.version, 0, exchange);
            }
            if (rest.length == 4 && rest[2].equals("part") && method.equals("PUT")) {
                Part part = upload.parts.get(Integer.parseInt(rest[3]));
                return write(upload, part.data, ifMatch, part.version, part.first, exchange);
            }
            if (rest.length == 3 && rest[2].equals("ack") && method.equals("POST")) {
                return ack(upload, ifMatch);
            }
        }
        if (method.equals("POST") && rest.length >= 6 && rest[0].equals("sns") && rest[2].equals("user") && rest[4].equals("media")
                && rest[5].equals("folder")) {
            return destination(user, rest[1], rest[3], rest.length > 6 ? rest[6] : "", params,
                    exchange.getRequestHeaders().getFirst("x-bridato-group-token"));
        }
        if (method.equals("GET") && rest.length == 2 && rest[0].equals("batch") && batches.containsKey(rest[1])) {
            Upload upload = uploads.get(batches.get(rest[1]).upload);
            return new Reply(200, "<batchStatus><status>" + (upload.stored ? 1 : -2) + "</status></batchStatus>");
        }
        return new Reply(404, error("sng.error.notfound", "Unknown request " + method + " " + path, ""));
    }

    /** Registration: the terms must be accepted; the phone's identity (its IP address) keeps its token. */
    Reply register(Map<String, String> params) {
        if (refusal != null) {
            return new Reply(403, error(refusal, "Registration refused", "http://sng.upload.example/account"));
        }
        if (!"true".equals(params.get("tandc"))) {
            return new Reply(403, error("tmo.clw.error.generic", "The terms and conditions were not accepted", ""));
        }
        String identity = params.containsKey("ip") ? params.get("ip") : "";
        User user = usersByIdentity.get(identity);
        if (user == null) {
            user = new User();
            user.token = "u" + (++counter);
            usersByIdentity.put(identity, user);
            users.put(user.token, user);
        }
        return new Reply(200, "<registration><sngtoken>" + user.token + "</sngtoken>"
                + "<authData key=\"mtcnotenabledyet\">true</authData></registration>");
    }

    /** The user's networks: the album (DL), where uploads go, and the phone account (PV). */
    static String communities(User user) {
        return "<communities><sngtoken>" + user.token + "</sngtoken><randomMSISDN></randomMSISDN>"
                + community("DL", "Album", user.token, 1) + community("PV", "Phone account", user.token, 2) + "</communities>";
    }

    static String community(String id, String name, String userId, int sortOrder) {
        return "<community><id>" + id + "</id><name>" + name + "</name><userId>" + userId + "</userId><sortOrder>" + sortOrder
                + "</sortOrder><feature featureId=\"image.metadata.title.upload\" featureValue=\"true\"/>"
                + "<lastModified>2010-01-01T00:00:00Z</lastModified></community>";
    }

    /** The phone account's sign-in: both credentials must decrypt, with the shared secret, to the digits the client makes. */
    Reply signIn(User user, String sns, Map<String, String> params) {
        String username = decrypt(params.get("username"));
        String password = decrypt(params.get("password"));
        if (!sns.equals("PV") || username == null || password == null || !username.matches("[0-9]{9}") || !password.matches("[0-9]{9}")) {
            return new Reply(401, error("sng.error.login", "Sign-in refused", ""));
        }
        user.username = username;
        user.password = password;
        user.uid = "uid-" + user.token;
        return new Reply(200, "<auth><uid>" + user.uid + "</uid><token>" + user.token + "-" + username.hashCode()
                + "</token><tokenValidationTime>86400</tokenValidationTime></auth>");
    }

    static String decrypt(String sealed) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(API_SECRET.getBytes(StandardCharsets.US_ASCII), "AES"),
                    new IvParameterSpec(new byte[16]));
            return new String(cipher.doFinal(Base64.getDecoder().decode(sealed)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    /** A new upload of the size that "Content-Range: bytes 0-0/<size>" gives; large ones are split into parts. */
    Reply create(String base, User user, String type, String range) {
        Matcher m = RANGE.matcher(range == null ? "" : range);
        if (!m.matches()) {
            return new Reply(400, error("sng.error.badrequest", "Content-Range missing", ""));
        }
        long used = Long.parseLong(m.group(3));
        for (Upload other : uploads.values()) {
            used += other.owner.equals(user.token) ? other.size : 0;
        }
        if (used > quota) {
            return new Reply(507, error("sng.error.quota", "The upload would pass the quota of " + quota + " bytes", ""));
        }
        Upload upload = new Upload();
        upload.id = "m" + (++counter);
        upload.owner = user.token;
        upload.type = type == null ? "application/octet-stream" : type;
        upload.size = Integer.parseInt(m.group(3));
        if (upload.size > PART_SIZE) {
            for (int first = 0; first < upload.size; first += PART_SIZE) {
                Part part = new Part();
                part.first = first;
                part.last = Math.min(first + PART_SIZE, upload.size) - 1;
                upload.parts.add(part);
            }
        }
        uploads.put(upload.id, upload);
        String location = base + "/sng/user/" + user.token + "/media/" + upload.id;
        return new Reply(201, entry(base, upload)).header("etag", upload.version).header("Location", location)
                .header("Content-Location", location + "/ack");
    }

    /** The upload as Atom: its URL as id, the link its data goes to and, for a parted upload, each part with the bytes held. */
    static String entry(String base, Upload upload) {
        String location = base + "/sng/user/" + upload.owner + "/media/" + upload.id;
        StringBuilder xml = new StringBuilder("<entry xmlns:sng=\"urn:sng\"><id>" + location + "</id><title>" + upload.id + "</title>");
        xml.append("<link rel=\"edit-media\" href=\"").append(location).append("/data\"/>");
        for (int i = 0; i < upload.parts.size(); i++) {
            Part part = upload.parts.get(i);
            xml.append("<link rel=\"related\" href=\"").append(location).append("/part/").append(i).append("\" length=\"")
                    .append(part.data.size()).append("\" sng:range=\"bytes ").append(part.first).append("-").append(part.last)
                    .append("/").append(upload.size).append("\" sng:version=\"").append(part.version).append("\"/>");
        }
        return xml.append("</entry>").toString();
    }

    static int held(Upload upload) {
        int held = upload.data.size();
        for (Part part : upload.parts) {
            held += part.data.size();
        }
        return held;
    }

    /**
     * Appends the request body to the upload or part. If-Match must name its version and the range must start at
     * the bytes held; whatever arrives is kept, so a broken transfer resumes where it stopped.
     */
    Reply write(Upload upload, ByteArrayOutputStream target, String ifMatch, int version, int first, HttpExchange exchange)
            throws IOException {
        if (!String.valueOf(version).equals(ifMatch)) {
            return new Reply(412, error("sng.error.precondition", "If-Match " + ifMatch + " is not version " + version, ""));
        }
        Matcher m = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
        if (!m.matches() || Integer.parseInt(m.group(1)) != first + target.size() || Integer.parseInt(m.group(3)) != upload.size) {
            return new Reply(416, error("sng.error.range", "The range must start at byte " + (first + target.size()), ""));
        }
        int end = Integer.parseInt(m.group(2));
        byte[] buffer = new byte[8192];
        InputStream in = exchange.getRequestBody();
        try {
            for (int n; first + target.size() <= end && (n = in.read(buffer, 0, Math.min(buffer.length, end + 1 - first - target.size()))) > 0; ) {
                target.write(buffer, 0, n);
            }
        } catch (IOException broken) {
            // the bytes that arrived stay
        }
        int newVersion = version + 1;
        if (target == upload.data) {
            upload.version = newVersion;
            if (upload.parts.isEmpty() && upload.data.size() == upload.size) {
                store(upload);
            }
        } else {
            for (Part part : upload.parts) {
                if (part.data == target) {
                    part.version = newVersion;
                }
            }
            upload.version++;
        }
        return new Reply(200, "").header("etag", newVersion);
    }

    /** Closes a parted upload once every part is complete: If-Match must name the upload's version. */
    Reply ack(Upload upload, String ifMatch) throws IOException {
        if (!String.valueOf(upload.version).equals(ifMatch)) {
            return new Reply(412, error("sng.error.precondition", "If-Match " + ifMatch + " is not version " + upload.version, ""));
        }
        for (Part part : upload.parts) {
            if (part.data.size() != part.count()) {
                return new Reply(409, error("sng.error.incomplete", "Part from byte " + part.first + " is incomplete", ""));
            }
            if (!upload.stored) {
                upload.data.write(part.data.toByteArray());
            }
        }
        store(upload);
        return new Reply(200, "");
    }

    void store(Upload upload) throws IOException {
        File dir = new File(folder, upload.owner);
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, upload.id + "." + extension(upload.type)))) {
            upload.data.writeTo(out);
        }
        upload.stored = true;
    }

    static String extension(String type) {
        String sub = type.substring(type.indexOf('/') + 1);
        return sub.equals("jpeg") ? "jpg" : sub.equals("3gpp") ? "3gp" : sub.replaceAll("[^a-z0-9]", "");
    }

    /** Registers an upload with one of the user's networks; the batch's status tells whether the file is complete. */
    Reply destination(User user, String sns, String account, String folderName, Map<String, String> params, String group)
            throws IOException {
        if (!(sns.equals("DL") || sns.equals("PV")) || !account.equals(user.token)) {
            return new Reply(404, error("sng.error.notfound", "No network " + sns + " for " + account, ""));
        }
        String fileUid = params.get("fileUid") == null ? "" : params.get("fileUid");
        Upload upload = uploads.get(fileUid.substring(fileUid.lastIndexOf('/') + 1));
        if (upload == null || !upload.owner.equals(user.token)) {
            return new Reply(404, error("sng.error.notfound", "No upload " + fileUid, ""));
        }
        Batch batch = new Batch();
        batch.upload = upload.id;
        String id = "b" + (++counter);
        batches.put(id, batch);
        File dir = new File(folder, user.token);
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, sns + ".txt"), true)) {
            out.write((upload.id + "\t" + folderName + "\t" + value(params, "title") + "\t" + value(params, "description") + "\t"
                    + value(params, "tag") + "\t" + (group == null ? "" : group) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return new Reply(200, "<batch id=\"" + id + "\"/>");
    }

    static String value(Map<String, String> params, String key) {
        return params.containsKey(key) ? params.get(key) : "";
    }

    /** The weekly configuration check at /ancillary/<country>, and the documents it links to. */
    Reply ancillary(String base, String rest, Map<String, String> params, String userAgent) {
        String[] parts = rest.split("/");
        List<String> countries = new ArrayList<>();
        Collections.addAll(countries, COUNTRIES);
        if (!countries.contains(parts[0])) {
            return new Reply(404, error("sng.error.notfound", "No configuration for " + parts[0], ""));
        }
        String root = base + "/ancillary/" + parts[0];
        if (parts.length == 1) {
            StringBuilder xml = new StringBuilder("<sncConfig version=\"" + CONFIG_VERSION + "\">");
            int version;
            try {
                version = Integer.parseInt(value(params, "version"));
            } catch (NumberFormatException e) {
                version = 0;
            }
            if (version < CONFIG_VERSION) {
                xml.append("<welcomeMessage>").append(root).append("/welcome.txt</welcomeMessage>");
                xml.append("<snsMetadata>").append(root).append("/snmetadata.xml</snsMetadata>");
                xml.append("<sn.sortorder>").append(root).append("/sortorder.properties</sn.sortorder>");
            }
            String running = userAgent != null && userAgent.startsWith("SNC-Newt/") ? userAgent.substring(9).split(" ")[0] : "";
            if (newerVersion != null && compareVersions(newerVersion, running) > 0) {
                xml.append("<newVersion>").append(base).append("/download/upload-").append(newerVersion).append(".jad</newVersion>");
            }
            return new Reply(200, xml.append("</sncConfig>").toString());
        }
        if (parts[1].equals("welcome.txt")) {
            return new Reply(200, "Welcome to Upload.");
        }
        if (parts[1].equals("snmetadata.xml")) {
            return new Reply(200, "<snMetadata><sns id=\"DL\"><name>Album</name>"
                    + "<feature featureId=\"image.metadata.title.upload\" featureValue=\"true\"/></sns>"
                    + "<sns id=\"PV\"><name>Phone account</name></sns></snMetadata>");
        }
        if (parts[1].equals("sortorder.properties")) {
            return new Reply(200, "DL=1\nPV=2\n");
        }
        return new Reply(404, error("sng.error.notfound", "No document " + rest, ""));
    }

    /** Compares dotted version numbers: 1.12.0 is above 1.11.2; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = number(x, i) - number(y, i);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The gateway's error document, as SngErrorHandler and ServerFault read it. */
    static String error(String code, String message, String data) {
        return "<sngErrors><sngError><code>" + code + "</code><message locale=\"en-GB\">" + message + "</message><data>" + data
                + "</data></sngError></sngErrors>";
    }

    /**
     * The client's signature: MD5 of "METHOD&path&" + the parameters and the key and version, sorted, followed by the
     * secret, as lower-case hex.
     */
    static boolean signed(String method, String path, Map<String, String> params, String authorization) {
        if (authorization == null || !authorization.startsWith("SngAuth ")) {
            return false;
        }
        Matcher key = Pattern.compile("authApiKey=\"([^\"]*)\"").matcher(authorization);
        Matcher sig = Pattern.compile("authSig=\"([^\"]*)\"").matcher(authorization);
        Matcher version = Pattern.compile("authVersion=\"([^\"]*)\"").matcher(authorization);
        if (!key.find() || !sig.find() || !version.find() || !key.group(1).equals(API_KEY)) {
            return false;
        }
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> p : params.entrySet()) {
            pairs.add(p.getKey() + "=" + p.getValue());
        }
        pairs.add("authApiKey=" + API_KEY);
        pairs.add("authVersion=" + version.group(1));
        Collections.sort(pairs);
        return md5Hex(method + "&" + path + "&" + String.join("&", pairs) + API_SECRET).equals(sig.group(1));
    }

    static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> decodeForm(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

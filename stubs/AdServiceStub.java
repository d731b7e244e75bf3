/*
 * Stand-in for the ad service that the SDK calls: the wall/ad host and the log/points host.
 * It is not that service, only a small working replacement for tests and tries. The SDK reaches
 * it through the JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so its
 * plain-http requests to any host arrive here and are routed by path:
 *   /ad.log?wallpoint=...   points: checks the signed request, keeps a balance, answers signed
 *   /ad.log?url2=...        monitor logs: recorded
 *   /cpro/ui/mads.php       native ads: up to n ads from stubs/ads.json
 *   /apps/<name>.apk        a file to download, with the APK type and a Content-Length
 *   /echo?text=..&delay=ms  the text, after the delay (for nativeAjax)
 *   /ping                   curl pings: recorded
 * Every request is recorded in requests. Run alone: java stubs/AdServiceStub.java <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class AdServiceStub {
    /** every request as it arrived: the absolute URL the SDK asked for */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> balances = new ConcurrentHashMap<>();
    private final HttpServer server;

    private AdServiceStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static AdServiceStub start(int port) throws IOException {
        return new AdServiceStub(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AdServiceStub stub = start(Integer.parseInt(args[0]));
        System.out.println("ad service stand-in on 127.0.0.1:" + stub.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery(), "&");
        try {
            if (path.equals("/ad.log") && query.containsKey("wallpoint")) {
                reply(exchange, 200, "text/plain", points(query.get("wallpoint")));
            } else if (path.equals("/cpro/ui/mads.php")) {
                reply(exchange, 200, "application/json", ads(query.get("code2")));
            } else if (path.startsWith("/apps/") && path.endsWith(".apk")) {
                reply(exchange, 200, "application/vnd.android.package-archive", apk(path));
            } else if (path.equals("/echo")) {
                Thread.sleep(Long.parseLong(query.getOrDefault("delay", "0")));
                reply(exchange, 200, "text/plain", decode(query.get("text")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ad.log") || path.equals("/ping")) {
                reply(exchange, 200, "text/plain", new byte[0]);
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** the pairs in their order, values left encoded */
    private static Map<String, String> parse(String text, String separator) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text != null) {
            for (String pair : text.split(separator)) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }

    private static String decode(String value) {
        return value == null ? "" : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /** the SDK's encoding: Base64 of the text padded with '$' to whole groups of three bytes */
    private static String unpad(String encoded) {
        String text = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        return text.replaceAll("\\$+$", "");
    }

    private static String pad(String text) {
        while (text.getBytes(StandardCharsets.UTF_8).length % 3 != 0) {
            text += "$";
        }
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] points(String wallpoint) throws Exception {
        Map<String, String> params = parse(unpad(wallpoint), "&");
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!e.getKey().equals("sg") && !e.getKey().equals("u")) {
                signed.append(e.getValue()).append(',');
            }
        }
        String token = token();
        if (!md5(signed + token).equals(params.get("sg"))) {
            throw new IllegalArgumentException("bad signature");
        }
        String account = String.join("|", params.get("a"), params.get("i"), params.get("an"), decode(params.get("u")));
        int change = Integer.parseInt(params.get("p"));
        int result;
        synchronized (balances) {
            int balance = balances.getOrDefault(account, 0);
            result = balance + change < 0 ? -1 : balance + change;
            if (result >= 0) {
                balances.put(account, result);
            }
        }
        String r = params.get("r");
        String sg = md5(result + "," + r + "," + token);
        String json = "{\"p\":" + result + ",\"r\":\"" + r + "\",\"sg\":\"" + sg + "\"}";
        return pad(json).getBytes(StandardCharsets.UTF_8);
    }

    /** the shared token: the seed under DES/CBC/PKCS5Padding, in lower-case hex */
    private static String token() throws Exception {
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("2DDC314232335B3287A6576EA9F".getBytes())),
                new IvParameterSpec("bdmobads".getBytes()));
        return hex(cipher.doFinal("SDLKJDFSDK2J3L2J32J4NH2323I23K2".getBytes()));
    }

    private static String md5(String text) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** up to n ads from stubs/ads.json, under the key the SDK reads */
    private static byte[] ads(String code2) throws IOException {
        int n = Integer.parseInt(parse(unpad(code2), "&").get("n"));
        String list = Files.readString(Paths.get("stubs", "ads.json"));
        Matcher m = Pattern.compile("\\{[^{}]*\\}").matcher(list);
        List<String> ads = new ArrayList<>();
        while (ads.size() < n && m.find()) {
            ads.add(m.group());
        }
        return ("{\"\":[" + String.join(",", ads) + "]}").getBytes(StandardCharsets.UTF_8);
    }

    /** the file's bytes are its name, repeated to 64 KiB */
    private static byte[] apk(String path) {
        byte[] name = path.getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[64 * 1024];
        for (int i = 0; i < body.length; i++) {
            body[i] = name[i % name.length];
        }
        return body;
    }
}

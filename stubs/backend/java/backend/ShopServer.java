/*
 * Stand-in for the shop backend server the merchant app calls at HOST + "/shopV2/?service=Group.Method"
 * (the real one can't be had). A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver): parameters
 * from the query string, a form body or a multipart body, answers in the envelope
 * {"ret":200,"data":{"code":0,"msg":"","info":...},"msg":""}, uploaded photos served back by GET at the
 * path the upload returned. The services and their state are in Shop; the seed is backend/seed.json.
 * SMS codes are written to System.out (the stand-in for the text message).
 * Start on its own: java -cp <test class path> backend.ShopServer [port]   (default 18080)
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShopServer {

    private static final Pattern DISPOSITION_NAME = Pattern.compile("(?<!file)name=\"([^\"]*)\"");
    private static final Pattern DISPOSITION_FILE = Pattern.compile("filename=\"([^\"]*)\"");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Shop shop = new Shop();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "shop-server");
        t.setDaemon(true);
        return t;
    });

    private ShopServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        shop.host = "http://127.0.0.1:" + server.getAddress().getPort();
        server.start();
    }

    /** Starts the server on 127.0.0.1 at the given port (0 = a free port), seeded afresh. */
    public static ShopServer start(int port) {
        try {
            return new ShopServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last SMS code User.Postyzm sent to this phone (null if none), as the text message would show it. */
    public String lastSmsCode(String phone) {
        return shop.lastSmsCode(phone);
    }

    public static void main(String[] args) throws InterruptedException {
        ShopServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("shop backend stand-in on http://127.0.0.1:" + s.port() + "/shopV2/?service=...");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/shopV2")) {
                api(ex);
            } else {
                byte[] file = "GET".equals(ex.getRequestMethod()) ? shop.file(path) : null;
                if (file == null) {
                    reply(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    reply(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", file);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 200, "application/json; charset=utf-8", envelope(500, 1, "服务器内部错误", null));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        Map<String, Shop.Upload> uploads = new HashMap<>();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), params, uploads);
        } else {
            form(new String(body, StandardCharsets.UTF_8), params);
        }
        form(ex.getRequestURI().getRawQuery(), params); // the service name comes in the query string
        byte[] answer;
        try {
            answer = envelope(200, 0, "", shop.call(params.get("service"), params, uploads));
        } catch (Shop.Fail e) {
            answer = envelope(200, 1, e.getMessage(), null);
        } catch (Shop.BadRequest e) {
            answer = envelope(400, 1, e.getMessage(), null);
        }
        reply(ex, 200, "application/json; charset=utf-8", answer);
    }

    private byte[] envelope(int ret, int code, String msg, Object info) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("code", code);
        data.put("msg", ret == 200 ? msg : "");
        data.put("info", info);
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("ret", ret);
        all.put("data", data);
        all.put("msg", ret == 200 ? "" : msg);
        return gson.toJson(all).getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** application/x-www-form-urlencoded (or a query string), UTF-8. */
    private static void form(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: file parts go to uploads, text parts to params. Read as ISO-8859-1 so chars map to bytes. */
    private static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, Shop.Upload> uploads) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = DISPOSITION_NAME.matcher(head), file = DISPOSITION_FILE.matcher(head);
            if (!name.find()) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) {
                uploads.put(name.group(1), new Shop.Upload(file.group(1), bytes));
            } else {
                params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }
}

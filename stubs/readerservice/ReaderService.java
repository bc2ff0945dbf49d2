/*
 * Stand-in for the server of the reader service (not reachable here): a small HTTP server on
 * loopback that serves the books of one folder, each a folder <code>/ holding book.json and its
 * page files. It answers read permission, the book's zip, word splitting (jieba-analysis) and the
 * order request, a billing-like service that answers unpaid unless a test's own call accepts it.
 */
package readerservice;

import com.huaban.analysis.jieba.JiebaSegmenter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ReaderService {
    private static JiebaSegmenter segmenter;
    private final HttpServer server;
    private final File books;
    private volatile boolean paid;

    private ReaderService(File books) throws IOException {
        this.books = books;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the books folder on a free loopback port. */
    public static ReaderService start(File books) throws IOException {
        return new ReaderService(books);
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Only a test's own call makes the order service accept. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        try {
            if (path.equals("/permission")) {
                File book = new File(new File(books, params.getOrDefault("code", "")), "book.json");
                send(exchange, 200, book.isFile()
                        ? "{\"code\":0,\"data\":" + new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8) + "}"
                        : "{\"code\":404,\"msg\":\"书籍不存在\"}");
            } else if (path.equals("/words")) {
                send(exchange, 200, words(params.get("sign"), params.getOrDefault("words", "")));
            } else if (path.equals("/order")) {
                send(exchange, 200, paid
                        ? "{\"code\":0,\"data\":{\"code\":" + quote(params.getOrDefault("code", "")) + ",\"state\":\"PAID\"}}"
                        : "{\"code\":1025,\"msg\":\"订单未支付\"}");
            } else if (path.endsWith(".zip") && new File(books, path.substring(1, path.length() - 4) + "/book.json").isFile()) {
                send(exchange, 200, zip(new File(books, path.substring(1, path.length() - 4)).toPath()), "application/zip");
            } else {
                send(exchange, 404, "{\"code\":404,\"msg\":\"书籍不存在\"}");
            }
        } finally {
            exchange.close();
        }
    }

    /** Cuts each "#"-separated part into words, each part followed by "#". */
    private static synchronized String words(String sign, String words) {
        if (sign == null || sign.isEmpty()) {
            return "{\"code\":401,\"msg\":\"签名无效\"}";
        }
        if (segmenter == null) {
            segmenter = new JiebaSegmenter();
        }
        StringBuilder data = new StringBuilder();
        for (String part : words.split("#")) {
            for (String word : segmenter.sentenceProcess(part)) {
                if (!word.trim().isEmpty()) {
                    data.append(quote(word)).append(',');
                }
            }
            data.append("\"#\",");
        }
        return "{\"code\":0,\"data\":[" + data.substring(0, Math.max(0, data.length() - 1)) + "]}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

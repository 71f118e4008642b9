// Stands in for the remote link-parsing service that assets/wujian.html asks, which can't be had:
// for /parse?site=..&url=.. it fetches the page at url and answers with the page's first
// <video> or <source> src (or <audio>, only for site kg, a K歌 song page) and its <title>; a page
// without such media is answered with its <title> alone. Given a folder, it also serves that folder's
// files by path (standing in for the video sites' pages and files).
// By hand: java -cp target/classes parseservice.ParseService <port> [folder]
package parseservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParseService {

    private static final String MEDIA = "<(%s)\\b[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']*)[\"']";
    private static final Pattern TITLE = Pattern.compile(
            "<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        System.out.println("ParseService listening on port " + args[0]);
    }

    public static HttpServer start(int port, final File folder) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // 解析时会请求本服务自己提供的页面，故用线程池
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/parse", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                String query = exchange.getRequestURI().getRawQuery();
                String url = param(query, "url");
                exchange.getResponseHeaders().add("Set-Cookie", "sid=" + UUID.randomUUID() + "; Path=/");
                exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
                send(exchange, 200, answer(param(query, "site"), url).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                File file = folder == null ? null : new File(folder, exchange.getRequestURI().getPath());
                try {
                    if (file != null && file.isFile())
                        send(exchange, 200, Files.readAllBytes(file.toPath()));
                    else
                        send(exchange, 404, new byte[0]);
                } catch (Exception e) {
                    send(exchange, 500, new byte[0]);
                }
            }
        });
        server.start();
        return server;
    }

    static String answer(String site, String url) {
        String html;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() != 200)
                return "{\"retDesc\":\"失败\"}";
            html = read(conn.getInputStream());
        } catch (Exception e) {
            return "{\"retDesc\":\"失败\"}";
        }
        Matcher title = TITLE.matcher(html);
        String text = title.find() ? title.group(1).trim() : "";
        //只有 K歌 的歌曲页以 <audio> 为媒体
        Matcher media = Pattern.compile(String.format(MEDIA, "kg".equals(site) ? "video|source|audio" : "video|source"),
                Pattern.CASE_INSENSITIVE).matcher(html);
        if (!media.find())
            return "{\"retDesc\":\"成功\",\"text\":\"" + json(text) + "\"}";
        String src;
        try {
            src = new URL(new URL(url), media.group(2).replace("&amp;", "&")).toString();
        } catch (Exception e) {
            return "{\"retDesc\":\"失败\"}";
        }
        return "{\"retDesc\":\"成功\",\"video\":\"" + json(src) + "\",\"text\":\"" + json(text) + "\""
                + (media.group(1).equalsIgnoreCase("audio") ? ",\"videoType\":\"audio\"" : "") + "}";
    }

    private static String param(String query, String name) {
        if (query == null)
            return null;
        try {
            for (String pair : query.split("&"))
                if (pair.startsWith(name + "="))
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1)
            out.write(buf, 0, len);
        in.close();
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int code, byte[] body) {
        try {
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

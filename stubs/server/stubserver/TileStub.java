// Stand-in for the map tile server and its API-key checker, which can't be had here.
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * /keycheck?key=K answers {"layerServer": ".../tiles/"} or {"error": ...}; /tiles/... gives PNG
 * tiles coloured by z/x/y. The JDK's HttpServer sends "Cache-control", which URLConnection's
 * case-sensitive header map misses, so /tiles/ redirects to a socket server that writes headers
 * as real servers do.
 */
public final class TileStub {
    /**
     * Only these two fixed keys pass the key check, and any other key, a real one included, gets
     * the error answer, whereas the real key checker would not be held to this built-in list.
     */
    private static final Set<String> KEYS = Set.of("demo-key", "test-key");
    /** Tiles are made at start; HTTP dates keep whole seconds. */
    private static final long MADE = System.currentTimeMillis() / 1000 * 1000;
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;
    private static int tilePort;

    public static void register(HttpServer server) throws IOException {
        int port = tilePort();
        server.createContext("/keycheck", ex -> {
            byte[] b = (KEYS.contains(query(ex.getRequestURI().getRawQuery()).get("key"))
                    ? "{\"layerServer\": \"http://" + ex.getRequestHeaders().getFirst("Host") + "/tiles/\"}"
                    : "{\"error\": \"unknown API key\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        server.createContext("/tiles/", ex -> {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            ex.getResponseHeaders().set("Location", "http://" + host + ":" + port + ex.getRequestURI());
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
    }

    private static synchronized int tilePort() throws IOException {
        if (tilePort == 0) {
            ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            tilePort = ss.getLocalPort();
            daemon(() -> {
                try {
                    while (true) {
                        Socket s = ss.accept();
                        daemon(() -> serveTile(s));
                    }
                } catch (IOException e) {
                    System.err.println("tile stub: " + e);
                }
            });
        }
        return tilePort;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void serveTile(Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            URI uri = URI.create(in.readLine().split(" ")[1]);
            long since = 0;
            for (String h; (h = in.readLine()) != null && !h.isEmpty();) {
                if (h.toLowerCase().startsWith("if-modified-since:"))
                    since = ZonedDateTime.parse(h.substring(18).trim(), HTTP_DATE).toInstant().toEpochMilli();
            }
            long[] t = zxy(uri.getPath(), query(uri.getRawQuery()));
            byte[] body = t == null || since >= MADE ? new byte[0] : png(t);
            String head = t == null ? "404 Not Found" : (since >= MADE ? "304 Not Modified" : "200 OK\r\nContent-Type: image/png")
                    + "\r\nCache-Control: public, max-age=600\r\nLast-Modified: "
                    + HTTP_DATE.format(Instant.ofEpochMilli(MADE).atZone(ZoneOffset.UTC));
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + head + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
        } catch (Exception e) {
            System.err.println("tile stub: " + e);
        }
    }

    /** {z, x, y} from SYNERA's res/imgid, WMTS's query or a .../z/x/y path (z/y/x after /tile/). */
    private static long[] zxy(String path, Map<String, String> q) {
        if (q.containsKey("imgid")) {
            // imgid is the tile number y * res + x times 923456789; res is 2^zoom
            long res = Long.parseLong(q.get("res")), n = Long.parseLong(q.get("imgid")) / 923456789L;
            return new long[] { Long.numberOfTrailingZeros(res), n % res, n / res };
        }
        if (q.containsKey("TILEMATRIX"))
            return new long[] { num(q.get("TILEMATRIX")), num(q.get("TILECOL")), num(q.get("TILEROW")) };
        String[] p = path.replaceFirst("\\.\\w+$", "").split("/");
        int n = p.length;
        if (n < 3 || !(p[n - 3] + p[n - 2] + p[n - 1]).matches("\\d+"))
            return null;
        boolean yx = path.contains("/tile/");
        return new long[] { num(p[n - 3]), num(p[yx ? n - 1 : n - 2]), num(p[yx ? n - 2 : n - 1]) };
    }

    private static long num(String s) {
        return Long.parseLong(s);
    }

    /**
     * Each tile is one flat colour worked out from z, x and y, with no map drawn on it, unlike the
     * real tile server, whose tiles show map imagery.
     */
    private static byte[] png(long[] t) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(Color.getHSBColor((t[1] * 7 + t[2] * 13) % 32 / 32f, 0.6f, 0.5f + t[0] % 5 / 10f));
        g.fillRect(0, 0, 256, 256);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&"))
            q.put(kv.replaceFirst("=.*", ""), kv.replaceFirst("^[^=]*=?", ""));
        return q;
    }
}

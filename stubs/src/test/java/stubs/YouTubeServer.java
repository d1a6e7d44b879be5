/*
 * Stand-in for the YouTube site (it can't be reached here). Run from the project folder as
 * `java stubs/src/test/java/stubs/YouTubeServer.java PORT`; it serves on 127.0.0.1 the videos of
 * stubs/videos.tsv. /watch?v=ID is a page whose inline script sets ytInitialPlayerResponse with the
 * video's details and, unless the table says no, a storyboard spec of three levels that points
 * back at this server. /sb/ID/storyboard3_L<level>/<name>.png?...&sigh=... is a PNG sheet of solid
 * tiles, a colour per tile, as many tiles as the level's count says.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class YouTubeServer {

    /** Tile width, height, columns and rows of each storyboard level, as YouTube lays them out. */
    private static final int[][] LEVELS = {{48, 27, 10, 10}, {80, 45, 10, 10}, {160, 90, 5, 5}};
    private static final Pattern SHEET = Pattern.compile("/sb/([^/]+)/storyboard3_L(\\d)/(default|M(\\d+))\\.png");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("YouTube stand-in: http://127.0.0.1:" + server.getAddress().getPort() + "/watch?v=ID");
    }

    /** Starts the server on 127.0.0.1 and the given port (0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        final Map<String, String[]> videos = new HashMap<>();
        List<String> rows = Files.readAllLines(Paths.get("stubs", "videos.tsv"), StandardCharsets.UTF_8);
        for (String row : rows.subList(1, rows.size())) {
            String[] video = row.split("\t");
            videos.put(video[0], video);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/watch", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            Matcher id = Pattern.compile("(?:^|&)v=([^&]+)").matcher(query == null ? "" : query);
            String[] video = id.find() ? videos.get(id.group(1)) : null;
            // An unknown or missing id gets a 404 here, whereas YouTube answers such a watch page
            // with status 200 and an unavailable notice.
            if (video == null) {
                send(exchange, 404, "text/html", "<html><body>Video unavailable</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, "text/html; charset=utf-8", watchPage(video, "http://" + exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/sb/", exchange -> {
            Matcher sheet = SHEET.matcher(exchange.getRequestURI().getPath());
            String query = exchange.getRequestURI().getQuery();
            String[] video = sheet.matches() ? videos.get(sheet.group(1)) : null;
            if (video == null || query == null || !query.endsWith("&sigh=" + sigh(Integer.parseInt(sheet.group(2))))) {
                send(exchange, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] png = sheet(video, Integer.parseInt(sheet.group(2)), sheet.group(4) == null ? 0 : Integer.parseInt(sheet.group(4)));
            if (png == null) {
                send(exchange, 404, "text/plain", "No such sheet".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "image/png", png);
            }
        });
        server.start();
        return server;
    }

    private static String watchPage(String[] video, String base) {
        String title = video[1].replace("\\", "\\\\").replace("\"", "\\\"");
        String response = "{\"videoDetails\":{\"videoId\":\"" + video[0] + "\",\"title\":\"" + title
                + "\",\"lengthSeconds\":\"" + video[2] + "\"}";
        if (!"no".equals(video[3])) {
            // The sqp value and each level's sigh are fixed strings, whereas YouTube issues signed
            // values that differ per video.
            StringBuilder spec = new StringBuilder(base + "/sb/" + video[0] + "/storyboard3_L$L/$N.png?sqp=stand-in");
            for (int level = 0; level < LEVELS.length; level++) {
                int[] l = LEVELS[level];
                spec.append('|').append(l[0]).append('#').append(l[1]).append('#').append(count(video, level))
                        .append('#').append(l[2]).append('#').append(l[3]).append('#').append(intervalMs(video, level))
                        .append('#').append(level == 0 ? "default" : "M$M").append('#').append(sigh(level));
            }
            response += ",\"storyboards\":{\"playerStoryboardSpecRenderer\":{\"spec\":\"" + spec + "\"}}";
        }
        return "<html><head><title>" + video[1] + " - YouTube</title></head><body>"
                + "<script>var ytInitialPlayerResponse = " + response + "};</script></body></html>";
    }

    /** Level 0 holds 100 tiles over the whole video; the others a tile every intervalMs. */
    private static int count(String[] video, int level) {
        int seconds = Integer.parseInt(video[2]);
        return level == 0 ? 100 : (seconds * 1000 + intervalMs(video, level) - 1) / intervalMs(video, level);
    }

    private static int intervalMs(String[] video, int level) {
        return level == 0 ? 0 : 1000 * Math.max(2, (Integer.parseInt(video[2]) + 59) / 60);
    }

    private static String sigh(int level) {
        return "rs$standin" + level;
    }

    private static byte[] sheet(String[] video, int level, int m) throws IOException {
        int[] l = LEVELS[level];
        int perSheet = l[2] * l[3];
        int tiles = Math.min(perSheet, count(video, level) - m * perSheet);
        if (tiles <= 0) {
            return null;
        }
        BufferedImage image = new BufferedImage(l[0] * l[2], l[1] * ((tiles + l[2] - 1) / l[2]), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        for (int i = 0; i < tiles; i++) {
            // Each tile is a solid colour whose hue steps by 0.13 per tile index counted across
            // sheets, in place of the video frames a real storyboard holds.
            graphics.setColor(Color.getHSBColor((m * perSheet + i) * 0.13f % 1f, 0.7f, 0.9f));
            graphics.fillRect(i % l[2] * l[0], i / l[2] * l[1], l[0], l[1]);
        }
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the outside image services that the accounts load avatars from over HTTP
 * (placeholders-matter.com for the mock account, api.icq.net for ICQ), which cannot be reached
 * from here. It is an HTTP proxy on loopback: the JVM's standard http.proxyHost/http.proxyPort
 * settings send every plain-HTTP request to it, so the code's URLs stay as they are. It answers
 * each GET with a generated PNG placeholder of the asked size (the WIDTHxHEIGHT in the path,
 * else 64x64), filled with a colour taken from the URL. Tests start it in-process; for a run:
 *
 *     java stubs/avatars/AvatarServer.java 8118
 *
 * and start the app's JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8118.
 */
package avatars;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class AvatarServer {

    private static final Pattern SIZE = Pattern.compile("/(\\d{1,4})x(\\d{1,4})(/|$)");
    private static final int DEFAULT_SIZE = 64;

    private final HttpServer server;

    /** Listens on the given loopback port; 0 picks a free one. */
    public AvatarServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String url = exchange.getRequestURI().toString();
        Matcher size = SIZE.matcher(exchange.getRequestURI().getPath());
        int width = DEFAULT_SIZE;
        int height = DEFAULT_SIZE;
        if (size.find()) {
            width = Math.max(1, Integer.parseInt(size.group(1)));
            height = Math.max(1, Integer.parseInt(size.group(2)));
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // Real image services return the stored picture; this stub paints one solid colour from
        // the URL's hash, so a URL always gets the same colour.
        graphics.setColor(new Color(url.hashCode() & 0xffffff));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        exchange.getResponseBody().write(png.toByteArray());
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        AvatarServer server = new AvatarServer(Integer.parseInt(args[0]));
        System.out.println("Avatar stand-in listening on 127.0.0.1:" + server.getPort());
    }
}

// Stand-in for a Sentry server: listens on 127.0.0.1 at the port given, takes the client's gzipped
// events and prints each one's exceptions and tags. Run: java stubs/SentryServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class SentryServer {
    private static final Pattern PARTS = Pattern.compile("\"tags\":\\{[^}]*}|\"type\":\"[^\"]*\",\"value\":(\"[^\"]*\"|null)");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Matcher parts = PARTS.matcher(new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes()));
            System.out.println("event:");
            while (parts.find())
                System.out.println("  " + parts.group());
            // Unlike Sentry, which checks auth and returns the event id, this accepts any request
            // and returns no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }
}

package scoreserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for 003_SilentStorm's score server (a game's server, not rebuilt): an HTTP server on
 * this machine's loopback that keeps the submitted scores in memory. A GET whose query ends in
 * "=" and the score (the game appends the score to the URL prefix in its /cfg) stores the score and
 * answers "OK|rank|", rank 1 being the best score so far.
 */
public final class ScoreServer implements HttpHandler {
    private final List<Integer> scores = new ArrayList<Integer>();

    /** Starts a server on 127.0.0.1:port; stop it with HttpServer.stop. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18003);
        System.out.println("score server on 127.0.0.1:" + (args.length > 0 ? args[0] : "18003"));
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        byte[] reply;
        int code = 200;
        try {
            int score = Integer.parseInt(query.substring(query.lastIndexOf('=') + 1));
            int rank = 1;
            for (int other : scores) {
                if (other > score) {
                    rank++;
                }
            }
            scores.add(score);
            reply = ("OK|" + rank + "|").getBytes("ISO-8859-1");
        } catch (RuntimeException e) {
            code = 400;
            reply = "ERROR|".getBytes("ISO-8859-1");
        }
        exchange.sendResponseHeaders(code, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }
}

/*
 * Stand-in for the game's server, on 127.0.0.1:6081: /config answers config.json, /report prints
 * what it got. Run it from the project's root: java stubs/server/GameServer.java
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GameServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 6081), 0);
        server.createContext("/config", exchange -> answer(exchange, Files.readAllBytes(Paths.get("stubs/server/config.json"))));
        server.createContext("/report", exchange -> {
            System.out.println("report: " + exchange.getRequestURI());
            answer(exchange, "ok".getBytes());
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

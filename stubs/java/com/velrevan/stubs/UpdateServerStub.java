/*
 * Stand-in for the game's update server: a plain HTTP file server over one folder (the JDK's
 * com.sun.net.httpserver). GET /name answers 200 with the file's bytes, or 404 when the folder
 * has no such file. Run it with: java UpdateServerStub PORT FOLDER.
 */
package com.velrevan.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class UpdateServerStub implements AutoCloseable {
    private final HttpServer server;

    public UpdateServerStub(int port, File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new UpdateServerStub(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Update server stand-in on 127.0.0.1:" + args[0] + " serving " + args[1]);
    }
}

package com.gartavan.stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Replacement server (stubs/): stands in, on this machine's loopback, for the servers the app calls and that
 * do not exist here: the ID-photo API, the Baidu-style fallback API, the ad position config and the IP lookup.
 * The app reads its address from the string resource api_base_url. Tests and the README's start run it.
 */
public final class StubServer {
    public static final int PORT = 18080;

    private StubServer() {
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        IdPhotoHandlers.register(server);
        AdHandlers.register(server);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    }
}

package com.gartavan.stubserver;

import com.sun.net.httpserver.HttpServer;

final class AdHandlers {
    private AdHandlers() {
    }

    static void register(HttpServer server) {
    }
}

package com.gartavan.stubserver;

import com.sun.net.httpserver.HttpServer;

final class IdPhotoHandlers {
    private IdPhotoHandlers() {
    }

    static void register(HttpServer server) {
    }
}

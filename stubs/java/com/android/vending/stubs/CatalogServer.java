/*
 * Answers only GET requests for existing files under the root with no ".." in the path; everything
 * else gets a 404 with no body.
 */
package com.android.vending.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Stands in for the catalog host: serves a folder (stubs/catalog: apps.txt, icons, screenshots,
 * APKs) over plain HTTP on 127.0.0.1. Point the app at it with the system property
 * vending.catalog_url set to the URL that start() returns.
 */
public class CatalogServer extends LocalServer {
    private final File mRoot;

    public CatalogServer(File root) {
        mRoot = root;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(mRoot, path);
        if (!"GET".equals(exchange.getRequestMethod()) || path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}

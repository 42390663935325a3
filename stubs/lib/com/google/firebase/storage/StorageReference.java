// Stand-in for Firebase Storage's StorageReference: putFile keeps the file's bytes in memory and
// serves them over HTTP on 127.0.0.1 (a JDK HttpServer on a free port, started on first upload),
// where the download URL points.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StorageReference {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static HttpServer server;

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public UploadTask putFile(Uri uri) {
        try {
            InputStream in = ActivityThread.currentApplication().getContentResolver().openInputStream(uri);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            FILES.put("/" + path, bytes.toByteArray());
            Uri downloadUrl = new Uri.Builder().scheme("http").encodedAuthority("127.0.0.1:" + port()).path(path).build();
            return new UploadTask(new UploadTask.TaskSnapshot(downloadUrl), null);
        } catch (IOException e) {
            return new UploadTask(null, e);
        }
    }

    private static synchronized int port() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    byte[] file = FILES.get(exchange.getRequestURI().getPath());
                    if (file == null) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        exchange.sendResponseHeaders(200, file.length);
                        OutputStream out = exchange.getResponseBody();
                        out.write(file);
                        out.close();
                    }
                    exchange.close();
                }
            });
            server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setDaemon(true);
                    return thread;
                }
            }));
            server.start();
        }
        return server.getAddress().getPort();
    }
}

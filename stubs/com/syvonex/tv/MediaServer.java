// Stand-in for the provider's stream server: a small HTTP server on 127.0.0.1 that serves the files
// of stubs/media (a VOD file, an HLS VOD, a live HLS playlist, a master playlist with WebVTT
// subtitles). Port from -Dserver.port, any free port by default; an unknown path answers 404.
package com.syvonex.tv;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MediaServer implements AutoCloseable {
  private static final Path ROOT = Path.of(System.getProperty("media.dir", "stubs/media")).toAbsolutePath().normalize();
  private final HttpServer server;
  private final ExecutorService pool = Executors.newCachedThreadPool();

  MediaServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("server.port", 0)), 0);
    server.createContext("/", exchange -> {
      Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      byte[] body = Files.readAllBytes(file);
      exchange.getResponseHeaders().add("Content-Type", contentType(file.toString()));
      if ("HEAD".equals(exchange.getRequestMethod())) {
        exchange.sendResponseHeaders(200, -1);
      } else {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
      }
      exchange.close();
    });
    server.setExecutor(pool);
    server.start();
  }

  private static String contentType(String path) {
    if (path.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
    if (path.endsWith(".ts")) return "video/mp2t";
    if (path.endsWith(".mp3")) return "audio/mpeg";
    if (path.endsWith(".vtt")) return "text/vtt";
    return "application/octet-stream";
  }

  /** The base url, ending in '/'. */
  String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @Override public void close() {
    server.stop(0);
    pool.shutdownNow();
  }
}

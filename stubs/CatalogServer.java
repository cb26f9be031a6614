/*
 * Stands in for PanelCast's release catalog server, which can't be had here. An HTTPS server on
 * 127.0.0.1:443 answers /app-updates/catalog.json with the bytes of the catalog file that it was
 * started with, read at each request, and 404 while that file doesn't exist. Its key pair, for
 * panelcast.example, comes from the PKCS12 keystore named by -Dcatalog.keystore (the build makes it
 * with keytool), whose password is panelcast.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CatalogServer implements AutoCloseable {
  private final HttpsServer server;

  public CatalogServer(Path catalog) throws Exception {
    char[] password = "panelcast".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("catalog.keystore"))) {
      keys.load(input, password);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
    tls.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/app-updates/catalog.json", exchange -> {
      try (exchange) {
        if (!Files.exists(catalog)) {
          exchange.sendResponseHeaders(404, -1);
          return;
        }
        byte[] body = Files.readAllBytes(catalog);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
          output.write(body);
        }
      }
    });
    server.start();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  /** Serves the catalog file named by the first argument until the process ends. */
  public static void main(String[] args) throws Exception {
    new CatalogServer(Path.of(args[0]));
    System.out.println("Serving " + args[0] + " at https://panelcast.example/app-updates/catalog.json");
  }
}

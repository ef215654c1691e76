/*
 * A stand-in for the site, which cannot be reached here: the one endpoint that the app itself
 * calls, /api/drive/netease/session, over HTTPS on localhost. It answers 401 with a JSON body when
 * the request carries no cafe_netease cookie, 200 with a JSON body when it does, and 404 to
 * anything else. The certificate is the one that the build makes with keytool (target/stub.p12).
 *
 * Run: java stubs/SiteStub.java [port, default 8443] [keystore, default target/stub.p12]
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        char[] password = "changeit".toCharArray(); KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args.length > 1 ? args[1] : "target/stub.p12")) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0); server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> { int code = 404; String body = "{\"error\":\"not found\"}";
            if (exchange.getRequestURI().getPath().equals("/api/drive/netease/session")) {
                boolean signedIn = String.valueOf(exchange.getRequestHeaders().get("Cookie")).contains("cafe_netease=");
                code = signedIn ? 200 : 401; body = signedIn ? "{\"ok\":true,\"signedIn\":true}" : "{\"ok\":false,\"signedIn\":false,\"error\":\"login required\"}"; }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8); exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length); exchange.getResponseBody().write(bytes); exchange.close(); });
        server.start(); System.out.println("site stand-in on https://localhost:" + port);
    }
}

/*
 * Tests TrustSelfSignedHttpsClient against a local HTTPS server whose certificate keytool
 * generates for each test. A certificate for localhost must be accepted though no trust store
 * holds it, while one naming another host must still fail host name verification. startServer
 * writes the key store into the test's temporary directory, loads it into an SSLContext and serves
 * the text ok on every path.
 */
package com.dralevel.common.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrustSelfSignedHttpsClientTest {

    @Test
    void requestToASelfSignedServerSucceeds(@TempDir Path directory) throws Exception {
        var server = startServer(directory, "localhost");
        try (var response = new TrustSelfSignedHttpsClient()
                .execute(new HttpGet("https://localhost:" + server.getAddress().getPort() + "/"))) {
            assertEquals(200, response.getStatusLine().getStatusCode());
            assertEquals("ok", EntityUtils.toString(response.getEntity()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void requestToAServerWhoseCertificateNamesAnotherHostFails(@TempDir Path directory) throws Exception {
        // The certificate is self-signed like the first, so only the host name mismatch can cause
        // the SSLPeerUnverifiedException.
        var server = startServer(directory, "elsewhere.example");
        try {
            assertThrows(SSLPeerUnverifiedException.class, () -> new TrustSelfSignedHttpsClient()
                    .execute(new HttpGet("https://localhost:" + server.getAddress().getPort() + "/")));
        } finally {
            server.stop(0);
        }
    }

    private static HttpsServer startServer(Path directory, String host) throws Exception {
        var keyStore = directory.resolve("server.p12");
        var password = "changeit".toCharArray();
        var keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        // A self-signed RSA pair valid for one day, with the host both in the CN and as a DNS
        // subject alternative name; waitFor lets keytool finish writing before the store is read.
        new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=" + host,
                "-ext", "SAN=dns:" + host, "-validity", "1", "-keystore", keyStore.toString(), "-storepass", "changeit")
                .inheritIO().start().waitFor();

        var keys = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, password);
        }
        var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        var sslContext = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the JDK defaults.
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        // Port 0 lets the system pick a free port, which the tests read back from getAddress.
        var server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            // The length 2 matches the two bytes of ok.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        return server;
    }
}

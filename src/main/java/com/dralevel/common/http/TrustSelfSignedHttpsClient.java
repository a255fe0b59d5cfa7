/*
 * Wraps an Apache HttpClient whose TLS context also accepts self-signed server certificates.
 * execute hands each request straight to that client, and the caller must close every returned
 * response.
 */
package com.dralevel.common.http;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

public class TrustSelfSignedHttpsClient {
    private final CloseableHttpClient httpClient;

    public TrustSelfSignedHttpsClient() {
        try {
            var builder = new SSLContextBuilder();
            // A null truststore keeps the JVM's default trust anchors, and TrustSelfSignedStrategy
            // also accepts a chain of exactly one certificate.
            builder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
            // host names are verified against the certificate
            var sslsf = new SSLConnectionSocketFactory(builder.build());

            httpClient = HttpClients.custom().setSSLSocketFactory(sslsf).build();
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            throw new RuntimeException(e);
        }
    }

    public CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
        return httpClient.execute(request);
    }
}

/*
 * Builds a TLS SSLContext whose trust decisions rest on one CA certificate read from the app's
 * assets. The certificate is parsed and placed alone in a fresh in-memory keystore. The platform's
 * default TrustManagerFactory turns that keystore into trust managers, which become the context's
 * only ones. No key managers are set, so no client certificate is offered.
 */
package com.selnonor.network;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL 连接工具，只信任随应用发布的 CA 证书
 */
public final class HttpClientSslHelper {

    /**
     * X.509 CA certificate (PEM) in the app's assets.
     */
    private static final String CA_CERT_ASSET = "mqtt_ca.crt";

    private HttpClientSslHelper() {
    }

    /**
     * @return 信任{@value #CA_CERT_ASSET}且只信任它的 TLS 上下文
     * @throws IllegalStateException 证书读取或上下文初始化失败
     */
    public static SSLContext getSslContextByCustomTrustManager(Context context) {
        InputStream in = null;
        try {
            in = context.getAssets().open(CA_CERT_ASSET);
            Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(in);

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initializes an empty keystore; setCertificateEntry would throw on
            // an uninitialized one.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            return sslContext;
        } catch (Exception e) {
            // Any failure, from a missing asset to an unparsable certificate, becomes an unchecked
            // exception, so callers get a context or an exception, never null.
            throw new IllegalStateException("SSLContext init failed: " + e.getMessage(), e);
        } finally {
            // in stays null if open() itself threw, hence the check. A failed close is swallowed
            // so it cannot replace the result or the original exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}

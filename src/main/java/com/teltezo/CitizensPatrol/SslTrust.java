/*
 * Installs a TLS context as the default socket factory for HttpsURLConnection. Its trust manager
 * accepts a server chain if either the platform trust store or the certificates in files/chain.pem
 * accept it. installChainCertificate loads every certificate in that PEM file into an in-memory
 * key store. It builds one X509 trust manager for that store and one for the platform store
 * through trustManager, then combines them. The method is synchronized and remembers the file's
 * modification time, so later calls do nothing until the file changes.
 */
package com.teltezo.CitizensPatrol;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Lets HTTPS connections (Volley's default stack and HttpsURLConnection) also trust the server's
 * certificate chain that MainActivity downloads to files/chain.pem. The platform's trust store
 * stays in use; the chain is only added to it. Without the file nothing changes.
 */
public class SslTrust {
    // lastModified of the chain file that is installed, so a newer download is picked up
    private static long installedStamp = -1;

    private SslTrust() {
    }

    public static synchronized void installChainCertificate() {
        Context context = AppUtils.getAppContext();
        // Without an application context the files directory cannot be found, so nothing is
        // installed.
        if (context == null) return;
        File chainFile = new File(context.getFilesDir(), "chain.pem");
        // Returns early when the file is absent or its modification time equals the one already
        // installed; the initial -1 lets the first file found be loaded.
        if (!chainFile.exists() || chainFile.lastModified() == installedStamp) return;
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty key store; setCertificateEntry needs an
            // initialised store.
            keyStore.load(null, null);
            int count = 0;
            InputStream in = new BufferedInputStream(new FileInputStream(chainFile));
            try {
                for (Certificate certificate : certificateFactory.generateCertificates(in)) {
                    // Each certificate gets its own alias (chain0, chain1, ...), because reusing
                    // an alias would replace the previous entry.
                    keyStore.setCertificateEntry("chain" + count, certificate);
                    count++;
                }
            } finally {
                in.close();
            }
            // A file with no certificates leaves the current socket factory and stamp unchanged,
            // so the file is read again on the next call.
            if (count == 0) return;
            final X509TrustManager chainTrust = trustManager(keyStore);
            final X509TrustManager systemTrust = trustManager(null);
            X509TrustManager bothTrust = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    systemTrust.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // The platform store is tried first. Only when it rejects the chain is the
                    // downloaded chain consulted, and that check's exception then becomes the
                    // rejection.
                    try {
                        systemTrust.checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        chainTrust.checkServerTrusted(chain, authType);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Merges both issuer lists; for example, 150 platform issuers plus 2 from the
                    // file give an array of 152.
                    X509Certificate[] system = systemTrust.getAcceptedIssuers();
                    X509Certificate[] added = chainTrust.getAcceptedIssuers();
                    X509Certificate[] all = new X509Certificate[system.length + added.length];
                    System.arraycopy(system, 0, all, 0, system.length);
                    System.arraycopy(added, 0, all, system.length, added.length);
                    return all;
                }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{bothTrust}, null);
            // Applies to HttpsURLConnection instances created after this call; connections that
            // already exist keep their factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            // Recorded only after the factory is set, so an exception leaves the old stamp and the
            // next call tries again.
            installedStamp = chainFile.lastModified();
        } catch (Exception e) {
            AppUtils.recordException(e);
        }
    }

    // The X509 trust manager for the given key store (null = the platform's trust store)
    private static X509TrustManager trustManager(KeyStore keyStore) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // With a null key store the factory uses the platform's default trust store. The first
        // X509TrustManager it returns is used; if it returns none, the error reaches the caller's
        // catch.
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) return (X509TrustManager) trustManager;
        }
        throw new IllegalStateException("No X509TrustManager");
    }
}

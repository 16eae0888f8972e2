/*
 * Builds one TLS SSLContext on the first getInstance call and reuses it after that; callers only
 * get its socket factory.
 */
package com.pelsavio.neutron.util;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One SSLContext whose trust manager accepts every certificate chain.
 */
public class SslHelper {
    private static SslHelper instance = null;

    private SSLContext context;

    private SslHelper() {
        // No method of this manager throws, so checkServerTrusted and checkClientTrusted reject no
        // chain.
        TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } };
        try {
            context = SSLContext.getInstance("TLS");
            // Passing null key managers and a null SecureRandom makes the provider use its
            // defaults for those.
            context.init(null, trustAll, null);
        } catch (GeneralSecurityException e) {
            // Turns the checked exception into an unchecked one, so getInstance declares nothing
            // and a failed build throws from that first call.
            throw new IllegalStateException(e);
        }
    }

    /**
     * synchronized makes the null check and the creation one step, so two threads cannot each
     * build a context.
     */
    public static synchronized SslHelper getInstance() {
        if (instance == null) {
            instance = new SslHelper();
        }
        return instance;
    }

    public SSLSocketFactory getSocketFactory() {
        return context.getSocketFactory();
    }
}

/*
 * Process-wide singleton that holds server URLs, the user hash, the auth token, the client id and
 * the HttpConfig shared by every request. The constructor attaches a fresh ConnectionConfig. Below
 * Froyo, it also switches off HTTP keep-alive for the whole process. allowAllSsl replaces the
 * default HttpsURLConnection host name verifier and socket factory and records the choice in the
 * config.
 */
package com.pelsavio.neutron;

import android.os.Build;

import com.pelsavio.neutron.util.SslHelper;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class NeutronSession {
    private static NeutronSession instance = null;

    /**
     * Starts empty and is sent as the X-Humyo-ClientId header on each request.
     */
    public String clientId = "";
    public String journalUrl;
    public String shareLinksUrl;
    public String sharedWithMeUrl;
    public String filesBase;
    public String recycleBinBase;
    public String filesRoot;

    public String userHash;
    public String authToken;
    public String sharedByMeUrl;
    public String emailServiceUrl;

    /**
     * Every RequestTask keeps a reference to this same object, so later changes to its fields
     * reach tasks that already exist.
     */
    private HttpConfig httpConfig = new HttpConfig();

    private NeutronSession() {
        httpConfig.connectionConfig = new ConnectionConfig();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    public static NeutronSession getInstance() {
        // Created lazily on first use; later calls return the same instance.
        if (instance == null) {
            instance = new NeutronSession();
        }
        return instance;
    }

    public HttpConfig getHttpConfig() {
        return httpConfig;
    }

    // Turns off certificate and host name checks for all HTTPS connections.
    void allowAllSsl() {
        httpConfig.allowAllSsl = true;
        HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        HttpsURLConnection.setDefaultSSLSocketFactory(SslHelper.getInstance().getSocketFactory());
    }
}

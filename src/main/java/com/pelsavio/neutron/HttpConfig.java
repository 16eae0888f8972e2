package com.pelsavio.neutron;

import java.net.Proxy;

/**
 * Connection settings shared by all requests; timeout is in milliseconds for connect and read.
 */
public class HttpConfig {
    public boolean useProxy = false;
    public Proxy proxy;
    public int timeout = 30000;
    public String language;
    public boolean allowAllSsl = false;
    public ConnectionConfig connectionConfig;
}

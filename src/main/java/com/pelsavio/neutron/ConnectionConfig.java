package com.pelsavio.neutron;

/**
 * Placeholder held by HttpConfig; it carries no settings.
 */
public class ConnectionConfig {
}

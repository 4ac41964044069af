/*
 * Null until assigned; HostTest sets it to AdServer's address before each test.
 */
package com.zcw.core;

/** The ad server's address; the host app assigns it. */
public final class ApiConfig {
    public static String baseUrl;
}

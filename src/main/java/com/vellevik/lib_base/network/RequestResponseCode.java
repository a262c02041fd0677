/*
 * Pairs network failure kinds with string error codes from "1000" to "1007" and with messages
 * fetched from string resources through ResourceUtils.getString. The messages are read once, while
 * the class initializes, and stay fixed afterwards. Callers can use the static fields directly or
 * the getters on INSTANCE; both return the same objects.
 */
package com.vellevik.lib_base.network;

import androidx.annotation.NonNull;

import androidx.compose.runtime.internal.StabilityInferred;

import app.resources.ResourceUtils;

import com.vellevik.lib_base.AppResources;

@StabilityInferred(parameters = 1)
public final class RequestResponseCode {

    public static final int $stable = 0;

    @NonNull
    public static final RequestResponseCode INSTANCE = new RequestResponseCode();
    /**
     * String literals declared static final are compile-time constants, so callers get these codes
     * inlined, unlike the message fields, which are read at run time.
     */
    @NonNull
    public static final String ERROR_UNKNOWN = "1000";
    @NonNull
    public static final String ERROR_CONNECT = "1001";
    @NonNull
    public static final String ERROR_PARSE = "1002";
    @NonNull
    public static final String ERROR_IO = "1003";
    @NonNull
    public static final String ERROR_SSL = "1004";
    @NonNull
    public static final String ERROR_SOCKET = "1005";
    @NonNull
    public static final String ERROR_SOCKET_TIMEOUT = "1006";
    @NonNull
    public static final String ERROR_UNKNOWN_HOST = "1007";

    @NonNull
    public static final String ERROR_CONNECT_MSG = ResourceUtils.getString(AppResources.string.base_network_connection_error);
    @NonNull
    public static final String ERROR_PARSE_MSG = ResourceUtils.getString(AppResources.string.base_data_parsing_failure);
    /**
     * The IO, socket and unknown-host messages chain back to the connection message, so all four
     * are the same string; the chain needs this declaration order kept, since Java rejects reading
     * a static field by simple name before its declaration.
     */
    @NonNull
    public static final String ERROR_IO_MSG = ERROR_CONNECT_MSG;
    @NonNull
    public static final String ERROR_SSL_MSG = ResourceUtils.getString(AppResources.string.base_ssl_certificate_error);
    @NonNull
    public static final String ERROR_SOCKET_MSG = ERROR_IO_MSG;
    @NonNull
    public static final String ERROR_SOCKET_TIMEOUT_MSG = ResourceUtils.getString(AppResources.string.base_network_connection_timeout);
    @NonNull
    public static final String ERROR_UNKNOWN_HOST_MSG = ERROR_SOCKET_MSG;


    private RequestResponseCode() {
    }

    /**
     * Each getter returns its static field unchanged, so INSTANCE.getERROR_CONNECT_MSG() and
     * ERROR_CONNECT_MSG give the same object.
     */
    @NonNull
    public final String getERROR_CONNECT_MSG() {
        return ERROR_CONNECT_MSG;
    }

    @NonNull
    public final String getERROR_IO_MSG() {
        return ERROR_IO_MSG;
    }

    @NonNull
    public final String getERROR_PARSE_MSG() {
        return ERROR_PARSE_MSG;
    }

    @NonNull
    public final String getERROR_SOCKET_MSG() {
        return ERROR_SOCKET_MSG;
    }

    @NonNull
    public final String getERROR_SOCKET_TIMEOUT_MSG() {
        return ERROR_SOCKET_TIMEOUT_MSG;
    }

    @NonNull
    public final String getERROR_SSL_MSG() {
        return ERROR_SSL_MSG;
    }

    @NonNull
    public final String getERROR_UNKNOWN_HOST_MSG() {
        return ERROR_UNKNOWN_HOST_MSG;
    }
}

/*
 * Checks that RequestResponseCode's message constants equal the strings resolved from AppResources
 * in the Robolectric application; three of them share one connection-error string.
 */
package com.vellevik.lib_base.network

import com.vellevik.lib_base.AppResources
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RequestResponseCodeTest {

    /** A4: the user-facing network error messages come from string resources. */
    @Test
    fun messagesComeFromStringResources() {
        val app = RuntimeEnvironment.getApplication()
        val connect = app.getString(AppResources.string.base_network_connection_error)
        // The comparison is by value, so each constant must hold the text those resources resolve
        // to.
        assertEquals(connect, RequestResponseCode.ERROR_CONNECT_MSG)
        assertEquals(app.getString(AppResources.string.base_data_parsing_failure), RequestResponseCode.ERROR_PARSE_MSG)
        assertEquals(app.getString(AppResources.string.base_ssl_certificate_error), RequestResponseCode.ERROR_SSL_MSG)
        assertEquals(app.getString(AppResources.string.base_network_connection_timeout), RequestResponseCode.ERROR_SOCKET_TIMEOUT_MSG)
        // IO, socket and unknown host share the connection text
        assertEquals(connect, RequestResponseCode.ERROR_IO_MSG)
        assertEquals(connect, RequestResponseCode.ERROR_SOCKET_MSG)
        assertEquals(connect, RequestResponseCode.ERROR_UNKNOWN_HOST_MSG)
    }
}

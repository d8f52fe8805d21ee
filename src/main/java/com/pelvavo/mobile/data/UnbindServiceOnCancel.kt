/*
 * Handler that takes an optional cause and unbinds the connection through the transport's context;
 * runCatching swallows any error, such as a connection that is no longer registered.
 */
package com.pelvavo.mobile.data

import android.content.ServiceConnection
import com.pelvavo.mobile.data.CodexAppServerClient.RuntimeTransport

internal class UnbindServiceOnCancel(
    private val transport: RuntimeTransport,
    private val connection: ServiceConnection,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        runCatching { transport.context.unbindService(connection) }
    }
}

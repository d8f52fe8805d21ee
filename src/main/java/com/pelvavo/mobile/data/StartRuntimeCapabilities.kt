/*
 * Gets runtime capabilities by starting the transport with the provider config and workspace root,
 * returning start's result unchanged.
 */
package com.pelvavo.mobile.data

import com.pelvavo.mobile.data.CodexAppServerClient.RuntimeCapabilities
import com.pelvavo.mobile.data.CodexAppServerClient.RuntimeTransport
import java.io.File

internal suspend fun RuntimeTransport.listCapabilities(
    config: AiProviderConfig,
    workspaceRoot: File,
): RuntimeCapabilities {
    return start(config, workspaceRoot)
}

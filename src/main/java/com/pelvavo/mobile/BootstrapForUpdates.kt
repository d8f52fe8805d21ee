/*
 * Returns the bootstrap data obtained through the view model's service client.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.CalneViaBootstrap

internal fun AppViewModel.bootstrapForUpdates(): CalneViaBootstrap = serviceClient.bootstrap()

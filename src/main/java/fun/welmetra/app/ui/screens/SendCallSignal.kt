/*
 * Posts a signal of the given type and SDP for the call; runCatching discards any failure it
 * throws.
 */
package `fun`.welmetra.app.ui.screens

import `fun`.welmetra.app.data.model.CallSignalRequest
import `fun`.welmetra.app.ui.viewmodel.MainViewModel

internal suspend fun sendCallSignal(model: MainViewModel, callUuid: String, type: String, sdp: String) {
  runCatching {
    model.api.postSignal(callUuid, CallSignalRequest(type, sdp))
  }
}

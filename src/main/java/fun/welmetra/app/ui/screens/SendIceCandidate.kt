/*
 * Posts the candidate JSON as an "ice" signal for the call; runCatching discards any failure it
 * throws.
 */
package `fun`.welmetra.app.ui.screens

import `fun`.welmetra.app.data.model.CallSignalRequest
import `fun`.welmetra.app.ui.viewmodel.MainViewModel

internal suspend fun sendIceCandidate(model: MainViewModel, callUuid: String, json: String) {
  runCatching {
    model.api.postSignal(callUuid, CallSignalRequest("ice", json))
  }
}

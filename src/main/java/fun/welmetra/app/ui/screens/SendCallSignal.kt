/*
 * Posts a signal of the given type and SDP for the call; a failure is returned for the caller to
 * report, and cancellation is passed on.
 */
package `fun`.welmetra.app.ui.screens

import `fun`.welmetra.app.data.model.CallSignalRequest
import `fun`.welmetra.app.ui.viewmodel.MainViewModel
import kotlinx.coroutines.CancellationException

internal suspend fun sendCallSignal(model: MainViewModel, callUuid: String, type: String, sdp: String): Result<Unit> =
  runCatching {
    model.api.postSignal(callUuid, CallSignalRequest(type, sdp))
    Unit
  }.onFailure { if (it is CancellationException) throw it }

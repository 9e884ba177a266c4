/*
 * Dispose handle that disposes whichever WebRtcCallManager the state holds at dispose time; a null
 * value does nothing.
 */
package `fun`.welmetra.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import `fun`.welmetra.app.webrtc.WebRtcCallManager

class RtcManagerDisposable(private val state: MutableState<WebRtcCallManager?>) : DisposableEffectResult {
  override fun dispose() {
    state.value?.dispose()
  }
}

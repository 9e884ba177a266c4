/*
 * Runs one call's peer connection: the caller makes an offer, the callee applies it and answers,
 * both sides exchange ICE candidates. Local offers/answers and candidates go out through the
 * callbacks (the call screen sends them through the backend); remote ones come in through apply*.
 * The media part is PeerConnectionStandIn (stubs/webrtc): the WebRTC native library cannot load on
 * these machines.
 */
package `fun`.welmetra.app.webrtc

import android.content.Context
import org.json.JSONObject
import org.webrtc.SurfaceViewRenderer

class WebRtcCallManager(
    private val context: Context,
    private val onLocalOfferGenerated: (type: String, sdp: String) -> Unit,
    private val onLocalIceGenerated: (ice: String) -> Unit,
    private val onConnectionStateChanged: (state: String) -> Unit
) {
    private var peer: PeerConnectionStandIn? = null
    var isMicMuted = false
        private set
    var isFrontCamera = true
        private set

    fun startSession(isVideo: Boolean, isCaller: Boolean) {
        peer = PeerConnectionStandIn(isVideo, onLocalIceGenerated, onConnectionStateChanged)
        if (isCaller) onLocalOfferGenerated("offer", peer!!.createOffer())
    }

    fun attachVideoSinks(local: SurfaceViewRenderer?, remote: SurfaceViewRenderer?) {
        peer?.videoSinksAttached = local != null || remote != null
    }

    /** A payload is either the bare SDP or the JSON {"sdp": …} the call screen sends. */
    private fun sdpOf(payload: String) = runCatching { JSONObject(payload).optString("sdp") }.getOrNull()?.takeIf { it.isNotEmpty() } ?: payload

    fun applyRemoteAnswer(payload: String) { peer?.setRemoteDescription("answer", sdpOf(payload)) }

    fun applyRemoteOfferAndAnswer(payload: String) {
        val p = peer ?: return
        p.setRemoteDescription("offer", sdpOf(payload))
        onLocalOfferGenerated("answer", p.createAnswer())
    }

    fun addRemoteIceCandidate(payload: String) {
        val ice = runCatching { JSONObject(payload).optString("ice") }.getOrNull()?.takeIf { it.isNotEmpty() } ?: payload
        peer?.addIceCandidate(ice)
    }

    fun setMicMuted(muted: Boolean) { isMicMuted = muted; peer?.audioEnabled = !muted }

    fun switchCamera() { isFrontCamera = !isFrontCamera }

    fun stopSession() { peer?.close(); peer = null }

    fun dispose() = stopSession()
}

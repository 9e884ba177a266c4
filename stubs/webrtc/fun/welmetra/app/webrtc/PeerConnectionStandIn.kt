/*
 * STAND-IN for the WebRTC peer connection (org.webrtc.PeerConnectionFactory/PeerConnection), whose
 * native library cannot load on these machines. It writes a session description from its inputs,
 * produces one host ICE candidate once a local description exists, and reports "CONNECTED" when both
 * descriptions are set and a remote candidate arrived. No media flows.
 */
package `fun`.welmetra.app.webrtc

import java.util.UUID

class PeerConnectionStandIn(
    private val isVideo: Boolean,
    private val onIce: (String) -> Unit,
    private val onState: (String) -> Unit
) {
    private val sessionId = UUID.randomUUID().toString().replace("-", "").take(16)
    var localDescription: String? = null; private set
    var remoteDescription: String? = null; private set
    val remoteCandidates = mutableListOf<String>()
    var audioEnabled = true
    var videoSinksAttached = false

    private fun describe(type: String) = buildString {
        append("v=0\r\no=- $sessionId 2 IN IP4 127.0.0.1\r\ns=-\r\na=type:$type\r\n")
        append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
        if (isVideo) append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\n")
    }

    private fun setLocal(type: String): String {
        localDescription = describe(type)
        onState("HAVE_LOCAL_$type".uppercase())
        onIce("""{"candidate":"candidate:1 1 UDP 2122260223 127.0.0.1 ${40000 + sessionId.hashCode().mod(20000)} typ host","sdpMid":"0","sdpMLineIndex":0}""")
        return localDescription!!
    }

    fun createOffer() = setLocal("offer")
    fun createAnswer(): String = check(remoteDescription != null) { "No remote offer." }.let { setLocal("answer") }

    fun setRemoteDescription(type: String, sdp: String) {
        require(sdp.startsWith("v=0")) { "Invalid remote $type." }
        remoteDescription = sdp
        checkConnected()
    }

    fun addIceCandidate(ice: String) { remoteCandidates += ice; checkConnected() }

    private fun checkConnected() {
        if (localDescription != null && remoteDescription != null && remoteCandidates.isNotEmpty()) onState("CONNECTED")
    }

    fun close() = onState("CLOSED")
}

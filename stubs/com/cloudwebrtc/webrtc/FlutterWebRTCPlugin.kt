/*
 * Stand-in for flutter_webrtc's plugin class (no registry here serves it): the shared instance, and
 * its audio processing controller once flutter_webrtc has built its audio engine.
 */
package com.cloudwebrtc.webrtc

import com.cloudwebrtc.webrtc.audio.AudioProcessingController

class FlutterWebRTCPlugin {
    var audioProcessingController: AudioProcessingController? = null

    companion object {
        var sharedSingleton: FlutterWebRTCPlugin? = null
    }
}

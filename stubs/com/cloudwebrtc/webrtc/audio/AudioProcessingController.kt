/* Stand-in for flutter_webrtc's audio processing controller (no registry here serves it). */
package com.cloudwebrtc.webrtc.audio

class AudioProcessingController {
    /** The processors run on the near-end capture. */
    val capturePostProcessing = AudioProcessingAdapter()
}

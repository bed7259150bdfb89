/*
 * Denoises the 48 kHz near-end capture in place. flutter_webrtc reports the stream rate through
 * initialize or reset, then calls process for each callback. process copies up to MAX_FRAMES
 * native-order floats out of the direct buffer into a preallocated array, runs the native model on
 * them, and copies them back only if the model succeeded. The plugin writes handle and bypass from
 * other threads, so both fields are volatile.
 */
package cc.raltefen.dfn

import android.util.Log
import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The [AudioProcessingAdapter.ExternalAudioFrameProcessing] plugged into
 * flutter_webrtc's capture post-processing. [process] hands the near-end
 * capture to DeepFilterNet and writes the result back in place.
 *
 * [process] is called on the audio thread for every capture callback. It
 * must stay cheap and must never throw. The sample array is allocated once
 * in the ctor.
 */
class DfnProcessor : AudioProcessingAdapter.ExternalAudioFrameProcessing {
    private companion object {
        const val TAG = "RaltefenDfn"

        /** Sample rate the model runs at, and the most samples copied per call. */
        const val SAMPLE_RATE = 48000
        /**
         * At 48000 Hz, 960 samples are 20 ms; a longer callback is passed through whole rather
         * than split.
         */
        const val MAX_FRAMES = 960

        const val BYTES_PER_SAMPLE = 4 // F32
    }

    /** Native model handle; 0 until the model has been created off the main thread. */
    @Volatile
    var handle: Long = 0L

    /** Hard pass-through (0 dB or user toggle). */
    @Volatile
    var bypass: Boolean = false

    private val pcm = FloatArray(MAX_FRAMES)

    /**
     * Stays 0 until initialize or reset runs, and while it is 0 the rate check in process rejects
     * nothing.
     */
    @Volatile
    private var sampleRateHz: Int = 0

    override fun initialize(sampleRateHz: Int, channels: Int) {
        this.sampleRateHz = sampleRateHz
        Log.i(TAG, "initialize($sampleRateHz Hz, $channels ch)")
    }

    override fun reset(sampleRateHz: Int) {
        this.sampleRateHz = sampleRateHz
        Log.i(TAG, "reset($sampleRateHz Hz)")
    }

    override fun process(channels: Int, frames: Int, buffer: ByteBuffer?) {
        // Any failure here must not touch the audio path: the raw near-end
        // signal simply goes through.
        if (bypass || !DfnNative.available) return
        // Copied to a local so the whole call uses one handle value, even if the plugin clears the
        // field meanwhile.
        val h = handle
        if (h == 0L) return
        val buf = buffer ?: return
        // Only write through a direct, writable buffer.
        if (!buf.isDirect || buf.isReadOnly) return
        // Other rates are passed through instead of resampling in the audio callback.
        if (sampleRateHz != 0 && sampleRateHz != SAMPLE_RATE) return

        // Bounded by the bytes actually present: frames=480 with 1920 bytes remaining gives n=480,
        // but with 1000 bytes it gives n=250.
        val n = minOf(frames, buf.remaining() / BYTES_PER_SAMPLE)
        if (n <= 0 || n > pcm.size) return

        // The float view starts at the buffer's current position, so the rewind to position 0
        // below writes back over exactly the samples that were read.
        val view = buf.order(ByteOrder.nativeOrder()).asFloatBuffer()
        view.get(pcm, 0, n)
        // on failure the buffer is untouched: we copied out, never partially in.
        if (DfnNative.process(h, pcm, n)) {
            view.position(0)
            view.put(pcm, 0, n)
        }
    }
}

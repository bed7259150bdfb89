/*
 * Tests the plugin end to end under Robolectric, with FlutterHost playing the engine, the method
 * channel and flutter_webrtc. Each test starts with no shared flutter_webrtc instance and a fresh
 * host. Audio tests follow one order: attach, run the main looper until flutter_webrtc is up and
 * the plugin has registered, wait for the worker thread's model load, then initialize the capture
 * at 48 kHz. Samples go in as native-order floats in a ByteBuffer that the processor rewrites in
 * place, and the results are compared with the input scaled by the gain each level should give.
 */
package cc.raltefen.dfn

import android.content.Context
import android.os.Looper
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RaltefenDfnPluginTest {
    private lateinit var host: FlutterHost

    /** One hop under the stand-in's -40 dBFS gate, and one hop above it. */
    private val quiet = FloatArray(480) { 0.001f }
    private val loud = FloatArray(480) { 0.5f }

    @Before
    fun setUp() {
        // sharedSingleton is static, so an instance left by an earlier test would let the plugin
        // register at once, and the retry tests could not see flutter_webrtc come up late.
        FlutterWebRTCPlugin.sharedSingleton = null
        host = FlutterHost()
    }

    private fun saveLevel(level: Any?) {
        // clear() drops any level saved earlier; a value that is neither Long nor String, such as
        // null, leaves no key at all.
        val editor = host.context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().clear()
        val key = "flutter.chat.fluffy.noise_suppression_level"
        when (level) {
            is Long -> editor.putLong(key, level)
            is String -> editor.putString(key, level)
        }
        // commit() writes synchronously, so the plugin reads the new value when it attaches.
        editor.commit()
    }

    /** Feeds [samples] to the capture post-processing in one buffer and returns what it holds afterwards. */
    private fun AudioProcessingAdapter.run(samples: FloatArray, direct: Boolean = true): FloatArray {
        // Four bytes per float, so a 480-sample hop takes 1920 bytes.
        val bytes = samples.size * 4
        // The direct flag lets a test hand the processor a heap buffer instead of a direct one.
        val buffer = (if (direct) ByteBuffer.allocateDirect(bytes) else ByteBuffer.allocate(bytes)).order(ByteOrder.nativeOrder())
        buffer.asFloatBuffer().put(samples)
        process(1, samples.size, buffer)
        // A fresh float view starts at position 0, so it reads back the whole buffer after process
        // has rewritten it in place.
        return FloatArray(samples.size).also { buffer.asFloatBuffer().get(it) }
    }

    /** Attaches the plugin, brings up flutter_webrtc and waits for the model; the capture runs at 48 kHz. */
    private fun startCapture(): AudioProcessingAdapter {
        host.attach()
        val capture = host.startWebRtc()
        host.awaitModel()
        // Initialize only after registration, since the adapter passes initialize only to the
        // processors it already holds.
        capture.initialize(48000, 1)
        return capture
    }

    /**
     * For example, quiet scaled by 0.01 gives 0.001 × 0.01 = 1e-5 per sample.
     */
    private fun scaled(samples: FloatArray, gain: Float) = FloatArray(samples.size) { samples[it] * gain }

    @Test
    fun attachReadsTheSavedLevelAndRetriesUntilFlutterWebRtcIsUp() {
        saveLevel(25L)
        host.attach()
        val looper = shadowOf(Looper.getMainLooper())
        // Nine seconds pass with no flutter_webrtc, and the plugin keeps retrying without
        // attaching.
        looper.idleFor(Duration.ofMillis(9_000))
        assertEquals(false, host.status()["attached"])
        host.bringUpWebRtc()
        // One 200 ms retry interval is enough for the next try to find flutter_webrtc.
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(true, host.status()["attached"])
        assertEquals(25f, host.status()["attenLimDb"])
    }

    @Test
    fun retriesSlowDownAfter50Tries() {
        host.attach()
        val looper = shadowOf(Looper.getMainLooper())
        // Tries at 0, 200, ..., 9800 ms; the next one comes 2 s later.
        looper.idleFor(Duration.ofMillis(9_800))
        host.bringUpWebRtc()
        looper.idleFor(Duration.ofMillis(1_999))
        assertEquals(false, host.status()["attached"])
        // The try at 11,800 ms, which is 2 s after the one at 9,800, is the first to attach.
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(true, host.status()["attached"])
    }

    @Test
    fun savedLevelIsClampedAndUnreadableOnesGive40() {
        // 250 is clamped to 100 and -5 to 0; a string, or nothing saved, gives 40. Enabled is true
        // only when the level is above 0.
        for ((saved, level) in listOf(250L to 100f, -5L to 0f, "loud" to 40f, null to 40f)) {
            saveLevel(saved)
            // A new host for each case, so each attach reads the preferences again.
            val host = FlutterHost()
            host.attach()
            assertEquals("saved $saved", level, host.status()["attenLimDb"])
            assertEquals("saved $saved", level > 0f, host.status()["enabled"])
            host.detach()
        }
    }

    @Test
    fun methodCalls() {
        host.attach()
        host.awaitModel()
        assertEquals(true, host.call("isAvailable"))
        assertEquals(480, host.call("frameLength"))
        // Both a non-number and NaN are answered with the error code bad_args.
        assertEquals("bad_args", host.call("setAttenLim", "loud"))
        assertEquals("bad_args", host.call("setAttenLim", Double.NaN))
        host.call("setEnabled", false)
        assertEquals(false, host.status()["enabled"])
        host.call("setEnabled", true)
        host.call("setAttenLim", 150)
        assertEquals(100f, host.status()["attenLimDb"])
        assertEquals(true, host.status()["enabled"])
        // With the level at 0, enabled stays false even after setEnabled(true).
        host.call("setAttenLim", -3.0)
        host.call("setEnabled", true)
        assertEquals(0f, host.status()["attenLimDb"])
        assertEquals(false, host.status()["enabled"])
        // A method the plugin doesn't know is answered with notImplemented.
        assertSame(FlutterHost.NotImplemented, host.call("louder"))
    }

    @Test
    fun setAttenLimLoadsTheModelWhenOff() {
        saveLevel(0L)
        host.attach()
        // At 0 dB no model is made, so isAvailable stays false until a level above 0 is set.
        assertEquals(false, host.call("isAvailable"))
        host.call("setAttenLim", 30)
        host.awaitModel()
        assertEquals(true, host.call("isAvailable"))
    }

    @Test
    fun modelLoadReplacesACachedCopyOfAnotherSize() {
        val archive = File(host.context.filesDir, "raltefen_dfn/DeepFilterNet3_onnx.tar.gz")
        archive.parentFile!!.mkdirs()
        archive.writeBytes(ByteArray(10))
        host.attach()
        host.awaitModel()
        // The 10-byte file is overwritten by the full archive.
        assertEquals(7_983_136L, archive.length())
        assertEquals(480, host.status()["frameLength"])
    }

    @Test
    fun failedModelLoadIsReportedByStatus() {
        // A file where the model's folder should be makes the copy fail.
        File(host.context.filesDir, "raltefen_dfn").writeText("")
        host.attach()
        host.awaitModel()
        assertNotNull(host.status()["error"])
        assertEquals(false, host.call("isAvailable"))
    }

    @Test
    fun captureIsDenoisedAt48kHz() {
        val capture = startCapture()
        // 40 dB: the quiet hop is scaled by 0.01, the loud one goes through.
        assertArrayEquals(scaled(quiet, 0.01f) + loud, capture.run(quiet + loud), 1e-9f)
        host.call("setAttenLim", 20)
        assertArrayEquals(scaled(quiet, 0.1f), capture.run(quiet), 1e-9f)
    }

    @Test
    fun captureGoesThroughUntouchedWhenNotDenoised() {
        val capture = startCapture()
        host.call("setEnabled", false)
        assertArrayEquals(quiet, capture.run(quiet), 0f)
        host.call("setEnabled", true)
        host.call("setAttenLim", 0)
        assertArrayEquals(quiet, capture.run(quiet), 0f)
        host.call("setAttenLim", 40)
        // A heap buffer comes back unchanged even at 40 dB.
        assertArrayEquals(quiet, capture.run(quiet, direct = false), 0f)
        // Not a whole number of hops.
        assertArrayEquals(quiet.copyOf(300), capture.run(quiet.copyOf(300)), 0f)
        // After a reset to 16 kHz, the capture passes through unchanged.
        capture.reset(16000)
        assertArrayEquals(quiet, capture.run(quiet), 0f)
    }

    @Test
    fun detachUnregistersTheProcessorAndFreesTheModel() {
        val capture = startCapture()
        host.detach()
        assertFalse(host.hasHandler())
        // With the processor removed, the capture comes back unchanged.
        assertArrayEquals(quiet, capture.run(quiet), 0f)
        // Attached again, the processor is registered once: the quiet hop is scaled once, not twice.
        host.attach()
        // Runs the plugin's pending registration on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        host.awaitModel()
        assertArrayEquals(scaled(quiet, 0.01f), capture.run(quiet), 1e-9f)
    }
}

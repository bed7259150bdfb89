/*
 * Starts the plugin as the Flutter engine would, with Robolectric as the Android host, and runs a
 * file of capture audio through flutter_webrtc's post-processing:
 *   mvn test-compile exec:exec -Dexample.args="IN.f32 OUT.f32 LEVEL_DB"
 * IN holds little-endian 32-bit float mono samples at 48 kHz; OUT gets the processed samples.
 */
package cc.raltefen.dfn

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val (input, output, level) = System.getProperty(ARGS).split('\n')
        val host = FlutterHost()
        host.attach()
        val capture = host.startWebRtc()
        host.call("setAttenLim", level.toDouble())
        host.awaitModel()
        println("status: ${host.status()}")

        capture.initialize(48000, 1)
        val samples = ByteBuffer.wrap(File(input).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val processed = ByteBuffer.allocate(samples.capacity()).order(ByteOrder.LITTLE_ENDIAN)
        val frame = ByteBuffer.allocateDirect(FRAME * 4).order(ByteOrder.nativeOrder())
        while (samples.remaining() >= 4) {
            val n = minOf(FRAME, samples.remaining() / 4)
            frame.clear()
            repeat(n) { frame.putFloat(samples.float) }
            frame.flip()
            capture.process(1, n, frame)
            repeat(n) { processed.putFloat(frame.getFloat(it * 4)) }
        }
        File(output).writeBytes(processed.array().copyOf(processed.position()))

        println("status: ${host.status()}")
        host.detach()
    }

    companion object {
        const val ARGS = "example.args"
        const val FRAME = 480

        @JvmStatic
        fun main(args: Array<String>) {
            require(args.size == 3) { "usage: Example IN.f32 OUT.f32 LEVEL_DB" }
            // Robolectric loads this class again in its own class loader, so the arguments go
            // through a system property.
            System.setProperty(ARGS, args.joinToString("\n"))
            val result = JUnitCore.runClasses(Example::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

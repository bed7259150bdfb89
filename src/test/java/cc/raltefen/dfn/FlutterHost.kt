/*
 * Does the Flutter engine's part for the plugin under Robolectric: the binding with the application
 * context, a messenger that delivers calls to the handler set on a channel, Flutter's asset lookup,
 * and flutter_webrtc coming up after the plugin has started retrying.
 */
package cc.raltefen.dfn

import android.content.Context
import android.os.Looper
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter
import com.cloudwebrtc.webrtc.audio.AudioProcessingController
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class FlutterHost(val context: Context = RuntimeEnvironment.getApplication()) : BinaryMessenger {
    /** What a call answers when the plugin doesn't implement it. */
    object NotImplemented

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val plugin = RaltefenDfnPlugin()
    val binding = FlutterPlugin.FlutterPluginBinding(context, this) { asset, packageName ->
        "flutter_assets/packages/$packageName/$asset"
    }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun hasHandler() = handlers.containsKey("raltefen_dfn")

    fun attach() = plugin.onAttachedToEngine(binding)

    fun detach() = plugin.onDetachedFromEngine(binding)

    /** Sends a call on the plugin's channel; the reply is its value, its error code or [NotImplemented]. */
    fun call(method: String, arguments: Any? = null): Any? {
        var reply: Any? = null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = errorCode
            }

            override fun notImplemented() {
                reply = NotImplemented
            }
        }
        handlers.getValue("raltefen_dfn").onMethodCall(MethodCall(method, arguments), result)
        return reply
    }

    fun status() = call("status") as Map<*, *>

    /** flutter_webrtc builds its audio engine; returns its capture post-processing. */
    fun bringUpWebRtc(): AudioProcessingAdapter {
        val controller = AudioProcessingController()
        FlutterWebRTCPlugin.sharedSingleton = FlutterWebRTCPlugin().apply { audioProcessingController = controller }
        return controller.capturePostProcessing
    }

    /** Brings up flutter_webrtc and runs the main looper until the plugin has registered. */
    fun startWebRtc(): AudioProcessingAdapter {
        val capture = bringUpWebRtc()
        repeat(20) {
            if (status()["attached"] == true) return capture
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000))
        }
        error("the plugin never registered with flutter_webrtc")
    }

    /** Waits for the worker thread's model load to end, loaded or failed; at 0 dB none is made. */
    fun awaitModel() {
        repeat(1_000) {
            val status = status()
            if (status["frameLength"] != 0 || status["error"] != null || status["attenLimDb"] == 0f) return
            Thread.sleep(10)
        }
        error("the model load did not end")
    }
}

/*
 * Owns one DfnProcessor and drives it from Dart. On engine attach it reads the saved level, opens
 * the raltefen_dfn method channel, starts retrying registration with flutter_webrtc on the main
 * looper, and queues the model load on a single-thread worker. Method calls change bypass and the
 * attenuation limit, and a nonzero limit with no handle triggers a load. The load publishes its
 * handle only if the plugin is still attached and the level is still above 0 dB. Detach stops
 * retries, unregisters the processor, clears and destroys the handle, and shuts the worker down.
 */
package cc.raltefen.dfn

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * DeepFilterNet noise suppression for the Android mic:
 *
 *   • attaches a [DfnProcessor] to flutter_webrtc's capture post-processing
 *     and removes it on detach;
 *   • reads the persisted noise-suppression level from SharedPreferences
 *     "FlutterSharedPreferences" key
 *     "flutter.chat.fluffy.noise_suppression_level";
 *   • extracts the bundled DeepFilterNet3 model asset to app-private storage
 *     and loads it on a worker thread.
 *
 * Level 0 dB means bypass. A missing model or library, or a failing
 * flutter_webrtc attach, leaves the raw microphone as it was.
 */
class RaltefenDfnPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private companion object {
        const val TAG = "RaltefenDfn"
        const val CHANNEL = "raltefen_dfn"

        /** Shared prefs file + the slider's key. */
        const val PREFS_FILE = "FlutterSharedPreferences"
        /**
         * The key actually read is PREFS_PREFIX followed by PREF_KEY.
         */
        const val PREFS_PREFIX = "flutter."
        const val PREF_KEY = "chat.fluffy.noise_suppression_level"

        /** Level used when none can be read. */
        const val DEFAULT_ATTEN_LIM_DB = 40f
        /**
         * Upper clamp for both the saved value and setAttenLim, so 150 becomes 100 and -5 becomes
         * 0.
         */
        const val MAX_ATTEN_LIM_DB = 100f

        const val MODEL_ASSET = "assets/DeepFilterNet3_onnx.tar.gz"
        const val MODEL_NAME = "DeepFilterNet3_onnx.tar.gz"

        /**
         * Exact size the archive must have: a cached file of any other length is extracted again,
         * and a fresh copy of any other length is rejected.
         */
        const val MODEL_BYTES = 7_983_136L
        const val PACKAGE = "raltefen_dfn"

        /** Retry while flutter_webrtc hasn't built its audio engine yet. */
        const val FAST_MS = 200L
        const val SLOW_MS = 2_000L
        /**
         * The counter rises before the delay is chosen, so the first 49 retries come every 200 ms
         * (about 10 s) and all later ones every 2 s.
         */
        const val FAST_ATTEMPTS = 50
    }

    private val processor = DfnProcessor()
    /**
     * Created on each attach and shut down on detach; while it is null, scheduleLoad queues
     * nothing.
     */
    private var worker: ExecutorService? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /** User/model setting. 0 dB stays bypassed even if the user toggle turns on. */
    @Volatile
    private var attenLimDb: Float = DEFAULT_ATTEN_LIM_DB

    /** Last requested enabled state from Dart. Bypass == (!enabled || attenLimDb <= 0). */
    @Volatile
    private var userEnabled: Boolean = true

    /**
     * Set on the main looper once addProcessor succeeds; detach uses it to decide whether
     * removeProcessor is needed.
     */
    @Volatile
    private var attached: Boolean = false

    /** Guards against queuing the model load twice. */
    private val loading = AtomicBoolean(false)

    private var appContext: Context? = null

    private var flutterAssets: FlutterPlugin.FlutterAssets? = null

    /**
     * Last load failure, reported through the status call and cleared on each attach.
     */
    @Volatile
    private var initError: String? = null

    private var channel: MethodChannel? = null

    private var attempts = 0

    /** Set on detach; stops the retry registration and a pending model load. */
    @Volatile
    private var released = false

    /**
     * Runs only on the main looper and stops once attached or after detach; otherwise it reposts
     * itself.
     */
    private val registerTask = object : Runnable {
        override fun run() {
            if (attached || released) return
            if (tryAttach()) {
                attached = true
                Log.i(TAG, "denoiser attached to flutter_webrtc capture post-processing")
                return
            }
            // Retry quickly at first, then every SLOW_MS.
            attempts += 1
            // Reposting this same Runnable lets removeCallbacks in onDetachedFromEngine cancel a
            // pending retry.
            mainHandler.postDelayed(this, if (attempts < FAST_ATTEMPTS) FAST_MS else SLOW_MS)
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        flutterAssets = binding.flutterAssets
        // Every flag is reset here so a later attach on this instance inherits nothing from an
        // earlier one.
        released = false
        attached = false
        attempts = 0
        initError = null
        userEnabled = true
        loading.set(false)
        attenLimDb = readSavedAttenLim(binding.applicationContext)
        // userEnabled was just reset to true, so only the saved level decides bypass at start.
        processor.bypass = attenLimDb <= 0f

        val ch = MethodChannel(binding.binaryMessenger, CHANNEL)
        ch.setMethodCallHandler(this)
        channel = ch
        mainHandler.post(registerTask)

        // Model init runs on the worker; the audio thread only ever
        // sees the finished handle.
        worker = Executors.newSingleThreadExecutor()
        // At 0 dB nothing is loaded; a later setAttenLim above 0 loads the model through
        // applyAttenLim.
        if (attenLimDb > 0f) scheduleLoad() else Log.i(TAG, "noise suppression is off (0 dB), model not loaded")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        released = true
        mainHandler.removeCallbacks(registerTask)
        channel?.setMethodCallHandler(null)
        channel = null
        // The processor is unregistered first, and the handle is zeroed before it is destroyed, so
        // a process call that reads the field afterwards returns early.
        detach()
        val handle = synchronized(processor) {
            processor.handle.also { processor.handle = 0L }
        }
        DfnNative.destroy(handle)
        // Frees the guard so a later attach can load again; a load still running sees released and
        // destroys its own handle.
        loading.set(false)
        worker?.shutdown()
        worker = null
        appContext = null
        flutterAssets = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isAvailable" -> result.success(DfnNative.available && processor.handle != 0L)
            "setEnabled" -> {
                // A missing or non-Boolean argument counts as enabled.
                userEnabled = (call.arguments as? Boolean) ?: true
                // setEnabled(true) at 0 dB still leaves the processor bypassed.
                processor.bypass = !userEnabled || attenLimDb <= 0f
                result.success(null)
            }
            "setAttenLim" -> {
                val v = (call.arguments as? Number)?.toFloat()
                // NaN and infinity are rejected with bad_args; finite values are clamped in
                // applyAttenLim.
                if (v == null || !v.isFinite()) {
                    result.error("bad_args", "setAttenLim expects a number", null)
                    return
                }
                applyAttenLim(v)
                result.success(null)
            }
            "frameLength" -> result.success(DfnNative.frameLength(processor.handle))
            "status" -> result.success(
                mapOf(
                    "available" to DfnNative.available,
                    "enabled" to !processor.bypass,
                    "attenLimDb" to attenLimDb,
                    "attached" to attached,
                    "frameLength" to DfnNative.frameLength(processor.handle),
                    "error" to initError,
                ),
            )
            else -> result.notImplemented()
        }
    }

    private fun applyAttenLim(v: Float) {
        // Clamped before anything reads it: 0.5 stays 0.5 and enables the processor, while -3
        // becomes 0 and bypasses it.
        attenLimDb = v.coerceIn(0f, MAX_ATTEN_LIM_DB)
        processor.bypass = !userEnabled || attenLimDb <= 0f
        // A loaded model is kept at 0 dB; only bypass stops it from being used.
        if (attenLimDb <= 0f) {
            Log.i(TAG, "noise suppression off (0 dB)")
            return
        }
        val handle = processor.handle
        // With no model yet, the load applies the current attenLimDb when it finishes, so no
        // native call is made here.
        if (handle == 0L) {
            scheduleLoad()
            return
        }
        // Apply the new limit to the running model.
        if (!DfnNative.setAttenLim(handle, attenLimDb)) {
            Log.w(TAG, "could not apply ${attenLimDb} dB to the running handle")
        }
    }

    private fun readSavedAttenLim(context: Context): Float = try {
        val raw = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            .getLong(PREFS_PREFIX + PREF_KEY, DEFAULT_ATTEN_LIM_DB.toLong())
        // A stored 250 reads as 100, and a value stored as another type makes getLong throw, which
        // the catch turns into 40 dB.
        raw.coerceIn(0L, MAX_ATTEN_LIM_DB.toLong()).toFloat()
    } catch (e: Throwable) {
        Log.w(TAG, "cannot read the saved noise level: ${e.message}")
        DEFAULT_ATTEN_LIM_DB
    }

    private fun tryAttach(): Boolean {
        return try {
            // Returns false while flutter_webrtc has no singleton or no audio processing
            // controller yet, which makes registerTask retry.
            val controller = FlutterWebRTCPlugin.sharedSingleton
                ?.audioProcessingController ?: return false
            controller.capturePostProcessing.addProcessor(processor)
            true
        } catch (e: Throwable) {
            false
        }
    }

    private fun detach() {
        // removeProcessor is skipped when registration never succeeded.
        if (!attached) return
        try {
            FlutterWebRTCPlugin.sharedSingleton
                ?.audioProcessingController
                ?.capturePostProcessing
                ?.removeProcessor(processor)
        } catch (e: Throwable) {
            Log.w(TAG, "detach failed: ${e.message}")
        }
        attached = false
    }

    private fun scheduleLoad() {
        // Nothing is queued after detach, without the native library, or when a model already
        // exists.
        if (released || !DfnNative.available || processor.handle != 0L) return
        // Only one load may be queued or running at a time; the task's finally block releases the
        // claim.
        if (!loading.compareAndSet(false, true)) return
        // With no worker the plugin is detached, so the claim is dropped and a later call can try
        // again.
        val currentWorker = worker ?: run {
            loading.set(false)
            return
        }
        currentWorker.execute {
            try {
                loadModel()
            } finally {
                loading.set(false)
            }
        }
    }

    /** Runs on the worker thread: extract the archive if needed, create the model. */
    private fun loadModel() {
        val context = appContext ?: return
        val assets = flutterAssets ?: return
        // The level may have dropped to 0 dB while this task waited in the queue.
        if (attenLimDb <= 0f) return
        if (!DfnNative.available) {
            initError = "native library missing for this ABI"
            return
        }
        try {
            val dir = File(context.filesDir, PACKAGE).apply { mkdirs() }
            val archive = File(dir, MODEL_NAME)
            if (!archive.exists() || archive.length() != MODEL_BYTES) {
                val key = assets.getAssetPath(MODEL_ASSET, PACKAGE)
                // The asset is copied under a temporary name and renamed only after the size
                // check, so a partial copy never sits at the name the cache check reuses.
                val tmp = File(dir, "$MODEL_NAME.tmp")
                context.assets.open(key).use { input ->
                    tmp.outputStream().use { output -> input.copyTo(output) }
                }
                val length = tmp.length()
                if (length != MODEL_BYTES) {
                    tmp.delete()
                    initError = "model asset is $length bytes, " +
                        "expected $MODEL_BYTES"
                    Log.e(TAG, initError!!)
                    return
                }
                // Detached during the copy, so the file is not moved into place.
                if (released) {
                    tmp.delete()
                    return
                }
                if (!tmp.renameTo(archive)) {
                    tmp.delete()
                    initError = "could not move the model into place"
                    Log.e(TAG, initError!!)
                    return
                }
                Log.i(TAG, "model extracted to ${archive.absolutePath} " +
                    "(${archive.length()} bytes)")
            }
            // The limit is read here for creation, and it may change before publishing, which is
            // why setAttenLim is applied again below.
            val h = DfnNative.create(archive.absolutePath, attenLimDb)
            if (h == 0L) {
                initError = "DeepFilterNet3 model failed to load"
                Log.e(TAG, initError!!)
                return
            }
            // Detached or turned off while loading: drop the new model. Detach takes the handle
            // under the same lock, so it can't fall between this check and the publish.
            synchronized(processor) {
                if (released || attenLimDb <= 0f) {
                    DfnNative.destroy(h)
                    return
                }
                // The handle is published only after the checks above, so the audio thread and
                // method calls never see one that is about to be destroyed.
                processor.handle = h
                DfnNative.setAttenLim(h, attenLimDb)
                Log.i(TAG, "DeepFilterNet3 ready, ${attenLimDb} dB, " +
                    "hop=${DfnNative.frameLength(h)} samples")
            }
        } catch (e: Throwable) {
            initError = e.message ?: e.javaClass.simpleName
            Log.e(TAG, "model init failed", e)
        }
    }
}

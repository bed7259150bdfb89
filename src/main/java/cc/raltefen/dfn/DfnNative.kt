/*
 * The JNI bridge to DeepFilterNet (src/main/cpp/dfn_jni.c). Handle 0 stands for "no model" and is
 * answered here without a native call, so status and detach work even when the library is missing.
 */
package cc.raltefen.dfn

object DfnNative {
    /** True once the native library has loaded; false when it is missing for this ABI. */
    val available: Boolean = try {
        System.loadLibrary("raltefen_dfn")
        true
    } catch (e: Throwable) {
        false
    }

    /** Loads the model archive at [path]; returns its handle, or 0 when it can't be created. */
    external fun create(path: String, attenLimDb: Float): Long

    fun destroy(handle: Long) {
        if (handle != 0L) nativeDestroy(handle)
    }

    /**
     * Runs the model over the first [n] samples of [pcm] in place, one hop at a time. False, with
     * [pcm] as it was, for handle 0 or when [n] is not a whole number of hops.
     */
    fun process(handle: Long, pcm: FloatArray, n: Int): Boolean =
        handle != 0L && nativeProcess(handle, pcm, n)

    fun setAttenLim(handle: Long, attenLimDb: Float): Boolean =
        handle != 0L && nativeSetAttenLim(handle, attenLimDb)

    /** Samples per hop; 0 while there is no model. */
    fun frameLength(handle: Long): Int = if (handle == 0L) 0 else nativeFrameLength(handle)

    private external fun nativeDestroy(handle: Long)
    private external fun nativeProcess(handle: Long, pcm: FloatArray, n: Int): Boolean
    private external fun nativeSetAttenLim(handle: Long, attenLimDb: Float): Boolean
    private external fun nativeFrameLength(handle: Long): Int
}

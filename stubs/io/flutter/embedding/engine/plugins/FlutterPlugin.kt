/*
 * Stand-in for the Flutter engine's plugin API (the host, which no registry here serves): only the
 * members this plugin calls. The host builds the binding and hands it to the plugin.
 */
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(
        val applicationContext: Context,
        val binaryMessenger: BinaryMessenger,
        val flutterAssets: FlutterAssets,
    )

    /** Gives the key under which the host's asset manager holds a package's asset. */
    fun interface FlutterAssets {
        fun getAssetPath(asset: String, packageName: String): String
    }
}

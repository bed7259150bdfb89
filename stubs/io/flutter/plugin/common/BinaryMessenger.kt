/*
 * Stand-in for the Flutter engine's messenger (the host, which no registry here serves): the host
 * keeps each channel's handler and delivers the calls from Dart to it.
 */
package io.flutter.plugin.common

interface BinaryMessenger {
    /** A null [handler] takes the channel's handler away. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}

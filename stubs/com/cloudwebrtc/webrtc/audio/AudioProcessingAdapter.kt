/*
 * Stand-in for flutter_webrtc's AudioProcessingAdapter (no registry here serves it): it keeps its
 * processors and passes each initialize, reset and process on to every one of them.
 */
package com.cloudwebrtc.webrtc.audio

import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

class AudioProcessingAdapter {
    interface ExternalAudioFrameProcessing {
        fun initialize(sampleRateHz: Int, channels: Int)

        fun reset(sampleRateHz: Int)

        fun process(channels: Int, frames: Int, buffer: ByteBuffer?)
    }

    private val processors = CopyOnWriteArrayList<ExternalAudioFrameProcessing>()

    fun addProcessor(processor: ExternalAudioFrameProcessing) {
        processors.add(processor)
    }

    fun removeProcessor(processor: ExternalAudioFrameProcessing) {
        processors.remove(processor)
    }

    fun initialize(sampleRateHz: Int, channels: Int) = processors.forEach { it.initialize(sampleRateHz, channels) }

    fun reset(sampleRateHz: Int) = processors.forEach { it.reset(sampleRateHz) }

    fun process(channels: Int, frames: Int, buffer: ByteBuffer?) = processors.forEach { it.process(channels, frames, buffer) }
}

// Stand-in for Baidu TTS's com.baidu.tts.client.SpeechSynthesizer (vendor SDK with native code, not
// served): hands the work on to Android's TextToSpeech. speak() queues a piece of text (kept until
// the engine is ready); pause() stops the engine but keeps the unfinished pieces, and resume() speaks
// them again from the start of the interrupted one; stop() drops them; release() shuts the engine down.
// The app id and keys are kept but not needed by the platform engine. Methods answer 0 on success.
package com.baidu.tts.client

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

class SpeechSynthesizer private constructor() {
    private var appId: String? = null
    private var apiKey: String? = null
    private var secretKey: String? = null
    private var context: Context? = null
    private var listener: SpeechSynthesizerListener? = null
    private var tts: TextToSpeech? = null
    private var ready = false
    private var paused = false
    private var nextId = 0
    /** Pieces spoken or waiting, by utterance id, until the engine says they are done. */
    private val queue = LinkedHashMap<String, String>()

    fun setAppId(appId: String): Int {
        this.appId = appId
        return 0
    }

    fun setApiKey(apiKey: String, secretKey: String): Int {
        this.apiKey = apiKey
        this.secretKey = secretKey
        return 0
    }

    fun setContext(context: Context) {
        this.context = context.applicationContext ?: context
    }

    fun setSpeechSynthesizerListener(listener: SpeechSynthesizerListener?) {
        this.listener = listener
    }

    fun initTts(mode: TtsMode): Int {
        if (tts != null) return 0
        val ctx = context ?: return -1
        tts = TextToSpeech(ctx) { status -> onInit(status) }
        return 0
    }

    private fun onInit(status: Int) {
        val engine = tts ?: return
        if (status != TextToSpeech.SUCCESS) {
            listener?.onError(null, SpeechError(status, "TextToSpeech init failed"))
            return
        }
        engine.setOnUtteranceProgressListener(progressListener)
        val waiting = synchronized(queue) {
            ready = true
            if (paused) emptyList() else queue.entries.map { it.key to it.value }
        }
        waiting.forEach { (id, text) -> engine.speak(text, TextToSpeech.QUEUE_ADD, null, id) }
    }

    fun speak(text: String): Int {
        val id = synchronized(queue) {
            val id = (nextId++).toString()
            queue[id] = text
            if (!ready || paused) return 0
            id
        }
        return tts?.speak(text, TextToSpeech.QUEUE_ADD, null, id) ?: -1
    }

    fun pause(): Int {
        synchronized(queue) { paused = true }
        tts?.stop()
        return 0
    }

    fun resume(): Int {
        val waiting = synchronized(queue) {
            paused = false
            if (!ready) emptyList() else queue.entries.map { it.key to it.value }
        }
        waiting.forEach { (id, text) -> tts?.speak(text, TextToSpeech.QUEUE_ADD, null, id) }
        return 0
    }

    fun stop(): Int {
        synchronized(queue) {
            queue.clear()
            paused = false
        }
        tts?.stop()
        return 0
    }

    fun release() {
        stop()
        tts?.shutdown()
        tts = null
        ready = false
        synchronized(SpeechSynthesizer::class.java) {
            if (instance === this) instance = null
        }
    }

    private fun finished(id: String?) = synchronized(queue) { queue.remove(id) != null }

    private val progressListener = object : UtteranceProgressListener() {
        private var received = 0

        override fun onBeginSynthesis(utteranceId: String?, sampleRateInHz: Int, audioFormat: Int, channelCount: Int) {
            received = 0
            listener?.onSynthesizeStart(utteranceId)
        }

        /** progress: the audio bytes received so far for this piece. */
        override fun onAudioAvailable(utteranceId: String?, audio: ByteArray?) {
            received += audio?.size ?: 0
            listener?.onSynthesizeDataArrived(utteranceId, audio, received, 0)
        }

        override fun onStart(utteranceId: String?) {
            listener?.onSpeechStart(utteranceId)
        }

        override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
            listener?.onSpeechProgressChanged(utteranceId, start)
        }

        override fun onDone(utteranceId: String?) {
            if (!finished(utteranceId)) return
            listener?.onSynthesizeFinish(utteranceId)
            listener?.onSpeechFinish(utteranceId)
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
            onError(utteranceId, TextToSpeech.ERROR)
        }

        override fun onError(utteranceId: String?, errorCode: Int) {
            finished(utteranceId)
            listener?.onError(utteranceId, SpeechError(errorCode, "TextToSpeech error $errorCode"))
        }
    }

    companion object {
        private var instance: SpeechSynthesizer? = null

        @JvmStatic
        fun getInstance(): SpeechSynthesizer = synchronized(SpeechSynthesizer::class.java) {
            instance ?: SpeechSynthesizer().also { instance = it }
        }
    }
}

// Stand-in for Baidu TTS's com.baidu.tts.client.SpeechError (vendor SDK, not served): the error handed
// to SpeechSynthesizerListener.onError, here Android TextToSpeech's error code and a description.
package com.baidu.tts.client

class SpeechError(@JvmField var code: Int, @JvmField var description: String?) {
    override fun toString() = "SpeechError(code=$code, description=$description)"
}

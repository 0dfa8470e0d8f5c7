// Stand-in for Baidu TTS's com.baidu.tts.client.SpeechSynthesizerListener (vendor SDK, not served):
// the events of each piece of text handed to SpeechSynthesizer.speak, by its utterance id.
package com.baidu.tts.client

interface SpeechSynthesizerListener {
    fun onSynthesizeStart(utteranceId: String?)
    fun onSynthesizeDataArrived(utteranceId: String?, audioData: ByteArray?, progress: Int, engineType: Int)
    fun onSynthesizeFinish(utteranceId: String?)
    fun onSpeechStart(utteranceId: String?)
    fun onSpeechProgressChanged(utteranceId: String?, progress: Int)
    fun onSpeechFinish(utteranceId: String?)
    fun onError(utteranceId: String?, error: SpeechError?)
}

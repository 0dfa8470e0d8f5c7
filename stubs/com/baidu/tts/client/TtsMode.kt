// Stand-in for Baidu TTS's com.baidu.tts.client.TtsMode (vendor SDK, not served): the synthesis mode
// asked for in initTts. Android's TextToSpeech decides by itself where it synthesises.
package com.baidu.tts.client

enum class TtsMode { ONLINE }

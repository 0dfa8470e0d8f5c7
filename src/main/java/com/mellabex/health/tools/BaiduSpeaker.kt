/*
 * Reads a text aloud through the Baidu speech synthesizer while a floating panel, shown with
 * FloatingX, lets the user pause, resume, replay or close playback. startSpeak stores the name and
 * content, installs or refreshes the floating view, builds a new synthesizer and queues the
 * content in segments of at most 60 characters. playStatus is the shared state: listener callbacks
 * set it from synthesizer events, and the button handlers read it to choose what to do. Listener
 * callbacks make their UI changes through the application's main coroutine scope.
 */
package com.mellabex.health.tools

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.baidu.tts.client.SpeechError
import com.baidu.tts.client.SpeechSynthesizer
import com.baidu.tts.client.SpeechSynthesizerListener
import com.baidu.tts.client.TtsMode
import com.zenlenix.jkit.setCompoundDrawable
import com.petterp.floatingx.FloatingX
import com.petterp.floatingx.assist.FxGravity
import com.petterp.floatingx.listener.IFxViewLifecycle
import com.mellabex.health.App
import com.mellabex.health.R
import com.mellabex.health.common.CommonApp
import kotlinx.coroutines.launch

object BaiduSpeaker {

    //语音合成
    private var speechSynthesizer: SpeechSynthesizer? = null

    //语音播报状态：-1 停止，0 暂停，1 播放中
    private var playStatus = -1

    /**
     * Name placed in the panel title through the someones_health_analyze format string; it is
     * stored here so initView can read it when the view is created.
     */
    private var speakName = ""

    /**
     * Source text for formatSpeakContent. It is cleared on close and replaced on each accepted
     * startSpeak.
     */
    private var speakContent = ""

    /**
     * 启动语音播报
     */
    fun startSpeak(aty: Activity, content: String, name: String) {

        // Both paused (0) and playing (1) reject a new request with a toast, so a paused session
        // blocks startSpeak until it finishes, fails or is closed.
        if (playStatus != -1) {
            showErrorToast(forString(R.string.speaker_playing))
            return
        }

        speakName = name
        speakContent = content
        // Empty content returns after name and content are stored, but before any view or
        // synthesizer work.
        if (speakContent.isEmpty()) return

        // On first use the title is set by initView during install. On later calls the existing
        // view's title and button are updated here.
        if (!FloatingX.isInstalled()) {
            initFloatView()
        } else {
            FloatingX.control().getView()?.let {
                //更新悬浮按钮
                it.findViewById<TextView>(R.id.title).text =
                    String.format(forString(R.string.someones_health_analyze), speakName)
                it.findViewById<TextView>(R.id.playOrPause).text = forString(R.string.pause)
                it.findViewById<TextView>(R.id.playOrPause)
                    .setCompoundDrawable(top = R.drawable.ic_voice_pause)
            }
        }
        if (!FloatingX.control().isShow())
            FloatingX.control().show(aty)

        // A new synthesizer is configured on every accepted start, before any segment is queued.
        initSpeaker()

        formatSpeakContent.forEach {
            speechSynthesizer?.speak(it)
        }
    }

    private fun initSpeaker() {
        // If getInstance returns null, speechSynthesizer stays null and every later ?. call on it
        // does nothing.
        speechSynthesizer = SpeechSynthesizer.getInstance()?.also {
            it.setAppId("YOUR_APP_ID")
            it.setApiKey("YOUR_API_KEY", "YOUR_SECRET_KEY")
            it.setContext(CommonApp.obtain())
            it.initTts(TtsMode.ONLINE)
            it.setSpeechSynthesizerListener(speechListener)
        }
    }

    /**
     * 结果太多需要将内容分段
     */
    private val formatSpeakContent: MutableList<String>
        get() {
            // Recomputed from speakContent on each access, so the pause and replay handlers always
            // split the current text.
            val content = mutableListOf<String>()
            when {
                // Text of 60 characters or fewer is spoken as a single segment.
                speakContent.length <= 60 -> {
                    content.add(speakContent)
                }
                else -> {
                    val itemBuilder = StringBuilder()
                    for (i in 0..speakContent.lastIndex) {
                        val char = speakContent[i]
                        itemBuilder.append(char)
                        // A segment ends right after a space, ASCII comma, full-width period,
                        // full-width semicolon or enumeration comma, with the delimiter kept at
                        // its end, or when it reaches 60 characters. For example, a 70-character
                        // text whose only delimiter is a full-width comma at index 10 gives
                        // segments of 11 and 59 characters.
                        if (itemBuilder.length < 60 &&
                            char != ' ' &&
                            char != ',' &&
                            char != '。' &&
                            char != '；' &&
                            char != '、'
                        ) {
                            continue
                        }
                        val itemStr = itemBuilder.toString()
                        content.add(itemStr)
                        itemBuilder.clear()
                    }
                    //末尾没有分隔符的剩余内容
                    if (itemBuilder.isNotEmpty()) {
                        content.add(itemBuilder.toString())
                    }
                }
            }
            return content
        }

    /**
     * Passed to FloatingX at install; initView sets the title and wires the close, play/pause and
     * replay buttons.
     */
    private val floatViewLifecycle = object : IFxViewLifecycle {
        override fun initView(view: View) {
            val title = view.findViewById<TextView>(com.liys.view.R.id.title)
            title.text = String.format(forString(R.string.someones_health_analyze), speakName)
            val closeIc = view.findViewById<View>(R.id.close)
            // Stops and releases the synthesizer, then drops it and the content and resets the
            // status. The next startSpeak builds a new synthesizer.
            closeIc.setOnClickListener {
                speechSynthesizer?.stop()
                speechSynthesizer?.release()
                speechSynthesizer = null
                speakContent = ""
                playStatus = -1
                FloatingX.control().hide()
            }
            val pauseIc = view.findViewById<TextView>(R.id.playOrPause)
            pauseIc.setOnClickListener {
                // When playing, this pauses; when paused, it resumes. When stopped, it queues
                // every segment again on the existing synthesizer without rebuilding it.
                when (playStatus) {
                    1 -> {
                        speechSynthesizer?.pause()
                        pauseIc.setCompoundDrawable(top = R.drawable.ic_voice_play)
                        pauseIc.setText(R.string.play)
                        playStatus = 0
                    }
                    0 -> {
                        speechSynthesizer?.resume()
                        pauseIc.setCompoundDrawable(top = R.drawable.ic_voice_pause)
                        pauseIc.setText(R.string.pause)
                        playStatus = 1
                    }
                    -1 -> {
                        formatSpeakContent.forEach {
                            speechSynthesizer?.speak(it)
                        }
                        pauseIc.setCompoundDrawable(top = R.drawable.ic_voice_pause)
                        pauseIc.setText(R.string.pause)
                        playStatus = 1
                    }
                }
            }
            val replay = view.findViewById<View>(R.id.replay)
            replay.setOnClickListener {
                // A playing or paused synthesizer is stopped. A stopped one is rebuilt first,
                // because close may have released it. Either way, all segments are then queued
                // from the start.
                if (playStatus != -1) {
                    speechSynthesizer?.stop()
                } else {
                    initSpeaker()
                }
                formatSpeakContent.forEach {
                    speechSynthesizer?.speak(it)
                }
                pauseIc.setCompoundDrawable(top = R.drawable.ic_voice_pause)
                playStatus = 1
            }
        }
    }

    /**
     * 监听配音
     */
    private val speechListener = object : SpeechSynthesizerListener {
        // Sets the status to playing and shows the pause icon and label. The UI change is launched
        // in applicationMainScope rather than made inside the callback.
        override fun onSpeechStart(p0: String?) {
            playStatus = 1
            (CommonApp.obtain() as App).applicationMainScope.launch {
                FloatingX.control().getView()?.let {
                    //更新悬浮按钮状态
                    it.findViewById<TextView>(R.id.playOrPause)
                        .setCompoundDrawable(top = R.drawable.ic_voice_pause)
                    it.findViewById<TextView>(R.id.playOrPause)
                        .setText(R.string.pause)
                }
            }
        }

        // Synthesis-side events are not used; only the playback callbacks drive playStatus and the
        // panel.
        override fun onSynthesizeStart(p0: String?) {

        }

        override fun onSynthesizeDataArrived(p0: String?, p1: ByteArray?, p2: Int, p3: Int) {

        }

        override fun onSynthesizeFinish(p0: String?) {
        }

        // Sets the status back to stopped, so the play button goes through the -1 branch and
        // startSpeak accepts new content.
        override fun onSpeechFinish(p0: String?) {
            playStatus = -1
            (CommonApp.obtain() as App).applicationMainScope.launch {
                FloatingX.control().getView()?.let {
                    it.findViewById<TextView>(R.id.playOrPause)
                        .setCompoundDrawable(top = R.drawable.ic_voice_play)
                    it.findViewById<TextView>(R.id.playOrPause)
                        .setText(R.string.play)
                }
            }
        }

        // Sets the status to playing on each progress event and repeats the pause icon and label
        // update.
        override fun onSpeechProgressChanged(p0: String?, p1: Int) {
            playStatus = 1
            (CommonApp.obtain() as App).applicationMainScope.launch {
                FloatingX.control().getView()?.let {
                    //更新悬浮按钮状态
                    it.findViewById<TextView>(R.id.playOrPause)
                        .setCompoundDrawable(top = R.drawable.ic_voice_pause)
                    it.findViewById<TextView>(R.id.playOrPause)
                        .setText(R.string.pause)
                }
            }
        }

        // On error, playback counts as stopped and the icon switches to play. The label text is
        // not changed here.
        override fun onError(p0: String?, p1: SpeechError?) {
            playStatus = -1
            (CommonApp.obtain() as App).applicationMainScope.launch {
                FloatingX.control().getView()?.let {
                    //更新悬浮按钮状态
                    it.findViewById<TextView>(R.id.playOrPause)
                        .setCompoundDrawable(top = R.drawable.ic_voice_play)
                }
            }
        }
    }

    /**
     * The layout is inflated with the application context and placed at right-center gravity.
     * enableFx turns the floating view on so that show() can display it.
     */
    private fun initFloatView() {
        val layout =
            View.inflate(CommonApp.obtain(), R.layout.float_app_voice_broadcast, null)
        FloatingX.install {
            setContext(CommonApp.obtain())
            setLayoutView(layout)
            setViewLifecycle(floatViewLifecycle)
            setGravity(FxGravity.RIGHT_OR_CENTER)
            enableFx()
        }
    }

}

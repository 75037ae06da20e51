/*
 * Turns navigation prompts into speech through the platform TextToSpeech engine, reporting each
 * utterance's outcome through result and the voice state through voice. Engine callbacks arrive on
 * other threads and are posted to the main looper, so the fields are read and written there.
 * current holds the one utterance that may still report, and close() ends everything.
 */
package id.garrilor.omox

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Speaks guidance prompts in Indonesian. Every outcome and voice state is handed on from the main
 * looper; an utterance that is no longer the current one reports nothing.
 */
class NavigationSpeech(
    context: Context,
    private val result: (String, String) -> Unit,
    private val voice: (String) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    /** Null until the engine has answered its initialisation. */
    private var available: Boolean? = null
    /**
     * Id of the utterance in flight; finish ignores any other id, so late callbacks from a stopped
     * or flushed utterance report nothing.
     */
    private var current: String? = null
    private var closed = false
    private val engine = TextToSpeech(context.applicationContext) { status -> main.post { initialised(status) } }

    var muted = false
        set(value) {
            field = value
            // Muting stops a current utterance, which reports interrupted; unmuting only reports
            // the new state.
            if (value) stop() else report()
        }

    private fun initialised(status: Int) {
        if (closed) return
        // LANG_AVAILABLE is the lowest non-negative setLanguage result, so any negative result,
        // meaning missing or unsupported data, marks the engine unavailable.
        available = status == TextToSpeech.SUCCESS &&
            engine.setLanguage(Locale("id", "ID")) >= TextToSpeech.LANG_AVAILABLE
        engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}

            override fun onDone(utteranceId: String) {
                main.post { finish(utteranceId, "completed") }
            }

            override fun onStop(utteranceId: String, interrupted: Boolean) {
                main.post { finish(utteranceId, "interrupted") }
            }

            @Deprecated("Platform compatibility")
            override fun onError(utteranceId: String) {
                main.post { finish(utteranceId, "unavailable") }
            }
        })
        report()
    }

    /**
     * The order of the branches sets precedence: muted is checked before ready, so muting during
     * initialisation reads muted, while a voice that is not muted and has no answer yet reads
     * stopped.
     */
    private fun state() = when {
        closed -> "stopped"
        available == false -> "unavailable"
        current != null -> "speaking"
        muted -> "muted"
        available == true -> "ready"
        else -> "stopped"
    }

    private fun report() = voice(state())

    private fun finish(id: String, outcome: String) {
        if (closed || id != current) return
        current = null
        result(id, outcome)
        report()
    }

    /** next claims the prompt in the session, so it is called only when the prompt can be spoken. */
    fun speak(next: () -> NavPrompt?) {
        if (closed || available != true || muted || current != null) return
        val prompt = next() ?: return
        val text = if (prompt.phase == "advance") {
            "Dalam ${(prompt.distanceMeters / 10).roundToInt() * 10} meter, ${prompt.text}"
        } else prompt.text
        // Set before speaking so that an immediate failure can still pass the id check in finish.
        current = prompt.id
        if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, prompt.id) != TextToSpeech.SUCCESS) {
            finish(prompt.id, "unavailable")
        } else report()
    }

    fun stop() {
        val id = current
        if (id != null) {
            engine.stop()
            finish(id, "interrupted")
        } else report()
    }

    fun close() {
        // Stop runs while closed is still false, because finish returns early once closed is set.
        stop()
        closed = true
        engine.shutdown()
        voice("stopped")
    }
}

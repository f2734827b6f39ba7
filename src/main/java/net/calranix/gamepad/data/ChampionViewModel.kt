/*
 * Holds the state of a champion screen as read-only StateFlows and changes it through applyBeat,
 * which sets emotion, clamped intensity and speech, pushes the beat onto a short history and
 * speaks any text. Voice results first show the heard text, then go to the command interpreter,
 * whose reply becomes a second beat; a local mapper supplies the beat instead when interpretation
 * throws. A demo coroutine feeds fixed beats through the same path, and onCleared stops it and
 * releases the player.
 */
package net.calranix.gamepad.data

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Champion screen view model. The OpenRouter API key is read from shared preferences.
 */
class ChampionViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "ChampionVM"
        private const val KEY_OPENROUTER_API_KEY = "openrouter_api_key"
        private const val PREFS_NAME = "champion_prefs"
    }

    /**
     * The key is read only once, here; an empty string stands in when none is stored, and later
     * writes by setOpenRouterApiKey do not reach this interpreter instance.
     */
    private val interpreter = CommandInterpreter(
        getApplication<Application>()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_OPENROUTER_API_KEY, "") ?: ""
    )

    private val _emotion = MutableStateFlow("idle")
    private val _intensity = MutableStateFlow(0.5f)
    private val _speech = MutableStateFlow("")
    /**
     * Newest entry first, never more than eight entries.
     */
    private val _beatHistory = MutableStateFlow<List<BeatHistoryEntry>>(emptyList())
    private val _memoryPulse = MutableStateFlow(false)
    private val _isPlaying = MutableStateFlow(false)

    /** Voice input state */
    private val _isListening = MutableStateFlow(false)
    private val _recognizedText = MutableStateFlow("")

    /** AI / Action status */
    private val _aiProcessing = MutableStateFlow(false)
    private val _lastAction = MutableStateFlow("")

    /** TTS voice selection */
    private val _selectedVoice = MutableStateFlow("luna")

    val emotion: StateFlow<String> = _emotion.asStateFlow()
    val intensity: StateFlow<Float> = _intensity.asStateFlow()
    val speech: StateFlow<String> = _speech.asStateFlow()
    val beatHistory: StateFlow<List<BeatHistoryEntry>> = _beatHistory.asStateFlow()
    val memoryPulse: StateFlow<Boolean> = _memoryPulse.asStateFlow()
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /** Voice input state */
    val isListening: StateFlow<Boolean> = _isListening.asStateFlow()
    val recognizedText: StateFlow<String> = _recognizedText.asStateFlow()

    /** AI / Action status */
    val aiProcessing: StateFlow<Boolean> = _aiProcessing.asStateFlow()
    val lastAction: StateFlow<String> = _lastAction.asStateFlow()

    /** TTS voice selection */
    val selectedVoice: StateFlow<String> = _selectedVoice.asStateFlow()
    val ttsPlayer = TtsPlayer(application.cacheDir)
    /**
     * Sets both the exposed flow and the player so the UI and later speak calls agree on the
     * voice.
     */
    fun setVoice(voice: String) {
        _selectedVoice.value = voice
        ttsPlayer.currentVoice = voice
    }
    fun speakTest(voice: String) {
        setVoice(voice)
        viewModelScope.launch {
            val displayName = TtsPlayer.displayName(voice)
            ttsPlayer.speak("Hello, I'm $displayName", voice)
        }
    }

    private var demoJob: Job? = null

    fun applyBeat(beat: Beat) {
        _emotion.value = beat.emotion
        // Only the live value is clamped; the history entry below keeps the raw value, so 1.4
        // shows as 1.0 here but stays 1.4 in history.
        _intensity.value = beat.intensity.coerceIn(0f, 1f)
        _speech.value = beat.speech
        val entry = BeatHistoryEntry(beat.emotion, beat.intensity, beat.speech)
        // Prepending and then taking eight means a ninth beat drops the oldest entry.
        _beatHistory.value = (listOf(entry) + _beatHistory.value).take(8)

        if (beat.emotion == "victory") {
            triggerMemoryPulse()
        }

        // Each spoken beat runs in its own coroutine, which stopDemo does not cancel.
        if (beat.speech.isNotEmpty()) {
            viewModelScope.launch {
                ttsPlayer.speak(beat.speech, _selectedVoice.value)
            }
        }
    }

    /**
     * Calls do not cancel each other, so a pulse started at 0 ms is cleared at 1500 ms even if a
     * second one began at 1000 ms.
     */
    fun triggerMemoryPulse() {
        viewModelScope.launch {
            _memoryPulse.value = true
            delay(1500)
            _memoryPulse.value = false
        }
    }

    fun startListening() {
        _isListening.value = true
    }

    fun stopListening() {
        _isListening.value = false
    }

    fun updateRecognizedText(text: String) {
        _recognizedText.value = text
    }

    /** Handles a final speech recognition result and sends the text to the AI interpreter. */
    fun onSpeechResult(text: String) {
        _recognizedText.value = text
        // The heard text is shown and spoken at once as a listening beat, before the interpreter
        // replies.
        applyBeat(Beat(emotion = "listening", intensity = 0.5f, speech = text))
        viewModelScope.launch {
            _aiProcessing.value = true
            try {
                val cmd = interpreter.interpret(text)
                // Any emotion that is not a key of EMOTION_STATES is replaced by "idle".
                val mappedEmotion = if (EMOTION_STATES.containsKey(cmd.emotion)) cmd.emotion else "idle"
                // An empty reply makes the beat repeat the user's own words.
                val finalSpeech = if (cmd.speech.isNotEmpty()) cmd.speech else text
                applyBeat(Beat(emotion = mappedEmotion, intensity = cmd.intensity.coerceIn(0f, 1f), speech = finalSpeech))
                if (cmd.action.isNotEmpty()) {
                    _lastAction.value = cmd.action
                    Log.d(TAG, "AI action: ${cmd.action}")
                }
            } catch (ex: Exception) {
                Log.e(TAG, "AI interpret failed", ex)
                // Any failure, including a missing key or a network error, falls back to the local
                // mapper.
                val fallback = VoiceEmotionMapper.mapVoiceToEmotion(text, false)
                applyBeat(Beat(emotion = fallback.emotion, intensity = fallback.intensity, speech = text))
            } finally {
                // Runs on success and on failure, so the processing flag cannot stay set.
                _aiProcessing.value = false
            }
        }
    }

    /** Stores the OpenRouter API key in shared preferences. */
    fun setOpenRouterApiKey(apiKey: String) {
        val prefs = getApplication<Application>()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_OPENROUTER_API_KEY, apiKey).apply()
        // Logs only the length, never the key itself.
        Log.d(TAG, "OpenRouter API key updated (${apiKey.length} chars)")
    }

    fun startDemo() {
        // Cancels any running demo first, so two loops never apply beats at the same time.
        stopDemo()
        _isPlaying.value = true
        demoJob = viewModelScope.launch {
            for (beat in DEMO_SEQUENCE) {
                applyBeat(beat)
                // Each beat holds for 2500 ms, so the 10-beat sequence runs 25 s.
                delay(2500)
            }
            // Reached only when every beat has played; a cancelled run is reset by stopDemo.
            _isPlaying.value = false
        }
    }

    fun stopDemo() {
        demoJob?.cancel()
        demoJob = null
        _isPlaying.value = false
    }

    override fun onCleared() {
        super.onCleared()
        stopDemo()
        ttsPlayer.release()
    }
}

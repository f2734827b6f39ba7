/*
 * Runs MainActivity's Champion screen under Robolectric with a MockWebServer answering the
 * interpreter and speech requests, reached through the API_URL and TTS_URL system properties. One
 * dispatcher records every request. It answers /speak at once through speakResponse, while other
 * requests block on the release latch, so a test can inspect the screen while an interpreter
 * answer is pending and then count the latch down. Tests either launch the activity and take its
 * ChampionViewModel, or build view models directly. idleUntil pumps the main looper so results
 * from background work reach the state flows.
 */
package net.calranix.gamepad.ui.champion

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import net.calranix.gamepad.MainActivity
import net.calranix.gamepad.data.Beat
import net.calranix.gamepad.data.ChampionViewModel
import net.calranix.gamepad.data.DEMO_SEQUENCE
import net.calranix.gamepad.data.TtsPlayer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ChampionScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    /**
     * Filled from server threads, so every access is synchronized on the list itself.
     */
    private val requests = mutableListOf<RecordedRequest>()
    private var scenario: ActivityScenario<MainActivity>? = null
    /** Command answers wait for this, so that what shows before them can be seen. */
    private val release = CountDownLatch(1)
    /**
     * Tests replace this before the request that should receive it; the default answer's
     * interpretation text is what the speech test later finds on screen.
     */
    private var commandResponse = MockResponse().setBody("""{"interpretation":"Pressing attack"}""")
    /**
     * By default /speak answers 404; a test can swap in a function that holds or shapes the answer
     * per request.
     */
    private var speakResponse: (RecordedRequest) -> MockResponse = { MockResponse().setResponseCode(404) }

    @Before
    fun setUp() {
        // AndroidViewModelFactory keeps the first Application in a static; a phone has one per process, but each
        // Robolectric test has its own, so the view models would see an earlier test's preferences.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(requests) { requests.add(request) }
                if (request.path == "/speak") return speakResponse(request)
                // Waits at most five seconds, so a test that never counts the latch down still
                // ends instead of leaving the server thread blocked.
                release.await(5, TimeUnit.SECONDS)
                return commandResponse
            }
        }
        server.start()
        // Both URLs point at this server, so the view models' requests land in the requests list.
        System.setProperty("API_URL", server.url("/api/v1/openclaw/command").toString())
        System.setProperty("TTS_URL", server.url("/speak").toString())
    }

    @After
    fun tearDown() {
        scenario?.close()
        server.shutdown()
        System.clearProperty("API_URL")
        System.clearProperty("TTS_URL")
    }

    /**
     * commit writes synchronously, so the key is stored before any view model built afterwards
     * reads it.
     */
    private fun storeKey(key: String) =
        app.getSharedPreferences("champion_prefs", Context.MODE_PRIVATE).edit().putString("openrouter_api_key", key).commit()

    private fun launch(): ChampionViewModel {
        var viewModel: ChampionViewModel? = null
        // onActivity runs its block on the main thread before returning, so viewModel is set by
        // the time launch returns it.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity {
            viewModel = ViewModelProvider(it)[ChampionViewModel::class.java]
        }
        return viewModel!!
    }

    private fun requestsTo(path: String) = synchronized(requests) { requests.filter { it.path == path } }

    /** Lets the view model's IO work come back to the main looper until [done]. */
    private fun idleUntil(done: () -> Boolean) {
        // Capped at five seconds; each pass sleeps 10 ms for background threads, then runs
        // whatever they posted to the main looper.
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        compose.waitForIdle()
    }

    @Test
    fun tappingAnEmotionAppliesItsBeat() {
        launch()
        compose.onNodeWithText("Manual").performClick()
        compose.onNodeWithText("Combat").performClick()
        // The chip and the current emotion's label.
        compose.onAllNodesWithText("Combat").assertCountEquals(2)
        // The history row shows the beat's label with its intensity as a percentage; a bare tap
        // gives 50%.
        compose.onNodeWithText("Combat 50%").assertExists()
    }

    @Test
    fun demoPlaysOneBeatEach2500msUntilStopped() {
        val viewModel = launch()
        compose.onNodeWithText("Demo").performClick()
        compose.onNodeWithText("Start demo").performClick()
        // The first beat applies at once, with its speech shown twice on screen; each later beat
        // needs 2500 ms of looper time.
        compose.onAllNodesWithText(DEMO_SEQUENCE[0].speech).assertCountEquals(2)
        compose.onNodeWithText("Playing").assertExists()
        shadowOf(Looper.getMainLooper()).idleFor(2500, TimeUnit.MILLISECONDS)
        compose.onAllNodesWithText(DEMO_SEQUENCE[1].speech).assertCountEquals(2)
        compose.onNodeWithText("Stop demo").performClick()
        compose.onNodeWithText("Stopped").assertExists()
        // Five more seconds after stopping would cover two more beats, yet the history stays at
        // two.
        shadowOf(Looper.getMainLooper()).idleFor(5000, TimeUnit.MILLISECONDS)
        assertEquals(2, viewModel.beatHistory.value.size)
    }

    @Test
    fun demoRunsToTheEndAndVictoryPulses() {
        val viewModel = launch()
        viewModel.startDemo()
        val pulses = mutableListOf<Boolean>()
        // One sample per beat, taken after it applies and before the next one; only the seventh
        // sample, index 6, has the pulse on. After the last step the demo has ended, with
        // isPlaying false and the emotion afk.
        repeat(DEMO_SEQUENCE.size) {
            pulses.add(viewModel.memoryPulse.value)
            shadowOf(Looper.getMainLooper()).idleFor(2500, TimeUnit.MILLISECONDS)
        }
        assertEquals(listOf(6), pulses.indices.filter { pulses[it] })
        assertEquals(false, viewModel.isPlaying.value)
        assertEquals("afk", viewModel.emotion.value)
    }

    @Test
    fun speechGoesThroughTheInterpreter() {
        storeKey("secret")
        // Registering a service for the recognition interface makes isRecognitionAvailable true,
        // so VoiceTab creates a recognizer.
        val service = ComponentName(app, "RecognitionServiceStandIn")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        launch()
        // Without RECORD_AUDIO the first tap only asks for it; the second tap, after the grant,
        // starts the recognizer.
        compose.onNodeWithText("Mic").performClick()
        compose.waitForIdle()
        scenario!!.onActivity {
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithText("Mic").performClick()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        // Ready-for-speech switches the status to listening, and partial results update the heard
        // line.
        recognizer.triggerOnPartialResults(results("attack the"))
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithText("Listening…").assertExists()
        compose.onNodeWithText("Heard: attack the").assertExists()

        recognizer.triggerOnResults(results("attack the boss"))
        shadowOf(Looper.getMainLooper()).idle()
        // While the latch holds the interpreter's answer, the screen already shows the Listening
        // label and the final text twice.
        compose.onNodeWithText("Listening").assertExists()
        compose.onAllNodesWithText("attack the boss").assertCountEquals(2)
        release.countDown()
        // Once released, the answer's interpretation shows twice and the label becomes Focused;
        // the request carried the stored key and the spoken text.
        idleUntil { compose.onAllNodesWithText("Focused").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Pressing attack").assertCountEquals(2)
        val sent = requestsTo("/api/v1/openclaw/command").single()
        assertEquals("Bearer secret", sent.getHeader("Authorization"))
        assertTrue(sent.body.readUtf8().contains("\"text\":\"attack the boss\""))
    }

    @Test
    fun interpreterOutcomes() {
        // Released at once, so no answer in this test waits.
        release.countDown()
        // No key: the "listening" fallback, with no request.
        var viewModel = ChampionViewModel(app)
        viewModel.onSpeechResult("hello")
        idleUntil { !viewModel.aiProcessing.value }
        // Without a key no request is made, and the history holds two listening beats.
        assertEquals(listOf("listening", "listening"), viewModel.beatHistory.value.map { it.emotion })
        assertTrue(requestsTo("/api/v1/openclaw/command").isEmpty())

        storeKey("secret")
        // A 500 from the interpreter turns into the danger emotion.
        commandResponse = MockResponse().setResponseCode(500)
        viewModel = ChampionViewModel(app)
        viewModel.onSpeechResult("hello")
        idleUntil { requestsTo("/api/v1/openclaw/command").isNotEmpty() && !viewModel.aiProcessing.value }
        assertEquals("danger", viewModel.emotion.value)

        // A dead service gives "surprised", which EMOTION_STATES lacks: it shows as idle.
        server.shutdown()
        viewModel = ChampionViewModel(app)
        viewModel.onSpeechResult("hello")
        idleUntil { viewModel.speech.value == "Connection error!" }
        assertEquals("idle", viewModel.emotion.value)
    }

    @Test
    fun savedKeyIsSentByALaterViewModel() {
        release.countDown()
        launch()
        // Typing and saving through the UI stores the key in shared preferences; a fresh view
        // model then sends it as the bearer token.
        compose.onNodeWithText("API key").performTextInput("typed-key")
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        val prefs = app.getSharedPreferences("champion_prefs", Context.MODE_PRIVATE)
        assertEquals("typed-key", prefs.getString("openrouter_api_key", null))
        val later = ChampionViewModel(app)
        later.onSpeechResult("hi")
        idleUntil { requestsTo("/api/v1/openclaw/command").isNotEmpty() }
        assertEquals("Bearer typed-key", requestsTo("/api/v1/openclaw/command").single().getHeader("Authorization"))
    }

    @Test
    fun tappingAVoiceSelectsAndSpeaksIt() {
        val viewModel = launch()
        compose.onNodeWithText("Demo").performClick()
        // Tapping a voice name sets both the view model's selection and the player's current
        // voice, then posts a greeting to /speak.
        compose.onNodeWithText("Athena").performClick()
        assertEquals("athena", viewModel.selectedVoice.value)
        assertEquals("athena", viewModel.ttsPlayer.currentVoice)
        idleUntil { requestsTo("/speak").isNotEmpty() }
        assertEquals("""{"text":"Hello, I'm Athena","voice":"athena"}""", requestsTo("/speak").single().body.readUtf8())
        // Beats are then spoken in that voice.
        viewModel.applyBeat(Beat(emotion = "victory", speech = "Gg"))
        idleUntil { requestsTo("/speak").size == 2 }
        assertEquals("""{"text":"Gg","voice":"athena"}""", requestsTo("/speak")[1].body.readUtf8())
    }

    @Test
    fun aNewerSpeechStopsOneStillDownloading() {
        val firstHeld = CountDownLatch(1)
        // The first request's answer is held on firstHeld; clone leaves the recorded body readable
        // afterwards.
        speakResponse = {
            if (it.body.clone().readUtf8().contains("first")) firstHeld.await(5, TimeUnit.SECONDS)
            MockResponse().setBody("audio")
        }
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // Every clip reports a 60000 ms duration, so a started player is still playing when the
        // players are counted.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        val tts = TtsPlayer(app.cacheDir)
        // The first download is held while the second is spoken to completion; only then is the
        // first released.
        val first = MainScope().launch { tts.speak("first") }
        idleUntil { requestsTo("/speak").isNotEmpty() }
        val second = MainScope().launch { tts.speak("second") }
        idleUntil { second.isCompleted }
        firstHeld.countDown()
        idleUntil { first.isCompleted }
        // Exactly one player is playing at the end, so the late first download did not start
        // alongside the second.
        assertEquals(1, players.count { it.isPlaying })
    }

    @Test
    fun historyIsNewestFirstCappedAt8WithUnclampedIntensity() {
        val viewModel = launch()
        // Ten beats in all: the history keeps the newest eight, "won" then beats 9 down to 3, so
        // beats 1 and 2 are dropped.
        for (i in 1..9) viewModel.applyBeat(Beat(emotion = "combat", intensity = 0.1f * i, speech = "beat $i"))
        viewModel.applyBeat(Beat(emotion = "victory", intensity = 1.4f, speech = "won"))
        val history = viewModel.beatHistory.value
        assertEquals(listOf("won") + (9 downTo 3).map { "beat $it" }, history.map { it.speech })
        assertEquals(1.4f, history[0].intensity)
        // The history entry keeps 1.4 while the intensity state is clamped to 1.0; the label's
        // 140% comes from the entry.
        assertEquals(1.0f, viewModel.intensity.value)
        compose.onNodeWithText("Victory 140%").assertExists()
        compose.onAllNodesWithText("won").assertCountEquals(2)
    }

    /**
     * Builds the Bundle shape SpeechRecognizer delivers, with the text as the only result.
     */
    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }
}


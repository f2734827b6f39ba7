/*
 * Builds the Champion screen from a ChampionViewModel's state flows: the avatar display, the
 * current label and speech, a three-tab control area and the beat history. Every shown value is
 * collected as Compose state, so a view-model update recomposes only the places that read it. The
 * tabs feed the view model in three ways. Voice drives a platform SpeechRecognizer whose callbacks
 * forward text and listening state. Manual applies a bare beat for a tapped emotion. Demo starts
 * or stops the scripted demo and picks a speech voice. The view model comes from viewModel(), so
 * it outlives recomposition and is shared with others using the same owner.
 */
package net.calranix.gamepad.ui.champion

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import net.calranix.gamepad.data.Beat
import net.calranix.gamepad.data.ChampionViewModel
import net.calranix.gamepad.data.EMOTION_STATES
import net.calranix.gamepad.data.EmotionState
import net.calranix.gamepad.data.TtsPlayer

/**
 * The Champion screen: the avatar, the current beat, the Voice / Manual / Demo tabs and the beat history.
 */
@Composable
fun ChampionScreen(viewModel: ChampionViewModel = viewModel()) {
    val emotion by viewModel.emotion.collectAsState()
    val intensity by viewModel.intensity.collectAsState()
    val speech by viewModel.speech.collectAsState()
    val memoryPulse by viewModel.memoryPulse.collectAsState()
    val history by viewModel.beatHistory.collectAsState()
    // An emotion missing from EMOTION_STATES is shown with the idle state's label and colour;
    // getValue throws if "idle" itself is ever removed from the table.
    val currentState = EMOTION_STATES[emotion] ?: EMOTION_STATES.getValue("idle")
    // Plain remember, not rememberSaveable: the chosen tab returns to Voice whenever the screen
    // leaves composition, for example after another bottom-bar screen is picked.
    val selectedTab = remember { mutableIntStateOf(0) }

    Column(modifier = Modifier.fillMaxSize()) {
        // The display and the history list both take weight 1f, so they split equally the height
        // left after the fixed-size rows.
        ChampionDisplay(emotion, intensity, memoryPulse, speech, Modifier.fillMaxWidth().weight(1f))
        Text(currentState.label, color = currentState.auraColor, style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 12.dp))
        Text(speech, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(horizontal = 12.dp))
        TabRow(selectedTabIndex = selectedTab.intValue) {
            Tab(selectedTab.intValue == 0, SelectTab0Action(selectedTab), text = { Text("Voice") })
            Tab(selectedTab.intValue == 1, SelectTab1Action(selectedTab), text = { Text("Manual") })
            Tab(selectedTab.intValue == 2, SelectTab2Action(selectedTab), text = { Text("Demo") })
        }
        Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            when (selectedTab.intValue) {
                0 -> VoiceTab(viewModel)
                1 -> {
                    val entries = EMOTION_STATES.entries.toList()
                    // Keyed on the view model, so every item gets the same lambda instance while
                    // the view model stays the same. Each tap applies a Beat with only its emotion
                    // set and the other fields at their defaults.
                    val onEmotionChange = remember(viewModel) { { e: String -> viewModel.applyBeat(Beat(emotion = e)) } }
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(entries.size, itemContent = ManualEmotionItem(entries, emotion, onEmotionChange))
                    }
                }
                else -> DemoTab(viewModel, currentState)
            }
        }
        // History arrives newest first and capped at eight entries, as the screen tests show, so
        // the list needs no sorting or trimming here.
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)) {
            val content = ChampionItemContent(history)
            items(history.size, contentType = ChampionItemsContentTypeAt(ChampionItemsDefaultKey, history)) { index ->
                with(content) { ItemContent(index) }
            }
        }
    }
}

@Composable
private fun VoiceTab(viewModel: ChampionViewModel) {
    val context = LocalContext.current
    val isListening by viewModel.isListening.collectAsState()
    val recognizedText by viewModel.recognizedText.collectAsState()
    val aiProcessing by viewModel.aiProcessing.collectAsState()
    val lastAction by viewModel.lastAction.collectAsState()
    // Held in state so the Mic button sees the recognizer the effect creates. It is null when the
    // device offers no recognition service, and then a tap with permission granted does nothing.
    var recognizer by remember { mutableStateOf<SpeechRecognizer?>(null) }
    // The typed key lives only in this composition until Save hands it to the view model.
    var apiKey by remember { mutableStateOf("") }
    // The result callback is empty, so granting permission does not start listening; the user taps
    // Mic again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // Keyed on the context, so the recognizer is built once per context and rebuilt if the context
    // changes. The listener turns recognizer callbacks into view-model calls: ready starts
    // listening, partial results update the heard text, final results go to onSpeechResult, and
    // end of speech or any error stops listening.
    DisposableEffect(context) {
        recognizer = if (SpeechRecognizer.isRecognitionAvailable(context)) {
            SpeechRecognizer.createSpeechRecognizer(context).apply {
                setRecognitionListener(object : RecognitionListener {
                    override fun onReadyForSpeech(params: Bundle?) = viewModel.startListening()
                    override fun onPartialResults(partialResults: Bundle?) {
                        bestResult(partialResults)?.let(viewModel::updateRecognizedText)
                    }
                    override fun onResults(results: Bundle?) {
                        bestResult(results)?.let(viewModel::onSpeechResult)
                    }
                    override fun onEndOfSpeech() = viewModel.stopListening()
                    override fun onError(error: Int) = viewModel.stopListening()
                    override fun onBeginningOfSpeech() {}
                    override fun onRmsChanged(rmsdB: Float) {}
                    override fun onBufferReceived(buffer: ByteArray?) {}
                    override fun onEvent(eventType: Int, params: Bundle?) {}
                })
            }
        } else null
        // The value returned here is the effect's disposal, which runs when VoiceTab leaves
        // composition or the context key changes.
        SpeechRecognizerDisposable(recognizer)
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            } else {
                // The free-form model with partial results on makes onPartialResults fire, so the
                // heard line updates while the user is still speaking.
                recognizer?.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true))
            }
        }) { Text("Mic") }
        Text(if (isListening) "Listening…" else "Not listening")
        if (aiProcessing) Text("AI thinking…")
    }
    Text("Heard: $recognizedText")
    Text("Last action: $lastAction")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(apiKey, { apiKey = it }, label = { Text("API key") }, singleLine = true,
            modifier = Modifier.weight(1f))
        // Saving passes the key to the view model; the screen test shows it stored in shared
        // preferences and used by a view model created later.
        Button(onClick = { viewModel.setOpenRouterApiKey(apiKey) }) { Text("Save") }
    }
}

/** The recognizer's best guess, the first of its results. */
private fun bestResult(results: Bundle?): String? =
    results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()

@Composable
private fun DemoTab(viewModel: ChampionViewModel, currentState: EmotionState) {
    val isPlaying by viewModel.isPlaying.collectAsState()
    val selectedVoice by viewModel.selectedVoice.collectAsState()
    val voices = TtsPlayer.VOICES
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = viewModel::startDemo) { Text("Start demo") }
        Button(onClick = viewModel::stopDemo) { Text("Stop demo") }
        Text(if (isPlaying) "Playing" else "Stopped")
    }
    LazyRow {
        // Each voice item is keyed and typed by helpers over the same list. A tap selects that
        // voice and, as the screen test shows, speaks a short greeting in it.
        items(voices.size, key = DemoItemsKeyAt({ it }, voices), contentType = DemoItemsContentTypeAt(DemoItemsDefaultKey, voices)) { index ->
            val voice = voices[index]
            Box(modifier = Modifier.clickable(onClick = SpeakTestAction(viewModel, voice))) {
                DemoVoiceLabel(voice, voice == selectedVoice, currentState).Content()
            }
        }
    }
}

/*
 * Fetches spoken audio for a text from a TTS endpoint, writes it to one shared cache file and
 * plays it with MediaPlayer. speak stops current playback and takes a new request number. It then
 * does the network and file work on IO and playback on Main. A request whose number no longer
 * matches latestRequest is dropped before writing and again before playing, so an overtaken call
 * plays nothing. mediaPlayer holds the playing clip for stop, and the listeners release the player
 * and delete the file when a clip ends or fails.
 */
package net.calranix.gamepad.data

import android.media.MediaPlayer
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class TtsPlayer(private val cacheDir: File) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Set only after start succeeds, and cleared by stop or by a listener of that same player.
     */
    private var mediaPlayer: MediaPlayer? = null
    // Each speak call takes the next number, so a request that a newer call has overtaken is dropped.
    @Volatile private var latestRequest = 0
    // One request at a time writes the shared cache file.
    private val fileLock = Mutex()
    var currentVoice: String = "luna"

    companion object {
        private const val TAG = "TtsPlayer"
        private const val TTS_URL = "https://tts-worker.example/speak"
        val VOICES = listOf("luna", "athena", "asteria", "stella", "angus", "orpheus", "arcas", "perseus", "helios", "zeus")

        /**
         * Capitalizes only the first character, so "luna" becomes "Luna" and an empty string stays
         * empty.
         */
        fun displayName(voice: String): String {
            return voice.replaceFirstChar { it.uppercase() }
        }
    }

    /**
     * Any clip already playing is stopped before the new request is sent, and an earlier request
     * still under way is not played.
     */
    suspend fun speak(text: String, voice: String = currentVoice) {
        // Stop any current playback
        stop()
        // Example: calls A then B get 1 and 2, so when A's audio arrives latestRequest is 2 and A
        // returns without writing or playing.
        val request = ++latestRequest

        withContext(Dispatchers.IO) {
            try {
                val json = JSONObject().put("text", text).put("voice", voice).toString()
                val body = json.toRequestBody("application/json".toMediaType())

                val audioBytes = client.newCall(
                    Request.Builder().url(System.getProperty("TTS_URL", TTS_URL)).post(body).build()
                ).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        Log.e(TAG, "TTS request failed: ${resp.code}")
                        // A failed status ends the IO block, so nothing is written or played.
                        return@withContext
                    }
                    resp.body?.bytes()
                } ?: return@withContext

                // Every request uses this one file name, which is why writes are locked and
                // checked against the newest request.
                val tempFile = File(cacheDir, "tts_audio.mp3")
                fileLock.withLock {
                    if (request != latestRequest) return@withContext
                    FileOutputStream(tempFile).use { fos ->
                        fos.write(audioBytes)
                    }
                }

                Log.d(TAG, "TTS audio saved: ${audioBytes.size} bytes")

                // Play via MediaPlayer on main thread
                withContext(Dispatchers.Main) {
                    // Checked again because a newer speak may have started while the file was
                    // being written.
                    if (request != latestRequest) return@withContext
                    val player = MediaPlayer()
                    player.setDataSource(tempFile.absolutePath)
                    // The field is cleared only if it still points to this player, so a newer
                    // clip's player is kept.
                    player.setOnCompletionListener { mp ->
                        mp.release()
                        if (mediaPlayer === mp) mediaPlayer = null
                        tempFile.delete()
                    }
                    player.setOnErrorListener { mp, _, _ ->
                        Log.e(TAG, "MediaPlayer error")
                        mp.release()
                        if (mediaPlayer === mp) mediaPlayer = null
                        tempFile.delete()
                        // Returning true marks the error as handled, so the completion listener is
                        // not called as well.
                        true
                    }
                    try {
                        // On failure the player is released before the exception reaches the outer
                        // catch, and mediaPlayer stays unset.
                        player.prepare()
                    } catch (e: Exception) {
                        player.release()
                        throw e
                    }
                    player.start()
                    mediaPlayer = player
                }

            } catch (e: Exception) {
                Log.e(TAG, "TTS speak failed", e)
            }
        }
    }

    /**
     * Releases the player whether or not it is playing, and ignores errors from a player in a bad
     * state.
     */
    fun stop() {
        mediaPlayer?.let { mp ->
            try {
                if (mp.isPlaying) mp.stop()
                mp.release()
            } catch (_: Exception) {}
            mediaPlayer = null
        }
    }

    fun release() {
        stop()
    }
}

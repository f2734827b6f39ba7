/*
 * Sends a voice transcript to a remote command endpoint on the IO dispatcher and always turns the
 * outcome into an AiGameCommand instead of throwing. A blank key, a non-success status, a missing
 * body and any exception each produce a fixed emotion and intensity. Only a parsed success copies
 * the response's interpretation into speech. All calls share the HTTP client and the Gson
 * instance.
 */
package net.calranix.gamepad.data

import android.util.Log

import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Interprets raw voice transcript via the openclaw command API.
 * Returns a structured AI game command.
 */
class CommandInterpreter(private val apiKey: String) {
    private val TAG = "CommandInterpreter"
    /**
     * A connect taking longer than 5 seconds or a read stalling past 15 throws, and interpret
     * catches that and reports it as a connection error.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val json = "application/json".toMediaType()

    companion object {
        private const val API_URL = "https://command-worker.example/api/v1/openclaw/command"
    }

    suspend fun interpret(userSpeech: String): AiGameCommand = withContext(Dispatchers.IO) {
        // A blank key skips the network entirely and echoes the transcript back as speech.
        if (apiKey.isBlank()) {
            Log.w(TAG, "No API key set, returning fallback")
            return@withContext AiGameCommand(
                emotion = "listening",
                intensity = 0.5f,
                speech = userSpeech,
                action = ""
            )
        }

        val body = gson.toJson(mapOf("text" to userSpeech, "session_id" to "android_session"))
        try {
            // A JVM system property named API_URL, when set, replaces the built-in endpoint.
            val req = Request.Builder()
                .url(System.getProperty("API_URL", API_URL))
                .addHeader("Authorization", "Bearer $apiKey")
                .addHeader("Content-Type", "application/json")
                .post(body.toRequestBody(json))
                .build()
            // use closes the response on every return path inside the block.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.e(TAG, "API error: ${resp.code}")
                    return@withContext AiGameCommand(
                        emotion = "danger",
                        intensity = 0.4f,
                        speech = "API error ${resp.code}",
                        action = ""
                    )
                }

                val respBody = resp.body?.string() ?: return@withContext AiGameCommand(speech = "Empty response")
                Log.d(TAG, "Openclaw response: $respBody")
                // A body that is not a JSON object makes Gson throw, which lands in the catch
                // below.
                val respJson = gson.fromJson(respBody, Map::class.java)
                val interpretation = respJson["interpretation"] as? String ?: "No interpretation"
                return@withContext AiGameCommand(
                    emotion = "focused",
                    intensity = 0.7f,
                    speech = interpretation,
                    action = ""
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Interpret failed", e)
            return@withContext AiGameCommand(
                emotion = "surprised",
                intensity = 0.6f,
                speech = "Connection error!",
                action = ""
            )
        }
    }
}

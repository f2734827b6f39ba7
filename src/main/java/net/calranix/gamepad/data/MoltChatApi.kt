/*
 * Sends a chat message for a champion to a remote chat endpoint and turns the JSON reply into a
 * MoltChatResponse. The suspend chat method runs on the IO dispatcher, writes the message, context
 * and earlier history as JSON with Gson, posts it with a bearer key, and reads the text and
 * emotion fields of the reply. A blank key, a non-success status, an empty body or any exception
 * gives a fallback response with fixed text and emotion instead of an error.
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

class MoltChatApi(private val apiKey: String) {

    /**
     * A connect or read timeout raises an exception, which ends in the connection-error fallback.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val jsonMediaType = "application/json".toMediaType()

    companion object {
        private const val TAG = "MoltChatApi"
        private const val CHAT_URL = "https://api.chat-service.example/v1/molt/chat"
    }

    suspend fun chat(
        championId: String,
        message: String,
        context: String = "",
        history: List<ChatMessage> = emptyList()
    ): MoltChatResponse = withContext(Dispatchers.IO) {
        // Checked before any request is built, so no network call is made without a key.
        if (apiKey.isBlank()) {
            Log.w(TAG, "No API key set, returning fallback")
            return@withContext MoltChatResponse("I need an API key to chat.", "idle")
        }

        // Plain maps make Gson write each history entry as an object with just role and content.
        val historyList = history.map { mapOf("role" to it.role, "content" to it.content) }

        val body = gson.toJson(mapOf(
            "champion_id" to championId,
            "message" to message,
            "context" to context,
            "history" to historyList
        ))

        try {
            val request = Request.Builder()
                .url(System.getProperty("CHAT_URL", CHAT_URL))
                .addHeader("Authorization", "Bearer $apiKey")
                .addHeader("Content-Type", "application/json")
                .post(body.toRequestBody(jsonMediaType))
                .build()

            // use closes the response on every return path inside the block.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e(TAG, "API error: ${response.code}")
                    return@withContext MoltChatResponse("API error ${response.code}", "danger")
                }

                val json = response.body?.string() ?: return@withContext MoltChatResponse("Empty response", "idle")
                Log.d(TAG, "Molt chat response: $json")

                // Parsed as an untyped map, so a missing or non-string text becomes "..." and
                // emotion becomes "idle"; for example, emotion 5 is read as a Double and gives
                // "idle".
                val map = gson.fromJson(json, Map::class.java)
                val text = map["text"] as? String ?: "..."
                val emotion = map["emotion"] as? String ?: "idle"
                MoltChatResponse(text, emotion)
            }
        } catch (e: Exception) {
            // Parse failures end up here as well as network failures.
            Log.e(TAG, "Chat request failed", e)
            MoltChatResponse("Connection error!", "surprised")
        }
    }
}

/*
 * Wraps a remote JSON service for one session flow: start a session, send text commands that come
 * back as lists of numeric HID commands, then end the session. Each call runs a blocking OkHttp
 * request on the IO dispatcher, sends the bearer key and org header, and returns a Result. A
 * non-success status becomes an ApiException, and any thrown exception becomes a failure. Callers
 * pass the session id returned by startSession to sendCommand and endSession. All calls share one
 * client and one Gson instance.
 */
package net.calranix.gamepad.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class OpenClawApi(
    private val baseUrl: String,
    private val apiKey: String,
    private val orgId: String
) {
    /**
     * A server that is slow to connect (over 10 s) or to answer (over 15 s) throws an IOException,
     * which each method's catch turns into Result.failure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val json = "application/json".toMediaType()

    /**
     * The message embeds the status code and the body, for example a 401 with no body gives "API
     * error 401: no body".
     */
    class ApiException(val code: Int, val body: String?) : Exception("API error $code: ${body ?: "no body"}")

    data class SessionResponse(
        @SerializedName("session_id") val sessionId: String,
        @SerializedName("profile_id") val profileId: String?,
        @SerializedName("game_name") val gameName: String?
    )

    data class CommandResponse(
        val matched: Boolean,
        val tier: Int,
        val confidence: Double,
        @SerializedName("voice_command") val voiceCommand: String?,
        @SerializedName("hid_commands") val hidCommands: List<HidCommand>,
        @SerializedName("credits_used") val creditsUsed: Double,
        val message: String?
    )

    data class HidCommand(
        val cmd: Int,
        val target: Int,
        val value: Int,
        @SerializedName("delay_ms") val delayMs: Int = 0
    )

    suspend fun startSession(profileId: String? = null): Result<SessionResponse> = withContext(Dispatchers.IO) {
        try {
            val body = gson.toJson(StartSessionRequest(profileId))
            val request = Request.Builder()
                .url("$baseUrl/api/v1/openclaw/session/start")
                .addHeader("Authorization", "Bearer $apiKey")
                .addHeader("X-Org-Id", orgId)
                .post(body.toRequestBody(json))
                .build()
            // execute() blocks the calling thread, which is why each method wraps its request in
            // withContext(Dispatchers.IO).
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                // string() reads the whole body and closes it, so the connection is released
                // before Gson parses the text.
                Result.success(gson.fromJson(response.body?.string(), SessionResponse::class.java))
            } else {
                Result.failure(ApiException(response.code, response.body?.string()))
            }
        } catch (e: Exception) {
            // Connection errors, timeouts and Gson parse errors all arrive here as failures
            // instead of propagating to the caller.
            Result.failure(e)
        }
    }

    suspend fun sendCommand(text: String, sessionId: String, profileId: String? = null): Result<CommandResponse> = withContext(Dispatchers.IO) {
        try {
            val body = gson.toJson(CommandRequest(text, sessionId, profileId))
            val request = Request.Builder()
                .url("$baseUrl/api/v1/openclaw/command")
                .addHeader("Authorization", "Bearer $apiKey")
                .addHeader("X-Org-Id", orgId)
                .post(body.toRequestBody(json))
                .build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                Result.success(gson.fromJson(response.body?.string(), CommandResponse::class.java))
            } else {
                Result.failure(ApiException(response.code, response.body?.string()))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun endSession(sessionId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // A one-entry map already yields the wire key session_id, so this request needs no
            // separate class.
            val body = gson.toJson(mapOf("session_id" to sessionId))
            val request = Request.Builder()
                .url("$baseUrl/api/v1/openclaw/session/end")
                .addHeader("Authorization", "Bearer $apiKey")
                .addHeader("X-Org-Id", orgId)
                .post(body.toRequestBody(json))
                .build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                // The success body is never read, so the response is closed here to release its
                // connection.
                response.close()
                Result.success(Unit)
            } else {
                Result.failure(ApiException(response.code, response.body?.string()))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * With Gson's default settings a null profileId is left out of the JSON entirely, so
     * "profile_id" is absent and is not sent as null.
     */
    private data class CommandRequest(
        val text: String,
        @SerializedName("session_id") val sessionId: String,
        @SerializedName("profile_id") val profileId: String? = null
    )

    private data class StartSessionRequest(
        @SerializedName("profile_id") val profileId: String? = null
    )
}

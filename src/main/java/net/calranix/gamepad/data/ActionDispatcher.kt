/*
 * Sends a game command to an HTTP worker and reports the outcome as an ActionResult. dispatch runs
 * on the IO dispatcher and POSTs the command as JSON to /action. It then reads the outcome
 * straight from that reply, or, when the reply carries a token, polls /action/status with it until
 * it sees a terminal status or the poll window closes. Each failure path returns Failed with a
 * stage label (post, execute, timeout or network) instead of throwing. The nested data classes
 * only shape the JSON bodies sent and read.
 */
package net.calranix.gamepad.data

import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * workerUrl is joined to each path with plain string concatenation, so a trailing slash here would
 * produce a double slash in the request URLs.
 */
class ActionDispatcher(private val workerUrl: String) {
    /**
     * The five-second connect and read limits bound each single POST or status call, separately
     * from the overall poll window.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()
    
    private val gson = Gson()
    private val json = "application/json".toMediaType()

    companion object {
        private const val TAG = "ActionDispatcher"
        private const val POLL_INTERVAL_MS = 200L
        // With 200 ms spacing inside an 800 ms window, at most four status requests are made,
        // because iterations can only begin at or after 0, 200, 400 and 600 ms into the window.
        private const val POLL_TIMEOUT_MS = 800L
    }

    suspend fun dispatch(cmd: GameCommand): ActionResult = withContext(Dispatchers.IO) {
        // Confirmed latency is measured from here, so it includes the POST and every poll, not
        // just the final status call.
        val startTime = System.currentTimeMillis()
        
        try {
            // POST /action
            val requestBody = gson.toJson(
                ActionRequest(
                    intent = cmd.intent,
                    key = cmd.key,
                    holdMs = cmd.holdMs,
                    game = cmd.game
                )
            )
            
            val request = Request.Builder()
                .url("$workerUrl/action")
                .post(requestBody.toRequestBody(json))
                .build()
            
            // A blocking execute is used because the whole body runs on Dispatchers.IO, and any
            // exception it throws falls to the outer catch and becomes a network failure.
            val response = client.newCall(request).execute()
            
            if (!response.isSuccessful) {
                val body = response.body?.string()
                Log.e(TAG, "POST /action failed: ${response.code} $body")
                return@withContext ActionResult.Failed("post", "HTTP ${response.code}")
            }
            
            val actionResponse = gson.fromJson(
                response.body?.string(),
                ActionResponse::class.java
            )
            
            // Sem token: o resultado vem direto na resposta do POST
            if (actionResponse.token == null) {
                // A token-less reply gives nothing to poll, so any status other than completed or
                // error yields Unknown.
                return@withContext when (actionResponse.status) {
                    "completed" -> ActionResult.Confirmed(System.currentTimeMillis() - startTime)
                    "error" -> ActionResult.Failed("post", actionResponse.error ?: "unknown")
                    else -> ActionResult.Unknown
                }
            }
            
            // Polling da confirmação
            val deadline = System.currentTimeMillis() + POLL_TIMEOUT_MS
            
            // The deadline is checked before the delay, so an iteration that starts just before it
            // still sleeps and then polls once more.
            while (System.currentTimeMillis() < deadline) {
                delay(POLL_INTERVAL_MS)
                
                val statusRequest = Request.Builder()
                    .url("$workerUrl/action/status?token=${actionResponse.token}")
                    .get()
                    .build()
                
                // Errors from a single poll, including bodies that fail to parse, are logged, and
                // the loop carries on until the deadline.
                try {
                    val statusResponse = client.newCall(statusRequest).execute()
                    
                    if (statusResponse.isSuccessful) {
                        val status = gson.fromJson(
                            statusResponse.body?.string(),
                            StatusResponse::class.java
                        )
                        
                        // Any other status, including null, falls through, and polling continues.
                        when (status.status) {
                            "completed" -> {
                                val latency = System.currentTimeMillis() - startTime
                                Log.d(TAG, "Action confirmed in ${latency}ms")
                                return@withContext ActionResult.Confirmed(latency)
                            }
                            "failed", "error" -> {
                                return@withContext ActionResult.Failed(
                                    "execute",
                                    status.error ?: "execution failed"
                                )
                            }
                        }
                    } else {
                        statusResponse.close()
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Poll failed, retrying", e)
                }
            }
            
            Log.w(TAG, "Poll timeout after ${POLL_TIMEOUT_MS}ms")
            // This is reached only when no poll saw a terminal status within the window.
            ActionResult.Failed("timeout", "no response from extension")
            
        } catch (e: Exception) {
            Log.e(TAG, "Dispatch failed", e)
            ActionResult.Failed("network", e.message ?: "unknown error")
        }
    }

    /**
     * hold_ms is the only JSON key that differs from its property name.
     */
    private data class ActionRequest(
        val intent: String,
        val key: String,
        @SerializedName("hold_ms") val holdMs: Int,
        val game: String
    )

    /**
     * The fields are nullable because Gson leaves absent keys null, and a null token selects the
     * direct-result path.
     */
    private data class ActionResponse(
        val token: String?,
        val status: String?,
        val error: String?
    )

    private data class StatusResponse(
        val status: String?,
        @SerializedName("completed_at") val completedAt: Long?,
        val error: String?
    )
}

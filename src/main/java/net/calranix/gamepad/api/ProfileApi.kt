/*
 * Calls a remote HID profile service over HTTP to list profiles, fetch one profile and fetch a
 * profile's voice commands. Each call switches to the IO dispatcher and blocks there on OkHttp's
 * synchronous execute. All three methods share one OkHttpClient and one Gson instance and send
 * apiKey as a Bearer token. Each wraps its outcome in a Result: parsed JSON on a 2xx status, an
 * OpenClawApi.ApiException carrying the status code and body text otherwise, and any thrown
 * exception as a failure. No call depends on another, so they can run in any order.
 */
package net.calranix.gamepad.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * yoonit HID Profile API Client
 *
 * 封装 yoonit HID 配置文件 API 调用
 */
class ProfileApi(
    private val baseUrl: String,
    private val apiKey: String
) {

    /**
     * Shared by every request: connecting may take up to 10 seconds, and each read may wait up to
     * 15 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val json = "application/json".toMediaType()

    /** HID 配置文件 */
    data class HidProfile(
        val id: String,
        @SerializedName("org_id")
        val orgId: String?,
        @SerializedName("game_name")
        val gameName: String,
        @SerializedName("platform")
        val platform: String?,
        @SerializedName("is_public")
        val isPublic: Boolean,
        @SerializedName("creator_id")
        val creatorId: String?,
        val commands: List<VoiceCommand>?
    )

    /** 语音命令 */
    data class VoiceCommand(
        val id: String?,
        @SerializedName("profile_id")
        val profileId: String?,
        val phrase: String,
        val aliases: List<String>,
        @SerializedName("hid_commands")
        val hidCommands: List<OpenClawApi.HidCommand>,
        val category: String?
    )

    /** 配置列表响应 */
    data class ProfileListResponse(
        val data: List<HidProfile>,
        val total: Int,
        val page: Int,
        val limit: Int
    )

    /**
     * 获取 HID 配置列表
     */
    suspend fun listProfiles(
        gameName: String? = null,
        isPublic: Boolean? = null,
        page: Int = 1,
        limit: Int = 20
    ): Result<ProfileListResponse> = withContext(Dispatchers.IO) {
        try {
            // With page=2, limit=20 and gameName "Halo 3", this yields
            // .../v1/yoonit/profiles?page=2&limit=20&game_name=Halo+3, because URLEncoder turns
            // the space into '+'.
            var url = "$baseUrl/v1/yoonit/profiles?page=$page&limit=$limit"
            gameName?.let { url += "&game_name=" + URLEncoder.encode(it, "UTF-8") }
            // A null isPublic leaves the filter out; otherwise it is appended as the text true or
            // false.
            isPublic?.let { url += "&is_public=$it" }

            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $apiKey")
                .get()
                .build()

            // execute blocks the thread until the response arrives, which is why the body runs
            // under Dispatchers.IO.
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                // The body is read once as a string and mapped onto the data/total/page/limit
                // wrapper.
                val result = gson.fromJson(response.body?.string(), ProfileListResponse::class.java)
                Result.success(result)
            } else {
                // For a non-2xx status the body is kept as text, so the caller can read the
                // server's error message.
                Result.failure(OpenClawApi.ApiException(response.code, response.body?.string()))
            }
        } catch (e: Exception) {
            // Timeouts, connection errors and malformed JSON come back as failures instead of
            // being thrown to the caller.
            Result.failure(e)
        }
    }

    /**
     * 获取单个配置详情
     */
    suspend fun getProfile(profileId: String): Result<HidProfile> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$baseUrl/v1/yoonit/profiles/$profileId")
                .addHeader("Authorization", "Bearer $apiKey")
                .get()
                .build()

            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val result = gson.fromJson(response.body?.string(), HidProfile::class.java)
                Result.success(result)
            } else {
                Result.failure(OpenClawApi.ApiException(response.code, response.body?.string()))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 获取语音命令列表
     */
    suspend fun getCommands(profileId: String): Result<List<VoiceCommand>> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$baseUrl/v1/yoonit/commands?profile_id=$profileId")
                .addHeader("Authorization", "Bearer $apiKey")
                .get()
                .build()

            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                // A TypeToken keeps the generic element type, so the elements come back as
                // VoiceCommand objects rather than untyped maps.
                val type = object : TypeToken<List<VoiceCommand>>() {}.type
                // This endpoint answers with a bare JSON array, unlike listProfiles, which reads a
                // wrapper object.
                val result: List<VoiceCommand> = gson.fromJson(response.body?.string(), type)
                Result.success(result)
            } else {
                Result.failure(OpenClawApi.ApiException(response.code, response.body?.string()))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}

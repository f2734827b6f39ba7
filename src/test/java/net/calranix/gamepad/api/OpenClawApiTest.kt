/*
 * Checks OpenClawApi against a local MockWebServer: the paths, bearer and org headers and JSON
 * bodies it sends, and the typed results or ApiException it returns. Each step enqueues one
 * response, makes one call, then takes the matching recorded request, so calls and takeRequest
 * must alternate in that order. Every call returns a Result, unwrapped with getOrThrow or
 * exceptionOrNull.
 */
package net.calranix.gamepad.api

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class OpenClawApiTest {
    private val server = MockWebServer().apply { start() }
    /**
     * The trailing slash is trimmed from the server URL so paths that begin with "/" join it
     * without a double slash.
     */
    private val api = OpenClawApi(server.url("").toString().trimEnd('/'), "key", "org-7")

    @After
    fun tearDown() = server.shutdown()

    /**
     * Every request carries the same bearer key and org id, so the header checks live here once.
     */
    private fun takeRequest(path: String, body: String) = server.takeRequest().also {
        assertEquals(path, it.path)
        assertEquals("Bearer key", it.getHeader("Authorization"))
        assertEquals("org-7", it.getHeader("X-Org-Id"))
        assertEquals(body, it.body.readUtf8())
    }

    @Test
    fun sessionCommandAndEnd() = runBlocking<Unit> {
        server.enqueue(MockResponse().setBody("""{"session_id":"s1","profile_id":null,"game_name":"Genshin"}"""))
        assertEquals(OpenClawApi.SessionResponse("s1", null, "Genshin"), api.startSession().getOrThrow())
        takeRequest("/api/v1/openclaw/session/start", "{}")

        server.enqueue(MockResponse().setBody("""{"matched":true,"tier":1,"confidence":0.9,"voice_command":"burst",
            "hid_commands":[{"cmd":1,"target":20,"value":1}],"credits_used":0.5,"message":"ok"}"""))
        val command = api.sendCommand("use burst", "s1", "p1").getOrThrow()
        // The JSON has no delay_ms, which becomes 0 in the fourth field.
        assertEquals(listOf(OpenClawApi.HidCommand(1, 20, 1, 0)), command.hidCommands)
        assertEquals("burst", command.voiceCommand)
        takeRequest("/api/v1/openclaw/command", """{"text":"use burst","session_id":"s1","profile_id":"p1"}""")

        // An empty 204 answer still succeeds, as Unit.
        server.enqueue(MockResponse().setResponseCode(204))
        assertEquals(Unit, api.endSession("s1").getOrThrow())
        takeRequest("/api/v1/openclaw/session/end", """{"session_id":"s1"}""")
    }

    @Test
    fun non2xxIsApiException() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(401).setBody("bad key"))
        val error = api.sendCommand("hi", "s1").exceptionOrNull() as OpenClawApi.ApiException
        assertEquals(401, error.code)
        assertEquals("API error 401: bad key", error.message)
        server.enqueue(MockResponse().setResponseCode(404))
        assertEquals(404, (api.endSession("gone").exceptionOrNull() as OpenClawApi.ApiException).code)
    }
}

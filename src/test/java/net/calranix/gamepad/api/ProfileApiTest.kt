/*
 * Checks ProfileApi's list, fetch and command calls against a MockWebServer. It covers the query
 * strings built, the bearer header, and how profile and command JSON map to data classes. Failures
 * reuse OpenClawApi.ApiException, whose body field keeps the server's raw text.
 */
package net.calranix.gamepad.api

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class ProfileApiTest {
    private val server = MockWebServer().apply { start() }
    private val api = ProfileApi(server.url("").toString().trimEnd('/'), "key")
    /**
     * One command as the server sends it. It is reused nested inside a profile and as an element
     * of a bare array, so both parsings see identical data.
     */
    private val command = """{"id":"c1","profile_id":"p1","phrase":"burst","aliases":["ult"],
        "hid_commands":[{"cmd":1,"target":20,"value":1,"delay_ms":50}],"category":"combat"}"""

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun listsProfilesWithFiltersAndPaging() = runBlocking {
        val body = """{"data":[{"id":"p1","org_id":null,"game_name":"my game","platform":"pc","is_public":true,
            "creator_id":null,"commands":null}],"total":1,"page":2,"limit":5}"""
        server.enqueue(MockResponse().setBody(body))
        // Page and limit come first in the query, then the filters; the space in the game name is
        // form-encoded as "+".
        val list = api.listProfiles(gameName = "my game", page = 2, limit = 5).getOrThrow()
        assertEquals(listOf("my game"), list.data.map { it.gameName })
        assertEquals(1, list.total)
        val request = server.takeRequest()
        assertEquals("/v1/yoonit/profiles?page=2&limit=5&game_name=my+game", request.path)
        assertEquals("Bearer key", request.getHeader("Authorization"))

        server.enqueue(MockResponse().setBody(body))
        // With no paging given, the defaults are page 1 and limit 20, and a false filter is still
        // sent.
        api.listProfiles(isPublic = false)
        assertEquals("/v1/yoonit/profiles?page=1&limit=20&is_public=false", server.takeRequest().path)
    }

    @Test
    fun profileAndCommands() = runBlocking {
        // Fields such as org_id and platform are absent here, so the profile type must accept them
        // missing.
        server.enqueue(MockResponse().setBody("""{"id":"p1","game_name":"Genshin","is_public":false,"commands":[$command]}"""))
        val profile = api.getProfile("p1").getOrThrow()
        assertEquals("burst", profile.commands!!.single().phrase)
        assertEquals("/v1/yoonit/profiles/p1", server.takeRequest().path)

        server.enqueue(MockResponse().setBody("[$command]"))
        val commands = api.getCommands("p1").getOrThrow()
        // Here delay_ms is present, so the fourth HidCommand field is 50.
        assertEquals(listOf(OpenClawApi.HidCommand(1, 20, 1, 50)), commands.single().hidCommands)
        assertEquals(listOf("ult"), commands.single().aliases)
        assertEquals("/v1/yoonit/commands?profile_id=p1", server.takeRequest().path)
    }

    @Test
    fun non2xxIsApiException() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(404).setBody("no such profile"))
        val error = api.getProfile("nope").exceptionOrNull() as OpenClawApi.ApiException
        assertEquals(404, error.code)
        assertEquals("no such profile", error.body)
    }
}

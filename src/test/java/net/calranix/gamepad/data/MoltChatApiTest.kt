/*
 * Checks MoltChatApi.chat against a MockWebServer named through the CHAT_URL system property. It
 * covers the request body and bearer header sent, the reply parsed, and the fixed replies given
 * when no answer can be had. JUnit builds a new instance per test, so each test has its own server
 * and property, cleared again in tearDown.
 */
package net.calranix.gamepad.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MoltChatApiTest {
    private val server = MockWebServer().apply { start() }

    init {
        // Set in init, before any test builds a MoltChatApi, so every client here is pointed at
        // this server.
        System.setProperty("CHAT_URL", server.url("/v1/molt/chat").toString())
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("CHAT_URL")
    }

    @Test
    fun replyTextAndEmotion() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"text":"Behind you!","emotion":"danger"}"""))
        val history = listOf(ChatMessage("user", "hi"), ChatMessage("assistant", "hey"))
        assertEquals(MoltChatResponse("Behind you!", "danger"), MoltChatApi("key").chat("molt", "help", "boss", history))
        val request = server.takeRequest()
        assertEquals("Bearer key", request.getHeader("Authorization"))
        assertEquals("""{"champion_id":"molt","message":"help","context":"boss","history":""" +
            """[{"role":"user","content":"hi"},{"role":"assistant","content":"hey"}]}""", request.body.readUtf8())
    }

    @Test
    fun fallbacks() = runBlocking {
        // A blank key gives a fixed reply without any request, as a requestCount of 0 confirms.
        assertEquals(MoltChatResponse("I need an API key to chat.", "idle"), MoltChatApi(" ").chat("molt", "hi"))
        assertEquals(0, server.requestCount)
        server.enqueue(MockResponse().setResponseCode(503))
        assertEquals(MoltChatResponse("API error 503", "danger"), MoltChatApi("key").chat("molt", "hi"))
        // Shut down last, because the 503 case needs the server running.
        server.shutdown()
        assertEquals(MoltChatResponse("Connection error!", "surprised"), MoltChatApi("key").chat("molt", "hi"))
    }
}

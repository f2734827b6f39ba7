/*
 * Exercises ActionDispatcher's two paths. A POST to /action either answers with a final status, or
 * returns a token that is then polled at /action/status until it settles. Responses are queued in
 * call order, so each answer list must match the requests one dispatch makes. Each outcome maps to
 * an ActionResult: completed is Confirmed, an error is Failed with the stage where it happened,
 * and an unrecognised status is Unknown.
 */
package net.calranix.gamepad.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

// Robolectric gives android.util.Log a body.
@RunWith(AndroidJUnit4::class)
class ActionDispatcherTest {
    private val server = MockWebServer().apply { start() }
    private val dispatcher = ActionDispatcher(server.url("").toString().trimEnd('/'))
    private val burst = GameCommand("burst", "Q")

    @After
    fun tearDown() = server.shutdown()

    private fun answer(vararg bodies: String) = bodies.forEach { server.enqueue(MockResponse().setBody(it)) }

    @Test
    fun directResultFromThePost() = runBlocking {
        answer("""{"status":"completed"}""")
        assertTrue(dispatcher.dispatch(burst) is ActionResult.Confirmed)
        val post = server.takeRequest()
        assertEquals("/action", post.path)
        // The body carries the command's intent and key, a hold of 0 ms and a fixed game value.
        assertEquals("""{"intent":"burst","key":"Q","hold_ms":0,"game":"genshin"}""", post.body.readUtf8())

        // Two answers for two dispatches: the first fails at the post stage with the server's
        // error text, and the second's "queued" status gives Unknown.
        answer("""{"status":"error","error":"no window"}""", """{"status":"queued"}""")
        assertEquals(ActionResult.Failed("post", "no window"), dispatcher.dispatch(burst))
        assertEquals(ActionResult.Unknown, dispatcher.dispatch(burst))
    }

    @Test
    fun tokenIsPolled() = runBlocking {
        answer("""{"token":"t1"}""", """{"status":"pending"}""", """{"status":"completed","completed_at":1}""")
        assertTrue(dispatcher.dispatch(burst) is ActionResult.Confirmed)
        server.takeRequest()
        assertEquals("/action/status?token=t1", server.takeRequest().path)

        answer("""{"token":"t2"}""", """{"status":"failed","error":"key stuck"}""")
        assertEquals(ActionResult.Failed("execute", "key stuck"), dispatcher.dispatch(burst))

        // Eight pending answers are enough for the poll loop to give up, so the dispatcher never
        // waits on an unanswered request.
        answer("""{"token":"t3"}""", *Array(8) { """{"status":"pending"}""" })
        assertEquals(ActionResult.Failed("timeout", "no response from extension"), dispatcher.dispatch(burst))
    }

    @Test
    fun httpAndNetworkFailures() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(ActionResult.Failed("post", "HTTP 500"), dispatcher.dispatch(burst))
        // With the server gone the request itself fails, and the failure is reported at the
        // network stage.
        server.shutdown()
        assertEquals("network", (dispatcher.dispatch(burst) as ActionResult.Failed).stage)
    }
}

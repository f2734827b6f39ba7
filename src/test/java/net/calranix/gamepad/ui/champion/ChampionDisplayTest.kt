/*
 * Launches MainActivity and finds the avatar's WebView to check how the Champion screen drives it.
 * It covers the page loaded from app assets, the JavaScript sent for each beat, the asset bytes
 * served for the model request, and the replay of the current emotion once a recreated activity's
 * page finishes. The view model is fetched through ViewModelProvider on the activity, the same
 * owner the screen uses. The main looper is idled after each beat so the posted script runs before
 * the shadow is read.
 */
package net.calranix.gamepad.ui.champion

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.calranix.gamepad.MainActivity
import net.calranix.gamepad.data.Beat
import net.calranix.gamepad.data.ChampionViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ChampionDisplayTest {
    /**
     * Searches the view tree depth-first and returns the first WebView found, or null when there
     * is none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun loadsThePageAndPassesBeatsToIt() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val webView = findWebView(activity.window.decorView)!!
                val shadow = shadowOf(webView)
                assertEquals("https://appassets.androidplatform.net/assets/champion.html", shadow.lastLoadedUrl)

                val viewModel = ViewModelProvider(activity)[ChampionViewModel::class.java]
                viewModel.applyBeat(Beat(emotion = "combat", intensity = 0.9f))
                shadowOf(activity.mainLooper).idle()
                // A beat without speech sends setEmotion with the emotion name and its intensity,
                // 0.9 here.
                assertEquals("window.setEmotion('combat', 0.9)", shadow.lastEvaluatedJavascript)
                viewModel.applyBeat(Beat(emotion = "combat", intensity = 0.9f, speech = "it's on"))
                shadowOf(activity.mainLooper).idle()
                // Same emotion, now with speech: the last script is speak, with the apostrophe
                // escaped as \' so it stays inside the single-quoted JavaScript string.
                assertEquals("window.speak('it\\'s on')", shadow.lastEvaluatedJavascript)

                val request = object : WebResourceRequest {
                    override fun getUrl() = Uri.parse("https://appassets.androidplatform.net/assets/model.vrm")
                    override fun isForMainFrame() = false
                    override fun isRedirect() = false
                    override fun hasGesture() = false
                    override fun getMethod() = "GET"
                    override fun getRequestHeaders() = emptyMap<String, String>()
                }
                // A hand-built GET for the model file goes through the page's client as a
                // subresource request would. The answer must be the asset's exact bytes with a
                // matching Content-Length.
                val response = shadow.webViewClient.shouldInterceptRequest(webView, request)!!
                val expected = activity.assets.open("model.vrm").readBytes()
                assertArrayEquals(expected, response.data.readBytes())
                assertEquals(expected.size.toString(), response.responseHeaders["Content-Length"])
            }
        }
    }

    @Test
    fun aNewPageGetsTheCurrentEmotionOnceLoaded() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { ViewModelProvider(it)[ChampionViewModel::class.java].applyBeat(Beat(emotion = "combat", intensity = 0.9f)) }
            // The view model outlives the activity, so the new page starts with its emotion.
            scenario.recreate()
            scenario.onActivity { activity ->
                val webView = findWebView(activity.window.decorView)!!
                // Scripts run before the page has loaded are lost with the blank document; this stands for them.
                webView.evaluateJavascript("void 0", null)
                // Called by hand to stand for the load finishing; the last script can only equal
                // setEmotion again if this call sent it.
                shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
                shadowOf(activity.mainLooper).idle()
                assertEquals("window.setEmotion('combat', 0.9)", shadowOf(webView).lastEvaluatedJavascript)
            }
        }
    }
}

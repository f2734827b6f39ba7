/*
 * Shows a champion character in a WebView that loads an HTML page from the app's assets, and
 * drives it through JavaScript calls whenever the composable's inputs change. Each of the three
 * effects also keys on pageLoaded, which the WebViewClient sets in onPageFinished, so values given
 * before the page exists are sent again after it loads. Requests for .vrm or .glb files are served
 * by shouldInterceptRequest straight from the assets; all other requests go through a
 * WebViewAssetLoader. A JavaScript interface hands the page the model URL, and a one-time layout
 * listener fires a resize event once the view has a real size.
 */
package net.calranix.gamepad.ui.champion

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewAssetLoader
import java.io.BufferedInputStream

@Composable
fun ChampionDisplay(
    emotion: String,
    intensity: Float,
    memoryPulse: Boolean,
    speechText: String = "",
    modifier: Modifier = Modifier
) {
    // Holds null until the factory below runs, so the calls in the effects below do nothing until
    // then. Each effect runs again once the page has loaded, so the current values reach it.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Set to true only from onPageFinished and never reset here, so each effect reruns once when
    // the page is ready.
    var pageLoaded by remember { mutableStateOf(false) }

    // Runs on first composition, on any change to emotion or intensity, and once more on load; the
    // Float prints through Kotlin's toString, e.g. "happy" and 0.5 give window.setEmotion('happy',
    // 0.5).
    LaunchedEffect(emotion, intensity, pageLoaded) {
        webView?.evaluateJavascript("window.setEmotion('$emotion', $intensity)", null)
    }

    // Only a true memoryPulse sends a call; turning it false sends nothing.
    LaunchedEffect(memoryPulse, pageLoaded) {
        if (memoryPulse) {
            webView?.evaluateJavascript("window.setDanceIntensity(1.0)", null)
        }
    }

    LaunchedEffect(speechText, pageLoaded) {
        // An empty string sends nothing, and the same text twice in a row does not rerun the
        // effect because its key is unchanged.
        if (speechText.isNotEmpty()) {
            // Backslashes are doubled first so the ones added before quotes are not doubled again,
            // e.g. a'b\c becomes a\'b\\c; newlines turn into spaces because a raw newline would
            // break the single-quoted JavaScript string.
            val escaped = speechText.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ")
            webView?.evaluateJavascript("window.speak('$escaped')", null)
        }
    }

    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // Maps the loader's domain path /assets/ onto files in the APK's assets folder.
                val assetLoader = WebViewAssetLoader.Builder()
                    .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
                    .build()

                setLayerType(View.LAYER_TYPE_NONE, null)

                settings.javaScriptEnabled = true
                settings.allowFileAccess = true
                settings.domStorageEnabled = true
                // Lets the page start audio or video without a tap.
                settings.mediaPlaybackRequiresUserGesture = false
                settings.useWideViewPort = false
                settings.loadWithOverviewMode = false
                settings.allowFileAccessFromFileURLs = true
                settings.allowUniversalAccessFromFileURLs = true

                webChromeClient = WebChromeClient()

                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        pageLoaded = true
                    }

                    override fun shouldInterceptRequest(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): WebResourceResponse? {
                        // A request with no URL goes to the base class unchanged.
                        val url = request?.url ?: return super.shouldInterceptRequest(view, request)
                        
                        // For VRM/GLB files, open the asset directly and serve it with its length
                        if (url.path?.endsWith(".vrm") == true || url.path?.endsWith(".glb") == true) {
                            // Turns the URL path into an asset name, e.g. /assets/model.vrm gives
                            // model.vrm.
                            val path = url.path?.removePrefix("/assets/") ?: return null
                            try {
                                // openFd throws for assets stored compressed in the APK, which
                                // leads to the fallback below; when it works, the descriptor's
                                // length fills Content-Length.
                                val afd = context.assets.openFd(path)
                                val assetStream = afd.createInputStream()
                                val headers = mapOf(
                                    "Content-Length" to afd.length.toString(),
                                    "Access-Control-Allow-Origin" to "*"
                                )
                                // The stream is wrapped in a 128 KiB buffer (131072 = 128 × 1024).
                                return WebResourceResponse(
                                    "application/octet-stream", null, 200, "OK", headers,
                                    BufferedInputStream(assetStream, 131072)
                                )
                            } catch (e: Exception) {
                                try {
                                    val assetStream = context.assets.open(path)
                                    // This shorter constructor sets no headers, so the response
                                    // carries no length or CORS header.
                                    return WebResourceResponse(
                                        "application/octet-stream", null,
                                        BufferedInputStream(assetStream, 131072)
                                    )
                                } catch (e2: Exception) { }
                            }
                            // If both opens fail, returning null leaves the request to the
                            // WebView's normal loading.
                            return null
                        }
                        // Everything else, including the HTML page, goes to the asset loader;
                        // paths it does not match fall to the base class.
                        return assetLoader.shouldInterceptRequest(url) ?: super.shouldInterceptRequest(view, request)
                    }
                }

                // Deep purple background
                setBackgroundColor(Color.parseColor("#330044"))
                // Page scripts reach this object as championBridge; only methods marked
                // @JavascriptInterface are callable from them.
                addJavascriptInterface(object {
                    @JavascriptInterface
                    fun getModelUrl(): String {
                        return "https://appassets.androidplatform.net/assets/model.vrm"
                    }
                }, "championBridge")
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                // Access assets through the appassets.androidplatform.net virtual domain
                loadUrl("https://appassets.androidplatform.net/assets/champion.html")

                // The listener is never removed; fired turns every later layout pass into a no-op,
                // and the 100-pixel check skips passes where the view is still collapsed.
                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    var fired = false
                    override fun onGlobalLayout() {
                        if (!fired && width > 100 && height > 100) {
                            fired = true
                            evaluateJavascript("window.dispatchEvent(new Event('resize'))", null)
                        }
                    }
                })

                // Publishing the view here gives the effects a target for their calls.
                webView = this
            }
        },
        modifier = modifier
    )
}

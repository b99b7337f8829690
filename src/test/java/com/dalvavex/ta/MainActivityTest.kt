/*
 * Exercises MainActivity under Robolectric, with each test acting as the web page. A test calls
 * the WebViewClient and DownloadListener hooks or the bridge methods, then answers whatever script
 * the app evaluated last through its callback. Timed and asynchronous steps are driven through the
 * paused main looper. idleFor advances its clock, and awaitMainLooper waits for work done on
 * download threads. Each test gets a fresh activity, since JUnit recreates the fields for every
 * test.
 */
package com.dalvavex.ta

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dalvavex.ta.databinding.ActivityMainBinding
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Robolectric plays Android; each test plays the web page through the WebView and the bridge. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through to resumed, so the WebView, the bridge and the live tick
     * already exist when a test starts.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView: WebView = activity.findViewById(R.id.webView)
    private val page = shadowOf(webView)
    private val bridge = page.getJavascriptInterface("AndroidNative") as MainActivity.WebAppInterface
    private val cover: View = activity.findViewById(R.id.loadingCover)
    private val downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!

    /** The page answers the script that the app evaluated last. */
    private fun answer(value: String) = page.lastEvaluatedJavascriptCallback.onReceiveValue(value)

    /**
     * Advances the main looper's clock and runs everything due by then; this is how the timed
     * cover and the tick are tested.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * A minimal request; only the URL and the main-frame flag vary between tests.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launchLoadsTheWebAppWithTheNativeUserAgentAndBridge() {
        assertEquals(MainActivity.GSTBILLS_URL, page.lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith(" TA-Native-App"))
        assertTrue(page.getJavascriptInterface("AndroidNative") is MainActivity.WebAppInterface)
    }

    @Test
    fun bindingHoldsTheThreeViewsAndNamesTheOneThatIsMissing() {
        val binding = ActivityMainBinding.inflate(LayoutInflater.from(activity))
        assertSame(binding.root, binding.loadingCover.parent)
        assertSame(binding.swipeRefresh, binding.webView.parent)

        val root = binding.root
        root.removeView(binding.swipeRefresh)
        val error = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(root) }
        assertTrue(error.message!!.endsWith("id/swipeRefresh"))
    }

    @Test
    fun pageLoadShowsTheCoverThenInjectsTheAppShellOnceTheTokenIsRead() {
        // Hidden first, so the assertion shows that onPageStarted itself makes the cover visible.
        cover.visibility = View.GONE
        page.webViewClient.onPageStarted(webView, MainActivity.GSTBILLS_URL, null)
        assertEquals(View.VISIBLE, cover.visibility)

        page.webViewClient.onPageFinished(webView, MainActivity.GSTBILLS_URL)
        assertTrue(page.lastEvaluatedJavascript.contains("getItem('gst_token')"))
        // Answering the token read leads to the shell injection. The cover then stays up for 250
        // ms, so 249 ms leaves it showing and one more hides it.
        answer("\"tok1\"")
        assertTrue(page.lastEvaluatedJavascript.contains("ta-native-css"))

        idleFor(249)
        assertEquals(View.VISIBLE, cover.visibility)
        idleFor(1)
        assertEquals(View.GONE, cover.visibility)
    }

    @Test
    fun liveTickRunsEveryThreeSecondsOnlyWhileResumed() {
        // A marker shows whether any script was evaluated after it.
        webView.evaluateJavascript("marker", null)
        idleFor(3000)
        assertTrue(page.lastEvaluatedJavascript.contains("taLiveTick"))

        // Once paused, two full periods pass without a tick replacing the marker.
        controller.pause()
        webView.evaluateJavascript("marker", null)
        idleFor(6000)
        assertEquals("marker", page.lastEvaluatedJavascript)
    }

    @Test
    fun linksToTheWebAppBlobAndDataStayWhileOtherSitesOpenOutside() {
        // None of these leave the WebView or start an activity.
        for (url in listOf("https://gst-app.example/gstbills/#/sales", "blob:https://gst-app.example/1", "data:text/plain,hi")) {
            assertFalse(url, page.webViewClient.shouldOverrideUrlLoading(webView, request(url)))
        }
        assertNull(shadowOf(activity).nextStartedActivity)

        // The second URL only mentions the app's host in its query and still opens outside.
        for (url in listOf("https://maps.example/place", "https://maps.example/?from=gst-app.example")) {
            assertTrue(url, page.webViewClient.shouldOverrideUrlLoading(webView, request(url)))
            val view = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(url, view.dataString)
        }

        // checkActivities(true) makes startActivity fail when no activity resolves the intent, so
        // the app falls back to its toast.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(webView, request("upi://pay?pa=shop@bank")))
        assertEquals("No app to open this link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun exportLinksAreTakenOverAndDownloadedUnderTheirLedgerName() {
        GstServer().use { server ->
            assertTrue(page.webViewClient.shouldOverrideUrlLoading(webView, request(server.url("/api/gst/export/original"))))
            answer("\"tok1\"")
            awaitMainLooper()
            assertArrayEquals(server.body, File(downloads, "Original_Bills.zip").readBytes())
        }
    }

    @Test
    fun pageDownloadsOfDocumentsAreSavedOnlyWithDownloadOne() {
        GstServer().use { server ->
            val disposition = "attachment; filename=\"bill.pdf\""
            // Without download=1 the listener must stay silent, so no toast appears.
            page.downloadListener.onDownloadStart(server.url("/api/gst/documents/5"), "", disposition, "application/pdf", 15)
            assertEquals(0, ShadowToast.shownToastCount())

            // With download=1 the file is saved under the name from the Content-Disposition
            // header.
            page.downloadListener.onDownloadStart(server.url("/api/gst/documents/5?download=1"), "", disposition, "application/pdf", 15)
            answer("\"tok1\"")
            awaitMainLooper()
            assertArrayEquals(server.body, File(downloads, "bill.pdf").readBytes())
        }
    }

    @Test
    fun blobDownloadsAreFetchedByThePageAndSavedFromTheDataUrlItHandsBack() {
        // The bridge hands blob URLs back to the page. The script fetches the blob, reads it as a
        // data URL and calls saveBase64File with the same name. The URL inside the script is
        // JSON-escaped.
        bridge.downloadUrl("blob:https://gst-app.example/5f1c", "bill.pdf")
        val script = page.lastEvaluatedJavascript
        assertTrue(script.contains("fetch(\"blob:https:\\/\\/gst-app.example\\/5f1c\")"))
        assertTrue(script.contains("AndroidNative.saveBase64File(String(reader.result || ''), \"bill.pdf\")"))

        // The page's reply is saved through the main looper, so the test waits before reading the
        // file.
        bridge.saveBase64File("data:application/pdf;base64,JVBERi0xLjQ=", "bill.pdf")
        awaitMainLooper()
        assertArrayEquals("%PDF-1.4".toByteArray(), File(downloads, "bill.pdf").readBytes())
    }

    @Test
    fun loginIsMirroredIntoSessionAndLogoutClearsItAndReloadsTheLoginPage() {
        // Login reads the token, then gst_user. If that JSON doesn't parse, the session keeps the
        // role the page passed.
        bridge.onUserLoggedIn("admin")
        answer("\"tok1\"")
        assertTrue(page.lastEvaluatedJavascript.contains("getItem('gst_user')"))
        answer("\"not json\"")
        assertEquals("admin", Session.role(activity))

        bridge.onUserLoggedIn("admin")
        answer("\"tok1\"")
        // An empty role in gst_user falls back to the role the page passed, while the other fields
        // come from the JSON.
        answer(JSONObject.quote("""{"username":"ravi","role":"","fullName":"Ravi Kumar","id":7}"""))
        assertTrue(Session.isLoggedIn(activity))
        assertEquals(listOf("ravi", "admin", "Ravi Kumar"),
            listOf(Session.username(activity), Session.role(activity), Session.fullName(activity)))

        // Loading a blank page first proves that logout itself reloads the login URL.
        webView.loadUrl("about:blank")
        bridge.onUserLoggedOut()
        assertFalse(Session.isLoggedIn(activity))
        assertEquals(MainActivity.GSTBILLS_URL, page.lastLoadedUrl)
    }

    @Test
    fun backAsksThePageFirstAndFinishesOnlyWhenItDidNotHandleIt() {
        // The back press is first offered to the page's handler; the answer 1 means the page
        // handled it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(page.lastEvaluatedJavascript.contains("maHandleBack"))
        answer("\"1\"")
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        // The answer 0 means the page did not handle it, so the activity finishes.
        answer("\"0\"")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun networkErrorsAreShownForThePageButNotForItsSubResources() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // An error for a sub-resource such as an image shows no toast.
        page.webViewClient.onReceivedError(webView, request("https://gst-app.example/logo.png", mainFrame = false), error)
        assertEquals(0, ShadowToast.shownToastCount())

        // The same error on the main frame is reported.
        page.webViewClient.onReceivedError(webView, request(MainActivity.GSTBILLS_URL), error)
        assertEquals("Network error — check your connection", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bridgeShowsToastsTellsTheAppAndReloadsThePage() {
        bridge.showToast("Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity.APP_VERSION, bridge.getAppVersion())
        assertTrue(bridge.isNativeApp())

        // Reload is checked by count, so exactly one call is expected.
        bridge.reloadApp()
        assertEquals(1, page.reloadInvocations)
    }
}

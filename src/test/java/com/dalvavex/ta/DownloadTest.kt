/*
 * Checks the bridge's download path end to end against a loopback GstServer: the saved bytes, the
 * Authorization and Cookie headers, the chooser offered afterwards, and the error toasts. Each
 * download call asks the bridge, answers the token script it evaluated, then waits for the worker
 * thread's result on the main looper. JUnit builds fresh fields for every test. The server is
 * closed after each test so its default proxy setting does not outlive it.
 */
package com.dalvavex.ta

import android.content.Intent
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.WebView
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Downloads through the bridge. Surefire gives each test class a JVM of its own, since
 * FileProvider keeps the first test's folders for its authority.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val page = shadowOf(activity.findViewById<WebView>(R.id.webView))
    /**
     * Looked up by the name the page uses; the cast fails the test if another type is registered
     * under it.
     */
    private val bridge = page.getJavascriptInterface("AndroidNative") as MainActivity.WebAppInterface
    private val downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
    private val server = GstServer()

    @After
    fun stopServer() = server.close()

    /** The page asks for a download, then answers the app's question for its gst_token. */
    private fun download(url: String, fileName: String) {
        bridge.downloadUrl(url, fileName)
        // Quoted because evaluateJavascript callbacks receive JSON-encoded values.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("\"tok1\"")
        awaitMainLooper()
    }

    @Test
    fun downloadUrlSavesTheServedFileAndOffersToOpenItSendingTokenAndCookiesToTheAppHostAlone() {
        CookieManager.getInstance().setCookie("https://gst-app.example", "sid=s1")
        // With an empty name the file name comes from the app, here Cash_Ledger.pdf for the cash
        // export.
        download(server.appUrl("/api/gst/export/cash?kind=pdf"), "")

        assertArrayEquals(server.body, File(downloads, "Cash_Ledger.pdf").readBytes())
        assertEquals("Bearer tok1", server.authorization)
        assertEquals("sid=s1", server.cookie)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(view.dataString!!.startsWith("content://com.dalvavex.ta.files/"))
        assertEquals("application/pdf", view.type)

        // The same export on the loopback host: both headers must now be absent.
        download(server.url("/api/gst/export/cash?kind=pdf"), "")
        assertNull(server.authorization)
        assertNull(server.cookie)
    }

    @Test
    fun downloadUrlReportsServerErrorsAndNamesThatLeaveTheFolder() {
        download(server.url("/missing/bill.pdf"), "bill.pdf")
        assertEquals("Download error: Server 404", ShadowToast.getTextOfLatestToast())

        download(server.url("/api/gst/export/cash?kind=pdf"), "../x.pdf")
        assertEquals("Download error: Invalid file name", ShadowToast.getTextOfLatestToast())
        // Nothing may be written one level above the downloads folder.
        assertFalse(File(downloads.parentFile, "x.pdf").exists())
    }
}

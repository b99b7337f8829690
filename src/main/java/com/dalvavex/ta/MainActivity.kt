/*
 * Hosts a web app in a single WebView and adds native services around it: link routing, file
 * downloads, back handling, session mirroring and a periodic page tick. onCreate configures the
 * view and loads the start URL. After each finished page load, the gst_token from localStorage is
 * read into gstToken, and then CSS and script are injected that hide the web chrome and start the
 * page's app shell. Downloads arrive from shouldOverrideUrlLoading, the download listener or the
 * AndroidNative bridge and go to enqueueDownload. It either fetches over HTTP on a worker thread
 * with cookies and the bearer token, or decodes data and blob content. writeDownloadedFile then
 * saves the bytes and opens a chooser. gstToken is written on the main thread and read by download
 * threads; the live tick is removed in onPause and restarted by onResume or by a page finishing
 * while resumed.
 */
package com.dalvavex.ta

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

/**
 * Single activity whose lateinit views are bound in onCreate; methods that can run before that
 * check isInitialized rather than touching webView directly.
 */
class MainActivity : AppCompatActivity() {

    /**
     * All three are bound in onCreate before setupWebView. loadingCover is shown on every page
     * start and hidden 250 ms after each finish.
     */
    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var loadingCover: View

    // Web app origin, start URL and app version
    companion object {
        /**
         * isGstHost compares only the host part of this origin, and relative download paths are
         * prefixed with the whole origin.
         */
        private const val GST_ORIGIN = "https://gst-app.example"
        const val APP_VERSION = "TA v1.4.0"
        /**
         * Loaded once in onCreate and again by reloadWebLogin after a logout.
         */
        const val GSTBILLS_URL = "https://gst-app.example/gstbills/?app=1&native=1&v=20261017_loginui3"
    }

    /** Calls the page's taLiveTick every 3s while the activity is resumed. */
    private val liveHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 3000 ms, so a single post keeps it running until removeCallbacks. The
     * script wrapper skips pages without taLiveTick and swallows their errors.
     */
    private val liveTick = object : Runnable {
        override fun run() {
            if (::webView.isInitialized) {
                webView.evaluateJavascript(
                    "(function(){try{if(window.taLiveTick)window.taLiveTick();}catch(e){}})();",
                    null
                )
            }
            liveHandler.postDelayed(this, 3000)
        }
    }

    /**
     * Removing before posting keeps at most one pending chain. Both onResume and onPageFinished
     * call this on the main thread, and without the remove each call would add another 3 s loop.
     */
    private fun startLiveTick() {
        liveHandler.removeCallbacks(liveTick)
        liveHandler.post(liveTick)
    }

    @Volatile private var gstToken: String = ""

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content fits inside the system bars; status bar icons stay light
        WindowCompat.setDecorFitsSystemWindows(window, true)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false

        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        loadingCover = findViewById(R.id.loadingCover)

        swipeRefresh.setColorSchemeColors(
            getColor(R.color.accent_cyan),
            getColor(R.color.accent_purple),
            getColor(R.color.accent_green)
        )
        swipeRefresh.setProgressBackgroundColorSchemeColor(getColor(R.color.surface_glass))
        // The spinner this starts is cleared in onPageFinished, onReceivedError and at progress
        // 100.
        swipeRefresh.setOnRefreshListener { webView.reload() }

        // Must run before loadUrl so the settings, clients and bridge apply to the first page
        // load.
        setupWebView()

        // Pull-to-refresh is turned off
        swipeRefresh.isEnabled = false

        // Registered with this activity as lifecycle owner, so it only receives back events while
        // the activity is started; the page gets the first say in handleAppBack.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = handleAppBack()
        })

        webView.loadUrl(GSTBILLS_URL)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true

        // ---- Fixed 100% scale ----
        // Wide viewport without overview shrink; zoom and zoom controls are disabled
        // so the page stays at 100%.
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = false
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.textZoom = 100
        webView.setInitialScale(100)

        val defaultUA = settings.userAgentString
        // Keeps the stock agent and appends a suffix, so the result is the default string followed
        // by " TA-Native-App", which the page or server can look for.
        settings.userAgentString = "$defaultUA TA-Native-App"

        // Every load skips the HTTP cache and goes to the network, so pages and scripts are
        // fetched fresh each time.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.overScrollMode = View.OVER_SCROLL_NEVER

        // Mixed content in compatibility mode and persistent cookies
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are allowed for this WebView only, in addition to the global
        // first-party switch above.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // Bridge: let the website talk to native Android when needed
        webView.addJavascriptInterface(WebAppInterface(this), "AndroidNative")

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Covers the view on every navigation, including reloads, until onPageFinished
                // hides it.
                loadingCover.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                swipeRefresh.isRefreshing = false
                // Token from localStorage so downloads can authenticate
                refreshGstToken { injectAppShell() }
                // Restarting here as well as in onResume keeps the tick going after each
                // navigation, but only in the foreground, so a page finishing while paused does
                // not start it.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) startLiveTick()
                // Hide the loading cover shortly after the page is ready
                loadingCover.postDelayed({ loadingCover.visibility = View.GONE }, 250)
            }

            override fun onReceivedError(
                view: WebView?,
                request: android.webkit.WebResourceRequest?,
                error: android.webkit.WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                swipeRefresh.isRefreshing = false
                // Failures of subresources such as images or XHR are ignored; only a failed main
                // document shows the toast.
                if (request?.isForMainFrame == true) {
                    Toast.makeText(
                        this@MainActivity,
                        "Network error — check your connection",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: android.webkit.WebResourceRequest?
            ): Boolean {
                // A null request or URL returns false, so the WebView handles the load itself.
                val url = request?.url?.toString() ?: return false
                // GST exports → always use native download + optional open
                if (url.contains("/api/gst/export/")) {
                    // For example, ".../api/gst/export/cash?kind=pdf" is saved as Cash_Ledger.pdf,
                    // and the page does not navigate.
                    enqueueDownload(url, guessDownloadName(url))
                    return true
                }
                // Stay inside the WebView for same-site, blob: and data: loads
                if (isGstHost(url) || url.startsWith("blob:") || url.startsWith("data:")) {
                    return false
                }
                // Any other host is handed to the system through ACTION_VIEW. The method returns
                // true either way, so the WebView never loads the link, even when no activity can
                // open it.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: android.content.ActivityNotFoundException) {
                    Toast.makeText(this@MainActivity, "No app to open this link", Toast.LENGTH_LONG).show()
                }
                return true
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                if (newProgress == 100) {
                    swipeRefresh.isRefreshing = false
                }
            }
        }

        // Handle file downloads triggered from the page.
        // /api/gst/documents/ URLs without download=1 are not saved natively.
        webView.setDownloadListener { url, _, contentDisposition, mimetype, _ ->
            if (url == null) return@setDownloadListener
            if (url.contains("/api/gst/documents/") && !url.contains("download=1")) {
                return@setDownloadListener
            }
            // guessFileName tries Content-Disposition first, then the URL path and MIME type.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
            enqueueDownload(url, fileName)
        }
    }

    /**
     * Order matters: the cash checks come before the generic kind=pdf rule, so a cash PDF is not
     * named GST_Ledger.pdf. Any URL that matches nothing becomes GST_Ledger.xlsx.
     */
    private fun guessDownloadName(url: String): String =
        when {
            url.contains("/export/cash") && url.contains("kind=pdf") -> "Cash_Ledger.pdf"
            url.contains("/export/cash") -> "Cash_Ledger.xlsx"
            url.contains("/export/original") -> "Original_Bills.zip"
            url.contains("kind=pdf") -> "GST_Ledger.pdf"
            else -> "GST_Ledger.xlsx"
        }

    /**
     * Only host names are compared, case-insensitively. A URL without a host yields null, and the
     * nullable equals then returns false.
     */
    private fun isGstHost(url: String): Boolean = Uri.parse(url).host.equals(Uri.parse(GST_ORIGIN).host, true)

    /**
     * Case-insensitive suffix match; for example, "REPORT.PDF" gives application/pdf, and unknown
     * extensions get the generic binary type so the chooser can still be shown.
     */
    private fun mimeFor(name: String): String = when {
        name.endsWith(".pdf", true) -> "application/pdf"
        name.endsWith(".xlsx", true) -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        name.endsWith(".xls", true) -> "application/vnd.ms-excel"
        name.endsWith(".zip", true) -> "application/zip"
        else -> "application/octet-stream"
    }

    /** Parse a WebView `evaluateJavascript` result (JSON string literal or null). */
    private fun unwrapJsString(raw: String?): String {
        // evaluateJavascript reports null or undefined results as the text "null".
        if (raw.isNullOrBlank() || raw == "null") return ""
        return try {
            // The result is JSON, so a string arrives quoted and escaped; for example, "\"abc\""
            // parses to abc.
            val parsed = org.json.JSONTokener(raw).nextValue()
            if (parsed == null || parsed == org.json.JSONObject.NULL) "" else parsed.toString()
        } catch (e: Exception) {
            // When the text is not valid JSON, surrounding whitespace and double quotes are
            // stripped instead.
            raw.trim().trim('"')
        }
    }

    /**
     * Asynchronous: gstToken is set and then invoked inside the evaluateJavascript callback, after
     * this method returns. Without a WebView, then runs at once and the token keeps its old value.
     */
    private fun refreshGstToken(then: (() -> Unit)? = null) {
        if (!::webView.isInitialized) {
            then?.invoke()
            return
        }
        webView.evaluateJavascript(
            "(function(){try{return localStorage.getItem('gst_token')||'';}catch(e){return '';}})();"
        ) { token ->
            gstToken = unwrapJsString(token)
            then?.invoke()
        }
    }

    /**
     * Mirror the web login (gst_user in localStorage) into Session.
     */
    fun persistSessionFromPage(fallbackRole: String = "") {
        // Without a WebView nothing is saved, not even the fallback role.
        if (!::webView.isInitialized) return
        webView.evaluateJavascript(
            """
            (function(){
              try {
                var raw = localStorage.getItem('gst_user') || '{}';
                var o = JSON.parse(raw);
                return JSON.stringify({
                  username: o.username || '',
                  role: o.role || '',
                  fullName: o.fullName || o.name || o.username || '',
                  id: o.id || 0
                });
              } catch (e) { return '{}'; }
            })();
            """.trimIndent()
        ) { raw ->
            val json = unwrapJsString(raw)
            try {
                // An empty result becomes an empty object, so every field below takes its default.
                val o = org.json.JSONObject(if (json.isBlank()) "{}" else json)
                val username = o.optString("username")
                // Example: with page data {username:"a", role:""} and fallbackRole "admin", the
                // values passed on are role "admin" and fullName "a". If both username and role
                // end up blank, Session.save is not called.
                val role = o.optString("role").ifBlank { fallbackRole }
                val fullName = o.optString("fullName").ifBlank { username }
                val id = o.optInt("id", 0)
                if (username.isNotBlank() || role.isNotBlank()) {
                    Session.save(this, id, username, role, fullName)
                }
            } catch (_: Exception) {
                // Reached only when parsing fails: the fallback role is saved with id 0, together
                // with the username and full name read back from Session.
                if (fallbackRole.isNotBlank()) {
                    Session.save(this, 0, Session.username(this), fallbackRole, Session.fullName(this))
                }
            }
        }
    }

    private fun enqueueDownload(url: String, fileName: String) {
        val safeName = fileName.ifBlank { "download.bin" }
        // blob: / data: are handled in-page
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            downloadBlobOrData(url, safeName)
            return
        }
        // "api/x" and "/api/x" both become the origin plus "/api/x"; anything starting with
        // "http", including https, is kept as is.
        val abs = when {
            url.startsWith("http") -> url
            url.startsWith("/") -> "$GST_ORIGIN$url"
            else -> "$GST_ORIGIN/$url"
        }
        Toast.makeText(this, "Downloading $safeName…", Toast.LENGTH_SHORT).show()
        // The token is reread first so a login since the last page load is used. The HTTP call
        // runs on a new thread because Android forbids network access on the main thread.
        refreshGstToken {
            thread { downloadHttp(abs, safeName, gstToken) }
        }
    }

    private fun downloadBlobOrData(url: String, fileName: String) {
        Toast.makeText(this, "Downloading $fileName…", Toast.LENGTH_SHORT).show()
        if (url.startsWith("data:")) {
            thread {
                try {
                    val bytes = decodeDataUrl(url)
                    writeDownloadedFile(bytes, fileName)
                } catch (e: Exception) {
                    runOnUiThread {
                        Toast.makeText(this, "Download error: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                    }
                }
            }
            return
        }
        // quote returns a JSON string literal with its quotes and escapes, which is also valid in
        // JavaScript, so the URL and the name can be embedded in the script below.
        val u = org.json.JSONObject.quote(url)
        val n = org.json.JSONObject.quote(fileName)
        // A blob URL resolves only inside the page that created it. The page therefore fetches it,
        // turns it into a data URL with FileReader and hands it back through saveBase64File.
        val js = """
            (function(){
              fetch($u).then(function(r){ return r.blob(); }).then(function(b){
                var reader = new FileReader();
                reader.onloadend = function(){
                  if (window.AndroidNative && AndroidNative.saveBase64File) {
                    AndroidNative.saveBase64File(String(reader.result || ''), $n);
                  }
                };
                reader.readAsDataURL(b);
              }).catch(function(e){
                if (window.AndroidNative && AndroidNative.showToast) {
                  AndroidNative.showToast('Download error');
                }
              });
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    private fun decodeDataUrl(dataUrl: String): ByteArray {
        // Everything after the first comma is the payload; for example,
        // "data:application/pdf;base64,<payload>" decodes only <payload>. Without a comma the
        // whole string is decoded. Invalid base64 throws, and the callers report that in a toast.
        val comma = dataUrl.indexOf(',')
        val b64 = if (comma >= 0) dataUrl.substring(comma + 1) else dataUrl
        return android.util.Base64.decode(b64, android.util.Base64.DEFAULT)
    }

    private fun downloadHttp(abs: String, fileName: String, token: String) {
        try {
            // Runs on a worker thread. HTTP errors, empty bodies and I/O failures all end in the
            // catch below and are shown as a toast on the UI thread.
            val conn = URL(abs).openConnection() as HttpURLConnection
            conn.connectTimeout = 20_000
            conn.readTimeout = 60_000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Accept", "*/*")
            // Cookies and the bearer token go to the web app's own host alone
            if (isGstHost(abs)) {
                // The cookie string comes from the WebView's store for the origin, so the download
                // carries the same login cookies as the page.
                CookieManager.getInstance().getCookie(GST_ORIGIN)?.let { if (it.isNotBlank()) conn.setRequestProperty("Cookie", it) }
                if (token.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
            }
            conn.connect()
            val code = conn.responseCode
            // For example, a 401 reply becomes "Download error: Server 401".
            if (code !in 200..299) {
                throw Exception("Server $code")
            }
            // The whole body is held in memory before it is written.
            val bytes = conn.inputStream.use { it.readBytes() }
            conn.disconnect()
            if (bytes.isEmpty()) throw Exception("Empty file")
            writeDownloadedFile(bytes, fileName)
        } catch (e: Exception) {
            runOnUiThread {
                Toast.makeText(this, "Download error: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
            }
        }
    }

    @Throws(java.io.IOException::class)
    private fun writeDownloadedFile(bytes: ByteArray, fileName: String) {
        // Uses the app-specific external Downloads directory, or the internal cache when that is
        // unavailable; neither path needs a storage permission.
        val dir = getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS) ?: cacheDir
        dir.mkdirs()
        // Canonical paths resolve ".." and links. A name like "../x" or "a/b.pdf" therefore has a
        // parent other than base and is rejected, and only a file placed directly in the directory
        // passes.
        val base = dir.canonicalFile
        val file = File(base, fileName).canonicalFile
        if (file.parentFile != base) {
            throw java.io.IOException("Invalid file name")
        }
        // Overwrites any earlier file with the same name.
        file.writeBytes(bytes)
        // The toast and chooser need the UI thread, because callers run this on worker threads.
        runOnUiThread {
            Toast.makeText(this, "Downloaded $fileName", Toast.LENGTH_SHORT).show()
            openDownloadedFile(file, fileName)
        }
    }

    private fun openDownloadedFile(file: File, fileName: String) {
        try {
            // The authority has to match a FileProvider whose paths cover this directory;
            // otherwise getUriForFile throws and the catch shows the saved-but-cannot-open toast.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                this,
                "$packageName.files",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeFor(fileName))
                // Grants the chosen viewer temporary read access to the content URI without
                // exposing the file path.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(Intent.createChooser(intent, "Open $fileName"))
        } catch (_: Exception) {
            Toast.makeText(this, "Saved, but no app to open $fileName", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Hides the web-only navbar/footer chrome, marks the page as app mode and,
     * when a token is stored, starts the page's mobile app shell.
     */
    private fun injectAppShell() {
        // Safe to run after every page finish: the style id check adds the style only once, and
        // classList.add ignores duplicates.
        val js = """
            (function() {
              try {
                var css = document.getElementById('ta-native-css');
                if (!css) {
                  css = document.createElement('style');
                  css.id = 'ta-native-css';
                  css.textContent = '.navbar,#shopSelectorBar,footer,.user-profile,#viewRoleSwitcher{display:none!important;}';
                  (document.head || document.documentElement).appendChild(css);
                }
                document.documentElement && document.documentElement.classList.add('ma-app-mode');
                document.body && document.body.classList.add('ma-app-mode');
                var token = null;
                try { token = localStorage.getItem('gst_token'); } catch (e) {}
                if (token) {
                  if (typeof maEnsureHeaderActions === 'function') maEnsureHeaderActions();
                  if (typeof initMobileApp === 'function') initMobileApp();
                  if (typeof showMobileApp === 'function') showMobileApp();
                }
                if (window.taLiveTick) window.taLiveTick();
              } catch (e) {}
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    private fun reloadWebLogin() {
        // Clears the native session and the cached token. The reload then runs onPageFinished
        // again, which rereads the token from the page.
        Session.clear(this)
        gstToken = ""
        if (::webView.isInitialized) webView.loadUrl(GSTBILLS_URL)
    }

    // ============================================
    //  BACK NAVIGATION
    //  The page's maHandleBack decides first;
    //  otherwise the activity finishes.
    // ============================================

    private fun handleAppBack() {
        if (!::webView.isInitialized) {
            finish()
            return
        }
        // The answer arrives as a JSON string such as "\"1\"", so a contains check is used. Any
        // other result, including null, finishes the activity.
        webView.evaluateJavascript(
            "(function(){try{return (window.maHandleBack && window.maHandleBack()) ? '1' : '0';}catch(e){return '0';}})()"
        ) { result ->
            val handled = result?.contains("1") == true
            if (!handled) {
                // Not handled by the page — exit.
                finish()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Sends the legacy callback to the same handler as the dispatcher callback.
        handleAppBack()
    }

    override fun onResume() {
        super.onResume()
        if (::webView.isInitialized) {
            webView.onResume()
            startLiveTick()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the 3 s page tick while the activity is not in the foreground.
        liveHandler.removeCallbacks(liveTick)
        if (::webView.isInitialized) {
            webView.onPause()
            // Writes in-memory cookies to storage so the web login persists if the process is
            // killed.
            CookieManager.getInstance().flush()
        }
    }

    // ------------------------------------------------
    //  JavaScript ↔ Android Bridge
    // ------------------------------------------------
    inner class WebAppInterface(private val context: Context) {
        /**
         * Bridge methods are called on a WebView background thread. Those that touch views or
         * activity state post to the UI thread, and being an inner class lets them call the
         * activity's methods.
         */
        @JavascriptInterface
        fun showToast(message: String) {
            runOnUiThread {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }

        @JavascriptInterface
        fun onUserLoggedIn(role: String) {
            // Reads the token first, then mirrors the page's stored user, using the role the page
            // passed as the fallback.
            runOnUiThread { refreshGstToken { persistSessionFromPage(role) } }
        }

        @JavascriptInterface
        fun onUserLoggedOut() {
            runOnUiThread { reloadWebLogin() }
        }

        @JavascriptInterface
        fun downloadUrl(url: String, fileName: String) {
            runOnUiThread {
                // A blank name falls back to the URL-based guess, for example GST_Ledger.xlsx.
                enqueueDownload(url, fileName.ifBlank { guessDownloadName(url) })
            }
        }

        @JavascriptInterface
        fun saveBase64File(dataUrl: String, fileName: String) {
            // Decoding and writing run on a new thread so the bridge call returns immediately.
            thread {
                try {
                    val bytes = decodeDataUrl(dataUrl)
                    writeDownloadedFile(bytes, fileName.ifBlank { "download.bin" })
                } catch (e: Exception) {
                    runOnUiThread {
                        Toast.makeText(context, "Download error: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        @JavascriptInterface
        fun reloadApp() {
            // clearCache(true) also deletes cached files on disk before the reload.
            runOnUiThread { webView.clearCache(true); webView.reload() }
        }

        @JavascriptInterface
        fun isNativeApp(): Boolean = true

        @JavascriptInterface
        fun getAppVersion(): String = APP_VERSION
    }
}

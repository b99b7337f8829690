package com.dalvavex.ta

import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric stands for the phone and creates MainActivity as the manifest's launcher
 * activity, then this prints what the app shows. Not part of the test run (see README).
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        println("Loaded URL:            ${shadowOf(webView).lastLoadedUrl}")
        println("User agent:            ${webView.settings.userAgentString}")
        println("AndroidNative bridge:  ${shadowOf(webView).getJavascriptInterface("AndroidNative") != null}")
        println("Loading cover shows:   ${activity.findViewById<View>(R.id.loadingCover).visibility == View.VISIBLE}")
    }
}

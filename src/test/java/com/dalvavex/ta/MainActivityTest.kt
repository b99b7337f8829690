package com.dalvavex.ta

import android.view.LayoutInflater
import android.webkit.WebView
import com.dalvavex.ta.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView: WebView = activity.findViewById(R.id.webView)
    private val page = shadowOf(webView)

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
}

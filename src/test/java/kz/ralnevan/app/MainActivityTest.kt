/*
 * Robolectric tests drive MainActivity through the WebView client, the chrome client, the bottom
 * bar and the back dispatcher, then check what the shadow WebView loaded, which activity was
 * started and which views show. Each test gets a freshly set-up activity when the class instance
 * is made. Tests that need another launch intent or saved state replace controller, and every
 * getter below reads through controller, so it follows the new activity. File chooser results are
 * parsed by ShadowFileChooserParams, which is registered in @Config.
 */
package kz.ralnevan.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.ImageButton

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

import kz.ralnevan.app.databinding.ActivityMainBinding

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class MainActivityTest {

    /**
     * This is a var so tests can swap in an activity built with a different intent or bundle;
     * setup() carries it through create, start and resume before any test body runs.
     */
    private var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()
    /**
     * Binds the first child of the content frame, the root view the activity set, so the binding
     * always reflects whichever activity controller currently holds.
     */
    private val binding get() = ActivityMainBinding.bind(
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    )
    /**
     * The shadow exposes lastLoadedUrl, the reload and goBack counters, and the clients the
     * activity installed on its WebView.
     */
    private val web get() = shadowOf(binding.web)
    private val client get() = web.webViewClient
    private val chrome get() = web.webChromeClient

    /**
     * A minimal request whose routing inputs are the URL and the main-frame flag; the other fields
     * are fixed to an ordinary gesture-driven GET.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /**
     * nextStartedActivity removes the intent it returns, so each call yields the action and data
     * of one launch, or null when nothing was started since the previous check.
     */
    private fun startedView() = shadowOf(activity).nextStartedActivity?.let { it.action to it.data.toString() }

    /**
     * A tab counts as lit only when its tint's default colour equals white; any other tint reads
     * as unlit.
     */
    private fun lit(button: ImageButton) = button.imageTintList!!.defaultColor == activity.getColor(R.color.white)

    /**
     * Simulates a host-lookup failure; the defaults, HOME in the main frame, are the case that
     * raises the offline panel.
     */
    private fun error(url: String = MainActivity.HOME, mainFrame: Boolean = true) =
        client.onReceivedError(binding.web, request(url, mainFrame), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })

    @Test
    fun launchLoadsHomeBehindTheSplash() {
        // With no intent data the activity loads HOME, and the theme's primary colour must resolve
        // to the brand colour.
        assertEquals(MainActivity.HOME, web.lastLoadedUrl)
        assertEquals(View.GONE, binding.error.visibility)
        val primary = TypedValue()
        activity.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, primary, true)
        assertEquals(activity.getColor(R.color.brand), primary.data)
    }

    @Test
    fun deepLinkOpensAtLaunchAndWhileRunning() {
        // A VIEW intent at launch replaces HOME; later intents load only storefront hosts, so the
        // foreign link leaves the last URL unchanged.
        controller = Robolectric.buildActivity(
            MainActivity::class.java, view("https://shop.storefront.example/product/7")
        ).setup()
        assertEquals("https://shop.storefront.example/product/7", web.lastLoadedUrl)
        controller.newIntent(view("https://storefront.example/catalog?q=tea"))
        assertEquals("https://storefront.example/catalog?q=tea", web.lastLoadedUrl)
        controller.newIntent(view("https://other.example/catalog"))
        assertEquals("https://storefront.example/catalog?q=tea", web.lastLoadedUrl)
    }

    @Test
    fun startUrlTakesOnlyHttpsStorefrontLinks() {
        // Falls back to HOME for a null intent, an intent without data, plain http, and hosts that
        // only contain or prefix the storefront name; a real subdomain is returned unchanged.
        assertEquals(MainActivity.HOME, MainActivity.startUrl(null))
        assertEquals(MainActivity.HOME, MainActivity.startUrl(Intent(Intent.ACTION_MAIN)))
        assertEquals(MainActivity.HOME, MainActivity.startUrl(view("http://storefront.example/a")))
        assertEquals(MainActivity.HOME, MainActivity.startUrl(view("https://storefront.example.evil.com/")))
        assertEquals(MainActivity.HOME, MainActivity.startUrl(view("https://notstorefront.example/")))
        assertEquals("https://m.storefront.example/a", MainActivity.startUrl(view("https://m.storefront.example/a")))
    }

    @Test
    fun bottomBarLoadsPagesAndLightsTheirTab() {
        binding.navCatalog.performClick()
        assertEquals(MainActivity.CATALOG, web.lastLoadedUrl)
        assertTrue(lit(binding.navCatalog))
        assertFalse(lit(binding.navHome))
        binding.navAccount.performClick()
        assertEquals(MainActivity.ACCOUNT, web.lastLoadedUrl)
        assertTrue(lit(binding.navAccount))
        binding.navHome.performClick()
        assertEquals(MainActivity.HOME, web.lastLoadedUrl)
        assertTrue(lit(binding.navHome))
        // Cart is not a page yet: it shows a toast and leaves the loaded URL where the home tab
        // put it.
        binding.navCart.performClick()
        assertEquals(activity.getString(R.string.cart_soon), ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity.HOME, web.lastLoadedUrl)
    }

    @Test
    fun litTabFollowsThePagePath() {
        val tabs = listOf(binding.navHome, binding.navCatalog, binding.navCart, binding.navAccount)
        fun litTabs() = tabs.filter(::lit)
        // Page start, history updates and page finish each re-pick the lit tab from the path,
        // case-insensitively: a product path lights catalog, register lights account, the bare
        // host lights home, and any other path lights none.
        client.onPageStarted(binding.web, "https://storefront.example/Product/5", null)
        assertEquals(listOf(binding.navCatalog), litTabs())
        client.doUpdateVisitedHistory(binding.web, "https://storefront.example/register", false)
        assertEquals(listOf(binding.navAccount), litTabs())
        client.onPageFinished(binding.web, "https://storefront.example")
        assertEquals(listOf(binding.navHome), litTabs())
        client.onPageFinished(binding.web, "https://storefront.example/about")
        assertEquals(emptyList<ImageButton>(), litTabs())
    }

    @Test
    fun linksLeaveTheWebViewOnlyForOutsideApps() {
        // Storefront and unknown https links stay in the WebView (false); known outside hosts and
        // tel links are launched with VIEW; a sub-frame request is neither overridden nor
        // launched.
        assertFalse(client.shouldOverrideUrlLoading(binding.web, request("https://storefront.example/cart")))
        assertFalse(client.shouldOverrideUrlLoading(binding.web, request("https://example.org/")))
        assertNull(startedView())
        assertTrue(client.shouldOverrideUrlLoading(binding.web, request("https://www.instagram.com/shop")))
        assertEquals(Intent.ACTION_VIEW to "https://www.instagram.com/shop", startedView())
        assertTrue(client.shouldOverrideUrlLoading(binding.web, request("tel:+77001234567")))
        assertEquals(Intent.ACTION_VIEW to "tel:+77001234567", startedView())
        assertFalse(client.shouldOverrideUrlLoading(binding.web, request("tel:1", mainFrame = false)))
        assertNull(startedView())
    }

    @Test
    fun socialAndMapHostsGoOutside() {
        for (url in listOf(
            "https://maps.google.com/?q=1", "https://www.google.com/maps/place", "https://goo.gl/x",
            "https://m.youtube.com/watch", "http://wa.me/1", "https://2gis.kz/almaty"
        )) {
            // route returns true after launching; only exact hosts or their subdomains match, so a
            // search for maps, a www storefront host and look-alike hosts all return false.
            assertTrue(url, activity.route(Uri.parse(url)))
            assertEquals(url, startedView()?.second)
        }
        for (url in listOf(
            "https://google.com/search?q=maps", "https://www.storefront.example/",
            "https://notyoutube.com/", "https://instagram.com.example.org/"
        )) {
            assertFalse(url, activity.route(Uri.parse(url)))
        }
        assertNull(startedView())
    }

    @Test
    fun appSchemesGoOutsideAndSchemelessLinksAreDropped() {
        for (url in listOf("mailto:a@b.kz", "sms:1", "smsto:1", "whatsapp://send", "geo:43,76", "market://details")) {
            assertTrue(url, activity.route(Uri.parse(url)))
            assertEquals(url, startedView()?.second)
        }
        // A schemeless relative link is reported handled, yet nothing is launched, so it is
        // dropped.
        assertTrue(activity.route(Uri.parse("catalog/page")))
        assertNull(startedView())
    }

    @Test
    fun intentLinksStartTheirAppOrLoadTheFallback() {
        // Registers two activities: Scan takes the zxing scheme and is browsable, while Settings
        // takes the scanner scheme without the browsable category.
        val packages = shadowOf(activity.packageManager)
        for ((name, scheme) in listOf("Scan" to "zxing", "Settings" to "scanner")) {
            val app = ComponentName("kz.scanner", "kz.scanner.$name")
            packages.addActivityIfNotPresent(app)
            packages.addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme(scheme)
                if (name == "Scan") addCategory(Intent.CATEGORY_BROWSABLE)
            })
        }
        // The target lacks the browsable category, so nothing is started.
        activity.route(Uri.parse("intent://settings#Intent;scheme=scanner;end"))
        assertNull(startedView())
        // The started intent keeps only the zxing data; the selector is cleared even though SEL
        // and a component naming this app were given.
        activity.route(Uri.parse("intent://scan#Intent;scheme=zxing;SEL;component=kz.ralnevan.app/.MainActivity;end"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("zxing://scan", started.dataString)
        assertNull(started.selector)
        // An intent link naming this app's own component with no scheme starts nothing.
        activity.route(Uri.parse("intent://x#Intent;component=kz.ralnevan.app/.MainActivity;end"))
        assertNull(startedView())
        // With the package absent, an https fallback is decoded and loaded in the WebView; a
        // non-https fallback is launched outside, and the WebView's URL stays put.
        activity.route(Uri.parse(
            "intent://scan#Intent;scheme=zxing;package=kz.none;S.browser_fallback_url=https%3A%2F%2Fstorefront.example%2Fapp;end"
        ))
        assertEquals("https://storefront.example/app", web.lastLoadedUrl)
        activity.route(Uri.parse("intent://scan#Intent;scheme=zxing;package=kz.none;S.browser_fallback_url=market%3A%2F%2Fdetails;end"))
        assertEquals("market://details", startedView()?.second)
        assertEquals("https://storefront.example/app", web.lastLoadedUrl)
    }

    @Test
    fun noAppShowsAToast() {
        // checkActivities(true) makes starting an unmatched intent fail; route still returns true
        // and shows the no_app toast.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(activity.route(Uri.parse("tel:1")))
        assertEquals(activity.getString(R.string.no_app), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun offlinePanelShowsOnMainFrameErrorsAndRetryReloads() {
        // The progress bar appears on page start, follows the reported percentage, and hides at
        // 100.
        client.onPageStarted(binding.web, MainActivity.HOME, null)
        assertEquals(View.VISIBLE, binding.progress.visibility)
        chrome.onProgressChanged(binding.web, 40)
        assertEquals(40, binding.progress.progress)
        chrome.onProgressChanged(binding.web, 100)
        assertEquals(View.GONE, binding.progress.visibility)
        // A sub-resource error is ignored; a main-frame error keeps the panel shown even after the
        // page finishes, and retry hides it and reloads exactly once.
        error("https://cdn.example/a.png", mainFrame = false)
        assertEquals(View.GONE, binding.error.visibility)
        error()
        client.onPageFinished(binding.web, MainActivity.HOME)
        assertEquals(View.VISIBLE, binding.error.visibility)
        binding.retry.performClick()
        assertEquals(View.GONE, binding.error.visibility)
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun pullToRefreshReloadsOrLoadsHome() {
        // Reads the listener the activity registered from the private field so the test can fire a
        // refresh without a swipe gesture.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(binding.swipe) as SwipeRefreshLayout.OnRefreshListener
        error()
        refresh.onRefresh()
        assertEquals(View.GONE, binding.error.visibility)
        assertEquals(1, web.reloadInvocations)
        // Restoring from an empty saved state loads nothing, so retry with no current page loads
        // HOME instead of reloading.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup(Bundle())
        assertNull(web.lastLoadedUrl)
        binding.retry.performClick()
        assertEquals(MainActivity.HOME, web.lastLoadedUrl)
    }

    @Test
    fun backClosesThePanelThenGoesBackThenExitsOnSecondPress() {
        // One press with the panel shown both hides it and steps back through the two-entry
        // history.
        web.pushEntryToHistory(MainActivity.HOME)
        web.pushEntryToHistory(MainActivity.CATALOG)
        error()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, binding.error.visibility)
        assertEquals(1, web.goBackInvocations)
        // A fresh activity has no history: the first press only warns with a toast, and the second
        // finishes.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(activity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadsOpenOutside() {
        // Downloads are not handled in the WebView; the URL is handed out with VIEW.
        web.downloadListener.onDownloadStart("https://storefront.example/a.pdf", "", "", "application/pdf", 1)
        assertEquals(Intent.ACTION_VIEW to "https://storefront.example/a.pdf", startedView())
    }

    @Test
    fun uploadHandsThePickedFileOrNothingToThePage() {
        val picked = mutableListOf<Array<Uri>?>()
        assertTrue(chrome.onShowFileChooser(binding.web, { picked.add(it) }, null))
        // The chooser is a GET_CONTENT request; an OK result hands the page one Uri, and a
        // cancelled second request hands it null.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://f/1")))
        assertArrayEquals(arrayOf(Uri.parse("content://f/1")), picked.single())
        chrome.onShowFileChooser(binding.web, { picked.add(it) }, null)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertNull(picked[1])
    }

    @Test
    fun popUpsAreRoutedOrLoadedInTheMainWebView() {
        // The transport is filled in by onCreateWindow, which returns true once it has supplied a
        // popup WebView.
        val transport = binding.web.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(chrome.onCreateWindow(binding.web, false, true, message))
        val popup = transport.webView
        // The popup's client loads storefront links in the main WebView, launches outside links,
        // and leaves the main URL unchanged for them.
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request(MainActivity.CATALOG))
        assertEquals(MainActivity.CATALOG, web.lastLoadedUrl)
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://t.me/shop"))
        assertEquals(Intent.ACTION_VIEW to "https://t.me/shop", startedView())
        assertEquals(MainActivity.CATALOG, web.lastLoadedUrl)
    }

    @Test
    fun geolocationIsRefused() {
        var allowed: Boolean? = null
        // The prompt is answered at once with allow set to false.
        chrome.onGeolocationPermissionsShowPrompt(MainActivity.HOME, GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        assertEquals(false, allowed)
    }

    @Test
    fun stateSurvivesRecreationAndTheWebViewIsDestroyed() {
        // Pause is forwarded to the WebView, recreate destroys the old one, and the new WebView
        // restores history, so its URL is ACCOUNT.
        web.pushEntryToHistory(MainActivity.ACCOUNT)
        val old = binding.web
        controller.pause()
        assertTrue(shadowOf(old).wasOnPauseCalled())
        controller.recreate()
        assertTrue(shadowOf(old).wasDestroyCalled())
        assertEquals(MainActivity.ACCOUNT, binding.web.url)
    }
}

/*
 * Hosts the storefront site in a WebView and wraps it with native navigation buttons,
 * pull-to-refresh, a progress bar, an error panel with retry, and back-button handling. onCreate
 * wires the WebView settings, clients, buttons and back callback, then loads a start URL taken
 * from the launch intent or restores saved history. Main-frame navigations, popups, downloads and
 * intent: links all pass through route, which keeps storefront web pages inside the WebView and
 * hands other schemes and the listed social or map hosts to external apps. mainFrameFailed links
 * onReceivedError with onPageFinished so the error panel survives the end of a failed load.
 * fileCallback carries a page's file-upload request from onShowFileChooser to the fileChooser
 * result.
 */
package kz.ralnevan.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import java.util.Locale

import kz.ralnevan.app.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Time in milliseconds of the last back press at the root of history, used for the two-press
     * exit.
     */
    private var lastBackAt = 0L
    /**
     * Pending upload callback from onShowFileChooser, held until the chooser returns; at most one
     * is pending at a time.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set only by a main-frame error and reset by onPageStarted, so it reflects the current
     * top-level load only.
     */
    private var mainFrameFailed = false

    private val fileChooser = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileCallback
        // Clearing before delivery means a later onShowFileChooser will not answer this same
        // callback again with null.
        fileCallback = null
        // parseResult yields the chosen URIs, or null on cancel, which tells the page that no file
        // was picked.
        callback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Settings and clients are installed before the first restoreState or loadUrl, so the very
        // first navigation already goes through AppWebViewClient.
        setupWebView()
        setupChrome()
        setupBack()

        // Restoring brings back the WebView's page and back history instead of reopening the start
        // URL.
        if (savedInstanceState != null) {
            binding.web.restoreState(savedInstanceState)
        } else {
            binding.web.loadUrl(startUrl(intent))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val url = startUrl(intent)
        // startUrl returns HOME for any intent without an allowed https storefront link, so a
        // plain relaunch keeps the current page and only a real deep link navigates.
        if (url != HOME) {
            binding.error.visibility = View.GONE
            binding.web.loadUrl(url)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before super so the WebView history is in the bundle that onCreate later
        // restores.
        binding.web.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        binding.web.onPause()
        // Flushing writes cookies to persistent storage, so a signed-in session survives if the
        // process is killed while paused.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding.web.onResume()
    }

    override fun onDestroy() {
        with(binding.web) {
            // Dropping the chrome client before destroy stops further progress, popup or chooser
            // callbacks from reaching this activity while it is torn down.
            stopLoading()
            webChromeClient = null
            destroy()
        }
        super.onDestroy()
    }

    private fun setupWebView() {
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.web, true)

        with(binding.web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Together with multiple-window support, window.open and target=_blank requests reach
            // onCreateWindow instead of replacing the current page.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            loadsImagesAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = true
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = true
            // HTTPS pages may not load plain-HTTP subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = false
            allowContentAccess = true
            userAgentString = "$userAgentString StorefrontAndroid/1.0.0"
        }

        binding.web.webViewClient = AppWebViewClient()
        binding.web.webChromeClient = AppChromeClient()
        // Downloads are not saved by the WebView; the URL is handed to whatever app handles
        // ACTION_VIEW.
        binding.web.setDownloadListener { url, _, _, _, _ ->
            openExternal(Uri.parse(url))
        }
    }

    private fun setupChrome() {
        binding.navHome.setOnClickListener { openPage(HOME) }
        binding.navCatalog.setOnClickListener { openPage(CATALOG) }
        binding.navAccount.setOnClickListener { openPage(ACCOUNT) }
        // The cart button only shows a message; it never navigates, and highlightTab always leaves
        // it idle.
        binding.navCart.setOnClickListener {
            Toast.makeText(this, R.string.cart_soon, Toast.LENGTH_SHORT).show()
        }
        binding.retry.setOnClickListener { reloadPage() }

        binding.swipe.setColorSchemeColors(getColor(R.color.brand))
        binding.swipe.setProgressBackgroundColorSchemeColor(getColor(R.color.white))
        // Reporting that the child can scroll up whenever scrollY is above zero limits the
        // pull-to-refresh gesture to a page scrolled to its top.
        binding.swipe.setOnChildScrollUpCallback { _, _ -> binding.web.scrollY > 0 }
        binding.swipe.setOnRefreshListener { reloadPage() }
    }

    private fun setupBack() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // With the error panel showing, back first hides it and steps back in history
                    // if it can, never triggering the exit prompt.
                    if (binding.error.visibility == View.VISIBLE) {
                        binding.error.visibility = View.GONE
                        if (binding.web.canGoBack()) binding.web.goBack()
                        return
                    }
                    if (binding.web.canGoBack()) {
                        binding.web.goBack()
                    } else {
                        val now = System.currentTimeMillis()
                        // Example: a press at 10000 ms stores the time and shows the toast; a
                        // press at 11500 ms is 1500 ms later and finishes; a press at 12500 ms
                        // instead restarts the window.
                        if (now - lastBackAt < 2000L) {
                            finish()
                        } else {
                            lastBackAt = now
                            Toast.makeText(
                                this@MainActivity,
                                R.string.press_again_to_exit,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        )
    }

    private fun reloadPage() {
        binding.error.visibility = View.GONE
        // With no URL loaded yet, reload would have nothing to repeat, so HOME is loaded instead.
        if (binding.web.url.isNullOrBlank()) binding.web.loadUrl(HOME) else binding.web.reload()
    }

    private fun openPage(url: String) {
        binding.error.visibility = View.GONE
        binding.web.loadUrl(url)
        // The tab is highlighted right away; onPageStarted highlights again once loading begins.
        highlightTab(url)
    }

    private fun highlightTab(url: String?) {
        // Only the lowercased path picks the tab, and the host is ignored. Example: /Product/12
        // gives catalog, /login gives account, /cart gives none, and a null URL falls back to
        // HOME, whose path / gives home.
        val path = Uri.parse(url ?: HOME).path.orEmpty().lowercase(Locale.ROOT)
        val section = when {
            path.startsWith("/catalog") || path.startsWith("/product") -> "catalog"
            path.startsWith("/account") || path.startsWith("/login") || path.startsWith("/register") -> "account"
            path.isEmpty() || path == "/" -> "home"
            else -> ""
        }
        setActive(binding.navHome, section == "home")
        setActive(binding.navCatalog, section == "catalog")
        setActive(binding.navCart, false)
        setActive(binding.navAccount, section == "account")
    }

    private fun setActive(button: ImageButton, active: Boolean) {
        // The active tab is tinted white and the others use nav_idle.
        button.imageTintList = ColorStateList.valueOf(
            getColor(if (active) R.color.white else R.color.nav_idle)
        )
    }

    private fun openExternal(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            // startActivity throws when no installed app handles the URI, and that case becomes a
            // short message.
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_SHORT).show()
        }
    }

    private fun handleIntentUrl(raw: String) {
        try {
            // URI_INTENT_SCHEME parses an intent: link, including its action, data and extras such
            // as browser_fallback_url.
            val intent = Intent.parseUri(raw, Intent.URI_INTENT_SCHEME)
            // Requiring BROWSABLE and clearing component and selector limits the launch to
            // activities that accept browsable implicit intents, rather than a component named by
            // the page.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                val fallback = intent.getStringExtra("browser_fallback_url")
                // The fallback is routed first and is loaded in the WebView only when route
                // returns false, meaning an http or https URL that is not for an external app.
                if (!fallback.isNullOrBlank() && !route(Uri.parse(fallback))) binding.web.loadUrl(fallback)
            }
        } catch (_: Exception) {
            // Any parse or launch failure ends in the same message and leaves the current page
            // unchanged.
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_SHORT).show()
        }
    }

    private inner class AppWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Subframe navigations such as iframes always load inside the WebView without routing.
            if (!request.isForMainFrame) return false
            return route(request.url)
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            mainFrameFailed = false
            binding.error.visibility = View.GONE
            binding.progress.visibility = View.VISIBLE
            highlightTab(url)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            binding.swipe.isRefreshing = false
            binding.progress.visibility = View.GONE
            // onPageFinished also fires after a failed load, so the panel is hidden only when no
            // main-frame error was seen.
            if (!mainFrameFailed) binding.error.visibility = View.GONE
            highlightTab(url)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Errors from images, scripts and subframes are ignored; only a failed main document
            // shows the error panel.
            if (!request.isForMainFrame) return
            mainFrameFailed = true
            binding.swipe.isRefreshing = false
            binding.progress.visibility = View.GONE
            binding.error.visibility = View.VISIBLE
        }

        /**
         * Called when the visited history updates, so the tabs also follow back and forward
         * navigation.
         */
        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            highlightTab(url)
        }
    }

    // Returns false only when the WebView itself should load the URL.
    fun route(uri: Uri): Boolean {
        when (uri.scheme?.lowercase(Locale.ROOT) ?: "") {
            "http", "https" -> if (isSocialOrMap(uri)) {
                openExternal(uri)
                return true
            }
            "tel", "sms", "smsto", "whatsapp", "mailto", "geo" -> {
                openExternal(uri)
                return true
            }
            "intent" -> {
                handleIntentUrl(uri.toString())
                return true
            }
            "" -> return true
            else -> {
                openExternal(uri)
                return true
            }
        }
        return false
    }

    private inner class AppChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            binding.progress.progress = newProgress
            // The bar shows only from 1 to 99, so both 0 and 100 hide it.
            binding.progress.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {}

        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback?
        ) {
            // Geolocation is always refused, and retain=false means the page may ask again later.
            callback?.invoke(origin, false, false)
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // An earlier request still waiting is answered with null before being replaced, so it
            // is not left pending.
            fileCallback?.onReceiveValue(null)
            fileCallback = filePathCallback
            // createIntent honours the page's accepted types; without params the fallback accepts
            // any openable file.
            val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }
            return try {
                fileChooser.launch(intent)
                true
            } catch (_: ActivityNotFoundException) {
                // Returning false after clearing tells the WebView no chooser was shown, so the
                // callback is never invoked for this request.
                fileCallback = null
                false
            }
        }

        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            // A message that does not carry a WebViewTransport makes the popup request be refused.
            val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
            // The popup only captures the target URL, which is then routed or loaded in the main WebView.
            val popup = WebView(view.context)
            // The popup is never added to the layout; its first navigation is routed or sent to
            // the main WebView, then destroyed later via post so destroy does not run inside its
            // own callback.
            popup.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(popupView: WebView, request: WebResourceRequest): Boolean {
                    val uri = request.url
                    if (!route(uri)) view.loadUrl(uri.toString())
                    popupView.post { popupView.destroy() }
                    return true
                }
            }
            transport.webView = popup
            // Sending the message hands the popup to the WebView, which then starts the requested
            // navigation in it.
            resultMsg.sendToTarget()
            return true
        }
    }

    companion object {
        const val HOME = "https://storefront.example/"
        const val CATALOG = "https://storefront.example/catalog"
        const val ACCOUNT = "https://storefront.example/account"

        /**
         * Matched in isSocialOrMap either exactly or as a parent domain of the host.
         */
        private val externalHosts = listOf(
            "wa.me", "whatsapp.com", "t.me", "telegram.me", "telegram.org",
            "instagram.com", "youtube.com", "youtu.be", "tiktok.com",
            "facebook.com", "fb.com", "2gis.kz", "2gis.com"
        )

        fun startUrl(intent: Intent?): String {
            val data = intent?.data ?: return HOME
            if (data.scheme?.lowercase(Locale.ROOT) != "https") return HOME
            val host = data.host?.lowercase(Locale.ROOT) ?: return HOME
            return if (host == "storefront.example" || host.endsWith(".storefront.example")) {
                data.toString()
            } else {
                HOME
            }
        }

        private fun isSocialOrMap(uri: Uri): Boolean {
            val host = uri.host?.lowercase(Locale.ROOT) ?: return false
            val clean = host.removePrefix("www.")
            // The storefront's own hosts are checked first, so they never open externally even if
            // a later rule would match.
            if (clean == "storefront.example" || clean.endsWith(".storefront.example")) return false
            if (clean == "maps.google.com" || clean == "goo.gl") return true
            // On that host only paths starting with /maps go external; other paths fall through to
            // the list check.
            if (clean == "google.com" && uri.path?.startsWith("/maps") == true) return true
            // An entry E matches E and sub.E but not xE, because the suffix test requires a dot
            // before the entry.
            return externalHosts.any { clean == it || clean.endsWith(".$it") }
        }
    }
}

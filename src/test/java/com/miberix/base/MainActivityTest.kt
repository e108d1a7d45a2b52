/*
 * Tests MainActivity under Robolectric by calling back into the objects it registered. Each test
 * launches the activity, optionally with a config JSON put into its private appConfig field. It
 * then drives the WebViewClient, WebChromeClient, download listener or bottom bar and reads the
 * outcome from shadows, toasts and private view fields taken by reflection. Delayed work such as
 * fades and the load timeout runs only when a test moves the main looper's clock with idle. The
 * helpers fake WebView requests, errors and responses, and walk the view tree to find views and
 * collect the texts on screen.
 */
package com.miberix.base

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.util.Pair
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These are getters, not cached values, so each access searches the current decor again;
     * webView fails with a NullPointerException if no WebView is attached.
     */
    private val activity get() = controller.get()
    private val webView get() = find(activity.window.decorView, WebView::class.java)!!
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient

    /** Starts MainActivity with the shipped config.json, or with [config] in its place. */
    private fun launch(config: String? = null) {
        // The instance is built here, not by the controller, so that appConfig can be set before
        // setup() runs onCreate.
        val created = MainActivity()
        if (config != null) declared("appConfig").set(created, JSONObject(config))
        controller = ActivityController.of(created, Intent(Intent.ACTION_MAIN)).setup()
        // A zero duration runs only tasks already due, so timers such as the 15 second load
        // timeout stay pending for the test to reach.
        idle(Duration.ZERO)
    }

    /**
     * getDeclaredField sees MainActivity's own fields, private ones included, but not inherited
     * ones; isAccessible lets get and set ignore private.
     */
    private fun declared(name: String) = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }

    /**
     * The cast is unchecked, so a wrong T shows up as a ClassCastException where the value is
     * used, not here.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String): T = declared(name).get(activity) as T

    private fun view(name: String) = field<View>(name)

    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    private fun <T : View> find(v: View, type: Class<T>): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), type) }
        else -> null
    }

    /**
     * isShown needs the view and all its ancestors visible, so texts under a hidden layer are left
     * out. A TextView ends the descent, which makes a button that is a TextView give its own
     * label.
     */
    private fun shownTexts(v: View): List<String> = when {
        v is TextView && v.isShown -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { shownTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * mainFrame false models a sub-resource such as an image or script, whose failures must not
     * raise the error overlay.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error"
    }

    /**
     * Only the status code matters to the client; the headers and body stream are null.
     */
    private fun response(status: Int) = WebResourceResponse("text/html", "utf-8", status, "Status $status", null, null)

    /**
     * Null means the overlay is hidden, so assertNull(errorText()) checks that no error is
     * showing.
     */
    private fun errorText(): String? =
        if (view("errorLayout").visibility == View.VISIBLE) field<TextView>("errorSubtitle").text.toString() else null

    private fun string(id: Int, vararg args: Any) = activity.getString(id, *args)

    /**
     * Goes through the dispatcher, so the activity's registered back callbacks run as they would
     * for a system back press.
     */
    private fun back() = activity.onBackPressedDispatcher.onBackPressed()

    @Test
    fun startLoadsTheConfiguredUrlAndComposesTheBottomBar() {
        launch()
        assertEquals("https://example.com", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.settings.mixedContentMode)
        assertEquals(View.LAYOUT_DIRECTION_LTR, activity.window.decorView.layoutDirection)
        // The ComposeView is the bottom bar: one child and a positive height show its content was
        // set and laid out.
        val bar = find(activity.window.decorView, ComposeView::class.java)!!
        assertEquals(1, bar.childCount)
        assertTrue(bar.height > 0)
    }

    @Test
    fun startAddsHttpsAllowsMixedContentAndFollowsLang() {
        launch("""{"url": "example.org", "lang": "fa", "allowHttp": true}""")
        assertEquals("https://example.org", shadowOf(webView).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, webView.settings.mixedContentMode)
        assertEquals("fa", activity.resources.configuration.locales[0].language)
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.window.decorView.layoutDirection)
    }

    @Test
    fun loadingOverlayShowsOnTheFirstLoadOnlyAndFadesPast85() {
        launch()
        // The shipped config shows the demo label.
        assertTrue(shownTexts(activity.window.decorView).any { it.endsWith("- DEMO") })
        client.onPageStarted(webView, "https://example.com", null)
        assertEquals(View.VISIBLE, view("loadingLayer").visibility)
        assertEquals(View.VISIBLE, view("progressBar").visibility)
        // At 85 the layer must still be there after a second; at 86 it fades and is gone within
        // that second.
        chrome.onProgressChanged(webView, 85)
        idle(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, view("loadingLayer").visibility)
        chrome.onProgressChanged(webView, 86)
        idle(Duration.ofSeconds(1))
        assertEquals(View.GONE, view("loadingLayer").visibility)
        assertEquals(View.GONE, view("progressBar").visibility)

        // A later navigation must not bring the overlay back, because it belongs to the first load
        // only.
        client.onPageStarted(webView, "https://example.com/next", null)
        assertEquals(View.GONE, view("loadingLayer").visibility)
        assertEquals(View.GONE, view("progressBar").visibility)
    }

    @Test
    fun noDemoLabelsWhenIsDemoIsFalse() {
        launch("""{"url": "https://example.com", "isDemo": false}""")
        assertFalse(shownTexts(activity.window.decorView).any { it.endsWith("- DEMO") })
        client.onPageStarted(webView, "https://example.com", null)
        // The layer must hold no text at all when the demo flag is off.
        assertEquals(listOf<String>(), shownTexts(view("loadingLayer")))
    }

    @Test
    fun mainFrameErrorsShowTheOverlayWithTheRightMessage() {
        launch()
        // A failing image, a failing script and a main-frame 200 must all leave the overlay
        // hidden.
        client.onReceivedError(webView, request("https://example.com/a.png", mainFrame = false), error(WebViewClient.ERROR_CONNECT))
        client.onReceivedHttpError(webView, request("https://example.com/a.js", mainFrame = false), response(500))
        client.onReceivedHttpError(webView, request("https://example.com"), response(200))
        assertNull(errorText())

        client.onReceivedError(webView, request("https://example.com"), error(WebViewClient.ERROR_CONNECT))
        assertEquals(string(R.string.error_network), errorText())
        assertEquals(listOf(string(R.string.btn_retry)), shownTexts(field("retryButton")))
        // Each later main-frame error replaces the message while the overlay stays. ERROR_UNKNOWN
        // is -1, so the generic text gets -1, and the HTTP 404 below gets 404.
        client.onReceivedError(webView, request("https://example.com"), error(WebViewClient.ERROR_UNKNOWN))
        assertEquals(string(R.string.error_generic, -1), errorText())
        client.onReceivedHttpError(webView, request("https://example.com"), response(404))
        assertEquals(string(R.string.error_generic, 404), errorText())
    }

    @Test
    fun emptyUrlShowsTheErrorAtStartAndRetryReloads() {
        launch("""{"url": ""}""")
        // With an empty url nothing is loaded, yet the network error shows at once.
        assertNull(shadowOf(webView).lastLoadedUrl)
        assertEquals(string(R.string.error_network), errorText())
        field<View>("retryButton").performClick()
        assertNull(errorText())
        // Retry here goes through reload(), because there is no configured url to load.
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun retryHidesTheErrorAndLoadsTheUrlAgain() {
        launch()
        webView.loadUrl("https://example.com/elsewhere")
        client.onReceivedError(webView, request("https://example.com"), error(WebViewClient.ERROR_HOST_LOOKUP))
        field<View>("retryButton").performClick()
        assertNull(errorText())
        assertEquals(View.VISIBLE, view("loadingLayer").visibility)
        assertEquals("https://example.com", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun aLoadStillUnder80PercentTimesOutAfter15Seconds() {
        launch()
        // The clock starts at launch. 14900 ms is just short of the 15 s limit, and 200 ms more
        // makes 15100 ms, past it, with no progress reported in between.
        idle(Duration.ofMillis(14900))
        assertNull(errorText())
        idle(Duration.ofMillis(200))
        assertEquals(string(R.string.error_network), errorText())
    }

    @Test
    fun sslErrorsAreCancelled() {
        launch()
        var cancelled = false
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
            // A proceed call throws, so the test fails if the handler lets the page through.
            override fun proceed() = throw AssertionError("proceeded")
        }, null)
        assertTrue(cancelled)
    }

    @Test
    fun backExitsOnlyOnASecondPressWithinTwoSeconds() {
        launch()
        idle(Duration.ofSeconds(3))
        back()
        assertEquals(string(R.string.exit_message), ShadowToast.getTextOfLatestToast())
        // 2100 ms is past the two-second window, so this press counts as a first press again and
        // does not exit.
        idle(Duration.ofMillis(2100))
        back()
        assertFalse(activity.isFinishing)
        // 1900 ms after that press is inside the window, so this one finishes the activity.
        idle(Duration.ofMillis(1900))
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backGoesBackInHistoryAndRetriesWhileTheErrorShows() {
        launch()
        shadowOf(webView).setCanGoBack(true)
        back()
        // With history available, back goes back in the WebView.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        webView.loadUrl("https://example.com/elsewhere")
        client.onReceivedError(webView, request("https://example.com"), error(WebViewClient.ERROR_CONNECT))
        // With the error showing, back must retry the configured url instead of going back, even
        // though canGoBack is still true; the goBack count stays at 1.
        back()
        assertNull(errorText())
        assertEquals("https://example.com", shadowOf(webView).lastLoadedUrl)
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun bottomBarGoesBackHomeAndRefreshes() {
        launch()
        val bar = find(activity.window.decorView, ComposeView::class.java)!!
        fun tap(third: Int) {
            // The x value is the centre of third 0, 1 or 2. For a 600 px bar that is 600*1/6 =
            // 100, 600*3/6 = 300 or 600*5/6 = 500.
            val x = bar.width * (2 * third + 1) / 6f
            val time = SystemClock.uptimeMillis()
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, bar.height / 2f, 0))
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, bar.height / 2f, 0))
            // The down and up events are 50 ms apart, and 100 ms of idle lets Compose turn them
            // into a click before the test asserts.
            idle(Duration.ofMillis(100))
        }
        webView.loadUrl("https://example.com/elsewhere")
        // The middle button loads the configured url, the right one reloads and the left one goes
        // back.
        tap(1)
        assertEquals("https://example.com", shadowOf(webView).lastLoadedUrl)
        tap(2)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        shadowOf(webView).setCanGoBack(true)
        tap(0)
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun startAsksOnlyForEnabledPermissionsNotYetGranted() {
        // Camera is granted beforehand, so it must be left out of the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        launch("""{"url": "https://example.com", "enableNotifications": true,
            "permissions": {"camera": true, "location": true, "microphone": false, "storage": true}}""")
        // assertArrayEquals checks order too. The one request must hold location as fine then
        // coarse, then storage, then notifications; microphone is off and camera already granted,
        // so neither appears.
        assertArrayEquals(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun noPermissionsObjectAsksForNothing() {
        launch("""{"url": "https://example.com", "enableNotifications": true}""")
        // Without a permissions object nothing is requested, even with notifications enabled.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun pagePermissionPromptsFollowTheConfig() {
        launch("""{"url": "https://example.com", "permissions": {"camera": true, "microphone": false, "location": true}}""")
        var granted: Array<String>? = null
        var denied = false
        fun ask(vararg resources: String, origin: String = "https://example.com/") = chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(*resources)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied = true }
        })
        // Audio is off in the config, so a request that includes it is denied as a whole, not
        // granted in part.
        ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        assertTrue(denied)
        assertNull(granted)
        ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
        // Another origin, reached by a link or in a frame, gets neither capture nor the position.
        granted = null
        // The two results are reset so that the next request is judged on its own.
        denied = false
        ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, origin = "https://other.example/")
        assertTrue(denied)
        assertNull(granted)

        var answer: kotlin.Pair<Boolean, Boolean>? = null
        // The callback records the allow and retain flags. The page's own origin gets the position
        // without retaining it, and any other origin is refused.
        fun locate(origin: String) = chrome.onGeolocationPermissionsShowPrompt(origin, GeolocationPermissions.Callback { _, allow, retain -> answer = allow to retain })
        locate("https://example.com/")
        assertEquals(true to false, answer)
        locate("https://other.example/")
        assertEquals(false to false, answer)
    }

    @Test
    fun fileChooserAnswersThePageOnceWithThePickedFileOrNull() {
        launch()
        val answers = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        // Each callback appends what it gets to answers, so the list shows how often and with what
        // each page callback was answered.
        fun open() = chrome.onShowFileChooser(webView, ValueCallback { answers.add(it?.toList()) }, params)
        fun answer(code: Int, data: Intent?) {
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
            shadowOf(activity).receiveResult(chooser, code, data)
        }
        assertTrue(open())
        // A second open while a chooser is pending must answer the first callback with null at
        // once and still return true.
        assertTrue(open())
        assertEquals(listOf(null), answers)
        // This takes the first chooser's intent off the queue, so that answer() acts on the second
        // one.
        shadowOf(activity).nextStartedActivityForResult // the first chooser, already answered
        // Cancelling answers the second callback with null.
        answer(Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, null), answers)
        open()
        // A picked file reaches the page as a one-element list, through parseResult.
        answer(Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/picked.jpg")))
        assertEquals(listOf(null, null, listOf(Uri.parse("content://media/picked.jpg"))), answers)
    }

    @Test
    fun downloadsStartWithCookiesAndUserAgentOrReportTheFailure() {
        launch()
        // The cookie stored for the file's url must go out with the download request as a "cookie"
        // header, next to the User-Agent the page gave.
        CookieManager.getInstance().setCookie("https://example.com/files/report.pdf", "session=42")
        shadowOf(webView).downloadListener.onDownloadStart("https://example.com/files/report.pdf", "TestAgent",
            "attachment; filename=report.pdf", "application/pdf", 10)
        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        // The title comes from the filename in Content-Disposition, and the file goes to the
        // Download directory.
        assertEquals("report.pdf", request.title)
        assertTrue(request.destination.toString().endsWith("/Download/report.pdf"))
        assertTrue(request.requestHeaders.contains(Pair("cookie", "session=42")))
        assertTrue(request.requestHeaders.contains(Pair("User-Agent", "TestAgent")))
        assertEquals("Download Started...", ShadowToast.getTextOfLatestToast())

        // An ftp url must queue nothing (the count stays 1) and must show a failure toast instead.
        shadowOf(webView).downloadListener.onDownloadStart("ftp://example.com/report.pdf", "TestAgent", "", "application/pdf", 10)
        assertEquals(1, manager.requestCount)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download Failed: "))
    }

    @Test
    fun nonWebLinksGoToABrowsableApp() {
        launch()
        // false keeps https links in the WebView, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.com/page")))
        assertNull(shadowOf(activity).nextStartedActivity)
        val dialer = ComponentName("com.example.dialer", "com.example.dialer.Dial")
        shadowOf(activity.packageManager).addActivityIfNotPresent(dialer)
        // An implicit intent with CATEGORY_BROWSABLE only resolves to filters that declare it, and
        // startActivity also needs CATEGORY_DEFAULT, so the fake dialer declares both.
        shadowOf(activity.packageManager).addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("tel")
        })
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("tel:123"), started.data)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun nonWebLinksWithNoAppShowAToastByScheme() {
        launch()
        // Makes startActivity throw ActivityNotFoundException when nothing resolves, which leaves
        // only the fallback toast.
        shadowOf(activity.application).checkActivities(true)
        mapOf("tel:123" to R.string.error_no_dialer, "mailto:a@example.com" to R.string.error_no_email,
            "whatsapp://send?text=hi" to R.string.error_no_whatsapp, "tg://resolve?domain=x" to R.string.error_no_telegram,
            "market://details?id=x" to R.string.error_no_app_found).forEach { (url, message) ->
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            // The url is passed as the assertion message, so a failure names the scheme. Each
            // known scheme has its own text, and market: falls back to the generic one.
            assertEquals(url, string(message), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun polyfillsAreInjectedOnPageStartAndAgainAtCommit() {
        launch()
        client.onPageStarted(webView, "https://example.com", null)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("Object.values"))
        // This overwrites lastEvaluatedJavascript, so the next assertion can only pass if commit
        // injects the polyfills again.
        webView.evaluateJavascript("void 0", null)
        client.onPageCommitVisible(webView, "https://example.com")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("Object.values"))
    }

    @Test
    fun systemBarsStayHiddenAndEverythingIsReleasedOnDestroy() {
        launch()
        val insets = activity.window.insetsController!!
        val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
        assertEquals(0, insets.requestedVisibleTypes and bars)
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.systemBarsBehavior)
        insets.show(bars)
        // Bars shown from outside must be hidden again when the window regains focus.
        activity.onWindowFocusChanged(true)
        assertEquals(0, insets.requestedVisibleTypes and bars)

        // A keyboard over more than 15% of the screen: the visible frame ends above the bottom.
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())
        val decor = activity.window.decorView
        // A display 80% of the decor's height leaves 20% covered, over 15%, so the navigation bar
        // comes back. At 90% only 10% is covered and both bars hide again.
        display.setHeight(decor.height * 80 / 100)
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(WindowInsets.Type.navigationBars(), insets.requestedVisibleTypes and bars)
        display.setHeight(decor.height * 90 / 100)
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(0, insets.requestedVisibleTypes and bars)

        // The WebView is kept before destroy, because the getter would search the torn-down
        // window.
        val view = webView
        controller.destroy()
        assertTrue(shadowOf(view).wasDestroyCalled())
        // After destroy, 16 s is past the 15 s timeout, yet the error layer must stay gone.
        idle(Duration.ofSeconds(16))
        assertEquals(View.GONE, view("errorLayout").visibility)
    }
}

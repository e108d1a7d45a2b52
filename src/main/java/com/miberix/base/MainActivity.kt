/*
 * Shows one configured website full screen in a WebView, with settings read from a JSON asset: the
 * site url, language, demo flag, mixed-content switch, permission switches and notification
 * switch. The config is parsed in attachBaseContext, so its language can set the locale before
 * onCreate runs; onCreate then builds a stack of views (page and bottom Compose bar, error
 * overlay, loading overlay, progress bar) and loads the url. WebView callbacks drive shared state:
 * a load start shows the overlay on the first load and arms a 15-second timeout, progress above
 * 85% fades the overlays, and errors or the timeout bring up the error overlay, whose retry
 * reloads the home url. Pages get camera, microphone and location only when the config enables
 * them and the request comes from the configured site's own origin.
 */
package com.miberix.base

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import java.nio.charset.Charset
import java.util.Locale

/**
 * MainActivity - Entry point for the SITE2APP container.
 *
 * Hosts an edge-to-edge WebView configured from config.json, requests the
 * permissions enabled there, and provides a loading overlay, file uploads,
 * geolocation and an error overlay.
 */
class MainActivity : ComponentActivity() {

    /**
     * Fills appConfig once; attachBaseContext runs first, so the call in onCreate returns at once.
     * Any read or parse failure installs a fallback with an empty url, allowHttp false and isDemo
     * true, so setupUI then shows the error overlay and the demo watermark.
     */
    private fun loadConfigFromAssets(context: Context) {
        if (appConfig != null) return
        
        try {
            val jsonStr = context.assets.open("config.json").use {
                val buffer = ByteArray(it.available())
                it.read(buffer)
                String(buffer, Charset.forName("UTF-8"))
            }
            appConfig = JSONObject(jsonStr)
        } catch (e: Exception) {
            // The empty url here is what makes setupUI show the network message instead of loading
            // a page.
            appConfig = JSONObject().put("url", "").put("allowHttp", false).put("isDemo", true)
        }
    }

    /**
     * Runs before onCreate, which is why the config is loaded here. The "lang" tag, or "fa" when
     * the key or the whole config is missing, becomes the default locale and the base context's
     * locale and layout direction. Every getString call then resolves in that language, and an RTL
     * tag such as "fa" mirrors the View layouts.
     */
    override fun attachBaseContext(newBase: Context) {
        loadConfigFromAssets(newBase)
        val langTag = appConfig?.optString("lang", "fa") ?: "fa"
        val locale = Locale.forLanguageTag(langTag)
        Locale.setDefault(locale)
        val config = newBase.resources.configuration
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    /**
     * These are assigned only in setupUI; anything that reads them must run after it. The timeout
     * runnable and onDestroy check isInitialized for that reason.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorLayout: FrameLayout
    private lateinit var errorTitle: TextView
    private lateinit var errorSubtitle: TextView
    private lateinit var retryButton: Button
    private lateinit var loadingLayer: FrameLayout

    /**
     * Holds the page's pending upload callback between onShowFileChooser and the picker's result.
     * Each stored callback is answered once, with the picked Uris or with null, and then cleared.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set by webUrlLoad and onPageStarted; the timeout runnable measures 15000 ms from this value.
     */
    private var lastLoadStartTime: Long = 0
    /**
     * True while a load is being watched. Cleared by onPageFinished (above 80% progress), by
     * handleNetworkError and by resetErrorAndRetry.
     */
    private var isTimeoutActive: Boolean = false
    /**
     * Holds the dot animators. They are rebuilt at each first-load start and cancelled when the
     * overlay fades out and in onDestroy.
     */
    private val loadingAnimators = mutableListOf<android.animation.Animator>()

    /**
     * Bound to the main looper, so the runnable runs on the UI thread, where it may touch the
     * WebView.
     */
    private val timeoutHandler = Handler(Looper.getMainLooper())
    private val timeoutRunnable = Runnable {
        // The runnable is posted 15000 ms after a load starts. The elapsed-time check also drops a
        // post that belongs to an older load. A page that reached 80% progress is left alone. A
        // timeout shows the network message.
        if (isTimeoutActive && System.currentTimeMillis() - lastLoadStartTime >= 15000) {
            if (::webView.isInitialized) {
                if (webView.progress < 80) {
                    webView.stopLoading()
                    handleNetworkError(WebViewClient.ERROR_TIMEOUT)
                }
            }
        }
    }

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the result API needs. parseResult turns the result code and data into a Uri array, or null
     * on cancel; the page's callback receives it and is cleared, so the next chooser starts fresh.
     */
    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        val results = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        filePathCallback?.onReceiveValue(results)
        filePathCallback = null
    }

    /**
     * The system dialog only changes the app's grants. Whether a page gets a resource is decided
     * later in onPermissionRequest and onGeolocationPermissionsShowPrompt from the config flags.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results: Map<String, Boolean> ->
        // Results are not used
    }

    /**
     * Configuration parsed from config.json in the assets.
     */
    private var appConfig: JSONObject? = null
    /**
     * True until the loading overlay first fades out. onPageStarted shows the overlay and progress
     * bar only while it is true, so later navigations run without them. resetErrorAndRetry shows
     * the overlay directly, and onProgressChanged still fades it because it checks visibility, not
     * this flag.
     */
    private var isFirstLoad = true

    /**
     * enableEdgeToEdge precedes super.onCreate. setupUI must run before the back callback is
     * registered, because handleBackAction reads errorLayout and webView. setupUI also starts the
     * first page load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        loadConfigFromAssets(this)

        // Apply the custom task icon from the assets, if present
        try {
            // A missing asset throws and is ignored. Undecodable data makes decodeStream return
            // null, so the task description is left unchanged.
            assets.open("app_custom_icon.png").use { stream ->
                android.graphics.BitmapFactory.decodeStream(stream)?.let { bitmap ->
                    // TaskDescription.Builder takes an icon only as a resource id, so the bitmap
                    // goes through the deprecated constructor on every API level.
                    @Suppress("DEPRECATION")
                    setTaskDescription(android.app.ActivityManager.TaskDescription(null, bitmap))
                }
            }
        } catch (e: Exception) {
            // No custom icon in the assets
        }

        // Force Hardware Acceleration
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)

        // Let content extend into the display cutout on short edges
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        setupUI()
        setupKeyboardListener()
        applyThemeStyles()
        checkAndRequestAppPermissions()

        // The callback is always enabled, so the system's default back never runs. The activity
        // finishes only through showExitConfirmation.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackAction()
            }
        })
    }

    /**
     * Shared by the system back gesture and the bar's back button. If the error overlay is
     * visible, back retries the home url instead of navigating. Otherwise it walks the page
     * history and, once that is exhausted, falls to the double-press exit.
     */
    private fun handleBackAction() {
        if (errorLayout.visibility == View.VISIBLE) {
            resetErrorAndRetry()
        } else if (webView.canGoBack()) {
            webView.goBack()
        } else {
            showExitConfirmation()
        }
    }

    /**
     * Starts at 0, so the first press always falls outside the window and only shows the toast.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Example: a press at t=10000 shows the toast and stores 10000. A press at 11500 is 1500 ms
     * later, under 2000, and finishes the activity. A press at 12500 instead would show the toast
     * again and restart the window.
     */
    private fun showExitConfirmation() {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastBackPressTime < 2000) {
            finish()
        } else {
            Toast.makeText(this, getString(R.string.exit_message), Toast.LENGTH_SHORT).show()
            lastBackPressTime = currentTime
        }
    }

    /**
     * Tracks keyboard visibility using OnGlobalLayoutListener.
     */
    private fun setupKeyboardListener() {
        val rootView = window.decorView.rootView

        // Runs on every layout pass of the window and builds a fresh controller each time. The
        // keyboard height is the root height minus the bottom of the visible frame.
        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            rootView.getWindowVisibleDisplayFrame(r)
            val screenHeight = rootView.height
            val keypadHeight = screenHeight - r.bottom

            val controller = WindowInsetsControllerCompat(window, window.decorView)

            // Example: root 2400 px and visible bottom 1500 give 900 px, above 360 (15%). The
            // keyboard counts as open, the navigation bar is shown and the bars behave normally.
            // Otherwise all system bars are hidden again in swipe-to-reveal mode.
            if (keypadHeight > screenHeight * 0.15) {
                controller.show(WindowInsetsCompat.Type.navigationBars())
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
            } else {
                controller.hide(WindowInsetsCompat.Type.systemBars())
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }

    /**
     * Lets content draw behind the system bars and switches to immersive mode.
     */
    private fun applyThemeStyles() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        applyImmersiveMode()
    }

    /**
     * Hides the status and navigation bars; a swipe shows them temporarily. Called at startup and
     * again each time the window regains focus, for example after a system dialog or on return
     * from another app.
     */
    private fun applyImmersiveMode() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            applyImmersiveMode()
        }
    }

    /**
     * Dynamic Runtime Permission Manager.
     */
    private fun checkAndRequestAppPermissions() {
        // Returns early when the config has no "permissions" object. That also skips
        // POST_NOTIFICATIONS, even when enableNotifications is true.
        val requiredPermissions = mutableListOf<String>()
        val configPerms = appConfig?.optJSONObject("permissions") ?: return

        if (configPerms.optBoolean("camera")) {
            requiredPermissions.add(Manifest.permission.CAMERA)
        }
        if (configPerms.optBoolean("location")) {
            requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
            requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (configPerms.optBoolean("microphone")) {
            requiredPermissions.add(Manifest.permission.RECORD_AUDIO)
        }
        if (configPerms.optBoolean("storage")) {
            // WRITE_EXTERNAL_STORAGE is added only up to API 28. READ_EXTERNAL_STORAGE is added on
            // every level when storage is on.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
                requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (appConfig?.optBoolean("enableNotifications") == true) {
            // POST_NOTIFICATIONS exists only from API 33, so earlier levels add nothing here.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                requiredPermissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Only permissions not yet granted are requested, in one launch. Nothing is launched when
        // all are granted or none are configured.
        val notGrantedPermissions = requiredPermissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (notGrantedPermissions.isNotEmpty()) {
            permissionLauncher.launch(notGrantedPermissions.toTypedArray())
        }
    }

    /**
     * Builds the loading overlay: three dots, plus a small label in demo mode.
     */
    private fun createModernLoadingUI(): FrameLayout {
        // setupLoadingAnimators finds the dots through getChildAt(0) twice. The dots row must
        // therefore stay the first child of centerLayout, and centerLayout the first child of this
        // overlay. isDemo defaults to true when the key is absent. The overlay starts GONE and
        // onPageStarted reveals it.
        val density = resources.displayMetrics.density
        val isDemo = appConfig?.optBoolean("isDemo", true) ?: true
        val overlay = FrameLayout(this).apply {
            setBackgroundColor(android.graphics.Color.WHITE)
            visibility = View.GONE
            // Clipping is off on each level so the dots, which move up by translationY, can draw
            // outside their bounds.
            clipChildren = false
            clipToPadding = false
        }

        val centerLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            clipChildren = false
            clipToPadding = false
        }

        // Loading Indicator (Bouncing Dots)
        val dotsContainer = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, (20 * density).toInt(), 0, (20 * density).toInt())
            clipChildren = false
            clipToPadding = false
        }

        val dotSize = (10 * density).toInt()
        val dotMargin = (6 * density).toInt()
        // Three 10dp dots with 6dp on each side; setupLoadingAnimators animates whatever children
        // this row ends up with.
        for (i in 0..2) {
            val dot = View(this)
            val params = LinearLayout.LayoutParams(dotSize, dotSize)
            params.setMargins(dotMargin, 0, dotMargin, 0)
            dot.layoutParams = params
            val dotDr = GradientDrawable()
            dotDr.shape = GradientDrawable.OVAL
            dotDr.setColor(0xFF2196F3.toInt())
            dot.background = dotDr
            dotsContainer.addView(dot)
        }
        centerLayout.addView(dotsContainer)

        // Demo Watermark text inside loading (just under dots) if isDemo
        if (isDemo) {
            val demoText = TextView(this).apply {
                text = "SITE2APP"
                textSize = 10f
                setTextColor(android.graphics.Color.LTGRAY)
                gravity = Gravity.CENTER
                setPadding(0, (30 * density).toInt(), 0, 0)
            }
            centerLayout.addView(demoText)
        }

        overlay.addView(centerLayout, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))
        return overlay
    }

    /**
     * Cancels and clears the previous animators first, so repeated first-load starts never stack
     * animations. It returns silently if the overlay's child structure differs from the one
     * createModernLoadingUI builds.
     */
    private fun setupLoadingAnimators() {
        loadingAnimators.forEach { it.cancel() }
        loadingAnimators.clear()

        val density = resources.displayMetrics.density
        // Bouncing Dots Animation
        val contentLayout = loadingLayer.getChildAt(0) as? LinearLayout ?: return
        val dotsContainer = contentLayout.getChildAt(0) as? LinearLayout ?: return
        for (i in 0 until dotsContainer.childCount) {
            val dot = dotsContainer.getChildAt(i)
            
            // Each dot rises 15dp and its alpha moves from 0.4 to 1 over 500 ms, then reverses,
            // forever.
            val animY = android.animation.ObjectAnimator.ofFloat(dot, "translationY", 0f, -15f * density).apply {
                duration = 500
                repeatMode = android.animation.ValueAnimator.REVERSE
                repeatCount = android.animation.ValueAnimator.INFINITE
                interpolator = android.view.animation.AccelerateDecelerateInterpolator()
                // The start is staggered by 160 ms per index: dot 0 starts at 0 ms, dot 1 at 160
                // ms and dot 2 at 320 ms, which produces the wave.
                startDelay = (i * 160).toLong()
            }
            val animAlpha = android.animation.ObjectAnimator.ofFloat(dot, "alpha", 0.4f, 1.0f).apply {
                duration = 500
                repeatMode = android.animation.ValueAnimator.REVERSE
                repeatCount = android.animation.ValueAnimator.INFINITE
                startDelay = (i * 160).toLong()
            }
            animY.start()
            animAlpha.start()
            loadingAnimators.add(animY)
            loadingAnimators.add(animAlpha)
        }
    }
    /**
     * Builds the whole view tree and starts the first load. The order of addView calls on
     * rootLayout sets the initial z-order: page and bar at the bottom, then the optional
     * watermark, the error overlay, the loading overlay and, on top, the progress bar.
     * bringToFront calls later reorder them.
     */
    private fun setupUI() {
        val rootLayout = FrameLayout(this).apply {
            setBackgroundColor(android.graphics.Color.WHITE)
        }
        val density = resources.displayMetrics.density

        // Loading Screen Overlay
        loadingLayer = createModernLoadingUI().apply {
            // A non-clickable overlay does not consume touches, so taps fall through to the views
            // beneath it.
            isClickable = false
            isFocusable = false
        }

        // Dynamic Progress Bar
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // max 100 matches the 0–100 range of WebView progress, which onProgressChanged copies
            // in directly.
            max = 100
            visibility = View.VISIBLE
            isClickable = false
            isFocusable = false
            progressDrawable = GradientDrawable().apply {
                setColor(0xFF2196F3.toInt())
                setSize(0, (3 * density).toInt())
            }
        }

        // Main Web Browser Engine
        webView = WebView(this).apply {
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1) {
                setLayerType(View.LAYER_TYPE_NONE, null)
            } else {
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }
            // Transparent, so the white root background shows until the page paints.
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                loadsImagesAutomatically = true
                cacheMode = WebSettings.LOAD_DEFAULT
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                    @Suppress("DEPRECATION")
                    databaseEnabled = true
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    safeBrowsingEnabled = false
                }
                mediaPlaybackRequiresUserGesture = false
                offscreenPreRaster = true

                layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
                useWideViewPort = true
                loadWithOverviewMode = true
                allowFileAccess = false
                allowContentAccess = true
                javaScriptCanOpenWindowsAutomatically = true
                setSupportMultipleWindows(false)
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
                // Fixed modern Chrome User-Agent
                userAgentString = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Mobile Safari/537.36"

                // Allow mixed content only if allowHttp is set in the config
                mixedContentMode = if (appConfig?.optBoolean("allowHttp") == true) {
                    WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                } else {
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                }
            }

            // Accept third-party cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

            // Handle Download Listener
            setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                try {
                    val request = DownloadManager.Request(Uri.parse(url)).apply {
                        setMimeType(mimetype)
                        val cookies = CookieManager.getInstance().getCookie(url)
                        addRequestHeader("cookie", cookies)
                        addRequestHeader("User-Agent", userAgent)
                        setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
                        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype))
                    }
                    (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
                    Toast.makeText(applicationContext, "Download Started...", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(applicationContext, "Download Failed: " + e.message, Toast.LENGTH_LONG).show()
                }
            }
            webChromeClient = object : WebChromeClient() {
                // Example: progress 90 is above 85, so both overlays fade out. The loading fade's
                // end action hides the overlay, stops the dots, ends the first-load phase and
                // gives focus to the page. Below 86 only the bar's value changes.
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    progressBar.progress = newProgress
                    
                    if (newProgress > 85) {
                        if (progressBar.visibility == View.VISIBLE) {
                             progressBar.animate().alpha(0f).setDuration(300).withEndAction {
                                 progressBar.visibility = View.GONE
                             }
                        }
                        if (loadingLayer.visibility == View.VISIBLE) {
                            loadingLayer.animate().alpha(0f).setDuration(400).withEndAction {
                                loadingLayer.visibility = View.GONE
                                loadingAnimators.forEach { it.cancel() }
                                loadingAnimators.clear()
                                isFirstLoad = false
                                webView.requestFocus()
                            }
                        }
                    }
                }

                // All or nothing: each requested resource must map to an enabled flag, and the
                // origin must be the configured site. Example: with camera on and microphone off,
                // a request for video and audio is denied entirely. A null request yields a null
                // origin, so the check fails and deny is skipped by the safe call.
                override fun onPermissionRequest(request: PermissionRequest?) {
                    val configPerms = appConfig?.optJSONObject("permissions")
                    val resources = request?.resources ?: arrayOf()
                    // Grant only camera/microphone resources enabled in the config, and only to
                    // the configured site's origin
                    val allowed = isSiteOrigin(request?.origin) && resources.all { res ->
                        when (res) {
                            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> configPerms?.optBoolean("camera") == true
                            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> configPerms?.optBoolean("microphone") == true
                            else -> false
                        }
                    }
                    if (allowed) {
                        request?.grant(resources)
                    } else {
                        request?.deny()
                    }
                }

                // Allows location only when the config's location flag is set and the origin
                // string parses to the configured site. The last argument is false, so WebView
                // does not remember the answer and asks again next time.
                override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                    if (callback != null) {
                        val hasLocationPerm = appConfig?.optJSONObject("permissions")?.optBoolean("location") == true &&
                            isSiteOrigin(origin?.let { Uri.parse(it) })
                        callback.invoke(origin, hasLocationPerm, false)
                    }
                }

                // Any older pending callback is answered with null first, since only one can be
                // held. Returning true tells WebView the app owns the callback and will answer it.
                // Each failure path clears the stored callback and returns false: createIntent
                // throwing, a null intent, or a failed launch.
                override fun onShowFileChooser(
                    view: WebView,
                    callback: ValueCallback<Array<Uri>>?,
                    params: FileChooserParams?
                ): Boolean {
                    filePathCallback?.onReceiveValue(null)
                    filePathCallback = callback

                    val intent: Intent? = try {
                        params?.createIntent()
                    } catch (e: Exception) {
                        filePathCallback = null
                        return false
                    }

                    try {
                        if (intent != null) {
                            fileChooserLauncher.launch(intent)
                            return true
                        } else {
                            filePathCallback = null
                            return false
                        }
                    } catch (e: Exception) {
                        filePathCallback = null
                        return false
                    }
                }
            }

            // Anything starting with "http" stays in the WebView. Other schemes are parsed as
            // intent URIs, with the component and selector removed and the BROWSABLE category
            // added, so only apps that accept browsable links can match. Without a match it tries
            // a plain ACTION_VIEW. The method returns true for each non-http url, so WebView never
            // tries to load one itself.
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                    val url = request?.url.toString()
                    return if (url.startsWith("http")) {
                        false
                    } else {
                        try {
                            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            intent.component = null
                            intent.selector = null
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                startActivity(intent)
                            } else {
                                val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(fallbackIntent)
                            }
                        } catch (e: Exception) {
                            // The message is chosen by scheme. Example: "tel:123" gives the dialer
                            // message. Any url containing "t.me" matches the tg branch too, and
                            // unknown schemes get the generic no-app message.
                            val resId = when {
                                url.startsWith("tel:") -> R.string.error_no_dialer
                                url.startsWith("mailto:") -> R.string.error_no_email
                                url.startsWith("whatsapp:") -> R.string.error_no_whatsapp
                                url.startsWith("tg:") || url.contains("t.me") -> R.string.error_no_telegram
                                else -> R.string.error_no_app_found
                            }
                            Toast.makeText(applicationContext, getString(resId), Toast.LENGTH_SHORT).show()
                        }
                        true
                    }
                }

                // Injection runs here as well as in onPageStarted, so the document that actually
                // becomes visible gets the polyfills too.
                override fun onPageCommitVisible(view: WebView, url: String) {
                    super.onPageCommitVisible(view, url)
                    injectJavascriptPolyfills(view)
                }

                // Cancels any running bar fade first so its end action cannot hide the bar
                // mid-load. Each load hides the error overlay, records a new start time and
                // re-arms the timeout. removeCallbacks comes before postDelayed, so only one
                // timeout post is pending at a time.
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                     progressBar.animate().cancel()
                     
                     if (isFirstLoad) {
                         progressBar.bringToFront()
                         progressBar.alpha = 1f
                         progressBar.visibility = View.VISIBLE
                         progressBar.progress = 0
                         
                         loadingLayer.alpha = 1f
                         loadingLayer.visibility = View.VISIBLE
                         loadingLayer.bringToFront()
                         setupLoadingAnimators()
                     }
                     errorLayout.visibility = View.GONE
                     lastLoadStartTime = System.currentTimeMillis()
                     
                     timeoutHandler.removeCallbacks(timeoutRunnable)
                     timeoutHandler.postDelayed(timeoutRunnable, 15000)
                     isTimeoutActive = true
                     
                     injectJavascriptPolyfills(view)
                }

                // The timeout is disarmed only above 80% progress. A page that finishes at 70%
                // stays armed, and the runnable can still report a timeout if progress has not
                // reached 80 by then.
                override fun onPageFinished(view: WebView, url: String) {
                    if (webView.progress > 80) {
                        isTimeoutActive = false
                        timeoutHandler.removeCallbacks(timeoutRunnable)
                    }
                }

                // Only main-frame failures count; failing images or scripts leave the page up. A
                // null error falls back to ERROR_UNKNOWN, which gets the generic message with that
                // code.
                override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
                    if (request?.isForMainFrame == true) {
                        handleNetworkError(error?.errorCode ?: WebViewClient.ERROR_UNKNOWN)
                    }
                }

                // Only main-frame responses with status 400 or above count. A 404 shows the
                // generic message formatted with 404; 2xx and 3xx responses pass through.
                override fun onReceivedHttpError(view: WebView, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                    if (request?.isForMainFrame == true && (errorResponse?.statusCode ?: 0) >= 400) {
                        handleNetworkError(errorResponse?.statusCode ?: 0)
                    }
                }

                // The request is cancelled rather than continued; this callback shows no message
                // of its own.
                override fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError?) {
                    handler?.cancel()
                }
            }
        }

        // Bottom Navigation Bar (Back | Home | Refresh)
        val navComposeView = androidx.compose.ui.platform.ComposeView(this).apply {
            // Home goes through webUrlLoad, so it gets the same https prefixing and timeout
            // arming. Refresh calls reload, and the timeout is armed by onPageStarted.
            setContent {
                CustomBottomNavBar(
                    onBack = { handleBackAction() },
                    onHome = { 
                        val homeUrl = appConfig?.optString("url") ?: ""
                        webUrlLoad(homeUrl) 
                    },
                    onRefresh = { webView.reload() }
                )
            }
        }

        // Wrap WebView and Nav Bar in a vertical container to ensure Nav Bar is always visible
        val mainContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        mainContainer.addView(webView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 
            0,
            1f
        ))
        mainContainer.addView(navComposeView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        // Error Layout Interface
        errorLayout = FrameLayout(this).apply {
            visibility = View.GONE
            setBackgroundColor(android.graphics.Color.WHITE)

            val centralPanel = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding((32 * density).toInt(), (40 * density).toInt(), (32 * density).toInt(), (40 * density).toInt())
                
                val panelShape = GradientDrawable().apply {
                    setColor(android.graphics.Color.WHITE)
                    cornerRadius = 32 * density
                    setStroke(1, android.graphics.Color.LTGRAY)
                }
                background = panelShape
                elevation = 8 * density
            }

            errorTitle = TextView(context).apply {
                setTextColor(android.graphics.Color.BLACK)
                textSize = 22f
                gravity = Gravity.CENTER
                typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            }

            errorSubtitle = TextView(context).apply {
                setTextColor(android.graphics.Color.GRAY)
                textSize = 15f
                gravity = Gravity.CENTER
                setLineSpacing(0f, 1.3f)
            }

            retryButton = Button(context).apply {
                setTextColor(android.graphics.Color.WHITE)
                isAllCaps = false
                textSize = 17f
                typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                
                // The retry button's background runs from blue on the left to green on the right.
                val btnShape = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xFF2196F3.toInt(), 0xFF4CAF50.toInt()))
                btnShape.cornerRadius = 18 * density
                background = btnShape

                setPadding((45 * density).toInt(), (14 * density).toInt(), (45 * density).toInt(), (14 * density).toInt())
                setOnClickListener { resetErrorAndRetry() }
            }

            val iconPlaceholder = FrameLayout(context).apply {
                val size = (80 * density).toInt()
                layoutParams = LinearLayout.LayoutParams(size, size).apply { gravity = Gravity.CENTER }
                
                val iconBg = GradientDrawable().apply {
                    setColor(android.graphics.Color.parseColor("#F0F7FF"))
                    shape = GradientDrawable.OVAL
                }
                background = iconBg

                val textIcon = TextView(context).apply {
                    text = "⚠️"
                    textSize = 36f
                    gravity = Gravity.CENTER
                }
                addView(textIcon)
            }
            centralPanel.addView(iconPlaceholder)

            // Plain views used as vertical spacers
            centralPanel.addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(1, (24 * density).toInt()) })
            centralPanel.addView(errorTitle)
            centralPanel.addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(1, (12 * density).toInt()) })
            centralPanel.addView(errorSubtitle)
            centralPanel.addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(1, (36 * density).toInt()) })
            centralPanel.addView(retryButton)

            addView(centralPanel, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins((24 * density).toInt(), 0, (24 * density).toInt(), 0)
                gravity = Gravity.CENTER
            })
        }

        // Assemble layers with overlapping effect
        rootLayout.addView(mainContainer, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        
        // Floating Demo Watermark (only in Demo mode) - transparent background, at the top middle
        if (appConfig?.optBoolean("isDemo", true) == true) {
            val demoWatermark = TextView(this).apply {
                text = "SITE2APP - DEMO"
                textSize = 11f
                alpha = 0.25f
                setTextColor(android.graphics.Color.GRAY)
                gravity = Gravity.CENTER
                setPadding((12 * density).toInt(), (4 * density).toInt(), (12 * density).toInt(), (4 * density).toInt())
                
                val shape = GradientDrawable().apply {
                    setColor(android.graphics.Color.TRANSPARENT)
                    setStroke(1, android.graphics.Color.GRAY)
                    cornerRadius = 12 * density
                }
                background = shape
                isClickable = false
                isFocusable = false
                isEnabled = false
            }
            // Position it in the top-middle
            rootLayout.addView(demoWatermark, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                setMargins(0, (60 * density).toInt(), 0, 0) // Margin from top
            })
        }

        // Added after the page, so the error overlay covers it; the loading overlay and the
        // progress bar come later and sit above it.
        rootLayout.addView(errorLayout, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        rootLayout.addView(loadingLayer, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        rootLayout.addView(progressBar, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (4 * density).toInt()
        ).apply {
            gravity = Gravity.TOP
        })

        // Keep the progress bar below the status bar
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(progressBar) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val params = view.layoutParams as FrameLayout.LayoutParams
            params.topMargin = systemBars.top
            view.layoutParams = params
            insets
        }

        setContentView(rootLayout)

        // Load the URL from the parsed config.json
        val targetUrl = appConfig?.optString("url") ?: ""
        // An empty or about:blank URL shows the error overlay with the network message.
        if (targetUrl.isNotEmpty() && targetUrl != "about:blank") {
            webUrlLoad(targetUrl)
        } else {
            handleNetworkError(WebViewClient.ERROR_HOST_LOOKUP)
        }
    }

    private fun webUrlLoad(rawUrl: String) {
        val formattedUrl = if (rawUrl.startsWith("http")) rawUrl else "https://$rawUrl"
        lastLoadStartTime = System.currentTimeMillis()
        timeoutHandler.removeCallbacks(timeoutRunnable)
        timeoutHandler.postDelayed(timeoutRunnable, 15000)
        isTimeoutActive = true
        webView.loadUrl(formattedUrl)
    }

    // True when origin has the scheme, host and port of the configured url, formatted as
    // webUrlLoad formats it.
    private fun isSiteOrigin(origin: Uri?): Boolean {
        val rawUrl = appConfig?.optString("url") ?: ""
        val site = Uri.parse(if (rawUrl.startsWith("http")) rawUrl else "https://$rawUrl")
        return origin != null && !site.host.isNullOrEmpty() && origin.scheme == site.scheme &&
            origin.host.equals(site.host, ignoreCase = true) && origin.port == site.port
    }

    /**
     * Wrapped in runOnUiThread so it can be called from any thread. It disarms the timeout, hides
     * the loading layers and raises the error overlay. Host lookup, connect and timeout codes
     * share the network message; any other code, for example an HTTP 503, shows the generic
     * message formatted with that code.
     */
    private fun handleNetworkError(errorCode: Int) {
        runOnUiThread {
            isTimeoutActive = false
            timeoutHandler.removeCallbacks(timeoutRunnable)
            loadingLayer.visibility = View.GONE
            progressBar.visibility = View.GONE
            errorLayout.visibility = View.VISIBLE
            errorLayout.bringToFront()
            errorTitle.text = getString(R.string.error_title)
            retryButton.text = getString(R.string.btn_retry)
            errorSubtitle.text = when (errorCode) {
                WebViewClient.ERROR_HOST_LOOKUP,
                WebViewClient.ERROR_CONNECT,
                WebViewClient.ERROR_TIMEOUT -> getString(R.string.error_network)
                else -> getString(R.string.error_generic, errorCode)
            }
        }
    }

    /**
     * Shows the loading overlay without restarting the dot animators; onProgressChanged fades it
     * again above 85% progress. With a non-empty url, webUrlLoad re-arms the timeout right after
     * the flag is cleared here. With an empty url it only reloads the current page.
     */
    private fun resetErrorAndRetry() {
        errorLayout.visibility = View.GONE
        loadingLayer.visibility = View.VISIBLE
        loadingLayer.alpha = 1f
        loadingLayer.bringToFront()
        isTimeoutActive = false
        val url = appConfig?.optString("url") ?: ""
        if (url.isNotEmpty()) {
            webUrlLoad(url)
        } else {
            webView.reload()
        }
    }

    /**
     * Injects fallback JS polyfills for older WebViews
     * (Object.values, IntersectionObserver, fetch, etc.) and suppresses page script errors.
     */
    private fun injectJavascriptPolyfills(view: WebView?) {
        val polyfillJs = """
            (function() {
                if (!Object.values) { Object.values = function(obj) { return Object.keys(obj).map(function(key) { return obj[key]; }); }; }
                if (!Object.entries) { Object.entries = function(obj) { return Object.keys(obj).map(function(key) { return [key, obj[key]]; }); }; }
                if (typeof globalThis === 'undefined') { (function() { if (typeof self !== 'undefined') { self.globalThis = self; } else if (typeof window !== 'undefined') { window.globalThis = window; } else if (typeof global !== 'undefined') { global.globalThis = global; } })(); }
                if (!Array.prototype.includes) { Array.prototype.includes = function(s, f) { return this.indexOf(s, f) !== -1; }; }
                if (!String.prototype.includes) { String.prototype.includes = function(s, f) { return this.indexOf(s, f) !== -1; }; }
                window.onerror = function(message, source, lineno, colno, error) { console.log('Suppressed Error: ' + message); return true; };
                if (!window.IntersectionObserver) { window.IntersectionObserver = function() { return { observe: function(){}, unobserve: function(){}, disconnect: function(){} }; }; }
                if (!window.ResizeObserver) { window.ResizeObserver = function() { return { observe: function(){}, unobserve: function(){}, disconnect: function(){} }; }; }
                document.addEventListener('touchstart', function(){}, {passive: true});
                if (!window.fetch) { window.fetch = function(u) { return new Promise(function(res, rej) { var x = new XMLHttpRequest(); x.onload = function() { res({ json: function() { return JSON.parse(x.responseText); }, text: function() { return x.responseText; }, ok: true }); }; x.onerror = rej; x.open('GET', u); x.send(); }); }; }
                window.addEventListener('beforeinstallprompt', function(e) { e.preventDefault(); return false; });
            })();
        """.trimIndent()
        view?.evaluateJavascript(polyfillJs, null)
    }

    /**
     * Cancels the animators, then stops, clears, empties and destroys the WebView, and finally
     * removes the timeout post so the runnable never touches a destroyed view. The isInitialized
     * guard covers an activity destroyed before setupUI ran.
     */
    override fun onDestroy() {
        loadingAnimators.forEach { it.cancel() }
        loadingAnimators.clear()

        if (::webView.isInitialized) {
            webView.stopLoading()
            webView.clearHistory()
            webView.handler?.removeCallbacksAndMessages(null)
            webView.removeAllViews()
            webView.destroy()
        }
        timeoutHandler.removeCallbacks(timeoutRunnable)
        super.onDestroy()
    }
}

/**
 * Maps the bar's keys to outlined icons, with an unknown key falling back to Home. The icon is
 * drawn at 20dp in grey without a content description.
 */
@Composable
fun NavSystemIcon(type: String) {
    val icon = when (type) {
        "back" -> Icons.AutoMirrored.Outlined.ArrowBack
        "home" -> Icons.Outlined.Home
        "refresh" -> Icons.Outlined.Refresh
        else -> Icons.Outlined.Home
    }
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = Color(0xFF9E9E9E)
    )
}
/**
 * A 52dp white bar with a 0.5dp divider on top and three equal-weight, full-height tap areas:
 * back, home and refresh. Layout is forced to LTR, so the order and the auto-mirrored arrow stay
 * left-to-right even when attachBaseContext set an RTL locale such as "fa".
 */
@Composable
fun CustomBottomNavBar(
    onBack: () -> Unit,
    onHome: () -> Unit,
    onRefresh: () -> Unit
) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Surface(
            modifier = Modifier.fillMaxWidth().height(52.dp),
            color = Color.White,
            shadowElevation = 2.dp
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(Color(0xFFEEEEEE)))
                Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.weight(1f).fillMaxHeight().clickable(onClick = onBack), contentAlignment = Alignment.Center) { NavSystemIcon("back") }
                    Box(modifier = Modifier.weight(1f).fillMaxHeight().clickable(onClick = onHome), contentAlignment = Alignment.Center) { NavSystemIcon("home") }
                    Box(modifier = Modifier.weight(1f).fillMaxHeight().clickable(onClick = onRefresh), contentAlignment = Alignment.Center) { NavSystemIcon("refresh") }
                }
            }
        }
    }
}

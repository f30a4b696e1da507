/*
 * Hosts a WebView inside a fragment and keeps a stack of WebViews in views. The first view is
 * created in onViewCreated, and each popup window a page opens adds another through
 * WCC.onCreateWindow; only the top one is shown. WCC handles fullscreen video, the progress
 * indicator, popups, file picking and camera permission. WVC routes URLs, stores the first
 * finished page in StorageManager.firstOpen, and tags each page as payment or normal. The back
 * handler uses that tag and backClick to step back in history, reload the stored start URL or
 * destroy the top view, and it finishes the task once the stack is empty.
 */
package com.selreno.casino.kz.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.selreno.casino.kz.activity.MainActivity
import com.selreno.casino.kz.databinding.FragmentSettingsBinding
import com.selreno.casino.kz.storage.StorageManager
import com.selreno.casino.kz.utils.StringHelper

@Suppress("DEPRECATION")
class WebView : Fragment() {
    /**
     * Lazy, so the layout is inflated on first access in onCreateView and the same root is
     * returned every time; it supplies clStr for the WebViews, flStr for fullscreen content and
     * pgCircleStr for the progress indicator.
     */
    private val binding by lazy { FragmentSettingsBinding.inflate(layoutInflater) }
    /**
     * Always the root view; popups live only in views, so the save, restore, pause and resume
     * hooks act on this one alone.
     */
    lateinit var webView: android.webkit.WebView
    /**
     * Counts only while StorageManager.firstOpenCounter is 0, so only the very first finished page
     * is stored.
     */
    private var pageCounter = 0
    private var currentPageType = PageType.NORMAL
    /**
     * Stack of live WebViews: init pushes, while removeLastView and onCloseWindow pop; the last
     * entry is the one on screen.
     */
    private val views = mutableListOf<android.webkit.WebView>()
    /**
     * Reset to 0 only when a payment page is seen, so after the first reload every later
     * no-history back press on a normal page closes the view.
     */
    private var backClick = 0
    /**
     * Non-null while a picker is open; a second chooser request is refused until the result clears
     * it.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    private var fullScreenView: View? = null
    private var fullScreenViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Assigned just before the permission dialog launches, because the launcher callback reads it
     * and lateinit throws if it is unset.
     */
    private lateinit var pendingPermission: Pair<WCC, PermissionRequest>

    private val permissionRequestLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // On grant the request goes back through onPermissionRequest, which now sees CAMERA
            // granted and grants every resource asked for; on refusal the page's request is
            // denied.
            if (it) pendingPermission.first.onPermissionRequest(pendingPermission.second) else pendingPermission.second.deny()
        }

    private val activityForResultListener =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && result.data?.data != null) {
                val data = result.data
                if (data != null && fileChooserCallback != null && data.data != null) {
                    var results: Array<Uri>? = null
                    try {
                        // Only the single URI in data is returned; if parsing fails, results stays
                        // null and the page gets the same answer as a cancel.
                        results = arrayOf(Uri.parse(data.dataString))
                    } catch (_: Exception) {
                    }
                    fileChooserCallback!!.onReceiveValue(results)
                    fileChooserCallback = null
                }
            } else {
                if (fileChooserCallback != null) {
                    fileChooserCallback!!.onReceiveValue(null)
                    fileChooserCallback = null
                }
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Resizes the window for the keyboard so that page inputs stay above it.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        backPressed()
        webView = android.webkit.WebView(requireContext())
        // init also pushes this view onto views, making it the bottom of the stack.
        init(webView, WCC(), WVC())
        webView.layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        binding.clStr.fitsSystemWindows = true
        binding.clStr.addView(webView)
        // firstOpen stays empty until a page finishes on the first launch; later launches open
        // that stored page instead of backendUrl.
        if (StorageManager.firstOpen.isEmpty()) {
            loadUrl(StorageManager.backendUrl)
        } else {
            loadUrl(StorageManager.firstOpen)
        }
    }

    private fun loadUrl(url: String) {
        webView.loadUrl(url)
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The root view's state is saved only while it is shown, so it is skipped while fullscreen
        // video hides it.
        if (webView.visibility == View.VISIBLE) {
            webView.saveState(outState)
        }
    }
    private fun backPressed() {
        requireActivity().onBackPressedDispatcher.addCallback(requireActivity(), object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // With no views left there is nothing to navigate, so the whole task is closed.
                if (views.isEmpty()) {
                    requireActivity().finishAffinity()
                } else {
                    handleBackViewNavigation()
                }
            }
        })
    }
    private fun handleBackViewNavigation() {
        // The page type is recomputed from the top view's URL first. Example: a single view on a
        // payment URL with history reloads the start URL instead of stepping back; with two views
        // the payment popup is destroyed.
        val view = views.last()
        checkCurrentType(view.url)
        if (view.canGoBack()) {
            if (currentPageType == PageType.PAYMENT) {
                if (views.size == 1) {
                    loadLastUrl()
                } else {
                    removeLastView()
                }
            } else {
                view.goBack()
            }
        } else {
            // With no history, a payment page closes its view at once, while a normal page goes
            // through the reload-then-close rule.
            if(currentPageType == PageType.PAYMENT) {
                removeLastView()
            } else {
                handleBackClick()
            }
        }
    }
    // The first back press reloads the start page, the next one closes the view
    private fun handleBackClick() {
        if (backClick < 1) {
            backClick++
            loadLastUrl()
        } else {
            removeLastView()
        }
    }

    private fun loadLastUrl() {
        // Always loads into the root webView, not the top of the stack.
        loadUrl(StorageManager.firstOpen)
    }

    private fun checkCurrentType(url: String?) {
        // A null URL counts as normal.
        currentPageType = if (url?.contains(PageType.PAYMENT.urlPart) == true) {
            PageType.PAYMENT
        } else {
            PageType.NORMAL
        }
        // After a payment page, the next no-history back press on a normal page reloads again
        // instead of closing.
        if (currentPageType == PageType.PAYMENT) backClick = 0
    }

    private fun removeLastView() {
        val view = views.last()
        // The view is hidden, detached and destroyed before it is popped, so views.last()
        // afterwards is the one to reveal.
        view.visibility = View.GONE
        binding.clStr.removeView(view)
        view.destroy()
        views.removeLast()
        if (views.isNotEmpty()) {
            views.last().visibility = View.VISIBLE
        }
        // Closing the last view finishes the task rather than leaving an empty screen.
        if (views.isEmpty()) {
            requireActivity().finishAffinity()
        }
    }
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Restores only when a bundle exists and the root is shown, matching the condition used
        // when saving.
        if (webView.visibility == View.VISIBLE && savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        }
    }

    override fun onResume() {
        super.onResume()
        if (webView.visibility == View.VISIBLE) {
            // Flushing writes in-memory cookies to storage at each resume and pause, so sessions
            // survive the process being killed.
            CookieManager.getInstance().flush()
            webView.onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        if (webView.visibility == View.VISIBLE) {
            CookieManager.getInstance().flush()
            webView.onPause()
        }
    }
    private fun init(webView: android.webkit.WebView, wcc: WCC, wvc: WVC) {
        // Returning false leaves touch handling to the WebView, but cookies are flushed on every
        // touch.
        webView.setOnTouchListener { _, _ ->
            CookieManager.getInstance().flush()
            false
        }
        webView.isSaveEnabled = true
        webView.webChromeClient = wcc
        webView.isFocusableInTouchMode = true
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        CookieManager.getInstance().setAcceptCookie(true)
        webView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        webView.isFocusable = true
        // Downloads are handed to another app through ACTION_VIEW; if no app can take the URL the
        // error is ignored.
        webView.setDownloadListener { downloadUrl, _, _, _, _ ->
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(downloadUrl)
                webView.context.startActivity(intent)
            } catch (_: Exception) {
            }
        }
        webView.webViewClient = wvc
        webView.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webView.settings.allowContentAccess = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        // Together with javaScriptCanOpenWindowsAutomatically, this lets pages open new windows,
        // which arrive in WCC.onCreateWindow.
        webView.settings.setSupportMultipleWindows(true)
        webView.settings.pluginState = WebSettings.PluginState.ON
        webView.settings.loadsImagesAutomatically = true
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.settings.setEnableSmoothTransition(true)
        webView.settings.databaseEnabled = true
        webView.settings.savePassword = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.settings.saveFormData = true
        // Removes the StringHelper.UA text from the default user agent.
        webView.settings.userAgentString =
            webView.settings.userAgentString.replace(StringHelper.UA.str, "")
        webView.settings.allowFileAccess = true
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.loadWithOverviewMode = true
        // Cached copies are used whenever present, even when expired, and the network only on a
        // cache miss.
        webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        // Every view, root or popup, is pushed here as the new top.
        views.add(webView)
    }


    inner class WCC : WebChromeClient() {
        /**
         * Each WebView gets its own WCC, so each view times its own loads.
         */
        private var startTime = 0L
        private var isItStart = true

        override fun onHideCustomView() {
            binding.flStr.removeView(fullScreenView)
            fullScreenViewCallback?.onCustomViewHidden()
            fullScreenView = null
            webView.visibility = View.VISIBLE
            binding.flStr.visibility = View.GONE
        }

        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            // Swaps the root webView for the fullscreen view; onHideCustomView reverses each step
            // and releases the callback.
            webView.visibility = View.GONE
            binding.flStr.visibility = View.VISIBLE
            binding.flStr.addView(view)
            fullScreenView = view
            fullScreenViewCallback = callback
        }

        // Shows the progress indicator when loading takes longer than 500 ms
        override fun onProgressChanged(view: android.webkit.WebView?, newProgress: Int) {
            if (isItStart) {
                startTime = System.currentTimeMillis()
                isItStart = false
            } else {
                val currentTime = System.currentTimeMillis()
                // Example: progress 10 at 0 ms starts the timer; progress 60 at 700 ms shows the
                // spinner and hides the page; progress 100 hides the spinner, shows the page and
                // re-arms the timer for the next load.
                if (currentTime - startTime > 500) {
                    binding.pgCircleStr.visibility = View.VISIBLE
                    view?.visibility = View.GONE
                }
            }
            if (newProgress == 100) {
                binding.pgCircleStr.visibility = View.GONE
                view?.visibility = View.VISIBLE
                isItStart = true
            }
            super.onProgressChanged(view, newProgress)
        }

        override fun onCreateWindow(
            view: android.webkit.WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?,
        ): Boolean {
            // The previous top is hidden and init pushes the new view as the top; handing it
            // through the transport and sending the message connects it to the opener, and
            // returning true confirms the window was created.
            val newWebView = android.webkit.WebView(requireContext())
            views.last().visibility = View.GONE
            init(newWebView, WCC(), WVC())
            binding.clStr.addView(newWebView)
            (resultMsg!!.obj as android.webkit.WebView.WebViewTransport).webView = newWebView
            resultMsg.sendToTarget()
            return true
        }
        override fun onCloseWindow(window: android.webkit.WebView?) {
            super.onCloseWindow(window)
            // Pops the top of the stack whichever window asked to close, and reveals the one below
            // only if the popped view was shown.
            val view = views.removeLastOrNull()
            if (view != null) {
                if (view.visibility == View.VISIBLE) {
                    views.lastOrNull()?.visibility = View.VISIBLE
                    view.visibility = View.GONE
                }
                binding.clStr.removeView(view)
                view.destroy()
            }
        }
        override fun onShowFileChooser(
            webView: android.webkit.WebView?,
            filePathCb: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?,
        ): Boolean {
            // Returning false while a picker is pending tells the WebView this request is not
            // handled.
            if (fileChooserCallback != null) {
                return false
            }
            fileChooserCallback = filePathCb
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"
            // Opens the system chooser for any openable file type; the result arrives in
            // activityForResultListener.
            activityForResultListener.launch(Intent.createChooser(intent, ""))
            return true
        }
        override fun onPermissionRequest(request: PermissionRequest) {
            val permission = Manifest.permission.CAMERA
            // Only CAMERA is checked, whatever resources the page asked for.
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                pendingPermission = Pair(WCC(), request)
                permissionRequestLauncher.launch(permission)
            } else {
                request.grant(request.resources)
            }
        }
    }
    inner class WVC : WebViewClient() {
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: android.webkit.WebView, url: String): Boolean {
            return handleUrl(url, view)
        }
        override fun shouldOverrideUrlLoading(view: android.webkit.WebView, request: WebResourceRequest): Boolean {
            return handleUrl(request.url.toString(), view)
        }

        // Web links stay in the WebView, other schemes are handed to the system
        private fun handleUrl(url: String, view: android.webkit.WebView): Boolean {
            // A URL with this prefix is swallowed: returning true cancels the load without opening
            // anything.
            if (url.startsWith(StringHelper.FB_ERROR.str)) return true
            else {
                when {
                    // False lets the WebView load http and https itself.
                    url.startsWith("http://") || url.startsWith("https://") -> return false
                    else -> {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            view.context.startActivity(intent)
                        } catch (_: Exception) {
                        }
                        // True even when no app could open the URL, so the WebView never tries to
                        // load it.
                        return true
                    }
                }
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onReceivedError(view: android.webkit.WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            // When errorCode is 404, MainActivity is started on top; any other code gets the
            // default handling.
            if (errorCode == 404) {
                startActivity(Intent(requireContext(), MainActivity::class.java))
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl)
            }
        }

        override fun onPageStarted(view: android.webkit.WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Log.i("JHJ", "onPageStarted: $url")
        }

        override fun onPageFinished(view: android.webkit.WebView, url: String?) {
            super.onPageFinished(view, url)
            Log.i("JHJ", "onPageFinished: $url")
            // The first page finished on the very first launch becomes the start URL
            if (StorageManager.firstOpenCounter == 0) {
                pageCounter++
                if (pageCounter == 1) {
                    StorageManager.firstOpenCounter = 1
                    // firstOpenCounter is set to 1 at the same time, so later pages never
                    // overwrite the stored URL, on this launch or any later one.
                    StorageManager.firstOpen = view.url!!
                }
            }
            // Every finished page updates the page type that the back handling reads.
            checkCurrentType(url)
        }
    }
}

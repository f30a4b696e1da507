/*
 * Drives the WebView fragment of MainActivity under Robolectric by calling its chrome client, view
 * client and download listener directly, then checks the visible screen, started intents and
 * stored pages. Each test gets a freshly set-up activity from the controller field. The getters
 * re-read the fragment, its WebView and the clients on every use, so they still hold after
 * recreation. Stored preferences outlive a single activity within a test, which lets two tests
 * pass a start page on to a later launch.
 */
package com.selreno.casino.kz.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import com.selreno.casino.kz.R
import com.selreno.casino.kz.activity.MainActivity
import com.selreno.casino.kz.storage.StorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    /**
     * Taken through create, start and resume for each test, since JUnit makes a new instance per
     * test method.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()
    /**
     * single() fails the test if the fragment manager holds no fragment or more than one.
     */
    private val web get() = (activity.supportFragmentManager.fragments.single() as WebView).webView
    private val wcc get() = shadowOf(web).webChromeClient
    private val wvc get() = shadowOf(web).webViewClient
    /**
     * cl_str is the layout root; its direct children include the main WebView and any pop-ups.
     */
    private val screen get() = activity.findViewById<ViewGroup>(R.id.cl_str)!!
    private val backend get() = activity.getString(R.string.backend_url)

    /**
     * Pops the next intent started from the app, or null when none is queued, so each call
     * consumes one.
     */
    private fun started() = shadowOf(activity.application).nextStartedActivity
    private fun back() = activity.onBackPressedDispatcher.onBackPressed()
    private fun webViews() = (0 until screen.childCount).map { screen.getChildAt(it) }.filterIsInstance<android.webkit.WebView>()
    /**
     * Asks for a new window the way WebView does: the message carries a WebViewTransport, which
     * the client must fill with the pop-up it made while returning true.
     */
    private fun openPopUp(): android.webkit.WebView {
        val transport = web.WebViewTransport()
        assertTrue(wcc.onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }))
        return transport.webView!!
    }

    @Test
    fun launchLoadsBackendUrlWithJavaScript() {
        assertEquals(backend, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
    }

    @Test
    fun recreationKeepsOneWebScreen() {
        // recreate() rebuilds the activity from saved state, so a second add would show up here as
        // two WebViews.
        controller.recreate()
        assertEquals(1, webViews().size)
        assertEquals(backend, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun fileChooserReturnsPickedUriOrNull() {
        val got = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { got += it }
        assertTrue(wcc.onShowFileChooser(web, callback, null))
        // A second chooser while one is pending is refused.
        assertFalse(wcc.onShowFileChooser(web, callback, null))
        // The started intent is a chooser wrapping ACTION_GET_CONTENT in EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        assertEquals("content://files/1", got.single()!!.single().toString())
        assertTrue(wcc.onShowFileChooser(web, callback, null))
        // A cancelled pick still answers the callback, with null rather than never.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(got[1])
    }

    @Test
    fun cameraRequestAsksForPermissionThenGrants() {
        val granted = mutableListOf<String>()
        // Asks only for video capture; grant records what the page was given.
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.EMPTY
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted += resources }
            override fun deny() {}
        }
        // Without the camera permission the request waits while the runtime permission is asked
        // for.
        wcc.onPermissionRequest(request)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions.single())
        assertTrue(granted.isEmpty())
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
        // Once the permission is held, a repeat request is granted at once.
        wcc.onPermissionRequest(request)
        assertEquals(2, granted.size)
    }

    @Test
    fun error404RestartsMainActivity() {
        // Any code other than 404 leaves things alone; only 404 starts MainActivity anew.
        wvc.onReceivedError(web, -2, "", backend)
        assertNull(started())
        wvc.onReceivedError(web, 404, "", backend)
        assertEquals(MainActivity::class.java.name, started()!!.component!!.className)
    }

    @Test
    fun customViewShowsAndHidesFullScreen() {
        val frame = activity.findViewById<View>(R.id.fl_str)!!
        val video = View(activity)
        var hidden = false
        // The callback sets hidden when the client ends the custom view.
        wcc.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        // The WebView hides and the fl_str frame shows, holding the video as its child.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(web.visibility, frame.visibility))
        assertSame(frame, video.parent)
        wcc.onHideCustomView()
        assertTrue(hidden)
        assertNull(video.parent)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(web.visibility, frame.visibility))
    }

    @Test
    fun slowLoadingShowsCircle() {
        val circle = activity.findViewById<View>(R.id.pg_circle_str)!!
        // Progress during the first moments keeps the circle hidden.
        wcc.onProgressChanged(web, 10)
        wcc.onProgressChanged(web, 20)
        assertEquals(View.GONE, circle.visibility)
        // The 501 ms wait gets past the delay after which a still-loading page shows the circle
        // and hides the page; 100 reverses both.
        Thread.sleep(501)
        wcc.onProgressChanged(web, 50)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(circle.visibility, web.visibility))
        wcc.onProgressChanged(web, 100)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(circle.visibility, web.visibility))
    }

    @Test
    fun popUpWindowOpensAndCloses() {
        // The pop-up joins the screen after the main WebView, which hides until the pop-up closes.
        val popUp = openPopUp()
        assertEquals(View.GONE, web.visibility)
        assertEquals(listOf(web, popUp), webViews())
        assertTrue(popUp.settings.javaScriptEnabled)
        shadowOf(popUp).webChromeClient.onCloseWindow(popUp)
        assertEquals(listOf(web), webViews())
        assertEquals(View.VISIBLE, web.visibility)
        // Closing the main window removes it too, leaving no WebView.
        wcc.onCloseWindow(web)
        assertTrue(webViews().isEmpty())
    }

    @Test
    fun firstFinishedPageBecomesStartPage() {
        // Only the first finished page is stored, so home survives the later one and a new launch
        // loads it instead of the backend URL.
        for (url in listOf("https://example.com/home", "https://example.com/other")) {
            web.loadUrl(url)
            wvc.onPageFinished(web, url)
        }
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("https://example.com/home", shadowOf((next.supportFragmentManager.fragments.single() as WebView).webView).lastLoadedUrl)
    }

    @Test
    fun backGoesBackThenLoadsStartPageThenCloses() {
        // Back first steps through history, then loads the stored start page, and a press with the
        // start page already loaded and no history finishes the activity.
        StorageManager.firstOpen = "https://example.com/start"
        shadowOf(web).setCanGoBack(true)
        back()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        back()
        assertEquals("https://example.com/start", shadowOf(web).lastLoadedUrl)
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOnPaymentPageClosesPopUpOrLoadsStartPage() {
        StorageManager.firstOpen = "https://example.com/start"
        // URLs carrying the payment part override going back, even with canGoBack true: a pop-up
        // on one is closed, and the main WebView on one loads the start page.
        val popUp = openPopUp()
        popUp.loadUrl("https://pay.example.com/payment")
        shadowOf(popUp).setCanGoBack(true)
        back()
        assertEquals(listOf(web), webViews())
        web.loadUrl("https://example.com/payment/1")
        shadowOf(web).setCanGoBack(true)
        back()
        assertEquals("https://example.com/start", shadowOf(web).lastLoadedUrl)
        assertEquals(0, shadowOf(popUp).goBackInvocations + shadowOf(web).goBackInvocations)
    }

    @Test
    fun linksStayInWebViewOrGoToSystem() {
        // Every method of the proxied request answers with the Uri, so its getUrl yields the link.
        fun open(url: String) = wvc.shouldOverrideUrlLoading(web,
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest)
        // http and https links load in place.
        assertFalse(open("https://example.com/a") || open("http://example.com/b"))
        assertTrue(open("fb://page/1"))
        assertNull(started())
        // Other schemes go to the system as ACTION_VIEW.
        assertTrue(open("tel:123"))
        assertEquals(listOf(Intent.ACTION_VIEW, "tel:123"), started()!!.let { listOf(it.action, it.dataString) })
        // With activity checks on, a start with no matching activity throws, yet the market link
        // is still reported handled.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(open("market://details?id=x"))
    }

    @Test
    fun downloadOpensFileUrlInSystem() {
        // A download hands its URL to the system as ACTION_VIEW.
        shadowOf(web).downloadListener.onDownloadStart("https://example.com/f.pdf", "", "", "application/pdf", 1)
        assertEquals(listOf(Intent.ACTION_VIEW, "https://example.com/f.pdf"), started()!!.let { listOf(it.action, it.dataString) })
        shadowOf(activity.application).checkActivities(true)
        // A blob: URL starts nothing.
        shadowOf(web).downloadListener.onDownloadStart("blob:https://example.com/1", "", "", "application/pdf", 1)
        assertNull(started())
    }
}

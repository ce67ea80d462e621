/*
 * Walks the app's screens the way the device would, following each started intent until an
 * activity starts nothing within its second. It then optionally feeds a pay link to the last
 * screen's WebView client and runs the pay screen until its order is paid.
 */
package com.nortalix.tianjiechuanshuo

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app as Android does, with Robolectric as its host: the manifest's launcher activity,
 * then each activity that the current one starts, running the main looper for a second each time.
 * Not one of the tests: `mvn -q test -Dtest=Start`. With `-Dpay=LINK` the game page then hands
 * LINK on as a tap on it would, and a pay screen that opens waits until its order is paid.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // Set on each pass, so after the loop it holds the last activity, which is expected to
        // contain the game WebView.
        lateinit var activity: Activity
        while (intent != null) {
            val name = intent.component!!.className
            println("Starting $name")
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(name) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Takes the intent out of the queue; a null ends the loop.
            intent = shadowOf(activity).nextStartedActivity
        }
        val webView = activity.findViewById<WebView>(R.id.webview)
        println("Game URL: " + shadowOf(webView).lastLoadedUrl)
        // Without the pay property, the run ends after printing the game URL.
        val link = System.getProperty("pay") ?: return
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link)
        // A link that the client leaves to the WebView starts nothing, and the run ends here.
        val opened = shadowOf(activity).nextStartedActivity ?: return
        val pay = Robolectric.buildActivity(PayActivity::class.java, opened).setup()
        // There is no timeout: ispay is set by the pay screen's background polling, and this loop
        // checks it once a second in real time.
        while (!pay.get().ispay) Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        // The user comes back from the pay app.
        pay.pause().resume()
        println("Pay screen closed: " + pay.get().isFinishing)
    }
}

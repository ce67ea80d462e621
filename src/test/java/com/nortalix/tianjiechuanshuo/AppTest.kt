/*
 * Robolectric tests that drive the app's screens from the launcher intent: the splash, the game
 * screen it starts after a second, and the pay screen that the game opens for weixin links.
 * Helpers build each screen the way the screen before it would and call the game WebView's client
 * directly to stand for taps on links. Work posted to the paused main looper runs only when a test
 * idles it. The pay screen's order polling runs on its own scheduler threads against real loopback
 * HTTP servers, so those tests wait in real time. The orders.url property and System.out are
 * process-wide, so the helpers set or restore them each time.
 */
package com.nortalix.tianjiechuanshuo

import android.Manifest.permission.READ_PHONE_STATE
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The one application instance that the helpers and tests share; installing packages or
     * writing settings through it changes what every screen built later in the same test sees.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Fetched on each use. idleFor moves the main looper's clock forward and runs what falls due,
     * which is how the splash delay passes without a real one-second wait.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * A pay link with no order suffix; tests append "#####A123" to it, and the game then splits
     * that into the URL extra (this string) and the ordernumber extra A123.
     */
    private val weixin = "weixin://wxpay/bizpayurl?pr=abc"

    /**
     * Uses the launcher intent, so the splash receives the same intent it would get from the home
     * screen; setup() runs create, start and resume.
     */
    private fun launch() = Robolectric.buildActivity(
        SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup().get()

    /** The game screen, as the splash starts it a second after the launcher has started the splash. */
    private fun startGame(): ActivityController<MainActivity> {
        val splash = launch()
        looper.idleFor(Duration.ofSeconds(1))
        // nextStartedActivity takes the intent out of Robolectric's queue, so later reads on the
        // game screen see only what the game itself starts.
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
    }

    /**
     * Returns the client's answer: true means the app handled the URL itself, and false leaves the
     * WebView to load it.
     */
    private fun MainActivity.link(url: String): Boolean {
        val webView = findViewById<WebView>(R.id.webview)
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
    }

    /**
     * The finally block puts the real stdout back even when the block throws, so a failing test
     * doesn't swallow the output of the tests after it.
     */
    private fun printed(block: () -> Unit): String {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try { block() } finally { System.setOut(stdout) }
        return out.toString()
    }

    /** The pay screen with the extras that a weixin link gives it, polling the order server at [orders]. */
    private fun pay(url: String, order: String, orders: String = "http://127.0.0.1:1"): ActivityController<PayActivity> {
        // The property stays set for the rest of the JVM, so every pay screen sets it before it is
        // built; the default is port 1 on loopback, where these tests start no server.
        System.setProperty("orders.url", orders)
        val intent = Intent(app, PayActivity::class.java).putExtra("URL", url).putExtra("ordernumber", order)
        return Robolectric.buildActivity(PayActivity::class.java, intent).setup()
    }

    private fun waitFor(condition: () -> Boolean) {
        // A 20-second deadline in nanoseconds (20_000_000_000). nanoTime is used because it only
        // moves forward, and the condition is checked every 50 ms until the assertion fails with
        // "timed out".
        val end = System.nanoTime() + 20_000_000_000
        while (!condition()) {
            assertTrue("timed out", System.nanoTime() < end)
            Thread.sleep(50)
        }
    }

    /**
     * Glide decodes off the main thread but hands the drawable to the ImageView through the main
     * looper, so each pass idles the looper before checking.
     */
    private fun waitForGif(image: ImageView) = waitFor { looper.idle(); image.drawable is GifDrawable }

    @Test
    fun splashShowsItsLayoutThenStartsTheGameScreen() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launcher.component!!.className)
        // Taken before launch so the first idle stops just short of one second after onCreate. For
        // example, with start at 100 and onCreate at 105, the clock is idled to 1099 while the
        // hand-off is due at 1105, and the next second covers it.
        val start = SystemClock.uptimeMillis()
        val splash = launch()
        val root = splash.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // As a Long the literal exceeds Int.MAX_VALUE, so toInt() wraps it to the signed int that
        // ColorDrawable.color returns.
        assertEquals(0xFF6A1B9A.toInt(), (root.background as ColorDrawable).color)
        // The delay counts from onCreate, which setup() reaches at start or a little later.
        looper.idleFor(Duration.ofMillis(start + 999 - SystemClock.uptimeMillis()))
        assertNull(shadowOf(splash).nextStartedActivity)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun gameScreenLoadsTheGameUrlFullScreen() {
        // The id and Build fields are set before startGame because the game URL is built from them
        // when the screen is created; imei and oaid are expected empty here.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        ShadowBuild.setModel("Pixel 8")
        ShadowBuild.setVersionRelease("14")
        ShadowBuild.setDevice("shiba")
        val controller = startGame()
        val game = controller.get()
        val webView = game.findViewById<WebView>(R.id.webview)
        // The values appear unescaped in the URL, so the space in "Pixel 8" stays a space.
        assertEquals(
            "https://portal.example/game.html?package=YOUR_PACKAGE_KEY&androidid=a1b2c3&imei=&oaid=" +
                "&model=Pixel 8&os=Android 14&device=shiba&source=Android_APP",
            shadowOf(webView).lastLoadedUrl
        )
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(game.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(game.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        assertFalse(game.supportActionBar!!.isShowing)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, game.requestedOrientation)
        // Tearing the screen down through destroy must destroy the WebView too.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun gameScreenPrintsTheChannelAndStartsAppLog() {
        val out = printed { startGame() }
        // HumeSDK gives "" both when packageCodePath can't be opened as a zip and when the zip has
        // no channel entry, so an empty channel is expected; version 1 is that class's fixed
        // value.
        assertTrue(out, out.contains("juliang-channel:\njuliang-version:1\n"))
        // Matches only the start of the line that AppLog.start prints, so the autoStart,
        // autoTrack, log and encryptAndCompress values are not checked.
        assertTrue(out, out.contains("AppLog started: appId=YOUR_APP_ID channel=android_channel uri=yourREPORT_URL"))
    }

    @Test
    fun gameScreenPrintsWhichPayAppsAreInstalled() {
        // Only the weixin package is installed, so the expected output is true for weixin and
        // false for alipay.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val out = printed { startGame() }
        assertTrue(out, out.contains("App is install weixin:true\nApp is install alipay:false\n"))
    }

    @Test
    fun weixinLinkOpensThePayScreenWithItsOrder() {
        val game = startGame().get()
        assertTrue(game.link("$weixin#####A123"))
        val opened = shadowOf(game).nextStartedActivity
        assertEquals(PayActivity::class.java.name, opened.component!!.className)
        assertEquals(weixin, opened.getStringExtra("URL"))
        assertEquals("A123", opened.getStringExtra("ordernumber"))
    }

    @Test
    fun weixinLinkWithoutOrderIsLeftToTheWebView() {
        val game = startGame().get()
        assertFalse(game.link(weixin))
        assertNull(shadowOf(game).nextStartedActivity)
    }

    @Test
    fun alipayLinksGoToAnOutsideAppAndOtherLinksStay() {
        val game = startGame().get()
        // Covers both a custom scheme and an alipay cashier host without a scheme; a null
        // component means each is an implicit VIEW intent for another app to resolve.
        for (url in listOf("alipays://platformapi/startApp?x=1", "mclient.alipay.com/cashier?x=1")) {
            assertTrue(game.link(url))
            val outside = shadowOf(game).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, outside.action)
            assertEquals(url, outside.dataString)
            assertNull(outside.component)
        }
        assertFalse(game.link("https://portal.example/next.html"))
        assertNull(shadowOf(game).nextStartedActivity)
    }

    @Test
    fun alipayLinkWithNoAppToTakeItIsSwallowed() {
        val game = startGame().get()
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException. The link must then return false with nothing started, rather
        // than letting the exception escape.
        shadowOf(app).checkActivities(true)
        assertFalse(game.link("alipays://platformapi/startApp?x=1"))
        assertNull(shadowOf(game).nextStartedActivity)
    }

    @Test
    fun grantedPhoneStateResultReadsTheDeviceId() {
        val game = startGame().get()
        // The shadow lets the test control the device id and whether the read-phone-state
        // permission is held.
        val phone = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // A device with no id, such as a tablet without a phone, gives null.
        game.onRequestPermissionsResult(1, arrayOf(READ_PHONE_STATE), intArrayOf(PERMISSION_GRANTED))
        phone.setDeviceId("860000000000001")
        game.onRequestPermissionsResult(1, arrayOf(READ_PHONE_STATE), intArrayOf(PERMISSION_GRANTED))
        // Without the permission TelephonyManager refuses the read, which shows that it is made.
        phone.setReadPhoneStatePermission(false)
        // With request code 1 and a grant, the handler reads the device id; the SecurityException
        // proves the read takes place.
        assertThrows(SecurityException::class.java) {
            game.onRequestPermissionsResult(1, arrayOf(READ_PHONE_STATE), intArrayOf(PERMISSION_GRANTED))
        }
    }

    @Test
    fun deniedOrOtherPermissionResultReadsNothing() {
        val game = startGame().get()
        // Any read now throws, so these three calls completing shows that a denial, empty arrays
        // and another request code each skip the read.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setReadPhoneStatePermission(false)
        game.onRequestPermissionsResult(1, arrayOf(READ_PHONE_STATE), intArrayOf(PERMISSION_DENIED))
        // Empty permission and result arrays must not make the handler fail.
        game.onRequestPermissionsResult(1, arrayOf(), intArrayOf())
        game.onRequestPermissionsResult(2, arrayOf(READ_PHONE_STATE), intArrayOf(PERMISSION_GRANTED))
    }

    @Test
    fun payScreenShowsLoadingAndHandsThePayUrlToAnOutsideApp() {
        // An empty order number keeps polling off. The weixin URL goes straight out as a VIEW
        // intent, and the WebView loads nothing.
        val screen = pay(weixin, "").get()
        val result = screen.findViewById<ImageView>(R.id.payresult)
        assertEquals(256 to 256, result.layoutParams.width to result.layoutParams.height)
        val outside = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to weixin, outside.action to outside.dataString)
        assertNull(shadowOf(screen.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        waitForGif(result)
        // With no app to take the pay URL the screen stays open.
        shadowOf(app).checkActivities(true)
        // Building it again must not throw, although startActivity now raises
        // ActivityNotFoundException for the pay URL.
        pay(weixin, "")
    }

    @Test
    @Config(qualifiers = "land")
    fun payResultIsAsHighAsTheScreenInLandscape() {
        // Robolectric's default screen is 320 by 470 dp at mdpi, so in landscape its height is 320
        // px, and the image takes that size.
        val result = pay(weixin, "").get().findViewById<ImageView>(R.id.payresult)
        assertEquals(320 to 320, result.layoutParams.width to result.layoutParams.height)
    }

    @Test
    fun ordinaryPayPageLoadsInThePayScreenWhereAlipayLinksGoOutside() {
        val screen = pay("https://pay.example/cashier", "").get()
        val webView = screen.findViewById<WebView>(R.id.webview)
        assertEquals("https://pay.example/cashier", shadowOf(webView).lastLoadedUrl)
        // Drains whatever the screen started during setup, so the next read sees only the alipay
        // hand-off.
        shadowOf(screen).nextStartedActivity
        val client = shadowOf(webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startApp?x=1"))
        assertEquals("alipays://platformapi/startApp?x=1", shadowOf(screen).nextStartedActivity.dataString)
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pay.example/next"))
    }

    @Test
    fun payScreenPollsTheOrderServerUntilPaidThenClosesOnResume() {
        // Binding to port 0 gets a free port from the system; the socket is closed so the child
        // server can bind the port.
        val port = ServerSocket(0).use { it.localPort }
        val paid = File.createTempFile("paid", ".txt")
        // Runs the single-file source program in a child JVM with the same Java home; the relative
        // path needs the working directory to be the project root.
        val server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/OrderServer.java", "$port", paid.path)
            .inheritIO().start()
        try {
            // Connecting succeeds only once the child process listens.
            waitFor { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
            val controller = pay(weixin, "A123", "http://127.0.0.1:$port")
            val screen = controller.get()
            val result = screen.findViewById<ImageView>(R.id.payresult)
            waitForGif(result)
            // Lets the polling run against the unpaid answer for a while; the screen must still
            // show unpaid with its task running.
            Thread.sleep(2500)
            assertFalse(screen.ispay)
            assertTrue(screen.istask)
            // The server rereads and trims the file's lines at each request, so the next poll for
            // A123 gets status 1 while A122 is ignored.
            paid.writeText("A122\nA123\n")
            waitFor { screen.ispay }
            // Runs the main-thread update that swaps in the payyes image.
            looper.idle()
            assertEquals(R.drawable.payyes, shadowOf(result.drawable).createdFromResId)
            assertFalse(screen.istask)
            // A paid order stops the scheduler but leaves the screen open; only the next onResume,
            // as on returning from the pay app, finishes it.
            assertTrue(screen.scheduler.isShutdown)
            assertFalse(screen.isFinishing)
            controller.pause().resume()
            assertTrue(screen.isFinishing)
        } finally {
            // Stops the child process even when an assertion fails, so it doesn't keep the port
            // and the temp file.
            server.destroy()
            paid.delete()
        }
    }

    @Test
    fun answersThatAreNotJsonOrNotSuccessfulKeepPolling() {
        val hits = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(if (hits.incrementAndGet() % 2 == 0) 500 else 200, 8)
            exchange.responseBody.use { it.write("not json".toByteArray()) }
        }
        server.start()
        try {
            val screen = pay(weixin, "A123", "http://127.0.0.1:${server.address.port}").get()
            waitFor { hits.get() >= 3 }
            assertFalse(screen.ispay)
            assertFalse(screen.scheduler.isShutdown)
            // The screen is never destroyed here, so its scheduler is shut down by hand to keep it
            // from polling the stopped server.
            screen.scheduler.shutdown()
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun emptyOrderNumberIsNotPolled() {
        val screen = pay(weixin, "").get()
        Thread.sleep(500)
        // taskCount counts every task ever scheduled, so 0 after half a second means an empty
        // order never gets a polling task. The cast is needed because the declared executor type
        // doesn't offer taskCount.
        assertEquals(0L, (screen.scheduler as ScheduledThreadPoolExecutor).taskCount)
    }

    @Test
    fun backImageBackButtonAndBackKeyStopPollingAndClose() {
        // Each of the two views must both stop polling and finish the screen.
        for (id in listOf(R.id.fanhuiimg, R.id.backButton)) {
            val screen = pay(weixin, "A123").get()
            screen.findViewById<View>(id).performClick()
            assertFalse(screen.istask)
            assertTrue(screen.scheduler.isShutdown)
            assertTrue(screen.isFinishing)
        }
        val controller = pay(weixin, "A123")
        // The scheduler is checked only after the full teardown, so either the back handling or
        // onDestroy may be what shuts it down.
        controller.get().onBackPressedDispatcher.onBackPressed()
        controller.pause().stop().destroy()
        assertTrue(controller.get().scheduler.isShutdown)
    }
}

package com.nortalix.tianjiechuanshuo

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

import com.bytedance.applog.AppLog
import com.bytedance.applog.InitConfig
import com.bytedance.applog.UriConfig
import com.bytedance.hume.readapk.HumeSDK

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate and destroyed in onDestroy.
     */
    private lateinit var webView: WebView

    /**
     * onRequestPermissionsResult ignores results that carry any other code.
     */
    private val REQUEST_CODE_PERMISSION = 1


    @SuppressLint("HardwareIds", "SetJavaScriptEnabled", "MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)


        val decorView = window.decorView
        // Together with hiding the action bar, this lets the page take the whole screen.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        supportActionBar?.hide()

        // If the lookup yields null, the string template below writes the text null into the
        // androidid parameter.
        val androidId = Settings.Secure.getString(
            this.contentResolver,
            Settings.Secure.ANDROID_ID
        )

        @SuppressLint("MissingPermission")
        val osv = "Android " + Build.VERSION.RELEASE
        val model = Build.MODEL
        val device = Build.DEVICE


        val ctx: Context = this

        //加渠道
        val channel = HumeSDK.getChannel(ctx);  //获取渠道号
        val version = HumeSDK.getVersion();     //获取渠道文档版本
        // Channel and version only go to standard output here.
        println("juliang-channel:${channel}")
        println("juliang-version:${version}")


        //WECHAT_MINI_PROGRAM  com.tencent.mm
        val isweixin = checkAppIsInstalled(ctx,"com.tencent.mm")
        println("App is install weixin:$isweixin")
        //com.eg.android.AlipayGphone
        val isalipay = checkAppIsInstalled(ctx,"com.eg.android.AlipayGphone")
        println("App is install alipay:$isalipay")


        // Values are inserted without encoding, and imei and oaid are always sent empty.
        val url = "https://portal.example/game.html?package=YOUR_PACKAGE_KEY&androidid=$androidId&imei=&oaid=&model=$model&os=$osv&device=$device&source=Android_APP"

        val initConfig = InitConfig(/* appId = */ "YOUR_APP_ID", /* channel = */ "android_channel")
        initConfig.setUriConfig(UriConfig.createByDomain("yourREPORT_URL", null));
        // Auto start is off, so reporting begins only at AppLog.start() below, after the init
        // calls.
        initConfig.setAutoStart(false);
        initConfig.setAutoTrackEnabled(true)
        initConfig.setLogEnable(true); // 联调阶段可打开日志
        // Set before init so that the setting is in place when the SDK starts.
        AppLog.setEncryptAndCompress(true);
        AppLog.init(ctx, initConfig);
        AppLog.init(ctx, initConfig, this);
        AppLog.start();


        // The screen stays on only while this window is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)


        webView = findViewById(R.id.webview)
        //加载web需要运行js脚本
        webView.settings.javaScriptEnabled = true
        // The page may rely on scripts and localStorage, which the WebView would otherwise not
        // provide.
        webView.settings.setDomStorageEnabled(true)//webview默认禁用localStorage,则需要为WebView启用DOM存储功能
        //可以在webview 打开 微信 支付宝支付页面

        webView.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from loading the link itself, and returning false
            // lets it load the link as usual.
            @SuppressLint("SuspiciousIndentation")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                try {
                    when(true){
                        url.startsWith("weixin://") -> {
                            val urlpay = url.split("#####")[0]
                            val ordernumber = url.split("#####")[1]
                            val intent = Intent().apply {
                                action = Intent.ACTION_VIEW
                                // setClass makes the intent explicit, so PayActivity receives it
                                // and reads the URL and ordernumber extras.
                                setClass(this@MainActivity, PayActivity::class.java)
                                data = Uri.parse(urlpay)
                                putExtra("URL", urlpay)
                                putExtra("ordernumber",ordernumber)
                            }
                            startActivity(intent)
                            return true
                        }
                        (url.startsWith("alipays://") || url.startsWith("mclient.alipay.com"))-> {
                            // This is an implicit intent. If no app takes it, startActivity
                            // throws, the catch swallows it, and false lets the WebView try the
                            // link.
                            val intent = Intent().apply{
                                action = Intent.ACTION_VIEW
                                data = Uri.parse(url)
                                putExtra("URL", url)
                            }
                            startActivity(intent)
                            return true
                        }
                        else -> {
                            return false
                        }
                    }
                } catch (t: Exception) {
                }
                return false
            }
        }


        webView.loadUrl(url)


    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }


    override fun onResume() {
        super.onResume()
        // LOCKED keeps whatever orientation is current at each resume.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
    }


    @SuppressLint("MissingPermission", "HardwareIds")
    private fun getIMEI(): String? {
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Reading deviceId needs the phone-state permission. The value is returned, not stored.
        return telephonyManager.deviceId
    }


    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // Only the first entry is checked. An empty array, as after a cancelled request,
            // counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //授权成功之后，重新调用以下方法
                getIMEI()
            }
        }
    }


    private fun checkAppIsInstalled(context: Context, packageName: String): Boolean {
        val packageManager = context.packageManager
        // On Android 11 and later the list holds only packages visible to this app, so an absent
        // entry reads as not installed.
        val packages = packageManager.getInstalledPackages(0)
        for (i in packages.indices) {
            // This is a linear scan that stops at the first exact name match.
            if (packages[i].packageName == packageName) {
                return true
            }
        }
        return false
    }



}

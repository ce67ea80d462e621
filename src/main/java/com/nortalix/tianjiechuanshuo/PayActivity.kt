package com.nortalix.tianjiechuanshuo

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class PayActivity : AppCompatActivity() {





    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_pay)

        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        supportActionBar?.hide()

        var scwidth = getScreenWidth(this)
        var scheight = getScreenHeight(this)

        // Landscape 2400x1080 gives 1080, and portrait 1080x2400 gives 864. Either way the square
        // image fits the shorter side.
        if(scwidth>scheight){
            scwidth = scheight
        }else{
            scwidth = (scwidth*0.8).toInt()
        }
        println("scwidth:$scwidth")

        val imgview = findViewById<ImageView>(R.id.payresult)
        // 获取布局参数
        val layoutParams = imgview.layoutParams
        // 设置新的宽度和高度
        layoutParams.width = scwidth
        layoutParams.height = scwidth
        // 重新设置布局参数
        imgview.layoutParams = layoutParams
        // The loading GIF stays until a paid result replaces it with payyes.
        Glide.with(this).asGif().load(R.drawable.loading).into(imgview)

        // A missing extra becomes the text "null". For ordernumber that has length 4, so polling
        // still starts.
        val urlpay = intent.getStringExtra("URL").toString()
        val ordernumber = intent.getStringExtra("ordernumber").toString()
        println("print_url:$urlpay")
        println("print_ordernumber:$ordernumber")
        // From here on this shadows the activity's intent. The pay app opens over this screen
        // straight away; with no app for the link the screen stays open.
        val intent = Intent().apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(urlpay)
        }
        try {
            startActivity(intent)
        } catch (t: Exception) {
        }

        val backImage = findViewById<ImageView>(R.id.fanhuiimg)
        backImage.setOnClickListener {
            // Clearing istask makes any run that is already queued return early, and shutdown
            // stops further runs.
            istask=false
            scheduler.shutdown()
                this.finish()
        }

        val backButton = findViewById<Button>(R.id.backButton)
        backButton.setOnClickListener {
            istask=false
            scheduler.shutdown()
            this.finish()
        }


        // 创建任务
        val client = OkHttpClient() // 定义任务
        // Runs on the scheduler thread. Each run only enqueues an async call, so calls can overlap
        // when the server takes longer than a second.
        val task = Runnable {
            println("Response：$ordernumber")
            if(!istask){
                return@Runnable
            }

            // The base comes from the orders.url system property and falls back to the given
            // default. The order number goes in unencoded.
            client.newCall(Request.Builder().url("${System.getProperty("orders.url", "https://orders.example")}/gameapi/public/chkOrderIsPay.html?ordernumber=$ordernumber").build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    println("Request failed: ")
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        // string() reads the whole body and closes it, which is why only the other
                        // branch calls close().
                        val responseBody = response.body?.string()
                        try {
                            // A null body or a missing key throws. The empty catch then leaves the
                            // task to try again next second.
                            val json = JSONObject(responseBody)
                            // 获取返回的JSON里面对应的值
                            val status = json.getInt("status")
                            val msg = json.getString("msg")

                            // Only status 1 stops polling and sets ispay. Any other value keeps
                            // the task running.
                            if (status == 1) {
                                istask=false
                                scheduler.shutdown()
                                ispay = true
                                // OkHttp callbacks arrive off the main thread, so the image change
                                // is posted to the UI thread.
                                runOnUiThread { imgview.setImageResource(R.drawable.payyes) }
                            }
                        }catch (e:Exception){
                        }
                        println("Response: $responseBody")
                    } else {
                        println("Request not successful: $response")
                        response.close()
                    }
                }
            })
        }
        //订单不为空
        if (ordernumber.length>0){
            // The first run starts at once, then repeats every second until shutdown.
            GlobalScope.launch {
                scheduler.scheduleAtFixedRate(task, 0, 1, TimeUnit.SECONDS)
            }
        }

        webView = findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.setDomStorageEnabled(true)//webview默认禁用localStorage,则需要为WebView启用DOM存储功能


        webView.webViewClient = object : WebViewClient() {
            @SuppressLint("SuspiciousIndentation")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                try {
                    return when {
                        url.startsWith("alipays://platformapi")  -> {
                            val intent = Intent().apply {
                                action = Intent.ACTION_VIEW
                                data = Uri.parse(url)
                                putExtra("URL", url)
                            }
                            startActivity(intent)
                            true
                        }
                        else -> {
                            false
                        }
                    }
                } catch (t: Exception) {
                }
                return false
            }
        }

        // Those two kinds of link were already sent to startActivity above. Only other links, such
        // as https pages, load here.
        if(!urlpay.startsWith("weixin://")){
            if(!urlpay.startsWith("alipays://platformapi")){
                webView.loadUrl(urlpay)
            }
        }


    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops polling in case the screen closes without using the back controls.
        istask=false
        scheduler.shutdown()
        webView.destroy()

    }


    fun getScreenWidth(context: Context): Int {
        val metrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Both helpers read metrics of the default display in pixels.
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }

    fun getScreenHeight(context: Context): Int {
        val metrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.heightPixels
    }




    override fun onResume() {
        super.onResume()
        //判断是否到前台
        println("Response:app进入了前台")

        // ispay is set on a network thread. A paid result that arrives while this screen is in
        // front closes it only at the next resume.
        if(ispay){
            this.finish()
        }

    }
    var ispay: Boolean = false
    private lateinit var webView: WebView
    /**
     * A single thread runs the task. Once shut down, this executor cannot be scheduled again.
     */
    val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
    /**
     * Cleared before each shutdown, so a run already in flight exits early.
     */
    var istask = true


}

/*
 * Shows the splash layout for one second, then opens MainActivity and finishes so Back does not
 * return here.
 */
package com.nortalix.tianjiechuanshuo

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_splash)


        handler.postDelayed({
            // 创建Intent跳转到主活动
            val intent = Intent(this, MainActivity::class.java)
            // 启动跳转到主活动的Intent
            startActivity(intent)
            // 结束启动活动，防止用户返回到这个页面
            finish()
        }, 1000)
    }

    override fun onResume() {
        super.onResume()
        // LOCKED keeps whatever orientation is current at each resume.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving before the second is up opens nothing.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The no-argument Handler binds to the looper of the creating thread, here the main thread,
     * where the delayed start runs.
     */
    private val handler = Handler()





}

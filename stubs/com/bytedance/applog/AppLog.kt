// Stand-in for ByteDance's AppLog analytics SDK (com.bytedance.applog), which no registry serves:
// only the members the app calls. It keeps the configuration it is given and, once started,
// reports it on stdout instead of sending events to a server.
package com.bytedance.applog

import android.app.Activity
import android.content.Context

class UriConfig private constructor(private val domain: String) {
    override fun toString() = domain

    companion object {
        @JvmStatic
        fun createByDomain(domain: String, backupDomains: Array<String>?) = UriConfig(domain)
    }
}

class InitConfig(private val appId: String, private val channel: String) {
    private var uriConfig: UriConfig? = null
    private var autoStart = true
    private var autoTrack = false
    private var logEnable = false

    fun setUriConfig(config: UriConfig) { uriConfig = config }
    fun setAutoStart(enabled: Boolean) { autoStart = enabled }
    fun setAutoTrackEnabled(enabled: Boolean) { autoTrack = enabled }
    fun setLogEnable(enabled: Boolean) { logEnable = enabled }

    override fun toString() =
        "appId=$appId channel=$channel uri=$uriConfig autoStart=$autoStart autoTrack=$autoTrack log=$logEnable"
}

object AppLog {
    private var config: InitConfig? = null
    private var encryptAndCompress = false

    @JvmStatic
    fun setEncryptAndCompress(enabled: Boolean) { encryptAndCompress = enabled }

    @JvmStatic
    @JvmOverloads
    fun init(context: Context, config: InitConfig, activity: Activity? = null) { this.config = config }

    @JvmStatic
    fun start() = println("AppLog started: $config encryptAndCompress=$encryptAndCompress")
}

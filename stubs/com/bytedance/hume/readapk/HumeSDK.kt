// Stand-in for ByteDance's HumeSDK (com.bytedance.hume.readapk), which no registry serves: only the
// members the app calls. It reads the channel that packaging wrote into the installed APK as the
// entry META-INF/channel, and gives "" when there is none.
package com.bytedance.hume.readapk

import android.content.Context
import java.io.IOException
import java.util.zip.ZipFile

object HumeSDK {
    @JvmStatic
    fun getChannel(context: Context): String = try {
        ZipFile(context.packageCodePath).use { apk ->
            apk.getEntry("META-INF/channel")?.let { apk.getInputStream(it).reader().readText().trim() } ?: ""
        }
    } catch (e: IOException) {
        ""
    }

    /** The version of the channel entry's format. */
    @JvmStatic
    fun getVersion() = "1"
}

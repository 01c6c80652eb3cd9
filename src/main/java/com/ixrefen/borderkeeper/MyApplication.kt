/*
 * Application class that installs MultiDex, then starts the Rammus push service with itself as
 * sound provider, returning one bundled raw alarm sound for every notification channel.
 */
package com.ixrefen.borderkeeper

import android.net.Uri
import androidx.multidex.MultiDex
import com.jarvanmo.rammus.NotificationSound
import com.jarvanmo.rammus.RammusPlugin
import io.flutter.app.FlutterApplication

class MyApplication : FlutterApplication(), NotificationSound {
    override fun getSoundUri(channelId: String): Uri? {
        return Uri.parse("android.resource://${this.packageName}/${R.raw.alarm_sound}")
    }

    override fun onCreate() {
        super.onCreate()
        MultiDex.install(this)
        RammusPlugin.initPushService(this,this)
    }
}

/*
 * Starts the whole app under Robolectric and checks two things: every plugin channel the app
 * registers answers with its idle state, and the push notification channel plays the alarm bundled
 * in res/raw.
 */
package com.ixrefen.borderkeeper

import android.app.NotificationManager
import android.net.Uri
import com.jarvanmo.rammus.RammusPlugin
import com.tencent.bugly.crashreport.CrashReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun everyPluginChannelAnswersOnceTheAppHasStarted() {
        val dart = Dart.start()
        // Idle answers: support is reported, USB debugging is off, neither location nor tracking
        // is started, and destroy succeeds even though nothing was created.
        assertEquals(true, dart.call("flutter_arcface", "isSupport", hashMapOf<String, Any>()).value)
        assertEquals(false, dart.call("flutter_commons", "isUsbDebugEnabled").value)
        assertEquals(false, dart.call("flutter_bmap/location", "isStart").value)
        assertEquals("success", dart.call("flutter_bmap/geocoder", "destroy", hashMapOf<String, Any>()).kind)
        assertEquals("success", dart.call("flutter_bmap/suggestion", "destroy", hashMapOf<String, Any>()).kind)
        assertEquals(false, dart.call("flutter_tracker", "isStart").value)
        listOf("flutter_bmap/location/event", "flutter_bmap/geocoder/event", "flutter_bmap/suggestion/event", "flutter_tracker/event")
            .forEach { assertTrue(it, dart.listen(it) {}) }
        // Only the app id is sent; the reply is not checked, only its effect on CrashReport.
        dart.call("bugly", "initCrashReport", hashMapOf("androidAppId" to "app-1"))
        assertEquals("app-1", CrashReport.getAppID())
    }

    @Test
    fun pushNotificationsSoundTheBundledAlarm() {
        val dart = Dart.start()
        val channel = dart.activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(RammusPlugin.CHANNEL_ID)
        assertEquals(Uri.parse("android.resource://com.ixrefen.borderkeeper/${R.raw.alarm_sound}"), channel.sound)
        val header = ByteArray(4)
        // Reading the first four bytes shows that the URI resolves to the bundled file, which
        // begins with the RIFF container header.
        dart.activity.contentResolver.openInputStream(channel.sound)!!.use { it.read(header) }
        assertEquals("RIFF", String(header))
    }
}

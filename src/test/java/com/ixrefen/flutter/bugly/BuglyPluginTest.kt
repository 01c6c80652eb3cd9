/*
 * Drives the "bugly" channel through a started app and checks calls against the CrashReport
 * getters rather than only against the replies. The first test initialises with every option,
 * changes each attribute, then runs all five log levels and postException. The second pins which
 * malformed calls answer with an error and which answer notImplemented.
 */
package com.ixrefen.flutter.bugly

import com.ixrefen.borderkeeper.Dart
import com.tencent.bugly.crashreport.CrashReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuglyPluginTest {
    /**
     * Each test gets a fresh app, since JUnit builds one instance per test method.
     */
    private val dart = Dart.start()
    private val context = dart.activity.applicationContext

    private fun bugly(method: String, arguments: Any?) = dart.call("bugly", method, arguments, waitMillis = 0)

    @Test
    fun initCrashReportAndAttributesReachCrashReport() {
        val init = bugly(
            "initCrashReport", hashMapOf(
                "androidAppId" to "app-1", "isDebug" to true, "deviceId" to "device-1", "deviceModel" to "model-1",
                "androidAppChannel" to "channel-1", "appReportDelay" to 2000, "appPackage" to "com.ixrefen.borderkeeper",
                "appVersion" to "1.0.0"
            )
        )
        assertEquals("success", init.kind)
        // isDebug true turns on the plugin's own logging flag.
        assertTrue(BuglyPluginLog.isLogEnable)
        assertEquals("app-1", CrashReport.getAppID())
        assertEquals("1.0.0", CrashReport.getAppVer())
        assertEquals("channel-1", CrashReport.getAppChannel())
        assertEquals("device-1", CrashReport.getDeviceID(context))

        // The setters' replies are not checked. The asserts below read back six of them; the
        // model, package and development-device calls only have to leave the others working.
        bugly("setDeviceId", hashMapOf("deviceId" to "device-2"))
        bugly("setUserId", hashMapOf("userId" to "user-1"))
        bugly("setAppChannel", hashMapOf("appChannel" to "channel-2"))
        bugly("setAppVersion", hashMapOf("appVersion" to "2.0.0"))
        bugly("setUserSceneTag", hashMapOf("userSceneTag" to 7))
        bugly("putUserData", hashMapOf("userKey" to "role", "userValue" to "guard"))
        bugly("setDeviceModel", hashMapOf("model" to "model-2"))
        bugly("setAppPackage", hashMapOf("appPackage" to "com.ixrefen.other"))
        bugly("setIsDevelopmentDevice", hashMapOf("isDevelopmentDevice" to true))
        assertEquals("device-2", CrashReport.getDeviceID(context))
        assertEquals("user-1", CrashReport.getUserId())
        assertEquals("channel-2", CrashReport.getAppChannel())
        assertEquals("2.0.0", CrashReport.getAppVer())
        assertEquals(7, CrashReport.getUserSceneTagId(context))
        assertEquals("guard", CrashReport.getUserData(context, "role"))

        listOf("logv", "logd", "logi", "logw", "loge").forEach {
            // The level name is the assertion message, so a failure names its level.
            assertEquals(it, "success", bugly(it, hashMapOf("tag" to "gate", "msg" to "opened")).kind)
        }
        // The Dart error type, message, stack trace text and extra map are all accepted in one
        // call.
        val posted = bugly(
            "postException", hashMapOf(
                "type" to "StateError", "error" to "bad state", "stackTrace" to "#0 main (main.dart:1)",
                "extraInfo" to hashMapOf("page" to "home")
            )
        )
        assertEquals("success", posted.kind)
    }

    @Test
    fun missingRequiredArgumentsAndUnknownMethodsAreAnswered() {
        // A missing userId is an error. A missing tag is an error for loge but not for logw, and
        // both behaviours are pinned as they are.
        assertEquals("error", bugly("setUserId", hashMapOf<String, Any>()).kind)
        assertEquals("error", bugly("loge", hashMapOf("msg" to "no tag")).kind)
        assertEquals("success", bugly("logw", hashMapOf("msg" to "no tag")).kind)
        // Null arguments give an error reply, and an unknown method gives notImplemented.
        assertEquals("error", bugly("logd", null).kind)
        assertEquals("notImplemented", bugly("crash", hashMapOf<String, Any>()).kind)
    }
}

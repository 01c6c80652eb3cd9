/*
 * Drives the flutter_commons method channel through the Dart harness and checks each answer
 * against device state set through Robolectric shadows: the active network's capabilities, global
 * settings, installed packages and the install permission. Settings screens are checked through
 * the intents the harness collects in started. The last test uses a bare engine with no activity.
 */
package com.ixrefen.flutter.plugin.commons

import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings
import com.ixrefen.borderkeeper.Dart
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class FlutterCommonsPluginTest {
    private val dart = Dart.start()
    private val context = dart.activity.applicationContext

    private fun commons(method: String, arguments: Any? = null) = dart.call("flutter_commons", method, arguments)

    /**
     * Replaces the active network's capabilities with a fresh set: the given transports, INTERNET
     * always, and VALIDATED unless validated is false. Each call undoes the one before.
     */
    private fun network(vararg transports: Int, validated: Boolean = true) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(capabilities).addTransportType(it) }
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
    }

    /**
     * Asks the three methods in this order, so each expected list reads type, Wi-Fi, connected.
     */
    private fun networkState() = listOf("getConnectedNetworkType", "isWifiNetwork", "isNetworkConnect").map { commons(it).value }

    @Test
    fun networkStateFollowsTheActiveNetworksCapabilities() {
        network(NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals(listOf(1, true, true), networkState())
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertEquals(listOf(0, false, true), networkState())
        // The later transport in the list wins: Wi-Fi under a VPN is a VPN.
        network(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN)
        assertEquals(listOf(4, true, true), networkState())
        network(NetworkCapabilities.TRANSPORT_WIFI, validated = false)
        // Without VALIDATED the same Wi-Fi network counts as none: type -1 and both flags false.
        assertEquals(listOf(-1, false, false), networkState())
    }

    @Test
    fun deviceSettingsAreRead() {
        // Before anything is set, the plugin answers mock location on and USB debugging off.
        assertEquals(true, commons("isMockLocationEnabled").value)
        assertEquals(false, commons("isUsbDebugEnabled").value)
        Settings.Global.putInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        assertEquals(true, commons("isUsbDebugEnabled").value)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        assertEquals(false, commons("isAppInstallEnabled").value)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, commons("isAppInstallEnabled").value)
    }

    @Test
    fun isInstalledAnswersTheGivenPackagesThatAreInstalled() {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.maps" })
        // The entries are HashMaps in an ArrayList, as the standard codec hands them over. Only
        // com.example.maps is installed.
        val packages = arrayListOf(
            hashMapOf<String, Any>("packageName" to "com.example.missing", "name" to "missing"),
            hashMapOf<String, Any>("packageName" to "com.example.maps", "name" to "maps")
        )
        val reply = commons("isInstalled", hashMapOf("packages" to packages)).value as Map<*, *>
        // The reply keeps whole entries, not bare names, and drops the missing package.
        assertEquals(listOf(packages[1]), reply["packageNames"])
    }

    @Test
    fun settingsScreensAreOpenedAndUnknownMethodsNotImplemented() {
        assertEquals(true, commons("openWifiSetting").value)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, dart.started.last().action)
        assertEquals(true, commons("startInstallPermissionSettingActivity", hashMapOf("packageName" to "com.ixrefen.borderkeeper")).value)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, dart.started.last().action)
        assertEquals(Uri.parse("package:com.ixrefen.borderkeeper"), dart.started.last().data)
        // isRooted has no handler, so the reply's kind is notImplemented, not error.
        assertEquals("notImplemented", commons("isRooted").kind)
    }

    @Test
    fun settingsScreensWithoutAnActivityAnswerFalse() {
        // A separate engine with the generated plugins registered but no activity attached, so
        // neither settings screen can be opened and both answer false.
        val engine = FlutterEngine(context)
        GeneratedPluginRegistrant.registerWith(engine)
        val replies = listOf("openWifiSetting", "startInstallPermissionSettingActivity").map {
            Dart.Reply().also { reply ->
                engine.dartExecutor.invokeMethod("flutter_commons", it, hashMapOf("packageName" to "com.ixrefen.borderkeeper"), reply)
            }
        }
        assertEquals(listOf(false, false), replies.map { it.value })
    }
}

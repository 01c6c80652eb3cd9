/*
 * Drives the flutter_tracker channel with command calls and collects every map sent on
 * flutter_tracker/event. It then feeds location fixes and lets time pass through the harness,
 * checking which fixes come back as event 0. Providers are set before the app starts and
 * permissions are granted afterwards, so a test can first check the events for a missing
 * permission or provider.
 */
package com.ixrefen.flutter.plugin.tracker

import android.Manifest
import android.content.Context
import android.location.LocationManager
import com.ixrefen.borderkeeper.Dart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlutterTrackerPluginTest {
    private val events = mutableListOf<Map<*, *>>()

    /** Starts the app with these providers enabled, listening on the tracker's events. */
    private fun start(vararg providers: String): Dart {
        val locationManager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Both providers are set each time, so a provider left out of providers is disabled, not
        // left at its default.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .forEach { shadowOf(locationManager).setProviderEnabled(it, it in providers) }
        // Listening starts before any command, so the events a command raises are kept.
        return Dart.start().also { dart -> dart.listen("flutter_tracker/event") { events += it as Map<*, *> } }
    }

    /**
     * Sends the command with its interval in ms, 60 s unless given, and returns the reply's value.
     */
    private fun Dart.command(command: Int, interval: Int = 60000) =
        call("flutter_tracker", "command", hashMapOf("command" to command, "interval" to interval)).value

    private fun Dart.grantLocation() =
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    /** Three close fixes 5 s apart: the baseline, whose third fix is the first reported. */
    private fun Dart.threeCloseFixes(provider: String) {
        // Each step moves 0.0001° in latitude and longitude, about 14 m, with 10 m accuracy.
        fix(provider, 39.90870, 116.39750, 10f)
        pass(5000)
        fix(provider, 39.90880, 116.39760, 10f)
        pass(5000)
        fix(provider, 39.90890, 116.39770, 10f)
    }

    private fun reported() = events.filter { it["event"] == 0 }.map { (it["data"] as Map<*, *>)["latitude"] }

    @Test
    fun missingPermissionOrProviderIsReported() {
        val dart = start()
        assertEquals(false, dart.command(TrackerCommand.ON))
        dart.grantLocation()
        assertEquals(false, dart.command(TrackerCommand.ON))
        // No permission gives event 2. With permission but no provider enabled, it gives event 1.
        // ON answers false both times.
        assertEquals(listOf(2, 1), events.map { it["event"] })
    }

    @Test
    fun onlyFixesThatPassTheRulesAreReported() {
        val dart = start(LocationManager.GPS_PROVIDER)
        dart.grantLocation()
        assertEquals(true, dart.command(TrackerCommand.ON, interval = 2000))
        // Older platforms report provider status with null extras.
        shadowOf(dart.activity.getSystemService(LocationManager::class.java)).locationUpdateListeners
            .forEach { it.onStatusChanged("gps", 2, null) }
        dart.threeCloseFixes("gps")
        assertEquals(listOf(39.90890), reported())

        // Below 5 s the interval rule holds back fixes for 5 s less the interval: 3 s here.
        dart.pass(2500)
        // Traced from the report at 10 s: this fix at 12.5 s comes 2.5 s after it, inside the 3 s
        // hold. The far fix at 14.5 s is dropped, and the close fix at 16.5 s is reported.
        dart.fix("gps", 39.90900, 116.39780, 10f)
        dart.pass(2000)
        dart.fix("gps", 40.00000, 116.39780, 10f) // 10 km away in 4.5 s
        dart.pass(2000)
        dart.fix("gps", 39.90910, 116.39790, 10f)
        assertEquals(listOf(39.90890, 39.90910), reported())

        dart.pass(5000)
        // A fix with 200 m accuracy and, below, a mock fix are both left unreported.
        dart.fix("gps", 39.90920, 116.39800, 200f)
        dart.pass(5000)
        dart.fix("gps", 39.90930, 116.39810, 10f, mock = true)
        assertEquals(listOf(39.90890, 39.90910), reported())
        assertEquals("gps", (events.last()["data"] as Map<*, *>)["provider"])

        // OFF answers false, and a fix after it is not reported, so the count stays at 2.
        assertEquals(false, dart.command(TrackerCommand.OFF))
        assertEquals(false, dart.call("flutter_tracker", "isStart").value)
        dart.pass(5000)
        dart.fix("gps", 39.90940, 116.39820, 10f)
        assertEquals(2, reported().size)
    }

    @Test
    fun aProviderThatTimesOutIsSwitchedForTheNext() {
        val dart = start(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        dart.grantLocation()
        dart.command(TrackerCommand.ON)
        // The tracker starts with a 60 s interval. After this one network fix, nothing comes for
        // 30 s.
        dart.fix("network", 39.90870, 116.39750, 10f)
        dart.pass(30000)
        dart.threeCloseFixes("network")
        // Only the third fix after the gap is reported, so the fix before the gap does not shorten
        // the new baseline.
        assertEquals(listOf(39.90890), reported())
    }
}

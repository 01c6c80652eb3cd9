/*
 * Bridges a LocationTracker to Flutter. Method calls on "flutter_tracker" start it with an
 * interval, stop it or query it, and the tracker's callbacks come back as maps on
 * "flutter_tracker/event". The plugin is both the tracker's callback and the event stream handler,
 * so the sink stored by onListen is what every callback writes to. Events raised while nobody
 * listens are dropped. Each event map carries an integer "event" code and a "data" value that is
 * null except for locations.
 */
package com.ixrefen.flutter.plugin.tracker

import android.location.Location
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

private const val METHOD_COMMAND = "command" // 开关轨迹跟踪: {"command": TrackerCommand, "interval": 毫秒}
private const val METHOD_IS_START = "isStart"

private const val EVENT_LOCATION = 0 // 事件：上报位置
private const val EVENT_NOT_AVAILABLE = 1 // 事件：无有效定位方式
private const val EVENT_PERMISSION_DENIED = 2 // 事件：未授予定位权限

/**
 * 轨迹跟踪 Flutter 插件: turns LocationTracker on and off on the "flutter_tracker" channel and sends what
 * it reports on "flutter_tracker/event".
 */
class FlutterTrackerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler,
    LocationTracker.LocationCallback {
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private lateinit var tracker: LocationTracker
    private var events: EventChannel.EventSink? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The tracker is built before the channels get handlers, so no call can reach it
        // uninitialised.
        tracker = LocationTracker(binding.applicationContext, this)
        methodChannel = MethodChannel(binding.binaryMessenger, "flutter_tracker")
        methodChannel.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, "flutter_tracker/event")
        eventChannel.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The tracker is stopped first, so it stops raising callbacks before the channels are torn
        // down.
        tracker.stop()
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            METHOD_COMMAND -> {
                // Expects a map argument; anything else fails the cast.
                val arguments = call.arguments as Map<*, *>
                when (arguments["command"]) {
                    TrackerCommand.ON -> {
                        // The interval is set before start. Reading it as Number accepts either
                        // the Int or the Long that the codec delivers for a Dart int, e.g. 5000
                        // arrives as Int and becomes 5000L.
                        tracker.minTimeIntervalInMillSecond = (arguments["interval"] as Number).toLong()
                        tracker.start()
                    }
                    TrackerCommand.OFF -> tracker.stop()
                    else -> return result.notImplemented()
                }
                // Both commands answer with the tracker's state after the change, not with the
                // command itself; an unknown command has already returned notImplemented.
                result.success(tracker.isStart())
            }
            METHOD_IS_START -> result.success(tracker.isStart())
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        this.events = events
    }

    override fun onCancel(arguments: Any?) {
        events = null
    }

    /**
     * Float fields (accuracy, speed, bearing) and Double fields go out as they are; time is the
     * fix time in milliseconds since the epoch.
     */
    override fun onLocationChanged(location: Location) {
        events?.success(
            mapOf(
                "event" to EVENT_LOCATION,
                "data" to mapOf(
                    "latitude" to location.latitude,
                    "longitude" to location.longitude,
                    "accuracy" to location.accuracy,
                    "altitude" to location.altitude,
                    "speed" to location.speed,
                    "bearing" to location.bearing,
                    "time" to location.time,
                    "provider" to location.provider
                )
            )
        )
    }

    override fun onNotAvailable() {
        events?.success(mapOf("event" to EVENT_NOT_AVAILABLE, "data" to null))
    }

    override fun onPermissionDenied() {
        events?.success(mapOf("event" to EVENT_PERMISSION_DENIED, "data" to null))
    }
}

/*
 * Registers three handler objects, each answering both a method channel and the event channel with
 * the same name plus "/event", and removes them all when the engine detaches. Separately, it keeps
 * the current activity in a static weak reference that follows the attach, config-change and
 * detach callbacks.
 */
package com.ixrefen.flutter.plugin.bmap

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

/**
 * 百度地图 Flutter 插件: location, geocoding and suggestions, each on its own method channel and its own
 * event channel (the method channel's name with "/event").
 */
class FlutterBMapPlugin : FlutterPlugin, ActivityAware {
    companion object {
        // The attached activity, through which LocationHandler asks for permissions.
        var activityRef: WeakReference<Activity>? = null
    }

    /**
     * Kept so that onDetachedFromEngine can unset every handler it set.
     */
    private val methodChannels = mutableListOf<MethodChannel>()
    private val eventChannels = mutableListOf<EventChannel>()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val locationHandler = LocationHandler(binding.applicationContext)
        val geoCoderHandler = GeoCoderHandler()
        val sugSearchHandler = SugSearchHandler()
        // Each handler is passed twice because it implements both interfaces, so a method channel
        // and its event channel share one instance and its state.
        setHandler(binding, "flutter_bmap/location", locationHandler, locationHandler)
        setHandler(binding, "flutter_bmap/geocoder", geoCoderHandler, geoCoderHandler)
        setHandler(binding, "flutter_bmap/suggestion", sugSearchHandler, sugSearchHandler)
    }

    private fun setHandler(
        binding: FlutterPlugin.FlutterPluginBinding,
        name: String,
        methodHandler: MethodChannel.MethodCallHandler,
        streamHandler: EventChannel.StreamHandler
    ) {
        methodChannels += MethodChannel(binding.binaryMessenger, name).also { it.setMethodCallHandler(methodHandler) }
        eventChannels += EventChannel(binding.binaryMessenger, "$name/event").also { it.setStreamHandler(streamHandler) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Handlers are unset before the lists are cleared, so a later attach starts with empty
        // lists instead of adding channels next to old ones.
        methodChannels.forEach { it.setMethodCallHandler(null) }
        eventChannels.forEach { it.setStreamHandler(null) }
        methodChannels.clear()
        eventChannels.clear()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityRef = WeakReference(binding.activity)
    }

    /**
     * Cleared during a config change so that no destroyed activity is used until
     * onReattachedToActivityForConfigChanges supplies the new one.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityRef = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityRef = WeakReference(binding.activity)
    }

    override fun onDetachedFromActivity() {
        activityRef = null
    }
}

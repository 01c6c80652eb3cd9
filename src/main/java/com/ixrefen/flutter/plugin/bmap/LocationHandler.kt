/*
 * Bridges a Flutter method channel and event channel to the Baidu location SDK's LocationClient.
 * Calls arriving in onMethodCall are routed by name to start, single-request, stop and status
 * handlers. Start, request and stop reply with a "status"/"msg" map instead of a channel error.
 * startLocation builds a LocationClientOption from the Dart argument map, registers a fresh
 * listener and starts the client. That listener turns each BDLocation into a map and pushes it
 * through the EventSink captured in onListen. The client, listener and sink are shared state, so
 * requestLocation only works after startLocation, and events reach Dart only while a stream is
 * listening.
 */
package com.ixrefen.flutter.plugin.bmap

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * One instance serves as both the method-call handler and the stream handler, so location results
 * reach whichever sink the same object last received.
 */
class LocationHandler(private val appContext: Context) : MethodCallHandler, StreamHandler {

    // From Android 13 storage permissions are never granted, so only location is checked there.
    private val permissions = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ).let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) it.copyOfRange(0, 2) else it }

    /**
     * Stays null if construction failed; start, request and stop then fall through to the "status"
     * false reply instead of touching the SDK.
     */
    private var locationClient: LocationClient? = null
    /**
     * Assigned only in startLocation; stopLocation reads it only on its isStarted branch.
     */
    private lateinit var listener: BDAbstractLocationListener
    /**
     * Set by onListen and cleared by onCancel; locations delivered while it is null are dropped
     * silently.
     */
    private var events: EventSink? = null

    /**
     * Construction errors are caught and logged so the plugin still registers, and later calls
     * report the failure through their result maps.
     */
    init {
        try {
            locationClient = LocationClient(appContext)
        } catch (e: Exception) {
            Log.e("FlutterBMapPlugin", "LocationClient实例化失败:${e.message}")
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            // The arguments are cast to a Map, so a call with no arguments or a non-map payload
            // throws ClassCastException here.
            METHOD_START_LOCATION -> startLocation(call.arguments as Map<*, *>, result)
            METHOD_REQUEST_LOCATION -> requestLocation(result)
            METHOD_STOP_LOCATION -> stopLocation(result)
            METHOD_IS_START -> isStart(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Every entry must be granted, so below Android 13 a denied storage permission also blocks
     * location. An empty array yields true.
     */
    private fun checkPermissions(permissions: Array<String>): Boolean {
        // Once allow is false the && short-circuits, so later permissions are not queried; on
        // Android 13 and later only the two location entries are checked.
        var allow = true
        permissions.forEach {
            allow = allow && ContextCompat.checkSelfPermission(
                appContext,
                it
            ) == PackageManager.PERMISSION_GRANTED
        }
        return allow
    }

    private fun requestPermissions(permissions: Array<String>, requestCode: Int) {
        // Without a live activity no prompt is shown, yet callers still reply with status false,
        // so the user sees nothing until an activity is attached.
        FlutterBMapPlugin.activityRef?.get()?.also {
            ActivityCompat.requestPermissions(it, permissions, requestCode)
        }
    }

    /**
     * Every key must be present with exactly the cast type: a missing key throws on the cast, and
     * an unknown enum name makes valueOf throw IllegalArgumentException.
     */
    private fun initLocationOptions(param: Map<*, *>): LocationClientOption {
        Log.d("FlutterBMapPlugin", "initLocationOptions:$param")
        val locationOption = LocationClientOption()
        locationOption.coorType = param["coorType"] as String
        locationOption.locationMode =
            LocationClientOption.LocationMode.valueOf(param["locationMode"] as String)
        locationOption.setFirstLocType(
            LocationClientOption.FirstLocType.valueOf(param["firstLocType"] as String)
        )
        locationOption.setIsNeedAddress(param["isNeedAddress"] as Boolean)
        locationOption.openGps = param["openGps"] as Boolean
        locationOption.openGnss = param["openGnss"] as Boolean
        locationOption.scanSpan = param["scanSpan"] as Int
        locationOption.timeOut = param["timeOut"] as Int
        locationOption.wifiCacheTimeOut = param["wifiCacheTimeOut"] as Int
        locationOption.prodName = param["prodName"] as String
        locationOption.isIgnoreCacheException = param["isIgnoreCacheException"] as Boolean
        locationOption.isIgnoreKillProcess = param["isIgnoreKillProcess"] as Boolean
        locationOption.enableSimulateGps = param["enableSimulateGps"] as Boolean
        locationOption.enableSimulateGnss = param["enableSimulateGnss"] as Boolean
        locationOption.mIsNeedDeviceDirect = param["isNeedDeviceDirect"] as Boolean
        locationOption.isNeedAltitude = param["isNeedAltitude"] as Boolean
        locationOption.isNeedNewVersionRgc = param["isNeedNewVersionRgc"] as Boolean
        locationOption.setIsNeedLocationDescribe(param["isNeedLocationDescribe"] as Boolean)
        locationOption.setLocationNotify(param["isLocationNotify"] as Boolean)
        // The three auto-notify values are read only when the flag is true, so with
        // isOpenAutoNotifyMode false they may be absent from the map.
        if (param["isOpenAutoNotifyMode"] as Boolean) {
            locationOption.setOpenAutoNotifyMode(
                param["autoNotifyMinTimeInterval"] as Int,
                param["autoNotifyMinDistance"] as Int,
                param["autoNotifyLocSensitivity"] as Int
            )
        }
        return locationOption
    }

    private fun isStart(result: Result) {
        // Replies with a bare Boolean rather than the status map used by the other calls.
        result.success(locationClient!!.isStarted)
    }

    private fun startLocation(param: Map<*, *>, result: Result) {
        Log.i("FlutterBMapPlugin", "启动定位SDK...")
        // The permission request is asynchronous, so the reply is status false right away and Dart
        // must call startLocation again after the user grants.
        if (!checkPermissions(permissions)) {
            requestPermissions(permissions, REQUEST_PERMISSIONS)
            result.success(mapOf("status" to false, "msg" to "请授予应用[始终允许]访问位置的权限."))
            return
        }
        locationClient?.apply {
            // A repeated start reports success but ignores the new param map, so changed options
            // take effect only after stopLocation and a fresh start.
            if (isStarted) {
                Log.w("FlutterBMapPlugin", "重复启动定位SDK.")
                result.success(mapOf("status" to true, "msg" to "重复启动定位服务"))
            } else {
                // Options are applied and the listener registered before start(), so the first fix
                // already uses these settings and has a receiver.
                listener = PluginLocationListener()
                locOption = initLocationOptions(param)
                registerLocationListener(listener)
                start()
                Log.d("FlutterBMapPlugin", "定位SDK已启动.")
                result.success(mapOf("status" to true, "msg" to "定位服务已启动"))
            }
        } ?: result.success(mapOf("status" to false, "msg" to "定位服务实例化失败,请重启应用"))
    }

    private fun requestLocation(result: Result) {
        Log.i("FlutterBMapPlugin", "请求单次定位...")
        if (!checkPermissions(permissions)) {
            requestPermissions(permissions, REQUEST_PERMISSIONS)
            result.success(mapOf("status" to false, "msg" to "请授予应用[始终允许]访问位置的权限."))
            return
        }
        locationClient?.apply {
            if (isStarted) {
                // The location itself arrives later through the listener and event sink; this
                // reply only confirms the request was issued.
                requestLocation()
                result.success(mapOf("status" to true, "msg" to "启动单次定位"))
            } else {
                Log.w("FlutterBMapPlugin", "请先启动定位服务.")
                result.success(mapOf("status" to false, "msg" to "请先启动定位服务"))
            }
        } ?: result.success(mapOf("status" to false, "msg" to "定位服务实例化失败,请重启应用"))
    }

    private fun stopLocation(result: Result) {
        Log.i("FlutterBMapPlugin", "关闭定位SDK...")
        locationClient?.apply {
            if (isStarted) {
                // Unregisters the same listener instance registered by startLocation, so the next
                // start can register a new one without leaving two attached.
                unRegisterLocationListener(listener)
                stop()
                Log.i("FlutterBMapPlugin", "定位SDK已关闭.")
                result.success(mapOf("status" to true, "msg" to "定位服务已关闭"))
            } else {
                Log.w("FlutterBMapPlugin", "重复关闭定位SDK.")
                // Stopping an idle client still reports status true, so stop can be called
                // repeatedly.
                result.success(mapOf("status" to true, "msg" to "定位服务已关闭(未开启)"))
            }
        } ?: result.success(mapOf("status" to false, "msg" to "定位服务实例化失败,请重启应用"))
    }

    /**
     * Replaces any earlier sink, so only the most recent listener on the Dart side receives
     * locations.
     */
    override fun onListen(arguments: Any?, events: EventSink) {
        this.events = events
    }

    override fun onCancel(arguments: Any?) {
        this.events = null
    }

    /**
     * Declared inner so each delivery reads the handler's current events field rather than a sink
     * captured at start.
     */
    inner class PluginLocationListener : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation) {
            val map = mutableMapOf<String, Any?>()
            map["time"] = location.time                             // 获取定位时间字符串
            map["country"] = location.country                       // 获取国家
            map["countryCode"] = location.countryCode               // 获取国家码
            map["province"] = location.province                     // 获取省份
            map["radius"] = location.radius                         // 获取定位精(误)差半径
            map["city"] = location.city                             // 获取城市
            map["cityCode"] = location.cityCode                     // 获取城市码
            map["adCode"] = location.adCode                         // 获取行政区域编码
            map["addrStr"] = location.addrStr                       // 获取地址信息
            map["altitude"] = location.altitude                     // 获取海拔高度
            map["latitude"] = location.latitude                     // 获取纬度
            map["longitude"] = location.longitude                   // 获取经度
            map["coorType"] = location.coorType                     // 获取经纬度坐标系
            map["direction"] = location.direction                   // 获取方向角
            map["district"] = location.district                     // 获取区县
            map["floor"] = location.floor                           // 获取定位时楼层信息
            map["buildingID"] = location.buildingID                 // 获取建筑物ID
            map["buildingName"] = location.buildingName             // 获取建筑物名称
            map["locType"] = location.locType                       // 获取定位类型
            map["locationID"] = location.locationID                 // 获取百度内部网络定位ID
            map["networkLocationType"] = location.networkLocationType      // 获取定位结果的类型
            map["speed"] = location.speed                           // 获取速度
            map["street"] = location.street                         // 获取街道信息
            map["streetNumber"] = location.streetNumber             // 获取街道号码
            map["town"] = location.town                             // 获取乡镇信息
            map["locationDescribe"] = location.locationDescribe         // 获取语义化位置描述信息
            map["mockGnssStrategy"] = location.mockGnssStrategy      // 用于获取虚拟定位判断结果
            // Codes 0 to 3 become the labels None, Low, Mid and High; any other value becomes
            // "Unknown", so Dart always receives a string.
            when (location.mockGnssProbability) {                    // 用于获取虚拟定位概率判断结果
                0 -> map["mockGnssProbability"] = "None"
                1 -> map["mockGnssProbability"] = "Low"
                2 -> map["mockGnssProbability"] = "Mid"
                3 -> map["mockGnssProbability"] = "High"
                else -> map["mockGnssProbability"] = "Unknown"
            }
            // When reallLocation is null every real* key is still written with a null value, so
            // the map always carries the same keys.
            with(location.reallLocation) {                          // 获取真实坐标的定位情况，用于判断是否模拟定位
                map["realLatitude"] = this?.latitude                // 获取模拟定位附近的真实纬度
                map["realLongitude"] = this?.longitude              // 获取模拟定位附近的真实经度
                map["realAltitude"] = this?.altitude                // 获取模拟定位附近的海拔
                map["realAddrStr"] = this?.addrStr                  // 获取模拟定位附近的地址信息
                map["realCoorType"] = this?.coorType                // 获取模拟定位附近经纬度坐标系
                map["realDistance"] = this?.disToRealLocation       // 获取模拟定位点与当前位置的距离
                map["realLocType"] = this?.locType                  // 获取模拟定位附近定位类型
            }
            // Each event is wrapped as {"event": code, "data": map} so the Dart side can tell
            // event kinds apart by code.
            events?.success(mapOf("event" to EVENT_ON_RECEIVE_LOCATION, "data" to map))
        }
    }
}

/**
 * Passed with every permission prompt raised from startLocation and requestLocation.
 */
private const val REQUEST_PERMISSIONS = 56077601

/**
 * These names must match the method strings sent from Dart; any other name gets notImplemented.
 */
private const val METHOD_START_LOCATION = "startLocation"
private const val METHOD_REQUEST_LOCATION = "requestLocation"
private const val METHOD_STOP_LOCATION = "stopLocation"
private const val METHOD_IS_START = "isStart"

/**
 * Sent as the "event" field of each location message emitted by PluginLocationListener.
 */
private const val EVENT_ON_RECEIVE_LOCATION = 0

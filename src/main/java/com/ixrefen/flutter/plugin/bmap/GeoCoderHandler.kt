/*
 * Connects Flutter method and event channels to the Baidu map SDK geocoder for
 * address-to-coordinate and coordinate-to-address searches. A "geocode" or "reverseGeoCode" call
 * creates one shared GeoCoder if none exists, starts the search and replies at once with whether
 * the search was issued. The search results come later through the listener and are pushed as maps
 * on the event sink, tagged 0 or 1. "destroy" releases the GeoCoder, and the next search builds a
 * new one. Results reach Dart only while a stream listener is attached; otherwise they are
 * dropped.
 */
package com.ixrefen.flutter.plugin.bmap

import android.util.Log

import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeOption
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

private const val METHOD_GEO_CODE = "geocode" // 正向地理编码检索

private const val METHOD_REVERSE_GEO_CODE = "reverseGeoCode" // 逆向地理编码检索

private const val METHOD_DESTROY = "destroy" // 销毁检索实例

/**
 * Both kinds of result share one event stream, so the "event" key in each payload tells the
 * receiver which search produced it.
 */
private const val EVENT_GEO_CODE_RESULT = 0 // 事件：地理编码检索结果

private const val EVENT_REVERSE_GEO_CODE_RESULT = 1 // 事件：反地理编码检索结果

class GeoCoderHandler : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * Set by onListen and cleared by onCancel. The listener callbacks read it, so a result that
     * arrives while it is null is silently lost.
     */
    private var events: EventChannel.EventSink? = null

    /**
     * Null until the first search and again after destroy. Both search handlers create it lazily,
     * so it must be non-null before they use the !! operator.
     */
    private var geoCoder: GeoCoder? = null

    /**
     * Registers one listener for both search kinds. Each callback converts the SDK result into
     * plain maps, lists and strings that the channel codec can encode.
     */
    private fun initGeoCoder() {
        geoCoder = GeoCoder.newInstance().also {
            it.setOnGetGeoCodeResultListener(object : OnGetGeoCoderResultListener {
                override fun onGetGeoCodeResult(result: GeoCodeResult?) {
                    // This is true only when result is non-null and its error is NO_ERROR, because
                    // a null result makes the comparison false. The separate null check below lets
                    // the compiler treat result as non-null.
                    val status = result?.error == SearchResult.ERRORNO.NO_ERROR
                    if (status && result != null) {
                        val location = result.location.serializeLatLng()
                        events?.success(
                            mapOf(
                                "event" to EVENT_GEO_CODE_RESULT,
                                "data" to mapOf(
                                    "confidence" to result.confidence,
                                    "level" to result.level,
                                    "precise" to result.precise,
                                    "location" to location
                                )
                            )
                        )
                    } else {
                        // A failed or empty search still emits its event code with null data, so
                        // the receiver always gets one event per search.
                        events?.success(
                            mapOf(
                                "event" to EVENT_GEO_CODE_RESULT,
                                "data" to null
                            )
                        )
                    }
                }

                override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
                    val status = result?.error == SearchResult.ERRORNO.NO_ERROR
                    if (status && result != null) {
                        // A missing POI list becomes an empty list rather than null. Each POI's
                        // location may be null and is passed on as null.
                        val poiList = result.poiList?.map {
                            val location = it.location?.serializeLatLng()
                            mapOf(
                                "uid" to it.uid,
                                "name" to it.name,
                                "address" to it.address,
                                "province" to it.province,
                                "city" to it.city,
                                "area" to it.area,
                                "streetId" to it.streetId,
                                "phoneNum" to it.phoneNum,
                                "postCode" to it.postCode,
                                "detail" to it.detail,
                                "tag" to it.tag,
                                "direction" to it.direction,
                                "distance" to it.distance,
                                "adCode" to it.adCode.toString(),
                                "isPano" to it.isPano,
                                "isHasCaterDetails" to it.isHasCaterDetails,
                                "type" to it.type?.name,
                                "location" to location
                            )
                        }?.toList() ?: arrayListOf()
                        val location = result.location?.serializeLatLng()
                        // Omitted as null when the SDK gives no address detail. The numeric codes
                        // are sent as strings, like adcode and cityCode below.
                        val addressDetail = result.addressDetail?.let {
                            mapOf(
                                "province" to it.province,
                                "city" to it.city,
                                "cityLevel" to it.cityLevel.toString(),
                                "district" to it.district,
                                "countryName" to it.countryName,
                                "countryCode" to it.countryCode.toString(),
                                "countryCodeIso" to it.countryCodeIso,
                                "countryCodeIso2" to it.countryCodeIso2,
                                "town" to it.town,
                                "townCode" to it.townCode,
                                "street" to it.street,
                                "streetNumber" to it.streetNumber,
                                "direction" to it.direction,
                                "distance" to it.distance,
                                "adcode" to it.adcode.toString()
                            )
                        }
                        events?.success(
                            mapOf(
                                "event" to EVENT_REVERSE_GEO_CODE_RESULT,
                                "data" to mapOf(
                                    "address" to result.address,
                                    "adcode" to result.adcode.toString(),
                                    "poiList" to poiList,
                                    "cityCode" to result.cityCode.toString(),
                                    "sematicDescription" to result.sematicDescription,
                                    "businessCircle" to result.businessCircle,
                                    "addressDetail" to addressDetail,
                                    "location" to location
                                )
                            )
                        )
                    } else {
                        events?.success(
                            mapOf(
                                "event" to EVENT_REVERSE_GEO_CODE_RESULT,
                                "data" to null
                            )
                        )
                    }
                }
            })
        }
    }

    /**
     * Every method expects a map argument; the cast fails for any other argument type, even for
     * destroy, whose handler ignores it.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            METHOD_GEO_CODE -> onCallGeoCode(call.arguments as Map<*, *>, result)
            METHOD_REVERSE_GEO_CODE -> onCallReverseGeoCode(call.arguments as Map<*, *>, result)
            METHOD_DESTROY -> onCallDestroy(call.arguments as Map<*, *>, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Lazily creates the GeoCoder. Each option key below must be present with the exact type
     * named, or the cast throws before any search is made. poiType is the only nullable one.
     */
    private fun onCallReverseGeoCode(options: Map<*, *>, result: MethodChannel.Result) {
        if (geoCoder == null) {
            initGeoCoder()
        }
        val radius = options["radius"] as Int
        val newVersion = options["newVersion"] as Int
        val pageNum = options["pageNum"] as Int
        val pageSize = options["pageSize"] as Int
        val poiType = options["poiType"] as String?
        val extensionsRoad = options["extensionsRoad"] as Boolean
        // The location map is turned into the SDK coordinate type by a helper extension, and the
        // search centers on that point.
        val location = (options["location"] as Map<*, *>).deserializeLatLng()
        val status = geoCoder!!.reverseGeoCode(
            ReverseGeoCodeOption()
                .location(location)
                .newVersion(newVersion)
                .poiType(poiType)
                .pageNum(pageNum)
                .pageSize(pageSize)
                .radius(radius)
                .extensionsRoad(extensionsRoad)
        )
        // status only tells whether the request was issued. The addresses and POIs arrive later as
        // event 1 through the listener.
        result.success(
            mapOf(
                "status" to status,
                "msg" to if (status) "操作成功" else "搜索服务调用失败"
            )
        )
    }

    /**
     * Needs non-null "city" and "address" strings. Its result, if any, arrives as event 0 on the
     * stream.
     */
    private fun onCallGeoCode(options: Map<*, *>, result: MethodChannel.Result) {
        if (geoCoder == null) {
            initGeoCoder()
        }
        val city = options["city"] as String
        val address = options["address"] as String
        val status = geoCoder!!.geocode(GeoCodeOption().city(city).address(address))
        result.success(
            mapOf(
                "status" to status,
                "msg" to if (status) "操作成功" else "搜索服务调用失败"
            )
        )
    }

    private fun onCallDestroy(options: Map<*, *>, result: MethodChannel.Result) {
        Log.i(
            "FlutterBMapPlugin",
            "释放检索实例."
        )
        // Destroys the SDK instance and clears the field, so a later search recreates it through
        // initGeoCoder. Calling this twice is harmless because of the safe call.
        geoCoder?.destroy()
        geoCoder = null
        result.success(
            mapOf(
                "status" to true,
                "msg" to "检索实例已释放"
            )
        )
    }

    /**
     * After this, results from searches still in progress are discarded.
     */
    override fun onCancel(arguments: Any?) {
        events = null
    }

    /**
     * Must happen before a search completes for its result to be delivered. A new listen replaces
     * the previous sink.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        this.events = events
    }
}

/*
 * Runs the three bmap channels through a started app and collects every event map into events, so
 * each test listens first and then reads the newest event's "data". The location test walks
 * through the permission request, the start and repeat-start messages, fixes and stopping. The
 * geocoder test covers forward and reverse lookups and paging. The suggestion test covers the city
 * limit and empty results.
 */
package com.ixrefen.flutter.plugin.bmap

import android.Manifest
import com.ixrefen.borderkeeper.Dart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlutterBMapPluginTest {
    private val dart = Dart.start()
    private val events = mutableListOf<Map<*, *>>()

    /**
     * Every reply is read as a map, so calls that return plain values, such as isStart, go through
     * dart.call directly.
     */
    private fun call(channel: String, method: String, arguments: Map<String, Any>? = null) =
        dart.call("flutter_bmap/$channel", method, arguments?.let { HashMap(it) }).value as Map<*, *>

    private fun listen(channel: String) = dart.listen("flutter_bmap/$channel/event") { events += it as Map<*, *> }

    /**
     * Defaults to the newest event and is null when that event's data is null, as for a geocode
     * with no match.
     */
    @Suppress("UNCHECKED_CAST")
    private fun data(index: Int = events.lastIndex) = events[index]["data"] as Map<String, Any?>?

    @Test
    fun locationAsksForPermissionsThenReportsFixesUntilStopped() {
        val options = mapOf(
            "coorType" to "bd09ll", "locationMode" to "Hight_Accuracy", "firstLocType" to "SPEED_IN_FIRST_LOC",
            "isNeedAddress" to true, "openGps" to true, "openGnss" to true, "scanSpan" to 5000, "timeOut" to 10000,
            "wifiCacheTimeOut" to 60000, "prodName" to "borderkeeper", "isIgnoreCacheException" to true,
            "isIgnoreKillProcess" to true, "enableSimulateGps" to false, "enableSimulateGnss" to false,
            "isNeedDeviceDirect" to false, "isNeedAltitude" to true, "isNeedNewVersionRgc" to true,
            "isNeedLocationDescribe" to true, "isLocationNotify" to false, "isOpenAutoNotifyMode" to false
        )
        // Listening before starting ensures the first fix is collected.
        listen("location")
        // Without permissions, start answers status false and launches the system permission
        // request.
        assertEquals(false, call("location", "startLocation", options)["status"])
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", dart.started.last().action)
        // From Android 13 location permissions are enough.
        dart.grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // requestLocation before start is refused with a message rather than starting the service.
        assertEquals("请先启动定位服务", call("location", "requestLocation")["msg"])
        assertEquals("定位服务已启动", call("location", "startLocation", options)["msg"])
        // A second start is rejected while the service is running, and isStart confirms the first
        // one took.
        assertEquals("重复启动定位服务", call("location", "startLocation", options)["msg"])
        assertEquals(true, dart.call("flutter_bmap/location", "isStart").value)

        dart.fix("gps", 39.9087, 116.3975, 8f)
        // The fix arrives as an event carrying its coordinates, its accuracy as radius, and the
        // location type the handler gives a gps fix.
        assertEquals(listOf(39.9087, 116.3975, 8f, 61), listOf("latitude", "longitude", "radius", "locType").map { data()!![it] })
        dart.pass(5000)
        assertEquals("启动单次定位", call("location", "requestLocation")["msg"])
        dart.fix("gps", 39.9090, 116.3980, 8f)
        // Three events by now; this is the count that must stay unchanged after the stop below.
        assertEquals(3, events.size)

        assertEquals("定位服务已关闭", call("location", "stopLocation")["msg"])
        assertEquals(false, dart.call("flutter_bmap/location", "isStart").value)
        dart.pass(5000)
        dart.fix("gps", 39.9100, 116.3990, 8f)
        // Once stopped, neither elapsed time nor a new fix adds events.
        assertEquals(3, events.size)
    }

    @Test
    fun geocodingFindsKnownPlacesAndNearbyOnes() {
        listen("geocoder")
        assertEquals(true, call("geocoder", "geocode", mapOf("city" to "北京", "address" to "故宫"))["status"])
        // The location map holds only latitude and longitude.
        assertEquals(mapOf("latitude" to 39.916345, "longitude" to 116.397155), data()!!["location"])
        // The city is part of the lookup: the same address in another city yields an event with
        // null data.
        call("geocoder", "geocode", mapOf("city" to "上海", "address" to "故宫"))
        assertEquals(null, data())

        val reverse = mapOf(
            "location" to hashMapOf("latitude" to 31.2401, "longitude" to 121.4904), "radius" to 2000, "newVersion" to 1,
            "pageNum" to 0, "pageSize" to 5, "extensionsRoad" to false
        )
        // Page 0 with size 5 returns both POIs near the point.
        call("geocoder", "reverseGeoCode", reverse)
        assertEquals("上海市黄浦区中山东一路", data()!!["address"])
        assertEquals("黄浦区", (data()!!["addressDetail"] as Map<*, *>)["district"])
        assertEquals(listOf("外滩", "东方明珠广播电视塔"), (data()!!["poiList"] as List<Map<*, *>>).map { it["name"] })
        // Page 1 with size 1 skips the first POI, so the offset is pageNum × pageSize.
        call("geocoder", "reverseGeoCode", reverse + mapOf("pageNum" to 1, "pageSize" to 1))
        assertEquals(listOf("东方明珠广播电视塔"), (data()!!["poiList"] as List<Map<*, *>>).map { it["name"] })

        // destroy answers success, and the geocoder still serves the call after it.
        assertEquals(true, call("geocoder", "destroy", emptyMap())["status"])
        call("geocoder", "geocode", mapOf("city" to "深圳市", "address" to "罗湖"))
        assertEquals(22.53256, (data()!!["location"] as Map<*, *>)["latitude"])
    }

    @Test
    fun suggestionsMatchTheKeywordWithinTheCity() {
        listen("suggestion")
        // The base request is a keyword searched within one city; later calls change single
        // entries.
        val station = mapOf("keyword" to "站", "city" to "北京", "cityLimit" to true, "extendAdcode" to true, "hotWord" to false)
        assertEquals(true, call("suggestion", "requestSuggestion", station)["status"])
        @Suppress("UNCHECKED_CAST")
        fun keys() = (events.last()["data"] as List<Map<*, *>>).map { it["key"] }
        // cityLimit true keeps only matches in the city; false adds other cities' matches after
        // them.
        assertEquals(listOf("北京西站", "北京南站"), keys())
        call("suggestion", "requestSuggestion", station + mapOf("cityLimit" to false))
        assertEquals(listOf("北京西站", "北京南站", "上海虹桥站", "广州南站", "深圳北站"), keys())
        call("suggestion", "requestSuggestion", station + mapOf("keyword" to "机场"))
        // No match gives an event with an empty list, not null data.
        assertEquals(emptyList<Any>(), keys())
        // An empty keyword fails the call itself with status false and a message.
        assertEquals(mapOf("status" to false, "msg" to "搜索服务调用失败"), call("suggestion", "requestSuggestion", station + mapOf("keyword" to "")))
    }
}

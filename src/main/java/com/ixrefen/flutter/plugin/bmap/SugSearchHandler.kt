/*
 * Bridges Baidu suggestion search to Flutter. A method call starts a search or releases it, and
 * the suggestions come back later on an event stream. onCallSearch creates the SuggestionSearch on
 * first use and registers a listener. That listener turns each result into a list of maps and
 * pushes it to the sink that onListen stored. The reply to the method call only reports whether
 * the request was sent, so Dart must be listening before results arrive or they are lost.
 */
package com.ixrefen.flutter.plugin.bmap

import android.util.Log

import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.sug.SuggestionResult
import com.baidu.mapapi.search.sug.SuggestionSearch
import com.baidu.mapapi.search.sug.SuggestionSearchOption

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

private const val METHOD_SEARCH = "requestSuggestion"
private const val METHOD_DESTROY = "destroy"

/** A LatLng as the Dart side sees it. */
fun LatLng.serializeLatLng(): Map<String, Double> = mapOf("latitude" to latitude, "longitude" to longitude)

/**
 * Reading through Number accepts coordinates that Dart sends as int or double. A missing key makes
 * the cast throw.
 */
fun Map<*, *>.deserializeLatLng(): LatLng =
    LatLng((this["latitude"] as Number).toDouble(), (this["longitude"] as Number).toDouble())

/**
 * 搜索建议 处理器
 */
class SugSearchHandler : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    private var suggestionSearch: SuggestionSearch? = null
    private var events: EventChannel.EventSink? = null

    private fun initSuggestionSearch() {
        suggestionSearch = SuggestionSearch.newInstance()
        suggestionSearch?.apply {
            setOnGetSuggestionResultListener { res: SuggestionResult? ->
                if (res == null || res.allSuggestions == null || res.allSuggestions.isEmpty()) {
                    events?.success(
                        mapOf(
                            "event" to 0,
                            "data" to arrayListOf<Map<String, Any?>>(),
                        )
                    )

                    return@setOnGetSuggestionResultListener
                }

                val suggestList = res.allSuggestions.map {
                    mapOf(
                        "key" to it.key,
                        "city" to it.city,
                        "district" to it.district,
                        "uid" to it.uid,
                        "tag" to it.tag,
                        "address" to it.address,
                        "adCode" to it.adCode.toString(),
                        "pt" to if (it.pt != null) {
                            // A suggestion without a point is sent with pt as null rather than
                            // being dropped.
                            it.pt.serializeLatLng()
                        } else null
                    )
                }.toList()

                events?.success(
                    mapOf(
                        "event" to 0,
                        "data" to suggestList,
                    )
                )
            }
        }
    }


    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            METHOD_SEARCH -> {
                // The arguments must be a map, or the cast throws before any search starts.
                onCallSearch(call.arguments as Map<*, *>, result)
            }

            METHOD_DESTROY -> {
                // Null arguments fail this cast even though onCallDestroy never reads them.
                onCallDestroy(call.arguments as Map<*, *>, result)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    private fun onCallSearch(options: Map<*, *>, result: MethodChannel.Result) {
        if (suggestionSearch == null) {
            initSuggestionSearch()
        }
        // Each of these five keys must be present with exactly this type, or the cast throws.
        val keyword = options["keyword"] as String
        val city = options["city"] as String
        val cityLimit = options["cityLimit"] as Boolean
        val extendAdcode = options["extendAdcode"] as Boolean
        val hotWord = options["hotWord"] as Boolean
        var location: LatLng? = null
        if (options["location"] != null) {
            location = (options["location"] as Map<*, *>).deserializeLatLng()

        }

        // The !! holds because the block above assigns suggestionSearch whenever it was null.
        val status = suggestionSearch!!.requestSuggestion(
            SuggestionSearchOption()
                .keyword(keyword)
                .city(city)
                .citylimit(cityLimit)
                .extendAdcode(extendAdcode)
                .hotWord(hotWord)
                .location(location)
        )
        // The status only says whether the request was dispatched, for example true even when no
        // suggestions are found later.
        result.success(
            mapOf(
                "status" to status,
                "msg" to (if (status) "操作成功" else "搜索服务调用失败")
            )
        )
    }

    private fun onCallDestroy(options: Map<*, *>, result: MethodChannel.Result) {
        Log.i("FlutterBMapPlugin", "释放检索实例.")

        suggestionSearch?.destroy()
        // Clearing the field makes the next search build a fresh instance with its own listener.
        suggestionSearch = null

        result.success(
            mapOf(
                "status" to true,
                "msg" to "检索实例已释放",
            )
        )
    }

    override fun onCancel(arguments: Any?) {
        // After cancel, results still arrive but events?.success does nothing, so they are
        // discarded.
        events = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        this.events = events

    }


}

package com.ixrefen.flutter.plugin.bmap

import com.baidu.mapapi.model.LatLng

/** A LatLng as the Dart side sees it. */
fun LatLng.serializeLatLng(): Map<String, Double> = mapOf("latitude" to latitude, "longitude" to longitude)

fun Map<*, *>.deserializeLatLng(): LatLng =
    LatLng((this["latitude"] as Number).toDouble(), (this["longitude"] as Number).toDouble())

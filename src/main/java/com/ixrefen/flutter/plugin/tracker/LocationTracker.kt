/*
 * Tracks the device position by listening to one enabled, non-passive location provider at a time,
 * and passes on only fixes that look plausible. Each fix resets a main-thread timeout; if no fix
 * arrives before it fires, the tracker drops its request and moves round-robin to the next
 * provider. Mock fixes, fixes without accuracy and fixes less accurate than 150 m are dropped. The
 * rest feed a baseline list, which must gather three points whose spacing fits a maximum speed
 * before anything is reported. After that, requests are remade at the longer user interval, and a
 * later fix is reported only if it lies within reach of the last reported point and is far enough
 * from it in time.
 */
package com.ixrefen.flutter.plugin.tracker

import android.Manifest
import android.content.Context
import android.content.Context.LOCATION_SERVICE
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.LinkedList
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

class LocationTracker(private val context: Context, private val callback: LocationCallback) :
    LocationListener {

    companion object {
        private const val TAG = "LocationTracker"
        private const val MAX_ACCURACY = 150.0 //允许最大坐标精度(米)
        private const val TIMEDELTA_EXT = 5000L // 扩展时间,防止时间误差
        private const val MAX_SPEED = 33.3 //最大允许移动速度(米/秒)
        /**
         * This is the equatorial radius in meters, so distanceOf returns meters.
         */
        private const val EARTH_RADIUS = 6378137.0
        /**
         * Serves both as a speed per second and as a fixed slack. The allowed distance is
         * DISTANCE_EXT * seconds + 2 * DISTANCE_EXT; for example, 10 s gives 333 + 66.6 = 399.6 m.
         */
        private const val DISTANCE_EXT = MAX_SPEED //最大移动误差

        @JvmStatic
        private fun distanceOf(
            lat1: Double,
            lng1: Double,
            lat2: Double,
            lng2: Double
        ): Double {
            // Haversine great-circle distance on a sphere. For example, a latitude step of 0.001°
            // at the same longitude gives a = 1.745e-5 rad, so s ≈ a, and s * 6378137 ≈ 111.3 m.
            val radLat1 = rad(lat1)
            val radLat2 = rad(lat2)
            val a = radLat1 - radLat2
            val b = rad(lng1) - rad(lng2)
            var s = 2 * asin(
                sqrt(
                    sin(a / 2).pow(2.0) + cos(radLat1) * cos(radLat2) * sin(
                        b / 2
                    ).pow(2.0)
                )
            )
            s *= EARTH_RADIUS
            // Rounds to four decimals: 123.456789 becomes 1234567.89, then 1234568, then 123.4568.
            s = (s * 10000).roundToLong() / 10000.0
            return s
        }

        @JvmStatic
        private fun rad(d: Double): Double {
            return d * Math.PI / 180.0
        }
    }

    /**
     * Used as the request interval once the baseline has three points, and as the minimum gap
     * between reported fixes; the default is 300000 ms.
     */
    var minTimeIntervalInMillSecond: Long =
        5 * 60 * 1000L//轨迹跟踪时间间隔,默认5分钟

    /**
     * Passed in meters as the minimum distance to requestLocationUpdates.
     */
    var minDistance = 0f //最小距离变化
    private val locationManager = context.getSystemService(LOCATION_SERVICE) as LocationManager
    /**
     * Computed once at construction and never refreshed, so a provider enabled later is not used
     * until a new tracker is created.
     */
    private val providers = locationManager.getProviders(true).filter {
        LocationManager.PASSIVE_PROVIDER != it
    }
    /**
     * Runs timeoutCallback on the main looper. removeCallbacksAndMessages(null) clears every
     * pending post, which includes the timeout.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds zero to three accepted fixes. Once it is full, its last element is the reference point
     * for judging the next fix.
     */
    private val baseline: LinkedList<Location> = LinkedList()

    /**
     * Both this value and timeout are set in startLocationUpdates, according to how full the
     * baseline is.
     */
    private var timeInterval: Long = 1000 * 5 //定位时间间隔
    private var timeout: Long = 1000 * 30 //获取位置超时时间
    private var currentProviderIndex = 0 //当前使用定位方式下标
    /**
     * Only ever increases, except for the reset in stop(true); the provider index is this count
     * modulo the number of providers.
     */
    private var switchProviderCounter = 0 //切换定位方式次数
    private var isStart = false //是否正在定位
    /**
     * Set when the second fix lies too far from the first; the third fix then decides which of the
     * two to keep.
     */
    private var uncertain = false //是否检测到位置不确定性

    /**
     * 当前位置发生变化
     */
    override fun onLocationChanged(location: Location) {
        Log.d(TAG, "接收到位置变更：$location")
        if (location == null) {
            Log.w(TAG, "丢弃该位置,当前定位信息为空")
            return
        }
        // This reset happens before any filtering, so even a fix that is discarded counts as a
        // sign of life. The provider is switched only after a full timeout with no fix at all.
        handler.removeCallbacksAndMessages(null) //清除超时任务队列
        handler.postDelayed(
            timeoutCallback,
            timeout
        ) //超时后切换定位方式
        // The mock check only runs on API 18 and above; on older devices mock fixes pass this
        // filter.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && location.isFromMockProvider)) {
            Log.w(TAG, "丢弃该位置,当前定位信息为模拟位置")
            return
        }
        //水平精度获取失败或超出范围，直接丢弃
        if (!location.hasAccuracy()
            || location.accuracy > MAX_ACCURACY
        ) {
            Log.w(
                TAG,
                "丢弃该位置,水平精度范围超出$MAX_ACCURACY m：${location.accuracy}"
            )
            return
        }

        //基准位置判断逻辑
        if (baseline.isEmpty()) {

            //基准点生成
            baseline.add(location)
            Log.d(TAG, "基准位置判断：保存第一个位置")
        } else {
            // The second fix is always stored, even when it is implausible. It is then only
            // flagged, so the third fix can arbitrate.
            if (baseline.size == 1) {
                //保存第二个基准点.判断第一个基准点与第二个基准点的移动时间差与距离
                baseline.add(location)
                val location0 = baseline[0]
                // The time gap in seconds uses the monotonic elapsedRealtimeNanos on API 17 and
                // above, and wall-clock time in ms before that.
                val timeDiff = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    (location.elapsedRealtimeNanos - location0.elapsedRealtimeNanos) / 1000000000.0
                } else {
                    (location.time - location0.time) / 1000.0
                }
                // The largest plausible move is the top speed times the elapsed seconds, plus a
                // fixed 66.6 m slack for fix error. For example, 5 s gives 166.5 + 66.6 = 233.1 m.
                val maxDistErrorRate =
                    (DISTANCE_EXT * timeDiff + 2 * DISTANCE_EXT).also {
                        Log.d(
                            TAG,
                            "基准位置判断：第二个位置定位时间差: $timeDiff 秒,移动距离：${distanceOf(
                                location0.latitude,
                                location0.longitude,
                                location.latitude,
                                location.longitude
                            )} 米,最大移动范围 0 至 $it 米(含误差${2 * DISTANCE_EXT} 米)"
                        )
                    }
                // A distance equal to the bound already counts as too far.
                if (distanceOf(
                        location0.latitude,
                        location0.longitude,
                        location.latitude,
                        location.longitude
                    )
                    >=
                    maxDistErrorRate
                ) {
                    uncertain = true
                    Log.w(TAG, "基准位置判断：第二个位置存在不确定性")
                } else
                    Log.d(TAG, "基准位置判断：第二个位置在可信范围")
            } else if (baseline.size == 2) {
                //第三个位置:根据第二个基准点的不确定性进行相应的处理
                val baseLocation1 = baseline[1]
                val timeDiff = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    (location.elapsedRealtimeNanos - baseLocation1.elapsedRealtimeNanos) / 1000000000.0
                } else {
                    (location.time - baseLocation1.time) / 1000.0
                }
                val maxDistErrorRate =
                    (DISTANCE_EXT * timeDiff + 2 * DISTANCE_EXT).also {
                        Log.d(
                            TAG,
                            "基准位置判断：第三个位置定位时间差: $timeDiff 秒,移动距离：${distanceOf(
                                baseLocation1.latitude,
                                baseLocation1.longitude,
                                location.latitude,
                                location.longitude
                            )} 米, 最大移动范围 0 至 $it 米(含误差${2 * DISTANCE_EXT} 米)"
                        )
                    }
                // While uncertain, the third fix is stored. If it is near the second point, the
                // first point is removed; if not, the second is removed. Either way the list
                // returns to two entries, so the next fix goes through this branch again.
                if (uncertain) {
                    //再次确认第二个基准点是否可信
                    baseline.add(location)
                    if (distanceOf(
                            baseLocation1.latitude,
                            baseLocation1.longitude,
                            location.latitude,
                            location.longitude
                        )
                        <
                        maxDistErrorRate
                    ) {
                        //可信
                        baseline.removeAt(0)
                        Log.w(TAG, "基准位置判断：第一个位置点不可信,被移除")
                    } else {

                        //不可信
                        baseline.removeAt(1)
                        Log.w(TAG, "基准位置判断：第二个位置点不可信,被移除")
                    }
                    // Once this is cleared, a later fix at or beyond the bound from the second
                    // point is ignored and the baseline stays at two entries. A closer fix becomes
                    // the third point.
                    uncertain = false
                } else if ((distanceOf(
                        baseLocation1.latitude,
                        baseLocation1.longitude,
                        location.latitude,
                        location.longitude
                    )
                            >=
                                maxDistErrorRate)
                ) {
                } else {
                    //确认可信
                    baseline.add(location)
                    // The restart keeps the baseline and, now that it holds three points,
                    // startLocationUpdates switches to minTimeIntervalInMillSecond with a 1.5x
                    // timeout. This is the first fix handed to the callback.
                    Log.d(TAG, "基准位置判断：第三个位置点在可信范围,确认为基准点")
                    //重新开始定位
                    restart(false)
                    //达到基准,开始上报位置
                    callback.onLocationChanged(location)
                }
            } else {
                //有效位置判断
                val preLocation = baseline.last()
                // This is the most recently reported fix. Rejected fixes never replace it, so the
                // allowed distance grows with the time since the last report.
                val timeDiff = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    (location.elapsedRealtimeNanos - preLocation.elapsedRealtimeNanos) / 1000000000.0
                } else {
                    (location.time - preLocation.time) / 1000.0
                }
                val maxDistErrorRate =
                    (DISTANCE_EXT * timeDiff + 2 * DISTANCE_EXT).also {
                        Log.d(
                            TAG,
                            "有效位置判断：定位时间差: $timeDiff 秒,最大移动范围 0 至 $it 米(含误差${2 * DISTANCE_EXT} 米)"
                        )
                    }
                if ((distanceOf(
                        preLocation.latitude,
                        preLocation.longitude,
                        location.latitude,
                        location.longitude
                    )
                            <
                            maxDistErrorRate)
                ) {
                    Log.d(TAG, "位置上报：位置判定为可信")
                    // With the default of 300000 ms, fixes less than 295 s after the last reported
                    // one are dropped. The abs keeps the threshold positive for short intervals:
                    // 2000 ms gives 3000 ms.
                    if (timeDiff * 1000 < abs(minTimeIntervalInMillSecond - TIMEDELTA_EXT)) {
                        //与上个位置时间太短,丢弃
                        Log.w(
                            TAG,
                            "位置上报：位置变化过于频繁,不上报(允许时间误差范围0-$TIMEDELTA_EXT 毫秒)"
                        )
                    } else {
                        Log.d(
                            TAG,
                            "位置上报：允许上报(允许时间误差范围0-$TIMEDELTA_EXT 毫秒), 移动距离：${distanceOf(
                                preLocation.latitude,
                                preLocation.longitude,
                                location.latitude,
                                location.longitude
                            )} 米"
                        )
                        // Adding then removing the head keeps the list at exactly three entries,
                        // as a sliding window.
                        baseline.add(location)
                        baseline.removeAt(0)
                        //回调位置
                        callback.onLocationChanged(location)
                    }
                } else {
                    Log.w(
                        TAG,
                        "位置上报：该位置判定为不可信,不上报(超出最大移动范围${
                            distanceOf(
                                preLocation.latitude,
                                preLocation.longitude,
                                location.latitude,
                                location.longitude
                            ) - maxDistErrorRate
                        } 米), 移动距离：${distanceOf(
                            preLocation.latitude,
                            preLocation.longitude,
                            location.latitude,
                            location.longitude
                        )} 米"
                    )
                }
            }
        }
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {
        Log.w(
            TAG,
            "位置提供者 $provider 状态变更 status:$status."
        )
    }

    override fun onProviderEnabled(provider: String) {
        Log.w(TAG, "位置提供者 $provider 被打开.")
    }

    override fun onProviderDisabled(provider: String) {
        Log.w(TAG, "位置提供者 $provider 被关闭.")
    }

    /**
     * Inside this lambda, this is the tracker itself, so removeUpdates unregisters the listener.
     * With two providers the counter values 1, 2, 3 give indexes 1, 0, 1. start() returns before
     * any request when providers is empty, so the modulo never divides by zero.
     */
    private var timeoutCallback = Runnable { //定位超时,切换定位方式
        Log.i(
            TAG,
            "定位方式:${providers[currentProviderIndex]} 获取位置超时:${timeout / 1000}秒"
        )
        switchProviderCounter++
        Log.i(TAG, "第${switchProviderCounter} 次切换定位方式.")
        currentProviderIndex = switchProviderCounter % providers.size
        //取消此轮位置更新
        locationManager.removeUpdates(this)
        //进行下一轮定位
        startLocationUpdates(providers[currentProviderIndex])
    }

    /**
     * Stops first when running, so that requests and timeouts are not registered twice. With
     * clearLocation false, the baseline is kept.
     */
    fun restart(clearLocation: Boolean = false) {
        if (isStart) {
            stop(clearLocation)
            start()
        } else {
            start()
        }
    }

    /**
     * Both coarse and fine location permissions must be granted, or onPermissionDenied is called.
     * A missing provider leads to onNotAvailable, and the isStart guard prevents a second
     * registration.
     */
    fun start() {

        //判断是否有定位权限
        val permissions: MutableList<String> = mutableListOf()
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (permissions.isNotEmpty()) {
            Log.w(TAG, "未授予定位权限.")
            callback.onPermissionDenied()
            return
        }
        if (providers.isEmpty()) {
            Log.w(TAG, "无有效定位方式/定位功能已关闭.")
            callback.onNotAvailable()
            return
        }
        if (!isStart) {
            startLocationUpdates(providers[currentProviderIndex])
            isStart = true
        }
    }

    /**
     * By default this clears the baseline and the switch counter, so the next start rebuilds the
     * three-point baseline. currentProviderIndex is kept, and tracking resumes on the last
     * provider used.
     */
    fun stop(clearLocation: Boolean = true) {
        locationManager.removeUpdates(this)
        handler.removeCallbacksAndMessages(null)
        isStart = false
        if (clearLocation) {
            baseline.clear()
            switchProviderCounter = 0
        }
        Log.i(TAG, "定位已停止")
    }

    fun isStart() = isStart

    private fun startLocationUpdates(provider: String) {
        // While the baseline is being built, the tracker polls every 5 s with a 30 s timeout.
        // After that, the default 300 s interval gives a 450 s timeout.
        if (baseline.size < 3) {
            timeInterval = 5 * 1000L
            timeout = timeInterval * 6
        } else {
            timeInterval = minTimeIntervalInMillSecond
            timeout = (timeInterval * 1.5).toLong()
        }
        Log.i(
            TAG,
            "当前正使用${provider}定位，频率：${timeInterval / 1000}秒/次，超时时间设定:${timeout / 1000}秒"
        )
        locationManager.requestLocationUpdates(provider, timeInterval, minDistance, this)
        //开启超时任务
        handler.postDelayed(timeoutCallback, timeout)
    }

    /**
     * onLocationChanged receives only fixes that were accepted as the third baseline point or
     * passed the later checks.
     */
    interface LocationCallback {
        fun onLocationChanged(location: Location)

        fun onNotAvailable()

        fun onPermissionDenied()
    }
}

/*
 * Answers device-state queries from Dart over one method channel: mock-location permission, the
 * active network's transport, Wi-Fi and internet reachability, unknown-source install permission,
 * the developer-options setting, and which of a given set of packages are installed. It also
 * handles two calls that open system settings screens. The engine attach callback creates the
 * channel and stores the application context, which every query uses. The activity callbacks keep
 * a nullable activity that only the two settings-opening calls need. Most branches catch failures,
 * log them and reply with a fixed fallback such as false, -1 or true instead of an error.
 */
package com.ixrefen.flutter.plugin.commons

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Criteria
import android.location.LocationManager
import android.location.LocationProvider
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

private const val TAG = "FlutterCommonsPlugin"

class FlutterCommonsPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Application context from the engine binding, used for system services, settings and the
     * package manager. Because it is lateinit, reading it before the engine attach callback runs
     * throws.
     */
    private lateinit var context: Context
    /**
     * Current host activity, or null between a detach and the next attach. Only the
     * settings-opening branches read it, and they check it before starting anything.
     */
    private var mActivity: Activity? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the name used on the Dart side, or no calls arrive here.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_commons")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // A null method name returns without replying on result. An unknown name instead gets
        // notImplemented.
        when (call.method ?: return) {
            "isMockLocationEnabled" -> {
                // Below API 22 the secure setting answers directly: any non-zero value means mock
                // locations are allowed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    val mockLocation = Settings.Secure.getInt(context.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0
                    result.success(mockLocation)
                } else {
                    // Registering a test provider only succeeds when mock locations are allowed for this app
                    try {
                        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                        val testProvider = LocationManager.GPS_PROVIDER
                        // If the device has a GPS provider, its real properties are copied into
                        // the test provider. Otherwise fixed values describe a high-power,
                        // fine-accuracy provider that needs network and satellites.
                        var provider = locationManager.getProvider(testProvider)
                        provider?.apply {
                            locationManager.addTestProvider(name, requiresNetwork(), requiresSatellite(), requiresCell(), hasMonetaryCost(),
                                    supportsAltitude(), supportsSpeed(), supportsBearing(), powerRequirement, accuracy)
                        } ?: locationManager.addTestProvider(testProvider, true, true, false, false, true, true, true, Criteria.POWER_HIGH, Criteria.ACCURACY_FINE)
                        locationManager.setTestProviderEnabled(testProvider, true)
                        locationManager.setTestProviderStatus(testProvider, LocationProvider.AVAILABLE, null, System.currentTimeMillis())
                        // The probe is removed again, so real GPS fixes are not replaced by it.
                        locationManager.removeTestProvider(testProvider)
                        // Reaching this line means every test-provider call succeeded. Any
                        // exception from those calls ends in the catch and yields false.
                        result.success(true)
                    } catch (e: Exception) {
                        Log.e(TAG, "检测虚拟定位出错." + e.message)
                        result.success(false)
                    }

                }
            }

            "getConnectedNetworkType" -> {
                // -1 stays the answer when there is no active network, the network is not
                // validated, no listed transport matches, or an exception occurs.
                var connectedNetworkType = -1
                try {
                    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val network = connectivityManager.activeNetwork
                        network?.let {
                            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                            networkCapabilities?.let {
                                // Only validated networks count. The assignments run in order and
                                // each later match overwrites earlier ones, so priority rises down
                                // the list. For Wi-Fi carried over a VPN, 1 is set first and then
                                // 4 replaces it, so 4 is returned.
                                if (it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                                    connectedNetworkType = if (it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) 1 else -1
                                    connectedNetworkType = if (it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) 0 else connectedNetworkType
                                    connectedNetworkType = if (it.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) 2 else connectedNetworkType
                                    connectedNetworkType = if (it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) 3 else connectedNetworkType
                                    connectedNetworkType = if (it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) 4 else connectedNetworkType
                                    // Wi-Fi Aware (5) and LoWPAN (6) are checked only on API 27
                                    // and above, and when present they win over all earlier codes.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                                        connectedNetworkType = if (it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) 5 else connectedNetworkType
                                        connectedNetworkType = if (it.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) 6 else connectedNetworkType
                                    }
                                }
                            }
                        }
                    } else {
                        // Before API 23 the legacy network info gives a single type, so at most
                        // one comparison matches and order does not matter. This path checks
                        // neither validation nor whether the network is connected.
                        connectivityManager.activeNetworkInfo?.let {
                            connectedNetworkType = if (it.type == ConnectivityManager.TYPE_WIFI) 1 else -1
                            connectedNetworkType = if (it.type == ConnectivityManager.TYPE_MOBILE) 0 else connectedNetworkType
                            connectedNetworkType = if (it.type == ConnectivityManager.TYPE_ETHERNET) 3 else connectedNetworkType
                            connectedNetworkType = if (it.type == ConnectivityManager.TYPE_BLUETOOTH) 2 else connectedNetworkType
                            connectedNetworkType = if (it.type == ConnectivityManager.TYPE_VPN) 4 else connectedNetworkType
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "网络检测失败." + e.message)
                }
                result.success(connectedNetworkType)
            }

            "isWifiNetwork" -> {
                var wifiNetwork = false
                try {
                    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // From API 29, Wi-Fi counts only when it is the active network and is
                    // validated. Below that, any connected Wi-Fi network counts, even if it is not
                    // the active one and without validation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val network = connectivityManager.activeNetwork
                        network?.let {
                            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                            networkCapabilities?.let {
                                if (it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                                    wifiNetwork = true
                                }
                            }
                        }
                    } else {
                        val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                        if (networkInfo?.isConnected == true) {
                            wifiNetwork = true
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "网络检测失败." + e.message)
                }
                result.success(wifiNetwork)
            }

            "isNetworkConnect" -> {
                var networkConnect = false
                try {
                    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val network = connectivityManager.activeNetwork
                        network?.let {
                            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                            networkCapabilities?.let {
                                // Requires both the validated and the internet capabilities on the
                                // active network. The pre-29 path accepts any connected active
                                // network.
                                if (it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                                    networkConnect = true
                                }
                            }
                        }
                    } else {
                        val networkInfo = connectivityManager.activeNetworkInfo
                        if (networkInfo?.isConnected == true) {
                            networkConnect = true
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "网络检测失败." + e.message)
                }
                result.success(networkConnect)
            }

            "openWifiSetting" -> {
                // Answers whether the settings screen was opened.
                mActivity ?: return result.success(false)
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                // The activity, not the application context, starts the screen, so no new-task
                // flag is needed.
                mActivity!!.startActivity(intent)
                result.success(true)
            }

            "isAppInstallEnabled" -> {
                // Starts true: below API 26 there is no per-app check here, and a failing check
                // also leaves it true.
                var appInstallEnabled = true
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val pm = context.packageManager
                        appInstallEnabled = pm.canRequestPackageInstalls()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "未知来源安装权限检测失败." + e.message)
                }
                result.success(appInstallEnabled)
            }

            "startInstallPermissionSettingActivity" -> {
                // With no attached activity the reply is false and nothing is opened.
                mActivity ?: return result.success(false)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Arguments must be a map with a string "packageName", or the casts throw.
                    // Below O nothing opens and the answer is false.
                    val arguments = call.arguments as Map<String, Any?>
                    val packageName = arguments["packageName"] as String
                    // For packageName a.b the URI is package:a.b, which points the settings screen
                    // at that one app.
                    val uri = Uri.parse("package:$packageName")
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)
                    mActivity!!.startActivity(intent)
                }
                // Once an activity exists, the API level alone decides the reply.
                result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            }

            "isUsbDebugEnabled" -> {
                var devMod = false
                try {
                    // Reads the developer-options global setting, defaulting to 0 when it is
                    // absent. Only the exact value 1 reports true.
                    val enableNum = Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
                    devMod = enableNum == 1
                } catch (e: Exception) {
                    Log.e(TAG, "检测是否开启开发者模式失败." + e.message)
                }
                result.success(devMod)
            }

            "isInstalled" -> {
                // Expects a map whose key packages holds a list of maps, each with a string
                // packageName. These casts sit outside the try, so malformed arguments throw
                // instead of replying.
                val arguments = call.arguments as Map<String, Any?>
                val packageList = arguments["packages"] as List<Map<String, Any>>
                val installedList = mutableListOf<Any>()
                try {
                    // Each requested entry is compared with every installed package. A match adds
                    // the whole requested map, not just its name, so any extra keys sent from Dart
                    // come back unchanged. A request entry that appears twice is added twice.
                    packageList.forEach {
                        val installedPackages = context.packageManager.getInstalledPackages(0)
                        val packageName = it["packageName"] as String
                        installedPackages.forEach { item ->
                            if (packageName == item.packageName) {
                                installedList.add(it)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "检测包名出错." + e.message)
                }
                // A failure partway through leaves only the matches found before it. For example,
                // requesting a and b with only a installed returns a map whose packageNames list
                // holds the single map for a.
                val resultMap = mutableMapOf<String, Any>()
                resultMap["packageNames"] = installedList
                result.success(resultMap)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * The activity callbacks only swap mActivity. Queries keep working without an activity because
     * they use the application context.
     */
    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        mActivity = activityPluginBinding.activity
    }

    /**
     * Cleared during configuration changes so a destroyed activity is not used. The reattach
     * callback stores the new one.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        mActivity = null
    }

    override fun onReattachedToActivityForConfigChanges(activityPluginBinding: ActivityPluginBinding) {
        mActivity = activityPluginBinding.activity
    }

    override fun onDetachedFromActivity() {
        mActivity = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Unhooks this handler so the engine stops delivering calls. The channel and context
        // fields stay set.
        channel.setMethodCallHandler(null)
    }
}

/*
 * Connects a Flutter method channel named "bugly" to the Bugly crash-report SDK.
 * onAttachedToEngine stores the application context and registers this object as handler.
 * onMethodCall casts the arguments to a map and dispatches by method name to a private handler,
 * which forwards the values to CrashReport or BuglyLog; it then answers success with null.
 * initCrashReport also switches BuglyPluginLog output on or off and uses getProcessName to decide
 * whether this process uploads reports.
 */
package com.ixrefen.flutter.bugly

import android.content.Context
import android.os.Process
import android.text.TextUtils
import androidx.annotation.NonNull
import com.tencent.bugly.crashreport.BuglyLog
import com.tencent.bugly.crashreport.CrashReport
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

/** BuglyPlugin */
class BuglyPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * Application context set on attach and read by every CrashReport call, so a call that arrives
   * before onAttachedToEngine throws UninitializedPropertyAccessException.
   */
  private lateinit var context : Context

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
    context = flutterPluginBinding.getApplicationContext()
    // The channel name must match the one the Dart side opens, or no calls arrive.
    channel = MethodChannel(flutterPluginBinding.getBinaryMessenger(), "bugly")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    // Every call, including unknown ones, must carry a map; a null or non-map argument fails this
    // cast before dispatch.
    val arguments = call.arguments as Map<String, Any>
    // Unknown names return notImplemented and skip the success below, so each call gets one reply;
    // an exception thrown inside a handler propagates before success is sent.
    when(call.method) {
      "setAppChannel" -> onCallSetAppChannel(arguments, result)
      "setDeviceId" -> onCallSetDeviceId(arguments, result)
      "initCrashReport" -> onCallInitCrashReport(arguments, result)
      "putUserData" -> onCallPutUserData(arguments, result)
      "setIsDevelopmentDevice" -> onCallSetIsDevelopmentDevice(arguments, result)
      "logd" -> onCallLogd(arguments, result)
      "loge" -> onCallLoge(arguments, result)
      "logi" -> onCallLogi(arguments, result)
      "logv" -> onCallLogv(arguments, result)
      "logw" -> onCallLogw(arguments, result)
      "postException" -> onCallPostException(arguments, result)
      "setDeviceModel" -> onCallSetDeviceModel(arguments, result)
      "setUserId" -> onCallSetUserId(arguments, result)
      "setAppPackage" -> onCallSetAppPackage(arguments, result)
      "setUserSceneTag" -> onCallSetUserSceneTag(arguments, result)
      "setAppVersion" -> onCallSetAppVersion(arguments, result)
      else -> return result.notImplemented()
    }
    // Each supported method is answered once its handler has run, so the Dart future completes.
    result.success(null)
  }

  /**
   * Every option is optional: missing strings are passed on as null, isDebug falls back to false
   * and appReportDelay to 10000.
   */
  private fun onCallInitCrashReport(arguments: Map<String, Any>, result: Result) {
    val androidAppId = arguments["androidAppId"] as String?
    val isDebug = arguments["isDebug"] as Boolean? ?: false
    val deviceId = arguments["deviceId"] as String?
    val deviceModel = arguments["deviceModel"] as String?
    val androidAppChannel = arguments["androidAppChannel"] as String?
    val appReportDelay = arguments["appReportDelay"] as Int? ?: 10000
    val appPackage = arguments["appPackage"] as String?
    val appVersion = arguments["appVersion"] as String?
    BuglyPluginLog.isLogEnable = isDebug
    val packageName = context.packageName
    // Reads the name from /proc for the current pid; null if it cannot be read.
    val processName = getProcessName(Process.myPid())
    val userStrategy = CrashReport.UserStrategy(context)
    userStrategy.deviceID = deviceId
    userStrategy.deviceModel = deviceModel
    userStrategy.appVersion = appVersion
    userStrategy.appChannel = androidAppChannel
    userStrategy.appPackageName = appPackage
    userStrategy.appReportDelay = appReportDelay.toLong()
    // Only the main process (or an unknown one) uploads reports
    userStrategy.isUploadProcess = processName == null || processName == packageName
    // Initialisation comes after every strategy field is set, because the strategy is handed over
    // in this call.
    CrashReport.initCrashReport(context, androidAppId, isDebug, userStrategy)
    BuglyPluginLog.d("BuglyPlugin initCrashReport")
  }

  private fun onCallSetDeviceId(arguments: Map<String, Any>, result: Result) {
    val deviceId = arguments["deviceId"] as String?
    CrashReport.setDeviceId(context, deviceId)
    BuglyPluginLog.d("BuglyPlugin setDeviceId")
  }

  private fun onCallSetDeviceModel(arguments: Map<String, Any>, result: Result) {
    val model = arguments["model"] as String?
    CrashReport.setDeviceModel(context, model)
    BuglyPluginLog.d("BuglyPlugin setDeviceModel")
  }

  private fun onCallPostException(arguments: Map<String, Any>, result: Result) {
    val type = arguments["type"] as String?
    val error = arguments["error"] as String?
    val stackTrace = arguments["stackTrace"] as String?
    val extraInfo = arguments["extraInfo"] as Map<String, String?>?
    BuglyPluginLog.d("BuglyPlugin postException type:$type, error:$error, stackTrace:$stackTrace, extraInfo:$extraInfo")
    // The Dart-side type, error text, stack trace and optional extraInfo map are forwarded
    // unchanged after being logged for debugging.
    CrashReport.postException(8, type, error, stackTrace, extraInfo)
  }

  private fun onCallSetAppChannel(arguments: Map<String, Any>, result: Result) {
    val appChannel = arguments["appChannel"] as String?
    BuglyPluginLog.d("BuglyPlugin setAppChannel:$appChannel")
    CrashReport.setAppChannel(context, appChannel)
  }

  private fun onCallSetAppPackage(arguments: Map<String, Any>, result: Result) {
    val appPackage = arguments["appPackage"] as String?
    BuglyPluginLog.d("BuglyPlugin setAppPackage:$appPackage")
    CrashReport.setAppPackage(context, appPackage)
  }

  private fun onCallSetAppVersion(arguments: Map<String, Any>, result: Result) {
    val appVersion = arguments["appVersion"] as String?
    BuglyPluginLog.d("BuglyPlugin setAppVersion:$appVersion")
    CrashReport.setAppVersion(context, appVersion)
  }

  private fun onCallSetUserSceneTag(arguments: Map<String, Any>, result: Result) {
    // A missing tag becomes 0 when it is passed to the SDK.
    val userSceneTag = arguments["userSceneTag"] as Int?
    BuglyPluginLog.d("BuglyPlugin setUserSceneTag:$userSceneTag")
    CrashReport.setUserSceneTag(context, userSceneTag ?: 0)
  }

  private fun onCallSetUserId(arguments: Map<String, Any>, result: Result) {
    // Non-null cast, so a missing or null userId throws here instead of reaching the SDK.
    val userId = arguments["userId"] as String
    BuglyPluginLog.d("BuglyPlugin setUserId:$userId")
    CrashReport.setUserId(context, userId)
  }

  private fun onCallPutUserData(arguments: Map<String, Any>, result: Result) {
    val userKey = arguments["userKey"] as String?
    val userValue = arguments["userValue"] as String?
    BuglyPluginLog.d("BuglyPlugin putUserData:$userKey:$userValue")
    CrashReport.putUserData(context, userKey, userValue)
  }

  private fun onCallLogv(arguments: Map<String, Any>, result: Result) {
    // The Bugly log calls bypass BuglyPluginLog, so they run whatever isDebug was set to.
    BuglyLog.v(arguments["tag"] as String?, arguments["msg"] as String?)
  }

  private fun onCallLogd(arguments: Map<String, Any>, result: Result) {
    BuglyLog.d(arguments["tag"] as String?, arguments["msg"] as String?)
  }

  private fun onCallLogi(arguments: Map<String, Any>, result: Result) {
    BuglyLog.i(arguments["tag"] as String?, arguments["msg"] as String?)
  }

  private fun onCallLogw(arguments: Map<String, Any>, result: Result) {
    BuglyLog.w(arguments["tag"] as String?, arguments["msg"] as String?)
  }

  private fun onCallLoge(arguments: Map<String, Any>, result: Result) {
    // Unlike the other levels, tag is cast as non-null, so an error log without a tag throws.
    val tag = arguments["tag"] as String
    BuglyLog.e(tag, arguments["msg"] as String?)
  }

  private fun onCallSetIsDevelopmentDevice(arguments: Map<String, Any>, result: Result) {
    // An absent flag clears development-device mode rather than leaving it unchanged.
    val isDevelopmentDevice = arguments["isDevelopmentDevice"] as Boolean? ?: false
    BuglyPluginLog.d("BuglyPlugin setIsDevelopmentDevice:$isDevelopmentDevice")
    CrashReport.setIsDevelopmentDevice(context, isDevelopmentDevice)
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
    // Only the handler is cleared; context and channel keep their last values.
    channel.setMethodCallHandler(null)
  }

  /**
   * Returns the first line of the process's cmdline file, trimmed, or null when the file cannot be
   * read or is empty.
   */
  private fun getProcessName(pid: Int): String? {
    var reader: BufferedReader? = null
    try {
      reader = BufferedReader(FileReader("/proc/$pid/cmdline"))
      var processName = reader.readLine()
      if (!TextUtils.isEmpty(processName)) {
        processName = processName.trim { it <= ' ' }
      }
      // An empty line is returned as it is, not as null, so it counts as a process other than the
      // package.
      return processName
    } catch (throwable: Throwable) {
      // Any failure is printed and control falls through to return null.
      throwable.printStackTrace()
    } finally {
      try {
        // reader stays null if opening the file failed, so close is skipped in that case.
        reader?.close()
      } catch (exception: IOException) {
        exception.printStackTrace()
      }
    }
    return null
  }
}

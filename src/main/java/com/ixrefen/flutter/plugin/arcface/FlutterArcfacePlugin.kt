/*
 * Bridges a Flutter method channel to an on-device face engine: Dart calls arrive in onMethodCall,
 * which dispatches to a support check, an online activation run on a worker thread, or the launch
 * of a detection activity for feature extraction or face comparison. The two launch paths store
 * the channel reply in resultHolder and start DetectActivity for a result under their own request
 * code. onActivityResult later maps that request code and the activity's result code to a reply
 * map with status, feature, image, msg and, for comparison, similar. The engine attach must run
 * first, since it sets the lateinit context, handler and channel, and an activity binding must be
 * present for the launch paths to work.
 */
package com.ixrefen.flutter.plugin.arcface

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.util.Log

import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.enums.DetectFaceOrientPriority
import com.arcsoft.face.enums.DetectMode

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * 人脸 Flutter 插件
 */
class FlutterArcfacePlugin : FlutterPlugin,
    ActivityAware,
    PluginRegistry.ActivityResultListener,
    MethodChannel.MethodCallHandler {
    /**
     * Application context from the engine binding; it is used to start the face engine and to
     * reach the main looper, so it does not depend on any single activity.
     */
    private lateinit var appContext: Context

    //主线程
    private lateinit var mainHandler: Handler

    //频道
    private lateinit var methodChannel: MethodChannel

    //当前页面
    private var activity: Activity? = null

    //当前调用的结果回调
    private var resultHolder: MethodChannel.Result? = null

    /**
     * The two request codes tag activity launches, so onActivityResult can tell an extraction
     * result from a comparison result and pass over codes it did not issue.
     */
    companion object {

        //频道名称
        private const val METHOD_CHANNEL_NAME = "flutter_arcface"

        //日志标记
        private const val TAG = "FlutterArcface"

        //请求特征
        private const val ACTION_REQUEST_EXTRACT = 1001

        //人脸比对
        private const val ACTION_REQUEST_RECOGNIZE = 1002
    }

    /**
     * Sets every lateinit field; the handler is registered last, so no channel call can reach this
     * instance before the context, handler and channel exist.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        mainHandler = Handler(appContext.mainLooper)
        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL_NAME)
        methodChannel.setMethodCallHandler(this)
    }

    /**
     * Only unhooks the handler, so no further calls reach this instance; the stored activity and
     * reply handle are left as they are.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
    }

    /**
     * Registers this instance as a result listener, so results of the detect activity launched
     * from this activity come back to onActivityResult.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
        binding.addActivityResultListener(this)
    }

    /**
     * While the activity is being recreated, extract and recognize see a null activity and reply
     * that the page cannot be opened.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        this.activity = null
    }

    /**
     * The recreated activity comes with a new binding, so the listener is registered again.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        this.activity = null
    }

    /**
     * 回调数据
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Only the two request codes started by this plugin are handled; any other code returns
        // false so other listeners can claim it.
        when (requestCode) {
            ACTION_REQUEST_EXTRACT -> {
                try {
                    // RESULT_OK (-1) carries the extras, RESULT_CANCELED (0) means the user left
                    // the page, and RESULT_FIRST_USER (1) carries an error extra; a page finishing
                    // with code 2, for example, falls to the else branch.
                    when (resultCode) {
                        Activity.RESULT_OK -> {
                            // data!! throws if the page finished without an Intent; the exception
                            // is caught below, logged, and turned into the generic failure reply.
                            val feature = data!!.getStringExtra("feature")
                            val image = data.getStringExtra("image")
                            resultHolder?.success(
                                mapOf(
                                    "status" to true,
                                    "feature" to feature,
                                    "image" to image,
                                    "msg" to "人脸特征已提取"
                                )
                            )
                        }
                        Activity.RESULT_CANCELED -> {
                            resultHolder?.success(
                                mapOf(
                                    "status" to false,
                                    "feature" to null,
                                    "image" to null,
                                    "msg" to "用户已取消操作"
                                )
                            )
                        }
                        Activity.RESULT_FIRST_USER -> {
                            val error = data!!.getStringExtra("error")
                            resultHolder?.success(
                                mapOf(
                                    "status" to false,
                                    "feature" to null,
                                    "image" to null,
                                    "msg" to error
                                )
                            )
                        }
                        else -> {
                            resultHolder?.success(
                                mapOf(
                                    "status" to false,
                                    "feature" to null,
                                    "image" to null,
                                    "msg" to "无效的错误码"
                                )
                            )
                        }
                    }
                    // Returning true marks this request code as consumed by this listener.
                    return true
                } catch (e: Exception) {
                    Log.e(TAG, "onActivityResult", e)
                }
                // Reached only after an exception inside the try, so the Dart side still gets a
                // failure map when reading the extras fails.
                resultHolder?.success(
                    mapOf(
                        "status" to false,
                        "feature" to null,
                        "similar" to 0f,
                        "image" to null,
                        "msg" to "人脸识别异常"
                    )
                )
                return false
            }
            ACTION_REQUEST_RECOGNIZE -> {
                try {
                    when (resultCode) {
                        Activity.RESULT_OK -> {
                            // A missing similar extra reads as 0f, the same value the failure
                            // replies send.
                            val similar = data!!.getFloatExtra("similar", 0f)
                            val feature = data.getStringExtra("feature")
                            val image = data.getStringExtra("image")
                            resultHolder?.success(
                                mapOf(
                                    "status" to true,
                                    "feature" to feature,
                                    "similar" to similar,
                                    "image" to image,
                                    "msg" to "人脸比对成功"
                                )
                            )
                        }
                        Activity.RESULT_CANCELED -> {
                            resultHolder?.success(
                                mapOf(
                                    "status" to false,
                                    "feature" to null,
                                    "similar" to 0f,
                                    "image" to null,
                                    "msg" to "用户已取消操作"
                                )
                            )
                        }
                        Activity.RESULT_FIRST_USER -> {
                            // The message is whatever the page put in the error extra;
                            // getStringExtra gives null when that extra is absent, so msg can be
                            // null.
                            val error = data!!.getStringExtra("error")
                            resultHolder?.success(
                                mapOf(
                                    "status" to false,
                                    "feature" to null,
                                    "similar" to 0f,
                                    "image" to null,
                                    "msg" to error
                                )
                            )
                        }
                        else -> {
                            resultHolder?.success(
                                mapOf(
                                    "status" to false,
                                    "feature" to null,
                                    "similar" to 0f,
                                    "image" to null,
                                    "msg" to "无效的错误码"
                                )
                            )
                        }
                    }
                    return true
                } catch (e: Exception) {
                    Log.e(TAG, "onActivityResult", e)
                }
                resultHolder?.success(
                    mapOf(
                        "status" to false,
                        "feature" to null,
                        "similar" to 0f,
                        "image" to null,
                        "msg" to "人脸识别异常"
                    )
                )
                return false
            }
            else -> {
                return false
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every method, isSupport included, needs a map argument; a null or non-map argument makes
        // this cast throw before dispatch.
        val arguments = call.arguments as HashMap<String, Any>
        when (call.method) {
            "isSupport" -> onCallIsSupport(arguments, result)
            "active" -> onCallActive(arguments, result)
            // Only the calls that open the detect page keep their reply handle for its result.
            "extract" -> {
                // A later extract or recognize call overwrites this handle, so onActivityResult
                // answers the most recent of them.
                resultHolder = result
                onCallExtract(arguments, result)
            }
            "recognize" -> {
                resultHolder = result
                onCallRecognize(arguments, result)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * 调用服务检测方法
     */
    private fun onCallIsSupport(arguments: Map<String, Any>, result: MethodChannel.Result) {
        // Support depends only on the OS level: true up to and including the Vanilla Ice Cream API
        // level, false above it; the arguments are not read.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            result.success(true)
        } else {
            result.success(false)
        }
    }

    /**
     * 调用激活方法，在线激活
     */
    private fun onCallActive(arguments: Map<String, Any>, result: MethodChannel.Result) {
        // Both keys must hold strings; a missing key makes the cast throw on the calling thread
        // before the worker starts.
        val androidAppId = arguments["androidAppId"] as String
        val androidKey = arguments["androidKey"] as String

        // 开辟子线程不能在主线程执行耗时方法
        val thread = Thread {
            // 激活引擎
            val code: Int
            val faceEngine = FaceEngine()
            // A successful init means the engine is already activated on this device, so the
            // online activation request is skipped.
            val detectCode = faceEngine.init(
                appContext,
                DetectMode.ASF_DETECT_MODE_VIDEO,
                DetectFaceOrientPriority.ASF_OP_ALL_OUT,
                16,
                5,
                FaceEngine.ASF_FACE_RECOGNITION or FaceEngine.ASF_FACE_DETECT or FaceEngine.ASF_LIVENESS
            )
            if (detectCode == ErrorInfo.MOK) {
                code = ErrorInfo.MOK
            } else {
                // Online activation runs only when init failed, and its code then decides the
                // reply.
                code = FaceEngine.activeOnline(
                    appContext,
                    androidAppId,
                    androidKey
                )
            }

            // 激活状态回调
            if ((code == ErrorInfo.MOK) || (code == ErrorInfo.MERR_ASF_ALREADY_ACTIVATED)) {
                // The engine created for the init check is released on the success path before
                // replying.
                faceEngine.unInit()
                // 回到主线程
                mainHandler.post {
                    // Posted through mainHandler because the channel reply must go out on the
                    // platform thread, not on this worker.
                    result.success(
                        mapOf(
                            "status" to true,
                            "errorCode" to 0,
                            "msg" to "人脸识别服务激活成功"
                        )
                    )
                }
            } else {
                // 回到主线程
                mainHandler.post {
                    // The failure reply keeps the raw engine code together with the text
                    // ErrorDefine gives for it.
                    result.success(
                        mapOf(
                            "status" to false,
                            "errorCode" to code,
                            "msg" to ErrorDefine.getErrorMsg(code)
                        )
                    )
                }
            }
        }
        // 启动子线程
        thread.start()
    }

    /**
     * 调用提取特征方法
     */
    private fun onCallExtract(arguments: Map<String, Any>, result: MethodChannel.Result) {
        val useBackCamera = arguments["useBackCamera"] as Boolean
        val capturePicture = arguments["capturePicture"] as Boolean
        // Dart numbers may arrive as Double or Integer, so thresholds and the timeout go through
        // Number; the Int casts need values that fit in 32 bits, as larger Dart ints arrive as
        // Long.
        val livenessThreshold = (arguments["livenessThreshold"] as Number).toFloat()
        val enableAction = arguments["enableAction"] as Boolean
        val actionTimeout = (arguments["actionTimeout"] as Number).toLong()
        val actionNum = arguments["actionNum"] as Int
        val blinkWindowSize = arguments["blinkWindowSize"] as Int
        val shakeWindowSize = arguments["shakeWindowSize"] as Int
        val nodWindowSize = arguments["nodWindowSize"] as Int
        // Only errors from here on are caught; a bad argument above throws out of onMethodCall
        // without the failure map.
        try {
            if (activity == null) {
                // Thrown inside the try so a missing activity ends in the same page-cannot-open
                // reply as a failed launch.
                throw NullPointerException("Activity为空")
            }
            val featureIntent = DetectActivity.extract(
                activity!!,
                useBackCamera,
                capturePicture,
                livenessThreshold,
                enableAction,
                actionTimeout,
                actionNum,
                blinkWindowSize,
                shakeWindowSize,
                nodWindowSize
            )
            // No reply is sent here; the stored resultHolder is answered later in onActivityResult
            // under ACTION_REQUEST_EXTRACT.
            activity!!.startActivityForResult(
                featureIntent,
                ACTION_REQUEST_EXTRACT
            )
        } catch (e: Exception) {
            Log.e(TAG, "人脸特征提取打开异常", e)
            // Replies through result directly, because the launch failed and no activity result
            // will follow.
            result.success(
                mapOf(
                    "status" to false,
                    "feature" to null,
                    "image" to null,
                    "msg" to "无法打开页面"
                )
            )
        }
    }

    /**
     * 调用人脸比对方法
     */
    private fun onCallRecognize(arguments: Map<String, Any>, result: MethodChannel.Result) {
        // srcFeature is passed on unchanged to DetectActivity.recognize together with
        // similarThreshold.
        val srcFeature = arguments["srcFeature"] as String
        val useBackCamera = arguments["useBackCamera"] as Boolean
        val capturePicture = arguments["capturePicture"] as Boolean
        val similarThreshold = (arguments["similarThreshold"] as Number).toFloat()
        val livenessThreshold = (arguments["livenessThreshold"] as Number).toFloat()
        val enableAction = arguments["enableAction"] as Boolean
        val actionTimeout = (arguments["actionTimeout"] as Number).toLong()
        val actionNum = arguments["actionNum"] as Int
        val blinkWindowSize = arguments["blinkWindowSize"] as Int
        val shakeWindowSize = arguments["shakeWindowSize"] as Int
        val nodWindowSize = arguments["nodWindowSize"] as Int
        try {
            if (activity == null) {
                throw NullPointerException("Activity为空")
            }
            // The argument order differs from extract: similarThreshold and srcFeature come right
            // after useBackCamera, before capturePicture.
            val featureIntent = DetectActivity.recognize(
                activity!!,
                useBackCamera,
                similarThreshold,
                srcFeature,
                capturePicture,
                livenessThreshold,
                enableAction,
                actionTimeout,
                actionNum,
                blinkWindowSize,
                shakeWindowSize,
                nodWindowSize
            )
            // The reply arrives later in onActivityResult under ACTION_REQUEST_RECOGNIZE, with
            // similar taken from the page's extras.
            activity!!.startActivityForResult(
                featureIntent,
                ACTION_REQUEST_RECOGNIZE
            )
        } catch (e: Exception) {
            Log.e(TAG, "人脸比对打开异常", e)
            // Same keys as the recognize replies in onActivityResult, with similar set to 0f.
            result.success(
                mapOf(
                    "status" to false,
                    "feature" to null,
                    "similar" to 0f,
                    "image" to null,
                    "msg" to "无法打开页面"
                )
            )
        }
    }
}

/*
 * Runs a camera preview, passes every frame to an ArcSoft FaceEngine, and finishes as soon as one
 * frame holds exactly one face that passes the liveness threshold and, when actions are enabled,
 * has completed each queued action in turn. The companion builds the launching Intent, and
 * onCreate reads those extras back: it initialises the engine, opens the camera, registers this
 * activity as the preview callback and, for actions, queues them and arms a timeout on the main
 * handler. onPreviewFrame then runs detection, liveness, pose, feature extraction and the optional
 * comparison, and ends with setResult plus finish, or with fail. onDestroy undoes the handler,
 * camera and engine setup however the page ended.
 */
package com.ixrefen.flutter.plugin.arcface

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.SurfaceView
import android.widget.TextView

import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.FaceInfo
import com.arcsoft.face.FacePose
import com.arcsoft.face.FaceSimilar
import com.arcsoft.face.enums.DetectFaceOrientPriority
import com.arcsoft.face.enums.DetectMode
import com.ixrefen.borderkeeper.R

import java.io.File
import java.io.FileOutputStream

/**
 * 人脸检测页面: captures one live face from the camera preview, optionally after random actions, and
 * returns its feature (extract) or its similarity to a stored feature (recognize).
 */
@Suppress("DEPRECATION")
class DetectActivity : Activity(), Camera.PreviewCallback {

    companion object {
        //摇头、点头的最小角度变化
        private const val SHAKE_DEGREES = 20f
        private const val NOD_DEGREES = 15f

        /**
         * Every option travels as an Intent extra named after its parameter, and onCreate and
         * onPreviewFrame read these keys back with defaults of false, 0, 0f or 1 when absent, so
         * the key strings here must match those reads exactly.
         */
        fun extract(
            context: Context,
            useBackCamera: Boolean,
            capturePicture: Boolean,
            livenessThreshold: Float,
            enableAction: Boolean,
            actionTimeout: Long,
            actionNum: Int,
            blinkWindowSize: Int,
            shakeWindowSize: Int,
            nodWindowSize: Int
        ): Intent = Intent(context, DetectActivity::class.java)
            .putExtra("useBackCamera", useBackCamera)
            .putExtra("capturePicture", capturePicture)
            .putExtra("livenessThreshold", livenessThreshold)
            .putExtra("enableAction", enableAction)
            .putExtra("actionTimeout", actionTimeout)
            .putExtra("actionNum", actionNum)
            .putExtra("blinkWindowSize", blinkWindowSize)
            .putExtra("shakeWindowSize", shakeWindowSize)
            .putExtra("nodWindowSize", nodWindowSize)

        /**
         * Adds the comparison inputs on top of extract's extras. The presence of srcFeature is
         * what makes onPreviewFrame compare, and an extract Intent never carries it.
         */
        fun recognize(
            context: Context,
            useBackCamera: Boolean,
            similarThreshold: Float,
            srcFeature: String,
            capturePicture: Boolean,
            livenessThreshold: Float,
            enableAction: Boolean,
            actionTimeout: Long,
            actionNum: Int,
            blinkWindowSize: Int,
            shakeWindowSize: Int,
            nodWindowSize: Int
        ): Intent = extract(
            context, useBackCamera, capturePicture, livenessThreshold, enableAction, actionTimeout,
            actionNum, blinkWindowSize, shakeWindowSize, nodWindowSize
        ).putExtra("similarThreshold", similarThreshold).putExtra("srcFeature", srcFeature)
    }

    /**
     * 动作: each is judged over the last frames of its own window size.
     */
    private enum class Action(val prompt: Int, val windowSize: String) {
        BLINK(R.string.action_blink, "blinkWindowSize") {
            override fun isDone(window: List<FacePose>): Boolean {
                // The drop starts at the first closed frame, so done needs a later open frame:
                // eyesOpen [true, false, false, true] gives closed = 1, drop leaves [false, false,
                // true] and that counts as done, while [true, true, false] leaves only [false] and
                // is not done yet.
                val closed = window.indexOfFirst { !it.eyesOpen }
                return closed >= 0 && window.drop(closed).any { it.eyesOpen }
            }
        },
        SHAKE(R.string.action_shake, "shakeWindowSize") {
            // Judged on the yaw spread across the whole window, not between neighbouring frames:
            // yaws -6, 2, 15 give 15 - (-6) = 21 ≥ 20, done, in whatever order they came.
            override fun isDone(window: List<FacePose>) =
                window.maxOf { it.yaw } - window.minOf { it.yaw } >= SHAKE_DEGREES
        },
        NOD(R.string.action_nod, "nodWindowSize") {
            // Same rule on pitch: pitches 5, -4, 12 give 12 - (-4) = 16 ≥ 15, done.
            override fun isDone(window: List<FacePose>) =
                window.maxOf { it.pitch } - window.minOf { it.pitch } >= NOD_DEGREES
        };

        /**
         * Receives only poses recorded since the current action began, trimmed to that action's
         * own window size.
         */
        abstract fun isDone(window: List<FacePose>): Boolean
    }

    /**
     * Initialised in onCreate and released with unInit in onDestroy; every frame call in
     * onPreviewFrame uses it in between.
     */
    private val faceEngine = FaceEngine()
    /**
     * Carries only the action timeout, so removeCallbacksAndMessages(null) cancels exactly that
     * timer.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays null when onCreate fails before a camera opens, which onDestroy's null check relies
     * on.
     */
    private var camera: Camera? = null
    private lateinit var previewSize: Camera.Size
    private lateinit var prompt: TextView

    //未完成的动作, 及当前动作的姿态窗口
    private val actions = ArrayDeque<Action>()
    private val poses = ArrayList<FacePose>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detect)
        prompt = findViewById<TextView>(R.id.prompt)!!
        // The feature mask turns on detection, recognition, liveness and the 3D angle, matching
        // the detectFaces, extract/compare, getLiveness and getPose calls made per frame.
        val code = faceEngine.init(
            this,
            DetectMode.ASF_DETECT_MODE_VIDEO,
            DetectFaceOrientPriority.ASF_OP_ALL_OUT,
            16,
            2,
            FaceEngine.ASF_FACE_DETECT or FaceEngine.ASF_FACE_RECOGNITION or FaceEngine.ASF_LIVENESS or FaceEngine.ASF_FACE3DANGLE
        )
        if (code != ErrorInfo.MOK) {
            // fail sets the error result and finishes; returning here skips the camera setup
            // entirely, so camera stays null.
            return fail(ErrorDefine.getErrorMsg(code))
        }
        // No camera of the requested facing and an open error both come back as null and end the
        // page the same way.
        val opened = openCamera(intent.getBooleanExtra("useBackCamera", false))
            ?: return fail(getString(R.string.camera_failed))
        camera = opened
        // Read once: the preview size does not change while previewing, and getParameters is
        // costly on every frame.
        previewSize = opened.parameters.previewSize
        opened.setPreviewCallback(this)
        opened.startPreview()
        if (intent.getBooleanExtra("enableAction", false)) {
            // Shuffles all three actions and keeps the first actionNum. take clamps to the list,
            // so 5 gives all three and the default 0 leaves the queue empty.
            actions.addAll(Action.values().toList().shuffled().take(intent.getIntExtra("actionNum", 0)))
            // Shows the first prompt at once instead of waiting for a frame.
            actions.firstOrNull()?.let { show(ViewStatus.DEFAULT, it.prompt) }
            // One timer covers the whole sequence, not each action. onPreviewFrame cancels it only
            // when the last action completes, and onDestroy clears it on every other exit.
            handler.postDelayed({ fail(getString(R.string.action_timeout)) }, intent.getLongExtra("actionTimeout", 0))
        }
    }

    /**
     * Returns the first camera whose facing matches. If opening it or attaching the preview
     * surface throws, the result is null, and no later camera of the same facing is tried.
     */
    private fun openCamera(useBackCamera: Boolean): Camera? {
        val facing = if (useBackCamera) Camera.CameraInfo.CAMERA_FACING_BACK else Camera.CameraInfo.CAMERA_FACING_FRONT
        val info = Camera.CameraInfo()
        for (id in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(id, info)
            if (info.facing == facing) {
                return try {
                    Camera.open(id).apply { setPreviewDisplay(findViewById<SurfaceView>(R.id.preview)!!.holder) }
                } catch (e: Exception) {
                    null
                }
            }
        }
        return null
    }

    /**
     * Each frame either updates the prompt and returns to wait for the next one, or ends the page.
     * The checks run in a fixed order, so a frame with two faces never reaches liveness and a face
     * that is not live never advances an action.
     */
    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // finish does not stop preview callbacks at once; this guard keeps later frames from
        // setting a second result before onDestroy unregisters the callback.
        if (isFinishing) {
            return
        }
        val size = previewSize
        val faces = ArrayList<FaceInfo>()
        faceEngine.detectFaces(data, size.width, size.height, faces)
        // Zero faces and several faces both only warn; the page keeps waiting rather than failing.
        if (faces.size != 1) {
            return show(ViewStatus.WARNING, if (faces.isEmpty()) R.string.face_none else R.string.face_many)
        }
        val face = faces[0]
        if (faceEngine.getLiveness(data, size.width, size.height, face) < intent.getFloatExtra("livenessThreshold", 0f)) {
            return show(ViewStatus.WARNING, R.string.face_not_live)
        }
        // Runs only while actions remain; with none queued the frame goes straight to extraction.
        actions.firstOrNull()?.let { action ->
            poses += faceEngine.getPose(data, size.width, size.height, face)
            // poses holds every pose since the current action began, and only the last windowSize
            // of them are judged. Until that many frames exist, takeLast returns all of them, e.g.
            // window 6 after 4 frames judges those 4.
            if (!action.isDone(poses.takeLast(intent.getIntExtra(action.windowSize, 1)))) {
                return show(ViewStatus.DEFAULT, action.prompt)
            }
            // Completing an action drops it and empties the window, so movement made for one
            // action cannot count toward the next.
            actions.removeFirst()
            poses.clear()
            // Another action remains: its prompt is shown and a later frame must complete it, so
            // each action needs at least one more frame.
            actions.firstOrNull()?.let { return show(ViewStatus.DEFAULT, it.prompt) }
            // Last action done: the timeout is cancelled and this same frame goes on to
            // extraction.
            handler.removeCallbacksAndMessages(null)
        }
        val feature = FaceFeature()
        faceEngine.extractFaceFeature(data, size.width, size.height, face, feature).let {
            if (it != ErrorInfo.MOK) return fail(ErrorDefine.getErrorMsg(it))
        }
        // The feature is Base64 without line breaks; a recognize call passes the same encoding
        // back as srcFeature, which is decoded with the same flag.
        val result = Intent().putExtra("feature", Base64.encodeToString(feature.featureData, Base64.NO_WRAP))
        intent.getStringExtra("srcFeature")?.let { srcFeature ->
            val similar = FaceSimilar()
            // A srcFeature that is not valid Base64 makes decode throw IllegalArgumentException,
            // which is reported like an engine parameter error.
            val code = try {
                faceEngine.compareFaceFeature(FaceFeature(Base64.decode(srcFeature, Base64.NO_WRAP)), feature, similar)
            } catch (e: IllegalArgumentException) {
                ErrorInfo.MERR_INVALID_PARAM
            }
            if (code != ErrorInfo.MOK) return fail(ErrorDefine.getErrorMsg(code))
            // A score below similarThreshold fails with the no-match message; with a threshold of
            // 0.9, a score of 0.85 fails and 1.0 passes.
            if (similar.score < intent.getFloatExtra("similarThreshold", 0f)) return fail(getString(R.string.face_not_match))
            result.putExtra("similar", similar.score)
        }
        if (intent.getBooleanExtra("capturePicture", false)) {
            // The JPEG goes to the cache directory, named by the current time in milliseconds;
            // only its path is returned.
            val file = File(cacheDir, "face_${System.currentTimeMillis()}.jpg")
            // use closes the file even if compression throws; the JPEG covers the full NV21 frame
            // at quality 90.
            FileOutputStream(file).use {
                YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
                    .compressToJpeg(Rect(0, 0, size.width, size.height), 90, it)
            }
            result.putExtra("image", file.absolutePath)
        }
        show(ViewStatus.SUCCESS, R.string.face_success)
        setResult(RESULT_OK, result)
        finish()
    }

    /**
     * Every prompt on the page goes through here; the status picks the colour and the text is a
     * string resource id.
     */
    private fun show(status: ViewStatus, text: Int) {
        prompt.setText(text)
        prompt.setTextColor(
            getColor(
                when (status) {
                    ViewStatus.DEFAULT -> R.color.prompt_default
                    ViewStatus.WARNING -> R.color.prompt_warning
                    ViewStatus.SUCCESS -> R.color.prompt_success
                }
            )
        )
    }

    /**
     * Failures use RESULT_FIRST_USER with an error extra, which keeps them apart from RESULT_OK
     * successes and from the RESULT_CANCELED that a back press leaves.
     */
    private fun fail(error: String) {
        setResult(RESULT_FIRST_USER, Intent().putExtra("error", error))
        finish()
    }

    /**
     * Runs on every exit, including a failed onCreate. The timeout is cleared so it cannot call
     * fail after destruction. The preview callback is removed before stopPreview and release so
     * that no frame reaches a released camera. unInit comes last because frames use the engine.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        faceEngine.unInit()
        super.onDestroy()
    }
}

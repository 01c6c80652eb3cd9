/*
 * Exercises the arcface channel end to end. Dart calls start DetectActivity, synthetic NV21 frames
 * are pushed through the Robolectric camera shadow, and the reply map the plugin builds from the
 * page's result is checked. Engine activation is toggled per test through
 * FaceEngine.setActivatedForTest. Each test that feeds frames first registers a front camera, so
 * openCamera finds one.
 */
package com.ixrefen.flutter.plugin.arcface

import android.app.Activity
import android.hardware.Camera
import android.widget.TextView
import com.arcsoft.face.FaceEngine
import com.ixrefen.borderkeeper.Dart
import com.ixrefen.borderkeeper.R
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import java.io.File

private const val WIDTH = 640
private const val HEIGHT = 480

@RunWith(RobolectricTestRunner::class)
class FlutterArcfacePluginTest {
    private val dart = Dart.start()
    /**
     * Base extras for every call; tests override single entries with +, where the right-hand map
     * wins.
     */
    private val options = hashMapOf<String, Any>(
        "useBackCamera" to false, "capturePicture" to false, "livenessThreshold" to 0.5, "enableAction" to false,
        "actionTimeout" to 5000, "actionNum" to 0, "blinkWindowSize" to 6, "shakeWindowSize" to 6, "nodWindowSize" to 6
    )

    private fun call(method: String, arguments: Map<String, Any>) = dart.call("flutter_arcface", method, HashMap(arguments))

    /**
     * Locks the engine after each test, so activation in one test does not carry into the next.
     */
    @After
    fun lockEngine() = FaceEngine.setActivatedForTest(false)

    @Test
    fun activationIsRefusedAndFaceJobsEndAtTheLicence() {
        assertEquals(true, call("isSupport", emptyMap()).value)
        assertEquals(
            mapOf("status" to false, "errorCode" to 28673, "msg" to "无效的AppId"),
            call("active", mapOf("androidAppId" to "app", "androidKey" to "key")).value
        )
        // With the engine not activated, extract still launches DetectActivity, and its failed
        // init comes back as the reply's msg, with feature and image null.
        val extract = call("extract", options).value as Map<*, *>
        assertEquals(DetectActivity::class.java.name, dart.started.last().component!!.className)
        assertEquals(mapOf("status" to false, "feature" to null, "image" to null, "msg" to "SDK未激活"), extract)
        // recognize takes the same path; only status and msg are compared.
        val recognize = call("recognize", options + mapOf("srcFeature" to "AAAA", "similarThreshold" to 0.8)).value as Map<*, *>
        assertEquals(false, recognize["status"])
        assertEquals("SDK未激活", recognize["msg"])
    }

    @Test
    fun extractWithoutAnActivityCannotOpenThePage() {
        // A second engine has plugins registered but no activity attached, so extract has nothing
        // to start the page from.
        val engine = FlutterEngine(dart.activity.application)
        GeneratedPluginRegistrant.registerWith(engine)
        val reply = Dart.Reply()
        engine.dartExecutor.invokeMethod("flutter_arcface", "extract", options, reply)
        assertEquals("无法打开页面", (reply.value as Map<*, *>)["msg"])
    }

    @Test
    fun resultsWithOtherCodesOrNoDataAnswerFailures() {
        val reply = call("extract", options)
        // A call made while the page is open keeps its own reply; the page's result still answers extract.
        assertEquals(true, call("isSupport", emptyMap()).value)
        val engine = dart.activity.flutterEngine
        // Results are delivered straight to the engine. 5 is neither RESULT_OK nor the
        // RESULT_FIRST_USER the page sets, RESULT_OK with null data has no feature, and
        // RESULT_CANCELED is the back-press case. No listener claims request code 7.
        assertTrue(engine.onActivityResult(1001, 5, null))
        assertEquals("无效的错误码", (reply.value as Map<*, *>)["msg"])
        assertFalse(engine.onActivityResult(1002, Activity.RESULT_OK, null))
        assertEquals("人脸识别异常", (reply.value as Map<*, *>)["msg"])
        assertTrue(engine.onActivityResult(1002, Activity.RESULT_CANCELED, null))
        assertEquals(mapOf("status" to false, "feature" to null, "similar" to 0f, "image" to null, "msg" to "用户已取消操作"), reply.value)
        assertFalse(engine.onActivityResult(7, Activity.RESULT_OK, null))
    }

    @Test
    fun aLiveFaceIsExtractedAndRecognized() {
        openEngineAndCamera()
        val extract = call("extract", options + mapOf("capturePicture" to true))
        // A flat face without an eye band fails liveness, and two separate faces warn. Neither
        // ends the call, so extract has no reply yet.
        feed(frame(eyesOpen = false) { _, _ -> 200 })
        assertEquals(R.string.face_not_live, prompt())
        feed(frame(0 to 0, 4 to 4))
        assertEquals(R.string.face_many, prompt())
        assertNull(extract.kind)
        // The default frame passes every check, so this single frame extracts, writes the JPEG and
        // answers.
        feed(frame())
        val extracted = extract.value as Map<*, *>
        assertEquals(true, extracted["status"])
        assertTrue(File(extracted["image"] as String).exists())
        val feature = extracted["feature"] as String

        val recognizeOptions = options + mapOf("srcFeature" to feature, "similarThreshold" to 0.9)
        // The feature from the same default frame is compared with itself, so it scores 1 and
        // clears 0.9.
        val same = call("recognize", recognizeOptions)
        feed(frame())
        assertEquals(true, (same.value as Map<*, *>)["status"])
        assertEquals(1f, (same.value as Map<*, *>)["similar"])
        val other = call("recognize", recognizeOptions)
        // A different texture on the same face scores under 0.9; the failed reply carries similar
        // 0f and feature null.
        feed(frame { x, y -> if (x < 120) (if ((x + y) % 2 == 0) 250 else 200) else (if ((x + y) % 2 == 0) 100 else 200) })
        assertEquals(mapOf("status" to false, "feature" to null, "similar" to 0f, "image" to null, "msg" to "人脸比对不一致"), other.value)
    }

    @Test
    fun actionsPassWithinTheirWindowsAndTimeOutOtherwise() {
        openEngineAndCamera()
        val actions = call("extract", options + mapOf("enableAction" to true, "actionNum" to 3))
        // Each cycle opens and closes the eyes and moves the face between columns 1 and 4 and rows
        // 1 and 4. Four passes therefore give every shuffled action, in any order, a window that
        // shows it, and feeding stops once the reply arrives.
        val cycle = listOf(frame(), frame(eyesOpen = false), frame(1 to 2), frame(4 to 2), frame(2 to 1), frame(2 to 4))
        repeat(4) { cycle.forEach { if (actions.kind == null) feed(it) } }
        assertEquals(true, (actions.value as Map<*, *>)["status"])

        val still = call("extract", options + mapOf("enableAction" to true, "actionNum" to 3, "actionTimeout" to 1000))
        // Six unchanging open-eyed frames complete no action, whichever action was drawn first, so
        // no reply comes until the 1000 ms actionTimeout has passed.
        repeat(6) { feed(frame()) }
        assertNull(still.kind)
        dart.pass(1000)
        assertEquals("动作检测超时", (still.value as Map<*, *>)["msg"])

        val cancelled = call("extract", options)
        // A back press ends the page with RESULT_CANCELED, which the reply reports as cancelled by
        // the user.
        dart.forResult.last().second.get().onBackPressed()
        dart.settle()
        assertEquals("用户已取消操作", (cancelled.value as Map<*, *>)["msg"])
    }

    /**
     * Camera 0 faces front, which matches the useBackCamera false default.
     */
    private fun openEngineAndCamera() {
        FaceEngine.setActivatedForTest(true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
    }

    /**
     * The page the latest call started for a result.
     */
    private fun detectActivity() = dart.forResult.last().second.get()

    private fun prompt(): Int {
        val text = detectActivity().findViewById<TextView>(R.id.prompt)!!.text.toString()
        // Maps the shown text back to one of the three warning string ids; first throws for any
        // other prompt, such as an action or success prompt.
        return listOf(R.string.face_not_live, R.string.face_many, R.string.face_none).first { dart.activity.getString(it) == text }
    }

    private fun feed(frame: ByteArray) {
        // Reads the page's private camera field by reflection to reach the shadow that fires the
        // preview callback, then calls dart.settle.
        val camera = DetectActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(detectActivity())
        shadowOf(camera as Camera).invokePreviewCallback(frame)
        dart.settle()
    }

    /**
     * An NV21 frame on a dark ground with a bright 3 x 3 cell face at each (column, row) of the 8 x 8 grid;
     * open eyes are a dark band in the face's upper third.
     */
    private fun frame(
        vararg faces: Pair<Int, Int> = arrayOf(2 to 2),
        eyesOpen: Boolean = true,
        texture: (Int, Int) -> Int = { x, y -> if ((x + y) % 2 == 0) 250 else 150 }
    ): ByteArray {
        // The Y plane is WIDTH × HEIGHT bytes at luminance 20, followed by interleaved chroma
        // bytes at -128, which is 0x80, the neutral value. 640 × 480 gives 307200 + 153600 =
        // 460800 bytes.
        val frame = ByteArray(WIDTH * HEIGHT * 3 / 2) { if (it < WIDTH * HEIGHT) 20 else -128 }
        for ((column, row) in faces) {
            // Cell (2, 2) puts the face's top-left corner at x 160, y 120. Each face spans 240 ×
            // 180 pixels, three cells each way, so faces at (0, 0) and (4, 4) do not overlap.
            val left = column * WIDTH / 8
            val top = row * HEIGHT / 8
            for (y in top until top + HEIGHT * 3 / 8) {
                for (x in left until left + WIDTH * 3 / 8) {
                    // With open eyes, face rows 20 to 31 are set to 0. Every other face pixel
                    // comes from texture at face-relative coordinates, so the default checkerboard
                    // alternates 250 and 150.
                    frame[y * WIDTH + x] = (if (eyesOpen && y - top in 20 until 32) 0 else texture(x - left, y - top)).toByte()
                }
            }
        }
        return frame
    }
}

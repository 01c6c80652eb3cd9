package com.ixrefen.borderkeeper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Plays the Dart side and the device for the app under Robolectric: it starts MainActivity as Android would,
 * calls methods and listens on the plugins' channels through the engine's messenger, runs the activities that
 * a call starts for a result and hands their results back, grants permissions, gives location fixes and lets
 * time pass.
 */
class Dart(val activity: MainActivity) {
    /** A method call's reply: kind is success, error or notImplemented, or null while none came. */
    class Reply : MethodChannel.Result {
        var kind: String? = null
        var value: Any? = null

        override fun success(result: Any?) = answer("success", result)
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = answer("error", "$errorCode: $errorMessage")
        override fun notImplemented() = answer("notImplemented", null)
        private fun answer(kind: String, value: Any?) {
            this.kind = kind
            this.value = value
        }
    }

    /** Activities started for a result and still open, with the request that started them. */
    val forResult = mutableListOf<Pair<ShadowActivity.IntentForResult, ActivityController<out Activity>>>()

    /** Every activity the app started, in order. */
    val started = mutableListOf<Intent>()

    private val messenger get() = activity.flutterEngine.dartExecutor

    companion object {
        fun start() = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    fun call(channel: String, method: String, arguments: Any? = null, waitMillis: Long = 300): Reply {
        val reply = Reply()
        messenger.invokeMethod(channel, method, arguments, reply)
        val deadline = System.currentTimeMillis() + waitMillis
        settle()
        while (reply.kind == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            settle()
        }
        return reply
    }

    /** Listens on an event channel; each event goes to onEvent. False when nothing handles the channel. */
    fun listen(channel: String, arguments: Any? = null, onEvent: (Any?) -> Unit): Boolean =
        messenger.listen(channel, arguments) { onEvent(it) }

    fun grant(vararg permissions: String) {
        shadowOf(activity.application).grantPermissions(*permissions)
    }

    fun fix(provider: String, latitude: Double, longitude: Double, accuracy: Float, mock: Boolean = false) {
        val location = Location(provider)
        location.latitude = latitude
        location.longitude = longitude
        location.accuracy = accuracy
        location.time = System.currentTimeMillis()
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        location.isMock = mock
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        settle()
    }

    fun pass(millis: Long) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)
        settle()
    }

    /** Runs what is due on the main thread, opens the activities started since, and returns finished ones' results. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadow = shadowOf(activity)
        while (true) {
            val request = shadow.nextStartedActivityForResult ?: break
            started += request.intent
            val component = request.intent.component
            if (request.requestCode >= 0 && component != null) {
                @Suppress("UNCHECKED_CAST")
                val target = Class.forName(component.className) as Class<out Activity>
                forResult += request to Robolectric.buildActivity(target, request.intent).setup()
            }
        }
        forResult.filter { it.second.get().isFinishing }.forEach { (request, controller) ->
            forResult.removeIf { it.second == controller }
            val target = shadowOf(controller.get())
            shadow.receiveResult(request.intent, target.resultCode, target.resultIntent)
            controller.pause().stop().destroy()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

package ir.sylalor.gapido

import android.content.pm.PackageManager
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

/**
 * The start: the host builds MainActivity on a device with picture in picture, and this plays the
 * Dart side of the meeting over the channel, printing each reply and each call that reaches Dart.
 * It asserts nothing; run it with `mvn -B test -Dtest=MeetingPipExample`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPipActivity::class])
class MeetingPipExample {
    @Test
    fun meeting() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

        fun dart(method: String, arguments: Any? = null) {
            val reply = messenger.sendFromDart(MeetingPip.CHANNEL, method, arguments)
            println("Dart -> $method: " + if (reply === BinaryMessenger.NOT_IMPLEMENTED) "not implemented" else reply)
        }

        dart("isSupported")
        dart(
            "configure",
            mapOf(
                "aspectWidth" to 16, "aspectHeight" to 9, "standBy" to true, "micOn" to true, "cameraOn" to false,
                "muteLabel" to "Mute", "cameraOnLabel" to "Camera on", "leaveLabel" to "Leave",
            ),
        )
        dart("enter")

        // A tap on the window's mic control.
        val actions = Shadow.extract<ShadowPipActivity>(activity).params!!.actions
        println("Window shows: " + actions.map { it.title })
        actions.first().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()

        for ((channel, call) in messenger.toDart) println("$channel -> Dart: ${call.method} ${call.arguments}")
    }
}

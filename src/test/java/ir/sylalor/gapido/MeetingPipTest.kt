/*
 * Drives MainActivity under Robolectric, with ShadowPipActivity playing the system window, and
 * plays the Dart side by sending calls on MeetingPip.CHANNEL through the engine's messenger. Each
 * test checks one behavior: the replies to isSupported, configure, enter and close, the params and
 * actions the window receives, and the calls that reach Dart from control taps, new intents and
 * mode changes. Calls sent to Dart are read back from the messenger's toDart list, in order.
 */
package ir.sylalor.gapido

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Looper
import android.util.Rational
import androidx.core.app.ActivityCompat
import io.flutter.plugin.common.BinaryMessenger.Companion.NOT_IMPLEMENTED
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPipActivity::class])
class MeetingPipTest {
    /**
     * A var so a test can swap in a fresh activity; the getters below read through it and follow
     * the swap.
     */
    private var controller = start()
    private val activity get() = controller.get()
    private val window get() = Shadow.extract<ShadowPipActivity>(activity)
    private val messenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger
    private val actions get() = window.params!!.actions

    private fun start(supported: Boolean = true): ActivityController<MainActivity> {
        // The feature is set on the shared application before building, so the new activity sees
        // it; setup() runs the activity through create, start and resume.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, supported)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Returns the handler's success value, or NOT_IMPLEMENTED when no handler exists or the method
     * is unknown.
     */
    private fun call(method: String, arguments: Any? = null) = messenger.sendFromDart(MeetingPip.CHANNEL, method, arguments)

    private fun configure(vararg values: Pair<String, Any?>) = call("configure", mapOf(*values))

    private fun toDart() = messenger.toDart.map { (_, call) -> call.method to call.arguments }

    /**
     * Reads the "control" extra of the intent saved behind each action's PendingIntent.
     */
    private fun controls() = actions.map { shadowOf(it.actionIntent).savedIntent.getStringExtra("control") }

    private fun tap(index: Int) {
        actions[index].actionIntent.send()
        // A sent broadcast is delivered only once the main looper runs, so idle() flushes it
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun isSupportedFollowsTheFeature() {
        assertEquals(true, call("isSupported"))
        controller = start(supported = false)
        assertEquals(false, call("isSupported"))
    }

    @Test
    fun configureSetsParams() {
        val labels = mapOf("muteLabel" to "Mute", "cameraOnLabel" to "Camera on", "leaveLabel" to "Leave")
        // A null reply is a success that carries no value.
        assertNull(call("configure", labels + mapOf("aspectWidth" to 16, "aspectHeight" to 9, "standBy" to true, "micOn" to true)))
        val params = window.params!!
        assertEquals(Rational(16, 9), params.aspectRatio)
        assertEquals(listOf("Mute", "Camera on", "Leave"), actions.map { it.title })
        val icons = listOf(R.drawable.meeting_pip_mic, R.drawable.meeting_pip_camera_off, R.drawable.meeting_pip_leave)
        assertEquals(icons, actions.map { it.icon.resId })
        // Each action's request code is its index in the list.
        assertEquals(listOf(0, 1, 2), actions.map { shadowOf(it.actionIntent).requestCode })
        assertTrue(params.isAutoEnterEnabled)
        assertFalse(params.isSeamlessResizeEnabled)
    }

    @Test
    fun missingOrLooseValuesFallBack() {
        // A string "true" for a boolean and a number for a label are not accepted, so the results
        // match defaults: 3:4 aspect, auto-enter off, the camera-off icon and empty titles.
        configure("standBy" to "true", "cameraOn" to "true", "cameraOnLabel" to 5)
        assertEquals(Rational(3, 4), window.params!!.aspectRatio)
        assertFalse(window.params!!.isAutoEnterEnabled)
        assertEquals(R.drawable.meeting_pip_camera_off, actions[1].icon.resId)
        assertEquals(listOf("", "", ""), actions.map { it.title })
        // Zero sides fall back to 3:4 as well.
        configure("aspectWidth" to 0, "aspectHeight" to 0)
        assertEquals(Rational(3, 4), window.params!!.aspectRatio)
    }

    @Test
    fun actionsDropUnusableControlsAndKeepLeaveWhenShort() {
        configure("canUseMic" to false)
        assertEquals(listOf("camera", "leave"), controls())
        configure("canUseCamera" to false)
        assertEquals(listOf(R.drawable.meeting_pip_mic_off, R.drawable.meeting_pip_leave), actions.map { it.icon.resId })
        // With room for only two actions and all controls usable, camera is dropped and leave is
        // kept.
        window.maxActions = 2
        configure()
        assertEquals(listOf("mic", "leave"), controls())
    }

    @Test
    fun enterEntersNowWithGivenOrKeptConfig() {
        configure("aspectWidth" to 16, "aspectHeight" to 9)
        assertEquals(true, call("enter"))
        assertTrue(activity.isInPictureInPictureMode)
        assertEquals(Rational(16, 9), window.params!!.aspectRatio)
        // Arguments given to enter replace the configured aspect; without them, the last configure
        // applies.
        assertEquals(true, call("enter", mapOf("aspectWidth" to 1, "aspectHeight" to 1)))
        assertEquals(Rational(1, 1), window.params!!.aspectRatio)
    }

    @Test
    fun enterRepliesFalseWhenRefusedOrUnsupported() {
        // Refusal makes the shadow throw, and the reply is false rather than an error.
        window.refuse = true
        assertEquals(false, call("enter"))
        controller = start(supported = false)
        assertNull(configure())
        assertEquals(false, call("enter"))
        // Without the feature, even configure sets no params.
        assertNull(window.params)
    }

    @Test
    fun closeMovesTaskBackOnlyInPip() {
        // Outside picture in picture, close replies but leaves the task in place.
        assertNull(call("close"))
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        call("enter")
        assertNull(call("close"))
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        assertEquals(NOT_IMPLEMENTED, call("resize"))
    }

    @Test
    fun controlTapsReachDart() {
        configure()
        (0..2).forEach(::tap)
        // A broadcast without the "control" extra sends nothing, so only the three taps reach
        // Dart.
        activity.sendBroadcast(Intent(shadowOf(actions[0].actionIntent).savedIntent).apply { removeExtra("control") })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("mic", "camera", "leave").map { "control" to it }, toDart())
    }

    @Test
    fun leaveAsksBringsActivityBackWithPrompt() {
        // With leaveAsks, leave becomes an activity PendingIntent with request code 3 instead of a
        // broadcast.
        configure("leaveAsks" to true)
        val leave = shadowOf(actions[2].actionIntent)
        assertTrue(leave.isActivity)
        assertEquals(3, leave.requestCode)
        tap(2)
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // Delivering the intent that leave started sends leavePrompt; an unrelated ACTION_VIEW
        // intent sends nothing.
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        assertEquals(listOf("control" to "leavePrompt"), toDart())
    }

    @Test
    fun leavingWhileStandingByAutoEntersFromAndroid12() {
        configure("standBy" to true)
        assertTrue(window.params!!.isAutoEnterEnabled)
        controller.userLeaving()
        // Leaving does not call enter itself; entry is left to the auto-enter flag in params.
        assertFalse(activity.isInPictureInPictureMode)
    }

    @Test
    fun launchesSwitchAutoEnterOffUntilResumed() {
        // A launch made before standBy is configured does not hold auto-enter off later.
        activity.startActivity(Intent(Intent.ACTION_VIEW))
        configure("standBy" to true)
        assertTrue(window.params!!.isAutoEnterEnabled)
        activity.startActivity(Intent(Intent.ACTION_VIEW))
        assertFalse(window.params!!.isAutoEnterEnabled)
        // Resuming turns auto-enter back on.
        controller.pause().resume()
        assertTrue(window.params!!.isAutoEnterEnabled)
        // A permission request counts as a launch too.
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), 1)
        assertFalse(window.params!!.isAutoEnterEnabled)
    }

    @Test
    fun modeChangesReachDart() {
        call("enter")
        activity.onPictureInPictureModeChanged(true, Configuration())
        activity.onPictureInPictureModeChanged(false, Configuration())
        // Stopping before the last change makes it report dismissed as true.
        controller.pause().stop()
        activity.onPictureInPictureModeChanged(false, Configuration())
        val changes = listOf(true to false, false to false, false to true).map { (inPip, dismissed) ->
            "changed" to mapOf("inPip" to inPip, "dismissed" to dismissed)
        }
        assertEquals(changes, toDart())
    }

    @Test
    fun disposeStopsAnsweringAndKeepsNewerDelegate() {
        configure()
        val mic = actions[0].actionIntent
        // A second activity with its own engine, whose permission delegate is registered after the
        // first.
        val newer = start()
        controller.pause().stop().destroy()
        assertEquals(NOT_IMPLEMENTED, call("isSupported"))
        mic.send()
        shadowOf(Looper.getMainLooper()).idle()
        // After destroy, the old channel goes unanswered and a tap on the old window's control
        // sends nothing.
        assertEquals(emptyList<Any>(), toDart())
        // Destroying the older activity leaves the newer delegate in place.
        assertNotNull(ActivityCompat.getPermissionCompatDelegate())
        // A second dispose of the old activity must not stop the newer one from clearing its
        // delegate later.
        activity.cleanUpFlutterEngine(activity.flutterEngine!!)
        newer.pause().stop().destroy()
        assertNull(ActivityCompat.getPermissionCompatDelegate())
    }
}

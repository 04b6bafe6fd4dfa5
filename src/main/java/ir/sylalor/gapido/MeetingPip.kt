package ir.sylalor.gapido

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Log
import android.util.Rational
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Android system picture in picture for video meetings.
 *
 * Configured from Dart over [CHANNEL]: the aspect ratio, whether the activity stands by to enter
 * picture in picture on its own, and the microphone, camera and leave controls shown as remote actions
 * in the window. Taps on those controls and mode changes are reported back over the same channel.
 *
 * A permission delegate is installed so that permission requests, which launch another activity,
 * are treated like any other launch; [installedDelegate] is remembered so [dispose] only removes it
 * when it is still this instance's.
 */
internal class MeetingPip(
    private val activity: Activity,
    messenger: BinaryMessenger,
) {
    private val channel = MethodChannel(messenger, CHANNEL)
    private val isSupported =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    private val receiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                // Broadcasts without a control are ignored.
                val control = intent.getStringExtra(EXTRA_CONTROL) ?: return
                channel.invokeMethod("control", control)
            }
        }

    private var config: Map<String, Any?> = emptyMap()
    private var launching = false

    /**
     * Only an exact true stands by. A missing key means no automatic entering.
     */
    private val standingBy: Boolean
        get() = config["standBy"] == true

    /// Leaves every request unhandled; a request from [activity] only marks that another activity
    /// is being launched.
    private val permissionDelegate =
        object : ActivityCompat.PermissionCompatDelegate {
            override fun requestPermissions(
                requester: Activity, permissions: Array<String>, requestCode: Int,
            ): Boolean {
                // Returning false lets ActivityCompat go on with the normal permission request.
                // The delegate only observes the request.
                if (requester == activity) onLaunchingActivity()
                return false
            }

            override fun onActivityResult(
                requester: Activity, requestCode: Int, resultCode: Int, data: Intent?,
            ): Boolean = false
        }

    init {
        channel.setMethodCallHandler(::onCall)

        if (isSupported) {
            ContextCompat.registerReceiver(
                activity, receiver,
                IntentFilter(ACTION_CONTROL), ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            installedDelegate = permissionDelegate
            ActivityCompat.setPermissionCompatDelegate(permissionDelegate)
        }
    }

    private fun onCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            "isSupported" -> result.success(isSupported)

            "configure" -> {
                config = call.arguments<Map<String, Any?>>() ?: emptyMap()
                apply()
                result.success(null)
            }

            "enter" -> {
                config = call.arguments<Map<String, Any?>>() ?: config
                result.success(enter())
            }

            "close" -> {
                // Outside picture in picture this does nothing, so the full-screen activity stays
                // put.
                if (isSupported && activity.isInPictureInPictureMode) {
                    activity.moveTaskToBack(true)
                }
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /// Enters picture in picture on leaving the app below Android 12; from Android 12 on, auto-enter
    /// set in [params] takes care of it.
    fun onUserLeaving() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return
        if (standingBy && !launching) enter()
    }

    /// While this activity launches another one, entering picture in picture on its own is switched off.
    fun onLaunchingActivity() {
        // Re-applying is skipped when nothing would change: the launch is already marked, or
        // auto-enter is not in use.
        if (launching || !standingBy) return
        launching = true
        apply()
    }

    /// Ends a launch and switches entering on its own back on.
    fun onResumed() {
        // Resumes that do not follow a launch leave the params alone.
        if (!launching) return
        launching = false
        apply()
    }

    fun onModeChanged(inPip: Boolean, dismissed: Boolean) {
        channel.invokeMethod("changed", mapOf("inPip" to inPip, "dismissed" to dismissed))
    }

    /// The leave prompt action reopens this activity with the control as an extra.
    fun onNewIntent(intent: Intent): Boolean {
        if (intent.action != ACTION_CONTROL) return false
        // Other controls are not handled here, so false lets the caller process the intent.
        if (intent.getStringExtra(EXTRA_CONTROL) != CONTROL_LEAVE_PROMPT) return false

        channel.invokeMethod("control", CONTROL_LEAVE_PROMPT)
        return true
    }

    fun dispose() {
        channel.setMethodCallHandler(null)
        if (isSupported) {
            // Unregistering a receiver that is not registered throws, for example on a second
            // dispose, so the failure is ignored.
            runCatching {
                activity.unregisterReceiver(receiver)
            }
            // Another instance may have installed its own delegate since then. Clearing only our
            // own keeps that one in place.
            if (installedDelegate === permissionDelegate) {
                installedDelegate = null
                ActivityCompat.setPermissionCompatDelegate(null)
            }
        }
    }

    private fun enter(): Boolean {
        if (!isSupported || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false

        // An IllegalStateException from the system is reported as not entered, not passed on to
        // Dart.
        return try {
            activity.enterPictureInPictureMode(params())
        } catch (e: IllegalStateException) {
            Log.w(TAG, "Could not enter picture-in-picture", e)
            false
        }
    }

    private fun apply() {
        if (!isSupported || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        try {
            activity.setPictureInPictureParams(params())
        } catch (e: IllegalStateException) {
            Log.w(TAG, "Could not set picture-in-picture params", e)
        }
    }

    private fun params(): PictureInPictureParams {
        // With no usable width or height, or a ratio beyond the system's 2.39:1 either way, which it
        // refuses with an IllegalArgumentException, the window is 3:4 portrait.
        val width = (config["aspectWidth"] as? Number)?.toInt() ?: 3
        val height = (config["aspectHeight"] as? Number)?.toInt() ?: 4
        val ratio = Rational(width, height).takeIf { it in Rational(100, 239)..Rational(239, 100) } ?: Rational(3, 4)

        val builder =
            PictureInPictureParams.Builder()
                .setAspectRatio(ratio)
                .setActions(actions())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Auto-enter is off while another activity is being launched, so opening a permission
            // dialog does not shrink the meeting into the window.
            builder.setAutoEnterEnabled(standingBy && !launching)
            builder.setSeamlessResizeEnabled(false)
        }
        return builder.build()
    }

    private fun actions(): List<RemoteAction> {
        // Anything but an exact true, including a missing key, counts as off.
        val micOn = config["micOn"] == true
        val cameraOn = config["cameraOn"] == true

        val mic =
            if (config["canUseMic"] != false) {
                action(
                    CONTROL_MIC,
                    if (micOn) R.drawable.meeting_pip_mic else R.drawable.meeting_pip_mic_off,
                    label(if (micOn) "mute" else "unmute"),
                    requestCode = 0,
                )
            } else {
                null
            }

        val camera =
            if (config["canUseCamera"] != false) {
                action(
                    CONTROL_CAMERA,
                    if (cameraOn) R.drawable.meeting_pip_camera else R.drawable.meeting_pip_camera_off,
                    label(if (cameraOn) "cameraOff" else "cameraOn"),
                    requestCode = 1,
                )
            } else {
                null
            }

        // When leaving asks first, the action reopens the activity to show the prompt there.
        val leave =
            if (config["leaveAsks"] == true) {
                promptAction(R.drawable.meeting_pip_leave, label("leave"), requestCode = 3)
            } else {
                action(CONTROL_LEAVE, R.drawable.meeting_pip_leave, label("leave"), requestCode = 2)
            }

        // Leave takes priority when the system shows fewer actions; the shown ones keep their order.
        val maxActions = activity.maxNumPictureInPictureActions
        // Leave is picked first so it survives a small limit, then the original order is restored.
        // With a limit of 2, shown is leave and mic, and the result is mic then leave.
        val shown = listOfNotNull(leave, mic, camera).take(maxActions)

        return listOfNotNull(mic, camera, leave).filter { it in shown }
    }

    /**
     * A missing or non-string label gives an empty title.
     */
    private fun label(key: String): String = (config["${key}Label"] as? String).orEmpty()

    private fun action(
        control: String,
        icon: Int,
        title: String,
        requestCode: Int,
    ): RemoteAction {
        val intent =
            Intent(ACTION_CONTROL)
                .setPackage(activity.packageName)
                .putExtra(EXTRA_CONTROL, control)
        // Each control needs its own request code. These intents differ only in extras, which do
        // not count toward PendingIntent matching, so a shared code would collapse them into one.
        // FLAG_UPDATE_CURRENT refreshes the extras.
        val pending =
            PendingIntent.getBroadcast(
                activity,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        return RemoteAction(Icon.createWithResource(activity, icon), title, title, pending)
    }

    private fun promptAction(
        icon: Int,
        title: String,
        requestCode: Int,
    ): RemoteAction {
        // The explicit component with SINGLE_TOP and REORDER_TO_FRONT brings back the existing
        // activity, which receives this through onNewIntent.
        val intent =
            Intent(activity, activity::class.java)
                .setAction(ACTION_CONTROL)
                .putExtra(EXTRA_CONTROL, CONTROL_LEAVE_PROMPT)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        val pending =
            PendingIntent.getActivity(
                activity,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        return RemoteAction(Icon.createWithResource(activity, icon), title, title, pending)
    }

    companion object {
        /// The delegate last installed by an instance, so a disposed one does not remove a newer one's.
        private var installedDelegate: ActivityCompat.PermissionCompatDelegate? = null

        const val CHANNEL = "ir.sylalor.gapido/meeting_pip"
        private const val TAG = "MeetingPip"

        private const val ACTION_CONTROL = "ir.sylalor.gapido.MEETING_PIP_CONTROL"
        private const val EXTRA_CONTROL = "control"

        private const val CONTROL_MIC = "mic"
        private const val CONTROL_CAMERA = "camera"
        private const val CONTROL_LEAVE = "leave"
        private const val CONTROL_LEAVE_PROMPT = "leavePrompt"
    }
}

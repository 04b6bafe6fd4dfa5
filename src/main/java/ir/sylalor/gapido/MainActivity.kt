/*
 * Forwards this activity's lifecycle and window events to a MeetingPip built on the Flutter
 * engine's messenger. It tracks whether the activity is stopped, so that a picture-in-picture exit
 * can be reported as a close rather than an expansion.
 */
package ir.sylalor.gapido

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's activity: joins [MeetingPip] to the Flutter engine and feeds it this activity's events.
 */
class MainActivity : FlutterActivity() {
    /**
     * Stays null until configureFlutterEngine runs, and every forward uses ?., so events before
     * that are dropped.
     */
    private var meetingPip: MeetingPip? = null
    /**
     * Set in onStop and cleared in onStart; only onPictureInPictureModeChanged reads it.
     */
    private var stopped = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        meetingPip = MeetingPip(this, flutterEngine.dartExecutor.binaryMessenger)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Disposes before the engine's own cleanup, while the messenger still exists.
        meetingPip?.dispose()
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        meetingPip?.onUserLeaving()
    }

    override fun onStart() {
        super.onStart()
        stopped = false
    }

    override fun onResume() {
        super.onResume()
        meetingPip?.onResumed()
    }

    override fun onStop() {
        super.onStop()
        stopped = true
    }

    /// Every startActivity of this activity passes through here.
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        // Runs before super, so MeetingPip hears of the launch before the other activity starts.
        meetingPip?.onLaunchingActivity()
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Leaving while stopped means the window was closed rather than expanded.
        meetingPip?.onModeChanged(isInPictureInPictureMode, !isInPictureInPictureMode && stopped)
    }

    override fun onNewIntent(intent: Intent) {
        // A true reply means MeetingPip consumed the intent, so super is skipped; false, or no
        // MeetingPip, passes it on.
        if (meetingPip?.onNewIntent(intent) != true) super.onNewIntent(intent)
    }
}

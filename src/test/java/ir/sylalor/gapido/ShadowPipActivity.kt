package ir.sylalor.gapido

import android.app.Activity
import android.app.PictureInPictureParams
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

/**
 * Test-only: plays the system's side of picture in picture that Robolectric leaves out. It keeps the
 * params last set or entered with, takes the number of actions the window shows, and can refuse to
 * enter as the system does.
 */
@Implements(Activity::class)
class ShadowPipActivity : ShadowActivity() {
    var params: PictureInPictureParams? = null
    var maxActions = 3
    var refuse = false

    @Implementation
    protected fun setPictureInPictureParams(params: PictureInPictureParams) {
        this.params = params
    }

    @Implementation
    override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
        if (refuse) throw IllegalStateException("Activity must be resumed to enter picture-in-picture")
        this.params = params
        return super.enterPictureInPictureMode(params)
    }

    @Implementation
    protected fun getMaxNumPictureInPictureActions(): Int = maxActions
}

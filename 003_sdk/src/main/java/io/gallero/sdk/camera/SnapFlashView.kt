/*
 * Gives visual feedback of a capture. playSelf shows the white view at full opacity, fades it to
 * transparent over FLASH_DURATION_MS, then hides it; cancel stops the fade at once.
 */
package io.gallero.sdk.camera

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

/**
 * A white view that flashes over the preview when a picture is taken.
 */
class SnapFlashView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    companion object {
        const val FLASH_DURATION_MS = 300L
    }

    init {
        setBackgroundColor(Color.WHITE)
    }

    /**
     * Shows the view and fades it out.
     */
    fun playSelf() {
        // Cancelling first makes a repeated flash restart from full opacity. A cancelled fade
        // skips its end action.
        animate().cancel()
        alpha = 1f
        visibility = VISIBLE
        animate().alpha(0f).setDuration(FLASH_DURATION_MS).withEndAction { visibility = GONE }.start()
    }

    /**
     * Stops the fade and hides the view.
     */
    fun cancel() {
        animate().cancel()
        // Hidden directly here, because a cancelled fade does not run its end action.
        visibility = GONE
    }
}

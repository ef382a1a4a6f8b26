/*
 * Reads the finder view id once, at construction, and returns that stored value from then on.
 */
package io.gallero.sdk.ui.camera.util

import android.content.Context
import android.util.AttributeSet
import android.view.View
import io.gallero.sdk.base.R

/**
 * Reads the finder view id from the camera view's XML attributes; View.NO_ID when none is given.
 */
class FinderViewAttributeHandlerImpl(context: Context, attrs: AttributeSet?) : FinderViewAttributeHandler {
    /**
     * Read through the camera view's styleable. recycle runs in finally, so the typed array is
     * released even if reading throws.
     */
    private val finderViewId: Int =
        context.obtainStyledAttributes(attrs, R.styleable.GalleroCameraXView).run {
            try {
                getResourceId(R.styleable.GalleroCameraXView_finder_view_id, View.NO_ID)
            } finally {
                recycle()
            }
        }

    override fun getFinderViewId(): Int = finderViewId
}

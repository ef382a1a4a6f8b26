/*
 * A plain View with no drawing of its own. The one-argument constructor serves code that creates
 * it without XML.
 */
package io.gallero.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * A view placed beside the camera view; the camera views fit it to the displayed preview.
 */
open class BasePolygonView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    constructor(context: Context) : this(context, null)
}

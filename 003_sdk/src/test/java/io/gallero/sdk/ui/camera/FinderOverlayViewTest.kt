/*
 * Checks how FinderOverlayView sizes and places its finder hole in a 1000x2000 px layout. Each
 * test builds the view from attribute pairs and sets ratios, insets or camera parameters before or
 * after showing it. It then lets the main looper run the layout work the view posts, and reads the
 * hole back as the four overlay paddings or as the bounds of the views laid out around it.
 */
package io.gallero.sdk.ui.camera

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import io.gallero.sdk.base.R
import io.gallero.sdk.camera.CameraPreviewMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FinderOverlayViewTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Builds the view from (attribute id, string value) pairs, so values are given as they would
     * be written in a layout, such as "50px" or "#ff0000ff".
     */
    private fun overlay(vararg attrs: Pair<Int, String>): FinderOverlayView {
        val attributes = Robolectric.buildAttributeSet()
        attrs.forEach { (id, value) -> attributes.addAttribute(id, value) }
        return FinderOverlayView(activity, attributes.build())
    }

    /** Places the view at 1000x2000 px and runs its posted layout updates. */
    private fun show(view: FinderOverlayView): FinderOverlayView {
        activity.setContentView(FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(1000, 2000)) })
        settle()
        return view
    }

    /**
     * Idles the main looper three times, 20 ms each, so layout work posted while earlier posted
     * work runs also completes before the asserts.
     */
    private fun settle() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    private fun insets(view: FinderOverlayView) =
        listOf(view.overlayLeftPadding, view.overlayTopPadding, view.overlayRightPadding, view.overlayBottomPadding)

    @Test
    fun requiredRatioInFitInLetterboxDrawsStrokedHole() {
        val view = overlay(
            R.attr.min_padding to "50px", R.attr.stroke_width to "4px",
            R.attr.overlay_color to "#ff0000ff", R.attr.overlay_stroke_color to "#ff00ff00"
        )
        view.setRequiredAspectRatios(listOf(FinderAspectRatio(2.0, 1.0)))
        view.setCameraParameters(1000, 1500, CameraPreviewMode.FIT_IN)
        show(view)

        // Frame 1000x1500 with 250 px bars; 900 px wide inside the padding, so 900x450 centred.
        assertEquals(listOf(50, 775, 50, 775), insets(view))

        val bitmap = Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        assertEquals(Color.BLUE, bitmap.getPixel(10, 10))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(500, 1000))
        // Row 777 lies 2 px below the hole's 775 top edge, inside the hole, and still shows the 4
        // px stroke colour.
        assertEquals(Color.GREEN, bitmap.getPixel(500, 777))

        // Changed after layout, colours and width show on the next draw.
        view.setOverlayColor(Color.RED)
        view.setStrokeColor(Color.YELLOW)
        view.setStrokeWidth(10)
        view.draw(Canvas(bitmap))
        assertEquals(Color.RED, bitmap.getPixel(10, 10))
        // Row 783 is 8 px into the hole, reached only by the 10 px stroke, so it shows the new
        // width was used.
        assertEquals(Color.YELLOW, bitmap.getPixel(500, 783))
    }

    @Test
    fun fixedSizeSitsBelowSafeAreaAndRatioTakesPrecedence() {
        val view = overlay(R.attr.min_padding to "0px", R.attr.fixed_width to "400px", R.attr.fixed_height to "300px")
        view.setSafeAreaInset(top = 100)
        view.setCameraParameters(1000, 1500, CameraPreviewMode.FILL_IN)
        show(view)
        // Left and right are (1000 - 400) / 2 = 300; below the 100 px safe area 1900 px remain, so
        // (1900 - 300) / 2 = 800 sits above and below the hole and the top becomes 100 + 800 =
        // 900.
        assertEquals(listOf(300, 900, 300, 800), insets(view))

        view.setRequiredAspectRatios(listOf(FinderAspectRatio(1.0, 1.0)))
        settle()
        // 1000x1900 available below the safe area: a 1000x1000 square.
        assertEquals(listOf(0, 550, 0, 450), insets(view))
    }

    @Test
    fun maxSizeAndFinderInsetsShrinkTheHole() {
        val view = overlay(R.attr.min_padding to "0px", R.attr.max_size to "600px")
        view.setRequiredAspectRatios(listOf(FinderAspectRatio(1.0, 2.0)))
        view.setFinderInset(left = 100)
        show(view)
        // Portrait ratio: the height is capped at 600 and the width follows at 300.
        assertEquals(listOf(100 + 300, 700, 300, 700), insets(view))
    }

    @Test
    fun placeholdersAreLaidOutAroundTheHole() {
        val view = overlay(R.attr.min_padding to "0px", R.attr.fixed_width to "400px", R.attr.fixed_height to "400px")
        val top = View(activity).apply { id = R.id.finder_top_placeholder }
        val center = View(activity).apply { id = R.id.finder_center_placeholder }
        view.addView(top)
        view.addView(center)
        view.setSafeAreaInset(top = 50)
        show(view)
        val bottom = View(activity)
        view.setBottomPlaceholder(bottom)
        settle()

        // The hole spans 825..1225 vertically: (1950 - 400) / 2 below the 50 px safe area.
        assertEquals(listOf(50, 825), listOf(top.top, top.bottom))
        assertEquals(listOf(825, 1225), listOf(center.top, center.bottom))
        assertEquals(listOf(1225, 2000), listOf(bottom.top, bottom.bottom))
    }

    @Test
    fun overrideContainerFitsThePreviewFrameAndGivesTheHole() {
        val view = overlay()
        val container = FrameLayout(activity).apply { id = R.id.finder_override_container }
        val override = View(activity).apply { id = R.id.finder_override }
        container.addView(override, FrameLayout.LayoutParams(600, 300, Gravity.CENTER))
        view.addView(container, FrameLayout.LayoutParams(0, 0))
        view.setCameraParameters(1000, 1500, CameraPreviewMode.FIT_IN)
        show(view)

        // FIT_IN of 1000x1500 in 1000x2000 leaves 250 px bars, so the container is moved and sized
        // to the frame even though it was added at 0x0.
        assertEquals(listOf(0, 250, 1000, 1750), listOf(container.left, container.top, container.right, container.bottom))
        // The insets come from the 600x300 override child centred in that frame: (1000 - 600) / 2
        // = 200 across and 250 + (1500 - 300) / 2 = 850 down.
        assertEquals(listOf(200, 850, 200, 850), insets(view))
    }
}

/*
 * Fills the view with an overlay color, cuts a rounded rectangular hole (the finder) out of it,
 * draws a stroke around that hole, and lays out optional views above, below and inside the hole.
 * The hole's geometry lives in the four overlay*Padding fields, which initPaintAndRect turns into
 * the rectangle that dispatchDraw draws. By default those paddings come from calculateInsets,
 * which combines the preview frame, the finder and safe-area insets, and either a fixed size or an
 * aspect ratio. When a child with id finder_override_container exists, that container is fitted to
 * the preview frame instead, and the hole follows the laid-out bounds of the finder_override view.
 * Most setters post updateFinderLayout rather than calling it, so the work runs after measuring,
 * when measuredWidth and measuredHeight are valid.
 */
package io.gallero.sdk.ui.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import io.gallero.sdk.base.R
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.IFinderView
import kotlin.math.roundToInt

/**
 * Container view placed over the camera preview.
 * It has three slots: top, bottom and finder placeholder views.
 *
 * The finder is a hole with transparent background (and a stroke border) that is cut out of the overlay.
 */

open class FinderOverlayView(context: Context, attr: AttributeSet?) : FrameLayout(context, attr), IFinderView {
    private var overlayColor: Int = Color.WHITE
    private var strokeColor: Int = Color.WHITE
    /**
     * Assigning this property directly does not rebuild strokePaint, unlike setStrokeWidth(Int)
     * below, so the new width shows only after the next initPaintAndRect.
     */
    var strokeWidth: Float = -1F
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Cached drawing rectangles, where null means stale and dispatchDraw rebuilds them. onLayout
     * clears both so that they pick up the new width and height.
     */
    private var finderRect: RectF? = null
    private var viewRect: RectF? = null

    /**
     * -1 means unset. A fixed finder size is used only when both width and height are above zero
     * and no aspect ratios are required.
     */
    var fixedFinderWidthInPx = -1

    var fixedFinderHeightInPx = -1

    /**
     * Maximum finder height (for aspect ratios below 1) or width (otherwise) in pixels.
     * A zero or negative value is ignored.
     */
    open var finderMaxSize = -1
        set(value) {
            field = value
            post { updateFinderLayout() }
        }

    private var cornerRadius: Float = 0F

    /**
     * Margin kept between the finder and the usable part of the preview frame. Unlike
     * safeAreaInsets, every assignment posts a relayout, even when the value is unchanged.
     */
    var finderInsets: Insets = Insets.NONE
        set(value) {
            field = value
            post { updateFinderLayout() }
        }

    /**
     * Space reserved for system bars or cutouts. On a side where the preview frame already leaves
     * a band, only the larger of the two counts.
     */
    var safeAreaInsets: Insets = Insets.NONE
        set(value) {
            if (field != value) {
                field = value
                post { updateFinderLayout() }
            }
        }

    /**
     * Preview size and mode from setCameraParameters. A zero size means unknown: the preview frame
     * then takes the view's own aspect ratio, and the override mode skips its layout.
     */
    var initialPreviewWidth: Int = 0
    var initialPreviewHeight: Int = 0
    var initialPreviewMode: CameraPreviewMode = CameraPreviewMode.FILL_IN

    init {
        context.theme.obtainStyledAttributes(attr, R.styleable.FinderOverlayView, 0, 0).run {
            try {
                val attrOverlayColor = getColor(R.styleable.FinderOverlayView_overlay_color, -1)
                // A missing attribute falls back to the default color. An explicit white, whose int
                // value is -1, is kept.
                overlayColor = if (!hasValue(R.styleable.FinderOverlayView_overlay_color))
                    ContextCompat.getColor(context, R.color.default_finder_overlay_color)
                else attrOverlayColor

                val attrStrokeColor = getColor(R.styleable.FinderOverlayView_overlay_stroke_color, -1)
                strokeColor = if (!hasValue(R.styleable.FinderOverlayView_overlay_stroke_color))
                    ContextCompat.getColor(context, R.color.default_finder_overlay_stroke_color)
                else attrStrokeColor

                // -1 marks a missing attribute, so the default dimension is used. The corner
                // radius and the minimum padding below use the same sentinel.
                val strokeSize = getDimensionPixelSize(R.styleable.FinderOverlayView_stroke_width, -1)
                strokeWidth = if (strokeSize == -1)
                    this@FinderOverlayView.resources.getDimensionPixelSize(R.dimen.default_finder_stroke_width).toFloat()
                else strokeSize.toFloat()

                val cornerRadiusPx = getDimensionPixelSize(R.styleable.FinderOverlayView_sbsdk_corner_radius, -1)
                cornerRadius = if (cornerRadiusPx == -1)
                    this@FinderOverlayView.resources.getDimensionPixelSize(R.dimen.default_finder_corner_radius).toFloat()
                else cornerRadiusPx.toFloat()

                val minPadding = getDimensionPixelSize(R.styleable.FinderOverlayView_min_padding, -1)
                val padding = minPadding.takeIf { it != -1 }
                    ?: this@FinderOverlayView.resources.getDimensionPixelSize(R.dimen.default_min_finder_padding)
                // The single minimum padding applies to all four sides. Assigning finderInsets
                // here already posts a layout update.
                finderInsets = Insets.of(padding, padding, padding, padding)

                // The current values (-1) serve as defaults, so missing attributes leave these
                // unset.
                fixedFinderWidthInPx = getDimensionPixelSize(R.styleable.FinderOverlayView_fixed_width, fixedFinderWidthInPx)
                fixedFinderHeightInPx = getDimensionPixelSize(R.styleable.FinderOverlayView_fixed_height, fixedFinderHeightInPx)
                finderMaxSize = getDimensionPixelSize(R.styleable.FinderOverlayView_max_size, finderMaxSize)
            } finally {
                recycle()
            }
        }

        // SRC_OUT with a transparent color leaves zero alpha wherever a shape is drawn. This is
        // how dispatchDraw punches the finder hole into the overlay fill.
        clearPaint.apply {
            color = Color.TRANSPARENT
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
        }
    }

    /**
     * Chooses between the two layout modes. The override container needs window attachment and a
     * known preview size from setCameraParameters; until then the call does nothing and waits for
     * a later update.
     */
    fun updateFinderLayout() {
        if (overrideContainer != null) {
            if (isAttachedToWindow && initialPreviewHeight != 0 && initialPreviewWidth != 0 ) adjustOverridenContainer()
        } else {
            calculateFinderViewSize()
        }
    }

    /**
     * Per-side sum of finder and safe-area insets; for example, a finder top of 32 and a safe top
     * of 100 give a top of 132.
     */
    fun getSumInsets(): Insets = Insets.of(
        finderInsets.left + safeAreaInsets.left,
        finderInsets.top + safeAreaInsets.top,
        finderInsets.right + safeAreaInsets.right,
        finderInsets.bottom + safeAreaInsets.bottom,
    )

    /**
     * Distances in pixels from each view edge to the finder hole. They are written by
     * calculateFinderViewSize or placeholderLayoutListener, and read by initPaintAndRect and
     * resizeContentViews.
     */
    var overlayTopPadding: Int = 0
    var overlayBottomPadding: Int = 0
    var overlayLeftPadding: Int = 0
    var overlayRightPadding: Int = 0

    /**
     * calculateInsets reads only the first entry, and an empty list counts the same as null.
     */
    var requiredAspectRatiosInternal: List<FinderAspectRatio>? = null

    private var overrideContainer: View? = null
    private var overrideView: View? = null
    var topPlaceholderView: View? = null
    var bottomPlaceholderView: View? = null
    var finderPlaceholderView: View? = null

    /**
     * Placeholders already set in code are kept, and only missing ones are looked up by id. In
     * override mode the placeholders are not attached; the hole instead follows the override view
     * through the layout listener.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        overrideContainer = findViewById<View?>(R.id.finder_override_container)
        overrideView = findViewById<View?>(R.id.finder_override)
        if (overrideContainer == null) {
            topPlaceholderView = topPlaceholderView ?: findViewById(R.id.finder_top_placeholder)
            bottomPlaceholderView = bottomPlaceholderView ?: findViewById(R.id.finder_bottom_placeholder)
            finderPlaceholderView = finderPlaceholderView ?: findViewById(R.id.finder_center_placeholder)

            initContainersViews(topPlaceholderView, bottomPlaceholderView, finderPlaceholderView)
        } else {
            post { updateFinderLayout() }
            overrideView?.addOnLayoutChangeListener(placeholderLayoutListener)
        }
    }

    /**
     * Removes the previous top view from this layout before attaching the new one. The bottom and
     * finder setters do the same for their slots.
     */
    fun setTopPlaceholder(view: View) {
        topPlaceholderView?.let { removeView(it) }
        topPlaceholderView = view
        initContainersViews(topPlaceholder = view)
    }

    fun setBottomPlaceholder(view: View) {
        bottomPlaceholderView?.let { removeView(it) }
        bottomPlaceholderView = view
        initContainersViews(bottomPlaceholder = view)
    }

    fun setFinderPlaceholder(view: View) {
        finderPlaceholderView?.let { removeView(it) }
        finderPlaceholderView = view
        initContainersViews(finderPlaceholder = view)
    }

    fun initContainersViews(
        topPlaceholder: View? = null,
        bottomPlaceholder: View? = null,
        finderPlaceholder: View? = null
    ) {
        // Top and bottom views are pinned to their edges. The finder view has no gravity, so
        // resizeContentViews places it through its margins.
        attachContainer(topPlaceholder, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        attachContainer(bottomPlaceholder, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        attachContainer(finderPlaceholder, Gravity.NO_GRAVITY)

        post { updateFinderLayout() }
    }

    /**
     * Re-adds the view as the last child, with full width and zero height until resizeContentViews
     * sizes it. Layout transitions are turned off for the whole layout, and the view is made
     * non-clickable.
     */
    fun attachContainer(container: View?, gravity: Int) {
        container?.let {
            removeView(it)
            layoutTransition = null
            it.isClickable = false
            addView(it)
            it.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0).also { params -> params.gravity = gravity }
            it.requestLayout()
        }
    }

    fun setStrokeWidth(strokeWidth: Int) {
        this.strokeWidth = strokeWidth.toFloat()
        initPaintAndRect()
        invalidate()
    }

    // Takes the finder bounds from the overriding finder view whenever it is laid out
    private val placeholderLayoutListener = View.OnLayoutChangeListener { view, left, top, right, bottom, _, _, _, _ ->
        val offset = Rect()
        offsetDescendantRectToMyCoords(view, offset)

        overlayTopPadding = offset.top
        overlayBottomPadding = measuredHeight - offset.top - (bottom - top)
        overlayLeftPadding = offset.left
        overlayRightPadding = measuredWidth - offset.left - (right - left)
        initPaintAndRect()
        invalidate()
    }

    /**
     * Stores the preview size and mode that calculatePreviewFrameSize reads, then posts the layout
     * update.
     */
    override fun setCameraParameters(previewWidth: Int, previewHeight: Int, cameraPreviewMode: CameraPreviewMode) {
        initialPreviewWidth = previewWidth
        initialPreviewHeight = previewHeight
        initialPreviewMode = cameraPreviewMode
        post { updateFinderLayout() }
    }

    fun setFinderMinPadding(padding: Int) {
        finderInsets = Insets.of(padding, padding, padding, padding)
        post { updateFinderLayout() }
    }

    fun setFixedFinderWidth(fixedFinderWidth: Int) {
        fixedFinderWidthInPx = fixedFinderWidth
        post { updateFinderLayout() }
    }

    fun setFixedFinderHeight(fixedFinderHeight: Int) {
        fixedFinderHeightInPx = fixedFinderHeight
        post { updateFinderLayout() }
    }

    fun setRequiredAspectRatios(requiredAspectRatios: List<FinderAspectRatio>) {
        requiredAspectRatiosInternal = requiredAspectRatios
        post { updateFinderLayout() }
    }

    fun getRequiredAspectRatios(): List<FinderAspectRatio>? = requiredAspectRatiosInternal

    @Suppress("CyclomaticComplexMethod")
    open fun adjustOverridenContainer() {
        // Sizes the override container to the preview frame, pushed further in by the safe area
        // wherever that is larger than the frame's band. For example, a 1080x1920 view with a
        // 1080x1440 frame has a band of 240 top and bottom; a safe top of 100 still gives a top of
        // 240, so the height is 1920 - 240 - 240 = 1440.
        overrideContainer?.let {  overrideContainer->
            val lp = overrideContainer.layoutParams as LayoutParams
            val (previewFrameWidth, previewFrameHeight ) = calculatePreviewFrameSize()
            // horizontalPreviewFrameOffset is the band above and below the frame, and
            // verticalPreviewFrameOffset the band left and right. calculateInsets uses the same
            // names.
            val horizontalPreviewFrameOffset = (measuredHeight - previewFrameHeight) / 2
            val verticalPreviewFrameOffset = (measuredWidth - previewFrameWidth) / 2
            val left = safeAreaInsets.left.coerceAtLeast(verticalPreviewFrameOffset)
            val right = safeAreaInsets.right.coerceAtLeast(verticalPreviewFrameOffset)
            val top = safeAreaInsets.top.coerceAtLeast(horizontalPreviewFrameOffset)
            val bottom = safeAreaInsets.bottom.coerceAtLeast(horizontalPreviewFrameOffset)
             with(lp) {
                 height = measuredHeight - top - bottom
                 width = measuredWidth - left - right
                 topMargin = top
                 bottomMargin = bottom
                 leftMargin = left
                 rightMargin = right
             }
            overrideContainer.layoutParams = lp
        }
    }

    /**
     * The paddings must be set first, because resizeContentViews and initPaintAndRect read them.
     */
    open fun calculateFinderViewSize() {
        val insets = calculateInsets()
        overlayTopPadding = insets.top
        overlayBottomPadding = insets.bottom
        overlayLeftPadding = insets.left
        overlayRightPadding = insets.right
        resizeContentViews()
        initPaintAndRect()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    @Suppress("CyclomaticComplexMethod")
    open fun calculateInsets(): Insets {
        val (previewFrameWidth, previewFrameHeight ) = calculatePreviewFrameSize()
        val horizontalPreviewFrameOffset = (measuredHeight - previewFrameHeight) / 2
        val verticalPreviewFrameOffset = (measuredWidth - previewFrameWidth) / 2
        val (totalHorizontalPadding, totalVerticalPadding ) = calculateTotalPaddings(verticalPreviewFrameOffset, horizontalPreviewFrameOffset)
        val availableWidth = previewFrameWidth - totalHorizontalPadding
        val availableHeight = previewFrameHeight - totalVerticalPadding
        val tempRequiredRatios = requiredAspectRatiosInternal
        // A fixed size is centered in the available area and is not scaled down to fit it.
        if (fixedFinderWidthInPx > 0 && fixedFinderHeightInPx > 0 && tempRequiredRatios.isNullOrEmpty()) {
            val areaHeight = fixedFinderHeightInPx
            val areaWidth = fixedFinderWidthInPx
            val areaTopBottomInset = (availableHeight - areaHeight) / 2
            val areaLeftRightInset = (availableWidth - areaWidth) / 2
            return Insets.of(
                /*left = */finderInsets.left + areaLeftRightInset + maxOf(safeAreaInsets.left, verticalPreviewFrameOffset),
                /*top = */finderInsets.top + areaTopBottomInset + maxOf(safeAreaInsets.top, horizontalPreviewFrameOffset),
                /*right = */finderInsets.right + areaLeftRightInset + maxOf(safeAreaInsets.right, verticalPreviewFrameOffset),
                /*bottom = */finderInsets.bottom + areaTopBottomInset + maxOf(safeAreaInsets.bottom, horizontalPreviewFrameOffset))

        } else {
            // Without required ratios, the available area's own ratio is used, so the finder fills
            // that area up to finderMaxSize.
            val requiredRatio = if (tempRequiredRatios.isNullOrEmpty())
                (availableWidth.toDouble() / availableHeight.toDouble())
            else
                (tempRequiredRatios[0].width / tempRequiredRatios[0].height)
            val (targetWidth, targetHeight) = calculateTargetSize(requiredRatio, availableHeight, availableWidth)

            val targetTopBottomInset = (availableHeight - targetHeight) / 2
            val targetLeftRightInset = (availableWidth - targetWidth) / 2

            return Insets.of(
                /*left = */finderInsets.left + targetLeftRightInset + maxOf(safeAreaInsets.left, verticalPreviewFrameOffset),
                /*top = */finderInsets.top + targetTopBottomInset + maxOf(safeAreaInsets.top, horizontalPreviewFrameOffset),
                /*right = */finderInsets.right + targetLeftRightInset + maxOf(safeAreaInsets.right, verticalPreviewFrameOffset),
                /*bottom = */finderInsets.bottom + targetTopBottomInset + maxOf(safeAreaInsets.bottom, horizontalPreviewFrameOffset))
        }
    }

    /**
     * Sums the finder insets and the part of each safe-area inset that reaches past the frame
     * band. With a band of 240, a safe top of 100 adds 0, while a safe top of 300 adds 60.
     */
    fun calculateTotalPaddings(
        previewWidthOffset: Int,
        previewHeightOffset: Int
    ): Pair<Int, Int> {
        val insets = finderInsets
        val horizontalPadding =
            insets.left +
                insets.right +
                maxOf(safeAreaInsets.left - previewWidthOffset, 0) +
                maxOf(safeAreaInsets.right - previewWidthOffset, 0)
        val verticalPadding =
            insets.bottom +
                insets.top +
                maxOf(safeAreaInsets.bottom - previewHeightOffset, 0) +
                maxOf(safeAreaInsets.top - previewHeightOffset, 0)
        return Pair(horizontalPadding, verticalPadding)
    }

    /**
     * Returns (width, height) for the given width-to-height ratio; note that the height parameter
     * comes first. Below ratio 1 the height leads, capped by finderMaxSize; otherwise the width
     * leads. If the derived side overflows, it is clamped and the other side is recomputed.
     * Example: ratio 0.5 in 400x1000 gives width 500 > 400, so the result is 400x800. Ratio 2.0 in
     * 1000x400 with a max of 800 gives 800x400.
     */
    fun calculateTargetSize(
        targetAspectRatio: Double,
        finderHeight: Int,
        finderWidth: Int,
    ): Pair<Int, Int> {
        if (targetAspectRatio < 1.0) {
            val finderSize =
                Math.min(finderHeight, if (finderMaxSize > 0) finderMaxSize else finderHeight)
            // In this branch aspectHeight holds the width derived from the height.
            val aspectHeight = (finderSize * targetAspectRatio).roundToInt()
            return if (aspectHeight > finderWidth) {
                Pair(
                    finderWidth,
                    (finderWidth / targetAspectRatio).roundToInt()
                )
            } else {
                Pair(
                    aspectHeight,
                    finderSize
                )
            }
        } else {
            val finderSize =
                Math.min(finderWidth, if (finderMaxSize > 0) finderMaxSize else finderWidth)
            val aspectHeight = (finderSize / targetAspectRatio).roundToInt()
            return if (aspectHeight > finderHeight) {
                Pair(
                    (finderHeight * targetAspectRatio).roundToInt(),
                    finderHeight
                )
            } else {
                Pair(
                    finderSize,
                    aspectHeight
                )
            }
        }
    }

    /**
     * In FIT_IN mode the frame is the largest rectangle with the preview's ratio that fits inside
     * the view; a 3:4 preview in a 1080x1920 view gives 1080x1440. In any other mode the frame is
     * the whole view.
     */
    fun calculatePreviewFrameSize(): Pair<Int, Int> {
        return if (initialPreviewMode == CameraPreviewMode.FIT_IN) {
            val previewAspectRatio = if (initialPreviewWidth == 0 || initialPreviewHeight == 0) {
                measuredWidth.toDouble() / measuredHeight.toDouble()
            } else {
                initialPreviewWidth.toDouble() / initialPreviewHeight.toDouble()
            }
            val viewAspectRatio = measuredWidth.toDouble() / measuredHeight.toDouble()
            if (viewAspectRatio < previewAspectRatio) {
                Pair(
                    measuredWidth,
                    (measuredWidth / previewAspectRatio).toInt()
                )
            } else {
                Pair(
                    (measuredHeight * previewAspectRatio).toInt(),
                    measuredHeight
                )
            }
        } else {
            Pair(measuredWidth, measuredHeight)
        }
    }

    /**
     * Posted so that it runs after the current layout pass. The finder placeholder spans the hole
     * vertically and is narrowed by half the stroke on each side. The top and bottom views fill
     * the space between the safe area and the hole.
     */
    open fun resizeContentViews() {
        post {
            finderPlaceholderView?.let { finderView ->
                val params = finderView.layoutParams as LayoutParams
                val centerShift = strokeWidth / 2
                params.apply {
                    topMargin = overlayTopPadding
                    marginStart = overlayLeftPadding + centerShift.toInt()
                    marginEnd = overlayRightPadding + centerShift.toInt()
                    height = measuredHeight - overlayBottomPadding - overlayTopPadding
                }
                finderView.layoutParams = params
            }
            topPlaceholderView?.let { topView ->
                val params = topView.layoutParams as LayoutParams
                params.topMargin = safeAreaInsets.top
                params.height = overlayTopPadding - safeAreaInsets.top
                topView.layoutParams = params
            }
            bottomPlaceholderView?.let { bottomView ->
                val params = bottomView.layoutParams as LayoutParams
                params.bottomMargin = safeAreaInsets.bottom
                params.height = overlayBottomPadding - safeAreaInsets.bottom
                bottomView.layoutParams = params
            }
        }
    }

    fun setOverlayColor(overlayColor: Int) {
        this.overlayColor = overlayColor
        initPaintAndRect()
        invalidate()
    }

    fun setStrokeColor(strokeColor: Int) {
        this.strokeColor = strokeColor
        initPaintAndRect()
        invalidate()
    }

    /**
     * Stroke width is divided by scaleX so the border keeps its on-screen thickness when the view
     * is scaled. The hole is inset by half the stroke so that the stroke, drawn centered on the
     * rectangle edge, starts at the padding: with a padding of 32 and a stroke of 4, the left edge
     * is 34 and the stroke covers 32 to 36.
     */
    fun initPaintAndRect() {
        //init paints
        strokePaint.apply {
            color = strokeColor
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            strokeWidth = this@FinderOverlayView.strokeWidth / scaleX
        }

        fillPaint.color = overlayColor
        //init rects
        val strokeOffset = strokeWidth / 2
        val strokedLeft = strokeOffset + overlayLeftPadding
        val strokedRight = strokeOffset + overlayRightPadding
        val strokedTop = strokeOffset + overlayTopPadding
        val strokedBottom = strokeOffset + overlayBottomPadding
        finderRect = RectF(
                strokedLeft,
                strokedTop,
                width - strokedRight,
                height - strokedBottom)

        viewRect = RectF(0F, 0F, width.toFloat(), height.toFloat())
    }

    /**
     * The overlay and border are drawn before super.dispatchDraw, so child views appear on top of
     * them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        if (viewRect == null || finderRect == null) {
            initPaintAndRect()
        }
        finderRect?.let { finderRectF ->
            viewRect?.let { viewRectF ->
                //Draw the overlay and cut out the finder inside a separate layer
                canvas.saveLayer(viewRectF, null)

                // The fill and the clearing shape share an offscreen layer, so SRC_OUT erases only
                // the fill there. restore then composites the layer, with its hole, onto the
                // canvas.
                canvas.drawRect(viewRectF, fillPaint)
                // The corner radius is divided by scaleX, like the stroke width, to keep its
                // on-screen size.
                canvas.drawRoundRect(
                    finderRectF,
                    cornerRadius / scaleX,
                    cornerRadius / scaleX,
                    clearPaint
                )
                canvas.restore()

                //drawing the finder border
                canvas.drawRoundRect(
                    finderRectF,
                    cornerRadius / scaleX,
                    cornerRadius / scaleX,
                    strokePaint
                )
            }
        }
        super.dispatchDraw(canvas)
    }

    /**
     * Dropping the cached rectangles makes the next dispatchDraw rebuild them for the new size;
     * the paddings themselves are kept.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        viewRect = null
        finderRect = null
    }

    /**
     * The paints depend on scaleX, so they are rebuilt whenever the scale changes. setScaleY
     * rebuilds them too, although only scaleX is read.
     */
    override fun setScaleX(scaleX: Float) {
        super.setScaleX(scaleX)
        initPaintAndRect()
        invalidate()
    }

    override fun setScaleY(scaleY: Float) {
        super.setScaleY(scaleY)
        initPaintAndRect()
        invalidate()
    }

    /**
     * A null argument keeps that side's current value. The result goes through the finderInsets
     * setter, which posts a layout update.
     */
    fun setFinderInset(left: Int?=null, top: Int?=null, right: Int?=null, bottom: Int?=null) {
        with (finderInsets) {
            finderInsets = Insets.of(left ?: this.left,
                top ?: this.top,
                right ?: this.right,
                bottom ?: this.bottom)
        }
    }

    /**
     * Same as setFinderInset, except that the safeAreaInsets setter posts an update only if a side
     * actually changed.
     */
    fun setSafeAreaInset(left: Int?=null, top: Int?=null, right: Int?=null, bottom: Int?=null) {
        with (safeAreaInsets) {
            safeAreaInsets = Insets.of(left ?: this.left,
                top ?: this.top,
                right ?: this.right,
                bottom ?: this.bottom)
        }
    }
}

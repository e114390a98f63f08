/*
 * Draws three nodes in a row joined by two horizontal links, and styles each link from its
 * LinkState in the current Links value. setLinks stores the pair, refreshes the accessibility
 * description, and starts or stops a single repeating animator. That animator drives phase, which
 * onDraw uses to move the dots and dashes. updateAnimation runs again on attach, on window
 * visibility changes and on every link change. As a result the animator exists only while the view
 * is attached, its window is visible, and a link is ACTIVE, OK or CONNECTING. The Paint and Path
 * objects are shared across draws, so each drawing step sets the attributes it depends on.
 */
package app.velox.printagent.proto

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat

/**
 * Three-node status view for the home screen:
 *   [ ValidaChef ]  ──link?──  [ this phone ]  ──link?──  [ printer ]
 *
 * Each link draws in a visually distinct way per [LinkState]: a green
 * halo with fast travelling points for ACTIVE, fewer and slower points
 * for OK, an animated dashed line for CONNECTING, an exclamation badge
 * for ATTENTION, a red dashed line with a cross badge for BROKEN and a
 * dotted grey line for OFF. Animation runs only while the view is
 * visible and at least one link warrants it.
 */
class ConnectionDiagramView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * These sizes are converted from dp once, at construction, using the display metrics the view
     * had at that time.
     */
    private val nodeRadius = dp(28f)
    private val iconSize = dp(28f)
    private val gap = dp(6f)
    private val badgeRadius = dp(10f)

    private val nodePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = dp(2.2f)
        color = Color.WHITE
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = sp(12f)
        color = color(R.color.vc_text)
    }
    private val path = Path()

    private val cloudIcon =
        checkNotNull(ContextCompat.getDrawable(context, R.drawable.ic_node_cloud)).mutate()
    private val phoneIcon =
        checkNotNull(ContextCompat.getDrawable(context, R.drawable.ic_node_phone)).mutate()
    private val printerIcon =
        checkNotNull(ContextCompat.getDrawable(context, R.drawable.ic_node_printer)).mutate()

    /**
     * Both links start as OFF, so before the first setLinks the diagram shows dotted grey links
     * and greyed outer nodes.
     */
    private var links = Links(LinkState.OFF, LinkState.OFF)
    /**
     * Holds the animator's value between 0 and 1, and every moving effect is derived from it. When
     * the animator stops, the drawing freezes at the last phase.
     */
    private var phase = 0f
    /**
     * Null whenever no animation should run. updateAnimation and onDetachedFromWindow keep at most
     * one instance alive.
     */
    private var animator: ValueAnimator? = null

    init {
        // Set at construction so the view already has an accessibility description before setLinks
        // is first called.
        contentDescription = HomeStatus.linksDescription(links)
    }

    private fun dp(v: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics
    )

    private fun sp(v: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics
    )

    private fun color(id: Int) = ContextCompat.getColor(context, id)

    fun setLinks(value: Links) {
        // An equal value returns early, so repeated identical updates neither restart the
        // animation nor force a redraw.
        if (value == links) return
        links = value
        contentDescription = HomeStatus.linksDescription(value)
        updateAnimation()
        invalidate()
    }

    /**
     * ATTENTION, BROKEN and OFF are drawn without motion, so links in only those states do not
     * keep the animator running.
     */
    private fun animated(s: LinkState) =
        s == LinkState.ACTIVE || s == LinkState.OK || s == LinkState.CONNECTING

    private fun updateAnimation() {
        val shouldRun = isAttachedToWindow && windowVisibility == VISIBLE &&
            (animated(links.cloud) || animated(links.printer))
        // A new animator is created only when none exists, so repeated calls leave a running cycle
        // and its phase untouched. An existing animator is cancelled only when it should stop.
        if (shouldRun && animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                // Each cycle lasts 1600 ms with linear progress, so phase rises evenly from 0 to 1
                // and then wraps.
                duration = 1600L
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener {
                    // Every frame stores the new phase and requests a redraw. cancel() ends these
                    // updates.
                    phase = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        } else if (!shouldRun) {
            animator?.cancel()
            animator = null
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateAnimation()
    }

    override fun onDetachedFromWindow() {
        // The animator is cancelled and cleared before super, so no update listener keeps
        // invalidating a detached view. Attaching again recreates it through updateAnimation.
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updateAnimation()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The desired height adds the top padding, the node diameter, an 8dp gap, one line of
        // label text and the bottom padding. The width asks only for the suggested minimum, so
        // under wrap_content resolveSize settles on that minimum instead of a useful width.
        val labelHeight = labelPaint.fontSpacing
        val desired = (paddingTop + nodeRadius * 2 + dp(8f) + labelHeight +
            paddingBottom).toInt()
        setMeasuredDimension(
            resolveSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(maxOf(desired, suggestedMinimumHeight), heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        // The outer node centres sit one radius plus 8dp inside the padding, and the phone sits
        // midway between them.
        val left = paddingLeft + nodeRadius + dp(8f)
        val right = width - paddingRight - nodeRadius - dp(8f)
        val mid = (left + right) / 2f
        val cy = paddingTop + nodeRadius

        // Each link starts a radius plus gap past one node centre and ends the same distance
        // before the next. With a radius of 28dp and a gap of 6dp, that is 34dp from each centre.
        // Links are drawn before nodes, so the nodes paint over the ends of the links.
        drawLink(canvas, left + nodeRadius + gap, mid - nodeRadius - gap, cy, links.cloud)
        drawLink(canvas, mid + nodeRadius + gap, right - nodeRadius - gap, cy, links.printer)

        // An outer node is shown lit unless its link is OFF or BROKEN. The phone node is always
        // drawn lit.
        val cloudOn = links.cloud != LinkState.OFF && links.cloud != LinkState.BROKEN
        val printerOn = links.printer != LinkState.OFF && links.printer != LinkState.BROKEN

        drawNode(canvas, left, cy, cloudIcon, cloudOn, "ValidaChef")
        drawNode(canvas, mid, cy, phoneIcon, true, "Este celular")
        drawNode(canvas, right, cy, printerIcon, printerOn, "Impressora")
    }

    private fun drawNode(
        canvas: Canvas, cx: Float, cy: Float,
        icon: Drawable, on: Boolean, label: String,
    ) {
        // The colour resources are resolved on every draw, so each frame reads the current values.
        nodePaint.color = color(if (on) R.color.vc_black else R.color.vc_node_off)
        canvas.drawCircle(cx, cy, nodeRadius, nodePaint)

        // SRC_IN recolours the icon's opaque pixels with a single colour. The icons were mutated
        // at construction, so this filter does not reach other users of the same drawable.
        icon.colorFilter = PorterDuffColorFilter(
            color(if (on) R.color.vc_yellow else R.color.vc_node_off_icon),
            PorterDuff.Mode.SRC_IN,
        )
        val half = iconSize / 2f
        icon.setBounds(
            (cx - half).toInt(), (cy - half).toInt(),
            (cx + half).toInt(), (cy + half).toInt(),
        )
        icon.draw(canvas)

        // ascent() is negative, so subtracting it moves the baseline down until the top of the
        // text sits 8dp below the circle.
        val labelY = cy + nodeRadius + dp(8f) - labelPaint.ascent()
        canvas.drawText(label, cx, labelY, labelPaint)
    }

    private fun drawLink(canvas: Canvas, x1: Float, x2: Float, y: Float, s: LinkState) {
        // When the view is too narrow, the space between two nodes collapses or inverts. The link
        // is then skipped rather than drawn backwards.
        if (x2 <= x1) return

        path.reset()
        path.moveTo(x1, y)
        path.lineTo(x2, y)
        val mid = (x1 + x2) / 2f

        // The effect and alpha are reset from the previous link because linePaint is shared. The
        // ACTIVE and OK halo then lowers alpha to 70.
        linePaint.pathEffect = null
        linePaint.alpha = 255
        when (s) {
            LinkState.ACTIVE, LinkState.OK -> {
                // Halo + travelling light points: ACTIVE gets four fast
                // points, OK three slower ones.
                linePaint.color = color(R.color.vc_link_ok)
                linePaint.alpha = 70
                linePaint.strokeWidth = dp(4f)
                canvas.drawPath(path, linePaint)
                dotPaint.color = color(R.color.vc_link_ok)
                val dots = if (s == LinkState.ACTIVE) 4 else 3
                val speed = if (s == LinkState.ACTIVE) 2f else 1f
                for (i in 0 until dots) {
                    // The dots are spaced evenly by i/dots and shifted by phase times speed,
                    // modulo 1. For ACTIVE at phase 0.3 this gives t values of 0.6, 0.85, 0.1 and
                    // 0.35. A speed of 2 makes each dot cross the link twice per cycle.
                    val t = ((phase * speed + i.toFloat() / dots) % 1f)
                    canvas.drawCircle(x1 + (x2 - x1) * t, y, dp(3.5f), dotPaint)
                }
            }
            LinkState.CONNECTING -> {
                // Moving dashes while the connection is being checked.
                linePaint.color = color(R.color.vc_link_wait)
                linePaint.strokeWidth = dp(3f)
                linePaint.pathEffect =
                    DashPathEffect(floatArrayOf(dp(7f), dp(6f)), -phase * dp(13f))
                canvas.drawPath(path, linePaint)
            }
            LinkState.ATTENTION -> {
                // Solid line with a static exclamation badge.
                linePaint.color = color(R.color.vc_link_wait)
                linePaint.strokeWidth = dp(3f)
                canvas.drawPath(path, linePaint)
                val yellow = color(R.color.vc_link_wait)
                badge(canvas, mid, y, yellow) { cx, cy ->
                    canvas.drawLine(cx, cy - dp(5f), cx, cy + dp(1f), markPaint)
                    canvas.drawPoint(cx, cy + dp(4.5f), markPaint)
                }
            }
            LinkState.BROKEN -> {
                // Red static dashed line with a cross badge at the middle.
                linePaint.color = color(R.color.vc_state_error)
                linePaint.strokeWidth = dp(3f)
                linePaint.pathEffect = DashPathEffect(floatArrayOf(dp(5f), dp(6f)), 0f)
                canvas.drawPath(path, linePaint)
                val red = color(R.color.vc_state_error)
                badge(canvas, mid, y, red) { cx, cy ->
                    val r = dp(4f)
                    canvas.drawLine(cx - r, cy - r, cx + r, cy + r, markPaint)
                    canvas.drawLine(cx - r, cy + r, cx + r, cy - r, markPaint)
                }
            }
            LinkState.OFF -> {
                linePaint.color = color(R.color.vc_link_off)
                linePaint.strokeWidth = dp(3f)
                // The near-zero dash combined with the round cap draws each dash as a round dot,
                // with dots spaced 7dp apart.
                linePaint.pathEffect = DashPathEffect(floatArrayOf(0.1f, dp(7f)), 0f)
                canvas.drawPath(path, linePaint)
            }
        }
        // Clears the effect so a dash pattern does not carry into later uses of linePaint.
        linePaint.pathEffect = null
    }

    /** Draws a white-ringed circular badge with an inner mark. */
    private fun badge(
        canvas: Canvas, cx: Float, cy: Float, fill: Int,
        mark: (Float, Float) -> Unit,
    ) {
        // The white circle is 2dp larger and drawn first, so only a white ring shows around the
        // fill. The mark is drawn last, on top of both.
        badgePaint.color = Color.WHITE
        canvas.drawCircle(cx, cy, badgeRadius + dp(2f), badgePaint)
        badgePaint.color = fill
        canvas.drawCircle(cx, cy, badgeRadius, badgePaint)
        mark(cx, cy)
    }
}

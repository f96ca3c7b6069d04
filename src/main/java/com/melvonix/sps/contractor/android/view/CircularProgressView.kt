/*
 * Draws a circular arc whose sweep follows progress against max, optionally over a full-length
 * track arc, styled from XML attributes at construction. Setting progress animates the drawn angle
 * toward its target, invalidating on each frame, and onDraw paints whatever angle is stored at
 * that moment.
 */
package com.melvonix.sps.contractor.android.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator

import androidx.core.content.res.getColorOrThrow

import com.melvonix.sps.contractor.android.R

class CircularProgressView constructor(
    context: Context,
    attrs: AttributeSet
) : View(context, attrs) {

    var progress: Int = 0
        set(value) {
            field = value
            val sweepAngle = sweepAngleFromProgress(value)
            // Starts from the angle currently shown, so a value set mid-animation continues from
            // wherever the arc is rather than jumping.
            val animator = ValueAnimator.ofFloat(currentSweepAngle, sweepAngle)
            animator.interpolator = DecelerateInterpolator()
            animator.duration = 1000
            animator.addUpdateListener { valueAnimator ->
                currentSweepAngle = valueAnimator.animatedValue as Float
                invalidate()
            }
            animator.start()
        }

    var max: Int = 100

    var trackColor: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    var progressColor: Int = Color.RED
        set(value) {
            field = value
            invalidate()
        }

    private var strokeWidth: Float = 8f
        set(value) {
            field = value
            invalidate()
        }

    private var startAngle: Float = 0f

    var maxSweepAngle = 360f
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var currentSweepAngle = 0f

    init {
        val typedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.CircularProgressView, 0, 0
        )

        try {
            // Order matters: maxSweepAngle and max are read before progress because its setter
            // converts progress to an angle with them; progress defaults to 100, a full arc with
            // the default max.
            startAngle = typedArray.getFloat(R.styleable.CircularProgressView_cpvStartAngle, -90f)
            maxSweepAngle = typedArray.getFloat(R.styleable.CircularProgressView_cpvMaxAngle, 360f)
            max = typedArray.getInt(R.styleable.CircularProgressView_cpvMax, 100)
            progress = typedArray.getInt(R.styleable.CircularProgressView_cpvProgress, 100)
            strokeWidth = typedArray.getDimension(R.styleable.CircularProgressView_cpvStrokeWidth, 8f)
            trackColor = typedArray.getColor(R.styleable.CircularProgressView_cpvTrackColor, 0)
            // Unlike the others this attribute has no default, so leaving it out of the XML makes
            // construction throw.
            progressColor = typedArray.getColorOrThrow(R.styleable.CircularProgressView_cpvProgressColor)
        } finally {
            typedArray.recycle()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas ?: return

        val smallerDimension = minOf(width, height)

        // Insets the oval by half the stroke so the stroke stays inside a square of the smaller
        // side; a 200x100 view with stroke 8 gives an oval from 4 to 96 on both axes.
        val padding = strokeWidth / 2
        val rect = RectF(padding, padding, smallerDimension - padding, smallerDimension - padding)

        paint.apply {
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
            strokeWidth = this@CircularProgressView.strokeWidth
        }

        // A track color of 0 means no track is drawn.
        if (trackColor != 0) {
            paint.color = trackColor
            canvas.drawArc(rect, startAngle, maxSweepAngle, false, paint)
        }

        paint.color = progressColor
        canvas.drawArc(rect, startAngle, currentSweepAngle, false, paint)
    }

    private fun sweepAngleFromProgress(progress: Int): Float {
        // Scales progress to degrees and caps it at maxSweepAngle: with 360 and max 100, progress
        // 25 gives 90, and 150 gives 540, capped to 360.
        return minOf(maxSweepAngle / max * progress, maxSweepAngle)
    }
}

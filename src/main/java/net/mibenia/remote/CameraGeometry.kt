/*
 * Computes how a camera frame must be rotated for streaming and builds the Matrix that fits a
 * preview view onto that frame. textureTransform calls streamRotation to decide whether the
 * frame's width and height swap before scaling, then centers the scaled frame and undoes the
 * display rotation around the view center.
 */
package net.mibenia.remote

import android.graphics.Matrix
import android.graphics.RectF

/** Pure camera rotation and preview transform math. */
object CameraGeometry {
    @JvmStatic
    fun streamRotation(sensor: Int, display: Int, front: Boolean): Int =
        (sensor + (if (front) display else -display) + 360) % 360

    /** Maps the view onto the scaled, centered frame rectangle and undoes the display rotation. */
    fun textureTransform(
        viewWidth: Int,
        viewHeight: Int,
        width: Int,
        height: Int,
        sensor: Int,
        display: Int,
        front: Boolean,
    ): Matrix {
        val sideways = streamRotation(
            sensor,
            display,
            front,
        ) % 180 != 0
        // The smaller ratio keeps the whole frame visible; e.g. a 1080x1920 view with a sideways
        // 1920x1080 frame gives min(1080/1080, 1920/1920) = 1.
        val scale = minOf(
            viewWidth / (if (sideways) height else width).toFloat(),
            viewHeight / (if (sideways) width else height).toFloat(),
        )
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        val frameRect = RectF(
            0f,
            0f,
            (if (sensor % 180 == 0) width else height) * scale,
            (if (sensor % 180 == 0) height else width) * scale,
        ).apply { offset(viewRect.centerX() - centerX(), viewRect.centerY() - centerY()) }
        return Matrix().apply {
            setRectToRect(viewRect, frameRect, Matrix.ScaleToFit.FILL)
            postRotate(-display.toFloat(), viewRect.centerX(), viewRect.centerY())
        }
    }
}

/*
 * Renders the widget title as a bitmap of bold rounded text filled with a horizontal colour
 * gradient. The gradient stops are shared read-only through getWidgetTitleGradientStops. The
 * bitmap is sized to the measured text.
 */
package de.garvivo.mem

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.ceil

private val widgetTitleGradientStops = listOf(
    0.0f to 0xFF3C9BFF.toInt(),
    0.28f to 0xFF587CFF.toInt(),
    0.55f to 0xFFB8A9FF.toInt(),
    1.0f to 0xFFF4F0FF.toInt()
)

fun getWidgetTitleGradientStops(): List<Pair<Float, Int>> = widgetTitleGradientStops

/**
 * Rendert den Widget-Titel mit einem Farbverlauf als Bild. Die Bitmap-Breite richtet sich nach dem tatsächlichen Text.
 */
fun createWidgetTitleBitmap(context: Context, text: String): Bitmap {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        // 19 scaled pixels follow the user's font scale. For example, a scale of 2.0 gives a 38 px
        // text size.
        textSize = 19f * context.resources.displayMetrics.scaledDensity
        typeface = Typeface.create("sans-serif-rounded", Typeface.BOLD)
    }
    val metrics = paint.fontMetrics
    // Measured widths are rounded up, for example 120.3 becomes 121. Both sizes are at least 1
    // because createBitmap rejects a zero width or height, which happens for empty text.
    val textWidth = ceil(paint.measureText(text)).toInt().coerceAtLeast(1)
    val textHeight = ceil(metrics.bottom - metrics.top).toInt().coerceAtLeast(1)
    // The gradient runs across exactly the text width, and CLAMP holds the end colours past either
    // edge.
    paint.shader = LinearGradient(
        0f,
        0f,
        textWidth.toFloat(),
        0f,
        widgetTitleGradientStops.map { it.second }.toIntArray(),
        widgetTitleGradientStops.map { it.first }.toFloatArray(),
        Shader.TileMode.CLAMP
    )
    val bitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888)
    // fontMetrics.top is negative, so drawing the baseline at -top places the tallest glyphs at
    // the top edge. The height from top to bottom keeps descenders inside the bitmap.
    Canvas(bitmap).drawText(text, 0f, -metrics.top, paint)
    return bitmap
}

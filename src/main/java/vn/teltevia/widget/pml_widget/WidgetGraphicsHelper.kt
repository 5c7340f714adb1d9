/*
 * Renders widget artwork into new ARGB_8888 bitmaps: a rounded card background chosen by an
 * appearance string and a custom color, and a square weather icon chosen by a numeric code. Each
 * public function clamps its size inputs, draws on a Canvas over the fresh bitmap and returns it,
 * with no caching or state kept between calls. The icon function maps a 100-unit design grid to
 * pixels through the factor s = size/100 and passes scaled positions to private shape helpers for
 * sun, moon, cloud, rain and lightning, each of which builds its own Paint.
 */
package vn.teltevia.widget.pml_widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.min

/**
 * Vẽ background rounded + hiệu ứng thủy tinh và icon thời tiết cho widget.
 */
object WidgetGraphicsHelper {

    /**
     * Paints are picked in priority order: a non-transparent customBgColor wins over any
     * appearance, then "light", then "dark", and any other string takes the glass branch driven by
     * glassOpacity and isNightFallback; fill and border are drawn on one inset rect, then a top
     * highlight is added only for liquidGlass without a custom color.
     */
    fun createBackgroundBitmap(
        widthPx: Int,
        heightPx: Int,
        appearance: String,
        glassOpacity: Int,
        cornerRadiusPx: Float,
        customBgColor: Int,
        isNightFallback: Boolean
    ): Bitmap {
        // The 120 px floor keeps the later radius clamp valid, since min(w, h) / 2.2 is then at
        // least 54.5, above the lower bound of 8, so coerceIn never gets a max below its min.
        val w = widthPx.coerceAtLeast(160)
        val h = heightPx.coerceAtLeast(120)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // Inset by 1.5 px so the 1.6 px stroke, centered on the rect edge, stays inside the bitmap
        // instead of being clipped.
        val rect = RectF(1.5f, 1.5f, w - 1.5f, h - 1.5f)
        // Example: a requested 80 px radius on a 160x120 bitmap is cut to 120 / 2.2 ≈ 54.5,
        // keeping the corners from overlapping.
        val radius = cornerRadiusPx.coerceIn(8f, min(w, h) / 2.2f)

        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.6f
        }

        if (customBgColor != Color.TRANSPARENT) {
            // For liquidGlass, opacity 50 gives t = 0.5 and alpha 115; the clamp to 8..95 keeps
            // alpha between 18 and 218, and other appearances use a fixed 240. Only the RGB of
            // customBgColor is used, so its own alpha is ignored.
            val alpha = if (appearance == "liquidGlass") {
                val t = glassOpacity.coerceIn(8, 95) / 100f
                (230f * t).toInt()
            } else {
                240
            }
            val r = Color.red(customBgColor)
            val g = Color.green(customBgColor)
            val b = Color.blue(customBgColor)
            // The diagonal gradient ends at 85% of both alpha and each channel, e.g. red 200 with
            // alpha 240 ends at red 170 with alpha 204.
            p.shader = LinearGradient(
                0f, 0f, w.toFloat(), h.toFloat(),
                Color.argb(alpha, r, g, b),
                Color.argb((alpha * 0.85f).toInt(), (r * 0.85f).toInt(), (g * 0.85f).toInt(), (b * 0.85f).toInt()),
                Shader.TileMode.CLAMP
            )
            stroke.color = Color.argb(90, 255, 255, 255)
        } else if (appearance == "light") {
            p.shader = LinearGradient(
                0f, 0f, 0f, h.toFloat(),
                Color.argb(245, 252, 253, 255),
                Color.argb(242, 238, 243, 252),
                Shader.TileMode.CLAMP
            )
            stroke.color = Color.argb(38, 15, 23, 42)
        } else if (appearance == "dark") {
            p.shader = LinearGradient(
                0f, 0f, w.toFloat(), h.toFloat(),
                Color.argb(240, 20, 28, 48),
                Color.argb(244, 10, 15, 29),
                Shader.TileMode.CLAMP
            )
            stroke.color = Color.argb(65, 255, 255, 255)
        } else {
            // Opacity is clamped to 0..100, so the start alpha runs 18..163 and the end alpha
            // 12..127; e.g. 50 gives 90 and 69.
            val t = glassOpacity.coerceIn(0, 100) / 100f
            val a1 = (18f + 145f * t).toInt().coerceIn(18, 195)
            val a2 = (12f + 115f * t).toInt().coerceIn(12, 165)
            if (isNightFallback) {
                p.shader = LinearGradient(
                    0f, 0f, w.toFloat(), h.toFloat(),
                    Color.argb(a1, 30, 44, 76),
                    Color.argb(a2, 12, 19, 38),
                    Shader.TileMode.CLAMP
                )
            } else {
                p.shader = LinearGradient(
                    0f, 0f, w.toFloat(), h.toFloat(),
                    Color.argb(a1, 25, 38, 68),
                    Color.argb(a2, 15, 24, 46),
                    Shader.TileMode.CLAMP
                )
            }
            // The border uses a shader, not a flat color, so it fades from brighter at top-left to
            // dimmer at bottom-right.
            stroke.shader = LinearGradient(
                0f, 0f, w.toFloat(), h.toFloat(),
                Color.argb(155, 255, 255, 255),
                Color.argb(45, 255, 255, 255),
                Shader.TileMode.CLAMP
            )
        }

        // Fill comes before stroke so the border is drawn on top of the gradient.
        canvas.drawRoundRect(rect, radius, radius, p)
        canvas.drawRoundRect(rect, radius, radius, stroke)

        // Liquid glass: vệt sáng phía trên.
        if (appearance == "liquidGlass" && customBgColor == Color.TRANSPARENT) {
            val highlight = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The gradient spans only the top 35% of the height and clamps to fully
                // transparent below, so filling the whole rounded rect lightens just the upper
                // band.
                shader = LinearGradient(
                    0f, 0f, 0f, h * 0.35f,
                    Color.argb(40, 255, 255, 255),
                    Color.argb(0, 255, 255, 255),
                    Shader.TileMode.CLAMP
                )
            }
            canvas.drawRoundRect(rect, radius, radius, highlight)
        }

        return bmp
    }

    /**
     * Code groups are tested in a fixed order and the first match returns; any code outside them,
     * such as 71 or a negative value, falls through to the sun-and-cloud drawing at the end, which
     * ignores isDay. isDay matters only for the clear and partly groups.
     */
    fun createWeatherIconBitmap(
        wmoCode: Int,
        isDay: Boolean,
        sizePx: Int
    ): Bitmap {
        // Example: size 200 gives s = 2, so grid point (50, 50) lands at pixel (100, 100);
        // requests under 48 px are raised to 48.
        val size = sizePx.coerceAtLeast(48)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val s = size / 100f

        val isClear = wmoCode == 0 || wmoCode == 1
        val isPartly = wmoCode == 2
        val isOvercast = wmoCode == 3 || wmoCode == 45 || wmoCode == 48
        val isRain = (wmoCode in 51..67) || (wmoCode in 80..82)
        val isThunder = wmoCode >= 95

        if (isClear) {
            if (isDay) drawSun(c, 50f * s, 50f * s, 23f * s, s)
            else drawMoon(c, 50f * s, 50f * s, 22f * s, s)
            return bmp
        }

        if (isPartly) {
            if (isDay) drawSun(c, 65f * s, 36f * s, 16f * s, s)
            else drawMoon(c, 65f * s, 36f * s, 15f * s, s)
            // The cloud gets its own scale argument (here 1 grid unit) and is drawn after the sun
            // or moon so it overlaps them.
            drawCloud(c, 45f * s, 58f * s, 1f * s, false)
            return bmp
        }

        if (isOvercast) {
            // The darker cloud is drawn first so the lighter, lower cloud sits in front of it.
            drawCloud(c, 54f * s, 45f * s, 0.85f * s, true)
            drawCloud(c, 44f * s, 56f * s, 1f * s, false)
            return bmp
        }

        if (isRain) {
            drawCloud(c, 48f * s, 44f * s, 0.95f * s, true)
            // Drops and the bolt use fixed grid positions below the cloud, independent of the
            // cloud center passed above.
            drawRainDrops(c, s)
            return bmp
        }

        if (isThunder) {
            drawCloud(c, 48f * s, 42f * s, 0.95f * s, true)
            drawLightning(c, s)
            return bmp
        }

        drawSun(c, 64f * s, 36f * s, 16f * s, s)
        drawCloud(c, 45f * s, 58f * s, 0.98f * s, false)
        return bmp
    }

    /**
     * Layers are drawn glow, rays, core, so the core covers the inner ray ends; cx, cy and r are
     * already in pixels, and s only scales the ray stroke width.
     */
    private fun drawSun(canvas: Canvas, cx: Float, cy: Float, r: Float, s: Float) {
        val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                cx, cy, r * 1.65f,
                Color.argb(110, 255, 200, 50),
                Color.argb(0, 255, 180, 0),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawCircle(cx, cy, r * 1.65f, glow)

        val ray = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FDB813")
            strokeWidth = 3.2f * s
            strokeCap = Paint.Cap.ROUND
        }
        // Eight rays at 45° steps each run from 1.18r to 1.45r out from the center, outside the
        // core and within the glow radius of 1.65r.
        for (i in 0 until 8) {
            val angle = Math.toRadians((i * 45).toDouble())
            val cos = kotlin.math.cos(angle).toFloat()
            val sin = kotlin.math.sin(angle).toFloat()
            canvas.drawLine(
                cx + cos * r * 1.18f,
                cy + sin * r * 1.18f,
                cx + cos * r * 1.45f,
                cy + sin * r * 1.45f,
                ray
            )
        }

        val core = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                cx - r, cy - r, cx + r, cy + r,
                Color.parseColor("#FFE066"),
                Color.parseColor("#FF8C00"),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawCircle(cx, cy, r, core)
    }

    /**
     * A crescent is made by cutting an offset circle of radius 0.85r out of the full disc, then
     * two small dots sized by s are placed up and to the right.
     */
    private fun drawMoon(canvas: Canvas, cx: Float, cy: Float, r: Float, s: Float) {
        val moon = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                cx - r, cy - r, cx + r, cy + r,
                Color.parseColor("#FEF08A"),
                Color.parseColor("#F59E0B"),
                Shader.TileMode.CLAMP
            )
        }
        val base = Path().apply { addCircle(cx, cy, r, Path.Direction.CW) }
        val notch = Path().apply { addCircle(cx + 0.48f * r, cy - 0.25f * r, 0.85f * r, Path.Direction.CW) }
        // Path.op changes base in place to base minus notch, leaving the crescent outline.
        base.op(notch, Path.Op.DIFFERENCE)
        canvas.drawPath(base, moon)

        val star = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FEF9C3") }
        canvas.drawCircle(cx + 0.9f * r, cy - 0.8f * r, 2.8f * s, star)
        canvas.drawCircle(cx + 1.25f * r, cy - 0.1f * r, 2.0f * s, star)
    }

    /**
     * Here s is the cloud's own scale, which callers pass as a multiple of the grid factor, and
     * dark selects the grayer gradient. Three circles and a base rounded rect go into one path,
     * all clockwise, so with the default winding fill their overlaps fill as a single shape.
     */
    private fun drawCloud(canvas: Canvas, cx: Float, cy: Float, s: Float, dark: Boolean) {
        val top = if (dark) "#E2E8F0" else "#FFFFFF"
        val bottom = if (dark) "#94A3B8" else "#CBD5E1"
        val cloud = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                cx, cy - 22f * s, cx, cy + 18f * s,
                Color.parseColor(top),
                Color.parseColor(bottom),
                Shader.TileMode.CLAMP
            )
        }
        val path = Path().apply {
            addCircle(cx - 16f * s, cy + 2f * s, 14f * s, Path.Direction.CW)
            addCircle(cx - 2f * s, cy - 7f * s, 18f * s, Path.Direction.CW)
            addCircle(cx + 16f * s, cy + 1f * s, 14f * s, Path.Direction.CW)
            addRoundRect(
                RectF(cx - 30f * s, cy - 2f * s, cx + 30f * s, cy + 16f * s),
                12f * s,
                12f * s,
                Path.Direction.CW
            )
        }
        canvas.drawPath(path, cloud)
    }

    private fun drawRainDrops(canvas: Canvas, s: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#38BDF8")
            strokeWidth = 4.2f * s
            strokeCap = Paint.Cap.ROUND
        }
        // With the i % 2 offset the strokes start at grid y 66, 71 and 66, and each runs 12 units
        // down and 4 units left.
        val xs = floatArrayOf(32f, 48f, 64f)
        for (i in xs.indices) {
            val x = xs[i] * s
            val y = (66f + (i % 2) * 5f) * s
            canvas.drawLine(x, y, x - 4f * s, y + 12f * s, p)
        }
    }

    private fun drawLightning(canvas: Canvas, s: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FACC15")
            style = Paint.Style.FILL
        }
        // A closed six-point outline in grid units spanning y 54 to 88, filled below the cloud
        // drawn before it.
        val bolt = Path().apply {
            moveTo(52f * s, 54f * s)
            lineTo(42f * s, 72f * s)
            lineTo(50f * s, 72f * s)
            lineTo(45f * s, 88f * s)
            lineTo(62f * s, 67f * s)
            lineTo(53f * s, 67f * s)
            close()
        }
        canvas.drawPath(bolt, p)
    }
}

/*
 * Robolectric tests of how the widget is drawn: the default layout's texts and progress bars, each
 * layout style, appearance and visibility settings, per-instance resizing, tap areas that open
 * MainActivity on a tab, and battery scaling in SystemStatsHelper.readStats. render() stores
 * settings and then either places a widget or redraws the existing ones. Several tests therefore
 * call it repeatedly, and each call's settings add to those already stored.
 */
package vn.teltevia.widget.pml_widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextClock
import android.widget.TextView
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.teltevia.widget.pml_widget.WidgetTestSupport.app
import vn.teltevia.widget.pml_widget.WidgetTestSupport.placeWidgets
import vn.teltevia.widget.pml_widget.WidgetTestSupport.prefs
import vn.teltevia.widget.pml_widget.WidgetTestSupport.textOf
import vn.teltevia.widget.pml_widget.WidgetTestSupport.viewOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * Monday first, so index dayOfWeek.value - 1 gives the name for LocalDate's 1 (Monday) to 7
     * (Sunday).
     */
    private val weekdays = listOf("Thứ Hai", "Thứ Ba", "Thứ Tư", "Thứ Năm", "Thứ Sáu", "Thứ Bảy", "Chủ Nhật")
    /**
     * Read once when the test object is built. A run that crosses midnight would compare against
     * the earlier day.
     */
    private val today = LocalDate.now()

    @Before
    fun device() = WidgetTestSupport.giveReadings()

    /**
     * Booleans and Ints are stored as their own types, and every other value as its string. For
     * example, "1.2" for cfg_clockScale stays a string, and a colour passed as Int stays an Int.
     */
    private fun render(vararg settings: Pair<String, Any>): View {
        val edit = prefs().edit()
        for ((key, value) in settings) {
            when (value) {
                is Boolean -> edit.putBoolean(key, value)
                is Int -> edit.putInt(key, value)
                else -> edit.putString(key, value.toString())
            }
        }
        edit.commit()
        val ids = AppWidgetManager.getInstance(app).getAppWidgetIds(ComponentName(app, PmlAppWidgetProvider::class.java))
        // The first render places a widget. Later renders reuse the existing id and redraw all
        // widgets with the new settings.
        val id = if (ids.isEmpty()) placeWidgets()[0] else ids[0].also { PmlAppWidgetProvider.updateAllWidgets(app) }
        return viewOf(id)
    }

    private fun progress(view: View, id: Int) = view.findViewById<ProgressBar>(id).progress

    @Test
    fun placedWidgetShowsSystemStatsLayoutFromSettingsAndReadings() {
        // The battery, temperature, RAM and storage values below come from the default readings
        // installed by device(). Only the two weather keys are set here.
        val v = render("weather_temp" to "29°", "weather_location" to "Huế")
        assertEquals("HH:mm", v.findViewById<TextClock>(R.id.tv_clock).format24Hour)
        assertEquals("${weekdays[today.dayOfWeek.value - 1]}, ${today.dayOfMonth} tháng ${today.monthValue}", textOf(v, R.id.tv_date))
        // The lunar line is matched by pattern, not exact text, because today's lunar date changes
        // from day to day.
        assertTrue(textOf(v, R.id.tv_lunar).matches(Regex("Âm lịch: \\d{1,2}/\\d{1,2} · \\S+ \\S+")))
        assertEquals("29°", textOf(v, R.id.tv_weather_temp))
        assertEquals("Huế", textOf(v, R.id.tv_location))
        assertTrue(v.findViewById<ImageView>(R.id.iv_weather_icon).drawable is BitmapDrawable)
        // The lightning mark appears because the default readings report charging.
        assertEquals("● PIN ⚡", textOf(v, R.id.lbl_battery))
        assertEquals("67%", textOf(v, R.id.tv_battery))
        assertEquals(67, progress(v, R.id.pb_battery))
        assertEquals("36.5°C", textOf(v, R.id.tv_temp))
        assertEquals(55, progress(v, R.id.pb_temp))
        assertEquals("37% (3.0G)", textOf(v, R.id.tv_ram))
        assertEquals(37, progress(v, R.id.pb_ram))
        assertEquals("40 GB", textOf(v, R.id.tv_storage))
        assertEquals(31, progress(v, R.id.pb_storage))
        // The seven week cells run Monday to Sunday, so today's cell is at dayOfWeek.value - 1.
        val cells = WidgetTestSupport.weekCells
            .map { v.findViewById<TextView>(it) }
        val todayCell = cells[today.dayOfWeek.value - 1]
        assertEquals(listOf("T2", "T3", "T4", "T5", "T6", "T7", "CN"), cells.map { it.text.lines()[0] })
        assertEquals("${today.dayOfMonth}", todayCell.text.lines()[1])
        // Today's cell is the only one drawn in white.
        assertEquals(listOf(todayCell), cells.filter { it.currentTextColor == Color.WHITE })
    }

    @Test
    fun eachStyleFillsItsOwnLayout() {
        // Seven days of daily forecast, so the styles that show forecast cells have data to fill
        // them.
        val daily = WidgetTestSupport.dailyJson(7)
        var v = render("cfg_layoutStyle" to "htcPro", "weather_daily_json" to daily)
        // The htcPro date line joins the solar date, the lunar date and the day's stem and branch
        // in brackets.
        assertTrue(textOf(v, R.id.tv_date).matches(Regex(".+, \\d+/\\d+ • ÂL \\d+/\\d+ \\(\\S+ \\S+\\)")))
        assertEquals("⚡ 67% · 37°C", textOf(v, R.id.tv_battery))
        assertEquals("Có mây · Hà Nội", textOf(v, R.id.tv_weather_desc))
        assertEquals(":", textOf(v, R.id.tv_flip_colon))

        v = render("cfg_layoutStyle" to "combined")
        assertEquals("⚡ 67%", textOf(v, R.id.tv_battery))
        assertTrue(textOf(v, R.id.tv_lunar).startsWith("Âm lịch "))
        assertEquals(listOf("31°", "28°", "30°", "26°"), listOf(R.id.fc_temp_0, R.id.fc_temp_1, R.id.fc_temp_2, R.id.fc_temp_3).map { textOf(v, it) })

        v = render("cfg_layoutStyle" to "classic")
        assertEquals("● PIN ⚡ SẠC", textOf(v, R.id.lbl_battery))
        assertEquals("Có mây", textOf(v, R.id.tv_weather_desc))
        assertEquals("📍 Hà Nội", textOf(v, R.id.tv_location))
        // The classic layout has no RAM card at all, not just a hidden one.
        assertNull(v.findViewById(R.id.card_ram))

        v = render("cfg_layoutStyle" to "simple")
        assertEquals("31° 24°", textOf(v, R.id.fc_temp_0))
        assertEquals(LunarCalendarHelper.weekdayShort(java.util.Calendar.getInstance()), textOf(v, R.id.fc_day_0))
        assertTrue(textOf(v, R.id.tv_date).contains(" • ÂL "))

        // An unrecognised style still draws a layout with the battery percent and all seven week
        // cells.
        v = render("cfg_layoutStyle" to "unknown")
        assertEquals("67%", textOf(v, R.id.tv_battery))
        assertTrue(v.findViewById<View>(R.id.week_day_6) != null)
    }

    @Test
    fun appearanceAndTogglesChangeColoursSizesAndCards() {
        // Light appearance, RAM card and lunar line off, clock scaled by 1.2.
        var v = render("cfg_appearance" to "light", "cfg_showRam" to false, "cfg_showLunar" to false, "cfg_clockScale" to "1.2")
        assertEquals(Color.parseColor("#0F172A"), v.findViewById<TextView>(R.id.tv_date).currentTextColor)
        assertEquals(View.GONE, v.findViewById<View>(R.id.card_ram).visibility)
        assertEquals(View.GONE, v.findViewById<View>(R.id.tv_lunar).visibility)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.card_storage).visibility)
        // textSize is in pixels. Dividing by scaledDensity gives sp, expected to be 38 × 1.2 =
        // 45.6.
        assertEquals(38f * 1.2f, v.findViewById<TextView>(R.id.tv_clock).textSize / app.resources.displayMetrics.scaledDensity, 0.01f)
        val light = (v.findViewById<ImageView>(R.id.widget_bg_image).drawable as BitmapDrawable).bitmap
        // The centre pixel of the light background is near white in red, and the dark one below is
        // near black.
        assertTrue(Color.red(light.getPixel(light.width / 2, light.height / 2)) > 230)

        // A custom text colour overrides the dark appearance's own colour. Forecast mode replaces
        // the week row's lunar marks with weather.
        v = render("cfg_appearance" to "dark", "cfg_customTextColor" to 0xFFFF0000.toInt(), "cfg_weekRowMode" to "forecast",
            "weather_daily_json" to WidgetTestSupport.dailyJson(7))
        assertEquals(0xFFFF0000.toInt(), v.findViewById<TextView>(R.id.tv_date).currentTextColor)
        val dark = (v.findViewById<ImageView>(R.id.widget_bg_image).drawable as BitmapDrawable).bitmap
        assertTrue(Color.red(dark.getPixel(dark.width / 2, dark.height / 2)) < 40)
        // In forecast mode the lines after the weekday are the day's emoji and its max
        // temperature.
        assertEquals(listOf("☀️", "31°"), textOf(v, R.id.week_day_0).lines().drop(1))
        assertEquals(Color.WHITE, v.findViewById<TextView>(R.id.week_day_0).currentTextColor)
    }

    @Test
    fun resizeRedrawsOnlyThatInstanceAtItsSize() {
        // Two widgets, and only widget a is resized, to 400 × 320.
        val (a, b) = placeWidgets(2).toList()
        WidgetTestSupport.resize(a, 400, 320)
        val clockA = viewOf(a).findViewById<TextView>(R.id.tv_clock).textSize
        val clockB = viewOf(b).findViewById<TextView>(R.id.tv_clock).textSize
        // Widget a's clock is 1.28 times widget b's, so the resize reached only widget a's draw.
        assertEquals(1.28f, clockA / clockB, 0.01f)
        val bg = (viewOf(a).findViewById<ImageView>(R.id.widget_bg_image).drawable as BitmapDrawable).bitmap
        // Widget a's background is 440 × 352, which is 1.1 times its 400 × 320 size on both sides.
        // Widget b keeps its own 440 × 247.
        assertEquals(listOf(440, 352), listOf(bg.width, bg.height))
        val bgB = (viewOf(b).findViewById<ImageView>(R.id.widget_bg_image).drawable as BitmapDrawable).bitmap
        assertEquals(listOf(440, 247), listOf(bgB.width, bgB.height))
    }

    @Test
    fun tapAreasOpenMainActivityOnTheirTab() {
        val v = render()
        // Each area's click must start MainActivity with the tab in the data URI. Every start is
        // read and removed, so the next check sees only its own start.
        for ((area, tab) in listOf(R.id.area_clock to "calendar", R.id.area_weather to "weather", R.id.area_system to "system",
            R.id.area_week to "calendar", R.id.widget_root to "widget")) {
            assertTrue(v.findViewById<View>(area).performClick())
            val started = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component?.className)
            assertEquals(Uri.parse("pmlwidget://open?tab=$tab"), started.data)
        }
        // With taps off, a newly drawn widget has no click handlers: performClick returns false
        // and nothing is started.
        prefs().edit().putBoolean("cfg_tapToOpen", false).commit()
        val off = viewOf(placeWidgets()[0])
        assertFalse(off.findViewById<View>(R.id.area_clock).performClick())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun mainActivityStartsFromALaunchIntent() {
        // The same URI form the tap areas send.
        val intent = Intent(app, MainActivity::class.java).setData(Uri.parse("pmlwidget://open?tab=weather"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertFalse(activity.isFinishing)
        assertEquals("weather", activity.intent.data?.getQueryParameter("tab"))
    }

    @Test
    fun readStatsScalesTheBatteryLevelToPercent() {
        // A level of 45 on a scale of 50 gives 90%, and a temperature of 412 in tenths gives 41.2
        // °C. The intent has no charging extras, so isCharging is false.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50).putExtra("temperature", 412))
        val stats = SystemStatsHelper.readStats(app)
        assertEquals(90, stats.batteryLevel)
        assertFalse(stats.isCharging)
        assertEquals(41.2, stats.batteryTempC, 0.001)
        assertEquals(8.0, stats.ramTotalGb, 0.001)
        assertEquals(128.0, stats.storageTotalGb, 0.001)
    }
}

package vn.teltevia.widget.pml_widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextClock
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.teltevia.widget.pml_widget.WidgetTestSupport.app
import vn.teltevia.widget.pml_widget.WidgetTestSupport.prefs

/**
 * The start: the launcher's and the device's part under Robolectric, kept out of the test run.
 * mvn -q test -Dtest=WidgetStartExample -Dcfg_layoutStyle=classic [-Dcfg_appearance=light ...]
 * The launcher sizes it -Dwidth x -Dheight dp (320 x 220). Settings come from -Dcfg_* and -Dweather_*, readings from -Dbattery and -Dcharging; the refresh
 * fetches the weather from the forecast stand-in, fed -Dreadings (default stubs/forecast/readings.json).
 */
@RunWith(RobolectricTestRunner::class)
class WidgetStartExample {
    private val width = System.getProperty("width", "320").toInt()
    private val height = System.getProperty("height", "220").toInt()

    @Test
    fun start() {
        val settings = prefs().edit()
        for (name in System.getProperties().stringPropertyNames().filter { it.startsWith("cfg_") || it.startsWith("weather_") }) {
            val value = System.getProperty(name)
            if (value == "true" || value == "false") settings.putBoolean(name, value.toBoolean()) else settings.putString(name, value)
        }
        settings.commit()
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()) // the device's clock, for the TextClocks
        WidgetTestSupport.giveReadings(
            level = System.getProperty("battery", "67").toInt(),
            charging = System.getProperty("charging", "true").toBoolean(),
        )
        val id = WidgetTestSupport.placeWidgets()[0]
        WidgetTestSupport.resize(id, width, height)
        show("placed", WidgetTestSupport.viewOf(id))

        val stub = WidgetTestSupport.startForecastStub(System.getProperty("readings", "stubs/forecast/readings.json"))
        try {
            prefs().edit().putString("weather_api_url", stub.baseUrl()).commit()
            WidgetTestSupport.viewOf(id).findViewById<View>(R.id.btn_refresh).performClick()
            check(WidgetTestSupport.awaitWeatherShown(id)) { "no weather from the stand-in" }
        } finally {
            stub.stop()
        }
        show("refreshed", WidgetTestSupport.viewOf(id))
    }

    private fun show(stage: String, view: View) {
        tickClocks(view)
        val density = app.resources.displayMetrics.density
        val w = (width * density).toInt()
        val h = (height * density).toInt()
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(0xFF475569.toInt()) }.also { view.draw(it) }
        val style = prefs().getString("cfg_layoutStyle", "systemStats")
        val png = File(System.getProperty("project.build.directory", "target"), "widget-$style-$stage.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $style, $stage: ${png.path}")
        WidgetTestSupport.shownTexts(view).forEach { println("  " + it.replace("\n", " | ")) }
    }

    /** A launcher's window ticks its TextClocks; this view has none, so they are ticked once here. */
    private fun tickClocks(view: View) {
        if (view is TextClock) view.refreshTime()
        if (view is ViewGroup) (0 until view.childCount).forEach { tickClocks(view.getChildAt(it)) }
    }
}

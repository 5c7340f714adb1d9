package vn.teltevia.widget.pml_widget

import android.app.ActivityManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** What the launcher and the device do around the widget, for the tests and the start example. */
object WidgetTestSupport {
    const val GB = 1024L * 1024 * 1024

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun prefs() = app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

    /** Battery 67 % charging at 36.5 °C, 3 of 8 GiB RAM used, 40 of 128 GiB storage free. */
    fun giveReadings(level: Int = 67, charging: Boolean = true, tempTenths: Int = 365) {
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(
                    BatteryManager.EXTRA_STATUS,
                    if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING,
                )
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tempTenths),
        )
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 8 * GB; availMem = 5 * GB }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (128 * GB / 4096).toInt(), (40 * GB / 4096).toInt(), (40 * GB / 4096).toInt())
    }

    /** Places widgets as the launcher does: ENABLED and UPDATE reach the provider. */
    fun placeWidgets(count: Int = 1): IntArray = shadowOf(AppWidgetManager.getInstance(app))
        .createWidgets(PmlAppWidgetProvider::class.java, R.layout.widget_layout_system, count)

    /** The launcher's resize: new size options for one instance, in dp. */
    fun resize(id: Int, width: Int, height: Int) {
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height)
        }
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun viewOf(id: Int): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)

    fun textOf(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    val weekCells = intArrayOf(R.id.week_day_0, R.id.week_day_1, R.id.week_day_2, R.id.week_day_3, R.id.week_day_4, R.id.week_day_5, R.id.week_day_6)

    /** Runs the main looper until a background thread's work shows (10 s at most). */
    fun waitFor(done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Waits until the widget shows the fetched temperature. */
    fun awaitWeatherShown(id: Int): Boolean = waitFor {
        val fetched = prefs().getString("weather_temp", null)
        fetched != null && textOf(viewOf(id), R.id.tv_weather_temp) == fetched
    }

    /** The forecast stand-in on a free port, fed a readings file. */
    fun startForecastStub(readings: String = "stubs/forecast/readings.json") =
        openmeteo.ForecastStubServer(0, org.json.JSONObject(java.io.File(readings).readText()))

    /** Open-Meteo days as fetchAndSaveWeather saves them, from today: max 31, 28, 30, 26, ... */
    fun dailyJson(days: Int): String = org.json.JSONArray((0 until days).map { i ->
        org.json.JSONObject().put("date", java.time.LocalDate.now().plusDays(i.toLong()).toString())
            .put("tempMax", listOf(31.2, 28.4, 30.0, 26.0)[i % 4]).put("tempMin", 24.4 - i % 2).put("weatherCode", i % 4)
    }).toString()

    /** Every text the widget shows, in layout order. */
    fun shownTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

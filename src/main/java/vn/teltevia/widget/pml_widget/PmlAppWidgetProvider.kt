/*
 * Renders a home-screen widget into RemoteViews in one of five layouts: system stats (the
 * default), htcPro, combined, classic and simple. Its inputs are settings and cached weather
 * stored in the HomeWidgetPreferences shared preferences, plus the live clock, the lunar date and
 * device stats. Every redraw goes through updateAllWidgets, which calls buildRemoteViews once per
 * placed widget with that widget's size options. buildRemoteViews chooses the layout, works out
 * colours and scales, fills the style's views, then wires the refresh button and the deep-link tap
 * targets. Lifecycle callbacks and broadcasts trigger redraws, and a one-shot midnight alarm is
 * re-armed each time its broadcast is handled.
 */
package vn.teltevia.widget.pml_widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import es.antonborri.home_widget.HomeWidgetLaunchIntent

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray

class PmlAppWidgetProvider : AppWidgetProvider() {

    /**
     * Everything that draws or schedules lives in the companion, so it can be called without a
     * provider instance and without the widget ids a system update would pass.
     */
    companion object {
        /**
         * Action of the refresh button's broadcast. onReceive matches it to redraw at once and
         * then start a weather fetch on a background thread.
         */
        const val ACTION_REFRESH_WIDGET = "vn.teltevia.widget.ACTION_REFRESH_WIDGET"

        /**
         * Looks up ids by component, so it redraws every placed instance of this provider whatever
         * ids the caller had. It returns early when none is placed.
         */
        fun updateAllWidgets(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, PmlAppWidgetProvider::class.java))
            if (ids.isEmpty()) return
            for (id in ids) {
                // Each instance gets its own options bundle, so widgets of different sizes get
                // background bitmaps and text scales for their own size.
                mgr.updateAppWidget(id, buildRemoteViews(context, mgr.getAppWidgetOptions(id)))
            }
        }

        /**
         * Arms a one-shot alarm for 00:00:03 of the next day so the date, weekday and lunar text
         * roll over. It does not repeat, so the onReceive branch that handles its broadcast calls
         * this again.
         */
        fun scheduleMidnightRefresh(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Adding a day before zeroing the fields always targets tomorrow. Called at 23:59:58
            // it fires five seconds later; called at 00:00:01 it targets the midnight a day later.
            val c = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 3)
                set(Calendar.MILLISECOND, 0)
            }
            // The alarm's intent carries no widget id extras, so super.onReceive does not route it
            // to onUpdate. The ACTION_APPWIDGET_UPDATE branch of onReceive does the redraw and
            // re-arming.
            val intent = Intent(context, PmlAppWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            }
            // A fixed request code with FLAG_UPDATE_CURRENT returns the same PendingIntent on
            // every call. AlarmManager.set replaces an alarm holding an equal PendingIntent, so
            // repeated calls leave one pending alarm. FLAG_IMMUTABLE is required when targeting
            // Android 12 or later.
            val pending = PendingIntent.getBroadcast(
                context, 9001, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // RTC does not wake the device, and set() is inexact on newer Android. If the device
            // sleeps past midnight, the redraw comes when the alarm is delivered later.
            am.set(AlarmManager.RTC, c.timeInMillis, pending)
        }

        /**
         * Builds a complete RemoteViews from scratch on every call: preferences are reread, stats
         * recomputed and bitmaps regenerated, and nothing is kept between calls. A null options
         * bundle gives the fallback 320 by 180 size.
         */
        private fun buildRemoteViews(context: Context, options: Bundle?): RemoteViews {
            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

            // Every key has a default, so before anything is written the widget renders the system
            // stats layout with the liquidGlass appearance.
            val layoutStyle = prefs.getString("cfg_layoutStyle", "systemStats")
                ?: "systemStats"
            val appearance = prefs.getString("cfg_appearance", "liquidGlass")
                ?: "liquidGlass"
            // Numeric settings come from the raw preference map through the SystemStatsHelper
            // readers with a default. SharedPreferences.getInt would throw ClassCastException when
            // the stored value has another type.
            val glassOpacity = SystemStatsHelper.readIntSafe(prefs.all["cfg_glassOpacity"], 42)
            val cornerRadius = SystemStatsHelper.readIntSafe(prefs.all["cfg_cornerRadius"], 24)
            // The user's clock scale is clamped to 0.8–1.3 first; a stored 2.0 becomes 1.3.
            val clockScale = SystemStatsHelper.readDoubleSafe(prefs.all["cfg_clockScale"], 1.0).coerceIn(0.8, 1.3).toFloat()
            val showSeconds = prefs.getBoolean("cfg_showSeconds", false)
            val showLunar = prefs.getBoolean("cfg_showLunar", true)
            val showWeather = prefs.getBoolean("cfg_showWeather", true)
            val showBattery = prefs.getBoolean("cfg_showBattery", true)
            val showTemp = prefs.getBoolean("cfg_showTemp", true)
            val showRam = prefs.getBoolean("cfg_showRam", true)
            val showStorage = prefs.getBoolean("cfg_showStorage", true)
            val tapToOpen = prefs.getBoolean("cfg_tapToOpen", true)
            // For the text colour, a stored 0 means no custom colour (see textColor). The
            // background value is passed to the bitmap helper as stored.
            val customBgColor = SystemStatsHelper.readIntSafe(prefs.all["cfg_customBgColor"], 0)
            val customTextColor = SystemStatsHelper.readIntSafe(prefs.all["cfg_customTextColor"], 0)
            val weekRowMode = prefs.getString("cfg_weekRowMode", "calendar")
                ?: "calendar"

            // Weather strings are shown exactly as stored. These defaults appear until the keys
            // exist.
            val weatherLocation = prefs.getString("weather_location", "Hà Nội") ?: "Hà Nội"
            val weatherTemp = prefs.getString("weather_temp", "25°") ?: "25°"
            val weatherCondition = prefs.getString("weather_condition", "Có mây") ?: "Có mây"
            val weatherCode = SystemStatsHelper.readIntSafe(prefs.all["weather_code"], 2)
            // Daily forecast array read by populateSystemWeekRow and populateForecastRow, which
            // need date, weatherCode, tempMax and, for the forecast row, tempMin in each element.
            // Missing data gives an empty array.
            val dailyJson = prefs.getString("weather_daily_json", "[]") ?: "[]"

            // Any unrecognised style string gets the system layout, matching the else branch of
            // the style switch below.
            val layoutRes = when (layoutStyle) {
                "htcPro"   -> R.layout.widget_layout_htc
                "combined" -> R.layout.widget_layout_combined
                "classic"  -> R.layout.widget_layout_classic
                "simple"   -> R.layout.widget_layout_simple
                else       -> R.layout.widget_layout_system
            }
            val views = RemoteViews(context.packageName, layoutRes)

            // By AppWidgetManager's convention, portrait size is min width by max height and
            // landscape is max width by min height, both in dp. A missing or non-positive value
            // falls back to 320 by 180.
            val isLandscape = context.resources.configuration.orientation ==
                Configuration.ORIENTATION_LANDSCAPE
            val ww = options?.getInt(
                if (isLandscape) AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
                else AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320
            )?.takeIf { it > 0 } ?: 320
            val wh = options?.getInt(
                if (isLandscape) AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
                else AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180
            )?.takeIf { it > 0 } ?: 180
            // Map the widget size so its longer side becomes 440 px for the background bitmap.
            val mapScale = 440f / maxOf(ww, wh)
            // The shorter side has a floor. 320 by 180 gives scale 1.375, a 440 by 247 bitmap and
            // corner radius 24 → 33. A 100 by 400 widget gives scale 1.1 and width 110, raised to
            // 160.
            val bmpW = (ww * mapScale).toInt().coerceAtLeast(160)
            val bmpH = (wh * mapScale).toInt().coerceAtLeast(120)
            val bmpRadius = cornerRadius * mapScale

            // Height in dp picks the base scale, which is multiplied by the clock scale and capped
            // at 1.5. Height 250 with clock scale 1.3 gives 1.15 × 1.3 = 1.495; height 320 gives
            // 1.28 × 1.3 = 1.664, capped to 1.5.
            val scaleBase = when { wh >= 300 -> 1.28f; wh >= 240 -> 1.15f; else -> 1f }
            val textScale = (scaleBase * clockScale).coerceAtMost(1.5f)

            // Night mode only reaches the background bitmap; the text colours depend on appearance
            // and custom colour alone.
            val isNightMode = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
            val isLightApp = appearance == "light"

            // Only the "light" appearance gets dark default text. Every other appearance defaults
            // to white unless a non-zero custom colour is stored.
            val textColor = if (customTextColor != 0) customTextColor else
                if (isLightApp) Color.parseColor("#0F172A") else Color.WHITE
            // Secondary text keeps the main colour's RGB at alpha 0xD7 (215 of 255, about 84%
            // opaque), replacing any alpha the custom colour had.
            val subTextColor = Color.argb(
                0xD7,
                Color.red(textColor),
                Color.green(textColor),
                Color.blue(textColor)
            )
            val accentColor = Color.parseColor(if (isLightApp) "#2563EB" else "#38BDF8")

            val cardBg = if (isLightApp) R.drawable.bg_card_light else R.drawable.bg_card_dark

            // The background is a bitmap at the mapped size with opacity, radius, custom colour
            // and night mode drawn in. It is set before the style switch, so it applies to
            // whichever layout was inflated.
            val bgBmp = WidgetGraphicsHelper.createBackgroundBitmap(
                bmpW, bmpH, appearance, glassOpacity, bmpRadius, customBgColor, isNightMode
            )
            views.setImageViewBitmap(R.id.widget_bg_image, bgBmp)

            // One Calendar snapshot supplies the hour, date and lunar date for this render, so all
            // texts agree even if the render crosses a minute.
            val cal = Calendar.getInstance()
            val hour = cal.get(Calendar.HOUR_OF_DAY)
            // Hours 6 through 18 inclusive count as day, so 06:00–18:59 gets the day variant of
            // the weather icon.
            val isDay = hour in 6..18

            val clockPattern = if (showSeconds) "HH:mm:ss" else "HH:mm"
            val todayDay = cal.get(Calendar.DAY_OF_MONTH)
            val todayMonth = cal.get(Calendar.MONTH) + 1
            val todayWeekday = LunarCalendarHelper.weekdayName(cal)
            val lunarDate = LunarCalendarHelper.solarToLunar(cal)
            val dayCanChi = LunarCalendarHelper.getDayCanChi(lunarDate.julianDay)
            // Device stats are read once per render; the branches below use battery level,
            // charging state, battery temperature, RAM and storage.
            val stats = SystemStatsHelper.readStats(context)

            when (layoutStyle) {

                "htcPro" -> {
                    // htcPro: each flip box gets a background drawable chosen by appearance, the
                    // same way cardBg picks its card.
                    val flipBg = if (isLightApp) R.drawable.bg_flip_light else R.drawable.bg_flip_dark
                    views.setInt(R.id.flip_box_hour, "setBackgroundResource", flipBg)
                    views.setInt(R.id.flip_box_minute, "setBackgroundResource", flipBg)

                    // The scale is clamped again to 0.8–1.35 before multiplying 46 sp. A textScale
                    // of 1.495 becomes 1.35, giving 62.1 sp.
                    val clockSp = textScale.coerceIn(0.8f, 1.35f) * 46f
                    views.setTextViewTextSize(R.id.tv_clock_hour, TypedValue.COMPLEX_UNIT_SP, clockSp)
                    views.setTextColor(R.id.tv_clock_hour, textColor)
                    views.setTextViewTextSize(R.id.tv_clock_minute, TypedValue.COMPLEX_UNIT_SP, clockSp)
                    views.setTextColor(R.id.tv_clock_minute, textColor)
                    views.setTextColor(R.id.tv_flip_colon, textColor)

                    views.setViewVisibility(R.id.area_weather, if (showWeather) View.VISIBLE else View.GONE)
                    views.setInt(R.id.card_weather, "setBackgroundResource", cardBg)
                    val wIcon = WidgetGraphicsHelper.createWeatherIconBitmap(weatherCode, isDay, 72)
                    views.setImageViewBitmap(R.id.iv_weather_icon, wIcon)
                    views.setTextViewText(R.id.tv_weather_temp, weatherTemp)
                    views.setTextColor(R.id.tv_weather_temp, textColor)
                    views.setTextViewText(R.id.tv_weather_desc, "$weatherCondition · $weatherLocation")
                    views.setTextColor(R.id.tv_weather_desc, subTextColor)

                    val dateStr = if (showLunar)
                        "$todayWeekday, $todayDay/$todayMonth • ÂL ${lunarDate.shortLabel()} ($dayCanChi)"
                    else
                        "$todayWeekday, $todayDay/$todayMonth"
                    views.setTextViewText(R.id.tv_date, dateStr)
                    views.setTextColor(R.id.tv_date, textColor)

                    views.setInt(R.id.tv_battery, "setBackgroundResource", cardBg)
                    views.setViewVisibility(R.id.tv_battery, if (showBattery) View.VISIBLE else View.GONE)
                    val batIcon = if (stats.isCharging) "⚡" else "🔋"
                    // Locale.US fixes the digits and decimal point whatever the device locale.
                    // Level 80 at 31.4 °C gives "🔋 80% · 31°C", and "⚡" replaces the battery sign
                    // while charging.
                    views.setTextViewText(R.id.tv_battery, String.format(Locale.US, "%s %d%% · %.0f°C", batIcon, stats.batteryLevel, stats.batteryTempC))
                    views.setTextColor(R.id.tv_battery, textColor)
                }

                "simple" -> {
                    val dateStr = if (showLunar)
                        "$todayWeekday, $todayDay/$todayMonth • ÂL ${lunarDate.shortLabel()}"
                    else
                        "$todayWeekday, $todayDay/$todayMonth"
                    views.setTextViewText(R.id.tv_date, dateStr)
                    views.setTextColor(R.id.tv_date, subTextColor)

                    // setFormat24Hour and setFormat12Hour are TextClock methods called by
                    // reflection. Giving both the same pattern shows 24-hour time whatever the
                    // system setting, and the clock keeps ticking between redraws.
                    views.setCharSequence(R.id.tv_clock, "setFormat24Hour", clockPattern)
                    views.setCharSequence(R.id.tv_clock, "setFormat12Hour", clockPattern)
                    views.setTextViewTextSize(R.id.tv_clock, TypedValue.COMPLEX_UNIT_SP, 40f * textScale)
                    views.setTextColor(R.id.tv_clock, textColor)

                    views.setViewVisibility(R.id.area_weather, if (showWeather) View.VISIBLE else View.GONE)
                    val wIcon = WidgetGraphicsHelper.createWeatherIconBitmap(weatherCode, isDay, 72)
                    views.setImageViewBitmap(R.id.iv_weather_icon, wIcon)
                    views.setTextViewText(R.id.tv_weather_temp, weatherTemp)
                    views.setTextColor(R.id.tv_weather_temp, textColor)
                    views.setTextViewText(R.id.tv_location, "📍 $weatherLocation")
                    views.setTextColor(R.id.tv_location, subTextColor)
                    // Simple layout: four forecast cells, each showing both max and min
                    // temperature.
                    populateForecastRow(
                        views,
                        intArrayOf(R.id.fc_day_0, R.id.fc_day_1, R.id.fc_day_2, R.id.fc_day_3),
                        intArrayOf(R.id.fc_icon_0, R.id.fc_icon_1, R.id.fc_icon_2, R.id.fc_icon_3),
                        intArrayOf(R.id.fc_temp_0, R.id.fc_temp_1, R.id.fc_temp_2, R.id.fc_temp_3),
                        dailyJson, textColor, subTextColor, true
                    )
                }

                "combined" -> {
                    views.setInt(R.id.area_clock, "setBackgroundResource", cardBg)
                    val hmSp = 34f * textScale
                    views.setTextViewTextSize(R.id.tv_clock_hour, TypedValue.COMPLEX_UNIT_SP, hmSp)
                    views.setTextColor(R.id.tv_clock_hour, textColor)
                    views.setTextViewTextSize(R.id.tv_clock_minute, TypedValue.COMPLEX_UNIT_SP, hmSp)
                    // Minutes take the accent colour while the hour keeps the main text colour.
                    views.setTextColor(R.id.tv_clock_minute, accentColor)
                    views.setViewVisibility(R.id.tv_battery, if (showBattery) View.VISIBLE else View.GONE)
                    views.setTextViewText(R.id.tv_battery, (if (stats.isCharging) "⚡" else "🔋") + " " + stats.batteryLevel + "%")
                    views.setTextColor(R.id.tv_battery, subTextColor)

                    views.setTextViewText(R.id.tv_date, "$todayWeekday, $todayDay/$todayMonth")
                    views.setTextColor(R.id.tv_date, textColor)
                    views.setViewVisibility(R.id.tv_lunar, if (showLunar) View.VISIBLE else View.GONE)
                    views.setTextViewText(R.id.tv_lunar, "Âm lịch ${lunarDate.shortLabel()} · $dayCanChi")
                    views.setTextColor(R.id.tv_lunar, subTextColor)

                    // This layout hides the weather icon and temperature one by one when weather
                    // is off, instead of hiding a whole weather area.
                    views.setViewVisibility(R.id.iv_weather_icon, if (showWeather) View.VISIBLE else View.GONE)
                    views.setViewVisibility(R.id.tv_weather_temp, if (showWeather) View.VISIBLE else View.GONE)
                    val wIcon = WidgetGraphicsHelper.createWeatherIconBitmap(weatherCode, isDay, 72)
                    views.setImageViewBitmap(R.id.iv_weather_icon, wIcon)
                    views.setTextViewText(R.id.tv_weather_temp, weatherTemp)
                    views.setTextColor(R.id.tv_weather_temp, textColor)

                    views.setInt(R.id.area_forecast, "setBackgroundResource", cardBg)
                    // Same four cell ids as the simple layout, but showMinMax is false, so each
                    // cell shows the maximum only.
                    populateForecastRow(
                        views,
                        intArrayOf(R.id.fc_day_0, R.id.fc_day_1, R.id.fc_day_2, R.id.fc_day_3),
                        intArrayOf(R.id.fc_icon_0, R.id.fc_icon_1, R.id.fc_icon_2, R.id.fc_icon_3),
                        intArrayOf(R.id.fc_temp_0, R.id.fc_temp_1, R.id.fc_temp_2, R.id.fc_temp_3),
                        dailyJson, textColor, subTextColor, false
                    )
                }

                "classic" -> {
                    views.setCharSequence(R.id.tv_clock, "setFormat24Hour", clockPattern)
                    views.setCharSequence(R.id.tv_clock, "setFormat12Hour", clockPattern)
                    views.setTextViewTextSize(R.id.tv_clock, TypedValue.COMPLEX_UNIT_SP, 40f * textScale)
                    views.setTextColor(R.id.tv_clock, textColor)

                    views.setTextViewText(R.id.tv_date, "$todayWeekday, $todayDay tháng $todayMonth")
                    views.setTextColor(R.id.tv_date, textColor)

                    views.setViewVisibility(R.id.tv_lunar, if (showLunar) View.VISIBLE else View.GONE)
                    views.setTextViewText(R.id.tv_lunar, "Âm lịch: ${lunarDate.shortLabel()} · $dayCanChi")
                    views.setTextColor(R.id.tv_lunar, subTextColor)

                    views.setViewVisibility(R.id.area_weather, if (showWeather) View.VISIBLE else View.GONE)
                    views.setTextViewText(R.id.tv_weather_temp, weatherTemp)
                    views.setTextColor(R.id.tv_weather_temp, textColor)
                    views.setInt(R.id.card_weather, "setBackgroundResource", cardBg)
                    val wIcon = WidgetGraphicsHelper.createWeatherIconBitmap(weatherCode, isDay, 72)
                    views.setImageViewBitmap(R.id.iv_weather_icon, wIcon)
                    views.setTextViewText(R.id.tv_weather_desc, weatherCondition)
                    views.setTextColor(R.id.tv_weather_desc, textColor)
                    views.setTextViewText(R.id.tv_location, "📍 $weatherLocation")
                    views.setTextColor(R.id.tv_location, subTextColor)

                    views.setInt(R.id.card_battery, "setBackgroundResource", cardBg)
                    views.setViewVisibility(R.id.card_battery, if (showBattery) View.VISIBLE else View.GONE)
                    views.setTextViewText(R.id.lbl_battery, "● PIN" + if (stats.isCharging) " ⚡ SẠC" else "")
                    views.setTextViewText(R.id.tv_battery, "${stats.batteryLevel}%")
                    views.setTextColor(R.id.tv_battery, textColor)
                    // Level is clamped to 0–100 so the bar stays inside its max of 100.
                    views.setProgressBar(R.id.pb_battery, 100, stats.batteryLevel.coerceIn(0, 100), false)

                    views.setInt(R.id.card_temp, "setBackgroundResource", cardBg)
                    views.setViewVisibility(R.id.card_temp, if (showTemp) View.VISIBLE else View.GONE)
                    views.setTextViewText(R.id.tv_temp, String.format(Locale.US, "%.1f°C", stats.batteryTempC))
                    views.setTextColor(R.id.tv_temp, textColor)
                    // Battery temperature is mapped linearly from 20–50 °C onto the bar. 35 °C
                    // gives 50; 20 °C gives 0, raised to the floor 5; 55 °C gives 116, capped at
                    // 100.
                    views.setProgressBar(R.id.pb_temp, 100, ((stats.batteryTempC - 20) / 30 * 100).toInt().coerceIn(5, 100), false)
                }

                else -> {
                    views.setCharSequence(R.id.tv_clock, "setFormat24Hour", clockPattern)
                    views.setCharSequence(R.id.tv_clock, "setFormat12Hour", clockPattern)
                    // The seconds pattern uses 30 sp as base instead of 38 sp, both scaled by
                    // textScale.
                    val sysClockSp = (if (showSeconds) 30f else 38f) * textScale
                    views.setTextViewTextSize(R.id.tv_clock, TypedValue.COMPLEX_UNIT_SP, sysClockSp)
                    views.setTextColor(R.id.tv_clock, textColor)

                    views.setTextViewText(R.id.tv_date, "$todayWeekday, $todayDay tháng $todayMonth")
                    views.setTextColor(R.id.tv_date, textColor)

                    views.setViewVisibility(R.id.tv_lunar, if (showLunar) View.VISIBLE else View.GONE)
                    views.setTextViewText(R.id.tv_lunar, "Âm lịch: ${lunarDate.shortLabel()} · $dayCanChi")
                    views.setTextColor(R.id.tv_lunar, subTextColor)

                    views.setViewVisibility(R.id.iv_weather_icon, if (showWeather) View.VISIBLE else View.GONE)
                    views.setViewVisibility(R.id.tv_weather_temp, if (showWeather) View.VISIBLE else View.GONE)
                    views.setViewVisibility(R.id.tv_location, if (showWeather) View.VISIBLE else View.GONE)
                    val wIcon = WidgetGraphicsHelper.createWeatherIconBitmap(weatherCode, isDay, 72)
                    views.setImageViewBitmap(R.id.iv_weather_icon, wIcon)
                    views.setTextViewText(R.id.tv_weather_temp, weatherTemp)
                    views.setTextColor(R.id.tv_weather_temp, textColor)
                    views.setTextViewText(R.id.tv_location, weatherLocation)
                    views.setTextColor(R.id.tv_location, subTextColor)

                    views.setInt(R.id.card_battery, "setBackgroundResource", cardBg)
                    views.setViewVisibility(R.id.card_battery, if (showBattery) View.VISIBLE else View.GONE)
                    views.setTextViewText(R.id.lbl_battery, "● PIN" + if (stats.isCharging) " ⚡" else "")
                    views.setTextViewText(R.id.tv_battery, "${stats.batteryLevel}%")
                    views.setTextColor(R.id.tv_battery, textColor)
                    views.setProgressBar(R.id.pb_battery, 100, stats.batteryLevel.coerceIn(0, 100), false)

                    views.setInt(R.id.card_temp, "setBackgroundResource", cardBg)
                    views.setViewVisibility(R.id.card_temp, if (showTemp) View.VISIBLE else View.GONE)
                    views.setTextViewText(R.id.tv_temp, String.format(Locale.US, "%.1f°C", stats.batteryTempC))
                    views.setTextColor(R.id.tv_temp, textColor)
                    views.setProgressBar(R.id.pb_temp, 100, ((stats.batteryTempC - 20) / 30 * 100).toInt().coerceIn(5, 100), false)

                    // RAM bar shows the used share: 3 of 8 GB gives 37, anything under 5 shows 5,
                    // and a total of 0 or less shows 50.
                    val ramPct = if (stats.ramTotalGb > 0) (stats.ramUsedGb / stats.ramTotalGb * 100).toInt().coerceIn(5, 100) else 50
                    views.setInt(R.id.card_ram, "setBackgroundResource", cardBg)
                    views.setViewVisibility(R.id.card_ram, if (showRam) View.VISIBLE else View.GONE)
                    views.setTextViewText(R.id.tv_ram, String.format(Locale.US, "%d%% (%.1fG)", ramPct, stats.ramUsedGb))
                    views.setTextColor(R.id.tv_ram, textColor)
                    views.setProgressBar(R.id.pb_ram, 100, ramPct, false)

                    // Storage bar shows the free share: 32 free of 128 GB gives 25, and a total of
                    // 0 or less shows 60. The label shows free GB rounded to a whole number.
                    val storPct = if (stats.storageTotalGb > 0) (stats.storageFreeGb / stats.storageTotalGb * 100).toInt().coerceIn(5, 100) else 60
                    views.setInt(R.id.card_storage, "setBackgroundResource", cardBg)
                    views.setViewVisibility(R.id.card_storage, if (showStorage) View.VISIBLE else View.GONE)
                    views.setTextViewText(R.id.tv_storage, String.format(Locale.US, "%.0f GB", stats.storageFreeGb))
                    views.setTextColor(R.id.tv_storage, textColor)
                    views.setProgressBar(R.id.pb_storage, 100, storPct, false)

                    // weekRowMode "forecast" tries the seven-day forecast; any other value, or a
                    // failed forecast, shows the current calendar week.
                    populateSystemWeekRow(
                        views,
                        intArrayOf(R.id.week_day_0, R.id.week_day_1, R.id.week_day_2, R.id.week_day_3, R.id.week_day_4, R.id.week_day_5, R.id.week_day_6),
                        weekRowMode,
                        dailyJson,
                        showLunar,
                        textColor,
                        subTextColor
                    )
                }
            }

            // Set outside the style switch, so it targets btn_refresh in whichever layout was
            // inflated, as does the click handler below.
            views.setTextColor(R.id.btn_refresh, subTextColor)

            // A separate action from the alarm's update action lets onReceive tell a button press
            // apart, and only a press starts the weather fetch.
            val refreshIntent = Intent(context, PmlAppWidgetProvider::class.java).apply {
                action = ACTION_REFRESH_WIDGET
            }
            val refreshPendingIntent = PendingIntent.getBroadcast(
                context, 8810, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.btn_refresh, refreshPendingIntent)

            // The root target is set first; a child view with its own PendingIntent takes the
            // click inside its bounds, so the areas below override the root there.
            if (tapToOpen) {
                views.setOnClickPendingIntent(R.id.widget_root, tabIntent(context, "widget"))
                // Keyed on layoutStyle, so an unrecognised style gets the system layout but only
                // the root tap target.
                when (layoutStyle) {
                    "systemStats" -> {
                        views.setOnClickPendingIntent(R.id.area_clock, tabIntent(context, "calendar"))
                        views.setOnClickPendingIntent(R.id.area_weather, tabIntent(context, "weather"))
                        views.setOnClickPendingIntent(R.id.area_system, tabIntent(context, "system"))
                        views.setOnClickPendingIntent(R.id.area_week, tabIntent(context, "calendar"))
                    }
                    "classic" -> {
                        views.setOnClickPendingIntent(R.id.area_clock, tabIntent(context, "calendar"))
                        views.setOnClickPendingIntent(R.id.area_weather, tabIntent(context, "weather"))
                        views.setOnClickPendingIntent(R.id.area_system, tabIntent(context, "system"))
                    }
                    "combined" -> {
                        views.setOnClickPendingIntent(R.id.area_clock, tabIntent(context, "system"))
                        views.setOnClickPendingIntent(R.id.tv_date, tabIntent(context, "calendar"))
                        views.setOnClickPendingIntent(R.id.area_forecast, tabIntent(context, "weather"))
                    }
                    "htcPro" -> {
                        views.setOnClickPendingIntent(R.id.area_clock, tabIntent(context, "widget"))
                        views.setOnClickPendingIntent(R.id.area_weather, tabIntent(context, "weather"))
                        views.setOnClickPendingIntent(R.id.tv_date, tabIntent(context, "calendar"))
                        views.setOnClickPendingIntent(R.id.tv_battery, tabIntent(context, "system"))
                    }
                    "simple" -> {
                        views.setOnClickPendingIntent(R.id.area_weather, tabIntent(context, "weather"))
                        views.setOnClickPendingIntent(R.id.tv_date, tabIntent(context, "calendar"))
                        views.setOnClickPendingIntent(R.id.area_forecast, tabIntent(context, "weather"))
                    }
                }
            }
            return views
        }

        private fun tabIntent(context: Context, tab: String): PendingIntent =
            HomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, Uri.parse("pmlwidget://open?tab=$tab"))

        /**
         * Fills the seven cells of the system layout's week row, so textIds must hold at least
         * seven ids. Forecast mode shows the first seven forecast days. Otherwise, or on fallback,
         * it shows the current Monday-to-Sunday week with solar day and optional lunar day.
         */
        private fun populateSystemWeekRow(
            views: RemoteViews,
            textIds: IntArray,
            mode: String,
            dailyJson: String,
            showLunar: Boolean,
            textColor: Int,
            subTextColor: Int
        ) {
            // Forecast needs at least seven entries. Fewer entries, bad JSON or a missing key all
            // fall through to the calendar loop, which rewrites all seven cells so nothing
            // half-filled remains.
            if (mode == "forecast") {
                try {
                    val arr = JSONArray(dailyJson)
                    if (arr.length() >= 7) {
                        val isoFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        for (i in 0 until 7) {
                            val day = arr.getJSONObject(i)
                            // Only the first ten characters, the yyyy-MM-dd part, are parsed; a
                            // null parse result leaves the calendar at the current time.
                            val dstr = day.getString("date").take(10)
                            val cc = Calendar.getInstance().apply { time = isoFmt.parse(dstr) ?: time }
                            val shortDay = LunarCalendarHelper.weekdayShort(cc)
                            val emoji = SystemStatsHelper.emojiWmo(day.getInt("weatherCode"))
                            // Math.round of a double returns a Long, so 27.5 gives 28.
                            val t = Math.round(day.getDouble("tempMax"))
                            views.setTextViewText(textIds[i], "$shortDay\n$emoji\n${t}°")
                            // The first forecast element is highlighted as today whatever its
                            // date.
                            if (i == 0) {
                                views.setInt(textIds[i], "setBackgroundResource", R.drawable.bg_today_pill)
                                views.setTextColor(textIds[i], Color.WHITE)
                            } else {
                                views.setInt(textIds[i], "setBackgroundResource", 0)
                                views.setTextColor(textIds[i], textColor)
                            }
                        }
                        return
                    }
                } catch (_: Exception) { }
            }

            // Start the week on Monday.
            val realToday = Calendar.getInstance()
            // Cloned so realToday stays unchanged for the today test.
            val weekStart = realToday.clone() as Calendar
            val dayOfWeek = weekStart.get(Calendar.DAY_OF_WEEK)
            // Calendar.SUNDAY is 1 and MONDAY is 2, so offset is the count of days back to Monday:
            // Wednesday (4) gives 2, Sunday gives 6, Monday gives 0.
            val offset = if (dayOfWeek == Calendar.SUNDAY) 6 else dayOfWeek - Calendar.MONDAY
            weekStart.add(Calendar.DAY_OF_MONTH, -offset)

            for (i in 0 until 7) {
                val dayCal = weekStart.clone() as Calendar
                dayCal.add(Calendar.DAY_OF_MONTH, i)
                // Matching year and day of year finds today even when the week spans a month or
                // year boundary.
                val isToday = dayCal.get(Calendar.YEAR) == realToday.get(Calendar.YEAR) &&
                    dayCal.get(Calendar.DAY_OF_YEAR) == realToday.get(Calendar.DAY_OF_YEAR)

                val shortDay = LunarCalendarHelper.weekdayShort(dayCal)
                val solarDay = dayCal.get(Calendar.DAY_OF_MONTH)
                val dayLunar = LunarCalendarHelper.solarToLunar(dayCal)
                // The first day of a lunar month shows day/month (for example "1/8"); other days
                // show the day number only.
                val lunarStr = if (dayLunar.day == 1) "${dayLunar.day}/${dayLunar.month}" else "${dayLunar.day}"

                val cellText = if (showLunar) {
                    "$shortDay\n$solarDay\n$lunarStr"
                } else {
                    "$shortDay\n$solarDay"
                }

                views.setTextViewText(textIds[i], cellText)
                if (isToday) {
                    views.setInt(textIds[i], "setBackgroundResource", R.drawable.bg_today_pill)
                    views.setTextColor(textIds[i], Color.WHITE)
                } else {
                    views.setInt(textIds[i], "setBackgroundResource", 0)
                    views.setTextColor(textIds[i], subTextColor)
                }
            }
        }

        /**
         * Fills one forecast cell per id in dayIds from the JSON array, with iconIds and tempIds
         * read at the same index, so they must be at least as long. Cells past the array's end get
         * empty day and temperature text and keep their icon. An exception stops the loop, leaving
         * earlier cells filled and later ones as they were.
         */
        private fun populateForecastRow(
            views: RemoteViews,
            dayIds: IntArray,
            iconIds: IntArray,
            tempIds: IntArray,
            dailyJson: String,
            textColor: Int,
            subTextColor: Int,
            showMinMax: Boolean
        ) {
            try {
                val arr = JSONArray(dailyJson)
                val iso = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                for (i in dayIds.indices) {
                    if (i < arr.length()) {
                        val day = arr.getJSONObject(i)
                        val cc = Calendar.getInstance().apply { time = iso.parse(day.getString("date").take(10)) ?: time }
                        val shortDay = LunarCalendarHelper.weekdayShort(cc)
                        val wmo = day.getInt("weatherCode")
                        val tMax = Math.round(day.getDouble("tempMax"))
                        val tMin = Math.round(day.getDouble("tempMin"))

                        views.setTextViewText(dayIds[i], shortDay)
                        views.setTextColor(dayIds[i], subTextColor)
                        // Forecast icons always use the day variant, at size 56.
                        views.setImageViewBitmap(iconIds[i], WidgetGraphicsHelper.createWeatherIconBitmap(wmo, true, 56))
                        // Max 31.4 and min 24.6 give "31° 25°" with min/max and "31°" without.
                        val lineTemp = if (showMinMax) "$tMax° $tMin" else "$tMax"
                        views.setTextViewText(tempIds[i], "$lineTemp°")
                        views.setTextColor(tempIds[i], textColor)
                    } else {
                        views.setTextViewText(dayIds[i], "")
                        views.setTextViewText(tempIds[i], "")
                    }
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * The ids argument is not used: every placed instance is redrawn, then the midnight alarm, the
     * refresh job and the realtime service state are rescheduled.
     */
    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        updateAllWidgets(context)
        scheduleMidnightRefresh(context)
        WidgetRefreshJobService.schedule(context)
        WidgetRealtimeService.syncServiceState(context)
    }

    /**
     * A resize rebuilds only this widget from the new options bundle, so its bitmap and text scale
     * follow the new size.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, id: Int, options: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, id, options)
        mgr.updateAppWidget(id, buildRemoteViews(ctx, options))
    }

    /**
     * First instance placed: only scheduling happens here, and drawing comes from onUpdate and the
     * other redraw paths.
     */
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        scheduleMidnightRefresh(ctx)
        WidgetRefreshJobService.schedule(ctx)
        WidgetRealtimeService.syncServiceState(ctx)
    }

    /**
     * Last instance removed: cancels the refresh job and stops the realtime service.
     */
    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
        WidgetRefreshJobService.cancel(ctx)
        ctx.stopService(Intent(ctx, WidgetRealtimeService::class.java))
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // super.onReceive runs first so standard widget broadcasts still reach onUpdate,
        // onEnabled, onDisabled and onAppWidgetOptionsChanged before the custom actions are
        // handled.
        super.onReceive(ctx, intent)
        when (intent.action) {
            ACTION_REFRESH_WIDGET -> {
                // Immediate redraw with the cached weather and fresh stats, before any network
                // work.
                updateAllWidgets(ctx)
                // goAsync keeps the broadcast active after onReceive returns so the thread can
                // finish. finish() sits in finally so it is released even if the fetch throws.
                val pendingResult = goAsync()
                Thread {
                    try {
                        val updated = SystemStatsHelper.fetchAndSaveWeather(ctx)
                        // A second redraw happens only when the fetch returns true.
                        if (updated) updateAllWidgets(ctx)
                    } finally { pendingResult.finish() }
                }.start()
            }
            // Date, time and timezone changes and the alarm's update action all redraw and re-arm
            // the alarm, so a clock or zone change moves it to the new midnight.
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                updateAllWidgets(ctx)
                scheduleMidnightRefresh(ctx)
            }
        }
    }
}

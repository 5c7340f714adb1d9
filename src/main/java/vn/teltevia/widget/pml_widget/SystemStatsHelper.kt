/*
 * Gathers device readings and weather data for the home widget. readStats turns the sticky battery
 * broadcast, ActivityManager memory info and StatFs of the data directory into a
 * NativeSystemStats, with sizes in GiB. fetchAndSaveWeather reads coordinates from shared
 * preferences through readDoubleSafe and calls the Open-Meteo forecast endpoint. It maps the
 * weather code to text and emoji with describeWmo and emojiWmo, then writes the results back into
 * the same preferences file for the widget to show.
 */
package vn.teltevia.widget.pml_widget

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Environment
import android.os.StatFs
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object SystemStatsHelper {

    /**
     * Đọc pin, RAM, storage, nhiệt độ pin.
     */
    fun readStats(context: Context): NativeSystemStats {
        val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Passing a null receiver registers nothing and only returns the last sticky battery
        // broadcast, or null if there is none.
        val battery = context.registerReceiver(null, iFilter)
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // The percentage is the level scaled to 100, e.g. level 45 of scale 50 gives 90; without
        // usable data, 85 is reported.
        val batteryPct = if (level >= 0 && scale > 0) level * 100 / scale else 85

        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery counts as charging.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL

        // The extra is in tenths of a degree, so the fallback 330 becomes 33.0 °C.
        val tempTenths = battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 330) ?: 330
        val batteryTempCelsius = tempTenths / 10.0

        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memoryInfo)
        val totalRamGb = memoryInfo.totalMem.toDouble() / (1024.0 * 1024.0 * 1024.0)
        // Used memory is the total minus what the system reports as available, not a sum of
        // per-process usage.
        val usedRamGb = (memoryInfo.totalMem - memoryInfo.availMem).toDouble() /
            (1024.0 * 1024.0 * 1024.0)

        val stat = StatFs(Environment.getDataDirectory().path)
        val totalStorage = stat.totalBytes.toDouble() / (1024.0 * 1024.0 * 1024.0)
        // availableBytes counts only space usable by apps, which can be less than the free space
        // on the volume.
        val freeStorage = stat.availableBytes.toDouble() / (1024.0 * 1024.0 * 1024.0)

        return NativeSystemStats(
            batteryLevel = batteryPct,
            isCharging = isCharging,
            batteryTempC = batteryTempCelsius,
            ramUsedGb = usedRamGb,
            ramTotalGb = totalRamGb,
            storageFreeGb = freeStorage,
            storageTotalGb = totalStorage,
        )
    }

    /** WMO weather code → tiếng Việt. */
    fun describeWmo(code: Int): String = when (code) {
        // Codes outside the listed values and ranges fall to the last branch; these include 56 to
        // 60, 68 to 70, 78, 79, 83 to 94 and negatives.
        0 -> "Trời quang"
        1 -> "Ít mây"
        2 -> "Có mây"
        3 -> "Nhiều mây"
        45, 48 -> "Sương mù"
        in 51..55 -> "Mưa phùn"
        in 61..67 -> "Mưa rào"
        in 71..77 -> "Tuyết rơi"
        in 80..82 -> "Mưa rào lớn"
        in 95..Int.MAX_VALUE -> "Dông bão"
        else -> "Ổn định"
    }

    /**
     * Unlike describeWmo, this maps snow codes 71 to 77 and every unlisted code to the last
     * branch's default sun or moon. Codes 0 and 1 share one icon.
     */
    fun emojiWmo(code: Int, isDay: Boolean = true): String = when (code) {
        0, 1 -> if (isDay) "☀️" else "🌙"
        2 -> if (isDay) "⛅" else "☁️"
        3 -> "☁️"
        45, 48 -> "🌫️"
        in 51..67 -> "🌧️"
        in 80..82 -> "🌦️"
        in 95..Int.MAX_VALUE -> "⛈️"
        else -> if (isDay) "🌤️" else "🌙"
    }

    /** Parse giá trị số (Long, Int, Double, Float hoặc String). */
    fun readDoubleSafe(raw: Any?, fallback: Double): Double {
        return when (raw) {
            is Double -> raw
            is Float -> raw.toDouble()
            is Int -> raw.toDouble()
            is Long -> {
                // A Long is first read as the raw IEEE 754 bits of a double. The result is kept
                // only if it is a number between -1000 and 1000; otherwise the Long is converted
                // by value. For example, 1L shl 62 decodes to 2.0.
                val d = java.lang.Double.longBitsToDouble(raw)
                if (!d.isNaN() && d in -1000.0..1000.0) d else raw.toDouble()
            }
            is String -> raw.toDoubleOrNull() ?: fallback
            else -> fallback
        }
    }

    fun readIntSafe(raw: Any?, fallback: Int): Int {
        return when (raw) {
            is Int -> raw
            is Long -> raw.toInt()
            is Float -> raw.toInt()
            is Double -> raw.toInt()
            is String -> raw.toIntOrNull() ?: fallback
            else -> fallback
        }
    }

    /**
     * Gọi Open-Meteo (Java HttpURLConnection) và lưu kết quả
     * vào `HomeWidgetPreferences`.
     */
    fun fetchAndSaveWeather(context: Context): Boolean {
        return try {
            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            // prefs.all returns values of whatever type was stored, so they go through
            // readDoubleSafe rather than a typed getter. The fallback coordinates are used when a
            // key is missing or unreadable.
            val lat = readDoubleSafe(prefs.all["weather_lat"], 21.0285)
            val lon = readDoubleSafe(prefs.all["weather_lon"], 105.8542)
            val apiUrl = prefs.getString("weather_api_url", null) ?: "https://api.open-meteo.com"

            // Open-Meteo API URL
            val urlString = String.format(
                Locale.US,
                "%s/v1/forecast?latitude=%.4f&longitude=%.4f&current=temperature_2m,relative_humidity_2m,is_day,weather_code,wind_speed_10m&daily=weather_code,temperature_2m_max,temperature_2m_min&timezone=auto&forecast_days=7",
                apiUrl, lat, lon
            )

            val url = java.net.URL(urlString)
            val conn = url.openConnection() as java.net.HttpURLConnection
            // Both timeouts are in milliseconds, so a stalled connect or read fails after 8
            // seconds and lands in the catch below.
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.requestMethod = "GET"

            // Any status other than 200, including a redirect, returns false and leaves the
            // preferences untouched.
            if (conn.responseCode == 200) {
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                val json = JSONObject(body)
                val current = json.getJSONObject("current")
                // getJSONObject, getDouble and getInt throw on missing keys, which ends in false,
                // while the optional fields fall back to defaults. Math.round rounds halves up,
                // e.g. 23.5 gives 24.
                val temp = Math.round(current.getDouble("temperature_2m")).toInt()
                val code = current.getInt("weather_code")
                val isDayVal = current.optInt("is_day", 1) == 1
                val humidity = current.optInt("relative_humidity_2m", 70)
                val windSpeed = Math.round(current.optDouble("wind_speed_10m", 10.0)).toInt()

                val daily = json.getJSONObject("daily")
                val timeArr = daily.getJSONArray("time")
                val tmaxArr = daily.getJSONArray("temperature_2m_max")
                val tminArr = daily.getJSONArray("temperature_2m_min")
                val codeArr = daily.getJSONArray("weather_code")

                val dailyList = JSONArray()
                // The time array sets the number of days. A shorter max, min or code array throws,
                // and the whole fetch returns false.
                for (i in 0 until timeArr.length()) {
                    val dayObj = JSONObject().apply {
                        put("date", timeArr.getString(i))
                        put("tempMax", tmaxArr.getDouble(i))
                        put("tempMin", tminArr.getDouble(i))
                        put("weatherCode", codeArr.getInt(i))
                    }
                    dailyList.put(dayObj)
                }

                // All fields are written in one batch, only after every parse step has succeeded,
                // so a failed fetch never leaves half-updated weather. apply writes
                // asynchronously.
                prefs.edit().apply {
                    putString("weather_temp", "$temp°")
                    putString("weather_condition", describeWmo(code))
                    putString("weather_emoji", emojiWmo(code, isDayVal))
                    putInt("weather_code", code)
                    putInt("weather_humidity", humidity)
                    putString("weather_wind", "$windSpeed km/h")
                    putString("weather_daily_json", dailyList.toString())
                    apply()
                }
                true
            } else {
                conn.errorStream?.close()
                conn.disconnect()
                false
            }
        } catch (e: Exception) {
            // Network, URL and JSON errors all end here and are reported only as false.
            false
        }
    }
}

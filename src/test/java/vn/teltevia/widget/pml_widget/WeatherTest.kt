/*
 * Tests weather fetching against a local forecast stub server: the refresh button fetching and
 * redrawing a widget, the preferences a successful fetch writes, and that failed fetches leave
 * stored weather alone. Before each test the stub is started and weather_api_url is pointed at it.
 * After each test the stub is stopped.
 */
package vn.teltevia.widget.pml_widget

import android.view.View
import java.time.LocalDate
import openmeteo.ForecastStubServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.teltevia.widget.pml_widget.WidgetTestSupport.app
import vn.teltevia.widget.pml_widget.WidgetTestSupport.prefs
import vn.teltevia.widget.pml_widget.WidgetTestSupport.textOf
import vn.teltevia.widget.pml_widget.WidgetTestSupport.viewOf

@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    private lateinit var stub: ForecastStubServer

    @Before
    fun startStandIn() {
        stub = WidgetTestSupport.startForecastStub()
        // The URL must be stored before any widget or fetch runs, or the fetch would not reach the
        // stub.
        prefs().edit().putString("weather_api_url", stub.baseUrl()).commit()
        WidgetTestSupport.giveReadings()
    }

    @After
    fun stopStandIn() = stub.stop()

    @Test
    fun refreshButtonRedrawsTheWidgetWithFetchedWeather() {
        // Latitude is stored as the raw long bits of a double and longitude as a string. The query
        // check below shows both forms are read back correctly.
        prefs().edit().putString("cfg_layoutStyle", "classic")
            .putLong("weather_lat", java.lang.Double.doubleToRawLongBits(10.7769)).putString("weather_lon", "106.7009").commit()
        val id = WidgetTestSupport.placeWidgets()[0]
        viewOf(id).findViewById<View>(R.id.btn_refresh).performClick()
        // The click starts the fetch, and the weather appears later, so it is awaited rather than
        // checked at once.
        assertTrue(WidgetTestSupport.awaitWeatherShown(id))
        // Latitude comes first, then longitude, with further parameters after them.
        assertTrue(stub.lastQuery().startsWith("latitude=10.7769&longitude=106.7009&"))
        assertEquals("32°", textOf(viewOf(id), R.id.tv_weather_temp))
        assertEquals("Mưa rào", textOf(viewOf(id), R.id.tv_weather_desc))

        // Switching style and redrawing shows the saved daily forecast as max and min per day in
        // the four forecast cells.
        prefs().edit().putString("cfg_layoutStyle", "simple").commit()
        PmlAppWidgetProvider.updateAllWidgets(app)
        assertEquals(listOf("32° 25°", "31° 25°", "33° 26°", "30° 24°"),
            listOf(R.id.fc_temp_0, R.id.fc_temp_1, R.id.fc_temp_2, R.id.fc_temp_3).map { textOf(viewOf(id), it) })
    }

    @Test
    fun fetchSavesEveryWeatherKeyFromTheAnswer() {
        // Returns true only when the answer was fetched and saved.
        assertTrue(SystemStatsHelper.fetchAndSaveWeather(app))
        val p = prefs()
        assertEquals(listOf("32°", "Mưa rào", "🌧️", "12 km/h"),
            listOf("weather_temp", "weather_condition", "weather_emoji", "weather_wind").map { p.getString(it, null) })
        // Integer keys are read with a default of 0, so a missing key would fail here as well.
        assertEquals(listOf(61, 74), listOf(p.getInt("weather_code", 0), p.getInt("weather_humidity", 0)))
        val daily = JSONArray(p.getString("weather_daily_json", null))
        assertEquals(7, daily.length())
        // Entry 0 is today, so entry 1 must carry tomorrow's date.
        assertEquals(LocalDate.now().plusDays(1).toString(), daily.getJSONObject(1).getString("date"))
        assertEquals(30.8, daily.getJSONObject(1).getDouble("tempMax"), 0.001)
        assertEquals(24.6, daily.getJSONObject(1).getDouble("tempMin"), 0.001)
        assertEquals(2, daily.getJSONObject(1).getInt("weatherCode"))
        // With no weather_lat or weather_lon stored, the query carries these coordinates.
        assertTrue(stub.lastQuery().startsWith("latitude=21.0285&longitude=105.8542&"))
    }

    @Test
    fun failedAnswerReturnsFalseAndLeavesStoredWeather() {
        val before = mapOf("weather_temp" to "20°", "weather_condition" to "Có mây", "weather_daily_json" to "[]")
        // Earlier values are stored first. The "/none" path makes the server answer with something
        // other than a forecast.
        prefs().edit().apply { before.forEach { (k, v) -> putString(k, v) } }.putString("weather_api_url", stub.baseUrl() + "/none").commit()
        assertFalse(SystemStatsHelper.fetchAndSaveWeather(app))
        // The second failure is a connection that cannot be made, not a bad answer.
        prefs().edit().putString("weather_api_url", "http://127.0.0.1:1").commit()
        assertFalse(SystemStatsHelper.fetchAndSaveWeather(app))
        // After both failures every earlier string is unchanged, and weather_code was never
        // written.
        assertEquals(before, before.keys.associateWith { prefs().getString(it, null) })
        assertFalse(prefs().contains("weather_code"))
    }
}

/*
 * Robolectric tests of the widget's background work: the midnight alarm and the date, time and
 * time-zone broadcasts, the periodic refresh job, the realtime foreground service, and note
 * reminders built from JSON. Most checks follow one pattern. A test stores a new weather_temp,
 * triggers a cause, drains the main looper and reads the widget's temperature text back. A changed
 * text proves the cause led to a fresh draw. Time zone and stub server changes are undone in
 * finally blocks, so later tests see the JVM default zone and no running server.
 */
package vn.teltevia.widget.pml_widget

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import java.time.Duration
import java.time.LocalDate
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.teltevia.widget.pml_widget.WidgetTestSupport.app
import vn.teltevia.widget.pml_widget.WidgetTestSupport.prefs
import vn.teltevia.widget.pml_widget.WidgetTestSupport.textOf
import vn.teltevia.widget.pml_widget.WidgetTestSupport.viewOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    /**
     * A getter rather than a stored field, so the shadow is looked up again on each use instead of
     * once when the test object is built.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val jobs get() = app.getSystemService(JobScheduler::class.java)

    /**
     * Runs before every test, so each widget draw in this class finds device readings installed.
     */
    @Before
    fun device() = WidgetTestSupport.giveReadings()

    /**
     * Runs what is queued on the main looper. Broadcasts and pending intents sent in these tests
     * are only handled when the looper runs, so assertions must come after this call.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Tomorrow at 00:00:03.000 in the default time zone. For example, any moment on the 14th gives
     * the 15th at three seconds past midnight. Milliseconds are zeroed so it can be compared
     * exactly with the alarm's trigger time.
     */
    private fun nextMidnight() = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 3); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Each call uses a temperature not shown before. A stale widget would still show the previous
     * value and fail the assertion. commit() stores the value synchronously, so it is saved before
     * the cause runs.
     */
    private fun redrawnBy(id: Int, temp: String, cause: () -> Unit) {
        prefs().edit().putString("weather_temp", temp).commit()
        cause()
        idle()
        assertEquals(temp, textOf(viewOf(id), R.id.tv_weather_temp))
    }

    @Test
    fun midnightAlarmAndTimeBroadcastsRedrawAndRearm() {
        // Placing the widget is what arms the midnight alarm, so the alarm list is read only after
        // this.
        val id = WidgetTestSupport.placeWidgets()[0]
        // single() fails unless exactly one alarm is pending.
        val alarm = alarms.scheduledAlarms.single()
        // RTC, not RTC_WAKEUP: the redraw alarm is expected not to wake a sleeping device.
        assertEquals(AlarmManager.RTC, alarm.type)
        assertEquals(nextMidnight(), alarm.triggerAtTime)
        // Sending the alarm's pending intent stands for the alarm going off.
        redrawnBy(id, "19°") { alarm.operation!!.send() }
        // After firing, there is again exactly one alarm, at the next midnight. It was re-armed,
        // not duplicated.
        assertEquals(nextMidnight(), alarms.scheduledAlarms.single().triggerAtTime)
        redrawnBy(id, "18°") { app.sendBroadcast(Intent(Intent.ACTION_DATE_CHANGED)) }
        redrawnBy(id, "17°") { app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED)) }
        // The default zone is replaced and then restored in finally, so a failure here cannot leak
        // the zone into other tests.
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"))
            redrawnBy(id, "16°") { app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED)) }
            // nextMidnight() is now computed in the new zone, so this passes only if the alarm was
            // recomputed after the zone change.
            assertEquals(nextMidnight(), alarms.scheduledAlarms.single().triggerAtTime)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun refreshJobIsScheduledOnceKeptRunAndCancelled() {
        // The server is stopped in finally even when an assertion fails.
        val stub = WidgetTestSupport.startForecastStub()
        try {
            prefs().edit().putString("weather_api_url", stub.baseUrl()).commit()
            val id = WidgetTestSupport.placeWidgets()[0]
            val job = jobs.allPendingJobs.single()
            // Job id 7301, a period of 900000 ms (15 minutes), and persisted so the schedule
            // survives a reboot.
            assertEquals(listOf(7301, 900000L, true), listOf(job.id, job.intervalMillis, job.isPersisted))
            WidgetTestSupport.placeWidgets()
            // A second placement leaves the very same pending job object, so scheduling does not
            // replace the job already set.
            assertSame(job, jobs.getPendingJob(7301))

            val service = Robolectric.setupService(WidgetRefreshJobService::class.java)
            // onStartJob is called with null parameters and must return true, meaning the job's
            // work is still going on after the call returns.
            assertTrue(service.onStartJob(null))
            assertTrue(WidgetTestSupport.awaitWeatherShown(id))
            assertEquals("32°", textOf(viewOf(id), R.id.tv_weather_temp))
            // The service must report the job finished once the fetch is done. The wait is polled
            // because the work completes off the test thread.
            assertTrue(WidgetTestSupport.waitFor { shadowOf(service).isJobFinished })
        } finally {
            stub.stop()
        }
        // The disabled broadcast is addressed straight to the provider class, as the launcher does
        // when the last widget is removed.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, PmlAppWidgetProvider::class.java))
        idle()
        // Disabling cancels the refresh job and also stops the realtime service.
        assertTrue(jobs.allPendingJobs.isEmpty())
        assertEquals(WidgetRealtimeService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun realtimeServiceRunsOnlyWhenEnabledWithAWidgetAndTicksWhileTheScreenIsOn() {
        // This is the same unreachable URL WeatherTest uses to make a fetch fail. Here the
        // service's ticks redraw from stored values only.
        prefs().edit().putBoolean("cfg_realtimeService", true).putString("weather_api_url", "http://127.0.0.1:1").commit()
        WidgetRealtimeService.syncServiceState(app)
        // With the setting on but no widget placed, syncing starts nothing.
        assertNull(shadowOf(app).nextStartedService)
        val id = WidgetTestSupport.placeWidgets()[0]
        // Placing the first widget is enough to start the service.
        assertEquals(WidgetRealtimeService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        val controller = Robolectric.buildService(WidgetRealtimeService::class.java).create()
        // A foreground notification is expected as soon as the service is created.
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("pml_widget_realtime", notification.channelId)
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags and Notification.FLAG_ONGOING_EVENT)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        // Advancing the clock 15 seconds with the screen on must produce at least one redraw.
        redrawnBy(id, "15°") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)) }

        // With the screen off, 30 seconds pass with no redraw, so the widget still shows 15°
        // rather than the newly stored 14°.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        prefs().edit().putString("weather_temp", "14°").commit()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("15°", textOf(viewOf(id), R.id.tv_weather_temp))
        // Only idle() runs here, with no time advanced, so turning the screen on must redraw at
        // once.
        redrawnBy(id, "13°") { app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON)) }
        controller.destroy()

        // Turning the setting off while a widget exists must stop the service.
        prefs().edit().putBoolean("cfg_realtimeService", false).commit()
        WidgetRealtimeService.syncServiceState(app)
        assertEquals(WidgetRealtimeService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun remindersAreSetForEnabledNotesAheadAndPostTheirNotification() {
        // Two days ahead, so every reminder time on that day lies in the future.
        val day = LocalDate.now().plusDays(2).toString()
        // Note a sets its own 9:15 time, title and detail. Note b sets only the date and the flag.
        // Note c is disabled. Note d is dated yesterday.
        val notes = JSONArray()
            .put(JSONObject().put("id", "a").put("title", "Họp").put("detail", "Phòng 2").put("dateKey", day)
                .put("reminderEnabled", true).put("reminderHour", 9).put("reminderMinute", 15))
            .put(JSONObject().put("id", "b").put("dateKey", day).put("reminderEnabled", true))
            .put(JSONObject().put("id", "c").put("dateKey", day).put("reminderEnabled", false))
            .put(JSONObject().put("id", "d").put("dateKey", LocalDate.now().minusDays(1).toString()).put("reminderEnabled", true))
            .toString()
        ReminderReceiver.syncRemindersFromJson(app, notes)
        // The JSON is kept verbatim under saved_notes_json.
        assertEquals(notes, prefs().getString("saved_notes_json", null))
        // Epoch millis of the note day at h:m in the system zone, matching how the trigger times
        // are expected to be computed.
        val at = { h: Int, m: Int -> java.time.LocalDateTime.parse("${day}T00:00").withHour(h).withMinute(m)
            .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli() }
        val set = alarms.scheduledAlarms.sortedBy { it.triggerAtTime }
        // Exactly two alarms are set. Note b gets the default 7:30 and note a its own 9:15. The
        // disabled note and the past note get none.
        assertEquals(listOf(at(7, 30), at(9, 15)), set.map { it.triggerAtTime })
        assertTrue(set.all { it.type == AlarmManager.RTC_WAKEUP })

        set.forEach { it.operation!!.send() }
        idle()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Each notification's id is the note id's hashCode(), the same value used as the alarm's
        // request code in the next test.
        val posted = listOf("a", "b").map { nm.getNotification(it.hashCode()) }
        // Note b has no title or detail, so it gets the default title and text.
        assertEquals(listOf("Họp", "Nhắc lịch Việt"), posted.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() })
        assertEquals(listOf("Phòng 2", "Sự kiện Lịch Việt hôm nay"), posted.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() })
        assertTrue(posted.all { it.channelId == "pml_calendar_reminders" })
        // Tapping a reminder opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(posted[0].contentIntent).savedIntent.component?.className)
    }

    @Test
    fun aBadDateSkipsOnlyItsNoteAndALaterSyncCancelsDisabledOrDeletedReminders() {
        val day = LocalDate.now().plusDays(2).toString()
        // Builds a minimal note: only id, dateKey and the reminder flag, so the default reminder
        // time applies.
        val note = { id: String, date: String, on: Boolean ->
            JSONObject().put("id", id).put("dateKey", date).put("reminderEnabled", on) }
        // Note x has an empty date and note y has an invalid one. Both are skipped, and notes a
        // and b are still scheduled.
        ReminderReceiver.syncRemindersFromJson(app, JSONArray().put(note("x", "", true))
            .put(note("y", "2026/13", true)).put(note("a", day, true)).put(note("b", day, true)).toString())
        // The request codes of the pending alarms, sorted so the comparison ignores order.
        val codes = { alarms.scheduledAlarms.map { shadowOf(it.operation).requestCode }.sorted() }
        assertEquals(listOf("a", "b").map { it.hashCode() }.sorted(), codes())

        // The second sync disables note a and leaves b out. Both alarms must be cancelled, so a
        // sync removes reminders that are absent or disabled, not only ones that changed.
        ReminderReceiver.syncRemindersFromJson(app, JSONArray().put(note("a", day, false)).toString())
        assertEquals(emptyList<Int>(), codes())
    }
}

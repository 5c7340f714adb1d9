/*
 * Schedules one wake-up alarm for each enabled note in a JSON array, and posts a high-priority
 * notification when an alarm fires. syncRemindersFromJson keeps the last JSON in shared
 * preferences so that the next call can cancel the earlier alarms before it sets new ones. Each
 * alarm is a broadcast PendingIntent back to this receiver, and its request code is the hash of
 * the note id. onReceive reads the title, detail and id extras packed at scheduling time. It uses
 * that same id for the notification and for its tap intent, so a repeat for one note replaces the
 * earlier notification.
 */
package vn.teltevia.widget.pml_widget

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray

class ReminderReceiver : BroadcastReceiver() {
    companion object {
        private const val CHANNEL_ID = "pml_calendar_reminders"

        /**
         * Cancels the alarms of the notes saved last time, saves the raw JSON, then sets one alarm
         * per enabled note whose time is still ahead. A note whose date does not parse is skipped;
         * any other exception ends the loop silently, and alarms set before it stay scheduled.
         */
        fun syncRemindersFromJson(context: Context, notesJson: String) {
            // Cache the notes JSON
            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            // Read before the overwrite below, because it is the only record of which request
            // codes were used last time; on first run it is null and becomes an empty array.
            val oldJson = prefs.getString("saved_notes_json", null)
            prefs.edit().putString("saved_notes_json", notesJson).apply()

            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Alarms of notes since disabled, deleted or moved into the past would still fire.
            try {
                val oldArray = JSONArray(oldJson ?: "[]")
                for (i in 0 until oldArray.length()) {
                    // The request code is rebuilt exactly as at scheduling time. A bare Intent
                    // still matches the scheduled one because PendingIntent matching ignores
                    // extras, and FLAG_NO_CREATE returns null instead of creating one when nothing
                    // is pending.
                    val oldId = oldArray.getJSONObject(i).optString("id", i.toString()).hashCode()
                    PendingIntent.getBroadcast(context, oldId, Intent(context, ReminderReceiver::class.java),
                        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)?.let { am.cancel(it) }
                }
            } catch (e: Exception) {}
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val now = System.currentTimeMillis()
            try {
                val jsonArray = JSONArray(notesJson)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    val reminderEnabled = obj.optBoolean("reminderEnabled", false)
                    if (!reminderEnabled) continue
                    // A note without an id falls back to its index as a string, e.g. index 3
                    // hashes "3". Two ids with the same hash share one PendingIntent, so the later
                    // one replaces the earlier.
                    val noteId = obj.optString("id", i.toString()).hashCode()
                    val dateKey = obj.optString("dateKey", "")
                    // Missing time fields default to 07:30.
                    val reminderHour = obj.optInt("reminderHour", 7)
                    val reminderMinute = obj.optInt("reminderMinute", 30)
                    val noteTitle = obj.optString("title", "Nhắc lịch Việt")
                    val noteDetail = obj.optString("detail", "")
                    // parse throws on an empty or malformed dateKey rather than returning null,
                    // so only this note is skipped.
                    val date = try { format.parse(dateKey) } catch (e: ParseException) { null } ?: continue
                    // The parser and Calendar both use the default time zone, so the parsed
                    // midnight plus the hour and minute gives local wall-clock time.
                    val cal = Calendar.getInstance().apply {
                        time = date
                        set(Calendar.HOUR_OF_DAY, reminderHour)
                        set(Calendar.MINUTE, reminderMinute)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }
                    // A reminder time exactly equal to now is skipped as well.
                    if (cal.timeInMillis <= now) continue
                    val intent = Intent(context, ReminderReceiver::class.java).apply {
                        putExtra("title", noteTitle)
                        putExtra("detail", noteDetail)
                        putExtra("notiId", noteId)
                    }
                    // FLAG_UPDATE_CURRENT swaps in the new extras when a pending alarm with this
                    // request code already exists.
                    val pendingIntent = PendingIntent.getBroadcast(context, noteId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    // set is inexact, so the system may deliver the alarm later than the computed
                    // time.
                    am.set(AlarmManager.RTC_WAKEUP, cal.timeInMillis, pendingIntent)
                }
            } catch (e: Exception) {}
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra("title") ?: "Nhắc lịch Việt"
        val detail = intent.getStringExtra("detail") ?: ""
        // 5001 is used only when the intent lacks the extra.
        val notiId = intent.getIntExtra("notiId", 5001)

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Nhắc lịch & Ghi chú",
            NotificationManager.IMPORTANCE_HIGH
        )
        // Creating a channel whose id already exists does not add a second channel, so this call
        // is repeated on every alarm.
        notificationManager.createNotificationChannel(channel)

        val activityIntent = Intent(context, MainActivity::class.java)
        // Using notiId as the request code keeps a separate tap intent for each note instead of
        // one shared by all.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notiId,
            activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val noti = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(if (detail.isNotEmpty()) detail else "Sự kiện Lịch Việt hôm nay")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .build()

        // Posting with the same id replaces any notification still shown for that note.
        notificationManager.notify(notiId, noti)
    }
}

/*
 * Keeps placed widgets redrawn from a foreground service while the screen is interactive, and
 * refreshes weather at most once per ten minutes. syncServiceState starts or stops the service
 * from the cfg_realtimeService preference and whether any PmlAppWidgetProvider widgets exist.
 * onCreate starts the tick loop and registers a screen receiver: screen off removes pending ticks,
 * and screen on or user present redraws and restarts them. The tick, the receiver and onDestroy
 * share the main-thread handler, isRunning and lastWeatherFetchMs.
 */
package vn.teltevia.widget.pml_widget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat

/**
 * Foreground service im lặng vẽ lại widget định kỳ trong lúc màn hình bật
 * và tải lại thời tiết sau mỗi 10 phút.
 */
class WidgetRealtimeService : Service() {
    /**
     * The main looper runs both the tick and the receiver, so isRunning and lastWeatherFetchMs are
     * only touched on one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var isRunning = false
    /**
     * Starting at 0 makes the first tick fetch weather at once, since now minus 0 exceeds the
     * ten-minute gap.
     */
    private var lastWeatherFetchMs = 0L

    companion object {
        private const val CHANNEL_ID = "pml_widget_realtime"
        private const val NOTIFICATION_ID = 4102

        /**
         * Stops the service when the preference is off or no widget is placed; otherwise it
         * requests a foreground start, and any exception from that request is swallowed, so a
         * refused start leaves the service off and the caller unaware.
         */
        fun syncServiceState(context: Context) {
            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            val enabled = prefs.getBoolean("cfg_realtimeService", false)

            val manager =
                AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(
                ComponentName(context, PmlAppWidgetProvider::class.java),
            )

            val intent = Intent(context, WidgetRealtimeService::class.java)
            if (!enabled || ids.isEmpty()) {
                context.stopService(intent)
                return
            }
            try {
                context.startForegroundService(intent)
            } catch (_: Exception) {
                // Bỏ qua nếu không khởi động được service.
            }
        }
    }

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_OFF -> handler.removeCallbacks(tickRunnable)
                Intent.ACTION_SCREEN_ON,
                Intent.ACTION_USER_PRESENT,
                -> {
                    PmlAppWidgetProvider.updateAllWidgets(this@WidgetRealtimeService)
                    scheduleNextTick()
                }
            }
        }
    }

    private val tickRunnable = object : Runnable {
        override fun run() {
            // Returning here without rescheduling ends the loop; only the receiver or a new start
            // command queues another tick.
            if (!isRunning) return
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            if (!pm.isInteractive) return
            PmlAppWidgetProvider.updateAllWidgets(this@WidgetRealtimeService)

            val now = System.currentTimeMillis()
            if (now - lastWeatherFetchMs >= 600000L) {
                // The timestamp is set before the fetch begins, so a failed fetch still waits ten
                // minutes; the network call runs off the main thread, and widgets redraw only when
                // it reports success.
                lastWeatherFetchMs = now
                Thread {
                    if (SystemStatsHelper.fetchAndSaveWeather(this@WidgetRealtimeService)) {
                        PmlAppWidgetProvider.updateAllWidgets(this@WidgetRealtimeService)
                    }
                }.start()
            }

            scheduleNextTick()
        }
    }

    private fun scheduleNextTick() {
        // Removing pending ticks first keeps at most one queued, even though the receiver,
        // onStartCommand and the tick itself all call this.
        handler.removeCallbacks(tickRunnable)
        val prefs = getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        // The preference is re-read on each schedule, so toggling seconds switches between 1 s and
        // 15 s at the next tick.
        val intervalMs = if (prefs.getBoolean("cfg_showSeconds", false)) 1000L else 15000L
        handler.postDelayed(tickRunnable, intervalMs)
    }

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        createNotificationChannel()
        // Called right away in onCreate because a service started with startForegroundService must
        // promote itself promptly.
        startForeground(NOTIFICATION_ID, buildSilentNotification())
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // These are system broadcasts, so a non-exported receiver still gets them on API 33
            // and later.
            registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(screenReceiver, filter)
        }
        scheduleNextTick()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        PmlAppWidgetProvider.updateAllWidgets(this)
        scheduleNextTick()
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and restarts the loop.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Clearing the flag stops a tick that is already running from rescheduling; unregister is
        // wrapped because it throws when the receiver is not registered.
        isRunning = false
        handler.removeCallbacks(tickRunnable)
        try {
            unregisterReceiver(screenReceiver)
        } catch (_: Exception) {
        }
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // Minimum importance, hidden on the lock screen and with lights and vibration off keep the
        // required notification quiet.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Cập nhật Widget realtime",
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
            description = "Giữ Widget đồng hồ, pin, nhiệt độ và thời tiết luôn mới"
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_SECRET
            enableLights(false)
            enableVibration(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildSilentNotification(): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val openIntent = PendingIntent.getActivity(
            this,
            100,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("PML Widget đang chạy ngầm")
            .setContentText("Cập nhật đồng hồ, pin, RAM và thời tiết")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSilent(true)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setContentIntent(openIntent)
            .build()
    }
}

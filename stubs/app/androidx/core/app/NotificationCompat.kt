// Stand-in for androidx.core's NotificationCompat (served by no reachable registry): the members
// this app calls, handed on to the framework's Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val PRIORITY_MIN = Notification.PRIORITY_MIN
    const val PRIORITY_HIGH = Notification.PRIORITY_HIGH
    const val VISIBILITY_SECRET = Notification.VISIBILITY_SECRET

    class Builder(context: Context, channelId: String) {
        /**
         * Unlike androidx's builder, which also runs below API 26, this stub relies on the
         * framework's channel constructor, which exists only from API 26.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setSilent(silent: Boolean) = apply { builder.setSilent(silent) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun build(): Notification = builder.build()
    }
}

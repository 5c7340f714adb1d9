/*
 * Runs a persisted periodic job every fifteen minutes that fetches weather and redraws all widgets
 * on a background thread. schedule returns early if a job with this id is pending, so repeated
 * calls keep its timing; cancel removes it by the same id.
 */
package vn.teltevia.widget.pml_widget

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

/**
 * Cập nhật thời tiết và widget định kỳ qua JobScheduler của Android.
 */
class WidgetRefreshJobService : JobService() {

    companion object {
        private const val JOB_ID = 7301

        fun schedule(context: Context) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            if (scheduler.getPendingJob(JOB_ID) != null) return
            val info = JobInfo.Builder(
                JOB_ID,
                ComponentName(context, WidgetRefreshJobService::class.java),
            )
                .setPeriodic(900000L)
                .setPersisted(true)
                .build()
            scheduler.schedule(info)
        }

        fun cancel(context: Context) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            scheduler.cancel(JOB_ID)
        }
    }

    /**
     * Returns true because the work continues on its own thread; the finally block reports
     * completion even if fetching or redrawing throws, and asks for no reschedule.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        Thread {
            try {
                SystemStatsHelper.fetchAndSaveWeather(applicationContext)
                PmlAppWidgetProvider.updateAllWidgets(applicationContext)
            } finally {
                jobFinished(params, false)
            }
        }.start()
        return true
    }

    /**
     * Returning false means a job stopped early is not retried; nothing here interrupts the worker
     * thread.
     */
    override fun onStopJob(params: JobParameters?): Boolean = false
}

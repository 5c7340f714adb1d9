package vn.teltevia.widget.pml_widget

/** Device readings drawn on the widget, as read by [SystemStatsHelper.readStats]. */
data class NativeSystemStats(
    val batteryLevel: Int,
    val isCharging: Boolean,
    val batteryTempC: Double,
    val ramUsedGb: Double,
    val ramTotalGb: Double,
    val storageFreeGb: Double,
    val storageTotalGb: Double,
)

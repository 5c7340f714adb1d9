/*
 * Checks LunarCalendarHelper against known dates, the leap months of 2023 and 2025, the day's stem
 * and branch names, and the weekday names. It also checks that a placed widget shows today's lunar
 * date and marks lunar month starts in its week row.
 */
package vn.teltevia.widget.pml_widget

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.teltevia.widget.pml_widget.WidgetTestSupport.textOf

@RunWith(RobolectricTestRunner::class)
class LunarCalendarHelperTest {
    /**
     * clear() resets every field first, so only the given date and 9:30 remain. Calendar months
     * are zero-based, hence m - 1.
     */
    private fun day(y: Int, m: Int, d: Int): Calendar = Calendar.getInstance().apply { clear(); set(y, m - 1, d, 9, 30) }

    private fun lunar(y: Int, m: Int, d: Int) = LunarCalendarHelper.solarToLunar(day(y, m, d)).shortLabel()

    @Test
    fun solarDatesConvertToVietnameseLunarDates() {
        // The 1/1 entries are lunar new year days. The day before the 2024 one is 30/12, the last
        // day of a 30-day month 12.
        val expected = mapOf(
            "2000-01-01" to "25/11", "2024-02-10" to "1/1", "2025-01-29" to "1/1", "2026-02-17" to "1/1",
            "2026-12-16" to "8/11", "2027-02-06" to "1/1", "2024-02-09" to "30/12",
        )
        for ((date, label) in expected) {
            val (y, m, d) = date.split("-").map { it.toInt() }
            // The date is the failure message, so a mismatch names the date that broke.
            assertEquals(date, label, lunar(y, m, d))
        }
    }

    @Test
    fun leapMonthRepeatsTheMonthBeforeIt() {
        // 2025: month 6, then the leap month 6, then month 7.
        assertEquals(listOf("1/6", "30/6", "1/6", "8/6", "29/6", "1/7"),
            listOf(lunar(2025, 6, 25), lunar(2025, 7, 24), lunar(2025, 7, 25), lunar(2025, 8, 1), lunar(2025, 8, 22), lunar(2025, 8, 23)))
        // 2023: month 2 of 30 days ends, the leap month 2 begins.
        assertEquals(listOf("30/2", "1/2", "1/3"), listOf(lunar(2023, 3, 21), lunar(2023, 3, 22), lunar(2023, 4, 20)))
    }

    @Test
    fun dayCanChiAndWeekdays() {
        // For 2026-12-16 the Julian day is 2461391. Then (jd + 9) % 10 = 0 and (jd + 1) % 12 = 0,
        // giving the first stem and branch, "Giáp Tý". The next day moves both by one, to "Ất
        // Sửu".
        val canChi = { y: Int, m: Int, d: Int -> LunarCalendarHelper.getDayCanChi(LunarCalendarHelper.solarToLunar(day(y, m, d)).julianDay) }
        assertEquals(listOf("Mậu Ngọ", "Giáp Thìn", "Giáp Tý", "Ất Sửu"),
            listOf(canChi(2000, 1, 1), canChi(2024, 2, 10), canChi(2026, 12, 16), canChi(2026, 12, 17)))
        // 14 to 20 December 2026 runs Monday to Sunday. The names are indexed from DAY_OF_WEEK,
        // which puts Sunday first.
        val week = (14..20).map { day(2026, 12, it) }
        assertEquals(listOf("Thứ Hai", "Thứ Ba", "Thứ Tư", "Thứ Năm", "Thứ Sáu", "Thứ Bảy", "Chủ Nhật"), week.map(LunarCalendarHelper::weekdayName))
        assertEquals(listOf("T2", "T3", "T4", "T5", "T6", "T7", "CN"), week.map(LunarCalendarHelper::weekdayShort))
    }

    @Test
    fun placedWidgetShowsTodaysLunarDateAndMarksFirstDaysInTheWeekRow() {
        WidgetTestSupport.giveReadings()
        val v = WidgetTestSupport.viewOf(WidgetTestSupport.placeWidgets()[0])
        val today = LunarCalendarHelper.solarToLunar(Calendar.getInstance())
        assertEquals("Âm lịch: ${today.shortLabel()} · ${LunarCalendarHelper.getDayCanChi(today.julianDay)}", textOf(v, R.id.tv_lunar))
        // (DAY_OF_WEEK + 5) % 7 is how many days to step back to Monday. Sunday (1) gives 6,
        // Monday (2) gives 0 and Saturday (7) gives 5.
        val monday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -((get(Calendar.DAY_OF_WEEK) + 5) % 7)) }
        val cells = WidgetTestSupport.weekCells
        for ((i, cell) in cells.withIndex()) {
            val date = (monday.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, i) }
            val l = LunarCalendarHelper.solarToLunar(date)
            // A cell shows day/month only on lunar day 1, and the bare lunar day otherwise.
            val mark = if (l.day == 1) "${l.day}/${l.month}" else "${l.day}"
            assertEquals("${LunarCalendarHelper.weekdayShort(date)}\n${date.get(Calendar.DAY_OF_MONTH)}\n$mark", textOf(v, cell))
        }
    }
}

package vn.teltevia.widget.pml_widget

import java.util.Calendar
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sin

/**
 * Âm lịch Việt Nam (múi giờ UTC+7): tháng bắt đầu từ ngày sóc, tháng 11 chứa đông chí, năm 13
 * tháng có tháng nhuận là tháng đầu tiên không chứa trung khí.
 */
object LunarCalendarHelper {

    class LunarDate(val day: Int, val month: Int, val julianDay: Int) {
        fun shortLabel(): String = "$day/$month"
    }

    private const val TIME_ZONE = 7.0
    private const val SYNODIC_MONTH = 29.530588853
    private const val DR = PI / 180

    private val CAN = arrayOf("Giáp", "Ất", "Bính", "Đinh", "Mậu", "Kỷ", "Canh", "Tân", "Nhâm", "Quý")
    private val CHI = arrayOf("Tý", "Sửu", "Dần", "Mão", "Thìn", "Tỵ", "Ngọ", "Mùi", "Thân", "Dậu", "Tuất", "Hợi")
    private val WEEKDAYS = arrayOf("Chủ Nhật", "Thứ Hai", "Thứ Ba", "Thứ Tư", "Thứ Năm", "Thứ Sáu", "Thứ Bảy")
    private val WEEKDAYS_SHORT = arrayOf("CN", "T2", "T3", "T4", "T5", "T6", "T7")

    fun weekdayName(cal: Calendar): String = WEEKDAYS[cal.get(Calendar.DAY_OF_WEEK) - 1]

    fun weekdayShort(cal: Calendar): String = WEEKDAYS_SHORT[cal.get(Calendar.DAY_OF_WEEK) - 1]

    /** Stem of (jd + 9) mod 10 and branch of (jd + 1) mod 12, e.g. "Giáp Tý". */
    fun getDayCanChi(julianDay: Int): String = "${CAN[(julianDay + 9) % 10]} ${CHI[(julianDay + 1) % 12]}"

    fun solarToLunar(cal: Calendar): LunarDate {
        val year = cal.get(Calendar.YEAR)
        val jd = jdFromDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, year)
        val k = floor((jd - 2415021.076998695) / SYNODIC_MONTH).toInt()
        var monthStart = newMoonDay(k + 1)
        if (monthStart > jd) monthStart = newMoonDay(k)
        var a11 = lunarMonth11(year)
        var b11 = a11
        if (a11 >= monthStart) {
            a11 = lunarMonth11(year - 1)
        } else {
            b11 = lunarMonth11(year + 1)
        }
        val diff = (monthStart - a11) / 29
        var month = diff + 11
        // A year of 13 months: months from the leap one on take the number before them.
        if (b11 - a11 > 365 && diff >= leapMonthOffset(a11)) month = diff + 10
        if (month > 12) month -= 12
        return LunarDate(jd - monthStart + 1, month, jd)
    }

    /** Julian day number of a Gregorian date. */
    private fun jdFromDate(day: Int, month: Int, year: Int): Int {
        val a = (14 - month) / 12
        val y = year + 4800 - a
        val m = month + 12 * a - 3
        return day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045
    }

    /** Julian date of the k-th new moon after 1900-01-01 (Meeus' series, with ΔT). */
    private fun newMoon(k: Int): Double {
        val t = k / 1236.85
        val t2 = t * t
        val t3 = t2 * t
        var jd1 = 2415020.75933 + 29.53058868 * k + 0.0001178 * t2 - 0.000000155 * t3
        jd1 += 0.00033 * sin((166.56 + 132.87 * t - 0.009173 * t2) * DR)
        val m = 359.2242 + 29.10535608 * k - 0.0000333 * t2 - 0.00000347 * t3
        val mpr = 306.0253 + 385.81691806 * k + 0.0107306 * t2 + 0.00001236 * t3
        val f = 21.2964 + 390.67050646 * k - 0.0016528 * t2 - 0.00000239 * t3
        var c1 = (0.1734 - 0.000393 * t) * sin(m * DR) + 0.0021 * sin(2 * DR * m)
        c1 += -0.4068 * sin(mpr * DR) + 0.0161 * sin(2 * DR * mpr) - 0.0004 * sin(3 * DR * mpr)
        c1 += 0.0104 * sin(2 * DR * f) - 0.0051 * sin(DR * (m + mpr)) - 0.0074 * sin(DR * (m - mpr))
        c1 += 0.0004 * sin(DR * (2 * f + m)) - 0.0004 * sin(DR * (2 * f - m)) - 0.0006 * sin(DR * (2 * f + mpr))
        c1 += 0.0010 * sin(DR * (2 * f - mpr)) + 0.0005 * sin(DR * (2 * mpr + m))
        val deltaT = if (t < -11) {
            0.001 + 0.000839 * t + 0.0002261 * t2 - 0.00000845 * t3 - 0.000000081 * t * t3
        } else {
            -0.000278 + 0.000265 * t + 0.000262 * t2
        }
        return jd1 + c1 - deltaT
    }

    /** Local (UTC+7) day number of the k-th new moon. */
    private fun newMoonDay(k: Int): Int = floor(newMoon(k) + 0.5 + TIME_ZONE / 24).toInt()

    /** Sector 0..11 of the sun's longitude (30° each) at the start of a local day. */
    private fun sunSector(dayNumber: Int): Int {
        val t = (dayNumber - 0.5 - TIME_ZONE / 24 - 2451545.0) / 36525
        val t2 = t * t
        val m = 357.52910 + 35999.05030 * t - 0.0001559 * t2 - 0.00000048 * t * t2
        val l0 = 280.46645 + 36000.76983 * t + 0.0003032 * t2
        var dl = (1.914600 - 0.004817 * t - 0.000014 * t2) * sin(DR * m)
        dl += (0.019993 - 0.000101 * t) * sin(2 * DR * m) + 0.000290 * sin(3 * DR * m)
        var l = (l0 + dl) * DR
        l -= 2 * PI * floor(l / (2 * PI))
        return floor(l / PI * 6).toInt()
    }

    /** Start of the lunar month 11 (the one holding the winter solstice) of a solar year. */
    private fun lunarMonth11(year: Int): Int {
        val k = floor((jdFromDate(31, 12, year) - 2415021) / SYNODIC_MONTH).toInt()
        val nm = newMoonDay(k)
        return if (sunSector(nm) >= 9) newMoonDay(k - 1) else nm
    }

    /** Months after month 11 up to the first one with no major solar term: the leap month. */
    private fun leapMonthOffset(a11: Int): Int {
        val k = floor((a11 - 2415021.076998695) / SYNODIC_MONTH + 0.5).toInt()
        var i = 1
        var arc = sunSector(newMoonDay(k + i))
        var last: Int
        do {
            last = arc
            i++
            arc = sunSector(newMoonDay(k + i))
        } while (arc != last && i < 14)
        return i - 1
    }
}

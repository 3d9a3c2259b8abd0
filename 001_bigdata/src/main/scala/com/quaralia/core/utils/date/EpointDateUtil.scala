/*
 * Formats a date with a SimpleDateFormat pattern and shifts a date by whole days in the default
 * calendar. Each call makes a new formatter and calendar, so nothing is shared between threads.
 */
package com.quaralia.core.utils.date

import java.text.SimpleDateFormat
import java.util.{Calendar, Date}

object EpointDateUtil {
  def convertDate2String(date: Date, pattern: String): String = new SimpleDateFormat(pattern).format(date)

  def addDay(date: Date, days: Int): Date = {
    val calendar = Calendar.getInstance()
    calendar.setTime(date)
    // Adding to DAY_OF_MONTH rolls over into the next month. The 31st of a 31-day month plus 1
    // gives the 1st of the next month, and negative days go back the same way.
    calendar.add(Calendar.DAY_OF_MONTH, days)
    calendar.getTime
  }
}

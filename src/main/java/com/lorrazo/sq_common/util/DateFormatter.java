/*
 * Converts between "yyyy-MM-dd HH:mm:ss" date strings and epoch milliseconds held as decimal
 * strings, using the device's default time zone. Each method builds its own formatter, so no
 * formatter instance is shared between calls.
 */
package com.lorrazo.sq_common.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DateFormatter {

		/*时间格式化*/

		/**时间格转换为毫秒
		 */
		public static String parseDateToMillis(String date) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String millisDate = null;
			// If the string does not match the pattern, for example a date with no time part, the
			// exception is only printed and null is returned.
			try {
				millisDate = String.valueOf(simpleDateFormat.parse(date).getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return millisDate;
		}
	 	/**
	 	 * 毫秒转换为时间
	 	 */
		public static String formatMillisToDateTime(String date){
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The input must be a decimal millisecond count; any other text makes Long.valueOf
			// throw NumberFormatException.
			long longTime = Long.valueOf(date);
			return simpleDateFormat.format(new Date(longTime));
		}
	 	/**
	 	 * 毫秒转换为时间(到分钟)
	 	 */
		public static String formatMillisToMinute(String date){
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			long longTime = Long.valueOf(date);
			return simpleDateFormat.format(new Date(longTime));
		}
}

/*
 * Formats Calendar values as Japanese-style text with 年, 月, 日, 時 and 分 suffixes; numbers are not
 * zero-padded, so 8:05 becomes "8時 5分".
 */
package dordavex.ghostnotification.system;

import java.util.Calendar;

public class ToStringUtil {
	public static String CalendarToHourMintueString(Calendar cal){
		return cal.get(Calendar.HOUR_OF_DAY) + "時 " +
				cal.get(Calendar.MINUTE) + "分";
	}
	
	public static String CalendarToFullString(Calendar cal){
		// Calendar.MONTH counts from 0, so January (0) prints as 1月.
		return cal.get(Calendar.YEAR) + "年 " +
				(cal.get(Calendar.MONTH) + 1) + "月 " +
				cal.get(Calendar.DAY_OF_MONTH) + "日 " +
				cal.get(Calendar.HOUR_OF_DAY) + "時 " +
				cal.get(Calendar.MINUTE) + "分";
	}
	
	public static String CalendarToDateString(Calendar cal){
		return (((cal.get(Calendar.MONTH)) + 1) + "月 " +
				cal.get(Calendar.DAY_OF_MONTH) + "日");
	}
}

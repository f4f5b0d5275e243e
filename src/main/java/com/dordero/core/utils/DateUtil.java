/*
 * Converts between dates, timestamps and display strings with SimpleDateFormat. Some methods take
 * seconds and multiply by 1000, while others take milliseconds directly. getCallTime formats media
 * durations and is what AndroidUtils.getMediaDuration uses. Each call makes its own formatter, so
 * concurrent calls do not share one.
 */
package com.dordero.core.utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class DateUtil {

	private static String defFormat = "yyyy-MM-dd HH:mm:ss";
	
	public static String getNowDate(String format) {
		Date nowdate = new Date();
		// An empty format falls back to defFormat.
		if (format.length() <= 0) {
			format = defFormat;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(nowdate);
	}

	public static Long strToTimestamp(String time)
	{
		// Starts from the current time, so text that Timestamp.valueOf cannot parse (it needs the
		// form yyyy-mm-dd hh:mm:ss) yields the current time in milliseconds.
		Timestamp ts = new Timestamp(System.currentTimeMillis());
        try {
             ts = Timestamp.valueOf(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ts.getTime();
	}
	
	public static Date strToDate(String datestr)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = sdf.parse(datestr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Null when the text doesn't match yyyy-MM-dd HH:mm:ss.
		return date;
	}
	
	
	public static String formatDate(long date, String dateformat)
	{
		if (dateformat == null || dateformat.length() <= 0) {
			// The fallback pattern has leading and trailing spaces, which appear in the output.
			// The input is in seconds, hence the *1000.
			dateformat = " yyyy-MM-dd HH:mm:ss ";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
		return sdf.format(date * 1000L);
	}
	
	/**
	 * 00:00:30
	 * 毫秒数格式转化时间
	 * @param sec
	 * @return
	 */
	public static String formatSec(Long sec)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		// Formatting a millisecond count as a GMT time of day shows it as a duration, e.g. 30000
		// gives "00:00:30". It wraps at 24 hours.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(sec);
	}
	
	/**
	 * 视频上传完成之后的时间格式
	 * 2013年10月10日 15:01
	 * @param sec
	 * @return
	 */
	public static String VideoUploadSec(Long sec)
	{
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日   HH:mm");
        // Expects seconds, like formatDate.
        return sdf.format(sec * 1000L);
	}
	
	/**
	 * 得到多媒体的播放时长
	 * @param time
	 * @return
	 */
	public static String getCallTime(long time) {
        // Peels off whole days, then hours, minutes and seconds from milliseconds. The char '0'
        // plus a String concatenates, which adds the leading zero. 126000 ms gives min 2 and s 6,
        // so "02:06". Hours are shown only when nonzero, e.g. 3725000 ms gives "01:02:05".
        long day = time / (1000 * 60 * 60 * 24);
        long hour = (time / (1000 * 60 * 60)) - (day * 24);
        long min = ((time / (60 * 1000)) - day * 24 * 60 - hour * 60);
        long s = (time / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
        String ret = "";
        if (hour > 0) {
            ret = (hour < 10 ? ('0' + String.valueOf(hour)) : hour) + ":"
                    + (min < 10 ? ('0' + String.valueOf(min)) : min) + ":"
                    + (s < 10 ? ('0' + String.valueOf(s)) : s);
        } else {
            ret = (min < 10 ? ('0' + String.valueOf(min)) : min) + ":"
                    + (s < 10 ? ('0' + String.valueOf(s)) : s);
        }
        return ret;
    }
}

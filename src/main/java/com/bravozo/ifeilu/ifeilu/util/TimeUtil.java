/*
 * Formats millisecond timestamps into Chinese display strings for chats, relative to the current
 * clock. Calendar-day comparisons go through getDayIndex, which counts local days, so 昨天 means the
 * previous calendar day rather than 24 hours ago. getTimeinTalk is the exception and buckets
 * elapsed milliseconds instead.
 */
package com.bravozo.ifeilu.ifeilu.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/*
 * 所有跟时间有关的东西都在这。
 */
@SuppressLint("SimpleDateFormat")
public class TimeUtil
{
	/**
	 * Builds a day label, then a period of day, then the time. A day difference of 0 gives no
	 * label, 1 gives 昨天, 2 gives 前天, 3 to 6 give the weekday name, and anything else, including
	 * future times, gives month and day. Example: 15:30 two days ago gives "前天 下午03:30".
	 */
	public static String getTimeinChat(long time) 
	{
		String[] weekDays = { "星期日 ", "星期一 " , "星期二 ","星期三 ","星期四 ","星期五 ","星期六 "};
		SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH");
		Date nowTime = new Date(System.currentTimeMillis());
		Date currentdate = new Date(time);
		Calendar calendar = Calendar.getInstance();   
        calendar.setTime(currentdate);   
        // DAY_OF_WEEK counts Sunday as 1, so subtracting 1 indexes weekDays directly.
        int w = calendar.get(Calendar.DAY_OF_WEEK) - 1;   
        if(w < 0){   
            w = 0;   
        }   
		int now=getDayIndex(nowTime),last=getDayIndex(currentdate);
		String ResultString;
		switch (now-last)
		{
		case 0:
			ResultString = "";
			break;
		case 1:
			ResultString = "昨天 ";
			break;
		case 2:
			ResultString = "前天 ";
			break;
		case 3:
		case 4:
		case 5:
		case 6:
			ResultString = weekDays[w]+" ";
		break;
		default:
			ResultString = getDate(time);
		break;
		}
		// The period uses the 24-hour hour (0–5 凌晨, 6–11 上午, 12–13 中午, 14–17 下午, 18 and later 晚上),
		// while getHourAndMin prints a 12-hour clock, so the period word carries am/pm.
		int timenow=Integer.parseInt(dateFormat2.format(currentdate));
		if (timenow<6) 
		{
			ResultString+="凌晨";
		}else if (timenow<12) 
		{
			ResultString+="上午";
		}else if (timenow<14) 
		{
			ResultString+="中午";
		}else if (timenow<18)
		{
			ResultString+="下午";
		}else
		{
			ResultString+="晚上";
		}

		return ResultString+getHourAndMin(time);
	}
	
	/**
	 * Buckets elapsed time, not calendar days. Under a minute, including any future time, gives
	 * 刚刚; 90 minutes gives "1小时前"; 24 to 48 hours gives 昨天; 50 hours gives "2天前" because division
	 * truncates.
	 */
	public static String getTimeinTalk(long time) 
	{

		long currentTimeMillis = System.currentTimeMillis();
		long temp = currentTimeMillis - time;// 时间差
		String ResultString;
		long dayMillis = 24 * 3600 * 1000;
		long hourMillis = 1 * 3600 * 1000;
		long minuteMillis = 1 * 60 * 1000;
		if (temp < dayMillis) 
		{
			// 如果小于一天
			if (temp < hourMillis) 
			{
				// 如果小于一小时
				if (temp < minuteMillis) 
				{
					ResultString = "刚刚";
				} else 
				{
					ResultString = (temp / minuteMillis) + "分钟前";
				}
			} else 
			{
				ResultString = (temp / hourMillis) + "小时前";
			}
		} else if (temp < 2 * dayMillis)
		{
			// 如果昨天
			ResultString = "昨天";
		} else 
		{
			ResultString = (temp / dayMillis) + "天前";
		}
		return ResultString;
	}

	public static String getHourAndMin(long time) 
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm");
		return dateFormat.format(new Date(time));
	}
	public static String getHourAndMin2(long time) 
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
		return dateFormat.format(new Date(time));
	}
	public static String getDate(long time) 
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 ");
		return dateFormat.format(new Date(time));
	}
	/**
	 * Gives 今天 or 昨天 by local calendar day, otherwise MM/dd; a future date also falls through to
	 * MM/dd.
	 */
	public static String getDate2(long time)
	{
		SimpleDateFormat dateFormat2 = new SimpleDateFormat("MM/dd");
		Date nowTime = new Date(System.currentTimeMillis());
		Date currentdate = new Date(time);

		int now=getDayIndex(nowTime),last=getDayIndex(currentdate);
		String ResultString;
		switch (now-last)
		{
		case 0:
			ResultString = "今天";
			break;
        case 1:
            ResultString = "昨天";
            break;
		default:
			ResultString = dateFormat2.format(new Date(time));
		break;
		}
		return ResultString;
	}

	public static String getMonth(long time) 
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM月");
		return dateFormat.format(new Date(time));
	}

	public static String getDateAndTime(long time)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm");
		return dateFormat.format(new Date(time));
	}
	
	public static String getDateWithYear(long time)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		return dateFormat.format(new Date(time));
	}
	
	/**
	 * Sameness is decided by comparing yyyy/MM/dd strings, so the year counts: today shows HH:mm,
	 * and any other day shows MM/dd.
	 */
	public static String getDateOrTime(long time)
	{
		Date date=new Date(time);
		Date date2=new Date();
		SimpleDateFormat getdate=new SimpleDateFormat("yyyy/MM/dd");
		SimpleDateFormat dateFormat;
		if (getdate.format(date).equals(getdate.format(date2))) 
		{
			dateFormat = new SimpleDateFormat("HH:mm");
		}else 
		{
			dateFormat = new SimpleDateFormat("MM/dd");
		}
		
		return dateFormat.format(new Date(time));
	}

	// 本地时区下自1970年起的天数
	private static int getDayIndex(Date date)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Uses the zone and daylight offsets in force at this date, so days on either side of a
		// daylight-saving change are each counted in their own local time.
		long local = date.getTime() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
		long dayMillis = 24L * 3600 * 1000;
		// Floors rather than truncates: the double modulo gives a non-negative remainder, so a
		// local time of -1 ms maps to day -1 instead of 0.
		return (int) ((local - ((local % dayMillis) + dayMillis) % dayMillis) / dayMillis);
	}
}

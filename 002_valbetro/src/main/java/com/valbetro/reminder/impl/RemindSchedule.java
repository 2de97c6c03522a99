/*
 * Holds the schedule of one reminder and decides whether it is due now. shouldTrigger only answers
 * the question, while trigger applies the same tests and, when they pass, sends a message through
 * MqAreaService and records lastDate, lastTime and sentFlag. Both look ahead by intervalSec
 * seconds from now, so a reminder counts as due up to one interval before its time. cycleType
 * selects the rule: 0 once, 1 weekly, 2 monthly, 3 yearly and 4 interval, and any other value
 * never fires.
 */
package com.valbetro.reminder.impl;

import com.valbetro.core.rmd.mq.impl.MqAreaService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MySplit;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RemindSchedule {
	private String rmdId;
	private String intervalSec;
	private String startTime;
	private String startDate;
	private String lastDate;
	private String lastTime;
	
	private String fromDate;
	private String toDate;
	
	private String title;
	private int cycleType;
	private String[] cycleValues;
	
	private String ownerId;
	private String creatorId;
	/**
	 * sentFlag starts at 0 and becomes 1 after any send; nothing here sets it back or checks it
	 * before sending.
	 */
	private int sentFlag;
	
	private MqAreaService notifier = new MqAreaService();
	
	public RemindSchedule(String rmdId, String intervalSec, String startTime,String startDate, int cycleType,
			String cycleValue,
			String title,String ownerId,String lastDate,String fromDate,String toDate, String creatorId) throws Exception {
		
		this.rmdId = rmdId;
		this.intervalSec = intervalSec;
		this.startTime = startTime;
		this.startDate = startDate;
		this.cycleType = cycleType;
		this.sentFlag = 0; //未发过
		// cycleValue is a comma-separated list of day numbers; entries are trimmed when compared,
		// so "1, 3" matches both 1 and 3.
		this.cycleValues = MySplit.splitComma(cycleValue);
		
		
		this.title      = title;
		this.ownerId      = ownerId;
		
		this.lastDate      = lastDate;
		this.fromDate      = fromDate;
		this.toDate      = toDate;
		
		this.creatorId      = creatorId;
		
	}
	
	public void trigger() throws Exception {
		String curDate = DateHelper.getCurDate();
		Date dateThen =  new Date();
		// intervalSec must parse as a long, otherwise NumberFormatException leaves trigger before
		// anything is sent; e.g. "300" moves the look-ahead time five minutes ahead.
		dateThen.setTime(dateThen.getTime()+ Long.parseLong(intervalSec) *1000L   );
		String datePart = new SimpleDateFormat("yyyy-MM-dd").format(dateThen);//2006-01-24
		String timePart = new SimpleDateFormat( "HH:mm:ss" ).format(dateThen);
		// The interval rule ignores fromDate and toDate and fires once the difference between
		// startDate+startTime and now is no more than intervalSec times 1000.
		if (this.cycleType ==4){//间隔一段时间
			double timeDiff = DateHelper.getTimeDiffByLongestStr(this.startDate+this.startTime, //将来的
					DateHelper.getCurDate()+DateHelper.getCurTime());//timer执行时间(现在)
			if (timeDiff <= Double.parseDouble(this.intervalSec)*1000){ //要提醒了
				notifier.addMessage(this.ownerId, rmdId, "2",
						DateHelper.getCurDate(), DateHelper.getCurTime(), this.title, "",this.creatorId);
				this.lastDate = DateHelper.getCurDate();
				this.lastTime = DateHelper.getCurTime();
				this.sentFlag = 1;//已经发送
			}
		}else if (this.cycleType ==0){//仅一次
			// The "once" rule stops when today's real date is after toDate, and otherwise fires
			// when the look-ahead date lies in [fromDate, toDate] and its time is at or after
			// startTime.
			if (curDate.compareTo(this.toDate)>0) {
				return;
			}
			// Dates and times are compared as strings, which works because yyyy-MM-dd and HH:mm:ss
			// are fixed width and zero-padded, so "2006-01-09" < "2006-01-24"; fromDate, toDate
			// and startTime must use the same formats.
			if (   
				(datePart.compareTo(this.fromDate)>= 0 &&  datePart.compareTo(this.toDate)<=0)
				&& timePart.compareTo(this.startTime)>= 0 
			
			) {
				notifier.addMessage(this.ownerId, rmdId, "2",
						DateHelper.getCurDate(), DateHelper.getCurTime(), this.title, "",this.creatorId);
				this.lastDate = DateHelper.getCurDate();
				this.lastTime = DateHelper.getCurTime();
				this.sentFlag = 1;//已经发送
			}
		}else if (this.cycleType ==1){//每周
			int dayInWeek= DateHelper.getWeek( dateThen )-1;//按将来时间取星期，跨过24点时也能判断出来
			// A getWeek result of 1 becomes 0 after the subtraction and is mapped to 7, so the
			// weekly values run from 1 to 7.
			if (dayInWeek == 0) dayInWeek = 7;
			triggerIfMatch( datePart,  timePart, this.cycleValues,
					 String.valueOf(dayInWeek));
		}else if (this.cycleType ==2){//每月
			String dayInMonth = String.valueOf(DateHelper.getDay( dateThen ));
			triggerIfMatch( datePart,  timePart, this.cycleValues, dayInMonth);
		}else if (this.cycleType ==3){//每年
			// Characters 4 to 8 of yyyyMMdd are the month and day, so 20060124 gives "0124";
			// yearly cycle values must use that MMdd form.
			String yearDay = new SimpleDateFormat( "yyyyMMdd" ).format(dateThen).substring(4, 8);
			triggerIfMatch( datePart,  timePart, this.cycleValues, yearDay);
		}

	}
	public void triggerIfMatch(String curDate, String curTime, String[] cyc,
			String weekOrYearDay ) throws Exception {
		if (   curDate.compareTo(this.fromDate)>= 0 &&  curDate.compareTo(this.toDate )<=0
				&& curTime.compareTo(this.startTime)>= 0 
			){
			// The loop checks the trimmed entries of cycleValues and breaks on the first match, so
			// one call sends at most one message.
			for( int i = 0; i < cycleValues.length; i++ ){
				if (cycleValues[i].trim().equals( weekOrYearDay )){//看今天是否在周期值中
					notifier.addMessage(this.ownerId, rmdId, "2",
							DateHelper.getCurDate(), DateHelper.getCurTime(), this.title, "",this.creatorId);
					
					this.lastDate = DateHelper.getCurDate();
					this.lastTime = DateHelper.getCurTime();
					this.sentFlag = 1;//已经发送
					break;
				}
			}
		}
	}
	
	
	/**
	 * Has no side effects: no message is sent and no state changes, and the date and cycle checks
	 * are the same as in trigger.
	 */
	public boolean shouldTrigger() throws Exception {
		String curDate = DateHelper.getCurDate();
		Date dateThen =  new Date();
		dateThen.setTime(dateThen.getTime()+ Long.parseLong(intervalSec) *1000L   ); //当前时间+此间隔时间=将来时间（当前时间超此时间要提醒）
		String datePart = new SimpleDateFormat("yyyy-MM-dd").format(dateThen);//2006-01-24
		String timePart = new SimpleDateFormat( "HH:mm:ss" ).format(dateThen);
		if (this.cycleType ==4){//间隔一段时间
			
			double timeDiff = DateHelper.getTimeDiffByLongestStr( this.startDate+this.startTime, //将来的
		            DateHelper.getCurDate()+DateHelper.getCurTime() );//timer执行时间（现在）
			if (timeDiff <= Double.parseDouble(this.intervalSec)*1000){ //要提醒了
				return true;
			}
		}else if (this.cycleType ==0){//仅一次
			if ( curDate.compareTo(this.toDate)>0) {
				return false;
			}
			if (   
				(datePart.compareTo(this.fromDate)>= 0 && datePart.compareTo( this.toDate )<=0)
				&& timePart.compareTo(this.startTime)>= 0 
			
			) {
				return true;
			}
		}else if (this.cycleType ==1){//每周
			int dayInWeek= DateHelper.getWeek( dateThen )-1;
			if (dayInWeek == 0) dayInWeek = 7;
			return matchesDay( datePart,  timePart, this.cycleValues,
					 String.valueOf(dayInWeek));
		}else if (this.cycleType ==2){//每月
			String dayInMonth = String.valueOf(DateHelper.getDay( dateThen ));
			return matchesDay( datePart,  timePart, this.cycleValues, dayInMonth);
		}else if (this.cycleType ==3){//每年
			String yearDay = new SimpleDateFormat( "yyyyMMdd" ).format(dateThen).substring(4, 8);
			return matchesDay( datePart,  timePart, this.cycleValues, yearDay);
		}
		return false;
	}
	
	/**
	 * Returns true only when the date is in range, the time is at or after startTime and some
	 * trimmed cycle value equals the given day.
	 */
	public boolean matchesDay(String curDate, String curTime, String[] cyc,
			String weekOrYearDay ) throws Exception {
		if (   curDate.compareTo(this.fromDate)>= 0 &&  curDate.compareTo(this.toDate )<=0
				&& curTime.compareTo(this.startTime)>= 0 
			){
			for( int i = 0; i < cycleValues.length; i++ ){
				if (cycleValues[i].trim().equals( weekOrYearDay )){//看今天是否在周期值中
					return true;
				}
			}
		}
		return false;
	}
	
	public int getSent() { return sentFlag; }
	public String getLastDate() { return lastDate; }
	public String getLastTime() { return lastTime; }
}

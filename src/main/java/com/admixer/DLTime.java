/*
 * Wraps an android.text.format.Time built from the current time, another Time, epoch milliseconds,
 * a Date or a digit string, and adds formatting, field access and differences. toString writes the
 * compact yyyymmddhhmmss form that the string constructor parses back. getDiffDay relies on that
 * round trip to compare calendar dates.
 */
package com.admixer;

import android.text.format.Time;

import java.util.Date;

class DLTime
{
	public static long  ONEDAY = 1000*60*60*24;
	
    Time time = null;
    
    public DLTime()
    {
        time = new Time( );
        time.setToNow( );
    }
    
    public DLTime(Time time)
    {
        // Copies the given Time, so later changes to it do not affect this object.
        this.time = new Time(time);
    }
    
    public DLTime(long millis)
    {
        time = new Time( );
        time.set( millis );
    }
    
    public DLTime(Date date)
    {
        time = new Time( );
        time.set( date.getTime( ) );
    }
    
    public DLTime(String strTime)
    {
        time = new Time( );
        
        int len = strTime.length();
    	// The string is expected as yyyyMMdd digits with an optional HHmmss, and Time.month is
    	// zero-based, hence the -1. A string under 8 characters sets no field, and 8 to 13
    	// characters set only the date.
    	if(len >= 8) {
	    	time.year  = Integer.parseInt( strTime.substring(0,  4) );
	        time.month = Integer.parseInt( strTime.substring(4,  6) ) - 1;
	        time.monthDay = Integer.parseInt( strTime.substring(6,  8) );
    	}
    	
    	if(len >= 14) {
	        time.hour   = Integer.parseInt( strTime.substring(8,  10) );
	        time.minute = Integer.parseInt( strTime.substring(10, 12) );
	        time.second = Integer.parseInt( strTime.substring(12, 14) );
    	}
    }

    public void addTime(long millis)
    {
        long lCurrent = time.toMillis( false );
        
        lCurrent += millis;
        time.set( lCurrent );
    }
    
    public String format( String strFormat )
    {
        return time.format( strFormat );
    }
    
    public String getDateStr( String strDelimeter )
    {
        // %% escapes the percent sign, so the result is a Time pattern. A "-" delimiter gives
        // %Y-%m-%d.
        String strFormat = String.format("%%Y%s%%m%s%%d", strDelimeter, strDelimeter );
        return time.format( strFormat );
    }
    public int getDay( ) {
    	return time.monthDay;
    }
    
    public long getDiffDay(DLTime other) {
    	// Both times are cut to their date part by reparsing the first 8 characters of toString,
    	// so the time of day is ignored.
    	DLTime time1 = new DLTime( this.toString().substring(0, 8) );
    	DLTime time2 = new DLTime( other.toString().substring(0, 8) );
    	
    	long diffTime = time1.getDiffTime( time2 );
    	
    	// Rounding absorbs days that are not exactly ONEDAY long, such as a 23-hour day across a
    	// clock change: 23/24 is about 0.96, which rounds to 1.
    	return Math.round((double) diffTime / ONEDAY);
    }
    
    public long getDiffTime( DLTime other )
    {
        return time.toMillis( false ) - other.toTime( ).toMillis( false );
    }
    
    public String getFullTimeStr( String strDateDelimeter, String strTimeDelimeter )
    {
        String strFormat = String.format("%%Y%s%%m%s%%d %%H%s%%M%s%%S", strDateDelimeter, 
                strDateDelimeter, strTimeDelimeter, strTimeDelimeter );
        return time.format( strFormat );
    }
    public int getHour( ) {
    	return time.hour;
    }
    
    public long getMilliTime( ) {
    	return time.toMillis( false );
    }
    
    public int getMinute( ) {
    	return time.minute;
    }
    
    public int getMonth( ) {
        // Time.month counts from 0, so January is returned as 1.
        return time.month+1;
    }
    
    public int getSecond( ) {
    	return time.second;
    }
    
    public String getTimeStr( String strDelimeter )
    {
        String strFormat = String.format("%%H%s%%M%s%%S", strDelimeter, strDelimeter );
        return time.format( strFormat );
    }
    
    public int getWeekDay( ) {
        return time.weekDay;
    }
    
    public int getYear( ) {
    	return time.year;
    }
    
    public DLTime toGmTime( )
    {
    	long 		millis = getMilliTime();
    	long  		offset = time.gmtoff;
    	
    	// gmtoff is in seconds, so it is scaled to milliseconds. An offset of 3600 moves the
    	// instant back by 3,600,000 ms.
    	millis -= offset*1000;
    	
    	DLTime newTime = new DLTime( millis );
    	
    	return newTime;
    }
    
    public DLTime toLocalTime( )
    {
    	long 		millis = getMilliTime();
    	long  		offset = time.gmtoff;
    	
    	millis += offset*1000;
    	
    	DLTime newTime = new DLTime( millis );
    	
    	return newTime;
    }
    
    @Override
    public String toString()
    {
        return time.format( "%Y%m%d%H%M%S" );
    }
    
    public Time toTime( )
    {
        // Returns the wrapped Time itself, so changes made through it alter this DLTime.
        return time;
    }
    
}

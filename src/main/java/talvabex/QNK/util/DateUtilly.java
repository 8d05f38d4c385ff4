/*
 * Converts, shifts and compares calendar dates, mostly as strings in the yyyy-MM-dd pattern held
 * in defaultformat. Most methods parse with String2Date, change a Calendar, then format back with
 * Date2String, so a string that fails to parse becomes a null Date partway through. Parsing and
 * formatting use the default time zone and locale. Each call builds its own SimpleDateFormat or
 * Calendar, and the only static state is the default pattern.
 */
package talvabex.QNK.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;


public class DateUtilly {

    /**
     * Pattern used by the overloads that take no explicit format.
     */
    private static String defaultformat = "yyyy-MM-dd";

    public static Date getDateNow(){
        // Formatting to whole seconds and parsing back drops the milliseconds of the current time.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String ctime = formatter.format(new Date());
        return String2Date(ctime,"yyyy-MM-dd HH:mm:ss");
    }

    public static String getNow(String fmt){
        DateFormat formatter = new SimpleDateFormat(fmt);
        String ctime = formatter.format(new Date());
        return ctime;
    }

    public static Date FormatDate(Date date){
        // The round trip through a date-only pattern yields midnight at the start of the same day
        // in the default time zone.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String ctime = formatter.format(date);
        return String2Date(ctime,"yyyy-MM-dd");
    }

    public static Date FormatDateFull(Date date){
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String ctime = formatter.format(date);
        return String2Date(ctime,"yyyy-MM-dd HH:mm:ss");
    }
    public static Date String2Date(String strDate)
    {
        return String2Date(strDate,defaultformat);
    }

    /**
     * Returns null instead of throwing when the string does not match the pattern, since the parse
     * exception is swallowed.
     */
    public static Date String2Date(String strDate, String format)
    {
        Date date = null;
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern(format);
        try {
            date = sdf.parse(strDate);
        }
        catch (Exception ex){

        }
        return date;
    }

    public static String Date2String(Date dt) {
        return Date2String(dt,defaultformat);
    }

    public static String Date2String(Date dt,String format)
    {
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern(format);
        return sdf.format(dt);
    }

    public static Date getNextDate(Date dt, int day)
    {
        Calendar cal = Calendar.getInstance();
        // clear then setTime resets the calendar to exactly the given instant; a negative day
        // moves backwards, e.g. -1 gives the previous day at the same time.
        cal.clear();
        cal.setTime(dt);
        cal.add(Calendar.DATE, day);
        return cal.getTime();
    }

    public static String getNextDate(int day)
    {
        Calendar cal = Calendar.getInstance();
        Date dt = new Date();
        cal.clear();
        cal.setTime(dt);
        cal.add(Calendar.DATE, day);
        // The result is formatted with the default pattern, so the time of day is dropped.
        return Date2String(cal.getTime());
    }

    public static String getNextDate(String dt, int day)
    {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTime(String2Date(dt));
        cal.add(Calendar.DATE, day);
        return Date2String(cal.getTime());
    }

    public static String getNextDate(String dt, int day,String format)
    {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTime(String2Date(dt,format));
        cal.add(Calendar.DATE, day);
        return Date2String(cal.getTime(),format);
    }

    public static Date getNextHour(Date dt, int hour)
    {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTime(dt);
        // Adds hours to the instant; crossing midnight rolls the date, e.g. 23:00 plus 2 gives
        // 01:00 the next day.
        cal.add(Calendar.HOUR, hour);
        return cal.getTime();
    }

    public static long getDateDiff(String sbegin, String send)
    {
        Date datebegin = String2Date(sbegin);
        Date dateend = String2Date(send);
        // The result is begin minus end, positive when sbegin is later; the divisions run on the
        // long millisecond difference, so 172,800,000 ms becomes 2 days before it is stored as a
        // double.
        double diff = (datebegin.getTime()-dateend.getTime()) / 1000 / 60 / 60 / 24 ;
        return Math.round(diff);
    }

    public static long getMinuteDiff(Date datebegin,Date dateend)
    {
        // Begin minus end in minutes; a difference of 4,200,000 ms gives 70.
        double diff = (datebegin.getTime()-dateend.getTime())/ 1000 / 60;
        return Math.round(diff);
    }

    public static long getHourDiff(Date datebegin,Date dateend)
    {
        double diff = (datebegin.getTime()-dateend.getTime()) / 1000 / 60 / 60 ;
        return Math.round(diff);
    }

    public static long getDateDiff(String sbegin, String send,String format)
    {
        Date datebegin = String2Date(sbegin,format);
        Date dateend = String2Date(send,format);
        double diff = (datebegin.getTime()-dateend.getTime()) / 1000 / 60 / 60 / 24 ;
        return (long)(0.5+diff);
    }

    public static int getYear(String strdate)
    {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTime(String2Date(strdate,defaultformat));
        return cal.get(Calendar.YEAR);
    }

    public static int getMonth(String strdate)
    {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTime(String2Date(strdate,defaultformat));
        // Calendar months are zero-based, so January comes back as 1 after the +1.
        return (cal.get(Calendar.MONTH)+1);
    }

    public static int getDay(String strdate)
    {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTime(String2Date(strdate,defaultformat));
        return cal.get(Calendar.DATE);
    }

    public static int getSeasion(String strdate){
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTime(String2Date(strdate,defaultformat));
        int imonth = cal.get(Calendar.MONTH)+1;
        // Months map to quarters: 1 to 3 give 1, 4 to 6 give 2, 7 to 9 give 3 and 10 to 12 give 4;
        // month 8 reaches the middle branch and returns 3.
        if (imonth<1||imonth>3){
            if (imonth>=4&&imonth<=6){
                return 2;
            }else if (imonth >=7&&imonth<=9){
                return 3;
            }else{
                return 4;
            }
        }
        return 1;
    }

    public static String getMonthLastday(String strdate){
        // Keeps the first eight characters (year, month and separator) and sets the day to 01, so
        // strdate must start with a yyyy-MM- prefix.
        String firstday = strdate.substring(0,8)+"01";
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTime(String2Date(firstday,defaultformat));
        // The first of the month plus one month minus one day is the month's last day; February of
        // a non-leap year lands on the 28th.
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DATE, -1);
        return Date2String(cal.getTime());
    }

    public static String getNextMonth(String strdate){
        // The day after the month's last day is the first of the next month; substring keeps only
        // yyyy-MM.
        return getNextDate(getMonthLastday(strdate),1).substring(0,7);
    }

    public static String getNextMonth(String strdate,int month){
        // The day is reset to 01 before shifting and the result is cut to yyyy-MM; a negative
        // month shifts backwards.
        return getNextMonth1(strdate.substring(0,8)+"01",month).substring(0,7);
    }
    public static String getNextMonth1(String strdate,int month){
        Calendar c=Calendar.getInstance();
        c.setTime(String2Date(strdate));
        // Calendar.add clamps the day to the target month's length, e.g. the 31st plus one month
        // into a 30-day month lands on the 30th.
        c.add(Calendar.MONTH,month);
        String nextmonthdate=Date2String(c.getTime());
        return nextmonthdate;
    }
    public static String getPreMonth(String strdate){
        Calendar c=Calendar.getInstance();
        c.setTime(String2Date(strdate));
        c.add(Calendar.MONTH,-1);
        return Date2String(c.getTime()).substring(0,7);
    }

    public static Date getNextMonthFirstDay(Date dt){
        Date re = null;
        String strdate = Date2String(dt);
        // The string round trip through the default pattern gives midnight on the first day of the
        // following month.
        strdate = getNextDate(getMonthLastday(strdate),1);
        re = String2Date(strdate);
        return re;
    }


    /**
     * type selects the unit: 'y' subtracts years and 'm' counts the year difference times 12 plus
     * the month difference, both as first minus second; 'd' is second minus first in whole days;
     * any other type throws.
     */
    public static long getDatediff(char type, String firstdate, String seconddate) throws Exception {
        long count = 0;
        int ifirstyear  = getYear(firstdate);
        int isecondyear = getYear(seconddate);
        switch (type){
            case 'y' :
                count = ifirstyear - isecondyear;
                break;
            case 'm' :
                count = ((ifirstyear - isecondyear)*12 + (getMonth(firstdate) - getMonth(seconddate)));
                break;
            case 'd' :
                long lfirstdate = String2Date(firstdate).getTime();
                long lsencondate = String2Date(seconddate).getTime();
                // Integer division truncates toward zero, so a span of 36 hours counts as 1 day.
                count = (lsencondate - lfirstdate)/(1000*3600*24);
                break;
            default:
                throw new Exception("\u951f\u89d2\u51e4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
        }
        return count;
    }
    public static long getTimeInterval(String type, String aintervaltime,String bintervaltime) throws Exception {
        // A null type falls back to a pattern with minute precision.
        type = (type == null)?"yyyy-MM-dd HH:mm":type;
        SimpleDateFormat sdf = new SimpleDateFormat(type);
        java.util.Date d1 = sdf.parse(aintervaltime);
        java.util.Date d2 = sdf.parse(bintervaltime);
        // Returns tenths of an hour from a to b: 70 minutes gives 70 / 60 * 10 = 11.67, rounded to
        // 12.
        return Math.round(getMinuteDiff(d2, d1) / 60d * 10d);
    }

    public static String today(String fstr) throws Exception{
        SimpleDateFormat fsdf = new SimpleDateFormat(fstr);
        return fsdf.format(new java.util.Date());
    }
    public static int compare_date(String DATE1, String DATE2) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date dt1 = df.parse(DATE1);
            Date dt2 = df.parse(DATE2);
            if (dt1.getTime() > dt2.getTime()) {
                return 1;
            } else if (dt1.getTime() < dt2.getTime()) {
                return -1;
            } else {
                return 0;
            }
        } catch (Exception exception) {
            // A parse failure is printed and then reported as 0, the same value as equal dates.
            exception.printStackTrace();
        }
        return 0;
    }

    /**
     * Prints sample results: a 70-minute interval in tenths of an hour, and the same time one day
     * back.
     */
    public static void main(String[] args) throws Exception {
        System.out.println(DateUtilly.getTimeInterval(null,"2006-01-01 12:00","2006-01-01 13:10"));
        System.out.println(getNextDate(new Date(), -1));

    }

    public static Date getCurrWeekBeginDate()
    {
        Calendar currentDate = new GregorianCalendar();
        // Monday is made the first day of the week before DAY_OF_WEEK is set, so the week is taken
        // to run Monday to Sunday.
        currentDate.setFirstDayOfWeek(Calendar.MONDAY);
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.set(Calendar.MINUTE, 0);
        currentDate.set(Calendar.SECOND, 0);
        // Milliseconds are never set, so the result keeps the current millisecond.
        currentDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return (Date)currentDate.getTime().clone();
    }

    public static Date getCurrWeekEndDate(){
        Calendar currentDate = new GregorianCalendar();
        currentDate.setFirstDayOfWeek(Calendar.MONDAY);
        currentDate.set(Calendar.HOUR_OF_DAY, 23);
        currentDate.set(Calendar.MINUTE, 59);
        currentDate.set(Calendar.SECOND, 59);
        // Sunday closes the Monday-based week, with the time set to 23:59:59.
        currentDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        return (Date)currentDate.getTime().clone();
    }


}

package com.elverel.core.util;

/**
 * Holds six independent fields with no validation or normalization, so negatives are kept and 90
 * minutes stays 90M.
 */
public class TimeInterval {
    double m_years = 0;
    double m_months = 0;
    double m_days = 0;
    double m_hours = 0;
    double m_minutes = 0;
    double m_seconds = 0;

    /**
     * Simple methods to store time intervals as they may appear in the ISO 8601 standard
     * which look like PnYnMnDTnHnMnS --> P2Y5M -> 2 Years 5 Months Etc. 
     * 
     * @param y years
     * @param mo months
     * @param d days
     * @param h hours
     * @param mi minutes
     * @param s seconds
     */
    public TimeInterval(double y, double mo, double d, double h, double mi, double s){
        m_years=y;
        m_months = mo;
        m_days = d;
        m_hours = h;
        m_minutes = mi;
        m_seconds = s;
    }
    
    /**
     * All zeros renders as P0.0Y0.0M0.0DT0.0H0.0M0.0S.
     */
    public TimeInterval(){
        m_years = 0;
        m_months = 0;
        m_days = 0;
        m_hours = 0;
        m_minutes = 0;
        m_seconds = 0;
    }
    
    public double getYears(){
        return m_years;
    }
    
    public double getMonths(){
        return m_months;
    }
    
    public double getDays(){
        return m_days;
    }
    
    public double getHours(){
        return m_hours;
    }
    
    public double getMinutes(){
        return m_minutes;
    }
    
    public double getSeconds(){
        return m_seconds;
    }
    
    public void setYears(double y){
        m_years = y;
    }
    
    public void setMonths(double mo){
        m_months = mo;
    }
    
    public void setDays(double d){
        m_days = d;
    }
    
    public void setHours(double h){
        m_hours = h;
    }
    
    public void setMinutes(double mi){
        m_minutes = mi;
    }
    
    public void setSeconds(double s){
        m_seconds = s;
    }
    
    /**
     * Every field is always written, zeros included, as Java double text. For example,
     * (2,5,0,0,0,0) gives " ( interval 'P2.0Y5.0M0.0DT0.0H0.0M0.0S' ) ", with the padding spaces
     * and wrapper part of the result.
     */
    public String asISO8601(){
        StringBuilder sb = new StringBuilder(" ( interval 'P");
        sb.append(m_years).append("Y").append(m_months).append("M").append(m_days).append("D");
        sb.append("T").append(m_hours).append("H").append(m_minutes).append("M").append(m_seconds).append("S");
        sb.append("' ) ");
        return sb.toString();
    }
}

/*
 * Holds CalDAV server settings: an on/off switch, resource-size, recurrence-instance and attendee
 * limits, a minimum and maximum date, and three event handler holders. Plain getters and setters
 * expose the scalar and date values. The handler properties copy handler contents in and out with
 * fpcDeepCopy, so callers never share the stored holder objects.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import java.util.Date;

public class TElCalDAVOptions extends TSBBaseObject
{
    protected boolean FUseCalDAV;
    protected int FMaxResourceSize;
    protected Date FMinDateTime;
    protected Date FMaxDateTime;
    protected int FMaxRecurrenceInstances;
    protected int FMaxAttendeesPerInstance;
    protected TSBWebDAVCheckIfCalendarEvent FOnCheckIfCalendar;
    protected TSBWebDAVSetAsCalendarEvent FOnSetAsCalendar;
    protected TSBCheckUIDUniquenessEvent FOnCheckUIDUniqueness;
    
    /**
     * CalDAV starts off and the three numeric limits start at zero, while the date bounds get
     * fixed defaults from sbEncodeDateTime. The handler holders are created empty here, so the
     * getters and setters always have an object to copy to or from.
     */
    public TElCalDAVOptions()
    {
        super();
        FOnCheckIfCalendar = new TSBWebDAVCheckIfCalendarEvent();
        FOnSetAsCalendar = new TSBWebDAVSetAsCalendarEvent();
        FOnCheckUIDUniqueness = new TSBCheckUIDUniquenessEvent();
        FUseCalDAV = false;
        FMaxResourceSize = 0;
        FMaxRecurrenceInstances = 0;
        FMaxAttendeesPerInstance = 0;
        FMinDateTime = SBUtils.sbEncodeDateTime(1970, 1, 1, 0, 0, 0, 0);
        FMaxDateTime = SBUtils.sbEncodeDateTime(2050, 1, 1, 0, 0, 0, 0);
    }
    
    public void Destroy()
    {
        super.Destroy();
    }
    
    public boolean getUseCalDAV()
    {
        return FUseCalDAV;
    }
    
    public void setUseCalDAV(boolean newValue)
    {
        FUseCalDAV = newValue;
    }
    
    public int getMaxResourceSize()
    {
        return FMaxResourceSize;
    }
    
    public void setMaxResourceSize(int newValue)
    {
        FMaxResourceSize = newValue;
    }
    
    /**
     * Returns the stored Date itself, and setMinDateTime keeps the object it is given, so mutating
     * that Date changes the setting.
     */
    public Date getMinDateTime()
    {
        return FMinDateTime;
    }
    
    public void setMinDateTime(Date newValue)
    {
        FMinDateTime = newValue;
    }
    
    public Date getMaxDateTime()
    {
        return FMaxDateTime;
    }
    
    public void setMaxDateTime(Date newValue)
    {
        FMaxDateTime = newValue;
    }
    
    public int getMaxRecurrenceInstances()
    {
        return FMaxRecurrenceInstances;
    }
    
    public void setMaxRecurrenceInstances(int newValue)
    {
        FMaxRecurrenceInstances = newValue;
    }
    
    public int getMaxAttendeesPerInstance()
    {
        return FMaxAttendeesPerInstance;
    }
    
    public void setMaxAttendeesPerInstance(int newValue)
    {
        FMaxAttendeesPerInstance = newValue;
    }
    
    /**
     * Returns a fresh holder filled by fpcDeepCopy, so changing the returned object does not alter
     * the stored handler.
     */
    public TSBWebDAVCheckIfCalendarEvent getOnCheckIfCalendar()
    {
        TSBWebDAVCheckIfCalendarEvent result = new TSBWebDAVCheckIfCalendarEvent();
        FOnCheckIfCalendar.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnCheckIfCalendar(TSBWebDAVCheckIfCalendarEvent newValue)
    {
        // Copies the given handler into the existing holder instead of keeping newValue, so later
        // changes to newValue are not seen here.
        newValue.fpcDeepCopy(FOnCheckIfCalendar);
    }
    
    public TSBWebDAVSetAsCalendarEvent getOnSetAsCalendar()
    {
        TSBWebDAVSetAsCalendarEvent result = new TSBWebDAVSetAsCalendarEvent();
        FOnSetAsCalendar.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnSetAsCalendar(TSBWebDAVSetAsCalendarEvent newValue)
    {
        // Follows the same copy-in rule as setOnCheckIfCalendar.
        newValue.fpcDeepCopy(FOnSetAsCalendar);
    }
    
    public TSBCheckUIDUniquenessEvent getOnCheckUIDUniqueness()
    {
        TSBCheckUIDUniquenessEvent result = new TSBCheckUIDUniquenessEvent();
        FOnCheckUIDUniqueness.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnCheckUIDUniqueness(TSBCheckUIDUniquenessEvent newValue)
    {
        newValue.fpcDeepCopy(FOnCheckUIDUniqueness);
    }

}

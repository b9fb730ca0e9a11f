/*
 * Parses a CalDAV calendar REPORT body into the filter, timezone and calendar-data settings used
 * to answer it. loadFromXML runs the base parsing first. For a calendar-query report it then
 * requires a filter containing a comp-filter and may read an iCalendar timezone. For every report
 * it reads the comp, expand or limit-recurrence-set, and limit-freebusy-set elements under
 * calendar-data. Each parsed part is a separate object held in a field, null when absent and freed
 * by Destroy, so the getters hand out objects that stay owned by this request.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.DAVCommon.TElDirInfo;
import ObnoRix.DAVCommon.TElVCalendar;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;

public class TElWebDAVCalendarRequest extends TElWebDAVExtendedRequest 
{
	TElCalDAVCompFilter FCompFilter;
	TElVCalendar FTimezone;
	TElWebDAVComp FComp;
	TElWebDAVExpand FExpand;
	TElWebDAVLimitRecurrenceSet FLimitRecurrenceSet;
	TElWebDAVLimitFreeBusySet FLimitFreebusySet;
	
	/** 
	 * Creates an instance of a WebDAV calendar request
	 * 
	 */
	public TElWebDAVCalendarRequest()
	{
		super();
		// Calendar requests start with FAllProp false; loadFromXML in this class never sets it
		// again.
		this.FAllProp = false;
	}
	
	@Override
	public void Destroy()
	{
		// The filter, timezone and calendar-data objects are released here. freeAndNil also clears
		// each field.
		Object tempVar [] = {FCompFilter};
		SBUtils.freeAndNil(tempVar);
		FCompFilter = (TElCalDAVCompFilter)tempVar[0];
		Object tempVar2 [] = {FTimezone};
		SBUtils.freeAndNil(tempVar2);
		FTimezone = (TElVCalendar)tempVar2[0];
		Object tempVar5 [] = {FComp};
		SBUtils.freeAndNil(tempVar5);
		FComp = (TElWebDAVComp)tempVar5[0];
		Object tempVar6 [] = {FExpand};
		SBUtils.freeAndNil(tempVar6);
		FExpand = (TElWebDAVExpand)tempVar6[0];
		Object tempVar7 [] = {FLimitRecurrenceSet};
		SBUtils.freeAndNil(tempVar7);
		FLimitRecurrenceSet = (TElWebDAVLimitRecurrenceSet)tempVar7[0];
		Object tempVar8 [] = {FLimitFreebusySet};
		SBUtils.freeAndNil(tempVar8);
		FLimitFreebusySet = (TElWebDAVLimitFreeBusySet)tempVar8[0];
		super.Destroy();
	}
	
	/** 
	 * Loads the custom properties from an XML DOM element
	 * 
	 * @param Element Element DOM element
	 * @return boolean
	 */
	@Override
	public boolean loadFromXML(TElXMLDOMElement Element)
	{
		boolean result = false;
		TElXMLDOMElement Prop = null;
		TElXMLDOMElement Filter = null;
		TElXMLDOMElement CompFilter = null;
		TElXMLDOMElement Timezone = null;
		TElXMLDOMElement Sub = null;
		TElMemoryStream MS = null;
		byte[] buffer = new byte[0];
		boolean Bx1 = false;
		result = super.loadFromXML(Element);
		if (!result)
			return result;
		// From here on, an early return reports failure; result becomes true only once every part
		// that is present has loaded.
		result = false;
		if (SBStrUtils.stringEquals(FReportName, "calendar-query"))
		{
			Filter = SBXMLUtils.findElementByName(Element, "filter", "urn:ietf:params:xml:ns:caldav");
			if (Filter == null)
				return result;
			// A calendar-query that lacks either the filter or a comp-filter inside it fails.
			CompFilter = SBXMLUtils.findElementByName(Filter, "comp-filter", "urn:ietf:params:xml:ns:caldav");
			if (CompFilter == null)
				return result;
			FCompFilter = new TElCalDAVCompFilter(null);
			// If loading fails, the partly built FCompFilter stays assigned and is released later
			// by Destroy.
			if (!FCompFilter.loadFromXML(CompFilter))
				return result;
			Timezone = SBXMLUtils.findElementByName(Element, "timezone", "urn:ietf:params:xml:ns:caldav");
			if (Timezone != null)
			{
				FTimezone = new TElVCalendar();
				MS = new TElMemoryStream();
				try
				{
					// The timezone element's text is encoded to UTF-8 and written into a memory
					// stream; a null buffer results in a zero-length write.
					buffer = SBStrUtils.strToUTF8(Timezone.getTextContent());
					MS.write(buffer, 0, buffer != null ? buffer.length : 0);
					// The stream must be rewound to position 0 because the write left the position
					// at the end, where loadFromStream would read nothing.
					MS.setPosition(0);
					try
					{
						((TElDirInfo)FTimezone).loadFromStream(MS);
					}
					catch (Throwable e)
					{
						// A timezone that fails to parse is freed and cleared so getTimezone
						// returns null. Bx1 delays the failing return until the stream has been
						// freed.
						Object tempVar3 [] = {FTimezone};
						SBUtils.freeAndNil(tempVar3);
						FTimezone = (TElVCalendar)tempVar3[0];
						Bx1 = true;
					}
				}
				finally
				{
					Object tempVar4 [] = {MS};
					SBUtils.freeAndNil(tempVar4);
					MS = (TElMemoryStream)tempVar4[0];
				}
				if (Bx1)
					return result;
			}
		}
		// An allprop element means no calendar-data restrictions are read. A body with none of
		// allprop, prop or propname still succeeds.
		Prop = SBXMLUtils.findElementByName(Element, "allprop", "DAV:");
		if (Prop == null)
		{
			Prop = SBXMLUtils.findElementByName(Element, "prop", "DAV:");
			if (Prop == null)
			{
				Prop = SBXMLUtils.findElementByName(Element, "propname", "DAV:");
				if (Prop == null)
					return true;
			}
			// Without a calendar-data child, FComp, FExpand and both limit fields stay null and
			// the request succeeds.
			Prop = SBXMLUtils.findElementByName(Prop, "calendar-data", "urn:ietf:params:xml:ns:caldav");
			if (Prop != null)
			{
				Sub = SBXMLUtils.findElementByName(Prop, "comp", "urn:ietf:params:xml:ns:caldav");
				if (Sub != null)
				{
					FComp = new TElWebDAVComp(null);
					if (!FComp.loadFromXML(Sub))
						return result;
				}
				// expand and limit-recurrence-set are alternatives. limit-recurrence-set is
				// checked only when no expand element exists, so when both are present only
				// FExpand is set.
				Sub = SBXMLUtils.findElementByName(Prop, "expand", "urn:ietf:params:xml:ns:caldav");
				if (Sub == null)
				{
					Sub = SBXMLUtils.findElementByName(Prop, "limit-recurrence-set", "urn:ietf:params:xml:ns:caldav");
					if (Sub != null)
					{
						FLimitRecurrenceSet = new TElWebDAVLimitRecurrenceSet();
						if (!((TElWebDAVTimeRangeBase)FLimitRecurrenceSet).loadFromXML(Sub))
							return result;
					}
				}
				else
				{
					FExpand = new TElWebDAVExpand();
					if (!((TElWebDAVTimeRangeBase)FExpand).loadFromXML(Sub))
						return result;
				}
				// limit-freebusy-set is read whichever of expand or limit-recurrence-set was
				// chosen.
				Sub = SBXMLUtils.findElementByName(Prop, "limit-freebusy-set", "urn:ietf:params:xml:ns:caldav");
				if (Sub != null)
				{
					FLimitFreebusySet = new TElWebDAVLimitFreeBusySet();
					if (!((TElWebDAVTimeRangeBase)FLimitFreebusySet).loadFromXML(Sub))
						return result;
				}
			}
		}
		result = true;
		return result;
	}
	
	/** 
	 * Specifies the component filter
	 * 
	 */
	public TElCalDAVCompFilter getCompFilter()
	{
		TElCalDAVCompFilter result = null;
		result = FCompFilter;
		return result;
	}
	
	/** 
	 * Specifies the timezone
	 * 
	 */
	public TElVCalendar getTimezone()
	{
		TElVCalendar result = null;
		// Null when no timezone was given, when the report was not a calendar-query, or when the
		// timezone failed to parse.
		result = FTimezone;
		return result;
	}
	
	/** 
	 * Specifies the component/properties to be returned
	 * 
	 */
	public TElWebDAVComp getComp()
	{
		TElWebDAVComp result = null;
		result = FComp;
		return result;
	}
	
	/** 
	 * Specifies the time range to expand
	 * 
	 */
	public TElWebDAVExpand getExpand()
	{
		TElWebDAVExpand result = null;
		result = FExpand;
		return result;
	}
	
	/** 
	 * Specifies the time range to restricts the number of recurrence instances
	 * 
	 */
	public TElWebDAVLimitRecurrenceSet getLimitRecurrenceSet()
	{
		TElWebDAVLimitRecurrenceSet result = null;
		result = FLimitRecurrenceSet;
		return result;
	}
	
	/** 
	 * Specifies the time range to restricts the number of free-busy instances
	 * 
	 */
	public TElWebDAVLimitFreeBusySet getLimitFreebusySet()
	{
		TElWebDAVLimitFreeBusySet result = null;
		result = FLimitFreebusySet;
		return result;
	}
}

/*
 * Parses a CalDAV calendar-query REPORT body after the inherited report parsing. It builds the
 * comp-filter, an optional timezone calendar and the calendar-data options comp, expand,
 * limit-recurrence-set and limit-freebusy-set. Each part is created only when its element is
 * present, so the matching getter returns null otherwise. The request owns every object it
 * creates, including one left behind by a failed load, and Destroy frees them all.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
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
	
	public TElWebDAVCalendarRequest()
	{
		// Only FAllProp is set here; the parsed objects stay null until loadFromXML creates them.
		FAllProp = false;
	}
	
	@Override
	public void Destroy()
	{
		// freeAndNil frees the object and clears the reference held in the array slot
		Object[] CompFilterRef = new Object[] { FCompFilter };
		SBUtils.freeAndNil(CompFilterRef);
		FCompFilter = (TElCalDAVCompFilter)CompFilterRef[0];
		Object[] TimezoneRef = new Object[] { FTimezone };
		SBUtils.freeAndNil(TimezoneRef);
		FTimezone = (TElVCalendar)TimezoneRef[0];
		Object[] CompRef = new Object[] { FComp };
		SBUtils.freeAndNil(CompRef);
		FComp = (TElWebDAVComp)CompRef[0];
		Object[] ExpandRef = new Object[] { FExpand };
		SBUtils.freeAndNil(ExpandRef);
		FExpand = (TElWebDAVExpand)ExpandRef[0];
		Object[] RecurrenceSetRef = new Object[] { FLimitRecurrenceSet };
		SBUtils.freeAndNil(RecurrenceSetRef);
		FLimitRecurrenceSet = (TElWebDAVLimitRecurrenceSet)RecurrenceSetRef[0];
		Object[] FreebusySetRef = new Object[] { FLimitFreebusySet };
		SBUtils.freeAndNil(FreebusySetRef);
		FLimitFreebusySet = (TElWebDAVLimitFreeBusySet)FreebusySetRef[0];
		super.Destroy();
	}
	
	@Override
	public boolean loadFromXML(TElXMLDOMElement Element)
	{
		boolean result = false;
	
		TElXMLDOMElement Prop = null, AddrData = null, Filter = null, CompFilter = null,
			Timezone = null, Sub = null;
		byte[] Buf = new byte[0];
		TElMemoryStream MS = null;
	
		result = false;
		result = super.loadFromXML(Element);
		if (!result)
			return result;
		// From here on an early return reports failure, even though the inherited parse succeeded.
		result = false;
	
		// Only calendar-query requires a filter with a comp-filter; other reports go straight to
		// the property selection.
		if (SBStrUtils.stringEquals(FReportName, "calendar-query"))
		{
			Filter = SBXMLUtils.findElementByName(Element, "filter", "urn:ietf:params:xml:ns:caldav");
			if (null == Filter)
				return result;
	
			CompFilter = SBXMLUtils.findElementByName(Filter, "comp-filter", "urn:ietf:params:xml:ns:caldav");
			if (null == CompFilter)
				return result;
	
			FCompFilter = new TElCalDAVCompFilter(null);
			// On failure FCompFilter stays assigned and is freed later by Destroy.
			if (!FCompFilter.loadFromXML(CompFilter))
				return result;
	
			Timezone = SBXMLUtils.findElementByName(Element, "timezone", "urn:ietf:params:xml:ns:caldav");
			if (null != Timezone)
			{
				FTimezone = new TElVCalendar();
				MS = new TElMemoryStream();
				try
				{
					// The timezone text is encoded as UTF-8 into a memory stream, which is rewound
					// to position 0 so loadFromStream reads the calendar from its start.
					Buf = SBStrUtils.strToUTF8(Timezone.getTextContent());
					MS.write(Buf, 0, Buf != null ? Buf.length : 0);
					MS.setPosition(0);
					try
					{
						FTimezone.loadFromStream(MS);
					}
					catch (Throwable E)
					{
						// Any exception while parsing the timezone discards the half-built
						// calendar, so getTimezone returns null, and the request fails; the
						// finally block still frees the stream.
						Object[] TimezoneRef = new Object[] { FTimezone };
						SBUtils.freeAndNil(TimezoneRef);
						FTimezone = (TElVCalendar)TimezoneRef[0];
						return result;
					}
				}
				finally
				{
					Object[] StreamRef = new Object[] { MS };
					SBUtils.freeAndNil(StreamRef);
					MS = (TElMemoryStream)StreamRef[0];
				}
			}
		}
	
		Prop = SBXMLUtils.findElementByName(Element, "allprop", "DAV:");
		if (null == Prop)
		{
			Prop = SBXMLUtils.findElementByName(Element, "prop", "DAV:");
			if (null == Prop)
			{
				Prop = SBXMLUtils.findElementByName(Element, "propname", "DAV:");
				// Having none of allprop, prop or propname is not an error here: the request
				// succeeds with no calendar-data options.
				if (null == Prop)
					return true;
			}
	
			AddrData = SBXMLUtils.findElementByName(Prop, "calendar-data",
				"urn:ietf:params:xml:ns:caldav");
			if (null != AddrData)
			{
				Sub = SBXMLUtils.findElementByName(AddrData, "comp", "urn:ietf:params:xml:ns:caldav");
				if (null != Sub)
				{
					FComp = new TElWebDAVComp(null);
					if (!FComp.loadFromXML(Sub))
						return result;
				}
	
				// expand and limit-recurrence-set are alternatives: limit-recurrence-set is looked
				// up only when expand is absent, so if both are present only expand is loaded.
				Sub = SBXMLUtils.findElementByName(AddrData, "expand", "urn:ietf:params:xml:ns:caldav");
				if (null == Sub)
				{
					Sub = SBXMLUtils.findElementByName(AddrData, "limit-recurrence-set",
						"urn:ietf:params:xml:ns:caldav");
					if (null != Sub)
					{
						FLimitRecurrenceSet = new TElWebDAVLimitRecurrenceSet();
						if (!FLimitRecurrenceSet.loadFromXML(Sub))
							return result;
					}
				}
				else
				{
					FExpand = new TElWebDAVExpand();
					if (!FExpand.loadFromXML(Sub))
						return result;
				}
				// limit-freebusy-set is read independently of the two options above.
				Sub = SBXMLUtils.findElementByName(AddrData, "limit-freebusy-set",
					"urn:ietf:params:xml:ns:caldav");
				if (null != Sub)
				{
					FLimitFreebusySet = new TElWebDAVLimitFreeBusySet();
					if (!FLimitFreebusySet.loadFromXML(Sub))
						return result;
				}
			}
		}
	
		result = true;
		return result;
	}

	public TElCalDAVCompFilter getCompFilter() 
	{
		TElCalDAVCompFilter result = null;
		result = FCompFilter;
		return result;
	}
	
	public TElVCalendar getTimezone() 
	{
		TElVCalendar result = null;
		result = FTimezone;
		return result;
	}

	public TElWebDAVComp getComp() 
	{
		TElWebDAVComp result = null;
		result = FComp;
		return result;
	}

	public TElWebDAVExpand getExpand() 
	{
		TElWebDAVExpand result = null;
		result = FExpand;
		return result;
	}

	public TElWebDAVLimitRecurrenceSet getLimitRecurrenceSet() 
	{
		TElWebDAVLimitRecurrenceSet result = null;
		result = FLimitRecurrenceSet;
		return result;
	}

	public TElWebDAVLimitFreeBusySet getLimitFreebusySet() 
	{
		TElWebDAVLimitFreeBusySet result = null;
		result = FLimitFreebusySet;
		return result;
	}

	static 
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper() {}
}

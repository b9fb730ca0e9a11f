package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBLong;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.TElDirInfo;
import ObnoRix.DAVCommon.TElVCalendar;
import ObnoRix.DAVCommon.TElVCard;
import ObnoRix.DAVCommon.TElWebDAVLock;
import ObnoRix.DAVCommon.TElWebDAVNamespacePrefixMap;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElWebDAVServer extends TSBBaseObject
{
	protected TElWebDAVCustomLockList FGlobalLockList;
	protected TElWebDAVNamespacePrefixMap FNSMap;
	protected boolean FMSCompatible;
	protected boolean FPublishExclusiveLocks;
	protected boolean FPublishSharedLocks;
	protected TSBWebDAVQueryQuotaEvent FOnQueryQuota;
	
	/**
	 * Writes the principal's address as a DAV href child. When no principal matches the URL,
	 * nothing is appended and Success is false.
	 */
	protected final void doPrincipalAddressReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TElWebDAVPrincipal Principal;
		TElXMLDOMDocument Doc;
		TElXMLDOMElement Elem;
		
		Principal = null;
		Doc = null;
		Elem = null;
		Principal = getACLOptions().getPrincipalBackend().findPrincipalByURL(URL);
		if (Principal != null)
		{
			Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();
			Elem = (TElXMLDOMElement)(Doc.createElementNS("DAV:", appendPrefix("DAV:", "href")));
			Elem.setTextContent(Principal.getAddress());
			((TElXMLDOMNode)(Element)).appendChild(Elem);
			TSBBoolean.assign(true).fpcDeepCopy(Success);
		}
		else
		{
			TSBBoolean.assign(false).fpcDeepCopy(Success);
		}
	}
	
	/**
	 * Adds one supported-collation child per collation in a fixed order and always succeeds. The
	 * CalDAV handler below does the same in its own namespace.
	 */
	protected final void doCardSupportedCollationSetReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TElXMLDOMDocument Doc;
		TElXMLDOMElement Elem;
		
		Doc = null;
		Elem = null;
		Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:carddav", appendPrefix("urn:ietf:params:xml:ns:carddav", "supported-collation")));
		Elem.setTextContent("i;ascii-casemap");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:carddav", appendPrefix("urn:ietf:params:xml:ns:carddav", "supported-collation")));
		Elem.setTextContent("i;unicode-casemap");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:carddav", appendPrefix("urn:ietf:params:xml:ns:carddav", "supported-collation")));
		Elem.setTextContent("i;octet");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}
	
	protected final void doCalSupportedCollationSetReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TElXMLDOMDocument Doc;
		TElXMLDOMElement Elem;
		
		Doc = null;
		Elem = null;
		Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:caldav", appendPrefix("urn:ietf:params:xml:ns:caldav", "supported-collation")));
		Elem.setTextContent("i;ascii-casemap");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:caldav", appendPrefix("urn:ietf:params:xml:ns:caldav", "supported-collation")));
		Elem.setTextContent("i;unicode-casemap");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:caldav", appendPrefix("urn:ietf:params:xml:ns:caldav", "supported-collation")));
		Elem.setTextContent("i;octet");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}
	
	/**
	 * Fills a CardDAV address-data element with the stored vCard, trimmed to the requested
	 * properties. Param must be the TElWebDAVAddressBookRequest for this report, because the
	 * filter result is written back onto it.
	 */
	protected final void doAddressDataReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TObject Param, TSBBoolean Success)
	{
		$SBWebDAVServer$$_fpc_nestedvars$1113 nestedVars = new $SBWebDAVServer$$_fpc_nestedvars$1113();
		TSBString ContentType;
		byte[] Buf;
		TElVCard VCard;
		TElWebDAVAddressBookRequest Request;
		TElMemoryStream MS;
		TElStringList SL;
		
		ContentType = new TSBString();
		Buf = new byte[0];
		VCard = null;
		Request = null;
		MS = null;
		SL = null;
		// Success is set by the content-type lookup. If that lookup fails, it stays false and the
		// resource is never read.
		doReadProperty(this, URL, "DAV:", "getcontenttype", ContentType, null, Success);

		if (TSBBoolean.not(Success))
		{
			return;
		}

		// Only resources stored as text/vcard are parsed. Anything else reports failure instead of
		// an empty element.
		if (!(SBStrUtils.stringEquals(TSBString.assign(ContentType), "text/vcard")))
		{
			TSBBoolean.assign(false).fpcDeepCopy(Success);
			return;
		}

		VCard = new TElVCard();
		try
		{
			MS = new TElMemoryStream();
			try
			{
				readAllFile(URL, MS);
				((TElStream)(MS)).setPosition(0L);
				// A vCard that does not parse turns into Success = false. The stream is still
				// freed by the outer finally.
				try
				{
					((TElDirInfo)(VCard)).loadFromStream(MS);
				}
				catch (Throwable e)
				{
					TSBBoolean.assign(false).fpcDeepCopy(Success);
					return;
				}
			}
			finally
			{
				{
					// The one-slot array lets freeAndNil clear the variable, so MS is null again
					// before it is reused below.
					Object[] os = new Object[1];
					os[0] = MS;
					SBUtils.freeAndNil(os);
					MS = (TElMemoryStream)os[0];
				}
			}

			Request = ((TElWebDAVAddressBookRequest)(Param));
			((TElWebDAVExtendedRequest)(Request)).setEvaluationResult(evaluateFilter(VCard, Request));

			// A card that fails the filter still reports Success = true but writes no content.
			// Callers should tell matches apart by the evaluation result, not by Success.
			if (!(((TElWebDAVExtendedRequest)(Request)).getEvaluationResult()))
			{
				TSBBoolean.assign(true).fpcDeepCopy(Success);
				return;
			}

			// With allprop the include list is left alone and the whole card is written out.
			if (!(((TElWebDAVExtendedRequest)(Request)).getAllProp()))
			{
				SL = $doAddressDataReadValue$3123$preparePropNames(nestedVars, Request.getNames());
				try
				{
					((TElDirInfo)(VCard)).getInclude().assign(SL);
				}
				finally
				{
					{
						Object[] os = new Object[1];
						os[0] = SL;
						SBUtils.freeAndNil(os);
						SL = (TElStringList)os[0];
					}
				}
			}

			MS = new TElMemoryStream();
			try
			{
				((TElDirInfo)(VCard)).saveToStream(MS);
				((TElStream)(MS)).setPosition(0L);
				{
					byte[][] holder = new byte[1][];
					system.fpc_initialize_array_dynarr(holder, 0);
					byte[][] holderRef = holder;
					holderRef[0] = Buf;
					// The buffer is sized to the serialized length, so the single read fills it.
					// The length is cast to int, so the output must stay under 2 GB.
					SBUtils.setLength(holderRef, (int)(MS.getLength()));
					Buf = holderRef[0];
				}
				MS.read(Buf, 0, Buf != null ? Buf.length : 0);
			}
			finally
			{
				{
					Object[] os = new Object[1];
					os[0] = MS;
					SBUtils.freeAndNil(os);
					MS = (TElMemoryStream)os[0];
				}
			}

			// The serialized card is decoded as UTF-8 before it becomes the element's text.
			Element.setTextContent(SBStrUtils.utf8ToStr(Buf));
			{
				byte[][] holder = new byte[1][];
				system.fpc_initialize_array_dynarr(holder, 0);
				byte[][] holderRef = holder;
				holderRef[0] = Buf;
				SBUtils.releaseArray(holderRef);
				Buf = holderRef[0];
			}
		}
		finally
		{
			{
				Object[] os = new Object[1];
				os[0] = VCard;
				SBUtils.freeAndNil(os);
				VCard = (TElVCard)os[0];
			}
		}
	}

	// Builds the vCard include list: the VCARD component followed by each requested property.
	public static final TElStringList $doAddressDataReadValue$3123$preparePropNames($SBWebDAVServer$$_fpc_nestedvars$1113 parentFrame, TElStringList SL)
	{
		TElStringList result;
		int index = 0;

		result = (TElStringList)(new TElStringList());
		// An empty name list gives an empty result with no component entry. For names FN and EMAIL
		// the result is C:/VCARD, P:/VCARD/FN, P:/VCARD/EMAIL. The caller owns and frees the list.
		if (SL.getCount() != 0)
		{
			result.add("C:/VCARD");
			for (index = 0; index < SL.getCount(); index += 1)
			{
				{
					String empty = "";
					String[] strHolder = new String[1];
					system.fpc_initialize_array_unicodestring(strHolder, 0);
					String[] strHolderRef = strHolder;
					strHolderRef[0] = empty;
					system.fpc_unicodestr_concat(strHolderRef, "P:/VCARD/", SL.getString(index));
					result.add(strHolderRef[0]);
				}
			}
		}
		return result;
	}

	/**
	 * Same flow as the address-data handler, but for text/calendar resources. Param must be a
	 * TElWebDAVCalendarRequest.
	 */
	protected final void doCalendarDataReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TObject Param, TSBBoolean Success)
	{
		TSBString ContentType;
		byte[] Buf;
		TElVCalendar VCal;
		TElWebDAVCalendarRequest Request;
		TElMemoryStream MS;
		TElStringList Names;
		
		ContentType = new TSBString();
		Buf = new byte[0];
		VCal = null;
		Request = null;
		MS = null;
		Names = null;
		doReadProperty(this, URL, "DAV:", "getcontenttype", ContentType, null, Success);
		if (TSBBoolean.not(Success))
		{
			return;
		}

		if (!(SBStrUtils.stringEquals(TSBString.assign(ContentType), "text/calendar")))
		{
			TSBBoolean.assign(false).fpcDeepCopy(Success);
			return;
		}

		VCal = new TElVCalendar();
		try
		{
			MS = new TElMemoryStream();
			try
			{
				readAllFile(URL, MS);
				((TElStream)(MS)).setPosition(0L);
				try
				{
					((TElDirInfo)(VCal)).loadFromStream(MS);
				}
				catch (Throwable e)
				{
					TSBBoolean.assign(false).fpcDeepCopy(Success);
					return;
				}
			}
			finally
			{
				{
					Object[] os = new Object[1];
					os[0] = MS;
					SBUtils.freeAndNil(os);
					MS = (TElMemoryStream)os[0];
				}
			}

			Request = ((TElWebDAVCalendarRequest)(Param));
			((TElWebDAVExtendedRequest)(Request)).setEvaluationResult(evaluateFilter(VCal, Request));
			if (!(((TElWebDAVExtendedRequest)(Request)).getEvaluationResult()))
			{
				TSBBoolean.assign(true).fpcDeepCopy(Success);
				return;
			}

			// Names is created even when it goes unused, so the finally below can always free it.
			Names = (TElStringList)(new TElStringList());
			try
			{
				// The include list is applied only when a comp element is present and does not ask
				// for all components. Otherwise the whole calendar is written.
				if (Request.getComp() != null && !Request.getComp().getAllComp())
				{
					buildCompPropList(Request.getComp(), Names);
					((TElDirInfo)(VCal)).getInclude().assign(Names);
				}
				MS = new TElMemoryStream();
				try
				{
					((TElDirInfo)(VCal)).saveToStream(MS);
					((TElStream)(MS)).setPosition(0L);
					{
						byte[][] holder = new byte[1][];
						system.fpc_initialize_array_dynarr(holder, 0);
						byte[][] holderRef = holder;
						holderRef[0] = Buf;
						SBUtils.setLength(holderRef, (int)(MS.getLength()));
						Buf = holderRef[0];
					}
					MS.read(Buf, 0, Buf != null ? Buf.length : 0);
				}
				finally
				{
					{
						Object[] os = new Object[1];
						os[0] = MS;
						SBUtils.freeAndNil(os);
						MS = (TElMemoryStream)os[0];
					}
				}

				Element.setTextContent(SBStrUtils.utf8ToStr(Buf));
				{
					byte[][] holder = new byte[1][];
					system.fpc_initialize_array_dynarr(holder, 0);
					byte[][] holderRef = holder;
					holderRef[0] = Buf;
					SBUtils.releaseArray(holderRef);
					Buf = holderRef[0];
				}
			}
			finally
			{
				{
					Object[] os = new Object[1];
					os[0] = Names;
					SBUtils.freeAndNil(os);
					Names = (TElStringList)os[0];
				}
			}
		}
		finally
		{
			{
				Object[] os = new Object[1];
				os[0] = VCal;
				SBUtils.freeAndNil(os);
				VCal = (TElVCalendar)os[0];
			}
		}
	}

	protected final void doSupportedCalendarDataReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		// Both attributes are placed in the CalDAV namespace, not left unqualified.
		Element.setAttributeNS("urn:ietf:params:xml:ns:caldav", "content-type", "text/calendar");
		Element.setAttributeNS("urn:ietf:params:xml:ns:caldav", "version", "2.0");
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}
	
	protected final void doSupportedCalendarComponentSetReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TElXMLDOMDocument Doc;
		TElXMLDOMElement Elem;
		
		Doc = null;
		Elem = null;
		Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();
		// Five comp children are appended, one per component type. The handler always succeeds
		// whatever the URL.
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:caldav", appendPrefix("urn:ietf:params:xml:ns:caldav", "comp")));
		Elem.setAttribute("name", "VEVENT");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:caldav", appendPrefix("urn:ietf:params:xml:ns:caldav", "comp")));
		Elem.setAttribute("name", "VTODO");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:caldav", appendPrefix("urn:ietf:params:xml:ns:caldav", "comp")));
		Elem.setAttribute("name", "VJOURNAL");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:caldav", appendPrefix("urn:ietf:params:xml:ns:caldav", "comp")));
		Elem.setAttribute("name", "VFREEBUSY");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:caldav", appendPrefix("urn:ietf:params:xml:ns:caldav", "comp")));
		Elem.setAttribute("name", "VTIMEZONE");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}
	
	protected final void doMinDataTimeReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		// The configured bound is formatted as an XML date-time string.
		TSBString.assign(SBXMLUtils.dateTimeToXMLString(getCalDAVOptions().getMinDateTime())).fpcDeepCopy(Value);
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}
	
	protected final void doMaxDataTimeReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TSBString.assign(SBXMLUtils.dateTimeToXMLString(getCalDAVOptions().getMaxDateTime())).fpcDeepCopy(Value);
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}
	
	/** <p>Returns the maximum number of recurrence instances that the server will return.
	*/
	protected final void doMaxInstancesReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		int Limit;
		
		Limit = 0;
		// A zero or negative setting means no limit. It is published as Integer.MAX_VALUE, which
		// is 2147483647.
		if (getCalDAVOptions().getMaxRecurrenceInstances() <= 0)
		{
			Limit = Integer.MAX_VALUE;
		}
		else
		{
			Limit = getCalDAVOptions().getMaxRecurrenceInstances();
		}
		TSBString.assign(SBStrUtils.intToStr(Limit)).fpcDeepCopy(Value);
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}
	
	protected final void doMaxAttendeesPerInstanceReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		int Limit;
		
		Limit = 0;
		// Same rule as max-instances: a value of 0 or less is advertised as 2147483647.
		if (getCalDAVOptions().getMaxAttendeesPerInstance() <= 0)
		{
			Limit = Integer.MAX_VALUE;
		}
		else
		{
			Limit = getCalDAVOptions().getMaxAttendeesPerInstance();
		}
		TSBString.assign(SBStrUtils.intToStr(Limit)).fpcDeepCopy(Value);
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}
	
	protected final void doLockdiscoveryReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		ArrayList LockList;
		int index = 0;
		
		LockList = null;
		// Success and an empty value are set up front. With no global lock list the property reads
		// as empty, not as failed.
		TSBBoolean.assign(true).fpcDeepCopy(Success);
		TSBString.assign(SBStrUtils.EmptyString).fpcDeepCopy(Value);
		if (FGlobalLockList != null)
		{
			try
			{
				// The lock list is held from lookup until every lock is serialized, and released
				// in the finally together with the result list.
				FGlobalLockList.enter(true);
				try
				{
					LockList = FGlobalLockList.findAll(URL);
					for (index = 0; index < LockList.getCount(); index += 1)
					{
						// scope 0 is exclusive, scope 1 is shared
						switch (((TElWebDAVLock)(LockList.getItem(index))).getScope().fpcOrdinal())
						{
							case 0:
								// Locks of each scope are passed their own publish flag. Scope
								// values other than 0 and 1 are skipped.
								TSBString.plus(Value, ((TElWebDAVLock)(LockList.getItem(index))).toXML(FPublishExclusiveLocks, FNSMap.getPrefix(NS), FMSCompatible)).fpcDeepCopy(Value);
								break;
							case 1:
								TSBString.plus(Value, ((TElWebDAVLock)(LockList.getItem(index))).toXML(FPublishSharedLocks, FNSMap.getPrefix(NS), FMSCompatible)).fpcDeepCopy(Value);
								break;

						}
					}
				}
				finally
				{
					{
						FGlobalLockList.done();
						Object[] os = new Object[1];
						os[0] = LockList;
						SBUtils.freeAndNil(os);
						LockList = (ArrayList)os[0];
					}
				}
			}
			catch (Exception e)
			{
				// The default handler decides whether the exception propagates. If it does not,
				// the property is reported as failed.
				if (SBUtils.defaultExceptionHandler(e))
				{
					throw e;
				}
				TSBBoolean.assign(false).fpcDeepCopy(Success);
			}
		}
	}
	
	protected final void doCalendarHomeSetReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TElXMLDOMDocument Doc;
		TElXMLDOMElement Elem;
		TElStringList List;
		int index = 0;
		
		Doc = null;
		Elem = null;
		List = null;
		List = (TElStringList)(new TElStringList());
		try
		{
			// The backend fills List with the home-set URLs, one href per entry. An empty list
			// still yields success with no children.
			getACLOptions().getPrincipalBackend().getPrincipalCalendarHomeSet(URL, List);
			Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();
			for (index = 0; index < List.getCount(); index += 1)
			{
				Elem = (TElXMLDOMElement)(Doc.createElementNS("DAV:", appendPrefix("DAV:", "href")));
				Elem.setTextContent(List.getString(index));
				((TElXMLDOMNode)(Element)).appendChild(Elem);
			}
		}
		finally
		{
			{
				Object[] os = new Object[1];
				os[0] = List;
				SBUtils.freeAndNil(os);
				List = (TElStringList)os[0];
			}
		}
		// This runs only after the finally block. An exception from the backend leaves Success
		// untouched.
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}
	
	protected final void doQuotaAvailableReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TSBLong Available;
		TSBLong Used;
		
		Available = new TSBLong();
		Used = new TSBLong();
		// With no quota handler assigned, the available space is reported as Long.MAX_VALUE.
		if (FOnQueryQuota.method.code == null)
		{
			TSBString.assign(SBStrUtils.intToStr(Long.MAX_VALUE)).fpcDeepCopy(Value);
		}
		else
		{
			// The handler is invoked again for every quota property read. Only Available is used
			// here.
			FOnQueryQuota.invoke(this, Available, Used);
			TSBString.assign(SBStrUtils.intToStr(TSBLong.assign(Available))).fpcDeepCopy(Value);
		}
	}
	
	protected final void doQuotaUsedReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TSBLong Available;
		TSBLong Used;
		
		Available = new TSBLong();
		Used = new TSBLong();
		if (FOnQueryQuota.method.code == null)
		{
			// With no quota handler assigned, used space is reported as 0.
			TSBString.assign(SBStrUtils.intToStr(0)).fpcDeepCopy(Value);
		}
		else
		{
			FOnQueryQuota.invoke(this, Available, Used);
			TSBString.assign(SBStrUtils.intToStr(TSBLong.assign(Used))).fpcDeepCopy(Value);
		}
		
	}
}

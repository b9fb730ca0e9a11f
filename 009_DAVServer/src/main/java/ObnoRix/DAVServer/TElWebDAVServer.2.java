package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElVFSOutputFileHandle;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.EElWebDAVServerError;
import ObnoRix.DAVCommon.TElWebDAVLock;
import ObnoRix.DAVCommon.TElWebDAVNamespacePrefixMap;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import org.freepascal.rtl.TObject;

public class TElWebDAVServer extends TSBBaseObject
{
	protected TElCustomFileSystemAdapter FFSAdapter;
	protected TElWebDAVCustomLockList FGlobalLockList;
	protected TElWebDAVNamespacePrefixMap FNSMap;
	protected ArrayList FPropList;


	/**
	 * Returns true when the resource can be treated as unlocked: no lock covers URL, or the token
	 * matched a lock and no other in-use, unreleased lock remains. A malformed If header gives
	 * 400, and a failed If condition gives 412. Every other false result gives a 207 body in
	 * XMLStr.
	 */
	protected final boolean unlockURL(String URL, String Token, ArrayList[] LockList, TElWebDAVLock[] Lock, int[] StatusCode, String[] XMLStr)
	{
		boolean result = false;
		TElWebDAVIfHeader IfHeader = null;
		int i = 0;
		result = false;
		// The outputs are reset first so that every early return leaves them defined.
		Lock[0] = null;
		StatusCode[0] = 0;
		XMLStr[0] = "";
		IfHeader = new TElWebDAVIfHeader(URL);
		try
		{
			// An empty token skips the If-header checks. The call then succeeds only when no lock
			// covers the URL.
			if (!SBWebDAVServer.emptyLockToken(Token))
			{
				if (!IfHeader.process(Token))
				{
					StatusCode[0] = 400;
					return result;
				}
				if (!evaluateIfHeader(IfHeader))
				{
					StatusCode[0] = 412;
					return result;
				}
			}
			// LockList is filled before the count check, so the caller receives it even on
			// success.
			LockList[0] = FGlobalLockList.findAll(URL);
			if (LockList[0].getCount() == 0)
			{
				result = true;
				return result;
			}
			if (!SBWebDAVServer.emptyLockToken(Token))
			{
				Lock[0] = unlockTokenProvided(URL, IfHeader, LockList[0]);
				result = !(Lock[0] == null);
				if (result)
				{
					// any other lock still in use and not released keeps the resource locked
					int stop = LockList[0].getCount() - 1;
					for (i = 0; i <= stop; ++i)
					{
						if (((TElWebDAVLock)LockList[0].getItem(i)).getInUse() && !((TElWebDAVLock)LockList[0].getItem(i)).getUnlocked())
						{
							result = false;
							break;
						}
					}
				}
			}
			// Reached with no token, an unmatched token, or another active lock. Every lock on the
			// URL is reported as 423 inside one multistatus.
			if (!result)
			{
				int stop = LockList[0].getCount() - 1;
				for (i = 0; i <= stop; ++i)
				{
					// The URL goes into element text, so an href containing & or < would otherwise
					// break the XML.
					XMLStr[0] += "<d:response><d:href>" + escapeXMLText(((TElWebDAVLock)LockList[0].getItem(i)).getURL()) + "</d:href>" + "<d:status>HTTP/1.1 423 Locked</d:status>" + "<d:error><d:lock-token-submitted/></d:error></d:response>";
				}
				XMLStr[0] = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><d:multistatus xmlns:d=\"DAV:\">" + XMLStr[0] + "</d:multistatus>";
				StatusCode[0] = 207;
			}
		}
		finally
		{
			// Runs on every early return too, so the If header is always freed.
			SBUtils.freeAndNil(new Object[] { IfHeader });
		}
		return result;
	}


	/**
	 * Null passes through unchanged. For example, "a&b<c" becomes "a&amp;b&lt;c". Quotes are also
	 * escaped, so the result fits attribute values as well.
	 */
	private static String escapeXMLText(String S)
	{
		if (S == null)
			return S;
		StringBuilder sb = new StringBuilder(S.length());
		for (int j = 0; j < S.length(); ++j)
		{
			char c = S.charAt(j);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * With no prefix mapped (null or empty) the bare Name is returned. Otherwise prefix "d" and
	 * "href" give "d:href".
	 */
	protected final String appendPrefix(String NS, String Name)
	{
		String result = "";
		String Prefix = "";
		Prefix = FNSMap.getPrefix(NS);
		int tmpStrLen = 0;
		if (Prefix == null)
			tmpStrLen = 0;
		else
			tmpStrLen = Prefix.length();
		if (tmpStrLen <= 0)
			result = Name;
		else
			result = result + (Prefix + ":" + Name);
		SBUtils.releaseString(new String[] { Prefix });
		return result;
	}


	/**
	 * Copies the file into Strm in 102400-byte chunks until a read returns 0. Returns false if
	 * opening fails or any read reports an error, in which case Strm may already hold part of the
	 * data.
	 */
	protected final boolean readAllFile(String URL, TElMemoryStream Strm)
	{
		boolean result = false;
		TSBInteger ErrCode = new TSBInteger();
		int Count = 0;
		byte[] Buf = new byte[0];
		TObject Handle = null;
		int bytesRead = 0;
		TElVFSOutputFileHandle Ref;
		result = false;
		Ref = new TElVFSOutputFileHandle();
		// A nonzero result means no handle was opened, so this returns before the try that closes
		// it.
		if (FFSAdapter.fileOpen(URL, 1, TSBFileShareMode.ssmDenyWrite, Ref) != 0)
		{
			return result;
		}
		Handle = Ref.Handle;
		try
		{
			Count = 100*1024;
			byte[][] BufRef = new byte[][] { Buf };
			SBUtils.setLength(BufRef, Count);
			Buf = BufRef[0];
			do
			{
				bytesRead = FFSAdapter.fileRead(Handle, Buf, 0, (Buf != null?Buf.length:0), ErrCode);
				if (TSBInteger.not_equal(ErrCode,0))
				{
					return result;
				}
				if (bytesRead > 0)
				{
					Strm.write(Buf, 0, bytesRead);
				}
			}
			while(bytesRead > 0);
		}
		finally
		{
			FFSAdapter.fileClose(Handle);
			SBUtils.releaseArray(new byte[][] { Buf });
		}
		result = true;
		return result;
	}


	/**
	 * A property flagged for principals, address books or calendars is listed only when the
	 * resource has that type. Unflagged properties are always listed, in FPropList order.
	 */
	protected final void buildPropnameList(String URL, ArrayList List)
	{
		TSBBoolean IsPrincipal = new TSBBoolean();
		TSBBoolean IsAddressBook = new TSBBoolean();
		TSBBoolean IsCalendar = new TSBBoolean();
		int i = 0;
		TElWebDAVProperty Prop = null;
		resourceType(URL, IsPrincipal, IsAddressBook, IsCalendar);
		int stop = FPropList.getCount() - 1;
		for (i = 0; i <= stop; ++i)
		{
			Prop = (TElWebDAVProperty)FPropList.getItem(i);
			if (TSBBoolean.and(IsPrincipal, Prop.getPrincipal()))
			{
				List.add(Prop);
			}
			else
			{
				if (TSBBoolean.and(IsAddressBook, Prop.getAddressBook()))
				{
					List.add(Prop);
				}
				else
				{
					if (TSBBoolean.and(IsCalendar, Prop.getCalendar()))
					{
						List.add(Prop);
					}
					else
					{
						if (!Prop.getPrincipal() && !Prop.getAddressBook() && !Prop.getCalendar())
							List.add(Prop);
					}
				}
			}
		}
	}


	protected final void doWriteProperty(TObject Sender, String URL, String NS, String Name, String Value, TSBBoolean Success)
	{
		TSBBoolean IsPrincipal = new TSBBoolean();
		String XMLName = "";
		int Res = 0;
		resourceType(URL, IsPrincipal);
		if (!TSBBoolean.assign(IsPrincipal))
		{
			XMLName = XMLName + ("<ns>" + NS + "</ns>") + ("<name>" + Name + "</name>");
			// The tag key is "<ns>NS</ns><name>Name</name>". It must match the one built in
			// doReadProperty and doRemoveProperty, or stored values are not found.
			Res = TSBInteger.assign(FFSAdapter.writeFileTag(URL, XMLName, Value));
			TSBBoolean.assign(!(Res != 0)).fpcDeepCopy(Success);
			if (Res == 103474)
				throw new EElWebDAVServerError("FileSystemAdapter events are not set");
			SBUtils.releaseString(new String[] { XMLName });
		}
		else
		{
			// Principals cannot be written. Their properties come from the principal backend.
			TSBBoolean.assign(false).fpcDeepCopy(Success);
		}
	}


	protected final void doReadProperty(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TSBBoolean IsPrincipal = new TSBBoolean();
		String XMLName = "";
		int Res = 0;
		TElWebDAVPrincipal Principal = null;
		resourceType(URL, IsPrincipal);
		if (!TSBBoolean.assign(IsPrincipal))
		{
			XMLName = XMLName + ("<ns>" + NS + "</ns>") + ("<name>" + Name + "</name>");
			Res = TSBInteger.assign(FFSAdapter.readFileTag(URL, XMLName, Value));
			TSBBoolean.assign(!(Res != 0)).fpcDeepCopy(Success);
			if (Res == 103474)
				throw new EElWebDAVServerError("FileSystemAdapter events are not set");
			SBUtils.releaseString(new String[] { XMLName });
		}
		else
		{
			// Principals answer only the fixed DAV: names below. Any other name sets Success to
			// false.
			TSBBoolean.assign(true).fpcDeepCopy(Success);
			if (SBStrUtils.stringEquals(NS,"DAV:") && SBStrUtils.stringEquals(Name,"displayname"))
			{
				Principal = getACLOptions().getPrincipalBackend().findPrincipalByURL(URL);
				if (Principal == null)
				{
					TSBBoolean.assign(false).fpcDeepCopy(Success);
				}
				else
					TSBString.assign(Principal.getDisplayName()).fpcDeepCopy(Value);
			}
			else if (SBStrUtils.stringEquals(NS,"DAV:") && SBStrUtils.stringEquals(Name,"getcontentlanguage"))
			{
				// Principals have no body, so they report an empty language, an XML type and a
				// length of "0".
				TSBString.assign(SBStrUtils.EmptyString).fpcDeepCopy(Value);
			}
			else if (SBStrUtils.stringEquals(NS,"DAV:") && SBStrUtils.stringEquals(Name,"getcontenttype"))
			{
				TSBString.assign("application/xml").fpcDeepCopy(Value);
			}
			else if (SBStrUtils.stringEquals(NS,"DAV:") && SBStrUtils.stringEquals(Name,"getcontentlength"))
			{
				TSBString.assign("0").fpcDeepCopy(Value);
			}
			else if (SBStrUtils.stringEquals(NS,"DAV:") && SBStrUtils.stringEquals(Name,"getetag"))
			{
				Principal = getACLOptions().getPrincipalBackend().findPrincipalByURL(URL);
				if (Principal == null)
				{
					TSBBoolean.assign(false).fpcDeepCopy(Success);
				}
				else
					TSBString.assign(Principal.getETag()).fpcDeepCopy(Value);
			}
			else
				TSBBoolean.assign(false).fpcDeepCopy(Success);
		}
	}


	protected final void doRemoveProperty(TObject Sender, String URL, String NS, String Name, TSBBoolean Success)
	{
		TSBBoolean IsPrincipal = new TSBBoolean();
		String XMLName = "";
		int Res = 0;
		resourceType(URL, IsPrincipal);
		if (!TSBBoolean.assign(IsPrincipal))
		{
			XMLName = XMLName + ("<ns>" + NS + "</ns>") + ("<name>" + Name + "</name>");
			Res = TSBInteger.assign(FFSAdapter.deleteFileTag(URL, XMLName));
			TSBBoolean.assign(!(Res != 0)).fpcDeepCopy(Success);
			if (Res == 103474)
				throw new EElWebDAVServerError("FileSystemAdapter events are not set");
			SBUtils.releaseString(new String[] { XMLName });
		}
		else
		{
			TSBBoolean.assign(false).fpcDeepCopy(Success);
		}
	}


	/**
	 * These stubs report success without storing anything.
	 */
	protected final void doSuccessStubWriteValue(TObject Sender, String URL, String NS, String Name, String Value, TSBBoolean Success)
	{
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}


	protected final void doSuccessStubRemove(TObject Sender, String URL, String NS, String Name, TSBBoolean Success)
	{
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}


	protected final void doOwnerReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TElWebDAVPrincipal Principal = null;
		TElXMLDOMElement Elem = null;
		TElWebDAVPrincipalParam Param = null;
		if (((TSBWebDAVReadOwnerEvent)getACLOptions().getOnReadOwner()).method.code == null)
		{
			TSBBoolean.assign(false).fpcDeepCopy(Success);
			return;
		}
		Param = new TElWebDAVPrincipalParam();
		((TSBWebDAVReadOwnerEvent)getACLOptions().getOnReadOwner()).invoke(this, URL, Param);
		Principal = Param.getValue();
		// With an Element, the URL is added as an href child. Otherwise it is returned as text in
		// Value.
		if (Element == null)
			TSBString.assign(Principal.getURL()).fpcDeepCopy(Value);
		else
		{
			Elem = ((TElXMLDOMNode)Element).getOwnerDocument().createElementNS("DAV:", appendPrefix("DAV:", "href"));
			Elem.setTextContent(Principal.getURL());
			((TElXMLDOMNode)Element).appendChild(Elem);
		}
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}


	protected final void doGroupReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TElWebDAVPrincipal Principal = null;
		TElXMLDOMElement Elem = null;
		TElWebDAVPrincipalParam Param = null;
		if (((TSBWebDAVReadOwnerEvent)getACLOptions().getOnReadOwner()).method.code == null)
		{
			TSBBoolean.assign(false).fpcDeepCopy(Success);
			return;
		}
		Param = new TElWebDAVPrincipalParam();
		((TSBWebDAVReadOwnerEvent)getACLOptions().getOnReadOwner()).invoke(this, URL, Param);
		Principal = Param.getValue();
		// Only the first group is reported. With no groups, nothing is written but Success is
		// still true.
		if (Principal.getGroups().getCount() > 0)
			if (Element == null)
				TSBString.assign(Principal.getGroups().getString(0)).fpcDeepCopy(Value);
			else
			{
				Elem = ((TElXMLDOMNode)Element).getOwnerDocument().createElementNS("DAV:", appendPrefix("DAV:", "href"));
				Elem.setTextContent(Principal.getGroups().getString(0));
				((TElXMLDOMNode)Element).appendChild(Elem);
			}
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}
}

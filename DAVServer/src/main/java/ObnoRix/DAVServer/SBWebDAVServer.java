/*
 * Shared constants and helpers for a WebDAV server: response header strings, content types, the
 * lock-token prefix, privilege bit flags with their protocol names, and checks on HTTP Range and
 * Content-Range request values. initialize must run before the combined sets wdpRead, wdpWrite and
 * wdpAll hold anything but zero. strToPrivilege, privilegeToStr and privilegesArray all read those
 * sets. findLockInList and the small string and range helpers stand alone.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.DAVCommon.EElWebDAVError;
import ObnoRix.DAVCommon.TElWebDAVLock;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;

import org.freepascal.rtl.system;

public final class SBWebDAVServer
{
	public static final String SServerName = "Acme WebDAV Server";
	
	public static final String SAllowHeader = "Allow: OPTIONS,PUT,POST,GET,HEAD,DELETE,PROPFIND,PROPPATCH,COPY,MOVE,LOCK,UNLOCK";
	public static final String SMsHeader = "MS-Author-Via: DAV";
	public static final String SXMLContentType = "application/xml";
	/**
	 * DAV compliance headers. The ACL, CardDAV and CalDAV suffixes below begin with a comma so
	 * they can be appended directly to these values.
	 */
	public static final String SDAV12Header = "DAV: 1,2,3";
	public static final String SDAV1Header = "DAV: 1,3";
	public static final String SACLHeader = ",access-control";
	public static final String SCardDAVHeader = ",addressbook";
	public static final String SCalDAVHeader = ",calendar-access";
	public static final String SExtendedMkColHeader = "DAV: extended-mkcol";
	/**
	 * Comma-led suffixes for appending extra methods to SAllowHeader.
	 */
	public static final String SAllowACLHeader = ",REPORT,ACL";
	public static final String SAllowCalDAVHeader = ",MKCALENDAR";
	
	public static final String SDirContentType = "httpd/unix-directory";
	public static final String SLockTokenPrefix = "opaquelocktoken";
	
	public static final String SSerializeName = "WebDAVBlackbox";
	public static final String SSerializeNS = "http://www.vendor.example/sbb/";
	
	public static final String SLangEn = "en";
	
	public static final String SWriteProperties = "Write properties";
	public static final String SWriteResourceContent = "Write resource content";
	public static final String SWriteACL = "Write ACL";
	public static final String SBind = "Bind";
	public static final String SUnbind = "Unbind";
	public static final String SReadACL = "Read ACL";
	public static final String SReadCurrentUserPrivilegeSetProperty = "Read current user privilege set property";
	public static final String SUnlockResource = "Unlock resource";
	public static final String SReadAnyObject = "Read any object";
	public static final String SWriteAnyObject = "Write any object";
	public static final String SAnyOperation = "Any operation";
	
	/**
	 *  Contants defining access privileges
	 */
	
	public static short wdpWriteProps = 0x0001;
	/**
	 * Each flag is a distinct bit, so privileges combine with | and are tested with &. These
	 * fields are not final.
	 */
	public static short wdpWriteContent = 0x0002;
	public static short wdpWriteACL = 0x0004;
	public static short wdpBind = 0x0008;
	public static short wdpUnbind = 0x0010;
	public static short wdpReadACL = 0x0020;
	public static short wdpReadCurrUserPrivilegeSet = 0x0040;
	public static short wdpUnlock = 0x0080;
	
	/**
	 * Free-busy read has no name in strToPrivilege or privilegeToStr; it is reached only through
	 * wdpRead.
	 */
	public static final short wdpCalReadFreeBusy = 0x0100;
	
	/**
	 * Stays zero until initialize runs.
	 */
	public static short wdpRead;
	public static short wdpWrite;
	public static short wdpAll;

	/**
	 * Linear search that returns the first lock whose token compares equal to Token, or null when
	 * none does or the list is empty.
	 */
	public static final TElWebDAVLock findLockInList(ArrayList List, String Token)
	{
		TElWebDAVLock result = null;
		result = null;
		for (int i = 0; i <= List.getCount() - 1; i++)
			if (system.fpc_unicodestr_compare_equal(((TElWebDAVLock)List.getItem(i)).getToken(), Token) == 0)
			{
				result = (TElWebDAVLock)List.getItem(i);
				break;
			}
		return result;
	}
	
	/*
	 * Combined privilege sets
	 */
	public static final void initialize()
	{
		// Worked values: wdpRead = 0x0040 | 0x0020 | 0x0100 = 0x0160, wdpWrite = 0x001F, and
		// wdpAll = 0x0160 | 0x001F | 0x0080 = 0x01FF.
		wdpRead = (short)(wdpReadCurrUserPrivilegeSet | wdpReadACL | wdpCalReadFreeBusy);
		wdpWrite = (short)(wdpWriteProps | wdpWriteContent | wdpWriteACL | wdpBind | wdpUnbind);
		wdpAll = (short)(wdpRead | wdpWrite | wdpUnlock);
	}
	
	/**
	 * Counts '/' characters; null or empty gives 0, and "/a/b/" gives 3.
	 */
	static final int slashCount(String S)
	{
		int result = 0;
		result = 0;
		int len = (S == null ? 0 : S.length());
		for (int i = 1; i <= len; i++)
			if (S.charAt(i - 1) == (char)'/')
				result++;
		return result;
	}
	
	/**
	 * True when the request carries at least one Range entry.
	 */
	static final boolean rangePresent(TElHTTPServerRequestParams RequestParams)
	{
		boolean result = false;
		if (((TElHTTPCustomRequestParams)RequestParams).getAcceptRanges().getRangeCount() <= 0)
			result = false;
		else
			result = true;
		return result;
	}
	
	/**
	 * A Content-Range start of -1 or less means no Content-Range was given.
	 */
	static final boolean contentRangePresent(TElHTTPServerRequestParams RequestParams)
	{
		boolean result = false;
		if (((TElHTTPParams)RequestParams).getContentRangeStart() <= -1)
			result = false;
		else
			result = true;
		return result;
	}
	
	/**
	 * Validates only the first requested range against the resource length Len, and returns true
	 * when there are no ranges. Example with Len 100: 0-99 passes, 50-100 fails because the end
	 * reaches Len, and 60-40 fails because the start exceeds the end.
	 */
	static final boolean checkRange(TElHTTPServerRequestParams RequestParams, long Len)
	{
		boolean result = false;
		result = true;
		if (((TElHTTPCustomRequestParams)RequestParams).getAcceptRanges().getRangeCount() > 0)
		{
			long ARangeFrom = ((TElHTTPCustomRequestParams)RequestParams).getAcceptRanges().getRangeStart(0);
			long ARangeTo = ((TElHTTPCustomRequestParams)RequestParams).getAcceptRanges().getRangeEnd(0);
			
			// A range whose two bounds are both -2 is rejected outright.
			if ((ARangeFrom == -2)&&(ARangeTo == -2))
			{
				result = false;
				return result;
			}
			
			// Bounds of 0 or below skip these length checks, so only positive values are compared
			// with Len.
			if (ARangeTo > 0)
			{
				if (ARangeTo >= Len)
				{
					result = false;
					return result;
				}
			}

			if (ARangeFrom > 0)
			{
				if (ARangeFrom >= Len)
				{
					result = false;
					return result;
				}
			}
			
			if ((ARangeFrom >= 0)&&(ARangeTo >= 0))
			{
				if (ARangeFrom > ARangeTo)
				{
					result = false;
					return result;
				}
			}
		}
		return result;
	}
	
	/**
	 * Example: start 0, end 99 and full size 100 passes, while end 100 with full size 100 fails. A
	 * negative full size skips the size check, leaving start <= end as the only requirement.
	 */
	static final boolean checkContentRange(TElHTTPServerRequestParams RequestParams)
	{
		boolean result = false;
		result = true;
		if (((TElHTTPParams)RequestParams).getContentRangeStart() > -1)
		{
			if (((TElHTTPParams)RequestParams).getContentRangeStart() > ((TElHTTPParams)RequestParams).getContentRangeEnd())
			{
				result = false;
				return result;
			}
			if ((((TElHTTPParams)RequestParams).getContentRangeEnd() >= ((TElHTTPParams)RequestParams).getContentRangeFullSize())&&(((TElHTTPParams)RequestParams).getContentRangeFullSize() >= 0))
			{
				result = false;
				return result;
			}
		}
		return result;
	}
	
	static final boolean emptyLockToken(String Token)
	{
		boolean result = false;
		// A null token short-circuits before equals is called; "(<>)" counts as empty, just like
		// "".
		if ((Token == null ? 0 : Token.length()) == 0 || Token.equals("(<>)"))
			result = true;
		else
			result = false;
		return result;
	}
	
	/**
	 * Maps a privilege element name to its flag and throws EElWebDAVError for an unknown name.
	 * "read", "write" and "all" return the combined sets, which are 0 before initialize.
	 */
	static final short strToPrivilege(String S)
	{
		short result = 0;
		if (SBStrUtils.stringEquals(S, "write-properties"))
			result = wdpWriteProps;
		else
		if (SBStrUtils.stringEquals(S, "write-content"))
			result = wdpWriteContent;
		else
		if (SBStrUtils.stringEquals(S, "write-acl"))
			result = wdpWriteACL;
		else
		if (SBStrUtils.stringEquals(S, "bind"))
			result = wdpBind;
		else
		if (SBStrUtils.stringEquals(S, "unbind"))
			result = wdpUnbind;
		else
		if (SBStrUtils.stringEquals(S, "read-acl"))
			result = wdpReadACL;
		else
		if (SBStrUtils.stringEquals(S, "read-current-user-privilege-set"))
			result = wdpReadCurrUserPrivilegeSet;
		else
		if (SBStrUtils.stringEquals(S, "unlock"))
			result = wdpUnlock;
		else
		if (SBStrUtils.stringEquals(S, "read"))
			result = wdpRead;
		else
		if (SBStrUtils.stringEquals(S, "write"))
			result = wdpWrite;
		else
		if (SBStrUtils.stringEquals(S, "all"))
			result = wdpAll;
		else
			throw new EElWebDAVError("Internal error");
		return result;
	}
	
	/**
	 * Reverses strToPrivilege using exact equality, so the value must be a single flag or exactly
	 * one combined set. Any other combination throws, including wdpCalReadFreeBusy on its own.
	 */
	static final String privilegeToStr(short Privilege)
	{
		String result = "";
		if (wdpWriteProps == Privilege)
			result = "write-properties";
		else
		if (wdpWriteContent == Privilege)
			result = "write-content";
		else
		if (wdpWriteACL == Privilege)
			result = "write-acl";
		else
		if (wdpBind == Privilege)
			result = "bind";
		else
		if (wdpUnbind == Privilege)
			result = "unbind";
		else
		if (wdpReadACL == Privilege)
			result = "read-acl";
		else
		if (wdpReadCurrUserPrivilegeSet == Privilege)
			result = "read-current-user-privilege-set";
		else
		if (wdpUnlock == Privilege)
			result = "unlock";
		else
		if (wdpRead == Privilege)
			result = "read";
		else
		if (wdpWrite == Privilege)
			result = "write";
		else
		if (wdpAll == Privilege)
			result = "all";
		else
			throw new EElWebDAVError("Internal error");
		return result;
	}
	
	/**
	 * Lists the privileges contained in Privileges, grouped by the Include flags that are set; a
	 * combined set is listed only when all of its bits are present. Example: 0x0003 with only
	 * IncludeWrite gives [0x0001, 0x0002], and wdpAll with all three flags gives ten entries.
	 */
	static final short[] privilegesArray(short Privileges, boolean IncludeAll, boolean IncludeRead, boolean IncludeWrite)
	{
		short[] result = new short[0];
		int count = 0;
		{
			short[][] holder = new short[1][];
			system.fpc_initialize_array_dynarr(holder, 0);
			// Ten slots is the most the three groups can add (3 + 2 + 5), so the writes below stay
			// in bounds.
			holder[0] = result; SBUtils.setLength(holder, 10, false); result = holder[0];
		}
		count = 0;
		if (IncludeAll)
		{
			if ((short)(Privileges & wdpRead) == wdpRead)
			{
				result[count] = wdpRead;
				count++;
			}
			if ((short)(Privileges & wdpWrite) == wdpWrite)
			{
				result[count] = wdpWrite;
				count++;
			}
			if ((short)(Privileges & wdpUnlock) == wdpUnlock)
			{
				result[count] = wdpUnlock;
				count++;
			}
		}
		if (IncludeRead)
		{
			if ((short)(Privileges & wdpReadACL) == wdpReadACL)
			{
				result[count] = wdpReadACL;
				count++;
			}
			if ((short)(Privileges & wdpReadCurrUserPrivilegeSet) == wdpReadCurrUserPrivilegeSet)
			{
				result[count] = wdpReadCurrUserPrivilegeSet;
				count++;
			}
		}
		if (IncludeWrite)
		{
			if ((short)(Privileges & wdpWriteProps) == wdpWriteProps)
			{
				result[count] = wdpWriteProps;
				count++;
			}
			if ((short)(Privileges & wdpWriteContent) == wdpWriteContent)
			{
				result[count] = wdpWriteContent;
				count++;
			}
			if ((short)(Privileges & wdpWriteACL) == wdpWriteACL)
			{
				result[count] = wdpWriteACL;
				count++;
			}
			if ((short)(Privileges & wdpBind) == wdpBind)
			{
				result[count] = wdpBind;
				count++;
			}
			if ((short)(Privileges & wdpUnbind) == wdpUnbind)
			{
				result[count] = wdpUnbind;
				count++;
			}
		}
		{
			short[][] holder = new short[1][];
			system.fpc_initialize_array_dynarr(holder, 0);
			// Trims the array to the entries actually written, giving an empty array when nothing
			// matched.
			holder[0] = result; SBUtils.setLength(holder, count, false); result = holder[0];
		}
		return result;
	}
}

package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElWebDAVLock;
import ObnoRix.DAVCommon.TElWebDAVNamespacePrefixMap;
import ObnoRix.DAVCommon.TSBWebDAVDepth;
import ObnoRix.DAVCommon.TSBWebDAVLockScope;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.HTTPServer.TElHTTPServerResponseParams;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import org.freepascal.rtl.system;

public class TElWebDAVServer extends TSBBaseObject
{
	protected TElWebDAVCustomLockList FGlobalLockList;
	protected TElWebDAVNamespacePrefixMap FNSMap;
	protected TElHTTPServerRequestParams FCurrentRequest;
	protected TElHTTPServerResponseParams FCurrentResponse;
	protected TElMemoryStream FData;
	protected String FRespXML;
	protected long FDefaultLockTimeout;
	protected TElWebDAVPrincipal FPrincipal;

	/*
	*  Helper functions
	*/

	// Extracts the path of the destination URL and strips all ".." segments from it
	public static final String $processCopyReq$3384$prepareDestURL( $SBWebDAVServer$$_fpc_nestedvars$1166 parentFp, String URL)
	{
		String result = "";
		int pos = 0;
		int Cnt = 0;

		result = SBWebDAVCommon.urlExtractPath(SBWebDAVCommon.urlFixSlashes(URL));
		pos = SBStrUtils.stringIndexOf(result, "..");
		while (    (pos >= 1))
		{
			// stringIndexOf counts from 1 here, so charAt(pos + 1) is the character right after
			// "..". If that is '/', the slash is removed too: "/a/../b" becomes "/a/b". A ".." at
			// the end loses only its two characters. Each pass shortens the string, so the loop
			// ends.
			if ((pos + 2 > result.length()) || (result.charAt(pos + 2 - 1) != 47))
			{
				Cnt = 2;
			}
			else
			{
				Cnt = 3;
			}
			result = SBStrUtils.stringRemove(result, pos, Cnt);
			pos = SBStrUtils.stringIndexOf(result, "..");
		}

		return result;
	}

	// Escapes XML special characters for use as element text
	private static String escapeXMLText(String s)
	{
		// A null input is returned unchanged. Quotes are left as they are, so the result is meant
		// for element text.
		if (s == null)
		{
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++)
		{
			char c = s.charAt(k);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/*
	*  Requests handlers
	*/

	protected final void processLockReq()
	{
		TSBString LockDiscoveryXML = new TSBString();
		TSBBoolean IsPrincipal = new TSBBoolean();
		TSBInteger Priv = new TSBInteger();
		String Owner = "";
		String Parent = "";
		TElXMLDOMDocument Doc;
		long Timeout = 0;
		TSBWebDAVDepth Depth = TSBWebDAVDepth.wddZero;
		TSBWebDAVLockScope Scope = TSBWebDAVLockScope.wlsExclusive;
		TElWebDAVProperty Prop;
		TElXMLDOMNode Base;
		TElXMLDOMNode Child;
		TElXMLDOMNode Tmp;
		TElWebDAVLock Lock;
		ArrayList LockList;
		boolean Exists;
		int i = 0;
		Prop = null;
		Base = null;
		Child = null;
		Tmp = null;
		Lock = null;
		LockList = null;
		Exists = false;
		Doc = null;
		i = 0;

		// Without a global lock list, LOCK is answered with 400.
		if ( FGlobalLockList != null)
		{
			Exists = resourceExists(FCurrentRequest.getURL(), IsPrincipal);
			// A missing resource whose resourceType has ordinal 2 gets 404 before any privilege
			// check.
			if ( !Exists && (resourceType(FCurrentRequest.getURL()).fpcOrdinal() == 2))
			{
				doStatusCode(404);
			}
			else
			{
				// Check whether user has enough privileges
				if ( !Exists)
				{
					Parent = SBWebDAVCommon.urlExtractParent(FCurrentRequest.getURL());
					// A missing resource needs bind on its parent; an existing one needs write
					// content on itself. When doGetUserPrivileges returns false, no privilege
					// check is made.
					if ( doGetUserPrivileges(Parent, Priv) && TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpBind), SBWebDAVServer.wdpBind))
					{
						reportNeedPrivileges(Parent, SBWebDAVServer.wdpBind);
						return;
					}
				}
				else if ( doGetUserPrivileges(FCurrentRequest.getURL(), Priv) && TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpWriteContent), SBWebDAVServer.wdpWriteContent))
				{
					reportNeedPrivileges(FCurrentRequest.getURL(), SBWebDAVServer.wdpWriteContent);
					return;
				}
				// Parse all parameters
				Scope = TSBWebDAVLockScope.wlsExclusive;
				Owner = SBStrUtils.EmptyString;
				try
				{
					Timeout = TElWebDAVLock.stringToTimeout(TElWebDAVLock.class, TElHTTPUtils.getHeaderByName(((TElHTTPParams) FCurrentRequest).getCustomHeaders(), "Timeout"));
				}
				catch (Exception e)
				{
					// A Timeout header that cannot be parsed falls back to FDefaultLockTimeout.
					if (SBUtils.defaultExceptionHandler(e))
						throw e;
					else
						Timeout = FDefaultLockTimeout;
				}
				try
				{
					Depth = SBWebDAVCommon.strToDepth(TElHTTPUtils.getHeaderByName(((TElHTTPParams) FCurrentRequest).getCustomHeaders(), "Depth"));
				}
				catch (Exception e)
				{
					// A Depth header that cannot be parsed falls back to infinity.
					if (SBUtils.defaultExceptionHandler(e))
						throw e;
					else
						Depth = TSBWebDAVDepth.wddInfinity;
				}
				Doc = new TElXMLDOMDocument();
				try
				{
					try
					{
						Doc.loadFromStream(FData);
					}
					catch (Exception e)
					{
						if (SBUtils.defaultExceptionHandler(e))
							throw e;
						else
						{
							// Failed to parse
							doStatusCode(400);
							return;
						}
					}
					Base = Doc.getDocumentElement();
					// The root must be lockinfo and must contain locktype/write, lockscope and
					// owner. Otherwise the reply is 400.
					if (Base == null || system.fpc_unicodestr_compare_equal(Base.getLocalName(), "lockinfo") != 0)
					{
						// Bad XML
						doStatusCode(400);
						return;
					}
					// Process lock type, scope and owner
					Child = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement) (Base)), "locktype");
					if (Child == null)
					{
						doStatusCode(400);
						return;
					}
					Child = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement) (Child)), "write");
					if (Child == null)
					{
						doStatusCode(400);
						return;
					}
					Child = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement) (Base)), "lockscope");
					if (Child == null)
					{
						doStatusCode(400);
						return;
					}
					// Exclusive is tested first, so a lockscope holding both exclusive and shared
					// yields an exclusive lock. Holding neither gives 400.
					if (SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement) (Child)), "exclusive") == null)
					{
						if (SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement) (Child)), "shared") == null)
						{
							doStatusCode(400);
							return;
						}
						else
						{
							Scope = SBWebDAVCommon.strToScope("shared");
						}
					}
					else
					{
						Scope = SBWebDAVCommon.strToScope("exclusive");
					}
					// An owner element is required. If its href text (or its own text) is empty,
					// the principal URL is used when a principal is set.
					Child = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement) (Base)), "owner");
					if (Child != null)
					{
						// The owner is taken from the href element if present, otherwise from the owner element itself
						Tmp = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement) (Child)), "href");
						if (Tmp != null)
						{
							Owner = ((TElXMLDOMElement) (Tmp)).getInnerXML();
						}
						else
						{
							Owner = ((TElXMLDOMElement) (Child)).getInnerXML();
						}
						if (Owner == null || Owner.length() == 0)
						{
							if ( FPrincipal != null)
							{
								Owner = FPrincipal.getURL();
							}
						}
					}
					else
					{
						doStatusCode(400);
						return;
					}
					try
					{
						// If the lock cannot be constructed from these values, the reply is 400.
						Lock = new TElWebDAVLock(FCurrentRequest.getURL(), Owner, Scope, Depth, Timeout, "opaquelocktoken:" + generateLockToken());
					}
					catch (Exception e)
					{
						if (SBUtils.defaultExceptionHandler(e))
							throw e;
						else
						{
							doStatusCode(400);
							return;
						}
					}
					// Check for conflicting locks and add the new one
					FGlobalLockList.enter(false);
					try
					{
						LockList = FGlobalLockList.findAll(FCurrentRequest.getURL());
						if (LockList.getCount() > 0)
						{
							for (i = 0; i < LockList.getCount(); i++)
							{
								if (Lock.conflictsWith( ((TElWebDAVLock) (LockList.getItem(i)))))
								{
									// The resource is locked by a conflicting lock
									FRespXML = (FRespXML == null ? "" : FRespXML) + "<D:response>" +
									"<D:href>" +
									escapeXMLText(((TElWebDAVLock) (LockList.getItem(i))).getURL()) +
									"</D:href>" +
									"<D:status>HTTP/1.1 423 Locked</D:status></D:response>";
								}
							}
							// Any text in FRespXML counts as a conflict. The reply then also
							// reports the request URL with 424 and no lock is added.
							if (FRespXML != null && FRespXML.length() > 0)
							{
								// Conflicting locks found
								FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
								"<D:multistatus xmlns:D=\"DAV:\">" +
								FRespXML +
								"<D:response><D:href>" +
								escapeXMLText(FCurrentRequest.getURL()) +
								"</D:href>" +
								"<D:status>HTTP/1.1 424 Failed Dependency</D:status></D:response>" +
								"</D:multistatus>";
								doStatusCode(207);
								return;
							}
						}
						// For a missing resource the empty file is created before the lock is
						// added. Any status other than 201 is the final answer and no lock is
						// stored.
						if ( !Exists)
						{
							// A lock on a non-existent resource creates an empty file
							doStatusCode(createEmptyFile());
							if (FCurrentResponse.getStatusCode() != 201)
							{
								return;
							}
						}
						else
						{
							doStatusCode(200);
						}

						FGlobalLockList.add(Lock);
					}
					finally
					{
						FGlobalLockList.done();
					}
					// Now reply with the lockdiscovery property
					Prop = getProperty("DAV:", "lockdiscovery");
					Prop.read(FCurrentRequest.getURL(), LockDiscoveryXML);
					FRespXML = TSBString.assign(TSBString.plus(TSBString.plus(TSBString.plus(TSBString.plus(TSBString.plus(TSBString.plus("<?xml version=\"1.0\" encoding=\"utf-8\" ?><" + FNSMap.getPrefix("DAV:") + ":prop xmlns:" + FNSMap.getPrefix("DAV:") + "=\"DAV:\"><" + FNSMap.getPrefix("DAV:") + ":lockdiscovery>", LockDiscoveryXML), "</"), FNSMap.getPrefix("DAV:")), ":lockdiscovery></"), FNSMap.getPrefix("DAV:")), ":prop>"));
					((TElHTTPParams) (FCurrentResponse)).getCustomHeaders().add("Lock-Token: " + Lock.toString());
				}
				finally
				{
					// Runs on every return inside the try and frees the parsed document.
					Object[] tempObjArray0= {Doc};
					SBUtils.freeAndNil(tempObjArray0);
					Doc = (TElXMLDOMDocument)tempObjArray0[0];
					String[] tempStrArray0= {Parent};
					SBUtils.releaseString(tempStrArray0);
					Parent = tempStrArray0[0];
					String[] tempStrArray1= {Owner};
					SBUtils.releaseString(tempStrArray1);
					Owner = tempStrArray1[0];
					SBUtils.releaseString(LockDiscoveryXML);
				}
			}
		}
		else
		{
			doStatusCode(400);
		}
	}

	/**
	 * Handles a LOCK refresh identified by the If header. It answers 404, privilege errors, 400 or
	 * 412 on failure, and 200 with lockdiscovery on success.
	 */
	protected final void processRefreshLockReq()
	{
		TSBString LockDiscoveryXML = new TSBString();
		TSBBoolean IsPrincipal = new TSBBoolean();
		TSBInteger Priv = new TSBInteger();
		String Token = "";
		TElWebDAVIfHeader IfHeader;
		TElWebDAVLock Lock;
		TElWebDAVProperty Prop;
		long Timeout = 0;
		Lock = null;
		Prop = null;
		IfHeader = null;
		Timeout = 0;

		// Do some preliminary checks - whether this resource exists,
		// whether we have enough rights for locking it and so on
		if ( FGlobalLockList != null)
		{
			if ( !resourceExists(FCurrentRequest.getURL(), IsPrincipal))
			{
				doStatusCode(404);
			}
			else if ( doGetUserPrivileges(FCurrentRequest.getURL(), Priv) && TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpWriteContent), SBWebDAVServer.wdpWriteContent))
			{
				reportNeedPrivileges(FCurrentRequest.getURL(), SBWebDAVServer.wdpWriteContent);
				return;
			}
			else
			{
				IfHeader = new TElWebDAVIfHeader(FCurrentRequest.getURL());
				// The list is held across If evaluation, lookup and refresh, so the lock found
				// cannot be removed before it is refreshed.
				FGlobalLockList.enter(false);
				try
				{
					Token = TElHTTPUtils.getHeaderByName(((TElHTTPParams) FCurrentRequest).getCustomHeaders(), "If");
					if ( !IfHeader.process(Token))
					{
						doStatusCode(400);
					}
					else if ( !evaluateIfHeader(IfHeader))
					{
						doStatusCode(412);
					}
					else if (IfHeader.getCount() != 1 || IfHeader.getResourceByIndex(0).getCount() != 1 || (IfHeader.getResourceByIndex(0).getStateByIndex(0).getAType().fpcOrdinal() != 0))
					{
						doStatusCode(400);
					}
					else
					{
						// The state's value is looked up as a lock token. No match gives 412.
						Lock = FGlobalLockList.find(IfHeader.getResourceByIndex(0).getStateByIndex(0).getValue());
						if (Lock == null)
						{
							doStatusCode(412);
						}
						else
						{
							// Reset lock timeout
							try
							{
								Timeout = TElWebDAVLock.stringToTimeout(TElWebDAVLock.class, TElHTTPUtils.getHeaderByName(((TElHTTPParams) FCurrentRequest).getCustomHeaders(), "Timeout"));
							}
							catch (Exception e)
							{
								if (SBUtils.defaultExceptionHandler(e))
									throw e;
								else
									Timeout = 0;
							}
							// A Timeout that is missing, unparsable or zero keeps the lock's
							// existing timeout value.
							if (Timeout == 0)
							{
								Lock.refresh(Lock.getTimeout());
							}
							else
							{
								Lock.refresh(Timeout);
							}
							// Reply with response
							Prop = getProperty("DAV:", "lockdiscovery");
							Prop.read(FCurrentRequest.getURL(), LockDiscoveryXML);
							FRespXML = TSBString.assign(TSBString.plus(TSBString.plus(TSBString.plus(TSBString.plus(TSBString.plus(TSBString.plus("<?xml version=\"1.0\" encoding=\"utf-8\" ?><" + FNSMap.getPrefix("DAV:") + ":prop xmlns:" + FNSMap.getPrefix("DAV:") + "=\"DAV:\"><" + FNSMap.getPrefix("DAV:") + ":lockdiscovery>", LockDiscoveryXML), "</"), FNSMap.getPrefix("DAV:")), ":lockdiscovery></"), FNSMap.getPrefix("DAV:")), ":prop>"));
							doStatusCode(200);
						}
					}
				}
				finally
				{
					Object[] tempObjArray0= {IfHeader};
					SBUtils.freeAndNil(tempObjArray0);
					IfHeader = (TElWebDAVIfHeader)tempObjArray0[0];
					FGlobalLockList.done();
					String[] tempStrArray0= {Token};
					SBUtils.releaseString(tempStrArray0);
					Token = tempStrArray0[0];
					SBUtils.releaseString(LockDiscoveryXML);
				}
			}
		}
		else
		{
			doStatusCode(400);
		}
	}

}

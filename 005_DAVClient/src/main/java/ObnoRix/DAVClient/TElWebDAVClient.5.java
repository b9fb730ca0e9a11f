package ObnoRix.DAVClient;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBFileType;
import ObnoRix.Base.TSBObject;
import ObnoRix.DAVCommon.EElWebDAVClientError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElWebDAVLock;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfo;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfoList;
import ObnoRix.DAVCommon.TSBWebDAVDepth;
import ObnoRix.DAVCommon.TSBWebDAVLockScope;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * 
 * A client for WebDAV access.
 * 
 * This class uses TElHTTPSWebDAVClient to perform WebDAV operations.
 */
public class TElWebDAVClient extends TSBBaseObject {

	protected TElHTTPSWebDAVClient FHTTPSWebDAVClient;
	protected String FOwner = SBStrUtils.EmptyString;
	
	/**
	 * Obtains the file's size.
	 * 
	 * <i>URL</i> is the full file URL.
	 * <i>Returns</i> file size
	 */
	public final long getFileSize(String URL) {
		long result = 0;
		TElWebDAVPropertyInfoList List = null;
		TElWebDAVPropertyInfo Prop = null;
		if (FHTTPSWebDAVClient != null) {
			// -1 marks "size not known yet" and is what triggers the getFileSize2 fallback below.
			result = -1;
			// try the getcontentlength property first
			List = new TElWebDAVPropertyInfoList();
			try {
				List.add(new TElWebDAVPropertyInfo("DAV:", "getcontentlength", ""));
				readProperties(URL, List);
				Prop = List.getItem(0);
				if (SBWebDAVCommon.checkStatusCode(Prop.getStatus())) {
					try {
						result = SBStrUtils.strToInt64(Prop.getValue());
					} catch (Exception __exception) {
						if (SBUtils.defaultExceptionHandler(__exception))
							throw __exception;
						result = -1;
					}

				} else
					throw new EElWebDAVClientError(SBStrUtils.format("Status code error: %s", new Object[]{Prop.getStatus()}), 4);
			} finally {
				// The one-element array lets freeAndNil rewrite the reference, which is then
				// copied back into the local.
				Object[] os = new Object[1];
				os[0] = List;
				SBUtils.freeAndNil(os);
				List = (TElWebDAVPropertyInfoList)os[0];
			}

			// -1 here means the value came back but did not parse as a number; a status error
			// throws instead and never reaches this fallback.
			if (result == (-1))
				result = getFileSize2(URL);

			return result;
		} else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
	}
	
	/**
	 * Obtains the file's size.
	 * 
	 * <i>Obj</i> is a storage object to obtain file's size.
	 * <i>Returns</i> file size
	 */
	public final long getFileSize(TElWebDAVStorageObject Obj) {
		long result = 0;
		result = getFileSize(Obj.getFullURL());
		return result;
	}


	/**
	 * Obtains the resource type.
	 * 
	 * <i>URL</i> is the full resource URL.
	 * <i>Returns</i> the resource type
	 */
	public final TSBFileType getResourceType(String URL) {
		TSBFileType result = TSBFileType.sftUnknown;
		TElWebDAVPropertyInfoList List = null;
		TElWebDAVPropertyInfo Prop = null;
		if (FHTTPSWebDAVClient != null) {
			result = TSBFileType.sftUnknown;
			List = new TElWebDAVPropertyInfoList();
			try {
				List.add(new TElWebDAVPropertyInfo("DAV:", "resourcetype", ""));
				readProperties(URL, List);
				Prop = List.getItem(0);
				if (SBWebDAVCommon.checkStatusCode(Prop.getStatus())) {
					// A position below 1 counts as no match; any occurrence of "collection" in the
					// value marks a directory.
					if (SBStrUtils.stringIndexOf(Prop.getValue(), "collection") < 1)
						result = TSBFileType.sftFile;
					else
						result = TSBFileType.sftDirectory;

				} else
					throw new EElWebDAVClientError(SBStrUtils.format("Status code error: %s", new Object[]{Prop.getStatus()}), 4);
			} finally {
				Object[] os = new Object[1];
				os[0] = List;
				SBUtils.freeAndNil(os);
				List = (TElWebDAVPropertyInfoList)os[0];
			}

			return result;
		} else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
	}
	
	/**
	 * Locks a resource or a set of resources.
	 * 
	 * <i>URL</i> is the URL to lock.
	 * <i>Owner</i> is the set lock owner's ID. If empty string, the client's Owner will be used.
	 * <i>Scope</i> is the lock scope.
	 * <i>Depth</i> sets the lock's depth.
	 * <i>Timeout</i> sets the lock timeout.
	 * <i>Returns</i> an instance of TElWebDAVLock describing the new lock
	 */
	public final TElWebDAVLock lock(String URL, String Owner, TSBWebDAVLockScope Scope, TSBWebDAVDepth Depth, int Timeout) {
		String SOwner = "";
		String Token = "";
		TElWebDAVLock result = null;
		TElMemoryStream MS = null;
		int Res = 0;
		if (FHTTPSWebDAVClient != null) {
			result = null;
			// An empty Owner argument falls back to the client's FOwner, which is what the
			// returned lock records.
			if (!SBStrUtils.stringIsEmpty(Owner))
				SOwner = Owner;
			else
				SOwner = FOwner;
			MS = new TElMemoryStream();
			try {
				((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
				// The URL is encoded for the request, while the lock keeps the URL as given.
				Res = FHTTPSWebDAVClient.lock(urlEncodeInt(URL), "", SOwner, Scope, Depth, Timeout);
				if (SBWebDAVClient.httpSuccess(Res)) {
					Token = ((TElHTTPSClient)(FHTTPSWebDAVClient)).getHeaderByName(((TElHTTPSClient)(FHTTPSWebDAVClient)).getResponseHeaders(), "Lock-Token");
					// no Lock-Token header: take the token from the response body
					if (SBStrUtils.stringIsEmpty(Token)) {
						MS.setPosition(0L);
						Token = TElWebDAVLock.readTokenFromXML(TElWebDAVLock.class, MS);
					}

					result = new TElWebDAVLock(URL, SOwner, Scope, Depth, Timeout, Token);
				} else
					throw new EElWebDAVClientError("HTTP error", Res);

				
			} finally {
				Object[] os = new Object[1];
				os[0] = MS;
				SBUtils.freeAndNil(os);
				MS = (TElMemoryStream)os[0];
				SOwner = "";
				Token = "";
			}

			return result;
		} else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
	}
	
	/**
	 * Locks a resource.
	 * 
	 * <i>Obj</i> is the resource to lock.
	 * <i>Owner</i> is the lock owner's ID. If empty string, the client's Owner will be used.
	 * <i>Scope</i> is the lock scope.
	 * <i>Depth</i> sets the lock's depth.
	 * <i>Timeout</i> sets the lock timeout.
	 * <i>Returns</i> an instance of TElWebDAVLock, or null if the resource supports neither exclusive nor shared locks
	 */
	public final TElWebDAVLock lock(TElWebDAVStorageObject Obj, String Owner, TSBWebDAVLockScope Scope, TSBWebDAVDepth Depth, int Timeout) {
		TElWebDAVLock result = null;
		// No request is sent when the resource supports neither lock kind; null is returned
		// instead.
		if (!Obj.getSupportsExclusiveLock() && !Obj.getSupportsSharedLock())
			result = null;
		else
			result = lock(Obj.getFullURL(), Owner, Scope, Depth, Timeout);
		return result;
	}
	
	/**
	 * Unlocks a resource or a set of resources.
	 * 
	 * <i>URL</i> is the URL to unlock.
	 * <i>Lock</i> is the lock to release.
	 */
	public final void unlock(String URL, TElWebDAVLock Lock) {
		TElMemoryStream MS = null;
		int Res = 0;
		if (FHTTPSWebDAVClient != null) {
			MS = new TElMemoryStream();
			try {
				((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
				Res = FHTTPSWebDAVClient.unlock(urlEncodeInt(URL), Lock.toString());
				if (SBWebDAVClient.httpSuccess(Res)) {
					// Only 204 No Content marks the lock object as released; other 2xx codes leave
					// its state unchanged.
					if (Res == 204)
						Lock.unlock();

				} else
					throw new EElWebDAVClientError("HTTP error", Res);

			} finally {
				Object[] os = new Object[1];
				os[0] = MS;
				SBUtils.freeAndNil(os);
				MS = (TElMemoryStream)os[0];
			}

		} else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
	}
	
	/**
	 * Refreshes the lock.
	 * 
	 * <i>URL</i> is the URL to refresh locks on.
	 * <i>Lock</i> is a lock to refresh.
	 */
	public final void refreshLock(String URL, TElWebDAVLock Lock) {
		TElMemoryStream MS = null;
		int Res = 0;
		if (FHTTPSWebDAVClient != null) {
			MS = new TElMemoryStream();
			try {
				((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
				// The lock is identified by its If header token; the scope, depth and zero timeout
				// passed here are fixed values, not taken from Lock.
				Res = FHTTPSWebDAVClient.lock(
					urlEncodeInt(URL), 
					Lock.getToIfHeader(), 
					"", 
					TSBWebDAVLockScope.wlsExclusive, 
					TSBWebDAVDepth.wddInfinity, 
					0);
				if (!SBWebDAVClient.httpSuccess(Res))
					throw new EElWebDAVClientError("HTTP error", Res);

			} finally {
				Object[] os = new Object[1];
				os[0] = MS;
				SBUtils.freeAndNil(os);
				MS = (TElMemoryStream)os[0];
			}

		} else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
	}
	
	/**
	 * Obtains an array of URLs that specify the root collection(s) where information about principals is available.
	 * 
	 * <i>URL</i> the URL to read principal collection set off.
	 * <i>URLs</i> @returns list of URLs.
	 */
	public final void principalCollectionSet(String URL, TElStringList URLs) {
		TElWebDAVPropertyInfoList List = null;
		TElWebDAVPropertyInfo Prop = null;
		int I = 0; 
		if (FHTTPSWebDAVClient != null) {
			List = new TElWebDAVPropertyInfoList();
			try {
				List.add(new TElWebDAVPropertyInfo("DAV:", "principal-collection-set", ""));
				readProperties(URL, List);
				Prop = List.getItem(0);
				if (SBWebDAVCommon.checkStatusCode(Prop.getStatus())) {
					// Hrefs are appended; URLs is not cleared first.
					for (I = 0 ; I <= Prop.getHrefs().getCount() - 1; I++)
						URLs.add(Prop.getHrefs().getString(I));

				} else
					throw new EElWebDAVClientError(SBStrUtils.format("Status code error: %s", new Object[]{Prop.getStatus()}), 4);
			} finally {
				Object[] os = new Object[1];
				os[0] = List;
				SBUtils.freeAndNil(os);
				List = (TElWebDAVPropertyInfoList)os[0];
			}

		} else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
	}
	

	/**
	 * Returns a list of principals within collections.
	 * 
	 * <i>URL</i> a collection to read off.
	 * <i>List</i> @returns read principals. 
	 * <i>Depth</i> the depth of the enumeration below the specified collection.
	 */
	public final void listPrincipals(String URL, TElWebDAVPrincipalList List, TSBWebDAVDepth Depth) {
		TElMemoryStream MS = null;
		TElWebDAVMultistatusResponse Resp = null;
		TElWebDAVPrincipal Obj = null;
		TElWebDAVPropertyInfoList Properties = null;
		int Res = 0;
		int I = 0; 
		if (FHTTPSWebDAVClient != null) {
			MS = new TElMemoryStream();
			Resp = new TElWebDAVMultistatusResponse();
			Properties = new TElWebDAVPropertyInfoList();
			try {
				// The PROPFIND asks for these DAV and CardDAV properties, since they are what
				// TElWebDAVPrincipal reads.
				Properties.add(new TElWebDAVPropertyInfo("DAV:", "displayname", ""));
				Properties.add(new TElWebDAVPropertyInfo("DAV:", "resourcetype", ""));
				Properties.add(new TElWebDAVPropertyInfo("DAV:", "alternate-URI-set", ""));
				Properties.add(new TElWebDAVPropertyInfo("DAV:", "principal-URL", ""));
				Properties.add(new TElWebDAVPropertyInfo("DAV:", "group-member-set", ""));
				Properties.add(new TElWebDAVPropertyInfo("DAV:", "group-membership", ""));
				Properties.add(new TElWebDAVPropertyInfo("urn:ietf:params:xml:ns:carddav", "principal-address", ""));
				Properties.add(new TElWebDAVPropertyInfo("urn:ietf:params:xml:ns:carddav", "addressbook-home-set", ""));
				((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
				Res = FHTTPSWebDAVClient.propFind(urlEncodeInt(URL), Properties, false, Depth);
				if (SBWebDAVClient.httpSuccess(Res)) { 
					// The response body was written into MS, so it is rewound before it is parsed.
					MS.setPosition(0L);
					Resp.loadFromStream(MS);
					for (I = 0 ; I <= Resp.getCount() - 1; I++) {
						Obj = new TElWebDAVPrincipal();
						// Entries that fail to parse are freed and skipped; entries that parse are
						// handed to List, which is appended to and not cleared.
						if (!Obj.readFromXML(Resp.getResponse(I))) {
							Object[] os = new Object[1];
							os[0] = Obj;
							SBUtils.freeAndNil(os);
							Obj = (TElWebDAVPrincipal)os[0];
							continue;
						}
						
						List.add(Obj);
					}

				} else
					throw new EElWebDAVClientError("HTTP error", Res);

			} finally {
				Object[] os = new Object[1];
				os[0] = MS;
				SBUtils.freeAndNil(os);
				MS = (TElMemoryStream)os[0];
				Object[] os1 = new Object[1];
				os1[0] = Resp;
				SBUtils.freeAndNil(os1);
				Resp = (TElWebDAVMultistatusResponse)os1[0];
				Object[] os2 = new Object[1];
				os2[0] = Properties;
				SBUtils.freeAndNil(os2);
				Properties = (TElWebDAVPropertyInfoList)os2[0];
			}

		} else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
	}
	

	/**
	 * Returns a list of principals associated with a principal.
	 * 
	 * <i>URL</i> the URL to read principals one.
	 * <i>Properties</i> @returns read properties.
	 * <i>Ctx</i> The context should be later passed to aclPrincipalPropSetNext and aclPrincipalPropSetClose to iterate through result set. 
	 * <i>Returns</i> true if the result set is not empty; then aclPrincipalPropSetNext should be called until it returns false, after that aclPrincipalPropSetClose should be called.
	 */
	public final boolean aclPrincipalPropSetFirst(TSBObject Ctx, String URL, TElWebDAVPropertyInfoList Properties) {
		String Status = "";
		boolean result = false;
		TElMemoryStream MS = null;
		TElWebDAVMultistatusResponse Resp = null;
		TElWebDAVPropertyInfo PropInfo = null;
		TElXMLDOMNode Node = null;
		TElXMLDOMNode SubNode = null;
		TElXMLDOMElement Elem = null;
		TElXMLDOMElement Href = null;
		int Res = 0;
		result = false;
		if (FHTTPSWebDAVClient != null) {
			MS = new TElMemoryStream();
			Resp = new TElWebDAVMultistatusResponse();
			try {
				((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
				Res = FHTTPSWebDAVClient.aclPrincipalPropSetReport(urlEncodeInt(URL), Properties);
				// Only 207 Multi-Status is accepted; any other code, including other 2xx codes,
				// raises an HTTP error.
				if (Res == 207) { 
					MS.setPosition(0L);
					Resp.loadFromStream(MS);
					// An empty multistatus leaves Ctx untouched and returns false, so there is
					// nothing to iterate.
					if (Resp.getCount() != 0) {
						// Ctx is an out holder: the new context lands in Ctx.value, and that inner
						// object, not the holder, is what Next and Close take.
						TSBObject.assign(new TElCardDavReportContext()).fpcDeepCopy(Ctx);
						((TElCardDavReportContext)Ctx.value).Resp = Resp;
						// the first response is read here, Next continues with the second
						((TElCardDavReportContext)Ctx.value).P = 1;
						Node = Resp.getResponse(0).getFirstChild();
						while (Node != null) {
							// Children other than propstat are skipped; a propstat without a
							// status or a prop child raises an error.
							if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "propstat") == 0) {
								Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "status");
								if (Elem != null) { 
									Status = Elem.getTextContent();
									Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "prop");
									if (Elem != null) {
										SubNode = Elem.getFirstChild();
										while (SubNode != null) {
											// Only properties the caller listed are filled; others
											// in the response are ignored. Each gets the status of
											// its enclosing propstat.
											PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
											if (PropInfo != null) {
												PropInfo.setStatus(Status);
												PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
												// Hrefs are collected only when the property holds
												// an href child element.
												Href = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(SubNode)), "href");
												if (Href != null)
													SBWebDAVClient.hrefsToList(((TElXMLDOMElement)(SubNode)), PropInfo.getHrefs(), true);

											} 
											SubNode = SubNode.getNextSibling();
										}

									} else
										throw new EElWebDAVClientError("Invalid XML structure", 0);
								} else
									throw new EElWebDAVClientError("Invalid XML structure", 0);

							} 
							Node = Node.getNextSibling();
						}

						result = true;
					} 
				} else
					throw new EElWebDAVClientError("HTTP error", Res);

			} finally {
				Object[] os = new Object[1];
				os[0] = MS;
				SBUtils.freeAndNil(os);
				MS = (TElMemoryStream)os[0];
				Status = "";
			}

		} else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
		return result;
	}
	
	/**
	 * Returns a list of principals associated with a principal. Proceeds to next entry in result set.
	 * 
	 * <i>Properties</i> @returns read properties.
	 * <i>Ctx</i> should be the same context that was passed with aclPrincipalPropSetFirst function.
	 */
	public final boolean aclPrincipalPropSetNext(TObject Ctx, TElWebDAVPropertyInfoList Properties) {
		String Status = "";
		boolean result = false;
		TElCardDavReportContext ACtx = null;
		TElXMLDOMNode Node = null;
		TElXMLDOMNode SubNode = null;
		TElXMLDOMElement Elem = null;
		TElXMLDOMElement Href = null;
		TElWebDAVPropertyInfo PropInfo = null;
		ACtx = (TElCardDavReportContext)Ctx;
		// P counts from 0, so P equal to the response count means every entry was read; Properties
		// is then left as it was.
		if ((ACtx.P < 0) || (ACtx.Resp.getCount() <= ACtx.P))
			result = false;
		else
			result = true;
		if (result) { 
			Node = ACtx.Resp.getResponse(ACtx.P).getFirstChild();
			// P advances before parsing, so an "Invalid XML structure" error on one entry still
			// moves the next call past it.
			ACtx.P++;
			while (Node != null) {
				if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "propstat") == 0) {
					Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "status");
					if (Elem != null) { 
						Status = Elem.getTextContent();
						Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "prop");
						if (Elem != null) {
							SubNode = Elem.getFirstChild();
							// Properties is not reset between entries, so a property missing from
							// this entry keeps the status and value from an earlier one.
							while (SubNode != null) {
								PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
								if (PropInfo != null) {
									PropInfo.setStatus(Status);
									PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
									Href = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(SubNode)), "href");
									if (Href != null)
										SBWebDAVClient.hrefsToList(((TElXMLDOMElement)(SubNode)), PropInfo.getHrefs(), true);

								} 
								SubNode = SubNode.getNextSibling();
							}

						} else
							throw new EElWebDAVClientError("Invalid XML structure", 0);
					} else
						throw new EElWebDAVClientError("Invalid XML structure", 0);

				} 
				Node = Node.getNextSibling();
			}

		} 
		return result;
	}
	
	/**
	 * Releases the iteration context.
	 * 
	 * <i>Ctx</i> should be the same context that was passed with aclPrincipalPropSetFirst function.
	 */
	public final void aclPrincipalPropSetClose(TObject Ctx) {
		TElWebDAVMultistatusResponse Resp = null;
		TElCardDavReportContext ACtx = null;
		// A null context is accepted and does nothing.
		if (Ctx != null) {
			ACtx = (TElCardDavReportContext)Ctx;
			Resp = ACtx.Resp;
			Object[] os = new Object[1];
			os[0] = Resp;
			SBUtils.freeAndNil(os);
			Resp = (TElWebDAVMultistatusResponse)os[0];
			Object[] os1 = new Object[1];
			os1[0] = ACtx;
			SBUtils.freeAndNil(os1);
			ACtx = (TElCardDavReportContext)os1[0];
		} 
	}
	
}

package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElVFSEntryInformationList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileType;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBObjectList;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfo;
import ObnoRix.DAVCommon.TSBWebDAVDepth;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCodec;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLUTF8Codec;
import org.freepascal.rtl.system;

public class TElWebDAVServer extends TSBBaseObject
{
	
	protected final void processPropfindReq()
	{
		$SBWebDAVServer$$_fpc_nestedvars$1164 vars = new $SBWebDAVServer$$_fpc_nestedvars$1164();
		TSBBoolean IsPrincipal;
		TSBInteger Priv;
		String NS;
		String TempURL;
		boolean Ext;
		TElXMLDOMDocument InDoc;
		TElXMLDOMDocument OutDoc;
		TElXMLCodec Codec;
		TElXMLDOMNode Base;
		TElXMLDOMNode Child;
		TElXMLDOMNode RespBase;
		TElXMLDOMNode RespChild;
		TElWebDAVExtendedRequest Request;
		boolean ExtCard;
		boolean ExtCal;
		TSBWebDAVPropfindMode Mode;
		TElVFSEntryInformationList EntryInfos;
		TElStringList URLList;
		ArrayList PropList;
		TSBObjectList NotFound;
		TElWebDAVProperty Prop;
		TElWebDAVPropertyInfo PropInfo;
		TSBWebDAVDepth Depth;
		TSBFileType ResType;
		int i;
		int j;
		
		
		IsPrincipal = new TSBBoolean();
		Priv = new TSBInteger();
		NS = "";
		TempURL = "";
		InDoc = null;
		OutDoc = null;
		Codec = null;
		Base = null;
		Child = null;
		RespBase = null;
		RespChild = null;
		Mode = TSBWebDAVPropfindMode.pfmProp;
		EntryInfos = null;
		URLList = null;
		PropList = null;
		NotFound = null;
		Prop = null;
		PropInfo = null;
		Depth = TSBWebDAVDepth.wddZero;
		ResType = TSBFileType.sftUnknown;
		i = 0;
		j = 0;
		Ext = false;
		ExtCard = false;
		ExtCal = false;
		Request = null;
		vars.$self = this;
		Ext = false;
		ExtCard = false;
		ExtCal = false;
		if (!vars.$self.resourceExists(vars.$self.FCurrentRequest.getURL(), IsPrincipal))
		{
			vars.$self.doStatusCode(404);
		}
		else
		{
			// Priv starts as -1 so that, if the privilege hook returns false without setting it,
			// the request still proceeds; only a hook that returns true with the wdpRead bits
			// missing leads to reportNeedPrivileges.
			TSBInteger.assign(-1).fpcDeepCopy(Priv);
			if (!(vars.$self.doGetUserPrivileges(vars.$self.FCurrentRequest.getURL(), Priv) && TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpRead), SBWebDAVServer.wdpRead))) {
				if (TSBBoolean.not(IsPrincipal)) {
					EntryInfos = new TElVFSEntryInformationList();
				}
				try
				{
					// A Depth header that strToDepth cannot parse falls back to wddInfinity,
					// unless defaultExceptionHandler asks for the exception to be rethrown.
					Depth = SBWebDAVCommon.strToDepth(TElHTTPUtils.getHeaderByName(((TElHTTPParams)vars.$self.FCurrentRequest).getCustomHeaders(), "Depth"));
				}
				catch (Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e)) {
							throw e;
					}
					Depth = TSBWebDAVDepth.wddInfinity;
				}
				// A principal may only be queried at the zero depth ordinal; any other depth on a
				// principal gets the 403 propfind-finite-depth reply below.
				if ((!TSBBoolean.and(IsPrincipal, !(Depth.fpcOrdinal() == 0)))) {
					ResType = vars.$self.resourceType(vars.$self.FCurrentRequest.getURL());
					// Without FAllowInfinity, a resource of type ordinal 2 (the type that also
					// gets a trailing slash below) at depth ordinal 2 (the value later passed as
					// the recursive flag) is refused with 403.
					if ((!vars.$self.FAllowInfinity && ResType.fpcOrdinal() == 2) && Depth.fpcOrdinal() == 2) {
						vars.$self.FRespXML = vars.$self.FRespXML
								+ "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\"><D:propfind-finite-depth><D:href>"
								+ encodeXMLText(vars.$self.FCurrentRequest.getURL())
								+ "</D:href>"
								+ "</D:propfind-finite-depth>"
								+ "</D:error>";
						vars.$self.doStatusCode(403);
					}
					else {
						InDoc = new TElXMLDOMDocument();
						OutDoc = new TElXMLDOMDocument();
						URLList = new TElStringList();
						Codec = new TElXMLUTF8Codec();
						Codec.setWriteBOM(false);
						try
						{
							// An empty body is handled as allprop, as WebDAV treats an empty
							// PROPFIND body; Base stays null on this path.
							if (vars.$self.FData.getLength() <= 0) {
								Base = null;
								Mode = TSBWebDAVPropfindMode.pfmAllprop;
							}
							else {
								try
								{
									((TElStream)vars.$self.FData).setPosition(0);
									InDoc.loadFromStream(vars.$self.FData);
								}
								catch (Exception e)
								{
									if (!SBUtils.defaultExceptionHandler(e)) {
											vars.$self.doStatusCode(400);
											return;
									}
									else {
											throw e;
									}
								}
								Base = InDoc.getDocumentElement();
								if (Base == null) {
									vars.$self.doStatusCode(400);
									return;
								}
								// The root element chooses the request kind: a CardDAV or CalDAV
								// query or multiget report, or a plain DAV propfind. Any other
								// root gets 400.
								if (((system.fpc_unicodestr_compare_equal(Base.getLocalName(), "addressbook-query") == 0)
									 || (system.fpc_unicodestr_compare_equal(Base.getLocalName(), "addressbook-multiget") == 0))
									 && (system.fpc_unicodestr_compare_equal(Base.getNamespaceURI(), "urn:ietf:params:xml:ns:carddav") == 0)) {
									ExtCard = true;
								}
								else if (((system.fpc_unicodestr_compare_equal(Base.getLocalName(), "calendar-query") == 0)
									 || (system.fpc_unicodestr_compare_equal(Base.getLocalName(), "calendar-multiget") == 0))
									 && (system.fpc_unicodestr_compare_equal(Base.getNamespaceURI(), "urn:ietf:params:xml:ns:caldav") == 0)) {
									ExtCal = true;
								}
								else if (!((system.fpc_unicodestr_compare_equal(Base.getLocalName(), "propfind") == 0)
									 && (system.fpc_unicodestr_compare_equal(Base.getNamespaceURI(), "DAV:") == 0))) {
									vars.$self.doStatusCode(400);
									return;
								}
								if (ExtCard || ExtCal) {
									Ext = true;
								}
								else {
									Ext = false;
								}
								if (ExtCard) {
									Request = new TElWebDAVAddressBookRequest();
								}
								else if (ExtCal) {
									Request = new TElWebDAVCalendarRequest();
								}
								else {
									Request = null;
								}
								try
								{
									// Request is non-null only when Ext is set, so the
									// short-circuit keeps a plain propfind from dereferencing it.
									// Any exception while loading the report becomes 400.
									if (Ext && !Request.loadFromXML((TElXMLDOMElement)Base)) {
										vars.$self.doStatusCode(400);
										return;
									}
								}
								catch (Exception e)
								{
									vars.$self.doStatusCode(400);
									return;
								}
								// A root with no children is handled as allprop.
								if (Base.getFirstChild() != null) {
									if (SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Base, "allprop")
										 != null) {
										Mode = TSBWebDAVPropfindMode.pfmAllprop;
									}
									else if (SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Base, "propname")
										 != null) {
										Mode = TSBWebDAVPropfindMode.pfmPropname;
									}
									else if (SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Base, "prop")
										 != null) {
										Mode = TSBWebDAVPropfindMode.pfmProp;
									}
									else {
										vars.$self.doStatusCode(400);
										return;
									}
								}
								else {
									Mode = TSBWebDAVPropfindMode.pfmAllprop;
								}
							}
							// A plain propfind always continues. A report continues only on a
							// type-2 resource at a nonzero depth; otherwise the reply is 400.
							if ((!Ext)
								 || (ResType.fpcOrdinal() == 2 && Depth.fpcOrdinal() != 0)) {
								// Only a plain propfind lists the request URL itself; reports list
								// members or hrefs only.
								if (!Ext) {
									URLList.add(vars.$self.FCurrentRequest.getURL());
								}
								// A propfind or a "-query" report enumerates the directory, while
								// a "-multiget" report answers exactly the hrefs it names.
								if ((!Ext) || (Ext && SBStrUtils.stringEndsWith(Request.getReportName(), "-query"))) {
									// EntryInfos exists only for non-principals, so principals
									// never reach enumeration.
									if (TSBBoolean.not(IsPrincipal) && ResType.fpcOrdinal() == 2 && Depth.fpcOrdinal() != 0) {
										
										try
										{
											if (vars.$self.FFSAdapter.enumDirectoryEntries(vars.$self.FCurrentRequest.getURL(), "*", Depth.fpcOrdinal() == 2, EntryInfos) != 0) {
												vars.$self.doStatusCode(500);
												return;
											}
											else {
												if (EntryInfos != null) {
													for (i = 0; i<=EntryInfos.getCount() - 1; i++) {
														if (Depth.fpcOrdinal() != 2) {
															// Below depth ordinal 2, entry names are joined to
															// the request URL. At ordinal 2, the full names are
															// used as whole paths with only a leading slash
															// added.
															TempURL = SBWebDAVCommon.urlAddPostfixSlash(vars.$self.FCurrentRequest.getURL())
																+ SBWebDAVCommon.urlFixSlashes(EntryInfos.getItem(i).getFullName());
														}
														else {
															TempURL = SBWebDAVCommon.urlAddPrefixSlash(SBWebDAVCommon.urlFixSlashes(EntryInfos.getItem(i).getFullName()));
														}
														// Entries of type ordinal 2 get a trailing slash,
														// matching the collection form of the URL.
														if (EntryInfos.getItem(i).getFileType().fpcOrdinal() == 2) {
															TempURL += "/";
														}
														URLList.add(TempURL);
														TempURL = "";
													}
												}
											}
										}
										finally
										{
											// EntryInfos is freed whether enumeration succeeded,
											// failed with 500, or threw an exception.
											Object[] os = new Object[] { EntryInfos };
											SBUtils.freeAndNil(os);
											EntryInfos = (TElVFSEntryInformationList)os[0];
										}
									}
								}
								else {
									for (i = 0; i<=Request.getHrefs().getCount() - 1; i++) {
										URLList.add(Request.getHrefs().getString(i));
									}
								}
								RespBase = OutDoc.createElementNS("DAV:", vars.$self.appendPrefix("DAV:", "multistatus"));
								OutDoc.appendChild(RespBase);
								for (i = 0; i<=URLList.getCount() - 1; i++) {
									// once the address book query limit is reached, report 507 and stop
									if (Ext && SBStrUtils.stringEquals(Request.getReportName(), "addressbook-query")) {
										// A limit of 0 or less means no limit. With limit 3, URLs
										// 0 to 2 get answers, and at index 3 a single 507 element
										// is appended instead.
										if (((TElWebDAVAddressBookRequest)Request).getLimit() > 0) {
											if (((TElWebDAVAddressBookRequest)Request).getLimit() == i) {
												RespChild = $processPropfindReq$3380$buildInsufficientStorageElement(vars, OutDoc, vars.$self.FCurrentRequest.getURL());
												RespBase.appendChild(RespChild);
												break;
											}
										}
									}
									switch (Mode.fpcOrdinal())
									{
										case 0 : 
											
											PropList = new ArrayList();
											NotFound = new TSBObjectList();
											try
											{
												// Prop mode is set only after a "prop" child was
												// found under a non-null Base, so neither lookup
												// here returns null.
												Child = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Base, "prop");
												Child = Child.getFirstChild();
												while (Child != null) {
													if (Child.getNodeType() == 1) {
														Prop = vars.$self.getProperty(Child.getNamespaceURI(), Child.getLocalName());
														if (Prop == null) {
															// Unknown names are collected with an empty value,
															// so they are reported apart from the found
															// properties.
															PropInfo = new TElWebDAVPropertyInfo(Child.getNamespaceURI(), Child.getLocalName(), "");
															NotFound.add(PropInfo);
														}
														else {
															PropList.add(Prop);
														}
													}
													Child = Child.getNextSibling();
												}
												RespChild = $processPropfindReq$3380$buildResponseElement(vars, OutDoc, URLList.getString(i), TSBInteger.assign(Priv), PropList, NotFound, true, (Request != null) && SBStrUtils.stringEndsWith(Request.getReportName(), "-multiget"), Request);
												if (RespChild != null) {
													RespBase.appendChild(RespChild);
												}
											}
											finally
											{
												Object[] os = new Object[] { PropList };
												SBUtils.freeAndNil(os);
												PropList = (ArrayList)os[0];
												Object[] os1 = new Object[] { NotFound };
												SBUtils.freeAndNil(os1);
												NotFound = (TSBObjectList)os1[0];
											}
											
											break;
										case 2 : 
											
											PropList = new ArrayList();
											try
											{
												// All ten standard DAV properties must be
												// registered. If one is missing, the reply is 500
												// and no multistatus body is written; the finally
												// blocks still free everything.
												for (j = 1; j<=10; j++) {
													Prop = vars.$self.getProperty("DAV:", SBWebDAVCommon.WebDAVStandardProperties[j - 1]);
													if (Prop == null) {
														vars.$self.doStatusCode(500);
														return;
													}
													PropList.add(Prop);
												}
												for (j = 0; j<=vars.$self.getPropertiesCount() - 1; j++) {
													Prop = vars.$self.getPropertyByIndex(j);
													// Dead properties follow the live standard ones.
													if (!Prop.getLive()) {
														PropList.add(Prop);
													}
												}
												if (ExtCard) {
													NS = "urn:ietf:params:xml:ns:carddav";
												}
												else if (ExtCal) {
													NS = "urn:ietf:params:xml:ns:caldav";
												}
												// A report also gets every registered property in
												// its own CardDAV or CalDAV namespace.
												if (Ext) {
													for (j = 0; j<=vars.$self.getPropertiesCount() - 1; j++) {
														Prop = vars.$self.getPropertyByIndex(j);
														if (SBStrUtils.stringEquals(Prop.getNS(), NS)) {
															PropList.add(Prop);
														}
													}
												}
												// Base is null when the body was empty, so "include"
												// is read only from a parsed body.
												if (Base != null && Base.getFirstChild() != null) {
													Child = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Base, "include");
													if (Child != null) {
														Child = Child.getFirstChild();
														while (Child != null) {
															if (Child.getNodeType() == 1) {
																Prop = vars.$self.getProperty(Child.getNamespaceURI(), Child.getLocalName());
																if (Prop != null) {
																	// Names listed in "include" that are already present
																	// are not added twice. Unregistered names are
																	// dropped, since no NotFound list is passed for
																	// allprop.
																	if (((java.util.ArrayList)PropList).indexOf(Prop) < 0) {
																		PropList.add(Prop);
																	}
																}
															}
															Child = Child.getNextSibling();
														}
													}
												}
												RespChild = $processPropfindReq$3380$buildResponseElement(vars, OutDoc, URLList.getString(i), TSBInteger.assign(Priv), PropList, null, true, false, Request);
												if (RespChild != null) {
													RespBase.appendChild(RespChild);
												}
											}
											finally
											{
												Object[] os = new Object[] { PropList };
												SBUtils.freeAndNil(os);
												PropList = (ArrayList)os[0];
											}
											
											break;
										case 1 : 
											
											PropList = new ArrayList();
											try
											{
												vars.$self.buildPropnameList(URLList.getString(i), PropList);
												RespChild = $processPropfindReq$3380$buildResponseElement(vars, OutDoc, URLList.getString(i), TSBInteger.assign(Priv), PropList, null, false, (Request != null) && SBStrUtils.stringEndsWith(Request.getReportName(), "-multiget"), Request);
												if (RespChild != null) {
													RespBase.appendChild(RespChild);
												}
											}
											finally
											{
												Object[] os = new Object[] { PropList };
												SBUtils.freeAndNil(os);
												PropList = (ArrayList)os[0];
											}
											break;
									}
								}
								// The multistatus document is written without a BOM before the 207
								// status is set.
								OutDoc.saveToStream(vars.$self.FResponse, (short)0, Codec);
								vars.$self.doStatusCode(207);
							}
							else {
								vars.$self.doStatusCode(400);
							}
						}
						finally
						{
							// Request is created only for CardDAV or CalDAV reports, so for a
							// plain propfind it is still null here.
							if (Request != null)
							{
								Object[] os = new Object[] { Request };
								SBUtils.freeAndNil(os);
								Request = (TElWebDAVExtendedRequest)os[0];
							}
							Object[] os = new Object[] { URLList };
							SBUtils.freeAndNil(os);
							URLList = (TElStringList)os[0];
							Object[] os1 = new Object[] { InDoc };
							SBUtils.freeAndNil(os1);
							InDoc = (TElXMLDOMDocument)os1[0];
							Object[] os2 = new Object[] { OutDoc };
							SBUtils.freeAndNil(os2);
							OutDoc = (TElXMLDOMDocument)os2[0];
							Object[] os3 = new Object[] { Codec };
							SBUtils.freeAndNil(os3);
							Codec = (TElXMLCodec)os3[0];
						}
					}
				}
				else {
					vars.$self.FRespXML = vars.$self.FRespXML
							+ "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\"><D:propfind-finite-depth><D:href>"
							+ encodeXMLText(vars.$self.FCurrentRequest.getURL())
							+ "</D:href>"
							+ "</D:propfind-finite-depth>"
							+ "</D:error>";
					vars.$self.doStatusCode(403);
				}
			}
			else {
				vars.$self.reportNeedPrivileges(vars.$self.FCurrentRequest.getURL(), SBWebDAVServer.wdpRead);
			}
		}
	}
	
	/**
	 * Replaces the five XML special characters so the text can sit inside an element, for example
	 * "a&b" becomes "a&amp;b". Null is returned unchanged.
	 */
	private static String encodeXMLText(String s)
	{
		if (s == null) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c)
			{
				case '&' : sb.append("&amp;"); break;
				case '<' : sb.append("&lt;"); break;
				case '>' : sb.append("&gt;"); break;
				case '"' : sb.append("&quot;"); break;
				case '\'' : sb.append("&apos;"); break;
				default : sb.append(c); break;
			}
		}
		return sb.toString();
	}
}

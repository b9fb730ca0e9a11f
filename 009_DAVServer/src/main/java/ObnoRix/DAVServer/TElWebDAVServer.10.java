package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBObjectList;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfo;
import ObnoRix.DAVCommon.TSBWebDAVDepth;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCodec;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;
import ObnoRix.XML.TElXMLUTF8Codec;

public class TElWebDAVServer extends TSBBaseObject
{
	/**
	 * Tests whether the value of Prop for the principal at URL contains S as a substring. Returns
	 * false when the property cannot be read, so principals without the property never match.
	 */
	public static final boolean $processPrincipalPropertySearchReport$3357$propertySearchCheck($SBWebDAVServer$$_fpc_nestedvars$1155 vars, 
	                                                String URL, 
                                                    TElWebDAVProperty Prop, 
                                                    String S)
	{
		boolean Result;
		TSBString Value = new TSBString();

		Result = false;
		if (Prop.read(URL, Value))
		{
			// Both the stored value and the search text are lower-cased, so the match ignores
			// case.
			TSBString.assign(SBStrUtils.stringToLower(TSBString.assign(Value))).fpcDeepCopy(Value);
			S = SBStrUtils.stringToLower(S);
			// stringIndexOf results below 1 mean no match, so a hit at any position from 1 upward
			// passes.
			if (SBStrUtils.stringIndexOf(TSBString.assign(Value), S) < 1)
				Result = false;
			else
				Result = true;
		}
		
		return Result;
	}
	
	/**
	 * Builds one DAV:response for a principal with up to three propstat groups: 200 for readable
	 * properties, 403 for denied or unreadable ones, and 404 for names the server does not know.
	 * The 200 group is always emitted, even when its prop is empty.
	 */
	public static final TElXMLDOMElement $processPrincipalPropertySearchReport$3357$buildResponseElement($SBWebDAVServer$$_fpc_nestedvars$1155 vars, 
                                                              TElXMLDOMDocument Doc, 
                                                              String URL, 
                                                              int Privileges, 
                                                              ArrayList List, 
                                                              ArrayList NotFound)
	{
		TSBString Value = new TSBString();
		TElXMLDOMElement Result;
		ArrayList ErrorList;
		TElWebDAVProperty Prop;
		TElWebDAVPropertyInfo PropInfo;
		TElXMLDOMElement Child, Elem, PropElem;
		int i;

		Result = null;
		ErrorList = new ArrayList();
		try
		{
			Prop = null;
            PropInfo = null;

			Elem = null;

			Result = Doc.createElementNS("DAV:", vars.$self.appendPrefix("DAV:", "response"));
                    	
			Child = Doc.createElement(vars.$self.appendPrefix("DAV:", "href"));
			Child.setTextContent(SBWebDAVCommon.urlEncodeEx(URL));
			Result.appendChild(Child);
			Child = Doc.createElement(vars.$self.appendPrefix("DAV:", "propstat"));
			Result.appendChild(Child);
			Elem = Doc.createElement(vars.$self.appendPrefix("DAV:", "prop"));
			Child.appendChild(Elem);

			for (i = 0; i <= List.getCount() - 1; i++)
			{
				Prop = (TElWebDAVProperty)List.getItem(i);
				PropElem = Doc.createElementNS(Prop.getNS(), 
                    	vars.$self.appendPrefix(Prop.getNS(), Prop.getName()));
				Elem.appendChild(PropElem);

				// A negative Privileges value turns off the privilege checks entirely; only zero
				// or above enforces them.
				if (Privileges >= 0)
				{
					if (SBStrUtils.stringEquals(Prop.getNS(), "DAV:") && 
                        SBStrUtils.stringEquals(Prop.getName(), "current-user-privilege-set") && 
                        ((Privileges & SBWebDAVServer.wdpReadCurrUserPrivilegeSet) != 
                                SBWebDAVServer.wdpReadCurrUserPrivilegeSet))
					{
						ErrorList.add(Prop);
						// The element is detached before moving on so that a denied property
						// appears only under the 403 propstat, never under 200.
						Elem.removeChild(PropElem);
						continue;
					}
				
					if (SBStrUtils.stringEquals(Prop.getNS(), "DAV:")
                            && SBStrUtils.stringEquals(Prop.getName(), "acl")
                            && ((Privileges & SBWebDAVServer.wdpReadACL) 
                                    != SBWebDAVServer.wdpReadACL))
					{
						ErrorList.add(Prop);
						Elem.removeChild(PropElem);
						continue;
					}
				}

				// A read failure is reported as 403 with the denied properties rather than as 404;
				// 404 is only for properties the server does not know at all.
				if (!Prop.read(URL, Value, PropElem, null))
				{
					ErrorList.add(Prop);
					Elem.removeChild(PropElem);
					continue;
				}
				else if (!Prop.getAsXML())
				{
                    // Every property except DAV:displayname is inserted as raw XML. displayname
                    // goes in as text, so its value is escaped rather than parsed as markup.
                    if (!(SBStrUtils.stringEquals(Prop.getNS(), "DAV:")
                            && SBStrUtils.stringEquals(Prop.getName(), "displayname")))
					{
						PropElem.setInnerXML(TSBString.assign(Value));
					}
					else
					    SBXMLUtils.addTextToXMLElement(TSBString.assign(Value), PropElem);
				}
			}

			Elem = Doc.createElement(vars.$self.appendPrefix("DAV:", "status"));
			Elem.setInnerXML("HTTP/1.1 200 OK");
			Child.appendChild(Elem);

			if (ErrorList.getCount() > 0) {
				Child = Doc.createElement(vars.$self.appendPrefix("DAV:", "propstat"));
				Result.appendChild(Child);
				Elem = Doc.createElement(vars.$self.appendPrefix("DAV:", "prop"));
				Child.appendChild(Elem);

				for (i = 0; i <= ErrorList.getCount() - 1; i++) {
					Prop = (TElWebDAVProperty)ErrorList.getItem(i);
					PropElem = Doc.createElementNS(Prop.getNS(), 
                    	vars.$self.appendPrefix(Prop.getNS(), Prop.getName()));
					Elem.appendChild(PropElem);
				}

				Elem = Doc.createElement(vars.$self.appendPrefix("DAV:", "status"));
				Elem.setInnerXML("HTTP/1.1 403 Forbidden");
				Child.appendChild(Elem);
			}

			if (NotFound != null && NotFound.getCount() > 0) {
				Child = Doc.createElement(vars.$self.appendPrefix("DAV:", "propstat"));
				Result.appendChild(Child);
				Elem = Doc.createElement(vars.$self.appendPrefix("DAV:", "prop"));
				Child.appendChild(Elem);

                for (i = 0; i <= NotFound.getCount() - 1; i++)
                {
                    PropInfo = (TElWebDAVPropertyInfo)NotFound.getItem(i);
                    PropElem = Doc.createElementNS(PropInfo.getNS(), 
                        vars.$self.appendPrefix(PropInfo.getNS(), PropInfo.getName()));
                    Elem.appendChild(PropElem);
                }

				Elem = Doc.createElement(vars.$self.appendPrefix("DAV:", "status"));
				Elem.setInnerXML("HTTP/1.1 404 Not Found");
				Child.appendChild(Elem);
			}
		} finally {
			Object[] os = new Object[] { ErrorList };
			SBUtils.freeAndNil(os);
			ErrorList = (ArrayList)os[0];
		}

		return Result;
	}
	
	/**
	 * Marks the multistatus as truncated. The href is the request URL, not a principal URL.
	 */
	public static final TElXMLDOMElement $processPrincipalPropertySearchReport$3357$buildInsufficientStorageElement($SBWebDAVServer$$_fpc_nestedvars$1155 vars, 
                                                                         TElXMLDOMDocument Doc, 
                                                                         String URL)
	{
		TElXMLDOMElement Result;
		TElXMLDOMElement Child, Elem;

		Result = Doc.createElementNS("DAV:", vars.$self.appendPrefix("DAV:", "response"));
                    	
		Child = Doc.createElement(vars.$self.appendPrefix("DAV:", "href"));
		Child.setTextContent(SBWebDAVCommon.urlEncodeEx(URL));
		Result.appendChild(Child);
		
		Child = Doc.createElement(vars.$self.appendPrefix("DAV:", "status"));
		Child.setTextContent("HTTP/1.1 507 Insufficient Storage");
		Result.appendChild(Child);
		
		Child = Doc.createElement(vars.$self.appendPrefix("DAV:", "error"));
		Result.appendChild(Child);
		
		Elem = Doc.createElement(vars.$self.appendPrefix("DAV:", "number-of-matches-within-limits"));
		Child.appendChild(Elem);

		Child =  Doc.createElement(vars.$self.appendPrefix("DAV:", "responsedescription"));
		Child.setTextContent("Only limited number of matching records were returned");
		Child.setAttributeNS("http://www.w3.org/XML/1998/namespace", "lang", "en");
		Result.appendChild(Child);

		return Result;
	}

	
	/**
	 * Handles a principal-property-search REPORT. Every property-search clause must match a
	 * principal (logical AND). The listed props of each matching principal go into a 207
	 * multistatus. Malformed requests get 400.
	 */
	protected final void processPrincipalPropertySearchReport(TSBWebDAVDepth Depth, TElXMLDOMElement Base, int Privileges) {
		int i, j;
		TElWebDAVProperty Prop;
		TElWebDAVPropertyInfo PropInfo;
		boolean ApplyToPrincipalCollectionSet;
		TElXMLDOMNode Child, Elem;
		TElXMLDOMElement RespBase, RespChild;
		TElStringList SL, Matches, PrCollSet, L;
		boolean flag;
		ArrayList ToSearch;
		ArrayList PropList;
		TSBObjectList NotFound;
		TElXMLNodeSet Nodes;
		TElXMLNamespaceMap NSMap;
		TElXMLDOMDocument Doc;
		TElXMLUTF8Codec Codec;
		$SBWebDAVServer$$_fpc_nestedvars$1155 vars = new $SBWebDAVServer$$_fpc_nestedvars$1155();

		vars.$self = this;

		// Only Depth 0 is accepted.
		if (Depth.fpcOrdinal() != 0) {
			vars.$self.doStatusCode(400);
            return;
		}

		if ((SBXMLUtils.findElementByName(Base, "apply-to-principal-collection-set", "DAV:") == null)) {
			ApplyToPrincipalCollectionSet = false;
		} else {
			ApplyToPrincipalCollectionSet = true;
		}

		// Without apply-to-principal-collection-set, the request URL itself must be a principal
		// collection.
		if (!ApplyToPrincipalCollectionSet && !(vars.$self.getACLOptions().getPrincipalBackend().collectionExists(vars.$self.FCurrentRequest.getURL())))
		{
			vars.$self.doStatusCode(400);
			return;
		}

		ToSearch = new ArrayList();
		Matches = new TElStringList();
		try {
			NSMap = new TElXMLNamespaceMap();
			try {
				NSMap.addNamespace("D", "DAV:");
				Nodes = ((TElXMLDOMNode)Base).selectNodes("D:property-search", NSMap);
				try {
					if (Nodes.getCount() == 0) {
						// Early returns inside these try blocks still run the finally blocks, so
						// Nodes, NSMap, Matches and ToSearch are freed.
						vars.$self.doStatusCode(400);
						return;
					}

					for (i = 0; i <= Nodes.getCount() - 1; i++) {

						Child = SBXMLUtils.findElementByName((TElXMLDOMElement)Nodes.getNode(i), 
                                    "prop", 
                                    "DAV:");
						if (Child == null) {
							vars.$self.doStatusCode(400);
							return;
						}

						Elem = SBWebDAVCommon.singleChildElement(Child);
						Prop = vars.$self.getProperty(Elem.getNamespaceURI(), Elem.getLocalName());
						if (Prop == null) {
							vars.$self.doStatusCode(400);
							return;
						}

						Child = SBXMLUtils.findElementByName((TElXMLDOMElement)Nodes.getNode(i), 
                                    "match", 
                                    "DAV:");
						if (Child == null) {
							vars.$self.doStatusCode(400);
							return;
						}

						// ToSearch and Matches are filled together, so index j in one always pairs
						// with index j in the other.
						ToSearch.add(Prop);
						Matches.add(((TElXMLDOMElement)Child).getTextContent());
					}
				} finally {
					Object[] os = new Object[] { Nodes };
					SBUtils.freeAndNil(os);
					Nodes = (TElXMLNodeSet)os[0];
				}
			} finally {
				Object[] os = new Object[] { NSMap };
				SBUtils.freeAndNil(os);
				NSMap = (TElXMLNamespaceMap)os[0];
			}

			SL = new TElStringList();
			L = new TElStringList();
			try {
				if (!ApplyToPrincipalCollectionSet) {
					vars.$self.getACLOptions().getPrincipalBackend().enumPrincipals(
                        vars.$self.FCurrentRequest.getURL(), SL);
				} else {
					PrCollSet = new TElStringList();
					try {
						vars.$self.getACLOptions().getPrincipalBackend().getPrincipalCollectionSet(
                            vars.$self.FCurrentRequest.getURL(), PrCollSet);

						// Principals from every collection are appended to the same list, and
						// duplicates are not removed here.
						for (i = 0; i <= PrCollSet.getCount() - 1; i++)
							vars.$self.getACLOptions().getPrincipalBackend().enumPrincipals(PrCollSet.getString(i), SL);
					} finally {
						Object[] os = new Object[] { PrCollSet };
						SBUtils.freeAndNil(os);
						PrCollSet = (TElStringList)os[0];
					}
				}

				for (i = 0; i <= SL.getCount() - 1; i++)
				{
					flag = true;
					for (j = 0; j <= ToSearch.getCount() - 1; j++)
					{
						if (!$processPrincipalPropertySearchReport$3357$propertySearchCheck(vars, SL.getString(i), 
							(TElWebDAVProperty)ToSearch.getItem(j), 
                            Matches.getString(j)))
						{
							flag = false;
							break;
						}
					}

					if (flag)
						L.add(SL.getString(i));
				}

				Doc = new TElXMLDOMDocument();

				Codec = new TElXMLUTF8Codec();
				((TElXMLCodec)Codec).setWriteBOM(false);
				try {
					PropList = new ArrayList();
					NotFound = new TSBObjectList();
					try {
						Child = SBXMLUtils.findElementByName(Base, "prop", "DAV:");
						if (Child != null) {
							for (Elem = Child.getFirstChild(); Elem != null; Elem = Elem.getNextSibling()) {
								// Node type 1 is an element node, so text and comments inside
								// DAV:prop are skipped.
								if (Elem.getNodeType() == 1) {

									Prop = vars.$self.getProperty(Elem.getNamespaceURI(), Elem.getLocalName());
									if (Prop == null) {
										PropInfo = new TElWebDAVPropertyInfo(Elem.getNamespaceURI(),
                                                Elem.getLocalName(), 
                                                "");
										NotFound.add(PropInfo);
									} else {
										PropList.add(Prop);
									}
								}
							}
						}

						RespBase = Doc.createElementNS("DAV:", vars.$self.appendPrefix("DAV:", "multistatus"));
						((TElXMLDOMNode)Doc).appendChild(RespBase);

						for (i = 0; i <= L.getCount() - 1; i++)
						{
							// Once the limit of matching principals is reached, report 507 and stop adding responses
							if (vars.$self.getACLOptions().getMatchingPrincipalsLimit() == i)
							{
								RespChild = $processPrincipalPropertySearchReport$3357$buildInsufficientStorageElement(vars, 
                                        Doc, 
                                        vars.$self.FCurrentRequest.getURL());
								RespBase.appendChild(RespChild);
                                break;
							}

							RespChild = $processPrincipalPropertySearchReport$3357$buildResponseElement(vars, Doc, L.getString(i),
                                Privileges, PropList, NotFound);
						    RespBase.appendChild(RespChild);
						}
					} finally {
						Object[] os = new Object[] { PropList };
						SBUtils.freeAndNil(os);
						PropList = (ArrayList)os[0];
						Object[] os1 = new Object[] { NotFound };
						SBUtils.freeAndNil(os1);
						NotFound = (TSBObjectList)os1[0];
					}

					// The body is written first, and the 207 status is set after it.
					Doc.saveToStream(vars.$self.FResponse, (short)0, Codec);
					vars.$self.doStatusCode(207);
				} finally {
					Object[] os = new Object[] { Codec };
					SBUtils.freeAndNil(os);
					Codec = (TElXMLUTF8Codec)os[0];
					Object[] os1 = new Object[] { Doc };
					SBUtils.freeAndNil(os1);
					Doc = (TElXMLDOMDocument)os1[0];
				}
			} finally {
				Object[] os = new Object[] { L };
				SBUtils.freeAndNil(os);
				L = (TElStringList)os[0];
				Object[] os1 = new Object[] { SL };
				SBUtils.freeAndNil(os1);
				SL = (TElStringList)os1[0];
			}
		} finally {
			Object[] os = new Object[] { Matches };
			SBUtils.freeAndNil(os);
			Matches = (TElStringList)os[0];
			Object[] os1 = new Object[] { ToSearch };
			SBUtils.freeAndNil(os1);
			ToSearch = (ArrayList)os1[0];
		}
	}

	protected final void processCalendarQueryReport(TSBWebDAVDepth Depth, TElXMLDOMElement Base)
	{
		processPropfindReq();
	}

}

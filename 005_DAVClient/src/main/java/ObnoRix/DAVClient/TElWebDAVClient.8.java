package ObnoRix.DAVClient;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBObject;
import ObnoRix.DAVCommon.EElWebDAVClientError;
import ObnoRix.DAVCommon.TElCardDavFilter;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfo;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfoList;
import ObnoRix.DAVCommon.TSBWebDAVDepth;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * CardDAV report results are read through First, Next and Close calls that share one
 * TElCardDavReportContext holding the parsed multistatus and the next response index.
 */
public class TElWebDAVClient extends TSBBaseObject
{
	protected TElHTTPSWebDAVClient FHTTPSWebDAVClient;
	// Base URL of the server
	protected String FBaseURL = SBStrUtils.EmptyString;
	// Owner of the resources being accessed
	protected String FOwner = SBStrUtils.EmptyString;
	// Last listed URL
	protected String FLastListedURL = SBStrUtils.EmptyString;
	protected boolean FIncludeBackLinks = true;
	protected boolean FEncodeURL = true;
	// WebDAV classes supported by the server
	protected short FSupportedClasses;
	// File system adapter, if set
	protected TElCustomFileSystemAdapter FFileSystemAdapter;
	// Current user principal
	protected TElWebDAVPrincipal FCurrentUserPrincipal;
	protected boolean FAuthenticated = false;
	// Address book URLs
	protected TElStringList FAddressBookURLs;
	// Sends the report, stores the response list in a new context in Ctx and
	// reads the properties of the first response; the rest are read by the Next call
	public final boolean addressBookQueryFirst(TSBObject Ctx, String URL, TElWebDAVPropertyInfoList Properties, 
	TElStringList AddressDataProps, TElCardDavFilter Filter, int Limit, 
	boolean All, TSBWebDAVDepth Depth)
	{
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
		if ( FHTTPSWebDAVClient != null )
		{
			MS = new TElMemoryStream();
			try
			{
				Resp = new TElWebDAVMultistatusResponse();
				((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
				// The response list is parsed from the reply, and property values in Properties
				// are overwritten for each response in turn. Read them after each First or Next
				// call, before the next one.
				Res = FHTTPSWebDAVClient.addressBookReport(this.urlEncodeInt(URL), Properties, AddressDataProps, Filter, Limit, null, All, TSBWebDAVDepth.wddOne);
				// Only 207 Multi-Status counts as success. Any other code is raised with the
				// status as the error code.
				if ( Res == 207 )
				{
					((TElStream)(MS)).setPosition(((long)(0)));
					Resp.loadFromStream(MS);
					if ( Resp.getCount() != 0 )
					{
						// The context is created only when the multistatus holds at least one
						// response, so on an empty reply Ctx is left as it was and false is
						// returned. P starts at 1 because response 0 is read right here, and each
						// Next call reads index P.
						TSBObject.assign(new TElCardDavReportContext()).fpcDeepCopy(Ctx);
						((TElCardDavReportContext)(Ctx.value)).Resp = Resp;
						((TElCardDavReportContext)(Ctx.value)).P = 1;
						Node = Resp.getResponse(0).getFirstChild();
						while (true) 
						{
							if ( Node == null )
							{
								// True is returned only after every child of the first response
								// has been walked. A malformed propstat throws instead of
								// returning false.
								result = true;
								break;
							}
							// Children other than propstat, such as the response's own href, are
							// skipped.
							if ( system.fpc_unicodestr_compare_equal(Node.getLocalName(), "propstat") == 0 )
							{
								Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "status");
								if ( Elem != null )
								{
									Status = Elem.getTextContent();
									Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "prop");
									if ( Elem != null )
									{
										SubNode = ((TElXMLDOMNode)(Elem)).getFirstChild();
										while (true) 
										{
											if ( SubNode == null )
												break;
											PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
											if ( PropInfo == null )
											{
												// An address-data element the caller did not ask for
												// is still captured. A new entry is appended to the
												// caller's Properties list, so later Next calls,
												// which only update listed properties, also fill it
												// in.
												if ( SBStrUtils.stringEquals(SubNode.getNamespaceURI(), "urn:ietf:params:xml:ns:carddav") && SBStrUtils.stringEquals(SubNode.getLocalName(), "address-data") )
												{
													PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
													if ( PropInfo == null )
													{
														PropInfo = new TElWebDAVPropertyInfo("urn:ietf:params:xml:ns:carddav", "address-data", "");
														Properties.add(PropInfo);
													}
													// Every property inside one propstat shares that
													// propstat's status text, so a property's status
													// reflects the block it was found in.
													PropInfo.setStatus(Status);
													PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
												}
											}
											else
											{
												PropInfo.setStatus(Status);
												PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
												// The href list is filled only when the property has
												// an href child. Otherwise the value is taken from
												// the text content alone.
												Href = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(SubNode)), "href");
												if ( Href != null )
													SBWebDAVClient.hrefsToList(((TElXMLDOMElement)(SubNode)), PropInfo.getHrefs(), true);
											}
											SubNode = SubNode.getNextSibling();
										}
									}
									else
										throw new EElWebDAVClientError("Invalid XML structure", 0);
								}
								else
									throw new EElWebDAVClientError("Invalid XML structure", 0);
							}
							Node = Node.getNextSibling();
						}
					}
				}
				else
					throw new EElWebDAVClientError("HTTP error", Res);
			}
			finally
			{
				Object[] copy = new Object[1];
				copy[0] = MS;
				SBUtils.freeAndNil(copy);
				MS = (TElMemoryStream)(copy[0]);
			}
		}
		else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
		return result;
		
	}

	
	public final boolean addressBookQueryNext(TObject Ctx, TElWebDAVPropertyInfoList Properties)
	{
		String Status = "";
		boolean result = false;
		TElCardDavReportContext ACtx = null;
		TElXMLDOMNode Node = null;
		TElXMLDOMNode SubNode = null;
		TElXMLDOMElement Elem = null;
		TElXMLDOMElement Href = null;
		TElWebDAVPropertyInfo PropInfo = null;
		
		ACtx = ((TElCardDavReportContext)(Ctx));
		// Returns false once every response has been read. Ctx must come from a First call that
		// returned a context, because it is cast without a check.
		if ( (ACtx.P >= 0) && (ACtx.Resp.getCount() > ACtx.P) )
			result = true;
		else
			result = false;
		if ( result )
		{
			Node = ACtx.Resp.getResponse(ACtx.P).getFirstChild();
			// P is advanced before parsing, so if this response has a bad structure and throws, a
			// later call moves on to the next response instead of failing on the same one again.
			ACtx.P++;
			while (true) 
			{
				if ( Node == null )
					break;
				if ( system.fpc_unicodestr_compare_equal(Node.getLocalName(), "propstat") == 0 )
				{
					Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "status");
					if ( Elem != null )
					{
						Status = Elem.getTextContent();
						Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "prop");
						if ( Elem != null )
						{
							SubNode = ((TElXMLDOMNode)(Elem)).getFirstChild();
							while (true) 
							{
								if ( SubNode == null )
									break;
								PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
								if ( PropInfo != null )
								{
									PropInfo.setStatus(Status);
									PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
									Href = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(SubNode)), "href");
									if ( Href != null )
										SBWebDAVClient.hrefsToList(((TElXMLDOMElement)(SubNode)), PropInfo.getHrefs(), true);
								}
								SubNode = SubNode.getNextSibling();
							}
						}
						else
							throw new EElWebDAVClientError("Invalid XML structure", 0);
					}
					else
						throw new EElWebDAVClientError("Invalid XML structure", 0);
				}
				Node = Node.getNextSibling();
			}
		}
		return result;
		
	}

	
	/**
	 * Frees the parsed response and then the context itself. A null Ctx does nothing. The caller's
	 * own reference is not cleared, so it must not be passed to Next again.
	 */
	public final void addressBookQueryClose(TObject Ctx)
	{
		TElWebDAVMultistatusResponse Resp = null;
		TElCardDavReportContext ACtx = null;
		
		if ( Ctx != null )
		{
			ACtx = ((TElCardDavReportContext)(Ctx));
			Resp = ACtx.Resp;
			Object[] copy = new Object[1];
			copy[0] = Resp;
			SBUtils.freeAndNil(copy);
			Resp = (TElWebDAVMultistatusResponse)(copy[0]);
			Object[] copy1 = new Object[1];
			copy1[0] = ACtx;
			SBUtils.freeAndNil(copy1);
			ACtx = (TElCardDavReportContext)(copy1[0]);
		}
		
	}

	
	/**
	 * Same First, Next and Close pattern as the address-book query. Ctx receives a
	 * TElCardDavReportContext, which must be released with addressBookMultigetClose.
	 */
	public final boolean addressBookMultigetFirst(TSBObject Ctx, String URL, TElWebDAVPropertyInfoList Properties, 
	TElStringList AddressDataProps, TElStringList Hrefs, boolean All, 
	TSBWebDAVDepth Depth)
	{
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
		if ( FHTTPSWebDAVClient != null )
		{
			MS = new TElMemoryStream();
			try
			{
				Resp = new TElWebDAVMultistatusResponse();
				((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
				// Unlike the query, a multiget sends the requested Hrefs with no filter and no
				// limit, and passes the caller's Depth through.
				Res = FHTTPSWebDAVClient.addressBookReport(this.urlEncodeInt(URL), Properties, AddressDataProps, null, 0, Hrefs, All, Depth);
				if ( Res == 207 )
				{
					((TElStream)(MS)).setPosition(((long)(0)));
					Resp.loadFromStream(MS);
					if ( Resp.getCount() != 0 )
					{
						TSBObject.assign(new TElCardDavReportContext()).fpcDeepCopy(Ctx);
						((TElCardDavReportContext)(Ctx.value)).Resp = Resp;
						((TElCardDavReportContext)(Ctx.value)).P = 1;
						Node = Resp.getResponse(0).getFirstChild();
						while (true) 
						{
							if ( Node == null )
							{
								result = true;
								break;
							}
							if ( system.fpc_unicodestr_compare_equal(Node.getLocalName(), "propstat") == 0 )
							{
								Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "status");
								if ( Elem != null )
								{
									Status = Elem.getTextContent();
									Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "prop");
									if ( Elem != null )
									{
										SubNode = ((TElXMLDOMNode)(Elem)).getFirstChild();
										while (true) 
										{
											if ( SubNode == null )
												break;
											PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
											if ( PropInfo == null )
											{
												if ( SBStrUtils.stringEquals(SubNode.getNamespaceURI(), "urn:ietf:params:xml:ns:carddav") && SBStrUtils.stringEquals(SubNode.getLocalName(), "address-data") )
												{
													PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
													if ( PropInfo == null )
													{
														PropInfo = new TElWebDAVPropertyInfo("urn:ietf:params:xml:ns:carddav", "address-data", "");
														Properties.add(PropInfo);
													}
													PropInfo.setStatus(Status);
													PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
												}
											}
											else
											{
												PropInfo.setStatus(Status);
												PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
												Href = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(SubNode)), "href");
												if ( Href != null )
													SBWebDAVClient.hrefsToList(((TElXMLDOMElement)(SubNode)), PropInfo.getHrefs(), true);
											}
											SubNode = SubNode.getNextSibling();
										}
									}
									else
										throw new EElWebDAVClientError("Invalid XML structure", 0);
								}
								else
									throw new EElWebDAVClientError("Invalid XML structure", 0);
							}
							Node = Node.getNextSibling();
						}
					}
				}
				else
					throw new EElWebDAVClientError("HTTP error", Res);
			}
			finally
			{
				Object[] copy = new Object[1];
				copy[0] = MS;
				SBUtils.freeAndNil(copy);
				MS = (TElMemoryStream)(copy[0]);
			}
		}
		else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
		return result;
		
	}

	
	public final boolean addressBookMultigetNext(TObject Ctx, TElWebDAVPropertyInfoList Properties)
	{
		String Status = "";
		boolean result = false;
		TElCardDavReportContext ACtx = null;
		TElXMLDOMNode Node = null;
		TElXMLDOMNode SubNode = null;
		TElXMLDOMElement Elem = null;
		TElXMLDOMElement Href = null;
		TElWebDAVPropertyInfo PropInfo = null;
		
		ACtx = ((TElCardDavReportContext)(Ctx));
		if ( (ACtx.P >= 0) && (ACtx.Resp.getCount() > ACtx.P) )
			result = true;
		else
			result = false;
		if ( result )
		{
			Node = ACtx.Resp.getResponse(ACtx.P).getFirstChild();
			ACtx.P++;
			while (true) 
			{
				if ( Node == null )
					break;
				if ( system.fpc_unicodestr_compare_equal(Node.getLocalName(), "propstat") == 0 )
				{
					Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "status");
					if ( Elem != null )
					{
						Status = Elem.getTextContent();
						Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "prop");
						if ( Elem != null )
						{
							SubNode = ((TElXMLDOMNode)(Elem)).getFirstChild();
							while (true) 
							{
								if ( SubNode == null )
									break;
								PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
								if ( PropInfo != null )
								{
									PropInfo.setStatus(Status);
									PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
									Href = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(SubNode)), "href");
									if ( Href != null )
										SBWebDAVClient.hrefsToList(((TElXMLDOMElement)(SubNode)), PropInfo.getHrefs(), true);
								}
								SubNode = SubNode.getNextSibling();
							}
						}
						else
							throw new EElWebDAVClientError("Invalid XML structure", 0);
					}
					else
						throw new EElWebDAVClientError("Invalid XML structure", 0);
				}
				Node = Node.getNextSibling();
			}
		}
		return result;
		
	}

	
	public final void addressBookMultigetClose(TObject Ctx)
	{
		TElWebDAVMultistatusResponse Resp = null;
		TElCardDavReportContext ACtx = null;
		
		if ( Ctx != null )
		{
			ACtx = ((TElCardDavReportContext)(Ctx));
			Resp = ACtx.Resp;
			Object[] copy = new Object[1];
			copy[0] = Resp;
			SBUtils.freeAndNil(copy);
			Resp = (TElWebDAVMultistatusResponse)(copy[0]);
			// The response is freed before the context, because the context is the only holder of
			// the reference to it.
			Object[] copy1 = new Object[1];
			copy1[0] = ACtx;
			SBUtils.freeAndNil(copy1);
			ACtx = (TElCardDavReportContext)(copy1[0]);
		}
		
	}

	public TElWebDAVPrincipal getCurrentUserPrincipal() {
        TElWebDAVPrincipal result = null;
        
        result = FCurrentUserPrincipal;
        return result;
        
    }
    
    
    public  boolean getAuthenticated(){
        boolean result = false;
        
        result = FAuthenticated;
        
        return result;
    }
    
   
    /**
     * Returns the held list itself, not a copy, so changes made by the caller affect this client.
     */
    public  TElStringList getAddressBookURLs(){
        TElStringList result = null;
        
        result = FAddressBookURLs;
        return result;
    }
	public  TElHTTPSWebDAVClient getHTTPSWebDAVClient(){
		TElHTTPSWebDAVClient result = null;
		
		result = FHTTPSWebDAVClient;
		return result;
	}
	public  TElCustomFileSystemAdapter getFileSystemAdapter(){
		TElCustomFileSystemAdapter result = null;
		
		result = FFileSystemAdapter;
		return result;
	}
	public  String getBaseURL(){
		String result = "";
		
		result = FBaseURL;
		return result;
	}
	public  String getOwner(){
		String result = "";
		
		result = FOwner;
		return result;
	}
	public void setOwner(String __fpc_newval__){

		FOwner = __fpc_newval__;
	}
	public  String getLastListedURL(){
		String result = "";
		
		result = FLastListedURL;
		return result;
	}
	public  boolean getIncludeBackLinks(){
		boolean result = false;
		
		result = FIncludeBackLinks;
		return result;
	}
	public void setIncludeBackLinks(boolean __fpc_newval__){
		
		FIncludeBackLinks = __fpc_newval__;
	}
	public  boolean getEncodeURL(){
		boolean result = false;
		
		result = FEncodeURL;
		return result;
	}
	public void setEncodeURL(boolean __fpc_newval__){
		
		FEncodeURL = __fpc_newval__;
	}
	public  short getSupportedClasses(){
		short result = 0;
		
		result = FSupportedClasses;
		return result;
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}

}

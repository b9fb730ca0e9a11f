package ObnoRix.DAVClient;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.DAVCommon.EElWebDAVClientError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfo;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfoList;
import ObnoRix.DAVCommon.TSBWebDAVDepth;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import org.freepascal.rtl.system;

/**
 * Wraps a TElHTTPSWebDAVClient with object-level operations; every call that contacts the server
 * throws with code 3 while that client is not set.
 */
public class TElWebDAVClient extends TSBBaseObject
{

    protected TElHTTPSWebDAVClient FHTTPSWebDAVClient;
    protected String FBaseURL = SBStrUtils.EmptyString;
    /**
     * When non-empty, list(Objects) lists this URL in place of FBaseURL.
     */
    protected String FLastListedURL = SBStrUtils.EmptyString;
    

    public final void createCollection(String URL, TElWebDAVLockList Locks)
    {
	int Res = 0;
	String IfHeader = "";
	TElMemoryStream MS = null;
	if (FHTTPSWebDAVClient  !=  null)
	{
		if (Locks  !=  null)
		{
			// IfHeader stays empty when no lock list is given.
			IfHeader = Locks.getToIfHeader();
		}
		MS = new TElMemoryStream();
		try
		{
			FHTTPSWebDAVClient.setOutputStream(MS);
			// The response body is captured but never parsed; only the status decides success.
			Res = FHTTPSWebDAVClient.mkCol(urlEncodeInt(URL), IfHeader);
			if (!SBWebDAVClient.httpSuccess(Res))
				throw  new EElWebDAVClientError("HTTP error", Res);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{MS});
			SBUtils.releaseString(new String[]{IfHeader});
		}
	}
	else
	{
		// Code 3 marks a missing client; elsewhere code 1 marks a non-collection argument, code 0
		// a malformed response, and HTTP errors carry the status code.
		throw  new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
	}
    }

    public final void createCollection(TElWebDAVStorageObject Parent, String Name)
    {
	// Only collections can hold new members, so other objects are rejected with code 1.
	if (!Parent.getCollection())
		throw  new EElWebDAVClientError("Collection object or URL is expected as a parameter", 1);
	String[] tempVar = new String[1];
	system.fpc_initialize_array_unicodestring(tempVar,0);
	// Name is appended as it stands with no separator added, e.g. a full URL ending in "/docs/"
	// and the name "a" give "/docs/a".
	system.fpc_unicodestr_concat(tempVar,Parent.getFullURL(),Name);
	String URL = tempVar[0];
	createCollection(URL, Parent.getLocks());
    }

    public final void list(TElWebDAVObjectList Objects)
    {
	// Repeats the last listing; before any listing has been made it falls back to the base URL.
	if (!SBStrUtils.stringIsEmpty(FLastListedURL))
		list(FLastListedURL, Objects);
	else
		list(FBaseURL, Objects);
	
    }

    public final void list(String URL, TElWebDAVObjectList Objects)
    {
	// Depth one lists the collection and its direct members only.
	list(URL, Objects, TSBWebDAVDepth.wddOne);
    }

    public final void list(String URL, TElWebDAVObjectList Objects, TSBWebDAVDepth Depth)
    {
	list(URL, Objects, Depth, true);
    }
    

    public final void list(TElWebDAVStorageObject Obj, TElWebDAVObjectList Objects)
    {
	// Only collections can be listed, so other objects are rejected with code 1.
	if (!Obj.getCollection())
		throw  new EElWebDAVClientError("Collection object or URL is expected as a parameter", 1);
	// A back link entry stands for the parent, so the parent URL is listed instead of its own.
	if (!Obj.getBackLink())
		list(Obj.getFullURL(), Objects);
	else
		list(Obj.getParentURL(), Objects);
    }

    public final void deleteObject(String URL, TElWebDAVLockList Locks, 
    		TElWebDAVErrorList Errors)
    {
	int Res = 0;
	int i = 0;
	String IfHeader = "";
	TElMemoryStream MS = null;
	TElWebDAVMultistatusResponse Resp = null;
	TElWebDAVErrorResponse Err = null;
	if (FHTTPSWebDAVClient  !=  null)
	{
		if (Locks  !=  null)
		{
			IfHeader = Locks.getToIfHeader();
		}
		MS = new TElMemoryStream();
		try
		{
			FHTTPSWebDAVClient.setOutputStream(MS);
			Res = FHTTPSWebDAVClient.delete(urlEncodeInt(URL), IfHeader);
			// Rewind so the body written during the request is read from its start.
			MS.setPosition(0L);
			// Errors is filled before the status test below, so the caller gets the per-item
			// failures even when that test throws; nothing is collected when Errors is null.
			if (Res == 207 && Errors  !=  null)
			{
				Resp = new TElWebDAVMultistatusResponse();
				Resp.loadFromStream(MS);
				try
				{
					int stop = Resp.getCount() - 1;
					for (i = 0; i <= stop; i++)
					{
						Err = new TElWebDAVErrorResponse(Resp.getResponse(i));
						Errors.add(Err);
					}
				}
				finally
				{
					SBUtils.freeAndNil(new Object[]{Resp});
				}
			}
			if (!SBWebDAVClient.httpSuccess(Res))
				throw  new EElWebDAVClientError("HTTP error", Res);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{MS});
			IfHeader = "";
		}
	}
	else
	{
		throw  new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
	}
    }

    public final void deleteObject(TElWebDAVStorageObject Obj, TElWebDAVErrorList Errors)
    {
	deleteObject(Obj.getFullURL(), Obj.getLocks(), Errors);
    }

    public final void copyObject(String SrcURL, String DestURL, boolean Overwrite, 
    		TElWebDAVLockList Locks, TElWebDAVErrorList Errors)
    {
	int Res = 0;
	int i = 0;
	String IfHeader = "";
	TElMemoryStream MS = null;
	TElWebDAVMultistatusResponse Resp = null;
	TElWebDAVErrorResponse Err = null;
	if (FHTTPSWebDAVClient  !=  null)
	{
		if (Locks  !=  null)
		{
			IfHeader = Locks.getToIfHeader();
		}
		MS = new TElMemoryStream();
		try
		{
			FHTTPSWebDAVClient.setOutputStream(MS);
			Res = FHTTPSWebDAVClient.copy(urlEncodeInt(SrcURL), urlEncodeInt(DestURL), 
				TSBWebDAVDepth.wddInfinity, Overwrite, IfHeader);
			MS.setPosition(0L);
			if (Res == 207 && Errors  !=  null)
			{
				Resp = new TElWebDAVMultistatusResponse();
				Resp.loadFromStream(MS);
				try
				{
					int stop = Resp.getCount() - 1;
					for (i = 0; i <= stop; i++)
					{
						Err = new TElWebDAVErrorResponse(Resp.getResponse(i));
						Errors.add(Err);
					}
				}
				finally
				{
					SBUtils.freeAndNil(new Object[]{Resp});
				}
			}
			if (!SBWebDAVClient.httpSuccess(Res))
				throw  new EElWebDAVClientError("HTTP error", Res);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{MS});
			IfHeader = "";
		}
	}
	else
	{
		throw  new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
	}
    }

    public final void copyObject(TElWebDAVStorageObject Src, TElWebDAVStorageObject Dest, 
    		boolean Overwrite,TElWebDAVErrorList Errors)
    {
	// Only Dest's locks are sent, since the source is only read.
	copyObject(Src.getFullURL(), Dest.getFullURL(), Overwrite, Dest.getLocks(), Errors);
    }

    public final void moveObject(String SrcURL, String DestURL, boolean Overwrite, 
    		TElWebDAVLockList Locks, TElWebDAVErrorList Errors)
    {
	int Res = 0;
	int i = 0;
	String IfHeader = "";
	TElMemoryStream MS = null;
	TElWebDAVMultistatusResponse Resp = null;
	TElWebDAVErrorResponse Err = null;
	if (FHTTPSWebDAVClient  !=  null)
	{
		if (Locks  !=  null)
		{
			IfHeader = Locks.getToIfHeader();
		}
		MS = new TElMemoryStream();
		try
		{
			FHTTPSWebDAVClient.setOutputStream(MS);
			Res = FHTTPSWebDAVClient.move(urlEncodeInt(SrcURL), urlEncodeInt(DestURL), 
				TSBWebDAVDepth.wddInfinity, Overwrite, IfHeader);
			MS.setPosition(0L);
			if (Res == 207 && Errors  !=  null)
			{
				Resp = new TElWebDAVMultistatusResponse();
				Resp.loadFromStream(MS);
				try
				{
					int stop = Resp.getCount() - 1;
					for (i = 0; i <= stop; i++)
					{
						Err = new TElWebDAVErrorResponse(Resp.getResponse(i));
						Errors.add(Err);
					}
				}
				finally
				{
					SBUtils.freeAndNil(new Object[]{Resp});
				}
			}
			if (!SBWebDAVClient.httpSuccess(Res))
				throw  new EElWebDAVClientError("HTTP error", Res);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{MS});
			IfHeader = "";
		}
	}
	else
	{
		throw  new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
	}
    }

    public final void moveObject(TElWebDAVStorageObject Src, TElWebDAVStorageObject Dest, 
    		boolean Overwrite, TElWebDAVErrorList Errors)
    {
	TElWebDAVLockList Locks = null;
	// Src's locks are cloned rather than merged in place, so the If header can name tokens of both
	// ends without altering Src's own list; the clone is freed afterwards.
	Locks = Src.getLocks().clone_2();
	Locks.merge(Dest.getLocks());
	try
	{
		moveObject(Src.getFullURL(), Dest.getFullURL(), Overwrite, Locks, Errors);
	}
	finally
	{
		SBUtils.freeAndNil(new Object[]{Locks});
	}
    }

    public final void rename(String URL, String NewName, boolean MoveToRename, TElWebDAVLockList Locks)
    {
	if (FHTTPSWebDAVClient  !=  null)
	{
		if (!MoveToRename)
			//set displayname property
			setProperty(URL, new TElWebDAVPropertyInfo("DAV:", "displayname", NewName), Locks);
		else
		{
			//try to transform it into a move operation
			try
			{
				String[] tempVar = new String[1];
				system.fpc_initialize_array_unicodestring(tempVar,0);
				// The target is the parent of URL plus NewName, so the item stays in the same
				// collection; Overwrite is false so an existing item of that name is not replaced,
				// and Errors is null so multistatus details are dropped.
				system.fpc_unicodestr_concat(tempVar,SBWebDAVCommon.urlExtractParent(URL),NewName);
				String dest = tempVar[0];
				moveObject(URL, dest, false, Locks, null);
			}
			catch (EElWebDAVClientError E)
			{
				// a forbidden move is silently ignored
				if (E.getErrorCode() != 403)
					throw  E;
			}
		}
	}
	else
	{
		throw  new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
	}
    }

    public final void rename(TElWebDAVStorageObject Obj, String NewName, boolean MoveToRename)
    {
	rename(Obj.getFullURL(), NewName, MoveToRename, Obj.getLocks());
    }

    public final void changeProperties(String URL, TElWebDAVPropertyInfoList SetProperties, 
    		TElWebDAVPropertyInfoList RemoveProperties, TElWebDAVLockList Locks)
    {
	int Res = 0;
	String IfHeader = "";
	TElMemoryStream MS = null;
	if (FHTTPSWebDAVClient  !=  null)
	{
		if (Locks  !=  null)
		{
			IfHeader = Locks.getToIfHeader();
		}
		MS = new TElMemoryStream();
		try
		{
			FHTTPSWebDAVClient.setOutputStream(MS);
			// Either list may be null; only the returned status is checked, so per-property
			// results in the body are not reported.
			Res = FHTTPSWebDAVClient.propPatch(urlEncodeInt(URL), SetProperties, RemoveProperties, 
				IfHeader);
			if (!SBWebDAVClient.httpSuccess(Res))
				throw  new EElWebDAVClientError("HTTP error", Res);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{MS});
			IfHeader = "";
		}
	}
	else
	{
		throw  new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
	}
    }

    public final void changeProperties(TElWebDAVStorageObject Obj, 
    		TElWebDAVPropertyInfoList SetProperties, TElWebDAVPropertyInfoList RemoveProperties)
    {
	changeProperties(Obj.getFullURL(), SetProperties, RemoveProperties, Obj.getLocks());
    }

    public final void setProperty(String URL, TElWebDAVPropertyInfo PropInfo, 
    		TElWebDAVLockList Locks)
    {
	int Res = 0;
	String IfHeader = "";
	TElMemoryStream MS = null;
	TElWebDAVPropertyInfoList SetList = null;
	if (FHTTPSWebDAVClient  !=  null)
	{
		if (Locks  !=  null)
		{
			IfHeader = Locks.getToIfHeader();
		}
		MS = new TElMemoryStream();
		SetList = new TElWebDAVPropertyInfoList();
		try
		{
			// A one-element set list with a null remove list makes the PROPPATCH set exactly this
			// property.
			SetList.add(PropInfo);
			FHTTPSWebDAVClient.setOutputStream(MS);
			Res = FHTTPSWebDAVClient.propPatch(urlEncodeInt(URL), SetList, null, IfHeader);
			if (!SBWebDAVClient.httpSuccess(Res))
				throw  new EElWebDAVClientError("HTTP error", Res);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{MS});
			SBUtils.freeAndNil(new Object[]{SetList});
			IfHeader = "";
		}
	}
	else
	{
		throw  new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
	}
    }

    public final void setProperty(TElWebDAVStorageObject Obj, TElWebDAVPropertyInfo PropInfo)
    {
	setProperty(Obj.getFullURL(), PropInfo, Obj.getLocks());
    }

    public final void removeProperty(String URL, TElWebDAVPropertyInfo PropInfo, 
    		TElWebDAVLockList Locks)
    {
	int Res = 0;
	String IfHeader = "";
	TElMemoryStream MS = null;
	TElWebDAVPropertyInfoList RemoveList = null;
	if (FHTTPSWebDAVClient  !=  null)
	{
		if (Locks  !=  null)
		{
			IfHeader = Locks.getToIfHeader();
		}
		MS = new TElMemoryStream();
		RemoveList = new TElWebDAVPropertyInfoList();
		try
		{
			// A one-element remove list with a null set list makes the PROPPATCH remove exactly
			// this property.
			RemoveList.add(PropInfo);
			FHTTPSWebDAVClient.setOutputStream(MS);
			Res = FHTTPSWebDAVClient.propPatch(urlEncodeInt(URL), null, RemoveList, IfHeader);
			if (!SBWebDAVClient.httpSuccess(Res))
				throw  new EElWebDAVClientError("HTTP error", Res);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{MS});
			SBUtils.freeAndNil(new Object[]{RemoveList});
			IfHeader = "";
		}
	}
	else
	{
		throw  new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
	}
    }

    public final void removeProperty(TElWebDAVStorageObject Obj, TElWebDAVPropertyInfo PropInfo)
    {
	removeProperty(Obj.getFullURL(), PropInfo, Obj.getLocks());
    }

    public final void readProperties(String URL, TElWebDAVPropertyInfoList Properties)
    {
	int Res = 0;
	String Status = "";
	TElMemoryStream MS = null;
	TElWebDAVMultistatusResponse Resp = null;
	TElWebDAVPropertyInfo PropInfo = null;
	TElXMLDOMNode Node = null, SubNode = null;
	TElXMLDOMElement Elem = null, Href = null;
	if (FHTTPSWebDAVClient  !=  null)
	{
		MS = new TElMemoryStream();
		Resp = new TElWebDAVMultistatusResponse();
		try
		{
			FHTTPSWebDAVClient.setOutputStream(MS);
			Res = FHTTPSWebDAVClient.propFind(urlEncodeInt(URL), Properties, false, TSBWebDAVDepth.wddZero);
			// Only 207 is accepted here, not every status httpSuccess allows; any other status
			// raises with that status as the error code.
			if (Res == 207)
			{
				MS.setPosition(0L);
				Resp.loadFromStream(MS);
				if (Resp.getCount() != 0)
				{
					// Depth zero asks for the target alone, so only the first response is parsed
					// and any further ones are ignored.
					Node = Resp.getResponse(0).getFirstChild();
					while (Node  !=  null)
					{
						if (system.fpc_unicodestr_compare_equal(Node.getLocalName(),"propstat") == 0)
						{
							Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)),"status");
							if (Elem  !=  null)
							{
								Status = Elem.getTextContent();
								Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)),"prop");
								if (Elem  !=  null)
								{
									SubNode = Elem.getFirstChild();
									while (SubNode  !=  null)
									{
										// Elements the caller did not ask for are skipped, and
										// requested properties the server leaves out keep their
										// earlier value and status.
										PropInfo = Properties.find(SubNode.getNamespaceURI(),SubNode.getLocalName());
										if (PropInfo  !=  null)
										{
											// The status comes from the enclosing propstat and is
											// shared by every property listed in it.
											PropInfo.setStatus(Status);
											//keep the outer XML unless the element holds a single text node
											if ((((TElXMLDOMElement)(SubNode)).getChildNodes().getLength() != 1) || (((TElXMLDOMElement)(SubNode)).getChildNodes().getItem(0).getNodeType() != 3))
												PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getOuterXML());
											else
												PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
											Href = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(SubNode)),"href");
											if (Href  !=  null)
												SBWebDAVClient.hrefsToList(((TElXMLDOMElement)(SubNode)), 
													PropInfo.getHrefs(), true);
										}
										SubNode = SubNode.getNextSibling();
									}
								}
								else
									throw  new EElWebDAVClientError("Invalid XML structure", 0);
							}
							else
								throw  new EElWebDAVClientError("Invalid XML structure", 0);
						}
						Node = Node.getNextSibling();
					}
				}
				else
					throw  new EElWebDAVClientError("Invalid XML structure", 0);
			}
			else
				throw  new EElWebDAVClientError("HTTP error", Res);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{MS});
			SBUtils.freeAndNil(new Object[]{Resp});
			Status = "";
		}
	}
	else
	{
		throw  new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
	}
    }

    public final void readProperties(TElWebDAVStorageObject Obj, TElWebDAVPropertyInfoList Properties)
    {
	readProperties(Obj.getFullURL(), Properties);
    }

    public final TElWebDAVPropertyInfo readProperty(String URL, String PropName)
    {
	TElWebDAVPropertyInfo result = null;
	TElWebDAVPropertyInfoList List = null;
	if (FHTTPSWebDAVClient  !=  null)
	{
		List = new TElWebDAVPropertyInfoList();
		try
		{
			// The name is always looked up in the DAV: namespace, so properties in other
			// namespaces cannot be read through this method.
			List.add(new TElWebDAVPropertyInfo("DAV:", 
				PropName, ""));
			readProperties(URL, List);
			// The list is freed below, so a copy is returned; if the server does not send this
			// property, the copy keeps the empty value it was created with.
			result = List.getItem(0).clone();
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{List});
		}
		return result;
	}
	else
	{
		throw  new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
	}
    }
    
}

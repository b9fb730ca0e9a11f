/*
 * Wraps a SOAP envelope and tracks the XML signatures and WS-Security header blocks found in it or
 * added to it. loadFromXML checks the root element's local name and namespace to choose version 1
 * or 2. It then loads the envelope and fills the header list and the handler list from the DOM, in
 * that order. createEnvelope builds an empty envelope instead; addSignature and addSecurityHeader
 * append to the same lists afterwards. Every load and create starts with clear, which frees the
 * envelope, every security header and the owned signature handlers.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.system;

public class TElXMLSOAPMessage extends TSBBaseObject 
{
	/**
	 * Null until an envelope is created or loaded; the methods that need it throw 729105 while it,
	 * or its XML element, is missing.
	 */
	TElXMLSOAPEnvelope FEnvelope;
	/**
	 * Every handler, owned or not; positions here are the indexes used by getSignatureHandler,
	 * removeSignature and the value returned by addSignature.
	 */
	ArrayList FSignatureHandlers = new ArrayList();
	/**
	 * The subset of handlers this object frees in clear and removeSignature; a handler added with
	 * OwnHandler false is only dropped from FSignatureHandlers, never freed here.
	 */
	ArrayList FOwnSignatureHandlers = new ArrayList();
	/**
	 * Security header objects are always owned: clear frees every entry.
	 */
	ArrayList FSecurityHeaders = new ArrayList();
	
	/**
	 * Turns each ds:Signature element into a loaded handler and adds it to both handler lists, so
	 * loaded handlers are owned.
	 */
	final void extractSignatures()
	{
		
		TElXMLNamespaceMap NSMap = null; 
		TElXMLNodeSet NodeSet = null; 
		TElXMLSOAPCustomSignatureHandler SigHandler = null;
		
        int index = 0; 
		if (FEnvelope == null || ((TElXMLCustomElement)FEnvelope).getXMLElement() == null)
		{
			throw new EElXMLSOAPError(729105, "SOAP message is not loaded");
		}
		
		NSMap = new TElXMLNamespaceMap();
		try
		{
			// Binding the prefix in the map lets the query match by namespace, whatever prefix the
			// document itself uses.
			NSMap.addNamespace("ds", "http://www.w3.org/2000/09/xmldsig#");
			NodeSet = (((TElXMLDOMNode)((TElXMLCustomElement)FEnvelope).getXMLElement()).selectNodes("//ds:Signature", NSMap));
			for (index = 0;index <= NodeSet.getCount() - 1;index++ )
			{
				
				// Only element nodes can be loaded; any other node in the result is skipped.
				if (!(NodeSet.getNode(index) instanceof TElXMLDOMElement)) 
				{
					continue;
				}
				
				SigHandler = SBXMLSOAP.getSOAPSignatureHandler((TElXMLDOMElement)(NodeSet.getNode(index)));
				// When no registered handler claims the element, a base handler is used, so every
				// Signature element still gets a handler.
				if (SigHandler == null) SigHandler = new TElXMLSOAPBaseSignatureHandler(null);
				try
				{
					SigHandler.loadFromXML((TElXMLDOMElement)(NodeSet.getNode(index)), this);
					
					FSignatureHandlers.add(SigHandler);
					FOwnSignatureHandlers.add(SigHandler);
				}
				catch (Throwable e)
				{
					// the handler is released only when it could not be loaded
					Object[] os = new Object[1];
					// A handler that fails to load is freed and the exception is rethrown.
					// Handlers loaded earlier in the loop stay in the lists until the next clear.
					os[0] = SigHandler;
					SBUtils.freeAndNil(os);
					SigHandler = (TElXMLSOAPCustomSignatureHandler)os[0];
					throw e;
				}
				
			}
		}
		finally
		{
			// Runs even when loading throws, so the node set and namespace map are released on
			// both paths.
			Object[] os = new Object[1];
			os[0] = NodeSet;
			SBUtils.freeAndNil(os);
			NodeSet = (TElXMLNodeSet)os[0];
			os[0] = NSMap;
			SBUtils.freeAndNil(os);
			NSMap = (TElXMLNamespaceMap)os[0];
		}

	}
	
	/**
	 * Loads each header block whose element has local name Security in the WSS secext 1.0
	 * namespace; other blocks are ignored, and a missing Header adds nothing.
	 */
	final void extractSecurityHeaders()
	{
		
		TElXMLWSSESecurity SecHeader = null;
		TElXMLDOMElement El = null;
		int index = 0;
		
		if (FEnvelope == null || ((TElXMLCustomElement)FEnvelope).getXMLElement() == null)
		{
			throw new EElXMLSOAPError(729105, "SOAP message is not loaded");
		}
		
		if (FEnvelope.getHeader() != null)
		{
			for (index = 0; index <= FEnvelope.getHeader().getBlockCount() - 1; index++)
			{
				 
				El = ((TElXMLCustomElement)FEnvelope.getHeader().getBlock(index)).getXMLElement();
				// Blocks without an XML element are skipped rather than compared.
				if (El == null) continue;
				if (
					((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)El).getLocalName(), "Security") == 0) &&
					(system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)El).getNamespaceURI(), "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd") == 0))
					) 
				{
					SecHeader = new TElXMLWSSESecurity();
					try
					{
						SecHeader.loadFromHeaderBlock(FEnvelope.getHeader().getBlock(index));
						FSecurityHeaders.add(SecHeader);
					}
					catch (Throwable e)
					{
						// The header being loaded is freed before rethrowing; headers already
						// added remain in FSecurityHeaders.
						Object[] os = new Object[1];
						os[0] = SecHeader;
						SBUtils.freeAndNil(os);
						SecHeader = (TElXMLWSSESecurity)os[0];
						throw e;
					}
					
				}
				
			}
		}
	}
	
	final public short getSOAPVersion()
	{
		short result = 0;
		// Only a null envelope is rejected here; the XML element itself is not checked.
		if (FEnvelope == null) throw new EElXMLSOAPError(729105, "SOAP message is not loaded");
		result = ((TElXMLSOAPElement)FEnvelope).getSOAPVersion();
		return result;
	}
	
	final public boolean getIsSigned()
	{
		boolean result = false;
		// True as soon as the list holds any handler, including one added by addSignature and not
		// yet calculated.
		if (getSignatureHandlerCount() <= 0) result = false; else result = true;
		return result;
	}
	
	final public int getSignatureHandlerCount()
	{
		int result = 0; 
		result = FSignatureHandlers.getCount();
		return result;
	}
	
	final public int getSecurityHeaderCount()
	{
		int result = 0; 
		result = FSecurityHeaders.getCount();
		return result;
	}
	
	final public TElXMLSOAPCustomSignatureHandler getSignatureHandler(int Index)
	{
		TElXMLSOAPCustomSignatureHandler result = null;
		// Valid indexes run from 0 to count - 1; with two handlers, Index 2 or -1 throws 724995.
		if (Index < 0 || FSignatureHandlers.getCount() <= Index)
		{
			throw new EElXMLSOAPError(724995, "Index out of bounds (%d).", Index);
		}
		
		result = (TElXMLSOAPCustomSignatureHandler)FSignatureHandlers.getItem(Index);
		return result;
	}
	
	final public TElXMLWSSESecurity getSecurityHeader(int Index)
	{
		TElXMLWSSESecurity result = null;
		if (Index < 0 || FSecurityHeaders.getCount() <= Index)
		{
			throw new EElXMLSOAPError(724995, "Index out of bounds (%d).", Index);
		}
		
		result = (TElXMLWSSESecurity)FSecurityHeaders.getItem(Index);
		return result;
	}

	public TElXMLSOAPMessage(TSBBaseObject AOwner)
	{
		super();
	    FEnvelope = null;
	}
	
	public TElXMLSOAPMessage()
	{
	    FEnvelope = null;
	}
	  	
	@Override
	public void Destroy()
	{
    	// clear runs first, so the owned handlers and headers are freed while the lists that hold
    	// them still exist.
    	clear();
    	Object[] os = new Object[1];
    	os[0] = FSignatureHandlers;
    	SBUtils.freeAndNil(os);
    	FSignatureHandlers = (ArrayList)os[0];
    	Object[] os1 = new Object[1];
    	os1[0] = FOwnSignatureHandlers;
    	SBUtils.freeAndNil(os1);
    	FOwnSignatureHandlers = (ArrayList)os1[0];
    	Object[] os2 = new Object[1];
    	os2[0] = FSecurityHeaders;
    	SBUtils.freeAndNil(os2);
    	FSecurityHeaders = (ArrayList)os2[0];
    	super.Destroy();
	}
	
	final public void clear()
	{
		
		int index = 0;
		Object[] os = new Object[1];
		os[0] = FEnvelope;
		SBUtils.freeAndNil(os);
		FEnvelope = (TElXMLSOAPEnvelope)os[0];
		// Owned handlers are freed one by one, and each slot is set to null before the list is
		// emptied.
		for (index = 0; index <= FOwnSignatureHandlers.getCount() - 1; index++)
		{
			((TElXMLSOAPCustomSignatureHandler)FOwnSignatureHandlers.getItem(index)).Free();
			FOwnSignatureHandlers.setItem(index, null);
		}
		
		((java.util.ArrayList)FOwnSignatureHandlers).clear();
		((java.util.ArrayList)FSignatureHandlers).clear();
		for (index = 0; index <= FSecurityHeaders.getCount() - 1; index++)
		{
			((TElXMLWSSESecurity)FSecurityHeaders.getItem(index)).Free();
			FSecurityHeaders.setItem(index, null);
		}
		((java.util.ArrayList)FSecurityHeaders).clear();
	}
	
	final public void createEnvelope(TElXMLDOMDocument Document, short Version)
	{
		// Default prefix: "SOAP-ENV" for version 1, "env" for any other version.
		if(Version != 1)
			createEnvelope(Document, Version, "env");
		else	    
			createEnvelope(Document, Version, "SOAP-ENV");
	}
	
	final public void createEnvelope(TElXMLDOMDocument Document, short Version, String SOAPPrefix)
	{
		// clear runs before the argument checks, so a call that throws still leaves the message
		// empty.
		clear();
		if (Document == null) throw new EElXMLSOAPError(725002, "No XML document available.");
		// The new envelope becomes the root, so the document must not have one yet.
		if (Document.getDocumentElement() != null) throw new EElXMLSOAPError(729099, "The XML document already contains a DocumentElement");
		FEnvelope = new TElXMLSOAPEnvelope(Document, Version, "");	
		// Version 1 binds the prefix to the SOAP 1.1 envelope namespace; every other version binds
		// it to the 1.2 default.
		if(Version != 1)
			SBXMLUtils.addPrefixes(FEnvelope.getXMLElement(), SOAPPrefix, SBXMLDefs.xmlSOAPEnvelopeNamespace_v1_2.getDefaultVersion());
		else
			SBXMLUtils.addPrefixes(FEnvelope.getXMLElement(), SOAPPrefix, "http://schemas.xmlsoap.org/soap/envelope/");
	}
	
	final public void createEnvelope(TElXMLDOMElement ParentElement, short Version)
	{
		if(Version != 1)
			createEnvelope(ParentElement, Version, "env");
		else
			createEnvelope(ParentElement, Version, "SOAP-ENV");
	}
	
	final public void createEnvelope(TElXMLDOMElement ParentElement, short Version, String SOAPPrefix)
	{
		clear();
		if (ParentElement == null) throw new EElXMLSOAPError(725003, "No XML element available.");
		// Unlike the document overload, this one appends the envelope under an existing element
		// and does not check the document root.
		FEnvelope = new TElXMLSOAPEnvelope(ParentElement, Version, "");
		if(Version != 1)
			SBXMLUtils.addPrefixes(FEnvelope.getXMLElement(), SOAPPrefix, SBXMLDefs.xmlSOAPEnvelopeNamespace_v1_2.getDefaultVersion());
		else
			SBXMLUtils.addPrefixes(FEnvelope.getXMLElement(), SOAPPrefix, "http://schemas.xmlsoap.org/soap/envelope/");
	}
	
	final public void loadFromXML(TElXMLDOMElement Element)
	{
		short Ver = 0;
		
		clear();
		if (Element == null) throw new EElXMLSOAPError(725003, "No XML element available.");
		// Only a root named Envelope is accepted; its namespace then decides the version: SOAP 1.1
		// gives 1, a 1.2 match gives 2, anything else throws 725009.
		if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(), "Envelope") != 0) 
		{
			throw new EElXMLSOAPError(725009, "Invalid XML element.");
		}
		
		if(system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), "http://schemas.xmlsoap.org/soap/envelope/") == 0)
			Ver = 1;
		else if(SBXMLDefs.xmlSOAPEnvelopeNamespace_v1_2.isEqual(((TElXMLDOMNode)Element).getNamespaceURI()))
			Ver = 2;
		else
			throw new EElXMLSOAPError(725009, "Invalid XML element.");
		
		FEnvelope = new TElXMLSOAPEnvelope(Ver, ((TElXMLDOMNode)Element).getNamespaceURI());
		FEnvelope.loadFromXML(Element);
		// Headers are loaded before signatures. Both steps need FEnvelope, which is set just
		// above.
		extractSecurityHeaders();
		extractSignatures();
	}
	
	final public void loadFromXML(TElXMLDOMDocument Document)
	{
		if (Document == null) 
		{
			clear();
			throw new EElXMLSOAPError(725002, "No XML document available.");
		}
		
		// A document without a root reaches the element overload as null and throws 725003 there.
		loadFromXML(Document.getDocumentElement());
	}
	
	final public void completeAsyncSign(TElXMLSOAPCustomSignatureHandler Handler, TElDCAsyncState State)
	{
		Handler.completeAsyncSign(State);
	}
	
	final public int addSignature(TElXMLSOAPCustomSignatureHandler Handler)
	{
		
		int result = 0;
		result = addSignature(Handler, false);
		return result;
	}
	
	final public int addSignature(TElXMLSOAPCustomSignatureHandler Handler, boolean OwnHandler)
	{
		
		int result = 0;
		if (FEnvelope == null || ((TElXMLCustomElement)FEnvelope).getXMLElement() == null)
		{
			throw new EElXMLSOAPError(729105, "SOAP message is not loaded");
		}
		
        // Adding a signature requires a license that includes ltXML; the check runs after the
        // loaded-message check.
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltXML))
        {
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        }
		
		// The handler is reset and linked back to this message before it is stored. The returned
		// index is its position: with two loaded handlers, the new one gets 2.
		Handler.reset();
		Handler.FSOAPMessage = this;
		result = FSignatureHandlers.add(Handler);
		if (OwnHandler) FOwnSignatureHandlers.add(Handler);
		return result;
	}
	
	final public void removeSignature(int Index)
	{
		TElXMLSOAPCustomSignatureHandler Handler = null;
		
        int index = 0;
		Handler = getSignatureHandler(Index);
		// The handler's element is detached from the DOM only if the handler is calculated and its
		// element has a parent.
		if (Handler.getIsCalculated() && Handler.getXMLElement() != null)
		{
			if (((TElXMLDOMNode)Handler.getXMLElement()).getParentNode() != null)
			{
				((TElXMLDOMNode)Handler.getXMLElement()).getParentNode().removeChild(Handler.getXMLElement());
			}
			
		}
		
		FSignatureHandlers.removeAt(Index);
		// Ownership is looked up by identity after removal from the main list; only an owned
		// handler is freed.
		index = ((java.util.ArrayList)FOwnSignatureHandlers).indexOf(Handler);
		if (index >= 0) 
		{
			FOwnSignatureHandlers.removeAt(index);
			Object[] os = new Object[1];
			os[0] = Handler;
			SBUtils.freeAndNil(os);
			Handler = (TElXMLSOAPCustomSignatureHandler)os[0];
		}

	}
	
	final public int addSecurityHeader()
	{
		int result = 0;
		TElXMLWSSESecurity SecHeader = null;
		if (FEnvelope == null || ((TElXMLCustomElement)FEnvelope).getXMLElement() == null)
			throw new EElXMLSOAPError(729105, "SOAP message is not loaded");
		// A Header is created on demand. The new security element is built under it and registered
		// as a header block, and the returned value is its index in FSecurityHeaders.
		if (FEnvelope.getHeader() == null)
			FEnvelope.createHeader();
		SecHeader = new TElXMLWSSESecurity(((TElXMLCustomElement)FEnvelope.getHeader()).getXMLElement());
		result = FSecurityHeaders.add(SecHeader);
		SecHeader.setHeaderBlock(FEnvelope.getHeader().loadBlockFromXML(((TElXMLCustomElement)SecHeader).getXMLElement()));
		return result;
	}
	
	final public void removeSecurityHeader(int Index)
	{
		TElXMLWSSESecurity SecHeader = null;
		SecHeader = getSecurityHeader(Index);
		
		// The element is detached first so the reload below no longer finds it. The reload frees
		// every security header object obtained earlier, and the remaining indexes can shift.
		if (((TElXMLCustomElement)SecHeader).getXMLElement() != null)
	    {
			if (((TElXMLDOMNode)((TElXMLCustomElement)SecHeader).getXMLElement()).getParentNode() != null)
			{
				((TElXMLDOMNode)((TElXMLCustomElement)SecHeader).getXMLElement()).getParentNode().removeChild(((TElXMLCustomElement)SecHeader).getXMLElement());
			}   
		}  
		// the message is reloaded so the header list matches the document again
		loadFromXML(((TElXMLCustomElement)FEnvelope).getXMLElement());
	}
	
	public TElXMLSOAPEnvelope getEnvelope()
	{
		 TElXMLSOAPEnvelope result = null; 
		 result = FEnvelope; 
		 return result;
	}
	
}

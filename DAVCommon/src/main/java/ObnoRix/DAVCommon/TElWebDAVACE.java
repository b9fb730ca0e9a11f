/*
 * Maps one WebDAV access control entry between its XML form and fields: a principal, its optional
 * inversion, granted or denied privilege bits, and protected/inherited markers. loadFromXML reads
 * an ace element's children into the fields and throws EElWebDAVServerError when a required part
 * is missing. saveToXML writes them back as DAV: namespace elements under a given element. Because
 * loading ORs privilege bits into FGrant/FDeny and only ever sets FInvert to true, it is meant for
 * a freshly constructed instance.
 */
package ObnoRix.DAVCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

/*Access Control Entry*/
public class TElWebDAVACE extends TSBBaseObject 
{
    /**
     * Principal kind found by loadFromXML; the saveToXML switch maps its ordinal back to an
     * element name.
     */
    TSBPrincipalType FPrincipalType;
    /**
     * Text of the href principal, or the text content of the property principal element.
     */
    String FValue;
    /**
     * Set only for property principals with a single child element; Destroy frees it.
     */
    TElWebDAVPropertyInfo FProperty;
    boolean FInvert;
    boolean FProtected;
    boolean FInherited;
    String FInheritedHref;
    /**
     * Privilege bit sets accumulated with OR from SBWebDAVCommon.strToPrivilege, one bit group per
     * privilege element.
     */
    short FGrant;
    short FDeny;    

	public TElWebDAVACE()
	{
		super();
		FValue = SBStrUtils.EmptyString;
		FInheritedHref = SBStrUtils.EmptyString;
		FPrincipalType = TSBPrincipalType.wptNone;
		FGrant = 0;
		FDeny = 0;
		FProperty = null;
	}
	
    @Override
    public void Destroy()
    {
		// Each field is passed in a one-slot array so the helper can clear the reference, and the
		// cleared value is copied back into the field.
		Object[] holder = new Object[1];
		holder[0] = FProperty;
    	SBUtils.freeAndNil(holder);
	    FProperty = (TElWebDAVPropertyInfo)holder[0];
	    String[] holder1 = new String[1];
	    holder1[0] = FValue;	    
	    SBUtils.releaseString(holder1);
	    FValue = holder1[0];
		String[] holder2 = new String[1];
		holder2[0] = FInheritedHref;		
	    SBUtils.releaseString(holder2);
	    FInheritedHref = holder2[0];
	    super.Destroy();
    }

    public final void loadFromXML(TElXMLDOMElement Element )
    {	    
	    TElXMLDOMElement PrElem = null;
	    TElXMLDOMElement Sub = null;
	    TElXMLDOMElement Sub1 = null;
	    Object value = null;
	    TElXMLNamespaceMap NSMap2 = null;
	    TElXMLNodeSet Nodes = null;
	    TElXMLNodeSet Nodes2 = null;
	    boolean Deny;
	    short Priv;	    
	    
	    int index = 0;	
	    
	    Deny = false;
	    TElXMLNamespaceMap NSMap = new TElXMLNamespaceMap();
	    
	    try
		{
		  
		    // Protected and inherited are flags by presence only; their content is ignored, except
		    // that inherited must wrap one element whose text becomes FInheritedHref.
		    if (SBXMLUtils.findChildElementByLocalName(Element, "protected") == null)
				this.FProtected = false;
			else
				this.FProtected = true;
				
			Sub = SBXMLUtils.findChildElementByLocalName(Element, "inherited");
			if (Sub == null)
				this.FInherited = false;
			else
				this.FInherited = true;
				
			if (this.FInherited)
			{
				Sub1 = SBWebDAVCommon.singleChildElement(Sub);
				if (Sub1 == null)
					throw new EElWebDAVServerError("Invalid XML structure");
				this.FInheritedHref = ((TElXMLDOMNode)Sub1).getTextContent();
			}
			
			// An ace needs exactly one principal element. Failing that, exactly one invert element
			// is required, and the principal type is then searched in the principal element inside
			// it.
			Nodes = ((TElXMLDOMNode)Element).selectNodes("principal", NSMap);
			// The set from the failed principal search is freed before Nodes is reused for the
			// invert search, so the finally block frees only the set still held.
			if (Nodes.getCount() != 1 || (!(Nodes.getNode(0) instanceof TElXMLDOMElement)))
			{
				Object[] holder = new Object[1];
				holder[0] = Nodes;
				SBUtils.freeAndNil(holder);
				Nodes = (TElXMLNodeSet)holder[0];
				Nodes = ((TElXMLDOMNode)Element).selectNodes("invert", NSMap);
				if (Nodes.getCount() != 1 || (!(Nodes.getNode(0) instanceof TElXMLDOMElement)))
					throw new EElWebDAVServerError("Invalid XML structure");
				PrElem = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Nodes.getNode(0), "principal");
				if (PrElem == null)
					throw new EElWebDAVServerError("Invalid XML structure");
				// Only set here, never cleared, so an earlier true value survives a later load
				// that finds a plain principal.
				this.FInvert = true;
			}
			else
				PrElem = (TElXMLDOMElement)Nodes.getNode(0);	
				
			// Grant wins: deny is looked up only when no grant child exists, so an ace carrying
			// both is read as a grant and its deny part is dropped.
			Sub = SBXMLUtils.findChildElementByLocalName(Element, "grant");
			if (Sub == null)
			{
				Sub = SBXMLUtils.findChildElementByLocalName(Element, "deny");
				if (Sub == null)
					Deny = false;
				else
					Deny = true;
			}
			if (Sub == null)
				throw new EElWebDAVServerError("Invalid XML structure");
				
			NSMap2 = new TElXMLNamespaceMap();
			try
			{
				// Every privilege child must hold exactly one element, whose local name selects
				// the bit; for example privileges read and write leave FGrant holding both bits.
				Nodes2  = ((TElXMLDOMNode)Sub).selectNodes("privilege",  NSMap2);
			  	if (Nodes2.getCount() == 0)
			    	throw new EElWebDAVServerError("Invalid XML structure");
			  
			  	for (index = 0; index <=  Nodes2.getCount()-1; index++)
			  	{
			      	Sub1 = SBWebDAVCommon.singleChildElement((TElXMLDOMElement)Nodes2.getNode(index));
			      	
			      	if (Sub1 == null)
			      		throw new EElWebDAVServerError("Invalid XML structure");
				      	
			      	Priv = SBWebDAVCommon.strToPrivilege(((TElXMLDOMNode)Sub1).getLocalName());
			      	if (!Deny)
			      		this.FGrant = (short)(this.FGrant | Priv);
			      	else
			      		this.FDeny = (short)(this.FDeny | Priv);
			  	}
			}
			finally
			{
				// Runs even when a privilege is rejected, so the privilege set and its namespace
				// map are always released.
				Object[] holder = new Object[1];
				holder[0] = Nodes2;
			  	SBUtils.freeAndNil(holder);
			  	Nodes2 = (TElXMLNodeSet)holder[0];
				Object[] holder1 = new Object[1];
				holder1[0] = NSMap2;
			  	SBUtils.freeAndNil(holder1);
			  	NSMap2 = (TElXMLNamespaceMap)holder1[0];
			}
			
			// Principal kinds are tried in the order href, all, authenticated, unauthenticated,
			// property, self, and the first child found decides; if none matches, FPrincipalType
			// keeps its previous value.
			Sub = SBXMLUtils.findChildElementByLocalName(PrElem, "href");
			if (Sub != null)
			{
			   this.FPrincipalType = TSBPrincipalType.wptHref;
			   this.FValue = ((TElXMLDOMNode)Sub).getTextContent();
			}
			else
			{
			  	Sub = SBXMLUtils.findChildElementByLocalName(PrElem, "all");
			  	if (Sub != null)
			  		this.FPrincipalType = TSBPrincipalType.wptAll;
			    else
			    {
					Sub = SBXMLUtils.findChildElementByLocalName(PrElem, "authenticated");
					if (Sub != null)
						this.FPrincipalType = TSBPrincipalType.wptAuthenticated;
					else
					{
					  	Sub = SBXMLUtils.findChildElementByLocalName(PrElem, "unauthenticated");
					  	if (Sub != null)
					  		this.FPrincipalType = TSBPrincipalType.wptUnauthenticated;
					  	else
					   	{						  
						    Sub = SBXMLUtils.findChildElementByLocalName(PrElem, "property");
							if (Sub != null)
							{
							    this.FPrincipalType = TSBPrincipalType.wptProperty;
							    // FValue takes the whole text of the property element before its
							    // child, if any, is recorded as FProperty.
							    this.FValue = ((TElXMLDOMNode)Sub).getTextContent();
							    Sub1 = SBWebDAVCommon.singleChildElement(Sub);
							 	if (Sub1 != null)
							 		this.FProperty = new TElWebDAVPropertyInfo(((TElXMLDOMNode)Sub1).getNamespaceURI(),
                            			((TElXMLDOMNode)Sub1).getLocalName(),SBStrUtils.EmptyString);
							 
							    if (this.FProperty != null)
							    {
								  	// Only the local name is compared, so owner or group in any
								  	// namespace yields the owner/group principal types.
								  	if (SBStrUtils.stringEquals(this.FProperty.getName(),"owner"))
								  		this.FPrincipalType = TSBPrincipalType.wptPropertyOwner;
								    else
								    	if (SBStrUtils.stringEquals(this.FProperty.getName(),"group"))
								    		this.FPrincipalType = TSBPrincipalType.wptPropertyGroup;
					    		}
							}
							else
							{
								Sub = SBXMLUtils.findChildElementByLocalName(PrElem, "self");
							 	if (Sub != null)
							 		this.FPrincipalType = TSBPrincipalType.wptSelf;							    
							}
						}
					}
				}
			}
	    }
	    finally
	    {
		   // Frees whichever set Nodes holds at this point (principal or invert) plus the outer
		   // map, on both normal return and exception.
		   Object[] holder = new Object[1];
		   holder[0] = Nodes;
		   SBUtils.freeAndNil(holder);
		   Nodes = (TElXMLNodeSet)holder[0];
		   Object[] holder1 = new Object[1];
		   holder1[0] = NSMap;
		   SBUtils.freeAndNil(holder1);
		   NSMap = (TElXMLNamespaceMap)holder1[0];
	    }
    }

    /**
     * Appends children in the fixed order principal (wrapped in invert when FInvert is set), grant
     * or deny, protected, inherited; it does not clear existing children of Element.
     */
    public final void saveToXML(TElXMLDOMElement Element)
    {	    
	    short Arr[] = new short[0];
	    Object value = null;
	    TElXMLDOMElement Princ = null;
	    TElXMLDOMElement Elem = null;
	    TElXMLDOMElement Sub = null;
	    TElXMLDOMElement Sub1 = null;	   
	    int index = 0;	  
	   
	    TElXMLDOMDocument Doc = ((TElXMLDOMNode)Element).getOwnerDocument();
	    if (!this.FInvert)
	    {
	    	Princ = Doc.createElementNS("DAV:", "principal");
	    	((TElXMLDOMNode)Element).appendChild(Princ);
	    }
	    else
	    {
	    	Elem = Doc.createElementNS("DAV:", "invert");
	    	Princ = Doc.createElementNS("DAV:", "principal");
	    	((TElXMLDOMNode)Elem).appendChild(Princ);
	    	((TElXMLDOMNode)Element).appendChild(Elem);
	    }
		  
      	// Ordinals 1 to 8 each write one principal child; any other ordinal leaves the principal
      	// element empty.
      	switch (this.FPrincipalType.fpcOrdinal())
      	{
          case 1 :
	           	Elem = Doc.createElementNS("DAV:", "all");
	           	((TElXMLDOMNode)Princ).appendChild(Elem);
	           	break;
          case 2 :
           		Elem = Doc.createElementNS("DAV:", "authenticated");
	           	((TElXMLDOMNode)Princ).appendChild(Elem);
	           	break;
          case 3 :
           		Elem = Doc.createElementNS("DAV:", "unauthenticated");
	           	((TElXMLDOMNode)Princ).appendChild(Elem);
	           	break;
          case 4 :
            	Elem = Doc.createElementNS("DAV:","self");
	           	((TElXMLDOMNode)Princ).appendChild(Elem);
	           	break;
          case 5 :
           		Elem = Doc.createElementNS("DAV:", "href");
	           	Elem.setTextContent(this.FValue);
	           	((TElXMLDOMNode)Princ).appendChild(Elem);
	           	break;
          case 6 :
	           	Elem = Doc.createElementNS("DAV:", "property");
	           	((TElXMLDOMNode)Princ).appendChild(Elem);
	           	// Ordinal 6 needs FProperty set, since its namespace and name become the written
	           	// element.
	           	Sub = Doc.createElementNS(this.FProperty.getNS(), this.FProperty.getName());
	           	((TElXMLDOMNode)Elem).appendChild(Sub);
	           	break;
          case 7 :
	           	Elem = Doc.createElementNS("DAV:", "property");
	           	((TElXMLDOMNode)Princ).appendChild(Elem);
	           	Sub = Doc.createElementNS("DAV:", "owner");
	           	((TElXMLDOMNode)Elem).appendChild(Sub);
	           	break;
          case 8 :
            	Elem = Doc.createElementNS("DAV:", "property");
	           	((TElXMLDOMNode)Princ).appendChild(Elem);
	           	Sub = Doc.createElementNS("DAV:", "group");
	           	((TElXMLDOMNode)Elem).appendChild(Sub);
	           	break;
        }
	    
	    // Only one of the two lists is written: when FGrant is not positive the deny bits are
	    // used, otherwise only the grant bits, so an entry holding both saves just its grants.
	    if (this.FGrant <= 0)
	    {
			Arr = SBWebDAVCommon.privilegesArray(this.FDeny,true,true,true);
			// With no privileges in the array no deny element is created, and the loop below does
			// not run either.
			if ((Arr != null ? Arr.length : 0) > 0)
			{
		   		Elem = Doc.createElementNS("DAV:","deny");
		   		((TElXMLDOMNode)Element).appendChild(Elem);
			}
			for (index = 0; index <= (Arr != null ? Arr.length : 0)-1; index++) 
			{
				Sub = Doc.createElementNS("DAV:", "privilege");
				((TElXMLDOMNode)Elem).appendChild(Sub);
				// Each bit in the array becomes a privilege element holding one DAV: element named
				// by privilegeToStr.
				Sub1 = Doc.createElementNS("DAV:", SBWebDAVCommon.privilegeToStr(Arr[index]));
				((TElXMLDOMNode)Sub).appendChild(Sub1);
			}
	    }
	    else
	    {
			Arr = SBWebDAVCommon.privilegesArray(this.FGrant,true,true,true);
			if ((Arr != null ? Arr.length : 0) > 0)
			{
				Elem = Doc.createElementNS("DAV:","grant");
				((TElXMLDOMNode)Element).appendChild(Elem);
			}
			for (index = 0; index <= (Arr != null ? Arr.length : 0)-1; index++)
			{
				Sub = Doc.createElementNS("DAV:","privilege");
				((TElXMLDOMNode)Elem).appendChild(Sub);
				Sub1 = Doc.createElementNS("DAV:",SBWebDAVCommon.privilegeToStr(Arr[index]));
				((TElXMLDOMNode)Sub).appendChild(Sub1);
			}
	    }
	    
	    if (this.FProtected)
		{
	    	Elem = Doc.createElementNS("DAV:", "protected");
			((TElXMLDOMNode)Element).appendChild(Elem);
		}
	    // The inherited element always contains an href, written even when FInheritedHref is
	    // empty.
	    if (this.FInherited)
	    {
	    	Elem = Doc.createElementNS("DAV:","inherited");
	    	((TElXMLDOMNode)Element).appendChild(Elem);
	    	Sub = Doc.createElementNS("DAV:","href");
	    	Sub.setTextContent(this.FInheritedHref);
	    	((TElXMLDOMNode)Elem).appendChild(Sub);
	    }
    }	
	
	// Principal Type
	public TSBPrincipalType getPrincipalType()
	{
		TSBPrincipalType result = TSBPrincipalType.wptNone;
		result = FPrincipalType;
		return result;
	}

	public void setPrincipalType(TSBPrincipalType value)
	{
		FPrincipalType = value;
	}
	
	//Value
	public String getValue()
	{
		String result = "";
		result = FValue;
		return result;
	}

	public void setValue(String value)
	{
		FValue = value;
	}
	
	//Property
	public TElWebDAVPropertyInfo get_Property()
	{
		TElWebDAVPropertyInfo result = null;
		result = FProperty;
		return result;
	}

	public void set_Property(TElWebDAVPropertyInfo value)
	{
		FProperty = value;
	}
	
	//Invert
	public boolean getInvert()
	{
		boolean result = false;
		result = FInvert;
		return result;
	}

	public void setInvert(boolean value)
	{
		FInvert = value;
	}
	
	//Protected
	public boolean get_Protected()
	{
		boolean result = false;
		result = FProtected;
		return result;
	}

	public void set_Protected(boolean value)
	{
		FProtected = value;
	}
	
	//Inherited
	public boolean get_Inherited()
	{
		boolean result = false;
		result = FInherited;
		return result;
	}

	public void set_Inherited(boolean value)
	{
		FInherited = value;
	}
	
	//InheritedHref
	public String getInheritedHref()
	{
		String result = "";
		result = FInheritedHref;
		return result;
	}
	
	public void setInheritedHref(String value)
	{
		FInheritedHref = value;
	}
	
	//Grant
	public short getGrant()
	{
		short result = 0;
		result = FGrant;
		return result;
	}

	public void setGrant(short value)
	{
		FGrant = value;
	}

	//Deny
	public short getDeny()
	{
		short result = 0;
		result = FDeny;
		return result;
	}

	public void setDeny(short value)
	{
		FDeny = value;
	}
	
		
}

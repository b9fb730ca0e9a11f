/*
 * Represents a single URI held as the text of an element, named SPURI unless another name is
 * given. loadFromXML accepts an element whose name matches case-insensitively and whose namespace
 * matches exactly, then reads its text into FURI. saveToXML creates a new element and writes FURI
 * as its text, through a formatter when one is given. create builds an instance through the static
 * factory of the given class, invoked through a procedure-variable wrapper.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLSPURI extends TElXMLAdESElement 
{
  /**
   * Both null and an empty string count as empty for isEmpty.
   */
  protected String FURI;
  
  public TElXMLSPURI(short AVersion) 
  {
    super(AVersion, "SPURI", false);
  	FURI = SBXMLDefs.EmptyXMLString;
  }

  public TElXMLSPURI(short AVersion, String AName) 
  {
    super(AVersion, AName, false);
  	FURI = SBXMLDefs.EmptyXMLString;
  }  

  public TElXMLSPURI(short AVersion, String AName, boolean SupportedV141) 
  {
    super(AVersion, AName, SupportedV141);
  	FURI = SBXMLDefs.EmptyXMLString;
  }

  @Override
  public void Destroy() 
  {
    // The string is passed through a one-element array so releaseString can replace the field's
    // value before the base Destroy runs.
    String[] temp = new String[1];
    system.fpc_initialize_array_unicodestring(temp, 0);

    temp[0] = FURI; 
    SBUtils.releaseString(temp);
    FURI = temp[0];
    super.Destroy();
  }

  @Override
  public void clear() 
  {
    super.clear();
	FURI = SBXMLDefs.EmptyXMLString;
  }

  @Override
  public boolean isEmpty() 
  {
    boolean result;

    result = ((FURI == null) ? 0 : FURI.length()) == 0;
    return result;
  }

  @Override
  public void loadFromXML(TElXMLDOMElement Element) 
  {
    // clear runs first, so a rejected element leaves the URI empty.
    clear();

    if (!(Element != null))
        throw new EElXMLAdESError(725003,"No XML element available.");
    // Local names are compared in lower case, so "spuri" matches "SPURI", but the namespace must
    // match exactly.
    if (!(Element instanceof TElXMLDOMElement) ||         
      (system.fpc_unicodestr_compare_equal(
        SBStrUtils.lowerCase(((TElXMLDOMNode)Element).getLocalName()),
        SBStrUtils.lowerCase(super.FName)) != 0) ||
        (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), super.FNamespaceURI) != 0))
        throw new EElXMLAdESError(725009,"Invalid XML element.");

    ((TElXMLCustomElement)this).FXMLElement = Element;
    // The element is kept as FXMLElement, and its strict text becomes the URI.
    FURI = SBXMLUtils.getStrictTextFromXMLElement(Element);
  }

  @Override
  public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) 
  {
    TElXMLDOMElement result;
    result = null;

    if (!(Document != null))
        throw new EElXMLAdESError(725002,"No XML document available.");
    // Each save creates a new element and makes it FXMLElement, replacing any element kept from a
    // load or an earlier save.
    result = Document.createElementNS(super.FNamespaceURI, super.FName);
    ((TElXMLCustomElement)this).FXMLElement = result;
    // With no formatter the text is added directly; otherwise the formatter appends it with 0 as
    // its last argument.
    if (Formatter == null) 
    {
      SBXMLUtils.addTextToXMLElement(FURI, result);
    } 
    else 
    {
      Formatter.appendText(result, FURI, (short)0);
    }
    return result;
  }
  
  public String getURI() 
  {
    String result;
    result = "";
    result = FURI;
    return result;
  }

  public void setURI(String newValue) 
  {
    FURI = newValue;
  }

/**
 * Wraps a method reference; invoke boxes the three arguments into an Object array and casts the
 * returned object to TElXMLSPURI.
 */
private static final class CreateProcVar extends FpcBaseProcVarType
{
  public CreateProcVar(final Object inst, final String methodName, final Class params[]){super(inst,methodName,params);}
  public CreateProcVar(final TMethod meth){super(meth);}
  public CreateProcVar(){super();}
  public final TElXMLSPURI invoke(final short AVersion, final String AName, final boolean SupportedV141)
  {
    TElXMLSPURI result; result = null;
    Object args[] = new Object[3];
    args[0] = (AVersion);
    args[1] = (AName);
    args[2] = (SupportedV141);
    result = (TElXMLSPURI)invokeObjectFunc(args);
    return result;
  } /*  invoke  */
  
} /*  CreateProcVar  */

public TElXMLSPURI(){}

/**
 * The Class argument is ignored here; this static factory simply calls the three-argument
 * constructor.
 */
public static TElXMLSPURI create__fpcvirtualclassmethod__(final Class c, final short AVersion, final String AName, final boolean SupportedV141)
{
	TElXMLSPURI result; result = null;
	result = new TElXMLSPURI(AVersion, AName, SupportedV141);
    return result;
}

// dispatches by reflection to the create__fpcvirtualclassmethod__ of the given class
public static TElXMLSPURI create(final Class c, final short AVersion, final String AName, final boolean SupportedV141)
{
	CreateProcVar result; result = new CreateProcVar();
	((CreateProcVar)( new CreateProcVar(c, "create__fpcvirtualclassmethod__",new Class[] {Class.class, Short.TYPE, String.class, Boolean.TYPE}))).fpcDeepCopy(result);
	return ((CreateProcVar)(result)).invoke( AVersion,  AName,  SupportedV141);
}

}

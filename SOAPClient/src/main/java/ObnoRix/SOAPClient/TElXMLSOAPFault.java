/*
 * Reads a SOAP fault element into four strings: code, reason text, actor and detail. loadFromXML
 * chooses the layout by FVersion, reading nested Code/Value, Reason/Text and Detail/Text in
 * FNamespaceURI for version 2 and the unqualified faultcode, faultstring, faultactor and detail
 * children otherwise. saveToXML always throws, so these objects are read and inspected but never
 * written. The static create overloads build instances through reflection wrappers that look up
 * create__fpcvirtualclassmethod__ by name on the class passed in.
 */
package ObnoRix.SOAPClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XMLSecurity.EElXMLSOAPError;
import ObnoRix.XMLSecurity.TElXMLSOAPElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLSOAPFault extends TElXMLSOAPElement 
{
  /**
   * Each field starts as EmptyXMLString in the four argument-taking constructors and is then
   * filled by loadFromXML or the setters.
   */
  protected String FFaultActor;
  protected String FFaultCode;
  protected String FFaultString;
  protected String FDetail;

  public TElXMLSOAPFault(short AVersion, String ANamespaceURI)
  {
    // The element name defaults to "Fault" when none is given.
    super(AVersion, ANamespaceURI, "Fault");

    FFaultActor = SBXMLDefs.EmptyXMLString;
    FFaultCode = SBXMLDefs.EmptyXMLString;
    FFaultString = SBXMLDefs.EmptyXMLString;
    FDetail = SBXMLDefs.EmptyXMLString;  
    
  }

  public TElXMLSOAPFault(short AVersion, String ANamespaceURI, String AName)
  {
    super(AVersion, ANamespaceURI, AName);

    FFaultActor = SBXMLDefs.EmptyXMLString;
    FFaultCode = SBXMLDefs.EmptyXMLString;
    FFaultString = SBXMLDefs.EmptyXMLString;
    FDetail = SBXMLDefs.EmptyXMLString;  
    
  }

  public TElXMLSOAPFault(TElXMLDOMElement ParentElement, short AVersion, String ANamespaceURI)
  {
    // A null BeforeChild is passed, so placement among the parent's children is left to the base
    // constructor.
    super(ParentElement, null, AVersion, ANamespaceURI, "Fault");

    FFaultActor = SBXMLDefs.EmptyXMLString;
    FFaultCode = SBXMLDefs.EmptyXMLString;
    FFaultString = SBXMLDefs.EmptyXMLString;
    FDetail = SBXMLDefs.EmptyXMLString;  
    
  }

  public TElXMLSOAPFault(TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
  {
    super(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);

    FFaultActor = SBXMLDefs.EmptyXMLString;
    FFaultCode = SBXMLDefs.EmptyXMLString;
    FFaultString = SBXMLDefs.EmptyXMLString;
    FDetail = SBXMLDefs.EmptyXMLString;  
    
  }

  /**
   * Unlike the other constructors this one leaves the four fault fields null, so the getters
   * return null until the fields are assigned.
   */
  public TElXMLSOAPFault()
  {
  }

  
  public void Destroy()
  {
    // Each field goes through a one-element array so releaseString can replace the reference, and
    // the array slot is then copied back into the field.
    String tmp1 [] = new String[1];
    tmp1[0] = FFaultActor;
    SBUtils.releaseString(tmp1);
    FFaultActor = tmp1[0];

    String tmp2 [] = new String[1];
    tmp2[0] = FFaultCode;
    SBUtils.releaseString(tmp2);
    FFaultCode = tmp2[0];

    String tmp3 [] = new String[1];
    tmp3[0] = FFaultString;
    SBUtils.releaseString(tmp3);
    FFaultString = tmp3[0];

    String tmp4 [] = new String[1];
    tmp4[0] = FDetail;
    SBUtils.releaseString(tmp4);
    FDetail = tmp4[0];

    // Base cleanup runs last, after this class's own fields are released.
    super.Destroy();
  }

  
  /**
   * Resets only the four fault fields; base-class state is untouched because super.clear is not
   * called.
   */
  public void clear()
  {
    FFaultActor = SBXMLDefs.EmptyXMLString;
    FFaultCode = SBXMLDefs.EmptyXMLString;
    FFaultString = SBXMLDefs.EmptyXMLString;
    FDetail = SBXMLDefs.EmptyXMLString;  
  }

  
  public void loadFromXML(TElXMLDOMElement Element)
  {
    TElXMLDOMElement T;
    
    // Base loading runs first; the branches below then read FVersion and FNamespaceURI.
    super.loadFromXML(Element);
    // version 2 is SOAP 1.2
    if (FVersion != 2)
    {
      // A lookup that finds its child overwrites the field, and one that misses leaves the
      // previous value in place; calling clear first resets all four.
      T = SBXMLUtils.findChildElement(Element, "faultcode", "", "");
      if (T != null)
        FFaultCode = SBXMLUtils.getTextFromXMLElement(T);
      
      T = SBXMLUtils.findChildElement(Element, "faultstring", "", "");
      if (T != null)
        FFaultString = SBXMLUtils.getTextFromXMLElement(T);
      
      T = SBXMLUtils.findChildElement(Element, "faultactor", "", "");
      if (T != null)
        FFaultActor = SBXMLUtils.getTextFromXMLElement(T);
      
      T = SBXMLUtils.findChildElement(Element, "detail", "", "");
      if (T != null)
        FDetail = SBXMLUtils.getTextFromXMLElement(T);
    }
    else
    {
      // Version 2 values sit one level deeper: T is reused for the inner lookup, and if Code
      // exists without Value the fault code stays as it was.
      T = SBXMLUtils.findChildElement(Element, "Code", FNamespaceURI, "");
      if (T != null)
      {
        T = SBXMLUtils.findChildElement(T, "Value", FNamespaceURI, "");
        if (T != null)
          FFaultCode = SBXMLUtils.getTextFromXMLElement(T);
      }
      
      T = SBXMLUtils.findChildElement(Element, "Reason", FNamespaceURI, "");
      if (T != null)
      {
        T = SBXMLUtils.findChildElement(T, "Text", FNamespaceURI, "");
        if (T != null)
          FFaultString = SBXMLUtils.getTextFromXMLElement(T);
      }
      
      // Detail text is read only from a Text child of Detail in the same namespace; in this branch
      // FFaultActor is never assigned.
      T = SBXMLUtils.findChildElement(Element, "Detail", FNamespaceURI, "");
      if (T != null)
      {
        T = SBXMLUtils.findChildElement(T, "Text", FNamespaceURI, "");
        if (T != null)
          FDetail = SBXMLUtils.getTextFromXMLElement(T);
      }
    }
  }
  
  // Custom saveToXML procedure - not supported
  
  public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
  {
    TElXMLDOMElement result = null;
    // Throws on every call regardless of Document and Formatter, so no element is ever built.
    throw new EElXMLSOAPError(729093, "This operation is not supported");
  }

  // property FaultActor
  
  public String getFaultActor()
  {
    String result = "";
    result = FFaultActor;
    return result;
  }
  
  public void setFaultActor(String newValue)
  {
    FFaultActor = newValue;
  }

  // property FaultCode
  
  public String getFaultCode()
  {
    String result = "";
    result = FFaultCode;
    return result;
  }
  
  public void setFaultCode(String newValue)
  {
    FFaultCode = newValue;
  }

  // property FaultString
  
  public String getFaultString()
  {
    String result = "";
    result = FFaultString;
    return result;
  }
  
  public void setFaultString(String newValue)
  {
    FFaultString = newValue;
  }

  // property Detail
  
  public String getDetail()
  {
    String result = "";
    result = FDetail;
    return result;
  }
  
  public void setDetail(String newValue)
  {
    FDetail = newValue;
  }

  /**
   * Ignores c and always constructs a plain TElXMLSOAPFault with the given version, namespace and
   * name.
   */
  public static TElXMLSOAPFault create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPFault> c, short AVersion, String ANamespaceURI, String AName)
  {
    TElXMLSOAPFault result = new TElXMLSOAPFault(AVersion, ANamespaceURI, AName);
    return result;
  }

  // virtual class constructor, dispatched by name to the class given in c
  public static TElXMLSOAPFault create(Class<? extends TElXMLSOAPFault> c, short AVersion, String ANamespaceURI, String AName)
  {
    // The four argument types, Class first, mirror the create__fpcvirtualclassmethod__ overload
    // above so the name lookup picks it over the six-parameter one; the temporary wrapper is
    // deep-copied into pv, which is then invoked.
    VersionCreateProcVar pv = new VersionCreateProcVar();
    Class[] argTypes = new Class[4];
    argTypes[0] = Class.class;
    argTypes[1] = short.class;
    argTypes[2] = String.class;
    argTypes[3] = String.class;
    new VersionCreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
    TElXMLSOAPFault result = pv.invoke(AVersion, ANamespaceURI, AName);
    return result;
  }

  public static TElXMLSOAPFault create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPFault> c, TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
  {
    TElXMLSOAPFault result = new TElXMLSOAPFault(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
    return result;
  }

  // virtual class constructor, dispatched by name to the class given in c
  public static TElXMLSOAPFault create(Class<? extends TElXMLSOAPFault> c, TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
  {
    // Same scheme with six argument types, selecting the overload that also takes ParentElement
    // and BeforeChild.
    ElementCreateProcVar pv = new ElementCreateProcVar();
    Class[] argTypes = new Class[6];
    argTypes[0] = Class.class;
    argTypes[1] = TElXMLDOMElement.class;
    argTypes[2] = TElXMLDOMElement.class;
    argTypes[3] = short.class;
    argTypes[4] = String.class;
    argTypes[5] = String.class;
    new ElementCreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
    TElXMLSOAPFault result = pv.invoke(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
    return result;
  }

  /**
   * Typed call wrapper: invoke packs three arguments into an Object array, autoboxing the short,
   * and casts the reflected result back to TElXMLSOAPFault.
   */
  private static final class VersionCreateProcVar extends FpcBaseProcVarType
  {
    public VersionCreateProcVar(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }

    public VersionCreateProcVar(TMethod meth)
    {
      super(meth);
    }

    public VersionCreateProcVar()
    {
    }

    public final TElXMLSOAPFault invoke(short AVersion, String ANamespaceURI, String AName)
    {
      TElXMLSOAPFault result = null;
      Object[] args = new Object[3];
      args[0] = AVersion;
      args[1] = ANamespaceURI;
      args[2] = AName;
      result = (TElXMLSOAPFault) invokeObjectFunc(args);
      return result;
    }
  }

  /**
   * Five-argument counterpart of VersionCreateProcVar, used by the element-parented create
   * overload.
   */
  private static final class ElementCreateProcVar extends FpcBaseProcVarType
  {
    public ElementCreateProcVar(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }

    public ElementCreateProcVar(TMethod meth)
    {
      super(meth);
    }

    public ElementCreateProcVar()
    {
    }

    public final TElXMLSOAPFault invoke(TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
    {
      TElXMLSOAPFault result = null;
      Object[] args = new Object[5];
      args[0] = ParentElement;
      args[1] = BeforeChild;
      args[2] = AVersion;
      args[3] = ANamespaceURI;
      args[4] = AName;
      result = (TElXMLSOAPFault) invokeObjectFunc(args);
      return result;
    }
  }
}

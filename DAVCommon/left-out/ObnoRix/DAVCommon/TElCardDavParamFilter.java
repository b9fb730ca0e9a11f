/*
 * Models a CardDAV param-filter: a parameter name plus either an is-not-defined flag or an
 * optional text-match condition. loadFromXML requires the name attribute and then accepts one of
 * three shapes: is-not-defined, text-match, or neither. saveToXML writes the name and the matching
 * child element back. Destroy frees the text-match only when FOwnTextMatch is true, which the
 * Parent constructor sets. The static create reaches create__fpcvirtualclassmethod__ through a
 * proc var.
 */
package ObnoRix.DAVCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElCardDavParamFilter extends ObnoRix.DAVCommon.TElWebDAVFilter {
  /**
   * Optional text condition. It stays null after a load that finds is-not-defined or no
   * text-match.
   */
  protected TElCardDavTextMatchFilter FTextMatch;

  /**
   * When true, Destroy frees FTextMatch. setTextMatch leaves this flag unchanged.
   */
  protected boolean FOwnTextMatch;

  /**
   * When true, saveToXML writes only is-not-defined and ignores FTextMatch.
   */
  protected boolean FIsNotDefined;

  protected boolean isEmpty(){
    boolean result;
    // True when neither shape is set, meaning the filter only tests that the parameter is present.
    result = !FIsNotDefined && FTextMatch == null;
    return result;
  }


  public  TElCardDavParamFilter(TElWebDAVFilter Parent) {
    super(Parent);
    FTextMatch = null;
    FIsNotDefined = false;
    FOwnTextMatch = true;
  }


  public void Destroy(){
    // A text-match not owned by this filter is left alive.
    if (FOwnTextMatch) {
      Object[] os = new Object[]{FTextMatch};
      SBUtils.freeAndNil(os);
      FTextMatch = (TElCardDavTextMatchFilter) os[0];
    }
    super.Destroy();
  }


  /**
   * The name attribute is required. When is-not-defined is found, text-match is not read and the
   * load succeeds. With neither element present, the param-filter only tests that the parameter
   * exists, and it loads.
   */
  public boolean loadFromXML(TElXMLDOMElement Element){
    boolean result;
    TElXMLDOMAttr Attr = null;
    TElXMLDOMElement Child = null;
    result = false;
    // Only the local name is checked, not the namespace of the element itself.
    if (!SBStrUtils.stringEquals(Element.getLocalName(), "param-filter")) {
      return result;
    }
    Attr = Element.getAttributeNode("name");
    if (Attr != null) {
      FName = Attr.getValue();
    } else {
      return result;
    }
    // is-not-defined takes precedence: when both it and text-match are present, the text-match is
    // never read.
    if (SBXMLUtils.findElementByName(Element, "is-not-defined", "urn:ietf:params:xml:ns:carddav") == null) {
      Child = SBXMLUtils.findElementByName(Element, "text-match", "urn:ietf:params:xml:ns:carddav");
      // With no text-match the load succeeds. With one, its own load decides the result below.
      result = Child == null;
      if (Child != null) {
        FTextMatch = new TElCardDavTextMatchFilter(this);
        try {
          result = FTextMatch.loadFromXML(Child);
          // On a failed load the half-built text-match is freed, so FTextMatch does not keep it.
          if (!result) {
            Object[] os = new Object[]{FTextMatch};
            SBUtils.freeAndNil(os);
            FTextMatch = (TElCardDavTextMatchFilter) os[0];
          }
        } catch (Throwable e) {
          // An exception from the text-match load is caught here. result is still false from the
          // check above, so the method reports failure instead of propagating the exception.
          Object[] os = new Object[]{FTextMatch};
          SBUtils.freeAndNil(os);
          FTextMatch = (TElCardDavTextMatchFilter) os[0];
        }
      }
    } else {
      FIsNotDefined = true;
      result = true;
    }
    return result;
  }


  public void saveToXML(TElXMLDOMElement Element){
    TElXMLDOMDocument Doc = null;
    TElXMLDOMElement Elem = null;
    Doc =  Element.getOwnerDocument();
    // The name is always written, because loadFromXML rejects a param-filter without it.
    Element.setAttribute("name", FName);
    if (!FIsNotDefined) {
      if (FTextMatch != null) {
        Elem = Doc.createElementNS("urn:ietf:params:xml:ns:carddav", "text-match");
        // The text-match fills its element before that element is attached.
        FTextMatch.saveToXML(Elem);
        Element.appendChild(Elem);
      }
    } else {
      Element.appendChild(Doc.createElementNS("urn:ietf:params:xml:ns:carddav", "is-not-defined"));
    }
  }




  public TElCardDavTextMatchFilter getTextMatch() {
    TElCardDavTextMatchFilter  result = null;
    result = FTextMatch;
    return result;
  }

  public void setTextMatch(TElCardDavTextMatchFilter value) {
    // Only the reference changes. A previous text-match is not freed here, and ownership still
    // follows FOwnTextMatch.
    FTextMatch = value;
  }


  public  boolean getOwnTextMatch() {
     boolean  result = false;
    result = FOwnTextMatch;
    return result;
  }

  public void setOwnTextMatch(boolean value) {
    FOwnTextMatch = value;
  }


  public  boolean getIsNotDefined() {
     boolean  result = false;
    result = FIsNotDefined;
    return result;
  }

  public void setIsNotDefined(boolean value) {
    FIsNotDefined = value;
  }



  /**
   * Unlike the Parent constructor, this leaves FOwnTextMatch false, so Destroy will not free a
   * text-match set on such an instance.
   */
  public TElCardDavParamFilter() {
  }


  public static TElCardDavParamFilter create(Class<? extends TElCardDavParamFilter> c, TElWebDAVFilter Parent) {
    TElCardDavParamFilter result;
       
    Class[] argTypes = new Class[] {Class.class, TElWebDAVFilter.class};
    // Looks up create__fpcvirtualclassmethod__ by name and argument types starting from c, then
    // invokes it with Parent.
    CreateParamFilterProcVar pv = new CreateParamFilterProcVar(c, "create__fpcvirtualclassmethod__", argTypes);
    result = pv.invoke(Parent);
    return result;
  }


  public static TElCardDavParamFilter create__fpcvirtualclassmethod__(Class<? extends TElCardDavParamFilter> c, TElWebDAVFilter Parent) {
    TElCardDavParamFilter result = null;
    result = new TElCardDavParamFilter(Parent);
    return result;
  }



  static {
    fpc_init_typed_consts_helper();
  }
  public static void fpc_init_typed_consts_helper(){
  }
  private static class CreateParamFilterProcVar extends FpcBaseProcVarType {
    public CreateParamFilterProcVar(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
    }

    public CreateParamFilterProcVar(TMethod meth) {
      super(meth);
    }

    public CreateParamFilterProcVar() {
    }

    public final TElCardDavParamFilter invoke(TElWebDAVFilter Parent) {
      TElCardDavParamFilter result;
      result = (TElCardDavParamFilter)invokeObjectFunc(new Object[]{Parent});
      return result;
    }
  }
}

/*
 * Models a CardDAV filter element, which holds a match mode (anyof or allof) and a list of
 * prop-filter children. loadFromXML checks the element name and reads the test attribute. It then
 * parses each element child into a TElCardDavPropFilter and appends it to FPropFilters. saveToXML
 * writes the mode back and emits one carddav prop-filter element per stored filter. Destroy frees
 * every stored prop-filter and then the list. Instances come from the constructors or from the
 * static create, which reaches create__fpcvirtualclassmethod__ through a proc var.
 */
package ObnoRix.DAVCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElCardDavFilter extends ObnoRix.DAVCommon.TElWebDAVFilter {
  /**
   * Match mode for the prop-filters. It is anyof after construction, and it is the value written
   * as the test attribute on save.
   */
  protected TSBWebDAVFilterTest FTest;

  /**
   * Prop-filters in document order. Destroy frees every entry, so whatever is added here becomes
   * owned by this filter.
   */
  protected ArrayList FPropFilters;

  public final TElCardDavPropFilter getPropFilter(int Index){ 
    TElCardDavPropFilter result;
    // An out-of-range index, negative or at least the count, gives null instead of throwing.
    if (Index < 0 || FPropFilters.getCount() <= Index) {
      result = null;
    } else {
      result = (TElCardDavPropFilter) FPropFilters.getItem(Index);
    }
    return result;
  }


  public final int getPropFilterCount(){ 
    int result;
    result = FPropFilters.getCount();
    return result;
  }


  public TElCardDavFilter() {
    // Creates a filter with no parent but the same defaults as the Parent constructor.
    this((TElWebDAVFilter) null);
  }


  public void Destroy(){ 
    int i = 0;
    // Frees each stored prop-filter before the list itself.
    for (int stop = FPropFilters.getCount() - 1, i_ = i; i_ <= stop; i_++) {
      i = i_;
      ((TElCardDavPropFilter) FPropFilters.getItem(i)).Free();
    }
    // freeAndNil receives the reference inside a one-element array. The field is then reassigned
    // from that array, so it holds whatever the call left there.
    Object[] os = new Object[]{FPropFilters};
    SBUtils.freeAndNil(os);
    FPropFilters = (ArrayList) os[0];
    super.Destroy();
  }


  public boolean loadFromXML(TElXMLDOMElement Element){ 
    boolean result;
    TElXMLDOMNode Child = null;
    TElXMLDOMAttr Attr = null;
    TElCardDavPropFilter Filter = null;
    result = false;
    // Only the local name is checked, not the namespace of the filter element itself. A wrong name
    // returns false with nothing changed.
    if (!SBStrUtils.stringEquals(Element.getLocalName(), "filter")) {
      return result;
    }
    Attr = Element.getAttributeNode("test");
    // A missing test attribute keeps the current mode. Any value other than anyof or allof fails
    // the load.
    if (Attr != null) {
      if (SBStrUtils.stringEquals(Attr.getValue(), "anyof")) {
        FTest = TSBWebDAVFilterTest.wdftAnyOf;
      } else if (SBStrUtils.stringEquals(Attr.getValue(), "allof")) {
        FTest = TSBWebDAVFilterTest.wdftAllOf;
      } else {
        return result;
      }
    }
    Child =  Element.getFirstChild();
    while (Child != null) {
      // Text and other non-element nodes are skipped. Any element that is not a carddav
      // prop-filter ends the load with false.
      if (Child instanceof TElXMLDOMElement) {
        if (!SBStrUtils.stringEquals(Child.getNamespaceURI(), "urn:ietf:params:xml:ns:carddav") ||
          !SBStrUtils.stringEquals(Child.getLocalName(), "prop-filter")) {
          return result;
        }
        Filter = new TElCardDavPropFilter(this);
        // A child that fails to load is freed here. Prop-filters added from earlier siblings stay
        // in the list, and the mode already read stays set. Loading appends to any filters already
        // present rather than replacing them.
        if (!Filter.loadFromXML((TElXMLDOMElement) Child)) {
          SBUtils.freeAndNil(new Object[]{Filter});
          return result;
        }
        FPropFilters.add(Filter);
      }
      Child =  Child.getNextSibling();
    }
    result = true;
    return result;
  }


  public void saveToXML(TElXMLDOMElement Element){
    TElXMLDOMDocument Doc = null;
    TElCardDavPropFilter Filter = null;
    TElXMLDOMElement Elem = null;
    int i = 0;
    // Only the mode whose ordinal is 1 writes test="allof". Any other mode writes no attribute,
    // which a later load reads back as the default anyof.
    if (FTest.fpcOrdinal() == (1)) {
      Element.setAttribute("test", "allof");
    }
    Doc =  Element.getOwnerDocument();
    for (int stop = FPropFilters.getCount() - 1, i_ = i; i_ <= stop; i_++) {
      i = i_;
      // Each child is created in the carddav namespace and attached before the prop-filter fills
      // in its own content.
      Elem = Doc.createElementNS("urn:ietf:params:xml:ns:carddav", "prop-filter");
      Element.appendChild(Elem);
      Filter = (TElCardDavPropFilter) FPropFilters.getItem(i);
      Filter.saveToXML(Elem);
    }
  }


  public final int addPropFilter(TElCardDavPropFilter PropFilter){ 
    int result;
    result = FPropFilters.add(PropFilter);
    return result;
  }


  public final void removePropFilter(int Index){ 
    if (Index < 0 || FPropFilters.getCount() <= Index) {
      return;
    }
    // Only the list entry is dropped; the filter object is not freed here, unlike in Destroy.
    FPropFilters.removeAt(Index);
  }


  public TSBWebDAVFilterTest getTest() {
    TSBWebDAVFilterTest result = TSBWebDAVFilterTest.wdftAnyOf;
    result = FTest;
    return result;
  }




  public void setTest(TSBWebDAVFilterTest value) {
    FTest =  value;
  }


  public  TElCardDavFilter(TElWebDAVFilter Parent) {
    super(Parent);
    FTest = TSBWebDAVFilterTest.wdftAnyOf;
    FPropFilters = new ArrayList();
  }


  public static TElCardDavFilter create(Class<? extends TElCardDavFilter> c, TElWebDAVFilter Parent) {
    TElCardDavFilter result;
       
    Class[] argTypes = new Class[] {Class.class, TElWebDAVFilter.class};
    // Looks up create__fpcvirtualclassmethod__ by name and by the argument types (Class,
    // TElWebDAVFilter), starting from c, then invokes it with Parent instead of calling a
    // constructor directly.
    CreateFilterProcVar pv = new CreateFilterProcVar(c, "create__fpcvirtualclassmethod__", argTypes);
    result = pv.invoke(Parent);
    return result;
  }


  public static TElCardDavFilter create__fpcvirtualclassmethod__(Class<? extends TElCardDavFilter> c, TElWebDAVFilter Parent) {
    TElCardDavFilter result = null;
    result = new TElCardDavFilter(Parent);
    return result;
  }



  static {
    fpc_init_typed_consts_helper();
  }
  public static void fpc_init_typed_consts_helper(){
  }
  private static class CreateFilterProcVar extends FpcBaseProcVarType {
    public CreateFilterProcVar(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
    }

    public CreateFilterProcVar(TMethod meth) {
      super(meth);
    }

    public CreateFilterProcVar() {
    }

    public final TElCardDavFilter invoke(TElWebDAVFilter Parent) {
      TElCardDavFilter result;
      // The proc var returns Object, so its result is cast to the filter type.
      result = (TElCardDavFilter)invokeObjectFunc(new Object[]{Parent});
      return result;
    }
  }
}

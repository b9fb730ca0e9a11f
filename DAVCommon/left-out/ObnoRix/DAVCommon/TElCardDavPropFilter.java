/*
 * Models a CardDAV prop-filter: a property name, a match mode, and either an is-not-defined flag
 * or a list of sub-filters. The sub-filters are text-match and param-filter objects. loadFromXML
 * requires the name, reads the optional test attribute, and then sets the flag or parses each
 * element child into the matching sub-filter type. saveToXML mirrors this. It throws for any
 * stored sub-filter that is neither of the two types it knows how to write. Destroy frees every
 * sub-filter and then the list. The static create reaches create__fpcvirtualclassmethod__ through
 * a proc var.
 */
package ObnoRix.DAVCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElCardDavPropFilter extends ObnoRix.DAVCommon.TElWebDAVFilter {
  /**
   * Match mode applied across the sub-filters. It is anyof after the Parent constructor.
   */
  protected TSBWebDAVFilterTest FTest;

  /**
   * Sub-filters in document order. Destroy frees them all, and removeSubFilter frees the one it
   * drops.
   */
  protected ArrayList FSubFilters;

  /**
   * When true, the sub-filters are neither loaded nor saved, and only is-not-defined is written.
   */
  protected boolean FIsNotDefined;

  /**
   * Returns null for an out-of-range index. getSubFilterItem is the public way to reach it.
   */
  protected final TElWebDAVFilter getSubFilter(int Index){ 
    TElWebDAVFilter result;
    if (Index < 0 || FSubFilters.getCount() <= Index) {
      result = null;
    } else {
      result = (TElWebDAVFilter) FSubFilters.getItem(Index);
    }
    return result;
  }


  public final int getSubFilterCount(){ 
    int result;
    result = FSubFilters.getCount();
    return result;
  }


  public  TElCardDavPropFilter(TElWebDAVFilter Parent) {
    super(Parent);
    FTest = TSBWebDAVFilterTest.wdftAnyOf;
    FSubFilters = new ArrayList();
    FIsNotDefined = false;
  }


  public void Destroy(){
    int i = 0;
    // Frees each sub-filter before the list itself.
    for (int stop = FSubFilters.getCount() - 1, i_ = i; i_ <= stop; i_++) {
      i = i_;
      ((TElWebDAVFilter) FSubFilters.getItem(i)).Free();
    }
    // The field is reassigned from the array, so it holds whatever freeAndNil left in it.
    Object[] os = new Object[]{FSubFilters};
    SBUtils.freeAndNil(os);
    FSubFilters = (ArrayList) os[0];
    super.Destroy();
  }


  public boolean loadFromXML(TElXMLDOMElement Element){
    boolean result;
    TElXMLDOMNode Child = null;
    TElXMLDOMAttr Attr = null;
    TElWebDAVFilter Filter = null;
    result = false;
    // Only the local name is checked here, not the element's own namespace.
    if (!SBStrUtils.stringEquals(Element.getLocalName(), "prop-filter")) {
      return result;
    }
    // A prop-filter without a name attribute fails the load.
    Attr = Element.getAttributeNode("name");
    if (Attr != null) {
      FName = Attr.getValue();
    } else {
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
    // When is-not-defined is present, the children are not parsed at all, so no sub-filters are
    // loaded.
    if (SBXMLUtils.findElementByName(Element, "is-not-defined", "urn:ietf:params:xml:ns:carddav") == null) {
      Child =  Element.getFirstChild();
      while (Child != null) {
        // Non-element nodes are skipped. Every element child must be in the carddav namespace and
        // must be text-match or param-filter, otherwise the load fails.
        if ((Child instanceof TElXMLDOMElement)) {
          if (!SBStrUtils.stringEquals(Child.getNamespaceURI(), "urn:ietf:params:xml:ns:carddav")) {
            return result;
          }
          if (SBStrUtils.stringEquals(Child.getLocalName(), "text-match")) {
            // text-match children are loaded as TElWebDAVTextMatchFilter, and saveToXML looks for
            // that same type.
            Filter = new TElWebDAVTextMatchFilter(this);
          } else if (SBStrUtils.stringEquals(Child.getLocalName(), "param-filter")) {
            Filter = new TElCardDavParamFilter(this);
          } else {
            return result;
          }
          // The failing sub-filter is freed. Sub-filters loaded from earlier siblings remain in
          // the list.
          if (!Filter.loadFromXML((TElXMLDOMElement) Child)) {
            SBUtils.freeAndNil(new Object[]{Filter});
            return result;
          }
          FSubFilters.add(Filter);
        }
        Child =  Child.getNextSibling();
      }
    } else {
      FIsNotDefined = true;
    }
    result = true;
    return result;
  }


  public void saveToXML(TElXMLDOMElement Element){
    TElXMLDOMDocument Doc = null;
    TElWebDAVFilter Filter = null;
    TElXMLDOMElement Elem = null;
    int i = 0;
    Element.setAttribute("name", FName);
    // Only the mode whose ordinal is 1 writes test="allof". Otherwise the attribute is omitted and
    // reads back as anyof.
    if (FTest.fpcOrdinal() == (1)) {
      Element.setAttribute("test", "allof");
    }
    if (!FIsNotDefined) {
      for (int stop = FSubFilters.getCount() - 1, i_ = i; i_ <= stop; i_++) {
        i = i_;
        Doc =  Element.getOwnerDocument();
        // The element name is chosen from the runtime type, so each sub-filter saves under the tag
        // that loadFromXML maps back to the same type.
        if ((FSubFilters.getItem(i) instanceof TElWebDAVTextMatchFilter)) {
          Elem = Doc.createElementNS("urn:ietf:params:xml:ns:carddav", "text-match");
        } else if ((FSubFilters.getItem(i) instanceof TElCardDavParamFilter)) {
          Elem = Doc.createElementNS("urn:ietf:params:xml:ns:carddav", "param-filter");
        } else {
          // rethrow lets this checked Exception escape from a method that declares none.
          throw rethrow(new Exception("Internal error"));
        }
        // The element is attached before the sub-filter fills in its content.
        Element.appendChild(Elem);
        Filter = (TElWebDAVFilter) FSubFilters.getItem(i);
        Filter.saveToXML(Elem);
      }
    } else {
      Doc =  Element.getOwnerDocument();
      Element.appendChild(Doc.createElementNS("urn:ietf:params:xml:ns:carddav", "is-not-defined"));
    }
  }


  public final int addSubFilter(TElWebDAVFilter Filter){ 
    int result;
    // Any TElWebDAVFilter is accepted here. Types other than text-match and param-filter make
    // saveToXML throw.
    result = FSubFilters.add(Filter);
    return result;
  }


  /**
   * Out-of-range indexes are ignored. The removed filter is owned by the list, so it is freed.
   */
  public final void removeSubFilter(int Index){ 
    if (Index < 0 || FSubFilters.getCount() <= Index) {
      return;
    }
    ((TElWebDAVFilter) FSubFilters.getItem(Index)).Free();
    // The object is freed before its slot is removed, and later entries shift down by one index.
    FSubFilters.removeAt(Index);
  }


  public TSBWebDAVFilterTest getTest() {
    TSBWebDAVFilterTest result = TSBWebDAVFilterTest.wdftAnyOf;
    result = FTest;
    return result;
  }




  public void setTest(TSBWebDAVFilterTest value) {
    FTest =  value;
  }


  public  boolean getIsNotDefined() {
     boolean  result = false;
    result = FIsNotDefined;
    return result;
  }

  public void setIsNotDefined(boolean value) {
    // Setting this to true hides the sub-filters on save but keeps them in the list. Destroy still
    // frees them.
    FIsNotDefined = value;
  }


  public final TElWebDAVFilter getSubFilterItem(int Index){ 
    TElWebDAVFilter result = null;
    result = getSubFilter(Index);
    return result;
  }


  public  TElCardDavPropFilter() {
    // Leaves FSubFilters and FTest unset. Only the Parent constructor creates the list and sets
    // the default mode.
    super();
  }


  public static TElCardDavPropFilter create(Class<? extends TElCardDavPropFilter> c, TElWebDAVFilter Parent) {
    TElCardDavPropFilter result;
       
    Class[] argTypes = new Class[] {Class.class, TElWebDAVFilter.class};
    // Looks up create__fpcvirtualclassmethod__ by name and argument types starting from c, then
    // invokes it with Parent.
    CreatePropFilterProcVar pv = new CreatePropFilterProcVar(c, "create__fpcvirtualclassmethod__", argTypes);
    result = pv.invoke(Parent);
    return result;
  }


  public static TElCardDavPropFilter create__fpcvirtualclassmethod__(Class<? extends TElCardDavPropFilter> c, TElWebDAVFilter Parent) {
    TElCardDavPropFilter result = null;
    result = new TElCardDavPropFilter(Parent);
    return result;
  }



  static {
    fpc_init_typed_consts_helper();
  }
  public static void fpc_init_typed_consts_helper(){
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static class CreatePropFilterProcVar extends FpcBaseProcVarType {
    public CreatePropFilterProcVar(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
    }

    public CreatePropFilterProcVar(TMethod meth) {
      super(meth);
    }

    public CreatePropFilterProcVar() {
    }

    public final TElCardDavPropFilter invoke(TElWebDAVFilter Parent) {
      TElCardDavPropFilter result;
      // The proc var returns Object, so the result is cast to the prop-filter type.
      result = (TElCardDavPropFilter)invokeObjectFunc(new Object[]{Parent});
      return result;
    }
  }
}

/*
 * Represents a CardDAV prop-filter: a named property test that holds either an is-not-defined flag
 * or a list of text-match and param-filter sub-filters combined by an anyof/allof test.
 * loadFromXML reads the name and test attributes. It then either sets FIsNotDefined or builds one
 * sub-filter per carddav child element, choosing the class by local name. saveToXML maps each
 * sub-filter back to an element by its runtime class. FSubFilters owns its entries:
 * removeSubFilter and Destroy both free them.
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

public class TElCardDavPropFilter extends TElWebDAVFilter
{
    protected TSBWebDAVFilterTest FTest;

    /**
     * Loading fills it only with TElWebDAVTextMatchFilter and TElCardDavParamFilter entries;
     * saveToXML throws for any other class added through addSubFilter.
     */
    protected ArrayList FSubFilters; // of TElWebDAVFilter

    /**
     * When true, sub-filters are neither loaded nor saved.
     */
    protected boolean FIsNotDefined;




/**
 * Returns null for indices outside 0..count-1; e.g. with no sub-filters, index 0 gives null.
 */
protected final TElWebDAVFilter getSubFilter(int Index) {
    TElWebDAVFilter result = null;
    if (Index < 0 || FSubFilters.getCount() <= Index) {
        result = null;
    } else {
        result = (TElWebDAVFilter) FSubFilters.getItem(Index);
    }
    return result;
}

public final int getSubFilterCount() {
    int result = 0;
    result = FSubFilters.getCount();
    return result;
}

public TElCardDavPropFilter( TElWebDAVFilter Parent ) {
        super( Parent );
    FTest = TSBWebDAVFilterTest.wdftAnyOf;
    FSubFilters = new ArrayList();
    FIsNotDefined = false;
}

public void Destroy() {
        int I = 0;

        // Frees every sub-filter, then the list, then runs the base destructor.
        for (int stop = FSubFilters.getCount() - 1, Idx = 0; Idx <= stop; Idx++) {
            I = Idx;
            ((TElWebDAVFilter)FSubFilters.getItem(I)).Free();
        }

        Object[] ref = new Object[] { FSubFilters };
        SBUtils.freeAndNil(ref);
        FSubFilters = (ArrayList) ref[0];

        super.Destroy();
    }

public boolean loadFromXML(TElXMLDOMElement Element ) {
        boolean result = false;
        TElXMLDOMAttr Attr;
        TElXMLDOMNode Child;
        TElWebDAVFilter Filter;

    result = false;
    // Only the local name is compared; the element's namespace is not checked here.
    if( !SBStrUtils.stringEquals( Element.getLocalName(), "prop-filter" ))
        return result;

    // The name attribute is required: without it the load fails before the test attribute is read.
    Attr = Element.getAttributeNode( "name" );
    if (Attr != null) {
        FName = Attr.getValue();
    } else {
        return result;
    }

    Attr = Element.getAttributeNode( "test" );
    // No test attribute leaves FTest unchanged; an unknown value fails the load.
    if (Attr != null)
        if (SBStrUtils.stringEquals(Attr.getValue(), "anyof")) {
            FTest = TSBWebDAVFilterTest.wdftAnyOf;
        } else if (SBStrUtils.stringEquals(Attr.getValue(), "allof")) {
            FTest = TSBWebDAVFilterTest.wdftAllOf;
        } else {
            return result;
        }

    // If an is-not-defined element is found, child elements are not parsed at all and the flag
    // alone describes the filter.
    if (SBXMLUtils.findElementByName(Element, "is-not-defined", "urn:ietf:params:xml:ns:carddav") == null) {
        Child = Element.getFirstChild();
        while( Child != null )
        {
            if( Child instanceof TElXMLDOMElement )
            {
                // Any element outside the carddav namespace, or with a local name other than
                // text-match or param-filter, fails the whole load; text and comment nodes are
                // skipped.
                if( !SBStrUtils.stringEquals(Child.getNamespaceURI(), "urn:ietf:params:xml:ns:carddav") ) {
                    return result;
                } else if( SBStrUtils.stringEquals(Child.getLocalName(), "text-match") ) {
                    // text-match becomes a TElWebDAVTextMatchFilter, which is the class saveToXML
                    // checks for when writing text-match elements.
                    Filter = new TElWebDAVTextMatchFilter( this );
                } else if (SBStrUtils.stringEquals(Child.getLocalName(), "param-filter")) {
                    Filter = new TElCardDavParamFilter( this );
                } else {
                    return result;
                }

                // A sub-filter that fails is freed because it is not yet in the list; sub-filters
                // added before it remain.
                if ( !Filter.loadFromXML((TElXMLDOMElement) Child) ) {
                    Object[] ref = new Object[] { Filter };
                    SBUtils.freeAndNil(ref);
                    Filter = (TElWebDAVFilter) ref[0];
                    return result;
                }
                FSubFilters.add(Filter);
            }
            Child = Child.getNextSibling();
        }
    } else {
        FIsNotDefined = true;
    }

    result = true;

    return result;
}

 public void saveToXML( TElXMLDOMElement Element ) {
        TElXMLDOMDocument Doc;
        TElWebDAVFilter Filter;
        TElXMLDOMElement Elem;
        int I = 0;
    try {

        Element.setAttribute( "name", FName );

        // Ordinal 1 is written as test=allof; otherwise no test attribute is written.
        if( FTest.fpcOrdinal() == 1) {
            Element.setAttribute( "test", "allof" );
        }

        if(!FIsNotDefined) {
            for (int stop = FSubFilters.getCount() - 1, Idx = 0; Idx <= stop; Idx++) {
                I = Idx;
                Doc = Element.getOwnerDocument();
                // The element name follows the entry's runtime class, not anything stored in the
                // entry.
                if(FSubFilters.getItem(I) instanceof TElWebDAVTextMatchFilter) {
                    Elem = Doc.createElementNS( "urn:ietf:params:xml:ns:carddav", "text-match" );
                } else if(FSubFilters.getItem(I) instanceof TElCardDavParamFilter) {
                    Elem = Doc.createElementNS( "urn:ietf:params:xml:ns:carddav", "param-filter" );
                } else {
                    // An entry of any other class aborts saving; elements already appended for
                    // earlier entries stay in Element.
                    throw new Exception( "Internal error" );
                }
                Element.appendChild( Elem );
                Filter = (TElWebDAVFilter) FSubFilters.getItem(I);
                Filter.saveToXML( Elem );
            }
        } else {
            Doc = Element.getOwnerDocument();
            Element.appendChild(Doc.createElementNS( "urn:ietf:params:xml:ns:carddav", "is-not-defined" ));
        }
    } catch (Throwable e) {
        // Passes the checked Exception on unchanged, since saveToXML declares no checked
        // exceptions.
        throw sneakyThrow(e);
    }
 }

public final int addSubFilter(TElWebDAVFilter Filter) {
    int result = 0;
    result = FSubFilters.add(Filter);
    return result;
}

public final void removeSubFilter (int Index) {
    if (Index < 0 || FSubFilters.getCount() <= Index) {
        return;
    }
    ((TElWebDAVFilter)FSubFilters.getItem(Index)).Free();
    FSubFilters.removeAt(Index);
}

public TSBWebDAVFilterTest getTest() {
    TSBWebDAVFilterTest result = TSBWebDAVFilterTest.wdftAnyOf;
    result = FTest;
    return result;
}
public  void setTest( TSBWebDAVFilterTest value) {
    FTest = value;

}

public boolean getIsNotDefined() {
    boolean result = false;
    result = FIsNotDefined;
    return result;
}
public  void setIsNotDefined( boolean value) {
    FIsNotDefined = value;
}

  public final TElWebDAVFilter getSubFilterItem(int Index){ 
    TElWebDAVFilter result = null;
    // Public wrapper for the protected indexed getter, with the same null result for bad indices.
    result = getSubFilter(Index);
    return result;
  }

public TElCardDavPropFilter () {
    // Unlike the Parent constructor, this does not create FSubFilters or set FTest.
    super();
}



    private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType {
        public VirtualClassMethodProcVar(Object inst, String methodName, Class<?>[] argClasses) {
            super(inst, methodName, argClasses);
        }

        public VirtualClassMethodProcVar(TMethod meth) {
            super(meth);
        }

        public VirtualClassMethodProcVar() { super(); }

        public final TElCardDavPropFilter invoke(TElWebDAVFilter Parent) {
            TElCardDavPropFilter result = null;
            result = (TElCardDavPropFilter)invokeObjectFunc(new Object[] { Parent });
            return result;
        }
    }

    public static TElCardDavPropFilter create__fpcvirtualclassmethod__(Class cls, TElWebDAVFilter Parent) {
        TElCardDavPropFilter result = null;
        // cls is unused; this always builds a TElCardDavPropFilter.
        result = new TElCardDavPropFilter( Parent );
        return result;
    }

    public static TElCardDavPropFilter create(Class cls, TElWebDAVFilter Parent) {
        VirtualClassMethodProcVar _xproc = new VirtualClassMethodProcVar();
        TElCardDavPropFilter result = null;
        // Binds a procedure variable to create__fpcvirtualclassmethod__ on cls by name, copies it
        // into _xproc, and calls it with Parent.
        new VirtualClassMethodProcVar(cls, "create__fpcvirtualclassmethod__", new Class[] { Class.class, TElWebDAVFilter.class } ).fpcDeepCopy(_xproc);
        result = _xproc.invoke(Parent);
        return result;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to the type parameter lets a checked Throwable leave a method with no
        // throws clause. The RuntimeException return type is never actually produced; it only lets
        // callers write throw sneakyThrow(e).
        throw (T) thrown;
    }


}

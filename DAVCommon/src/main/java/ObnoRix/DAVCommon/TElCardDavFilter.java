/*
 * Holds the top-level CardDAV filter: an ordered list of prop-filter children plus an anyof/allof
 * test, read from and written to XML DOM elements. loadFromXML checks the element, sets FTest from
 * the test attribute, then builds one TElCardDavPropFilter per element child and appends it to
 * FPropFilters. saveToXML reverses this, creating one carddav prop-filter element per list entry
 * in list order. The list owns its entries: Destroy frees each one, then the list, then calls the
 * base destructor. The static create routes construction through the Free Pascal runtime's
 * procedure-variable support by method name.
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

/**
 * CardDAV filter: a list of prop-filter elements combined according to the
 * "test" attribute (anyof or allof).
 */
public class TElCardDavFilter extends TElWebDAVFilter
{
    /**
     * Starts as wdftAnyOf from the Parent constructor; only an allof value is ever written back
     * out.
     */
    protected TSBWebDAVFilterTest FTest;

    /**
     * Entries are freed by Destroy, so each filter added here belongs to this object from then on.
     */
    protected ArrayList FPropFilters; //Filters

    public final TElCardDavPropFilter getPropFilter(int Index)
    {
        TElCardDavPropFilter result = null;
    // Indices that are negative or not below the count give null rather than an exception; e.g.
    // with 2 filters, index 2 returns null.
    if (Index < 0 || FPropFilters.getCount() <= Index) {
        result = null;
    } else {
        result = (TElCardDavPropFilter) FPropFilters.getItem(Index);
    }

        return result;
    }

    public final int getPropFilterCount() {
        int result = 0;
    result = FPropFilters.getCount();
        return result;
    }


public TElCardDavFilter () {
        // Delegates with a null parent, so the fields get their defaults from the Parent
        // constructor.
        this( (TElWebDAVFilter) null );
}


    public void Destroy() {
        int I = 0;

        // Each child is freed before the list itself so that no prop filter outlives its owner.
        for (int stop = FPropFilters.getCount() - 1, Idx = 0; Idx <= stop; Idx++) {
            I = Idx;
            ((TElCardDavPropFilter)FPropFilters.getItem(I)).Free();
        }

        // freeAndNil takes a one-element array so it can clear the reference; the cleared value is
        // copied back into the field.
        Object[] ref = new Object[] { FPropFilters };
        SBUtils.freeAndNil(ref);
        FPropFilters = (ArrayList) ref[0];

        super.Destroy();
    }

    public boolean loadFromXML( TElXMLDOMElement Element ) {
        boolean result = false;
        TElXMLDOMAttr Attr;
        TElXMLDOMNode Child;
        TElCardDavPropFilter Filter;

    result = false;
    // Only the local name is compared here; the filter element's namespace is not checked.
    if (!SBStrUtils.stringEquals(Element.getLocalName(), "filter")) {
        return result;
    }

        Attr = Element.getAttributeNode( "test" );
        // A missing test attribute keeps the current FTest; any value other than anyof or allof
        // fails the load.
        if (Attr != null) {
            if (SBStrUtils.stringEquals(Attr.getValue(), "anyof")){
                FTest = TSBWebDAVFilterTest.wdftAnyOf;
            } else if (SBStrUtils.stringEquals(Attr.getValue(), "allof")){
                FTest = TSBWebDAVFilterTest.wdftAllOf;
            } else {
                return result;
            }
        }

        Child = Element.getFirstChild();
        while (Child != null) {
            // Non-element children such as whitespace text or comments are skipped; every element
            // child must be a carddav prop-filter or the whole load returns false.
            if(Child instanceof TElXMLDOMElement) {
                if (!SBStrUtils.stringEquals(Child.getNamespaceURI(), "urn:ietf:params:xml:ns:carddav")||
                        !SBStrUtils.stringEquals(Child.getLocalName(), "prop-filter")) {
                    return result;
                }

                Filter = new TElCardDavPropFilter( this );
                // A child that fails to parse is freed here because it was never added to the
                // list; filters added for earlier siblings stay in FPropFilters.
                if (!Filter.loadFromXML((TElXMLDOMElement) Child)) {
                    Object[] ref = new Object[] { Filter };
                    SBUtils.freeAndNil(ref);
                    Filter = (TElCardDavPropFilter) ref[0];
                    return result;
                }

                FPropFilters.add(Filter);
            }

            Child = Child.getNextSibling();
        }

        result = true;

        return result;
    }
public void saveToXML( TElXMLDOMElement Element ) {
        TElXMLDOMDocument Doc;
        TElCardDavPropFilter Filter;
        TElXMLDOMElement Elem;
        int I = 0;

    // Ordinal 1 is written as test=allof; any other value leaves the attribute off, and a freshly
    // constructed filter loading that output keeps wdftAnyOf.
    if (FTest.fpcOrdinal() == 1) {
        Element.setAttribute( "test", "allof" );
    }

        Doc = Element.getOwnerDocument();
        for (int stop = FPropFilters.getCount() - 1, Idx = 0; Idx <= stop; Idx++) {
            I = Idx;
            // Each entry gets a new carddav prop-filter element appended before the filter fills
            // it, so output order matches list order.
            Elem = Doc.createElementNS( "urn:ietf:params:xml:ns:carddav", "prop-filter" );
            Element.appendChild( Elem );
            Filter = (TElCardDavPropFilter) FPropFilters.getItem(I);
            Filter.saveToXML( Elem );
        }
    }

public final int addPropFilter( TElCardDavPropFilter PropFilter) {
    int result = 0;
    result = FPropFilters.add(PropFilter);
    return result;
}

public final void removePropFilter(int Index) {
    // Invalid indices are ignored without error. Only the list entry is removed; Free is not
    // called on the filter.
    if (Index < 0 || FPropFilters.getCount() <= Index) {
        return;
    }
    FPropFilters.removeAt(Index);
}

public TSBWebDAVFilterTest getTest() {
    TSBWebDAVFilterTest result = TSBWebDAVFilterTest.wdftAnyOf;
    result = FTest;
    return result;
}
public  void setTest( TSBWebDAVFilterTest value) {
    FTest = value;

}

/**
 * Parent - Parent filter entity
 */
public TElCardDavFilter ( TElWebDAVFilter Parent ) {
        super( Parent );
    FTest = TSBWebDAVFilterTest.wdftAnyOf;
    FPropFilters = new ArrayList();
}



    private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType {
        public VirtualClassMethodProcVar(Object inst, String methodName, Class<?>[] argClasses) {
            super(inst, methodName, argClasses);
        }

        public VirtualClassMethodProcVar(TMethod meth) {
            super(meth);
        }

        public VirtualClassMethodProcVar() { super(); }

        public final TElCardDavFilter invoke(TElWebDAVFilter Parent) {
            TElCardDavFilter result = null;
            result = (TElCardDavFilter)invokeObjectFunc(new Object[] { Parent });
            return result;
        }
    }

    /**
     * The cls argument is not used; this always builds a TElCardDavFilter.
     */
    public static TElCardDavFilter create__fpcvirtualclassmethod__(Class cls, TElWebDAVFilter Parent) {
        TElCardDavFilter result = null;
        result = new TElCardDavFilter( Parent );
        return result;
    }

    public static TElCardDavFilter create(Class cls, TElWebDAVFilter Parent) {
        VirtualClassMethodProcVar _xproc = new VirtualClassMethodProcVar();
        TElCardDavFilter result = null;
        // Binds a procedure variable to the method named create__fpcvirtualclassmethod__ on cls,
        // copies it into _xproc, and invokes it with Parent.
        new VirtualClassMethodProcVar(cls, "create__fpcvirtualclassmethod__", new Class[] { Class.class, TElWebDAVFilter.class } ).fpcDeepCopy(_xproc);
        result = _xproc.invoke(Parent);
        return result;
    }


}

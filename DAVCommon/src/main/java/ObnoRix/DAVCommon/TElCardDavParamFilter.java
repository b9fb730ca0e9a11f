/*
 * Represents a CardDAV param-filter: a named parameter test that either requires the parameter to
 * be absent (is-not-defined) or matches its text through an optional TElCardDavTextMatchFilter.
 * loadFromXML fills FName, then either FIsNotDefined or FTextMatch; saveToXML writes them back in
 * the same shape. FOwnTextMatch decides whether Destroy frees the text-match object. A caller that
 * hands in a shared matcher through setTextMatch can therefore turn ownership off.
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

/**
 * CardDAV parameter filter
 */
public class TElCardDavParamFilter extends TElWebDAVFilter
{
    /**
     * When true, saveToXML writes only is-not-defined and ignores any FTextMatch.
     */
    protected boolean FIsNotDefined;

    protected TElCardDavTextMatchFilter FTextMatch;

    /**
     * Defaults to true in the Parent constructor; setTextMatch does not change it.
     */
    protected boolean FOwnTextMatch;




protected boolean isEmpty() {
        boolean result = false;
        // True only when the filter tests nothing beyond the name: no is-not-defined flag and no
        // text match.
        result = !FIsNotDefined && FTextMatch == null;
        return result;
    }

public TElCardDavParamFilter (TElWebDAVFilter Parent) {
        super( Parent );
    FTextMatch = null;
    FIsNotDefined = false;
    FOwnTextMatch = true;
}

public void Destroy() {
    if( FOwnTextMatch ) {
        Object[] ref = new Object[] { FTextMatch };
        SBUtils.freeAndNil(ref);
        FTextMatch = (TElCardDavTextMatchFilter) ref[0];
    }
      super.Destroy();
    }

public boolean loadFromXML(TElXMLDOMElement Element ) {
        boolean result = false;
        TElXMLDOMAttr Attr;
        TElXMLDOMElement Child;

    result = false;
    if( !SBStrUtils.stringEquals( Element.getLocalName(), "param-filter" ))
        return result;
    // The name attribute is required; without it the load fails before any child is examined.
    Attr = Element.getAttributeNode( "name" );
    if (Attr != null) {
        FName = Attr.getValue();
    } else {
        return result;
    }

    // is-not-defined takes priority: when findElementByName finds it, no text-match element is
    // looked at.
    if ( SBXMLUtils.findElementByName(Element, "is-not-defined", "urn:ietf:params:xml:ns:carddav") == null ) {
        Child = SBXMLUtils.findElementByName (Element, "text-match", "urn:ietf:params:xml:ns:carddav");
        // With neither is-not-defined nor text-match, the param-filter only tests that the
        // parameter exists, and it loads.
        result = Child == null;
        if(Child != null) {
            FTextMatch = new TElCardDavTextMatchFilter( this );
            try {
                // On a false return the half-filled matcher is freed, so FTextMatch is null again.
                result = FTextMatch.loadFromXML( Child );
                if (!result){
                    Object[] ref = new Object[] { FTextMatch };
                    SBUtils.freeAndNil(ref);
                    FTextMatch = (TElCardDavTextMatchFilter) ref[0];
                }
            } catch (Throwable E) {
                Object[] ref = new Object[] { FTextMatch };
                SBUtils.freeAndNil(ref);
                FTextMatch = (TElCardDavTextMatchFilter) ref[0];
                return result;
            }
        }
    } else {
        FIsNotDefined = true;
        result = true;
    }
    return result;
}

public void saveToXML( TElXMLDOMElement Element ) {
        TElXMLDOMDocument Doc;
        TElXMLDOMElement Elem;

        Doc = Element.getOwnerDocument();

        // The name attribute is written first, before any child element.
        Element.setAttribute( "name", FName );

        if(!FIsNotDefined) {
            if(FTextMatch != null) {
                Elem = Doc.createElementNS( "urn:ietf:params:xml:ns:carddav", "text-match" );
                // The text-match element is filled before it is appended to Element.
                FTextMatch.saveToXML( Elem );
                Element.appendChild( Elem );
            }
        } else {
            Element.appendChild(Doc.createElementNS( "urn:ietf:params:xml:ns:carddav", "is-not-defined" ));
        }
}

public TElCardDavTextMatchFilter getTextMatch() {
    TElCardDavTextMatchFilter result = null;
    result = FTextMatch;
    return result;
}
public  void setTextMatch( TElCardDavTextMatchFilter value) {
    FTextMatch = value;

}

public boolean getOwnTextMatch() {
    boolean result = false;
    result = FOwnTextMatch;
    return result;
}
public  void setOwnTextMatch( boolean value) {
    FOwnTextMatch = value;

}

public boolean getIsNotDefined() {
    boolean result = false;
    result = FIsNotDefined;
    return result;
}
public  void setIsNotDefined( boolean value) {
    FIsNotDefined = value;
}

/**
 * Leaves the fields at Java defaults, so FOwnTextMatch is false here, unlike in the Parent
 * constructor.
 */
public TElCardDavParamFilter () {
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

        public final TElCardDavParamFilter invoke(TElWebDAVFilter Parent) {
            TElCardDavParamFilter result = null;
            result = (TElCardDavParamFilter)invokeObjectFunc(new Object[] { Parent });
            return result;
        }
    }

    /**
     * cls is unused; the result is always a TElCardDavParamFilter.
     */
    public static TElCardDavParamFilter create__fpcvirtualclassmethod__(Class cls, TElWebDAVFilter Parent) {
        TElCardDavParamFilter result = null;
        result = new TElCardDavParamFilter( Parent );
        return result;
    }

    public static TElCardDavParamFilter create(Class cls, TElWebDAVFilter Parent) {
        VirtualClassMethodProcVar _xproc = new VirtualClassMethodProcVar();
        TElCardDavParamFilter result = null;
        // Binds a procedure variable to create__fpcvirtualclassmethod__ on cls by name, copies it
        // into _xproc, and calls it with Parent.
        new VirtualClassMethodProcVar(cls, "create__fpcvirtualclassmethod__", new Class[] { Class.class, TElWebDAVFilter.class } ).fpcDeepCopy(_xproc);
        result = _xproc.invoke(Parent);
        return result;
    }


}

/*
 * Reads a CalDAV prop-filter element into a filter object. The object holds the element's name, an
 * is-not-defined flag, at most one time-range or text-match condition, and a list of param-filter
 * sub-filters. `loadFromXML` fills these fields. The getters expose them, `isEmpty` reports
 * whether any condition was set, and `Destroy` frees everything the load created. `create` builds
 * instances by binding a factory method named `create__fpcvirtualclassmethod__` on the requested
 * class and invoking it with the parent.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.DAVCommon.TElWebDAVFilter;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElCalDavPropFilter extends TElWebDAVFilter {

   ArrayList FSubFilters;
   boolean FIsNotDefined;
   TElWebDAVTimeRange FTimeRange;
   TElCalDavTextMatchFilter FTextMatch;

   protected boolean isEmpty() {
      boolean result = false;
      // Example: a prop-filter with only a name attribute leaves all four terms false, so the
      // negation on the next line makes `isEmpty` return true.
      result = FIsNotDefined || (FSubFilters.getCount() != 0) || (FTimeRange != null) || (FTextMatch != null);
      result = !result;
      return result;
   }

   public TElCalDavPropFilter(TElWebDAVFilter Parent) {
      super(Parent);

      FSubFilters = new ArrayList();
      FIsNotDefined = false;

   }

   public void Destroy() {
      int i;
      // This filter owns the sub-filters in the list, so each one is freed before the list itself.
      for (i = 0; i <= FSubFilters.getCount() - 1; i++)
         ((TElWebDAVFilter) (FSubFilters.getItem(i))).Free();
      if (FTimeRange != null) {
         // `freeAndNil` works on an array slot, so the field is read back from that slot and takes
         // whatever value the call leaves there.
         Object[] timeRangeRef = new Object[] {FTimeRange};
         SBUtils.freeAndNil(timeRangeRef);
         FTimeRange = (TElWebDAVTimeRange)timeRangeRef[0];
      }
      if (FTextMatch != null) {
         Object[] textMatchRef = new Object[] {FTextMatch};
         SBUtils.freeAndNil(textMatchRef);
         FTextMatch = (TElCalDavTextMatchFilter)textMatchRef[0];
      }
      Object[] subFiltersRef = new Object[] {FSubFilters};
      SBUtils.freeAndNil(subFiltersRef);
      FSubFilters = (ArrayList)subFiltersRef[0];
      super.Destroy();
   }

   public boolean loadFromXML(TElXMLDOMElement Element) {
      boolean result = false;
      TElXMLDOMAttr Attr = null;
      TElXMLDOMNode Child = null;
      TElCalDavParamFilter Filter = null;
      result = false;
      // Any element other than prop-filter in the CalDAV namespace returns false and leaves every
      // field unchanged.
      if (SBStrUtils.stringEquals(((TElXMLDOMNode) Element).getLocalName(), "prop-filter") && SBStrUtils.stringEquals(((TElXMLDOMNode) Element).getNamespaceURI(), "urn:ietf:params:xml:ns:caldav")) {
         // Without a name attribute the load fails and `FName` is not touched.
         Attr = Element.getAttributeNode("name");
         if (Attr != null) {
            super.FName = Attr.getValue();
            // When is-not-defined is present, no other child is read: the flag is set and the load
            // succeeds.
            if (SBXMLUtils.findChildElement((TElXMLDOMElement)Element, "is-not-defined", "urn:ietf:params:xml:ns:caldav", "") == null) {
               // Time-range is checked first, so when both time-range and text-match are present
               // only the time-range is loaded.
               Child = SBXMLUtils.findChildElement((TElXMLDOMElement)Element, "time-range", "urn:ietf:params:xml:ns:caldav", "");
               if (Child == null) {
                  Child = SBXMLUtils.findChildElement((TElXMLDOMElement)Element, "text-match", "urn:ietf:params:xml:ns:caldav", "");
                  if (Child != null) {
                     // `FTextMatch` is assigned before its load runs, so a failed text-match load
                     // returns false with the field already set.
                     FTextMatch = new TElCalDavTextMatchFilter(this);
                     if (!FTextMatch.loadFromXML((TElXMLDOMElement)Child)) {
                        return result;
                     }
                  }
               }
               else {
                  FTimeRange = new TElWebDAVTimeRange();
                  if (!FTimeRange.loadFromXML((TElXMLDOMElement)Child)) {
                     return result;
                  }
               }
               // This walks the direct children in document order; text and other non-element
               // nodes fail the instanceof test and are passed over.
               Child = ((TElXMLDOMNode) Element).getFirstChild();
               while (Child != null) {
                  // The time-range or text-match read above is skipped; any other element but a
                  // CalDAV param-filter fails the load.
                  if ((Child instanceof TElXMLDOMElement) && !SBStrUtils.stringEquals(Child.getLocalName(), "time-range") && !SBStrUtils.stringEquals(Child.getLocalName(), "text-match")) {
                     if (!SBStrUtils.stringEquals(Child.getNamespaceURI(), "urn:ietf:params:xml:ns:caldav") || !SBStrUtils.stringEquals(Child.getLocalName(), "param-filter")) {
                        return result;
                     }
                     // Each param-filter gets this filter as its parent and is added only after
                     // its own load succeeds; a failure returns false with the earlier sub-filters
                     // still in the list.
                     Filter = new TElCalDavParamFilter(this);
                     if (!Filter.loadFromXML((TElXMLDOMElement)Child)) {
                        return result;
                     }
                     FSubFilters.add(Filter);
                  }
                  Child = Child.getNextSibling();
               } /* while */
            }
            else 
               FIsNotDefined = true;
            // Both successful paths end here: the is-not-defined branch, and the full child loop
            // with no failures.
            result = true;
         }
      }
      return result;
   }

   /**
    * This returns the list this filter owns rather than a copy; `Destroy` frees its items.
    */
   public ArrayList getSubFilters() {
      ArrayList result = null;
      result = FSubFilters;
      return result;
   }

   public boolean getIsNotDefined() {
      boolean result = false;
      result = FIsNotDefined;
      return result;
   }

   public TElWebDAVTimeRange getTimeRange() {
      TElWebDAVTimeRange result = null;
      result = FTimeRange;
      return result;
   }

   public TElCalDavTextMatchFilter getTextMatch() {
      TElCalDavTextMatchFilter result = null;
      result = FTextMatch;
      return result;
   }


   public TElCalDavPropFilter() {
      super();
   }

   public static TElCalDavPropFilter create__fpcvirtualclassmethod__(Class cls,  TElWebDAVFilter Parent) {
      TElCalDavPropFilter result = null;
      result = new TElCalDavPropFilter( Parent);
      return result;
   }
   /**
    * The factory is resolved on `cls` at call time, so the `create__fpcvirtualclassmethod__` found
    * on that class decides what gets built.
    */
   public static TElCalDavPropFilter create(Class cls,  TElWebDAVFilter Parent) {
      TElCalDavPropFilter result;
      VirtualClassMethodProc proc = new VirtualClassMethodProc();
      Class[] t = {Class.class, TElWebDAVFilter.class};
      // resolves the class-specific factory method by name
      ((VirtualClassMethodProc) new VirtualClassMethodProc(cls, "create__fpcvirtualclassmethod__", t)).fpcDeepCopy(proc);

      result  = proc.invoke( Parent);
      return result;
   }

   private static final class VirtualClassMethodProc extends FpcBaseProcVarType {
	public VirtualClassMethodProc(Object inst, String methodName, Class[] argumentTypes)
	{
		super(inst, methodName, argumentTypes);
	}

	public VirtualClassMethodProc(TMethod methDesc)
	{
		super(methDesc);
	}

	public VirtualClassMethodProc() {
		super();
	}

	public final TElCalDavPropFilter invoke( TElWebDAVFilter Parent) {
		TElCalDavPropFilter result = null;
		// The result of the bound method is cast to this type, so the factory bound in `create`
		// must return a `TElCalDavPropFilter` or a subclass of it.
		result = (TElCalDavPropFilter) invokeObjectFunc(new Object[] {Parent});
		return result;
	}
   }

}

package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

/**
 * The &lt;ProxyRestriction&gt; element indicates limitations that the asserting party places on the use of
 * assertions for which it is the issuer to appear in assertions issued by other
 * parties as a result of using an assertion as a proof of identity in a request for
 * a new assertion and/or authentication statement.
 * It also automatically imposes the same proxy restrictions on itself should it issue
 * subsequent assertions or authentication statements on which it relies in turn
 * during any proxy transaction. 
 * <br/>The assumption of this element is that a potential relying party needs to understand
 * the restrictions on subsequent relying parties for it to be able to reasonably
 * determine whether they are acceptable. The element can carry information describing
 * any limitations on how deeply the assertion is subjected to confirmation on the
 * acquisition of subsequent assertions, and a list of the parties to whom the asserting
 * party permits an assertion to be issued.<br/>
 */
public class TElSAMLProxyRestrictionElement extends TElSAMLConditionAbstractType {

  /**
   * -1 means "no Count attribute". saveToXML writes Count only when it is 0 or more, and
   * loadFromXML rejects negative values, so -1 never comes from parsed XML.
   */
  protected int FCount;
  protected ArrayList FAudienceList = new ArrayList();

  /**
   * The list owns its audiences, so each one is freed before the list is emptied. FCount goes back
   * to -1, meaning no Count constraint.
   */
  private final void cleanup() {
    TElSAMLAudienceElement Elem = null;
    for (int i = 0; i <= FAudienceList.getCount() - 1; i++) {
      Elem = (TElSAMLAudienceElement)(FAudienceList.getItem(i));
      Object[] elemRef = new Object[] { Elem };
      SBUtils.freeAndNil(elemRef);
      Elem = (TElSAMLAudienceElement)(elemRef[0]);
    }
    FAudienceList.clear();
    FCount = -1;
  }

  /**
   * An out-of-range index, negative or too large, yields null instead of throwing.
   */
  protected final TElSAMLAudienceElement getAudience(int Index) {
    TElSAMLAudienceElement result = null;
    if ((Index < 0) || (FAudienceList.getCount() <= Index)) {
       result = null;
    }
    else {
       result = (TElSAMLAudienceElement)(FAudienceList.getItem(Index));
    }

    return result;
  }

  public final int getAudienceCount() {
    int i = 0;
    int result = FAudienceList.getCount();

    return result;
  }

  public TElSAMLProxyRestrictionElement() {
    FCount = -1;
  }

  public void Destroy() {
    cleanup();
    Object[] listRef = new Object[] { FAudienceList };
    SBUtils.freeAndNil(listRef);
    FAudienceList = (ArrayList)(listRef[0]);
    super.Destroy();
  }

  public void clear() {
    cleanup();
    super.clear();
  }

  public void loadFromXML(TElXMLDOMElement Element) {
    TElXMLDOMNode Node = null;
    TElSAMLAudienceElement Audience = null;

		if (Element == null) throw new EElSAMLError(725003, "No XML element available.");

		if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "ProxyRestriction") != 0) throw new EElSAMLError(725009, "Invalid XML element.");

    // clear() runs first, so audiences from an earlier load are freed and Count reverts to -1
    // before parsing.
    clear();
    FXMLElement = Element;

    /* vtdValue: integer */
    TElXMLDOMNode item = Element.getAttributes().getNamedItem("Count");
    if (item!=null) {
			// A Count of "0" is kept as 0 and written back on save. Only negative values are
			// rejected.
			FCount = SBStrUtils.strToInt(((TElXMLDOMAttr) item).getValue());
			if (FCount < 0) throw new EElSAMLError(725009, "Invalid XML element.");
		}
		// Text and comment children are skipped. Every child element must be an Audience in the
		// SAML assertion namespace, or the whole load fails with 725009.
		for(Node=Element.getFirstChild();Node!=null;Node=Node.getNextSibling()) {

			if (!(Node instanceof TElXMLDOMElement)) continue;

			if (!((system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Audience") == 0) && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "urn:oasis:names:tc:SAML:2.0:assertion") == 0))) throw new EElSAMLError(725009, "Invalid XML element.");

			Audience = new TElSAMLAudienceElement();
			Audience.loadFromXML((TElXMLDOMElement)(Node));
			FAudienceList.add(Audience);
		}
  }

  public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
    TElXMLDOMElement Elem = null;

    TElXMLDOMElement result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "ProxyRestriction");
    if (FCount >= 0) result.setAttribute("Count", SBStrUtils.intToStr(FCount));

    // Audiences are written in list order, so load then save keeps their order.
    for (int i = 0; i <= FAudienceList.getCount() - 1; i++) {
    	Elem = ((TElSAMLAudienceElement) FAudienceList.getItem(i)).saveToXML(Document, Formatter);
			result.appendChild(Elem);
		}
    return result;
  }

  /**
   * Returns the index of a new, empty audience. The caller fills it in through
   * getAudienceList(index).
   */
  public final int addAudience() {
    int index = 0;
    int result = 0;
    index = FAudienceList.add(new TElSAMLAudienceElement());
    result = index;

    return result;
  }

  /**
   * An out-of-range index is ignored silently.
   */
  public final void removeAudience(int Index) {
    if ((Index >= 0) && (FAudienceList.getCount() > Index)) {
      Object[] elemRef = new Object[] { FAudienceList.getItem(Index) };
      SBUtils.freeAndNil(elemRef);
		   FAudienceList.removeAt(Index);
    }
  }

  /**
   * Describes the allowed depth of delegation.
   *
   * <p>If the Count attribute is omitted (default), then no constraint is specified.
   * A value of "0" indicates that an assertion may not be issued based on this one.
   */
  public int getCount() {
    int result = 0;
    result = FCount;
    return result;
  }

  /**
   * Returns the audience at the given index, or null if the index is out of range.
   */
  public final TElSAMLAudienceElement getAudienceList(int Index) {
    TElSAMLAudienceElement o = null;
    TElSAMLAudienceElement result = getAudience(Index);
    return result;
  }

}

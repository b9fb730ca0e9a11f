/*
 * Stores a SOAP parameter's value as the plain text of its XML element in FStringValue, which
 * subclasses read through their own getValue and setValue. loadFromXML lets the parent read the
 * element before taking its text, and saveToXML lets the parent build the element before appending
 * the text. clear resets the string after the parent's reset, while Destroy releases it before the
 * parent is destroyed.
 */
package ObnoRix.SOAPClient;

import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

public class TElXMLSOAPBaseParameter extends TElXMLSOAPCustomParameter 
{
    /**
     * Subclasses read and write this field directly; it starts as EmptyXMLString, and clear
     * restores that.
     */
    protected String FStringValue = ObnoRix.XML.SBXMLDefs.EmptyXMLString;

    @Override
    public void Destroy()
    {
        // The array wraps the field so releaseString can replace it; the new value is written back
        // before the parent's Destroy runs.
        String[] ss = new String[] { FStringValue };
        ObnoRix.Base.SBUtils.releaseString(ss);
        FStringValue = ss[0];

        super.Destroy();
    }

    public static TElXMLSOAPCustomParameter createFromXML__fpcvirtualclassmethod__(Class paramClass, TElXMLDOMElement Element) 
    {
        TElXMLSOAPCustomParameter result = null;
        TElXMLDOMNode node = null;
        TElXMLSOAPBaseParameter param = null;

        result = null;
        // Node type 1 is a DOM element node, so text and other node kinds are skipped, while any
        // nested element makes the method return null.
        node = Element.getFirstChild();
        while (node != null)
        {
            // an element with child elements is not a simple value
            if (node.getNodeType() == 1)
                return result;
            node = node.getNextSibling();
        }

        param = new TElXMLSOAPBaseParameter();
        try
        {
            // No value check follows the load here, so any element without child elements is
            // accepted with whatever text it holds.
            param.loadFromXML(Element);

            result = param;
        }
        catch (Exception ee)
        {
            if (ObnoRix.Base.SBUtils.defaultExceptionHandler(ee))
                throw ee;
            else
            {
                Object[] os = new Object[] { param };
                ObnoRix.Base.SBUtils.freeAndNil(os);
                param = (TElXMLSOAPBaseParameter) os[0];
            }
        }

        return result;
    }

    @Override
    public TElXMLSOAPCustomParameter clone_2() 
    {
        TElXMLSOAPCustomParameter result = null;
        TElXMLSOAPBaseParameter param = null;

        param = new TElXMLSOAPBaseParameter();
        // The copy is a new TElXMLSOAPBaseParameter that receives the name, namespace URI and
        // text.
        param.setParameterName(this.FParameterName);
        param.setParameterNamespaceURI(this.FParameterNamespaceURI);
        param.setStringValue(this.FStringValue);

        result = param;

        return result;
    }

    @Override
    public void clear()
    {
        super.clear();
        FStringValue = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
    }

    @Override
    public void loadFromXML(TElXMLDOMElement Element)
    {
        super.loadFromXML(Element);

        // This runs after the parent's load, so the text replaces any value the parent may have
        // set.
        FStringValue = ObnoRix.XML.SBXMLUtils.getTextFromXMLElement(Element);
    }

    @Override
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) 
    {
        TElXMLDOMElement result = null;

        result = super.saveToXML(Document, Formatter);
        // Without a formatter the text goes straight into the element; with one, the formatter's
        // appendText adds it instead.
        if (Formatter == null)
            ObnoRix.XML.SBXMLUtils.addTextToXMLElement(FStringValue, result);
        else
            Formatter.appendText(result, FStringValue, (short)0);

        return result;
    }

    public String getStringValue()
    {
        String result = "";

        result = FStringValue;

        return result;
    }

    public void setStringValue(String newValue)
    {
        FStringValue = newValue;
    }

    public static TElXMLSOAPCustomParameter createFromXML(Class paramClass, TElXMLDOMElement Element)
    {
        // Passes paramClass unchanged to the parent's createFromXML.
        return TElXMLSOAPCustomParameter.createFromXML(paramClass, Element);
    }
}

/*
 * Keeps a SOAP boolean parameter as text and converts it on demand. setValue writes "true" or
 * "false", and getValue accepts "1", "0" and any-case "true" or "false", throwing for anything
 * else. loadFromXML trims the element text so surrounding whitespace does not fail that check.
 * createFromXML__fpcvirtualclassmethod__ calls getValue to reject elements whose text is not a
 * valid boolean.
 */
package ObnoRix.SOAPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElXMLSOAPBooleanParameter extends TElXMLSOAPBaseParameter 
{

    public final boolean getValue()
    {
        boolean result = false;

        // Result becomes true when the text is "1" or lowercases to "true"; for example, "TRUE"
        // gives true, while "1" must match exactly.
        if ((system.fpc_unicodestr_compare_equal(super.FStringValue, "1") != 0) && (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(super.FStringValue), "true") != 0))
            result = false;
        else
            result = true;

        // A false result is valid only when the text is "0" or lowercases to "false"; for example,
        // "yes" or "2" fails both checks and throws.
        if ((!result) && (system.fpc_unicodestr_compare_equal(super.FStringValue, "0") != 0) && (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(super.FStringValue), "false") != 0))
            throw new EElXMLSOAPParameterError(729860, "Invalid boolean value");

        return result;
    }

    public final void setValue(boolean Value)
    {
        // Only the lowercase words are written, never "1" or "0", and getValue reads both back to
        // the same boolean.
        if (!Value)
            super.FStringValue = "false";
        else super.FStringValue = "true";
    }

    public static TElXMLSOAPCustomParameter createFromXML__fpcvirtualclassmethod__(Class paramClass, TElXMLDOMElement Element)  
    {
        TElXMLSOAPCustomParameter result = null;
        TElXMLDOMNode node = null;
        TElXMLSOAPBooleanParameter param = null;

        result = null;
        node = Element.getFirstChild();
        while (node != null)
        {
            // an element with child elements is not a simple value
            if (node.getNodeType() == 1)
                return result;
            node = node.getNextSibling();
        }

        param = new TElXMLSOAPBooleanParameter();
        try
        {
            param.loadFromXML(Element);

            // The returned boolean is ignored; the call only throws for text such as "yes",
            // leaving result null.
            param.getValue();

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
                param = (TElXMLSOAPBooleanParameter) os[0];
            }
        }

        return result;
    }

    @Override
    public TElXMLSOAPCustomParameter clone_2()  
    {
        TElXMLSOAPCustomParameter result = null;
        TElXMLSOAPBooleanParameter param = null;

        param = new TElXMLSOAPBooleanParameter();
        param.setParameterName(this.FParameterName);
        param.setParameterNamespaceURI(this.FParameterNamespaceURI);
        param.setStringValue(super.FStringValue);

        result = param;

        return result;
    }

    @Override
    public void loadFromXML(TElXMLDOMElement Element)
    {
        super.loadFromXML(Element);

        // Trimming here makes an element holding " true " read as true, but text set through
        // setStringValue is not trimmed.
        super.FStringValue = SBStrUtils.stringTrim(super.FStringValue);
    }

    public static TElXMLSOAPCustomParameter createFromXML(Class paramClass, TElXMLDOMElement Element)
    {
        // Passes paramClass unchanged to the parent's createFromXML.
        return TElXMLSOAPBaseParameter.createFromXML(paramClass, Element);
    }
}

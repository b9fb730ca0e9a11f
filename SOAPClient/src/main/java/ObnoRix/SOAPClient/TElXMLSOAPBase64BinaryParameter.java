/*
 * Holds a SOAP parameter whose text is Base64 and exposes it as bytes. setValue encodes into the
 * inherited string field, and getValue decodes that field on every call, so the stored text is the
 * only copy of the value. createFromXML__fpcvirtualclassmethod__ accepts an element only when it
 * has no child elements and its text decodes, and clone_2 copies the text without decoding it.
 */
package ObnoRix.SOAPClient;

import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

public class TElXMLSOAPBase64BinaryParameter extends TElXMLSOAPBaseParameter 
{
    public final byte[] getValue()
    {
        byte[] result = new byte[0];

        try
        {
            // Nothing is cached, so text set through setStringValue is first checked here.
            result = ObnoRix.XML.SBXMLUtils.convertFromBase64String(super.FStringValue);
        }
        catch (Exception e)
        {
            // When the handler returns true the original exception propagates; otherwise any
            // decode failure becomes a parameter error that carries the offending text.
            if (ObnoRix.Base.SBUtils.defaultExceptionHandler(e))
                throw e;
            else
                throw new EElXMLSOAPParameterError(729863, "Parameter value \'%s\' is not a Base64 encoded binary", super.FStringValue);
        }
        return result;
    }

    public final void setValue(byte[] Value)
    {
        super.FStringValue = ObnoRix.XML.SBXMLUtils.convertToBase64String(Value);
    }

    public static TElXMLSOAPCustomParameter createFromXML__fpcvirtualclassmethod__(Class paramClass, TElXMLDOMElement Element)  
    {
        TElXMLSOAPCustomParameter result = null;
        TElXMLDOMNode node = null;
        TElXMLSOAPBase64BinaryParameter param = null;

        result = null;
        node = Element.getFirstChild();
        while (node != null)
        {
            // an element with child elements is not a simple value
            if (node.getNodeType() == 1)
                return result;
            node = node.getNextSibling();
        }

        param = new TElXMLSOAPBase64BinaryParameter();
        try
        {
            param.loadFromXML(Element);

            // The decoded bytes are discarded; the call only throws when the text is not Base64,
            // so bad content leaves result null.
            param.getValue();

            result = param;
        }
        catch (Exception ee)
        {
            if (ObnoRix.Base.SBUtils.defaultExceptionHandler(ee))
                throw ee;
            else
            {
                // The one-element array lets freeAndNil replace the reference, which is read back;
                // result stays null, so the caller gets no parameter.
                Object[] os = new Object[] { param };
                ObnoRix.Base.SBUtils.freeAndNil(os);
                param = (TElXMLSOAPBase64BinaryParameter) os[0];
            }
        }

        return result;
    }

    @Override
    public TElXMLSOAPCustomParameter clone_2()  
    {
        TElXMLSOAPCustomParameter result = null;
        TElXMLSOAPBase64BinaryParameter param = null;

        param = new TElXMLSOAPBase64BinaryParameter();
        param.setParameterName(this.FParameterName);
        param.setParameterNamespaceURI(this.FParameterNamespaceURI);
        param.setStringValue(super.FStringValue);

        result = param;

        return result;
    }

    public static TElXMLSOAPCustomParameter createFromXML(Class paramClass, TElXMLDOMElement Element)
    {
        // Passes paramClass unchanged to the parent's createFromXML.
        return TElXMLSOAPBaseParameter.createFromXML(paramClass, Element);
    }
}

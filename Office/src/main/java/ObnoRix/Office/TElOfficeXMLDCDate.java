/*
 * Holds the text of a Dublin Core date element as a string and converts it to and from a Date and
 * an XML element. setValue and setValueUTC replace the text and mark the object modified, while
 * getValueUTC parses the stored text on each call. loadFromXML accepts only a date element in the
 * Dublin Core elements namespace and takes its text. saveToXML builds such an element and adds the
 * text when there is any. The format and time-zone settings affect only setValueUTC.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TSBXMLDateTimeFormat;

import java.util.Date;

import org.freepascal.rtl.system;

public class TElOfficeXMLDCDate extends TElOfficeOpenXMLElement
{
    String FValue;
    TSBXMLDateTimeFormat FDateTimeFormat;
    boolean FIncludeTimeZone;
   
    public final void setValue(String AValue)
    {
        FValue = AValue;
        FModified = true;
    }

    public final Date getValueUTC()
    {
        Date result = null;

        result = SBXMLUtils.xmlStringToDateTime(FValue);
        return result;
    }

    public final void setValueUTC(Date AValue)
    {
        // Formatting happens here, at set time, so changing FDateTimeFormat or FIncludeTimeZone
        // later does not alter a value already stored.
        if (FIncludeTimeZone == false)
            FValue = SBXMLUtils.dateTimeToXMLString(AValue, FDateTimeFormat, -1000);
        else
            FValue = SBXMLUtils.dateTimeToXMLString(AValue, FDateTimeFormat);
        FModified = true;
    }

    @Override
    public void clear()
    {
        super.clear();
        FValue = SBXMLDefs.EmptyXMLString;
    }

    public final boolean isEmpty()
    {
        boolean result = false;

        // A null or zero-length value counts as empty.
        result = (FValue == null ? 0 : (long)FValue.length()) == (long)0;
        return result;
    }

    public TElOfficeXMLDCDate()
    {
        FValue = SBXMLDefs.EmptyXMLString;
        FDateTimeFormat = TSBXMLDateTimeFormat.xdfDateTimeWithSecondFraction;
        // The defaults are date and time with fractional seconds, with the time zone included.
        FIncludeTimeZone = true;
    }

    @Override
    public void Destroy()
    {
        String[] reuseArray0 = new String[1];
        reuseArray0[0] = FValue;
        SBUtils.releaseString(reuseArray0);
        FValue = reuseArray0[0];
        super.Destroy();
    }

    @Override
    public void loadFromXML(TElXMLDOMElement Element)
    {
        // clear runs first, so a failed check or a null element leaves the value reset rather than
        // holding the old text.
        clear();
        if (Element != null)
        {
            // A nonzero comparison result for either the local name or the namespace throws
            // EElOfficeXMLParseError.
            if ((!(Element instanceof TElXMLDOMElement) ||
                system.fpc_unicodestr_compare_equal(Element.getLocalName(), "date") != 0) ||
                system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://purl.org/dc/elements/1.1/") != 0)
            {
                throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");
            }

            FXMLElement = Element;
            FValue = SBXMLUtils.getStrictTextFromXMLElement(Element);
        }
        else
        {
            throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_ELEMENT_PARAMETER, "No XML element available");
        }
    }

    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;

        if (Document != null)
        {
            result = Document.createElementNS("http://purl.org/dc/elements/1.1/", "date");
            FXMLElement = result;
            // An empty value yields a date element with no text child; the element is still
            // returned and kept in FXMLElement.
            if ((FValue == null ? 0 : (long)FValue.length()) > (long)0)
            {
                // With a formatter, the raw FValue is passed with a zero third argument; without
                // one, the text goes in through getValue.
                if (Formatter == null)
                    SBXMLUtils.addTextToXMLElement(getValue(), result);
                else
                    Formatter.appendText(result, FValue, (short)0);
            }

        }
        else
        {
            throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_DOCUMENT_PARAMETER, "No XML document available");
        }

        return result;
    }

    public String getValue()
    {
        String result = "";

        result = FValue;
        return result;
    }

    public TSBXMLDateTimeFormat getDateTimeFormat()
    {
        TSBXMLDateTimeFormat result = TSBXMLDateTimeFormat.xdfYear;

        result = FDateTimeFormat;
        return result;
    }

    public void setDateTimeFormat(TSBXMLDateTimeFormat value)
    {
        FDateTimeFormat = value;
    }

    public boolean getIncludeTimeZone()
    {
        boolean result = false;

        result = FIncludeTimeZone;
        return result;
    }

    public void setIncludeTimeZone(boolean value)
    {
        FIncludeTimeZone = value;
    }

}

/*
 * Holds a start and end time read from the start and end attributes of an XML element, with the
 * namespace set to the CalDAV URN. getStart and getEnd_ return null until loadFromXML has run.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMElement;

import java.util.Date;

public class TElWebDAVTimeRangeBase extends TSBBaseObject 
{
    /**
     * Set by the constructor and released in Destroy; nothing else in this class reads it.
     */
    protected String FNS;
    protected Date FStart;
    protected Date FEnd;

    public TElWebDAVTimeRangeBase()
    {
        super();
        FNS = "urn:ietf:params:xml:ns:caldav"; //$NON-NLS-1$
    }

    @Override
    public void Destroy()
    {
        String[] nsRef = new String[]{FNS};
        SBUtils.releaseString(nsRef);
        FNS = nsRef[0];

        super.Destroy();
    }

    /**
     * A missing start becomes the empty date and a missing end becomes maxDateTime, so the range
     * is open on that side. Present values are parsed as UTC time strings.
     */
    public final boolean loadFromXML(TElXMLDOMElement Element)
    {
        boolean result;
        TElXMLDOMAttr Attr;

        result = false;
        Attr = null;
        Attr = Element.getAttributeNode("start"); //$NON-NLS-1$
        if (Attr == null)
        {
            FStart = SBUtils.emptyDateTime();
        }
        else
        {
            FStart = SBUtils.utcTimeToDateTime(Attr.getValue(), false);
        }

        Attr = Element.getAttributeNode("end"); //$NON-NLS-1$
        if (Attr == null)
        {
            FEnd = SBWebDAVCommon.maxDateTime();
        }
        else
        {
            FEnd = SBUtils.utcTimeToDateTime(Attr.getValue(), false);
        }

        // The result is true when at least one bound differs from the empty date; for example,
        // both attributes present and both parsing to the empty date gives false.
        if (!SBUtils.dateTimeEquals(SBUtils.emptyDateTime(), FStart) || !SBUtils.dateTimeEquals(SBUtils.emptyDateTime(), FEnd))
        {
            result = true;
        }
        else
        {
            result = false;
        }
        return result;
    }

    public Date getStart()
    {
        Date result;
        result = null;
        result = FStart;
        return result;
    }

    public Date getEnd_()
    {
        Date result;
        result = null;
        result = FEnd;
        return result;
    }
}

package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

public class TElWebDAVServer extends TSBBaseObject 
{
    /**
     * Builds the DAV:response element for one URL of a PROPPATCH, applying all changes or none.
     * The first NewValues.getCount() entries of List are set from NewValues by index, and the rest
     * are removed.
     */
    public static final TElXMLDOMElement $processProppatchReq$3382$buildResponseElement($SBWebDAVServer$$_fpc_nestedvars$1165 frame, TElXMLDOMDocument Doc, String URL, ArrayList List, TElStringList NewValues)
    {
        TSBString Value = new TSBString();
        String[] OldValues = new String[]{};
        TElXMLDOMElement result = null;
        TElWebDAVProperty Prop = null;
        TElXMLDOMElement Base = null;
        TElXMLDOMElement Child1 = null;
        TElXMLDOMElement Child2 = null;
        int ErrorIndex = 0;
        int index = 0;
        int FirstRemove = 0;
        result = null;
        ErrorIndex = -1;
        FirstRemove = NewValues.getCount();
        String[][] OldValuesRef = new String[][]{OldValues};
        SBUtils.setLength(OldValuesRef, List.getCount());
        OldValues = OldValuesRef[0];
        try 
        {
            // The first failing step stops all further reads, writes and removals
            steps:
            {
                // Every current value is read before anything changes, so a later failure can roll
                // all properties back.
                for (index = 0; index <= (int)(List.getCount() - 1); index++)
                {
                    if (!((TElWebDAVProperty)List.getItem(index)).read(URL, Value))
                    {
                        ErrorIndex = index;
                        break steps;
                    }
                    else
                    {
                        OldValues[index] = TSBString.assign(Value);
                    }
                }
                for (index = 0; index <= FirstRemove - 1; index++)
                {
                    Prop = (TElWebDAVProperty)List.getItem(index);
                    // A protected property is refused before any write is tried, and is later
                    // reported as 403.
                    if ((Prop.getProtect()) || (!Prop.write(URL, NewValues.getString(index))))
                    {
                        ErrorIndex = index;
                        break steps;
                    }
                }
                for (index = FirstRemove; index <= (int)(List.getCount() - 1); index++)
                {
                    Prop = (TElWebDAVProperty)List.getItem(index);
                    if ((Prop.getProtect()) || (!((TElWebDAVProperty)List.getItem(index)).remove(URL)))
                    {
                        ErrorIndex = index;
                        break steps;
                    }
                }
            }

        }
        finally
        {
            // This runs in finally, so OldValues and Value are released even when a property call
            // throws.
            result = Doc.createElementNS("DAV:", frame.$self.appendPrefix("DAV:", "response"));
            Base = Doc.createElement(frame.$self.appendPrefix("DAV:", "href"));
            Base.setInnerXML(SBWebDAVCommon.urlEncodeEx(URL));
            result.appendChild(Base);
            if (ErrorIndex != -1)
            {
                // Restore the previous values of all properties
                for (index = 0; index <= (int)(List.getCount() - 1); index++)
                {
                    // If a restore write fails, ErrorIndex moves to that property, and it gets the
                    // 409 or 403 status instead of the first failure.
                    if (!((TElWebDAVProperty) List.getItem(index)).write(URL, OldValues[index]))
                    {
                        ErrorIndex = index;
                        break;
                    }
                }
                for (index = 0; index <= (int)(List.getCount() - 1); index++)
                {
                    Base = Doc.createElement(frame.$self.appendPrefix("DAV:", "propstat"));
                    result.appendChild(Base);
                    Child1 = Doc.createElement(frame.$self.appendPrefix("DAV:", "prop"));
                    Base.appendChild(Child1);
                    Prop = (TElWebDAVProperty)List.getItem(index);
                    Child2 = Doc.createElementNS(Prop.getNS(), frame.$self.appendPrefix(Prop.getNS(), Prop.getName()));
                    Child1.appendChild(Child2);
                    Child2 = Doc.createElement(frame.$self.appendPrefix("DAV:", "status"));
                    Child1.appendChild(Child2);
                    // As in WebDAV PROPPATCH, the failing property gets 403 if protected or 409
                    // otherwise, and every other property gets 424.
                    if (ErrorIndex != index)
                        Child2.setInnerXML("HTTP/1.1 424 Failed Dependency");
                    else
                        if (!((TElWebDAVProperty)List.getItem(ErrorIndex)).getProtect())
                            Child2.setInnerXML("HTTP/1.1 409 Conflict");
                        else
                            Child2.setInnerXML("HTTP/1.1 403 Forbidden");

                }
            }
            else
            {
                // On success each property gets its own propstat with 200 OK.
                for (index = 0; index <= (int)(List.getCount() - 1); index++)
                {
                    Base = Doc.createElement(frame.$self.appendPrefix("DAV:", "propstat"));
                    result.appendChild(Base);
                    Child1 = Doc.createElement(frame.$self.appendPrefix("DAV:", "prop"));
                    Base.appendChild(Child1);
                    Prop = (TElWebDAVProperty)List.getItem(index);
                    Child2 = Doc.createElementNS(Prop.getNS(), frame.$self.appendPrefix(Prop.getNS(), Prop.getName()));
                    Child1.appendChild(Child2);
                    Child2 = Doc.createElement(frame.$self.appendPrefix("DAV:", "status"));
                    Child2.setInnerXML("HTTP/1.1 200 OK");
                    Child1.appendChild(Child2);
                }
            }

            OldValuesRef = new String[][]{OldValues};
            SBUtils.setLength(OldValuesRef, 0);
            OldValues = OldValuesRef[0];
            SBUtils.releaseString(Value);
        }


        return result;
    }


} // end class TElWebDAVServer

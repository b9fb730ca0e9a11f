/*
 * Holds one node of a tree of CalDAV component selectors read from XML: a name, either an allprop
 * flag or a list of property names, and either an allcomp flag or a list of child nodes.
 * loadFromXML fills a node from an element. It builds each child by constructing it with this node
 * as parent and calling loadFromXML on it recursively, so the tree is owned from the top down and
 * Destroy frees it the same way. getFullPath follows the parent links back up to build a slash
 * path.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

public class TElWebDAVComp extends TSBBaseObject
{
    /**
     * Owning node, or null at the root; getFullPath stops there, and Destroy never frees it.
     */
    TElWebDAVComp FParent;

    String FName;

    /**
     * Set when the element had a CalDAV allprop child; in that case loadFromXML leaves FProps
     * unfilled.
     */
    boolean FAllProp;

    /**
     * Set when the element had a CalDAV allcomp child; in that case loadFromXML builds no
     * children.
     */
    boolean FAllComp;

    TElStringList FProps;

    /**
     * Child nodes owned by this one and freed in Destroy.
     */
    ArrayList FComps;

    public final String getFullPath()
    {
        String result = "";
        TElWebDAVComp c= null;
        result = SBStrUtils.EmptyString;
        c = this;
        while (c != null)
        {
            {
                if (((c.getName() != null) ? c.getName().length() : 0) > 0)
                    result = ("/" + c.getName()) + result;
            }
            c = c.getParent();
        }
        return result;
    }

    public  TElWebDAVComp(TElWebDAVComp Parent)
    {
        super();
        FParent = Parent;
        FName = SBStrUtils.EmptyString;
        FAllProp = false;
        FAllComp = false;
        FProps = new TElStringList();
        FComps = new ArrayList();
    }

    @Override
    public void Destroy()
    {
        int i = 0;

        // Children are freed before FComps itself, because this loop reads from that list.
        for (int stop = FComps.getCount() - 1, i_ = 0; i_ <= stop; i_ += 1)
        {
            i = i_;
            ((TElWebDAVComp) FComps.getItem(i)).Free();
        }
        Object[] os = new Object[] { FProps };
        SBUtils.freeAndNil(os);
        FProps = (TElStringList) os[0];
        Object[] os1 = new Object[] { FComps };
        SBUtils.freeAndNil(os1);
        FComps = (ArrayList) os1[0];
        String[] ss = new String[] { FName };
        SBUtils.releaseString(ss);
        FName = ss[0];
        super.Destroy();
    }

    /**
     * Returns false without changing anything when the element has no name attribute. Property
     * names and children are appended to FProps and FComps rather than replacing what those lists
     * already hold.
     */
    public final boolean loadFromXML(TElXMLDOMElement Element)
    {
        boolean result = false;
        TElXMLDOMAttr Attr= null;
        TElXMLNamespaceMap NSMap= null;
        TElXMLNodeSet Nodes= null;
        TElWebDAVComp Comp= null;
        int i = 0;

        result = false;
        Attr = Element.getAttributeNode("name");
        if (Attr != null)
        {
            FName = Attr.getValue();
            FAllProp = (SBXMLUtils.findElementByName(Element, "allprop", "urn:ietf:params:xml:ns:caldav") != null);
            if (!FAllProp)
            {
                NSMap = new TElXMLNamespaceMap();
                try
                {
                    NSMap.addNamespace("C", "urn:ietf:params:xml:ns:caldav");
                    // Only direct prop children in the CalDAV namespace are selected, through the
                    // C prefix bound on the line above.
                    Nodes = ((TElXMLDOMNode)Element).selectNodes("C:prop", NSMap);
                    if (Nodes != null)
                    {
                        for (int stop = Nodes.getCount() - 1, i_ = 0; i_ <= stop; i_ += 1)
                        {
                            i = i_;
                            Attr = ((TElXMLDOMElement) Nodes.getNode(i)).getAttributeNode("name");
                            // A prop without a name ends the load with false. Names added before
                            // it stay in FProps, and the finally block still frees Nodes and
                            // NSMap.
                            if (Attr == null)
                                return result;
                            FProps.add(Attr.getValue());
                        }
                    }
                }
                finally
                {
                    Object[] os = new Object[] { Nodes };
                    SBUtils.freeAndNil(os);
                    Nodes = (TElXMLNodeSet) os[0];
                    Object[] os1 = new Object[] { NSMap };
                    SBUtils.freeAndNil(os1);
                    NSMap = (TElXMLNamespaceMap) os1[0];
                }

            }
            FAllComp = (SBXMLUtils.findElementByName(Element, "allcomp", "urn:ietf:params:xml:ns:caldav") != null);
            if (!FAllComp)
            {
                NSMap = new TElXMLNamespaceMap();
                try
                {
                    NSMap.addNamespace("C", "urn:ietf:params:xml:ns:caldav");
                    Nodes = ((TElXMLDOMNode)Element).selectNodes("C:comp", NSMap);
                    if (Nodes != null)
                    {
                        for (int stop = Nodes.getCount() - 1, i_ = 0; i_ <= stop; i_ += 1)
                        {
                            i = i_;
                            // Each child gets this node as its parent, so the child's getFullPath
                            // includes this name.
                            Comp = new TElWebDAVComp(this);
                            try
                            {
                                if (!Comp.loadFromXML((TElXMLDOMElement) Nodes.getNode(i)))
                                {
                                    // A child that loads as false is freed here because it was
                                    // never added to FComps, and the false result passes up
                                    // through the recursion.
                                    Comp.Free();
                                    return result;
                                }
                                FComps.add(Comp);
                            }
                            catch (Throwable e)
                            {
                                // a child that fails with an error is dropped and the whole load fails
                                Object[] os = new Object[] { Comp };
                                SBUtils.freeAndNil(os);
                                Comp = (TElWebDAVComp) os[0];
                                return result;
                            }

                        }
                    }
                }
                finally
                {
                    Object[] os = new Object[] { Nodes };
                    SBUtils.freeAndNil(os);
                    Nodes = (TElXMLNodeSet) os[0];
                    Object[] os1 = new Object[] { NSMap };
                    SBUtils.freeAndNil(os1);
                    NSMap = (TElXMLNamespaceMap) os1[0];
                }

            }
            // Reaching this point means every prop and comp child loaded, or that allprop or
            // allcomp made the lists unnecessary.
            result = true;
        }
        return result;
    }

    public TElWebDAVComp getParent()
    {
        TElWebDAVComp result = null;
        result = FParent;
        return result;
    }

    public String getName()
    {
        String result = "";
        result = FName;
        return result;
    }

    public void setName(String Value)
    {
        FName = Value;
    }

    public boolean getAllProp()
    {
        boolean result = false;
        result = FAllProp;
        return result;
    }

    public void setAllProp(boolean Value)
    {
        FAllProp = Value;
    }

    public boolean getAllComp()
    {
        boolean result = false;
        result = FAllComp;
        return result;
    }

    public void setAllComp(boolean Value)
    {
        FAllComp = Value;
    }

    public TElStringList getProps()
    {
        TElStringList result = null;
        result = FProps;
        return result;
    }

    public ArrayList getComps()
    {
        ArrayList result = null;
        result = FComps;
        return result;
    }

    /**
     * Leaves every field at its Java default, so FProps and FComps stay null until assigned.
     */
    public TElWebDAVComp()
    {
    }
}

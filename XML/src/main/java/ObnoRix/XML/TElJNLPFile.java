/*
 * Edits a JNLP descriptor held as an XML DOM document: the document is created empty, filled by
 * loadFromStream and written back as UTF-8 by saveToStream. Each accessor first locates the <jnlp>
 * element through getJnlpElement, which throws EElJNLPError when it is missing. It then reads or
 * changes that element's codebase and href attributes, its <security> subtree, or the <param>
 * children of <applet-desc>. The document belongs to this object and is freed in Destroy.
 */
package ObnoRix.XML;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;

public class TElJNLPFile extends TSBBaseObject {
    protected TElXMLDOMDocument FDoc;

    public final TElXMLDOMElement getJnlpElement() {
        TElXMLDOMElement result = null;
        result = (TElXMLDOMElement) ((TElXMLDOMNode) FDoc).findNode("jnlp");
        if (result != null)
            return result;
        else
            throw new EElJNLPError("<jnlp> node not found", 225281);
    }

    public final String getJnlpCodebase() {
        String result = "";
        result = getJnlpAttribute("codebase");
        return result;
    }

    public final void setJnlpCodebase(final String Value) {
        setJnlpAttribute("codebase", Value);
    }

    public final String getJnlpHref() {
        String result = "";
        result = getJnlpAttribute("href");
        return result;
    }

    public final void setJnlpHref(final String Value) {
        setJnlpAttribute("href", Value);
    }

    /**
     * Returns SBStrUtils.EmptyString when the attribute is absent, so a missing codebase or href
     * cannot be told apart from an empty one.
     */
    final String getJnlpAttribute(final String Name) {
        String result = "";
        TElXMLDOMNode Node = null;
        TElXMLDOMAttr Attr = null;
        Node = getJnlpElement();
        Attr = (TElXMLDOMAttr) Node.getAttributes().getNamedItem(Name);
        if (Attr != null)
            result = Attr.getValue();
        else
            result = SBStrUtils.EmptyString;
        return result;
    }

    /**
     * Creates the attribute on first use by appending it to the element's attribute list and then
     * sets the value, so repeated calls update one attribute instead of adding duplicates.
     */
    final void setJnlpAttribute(final String Name, final String Value) {
        TElXMLDOMNode Node = null;
        TElXMLDOMAttr Attr = null;
        Node = getJnlpElement();
        Attr = (TElXMLDOMAttr) Node.getAttributes().getNamedItem(Name);
        if (Attr == null) {
            Attr = FDoc.createAttribute(Name);
            ((ArrayList) Node.getAttributes()).add(Attr);
        }
        Attr.setValue(Value);
    }

    public TElJNLPFile() {
        FDoc = new TElXMLDOMDocument();
    }

    @Override
    public void Destroy() {
        Object[] os = new Object[] { FDoc };
        SBUtils.freeAndNil(os);
        FDoc = (TElXMLDOMDocument) os[0];
        super.Destroy();
    }

    public final void loadFromStream(TElStream Stream) {
        FDoc.loadFromStream(Stream);
    }

    /**
     * A fresh UTF-8 codec is used for each save and is freed in the finally block even if writing
     * fails.
     */
    public final void saveToStream(TElStream Stream) {
        TElXMLUTF8Codec Codec = null;

        Codec = new TElXMLUTF8Codec();
        try {
            FDoc.saveToStream(Stream, (short) 0, Codec);
        } finally {
            Object[] os = new Object[] { Codec };
            SBUtils.freeAndNil(os);
            Codec = (TElXMLUTF8Codec) os[0];
        }
    }

    /**
     * An ordinal of 0 removes the <security> element together with its children; any other value
     * makes sure <security> holds an <all-permissions> child, creating either element when it is
     * missing. With ordinal 0 and no <security> element the document is left unchanged.
     */
    public final void setSecurity(TSBJNLPSecurityValue Value) {
        TElXMLDOMNode JNLPNode = null;
        TElXMLDOMNode SecNode = null;
        TElXMLDOMNode AllPermissions = null;

        JNLPNode = getJnlpElement();
        SecNode = JNLPNode.findNode("security");
        if (SecNode == null) {
            if (Value.fpcOrdinal() == 0)
                return;
            // if there's no security node just create one
            else {
                SecNode = FDoc.createElement("security");
                JNLPNode.appendChild(SecNode);
            }
        }

        // non-null - set the security
        if (Value.fpcOrdinal() != 0) {
            AllPermissions = SecNode.findNode("all-permissions");
            if (AllPermissions == null) {
                AllPermissions = FDoc.createElement("all-permissions");
                SecNode.appendChild(AllPermissions);
            }
        }
        // otherwise - unset the security
        else
            JNLPNode.removeChild(SecNode);
    }

    /**
     * Updates the value attribute of the first <param> under <applet-desc> whose name attribute
     * matches Name, or appends a new <param> with that name when none matches. New attributes are
     * written with double quotes, and an existing value attribute is overwritten through
     * setAttribStrings. For example, two calls with the same name and the values "a" and then "b"
     * leave one <param> whose value is "b".
     */
    public final void setAppletDescParameter(final String Name, final String Value) {
        String NameData = "";
        TElXMLDOMNode JNLPNode = null;
        TElXMLDOMNode AppDescNode = null;
        TElXMLDOMNode Node = null;
        TElXMLDOMNodeList ChildNodes = null;
        TElXMLDOMElement ParamElem = null;
        TElXMLDOMAttr Attr = null;
        int i = 0;

        JNLPNode = getJnlpElement();
        AppDescNode = JNLPNode.findNode("applet-desc");

        // try to find some parameter with the needed name
        ChildNodes = AppDescNode.getChildNodes();
        label1:
        for (i = 0; i <= ChildNodes.getLength() - 1; i++) {
            Node = ChildNodes.getItem(i);
            // Only element nodes (type 1) named param are checked; other node kinds, such as text,
            // are skipped.
            if ((Node.getNodeType() == 1) &&
                    (SBStrUtils.stringEquals(Node.getNodeName(), "param"))) {
                NameData = ((TElXMLDOMElement) Node).getAttribStrings("name");
                if (SBStrUtils.stringEquals(NameData, Name, true)) {
                    ParamElem = (TElXMLDOMElement) Node;
                    break label1;
                }
            }
        }

        if (ParamElem == null) {
            ParamElem = FDoc.createElement("param");
            Attr = FDoc.createAttribute("name");
            Attr.setQuote('"');
            Attr.setValue(Name);
            ((ArrayList) ((TElXMLDOMNode) ParamElem).getAttributes()).add(Attr);
            AppDescNode.appendChild(ParamElem);
        }

        if (!ParamElem.hasAttribute("value")) {
            Attr = FDoc.createAttribute("value");
            Attr.setQuote('"');
            Attr.setValue(Value);
            ((ArrayList) ((TElXMLDOMNode) ParamElem).getAttributes()).add(Attr);
        } else
            ParamElem.setAttribStrings("value", Value);
    }
}

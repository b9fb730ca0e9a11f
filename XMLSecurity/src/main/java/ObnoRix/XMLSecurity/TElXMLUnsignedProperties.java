/*
 * Holds the unsigned part of an XML advanced-signature property block: an optional Id, one
 * signature-properties object created on demand, and a list of unsigned data-object properties.
 * loadFromXML always calls clear first, checks the element's name and namespace against this
 * object's, then fills the three parts from matching children. saveToXML rebuilds an element from
 * the same state and routes children through a formatter when one is given. The version held by
 * the base class is passed to each child object this class creates.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLUnsignedProperties extends TElXMLAdESElement
{
    /**
     * Value of the Id attribute; null or empty means no attribute is written, and it counts as
     * empty in isEmpty.
     */
    protected String FID;
    protected TElXMLUnsignedSignatureProperties FUnsignedSignatureProperties;
    /**
     * List of unsigned data-object property items; clear empties it but keeps the list object,
     * while Destroy frees it.
     */
    protected TElXMLAnyTypeList FUnsignedDataObjectProperties;
    /**
     * Creates the object on first access with this element's version, so callers always get a
     * non-null result. isEmpty and saveToXML read the field directly, so an object that was never
     * requested is treated as absent.
     */
    public final TElXMLUnsignedSignatureProperties getUnsignedSignatureProperties()
    {
        TElXMLUnsignedSignatureProperties result = null;
        if (FUnsignedSignatureProperties == null)
            FUnsignedSignatureProperties = new TElXMLUnsignedSignatureProperties(super.FVersion);
        result = FUnsignedSignatureProperties;
        return result;
    }
    public TElXMLUnsignedProperties(short AVersion)
    {
        // Uses the default element name and passes false for the base class's SupportedV141 flag.
        super(AVersion, "UnsignedProperties", false);
        FID = SBXMLDefs.EmptyXMLString;
        FUnsignedDataObjectProperties = new TElXMLAnyTypeList();
        // Stays null until the getter is called or loadFromXML finds the matching child.
        FUnsignedSignatureProperties = null;
    }

    public TElXMLUnsignedProperties(short AVersion, String AName)
    {
        super(AVersion, AName, false);
        FID = SBXMLDefs.EmptyXMLString;
        FUnsignedDataObjectProperties = new TElXMLAnyTypeList();
        FUnsignedSignatureProperties = null;
    }

    public TElXMLUnsignedProperties(short AVersion, String AName, boolean SupportedV141)
    {
        super(AVersion, AName, SupportedV141);
        FID = SBXMLDefs.EmptyXMLString;
        FUnsignedDataObjectProperties = new TElXMLAnyTypeList();
        FUnsignedSignatureProperties = null;
    }

    /**
     * Frees both owned child objects and releases the Id before the base class is torn down.
     */
    public void Destroy()
    {
        // freeAndNil and releaseString take their argument by reference through a one-element array
        Object[] tempObject = new Object[1];
        tempObject[0] = FUnsignedSignatureProperties;
        SBUtils.freeAndNil(tempObject);
        FUnsignedSignatureProperties = (TElXMLUnsignedSignatureProperties)tempObject[0];
        tempObject[0] = FUnsignedDataObjectProperties;
        SBUtils.freeAndNil(tempObject);
        FUnsignedDataObjectProperties = (TElXMLAnyTypeList)tempObject[0];
        String[] tempString = new String[1];
        system.fpc_initialize_array_unicodestring(tempString, 0);
        tempString[0] = FID;
        SBUtils.releaseString(tempString);
        FID = tempString[0];
        super.Destroy();
    }

    public void clear()
    {
        Object[] tempObject = new Object[1];
        // The base state is reset first. The signature properties are then freed and set to null
        // rather than cleared, so the next getter call builds a fresh object.
        super.clear();
        FID = SBXMLDefs.EmptyXMLString;
        tempObject[0] = FUnsignedSignatureProperties;
        SBUtils.freeAndNil(tempObject);
        FUnsignedSignatureProperties = (TElXMLUnsignedSignatureProperties)tempObject[0];
        // The list is emptied in place, which keeps the reference usable by loadFromXML and
        // saveToXML.
        FUnsignedDataObjectProperties.clear();
    }

    public boolean isEmpty()
    {
        boolean result = false;
        result = false;
        // True only when the Id is null or empty, the signature properties are absent or report
        // empty, and the data-object list has no items.
        if (((FID == null) ? 0 : FID.length()) == 0 && (FUnsignedSignatureProperties == null || FUnsignedSignatureProperties.isEmpty()) && FUnsignedDataObjectProperties.getCount() == 0)
            result = true;
        return result;
    }

    public void loadFromXML(TElXMLDOMElement Element)
    {
        TElXMLDOMElement section = null;
        TElXMLDOMNode Node = null;
        TElXMLUnsignedDataObjectProperty UnsignedDataObjectProperty = null;
        Object[] tempObject = new Object[1];

        // State is dropped before validation, so a rejected element still leaves this object
        // cleared.
        clear();
        if (Element != null)
        {
            // The local name is compared case-insensitively but the namespace URI exactly; a
            // nonzero compare result means the strings differ. For example, "unsignedproperties"
            // in the expected namespace passes, while the correct name in another namespace
            // throws.
            if (!(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(super.FName)) != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), super.FNamespaceURI) != 0)
                throw new EElXMLAdESError(725009, "Invalid XML element.");
            FXMLElement = Element;
            FID = Element.getAttribStrings("Id");
            // Only a child in this element's namespace is loaded; when there is none, the
            // signature properties stay null.
            section = SBXMLSec.findChildElementXAdES(Element, "UnsignedSignatureProperties", super.FNamespaceURI);
            if (section != null)
                getUnsignedSignatureProperties().loadFromXML(section);
            section = SBXMLSec.findChildElementXAdES(Element, "UnsignedDataObjectProperties", super.FNamespaceURI);
            if (section != null)
            {
                // Scans direct children only. A node of type 1 whose lowercased local name is
                // "unsigneddataobjectproperty" becomes a list item, and any other node is skipped.
                for (Node = section.getFirstChild(); Node != null; Node = Node.getNextSibling())
                    if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "unsigneddataobjectproperty") == 0)
                    {
                        // Each item is created with this element's version and is added only after
                        // it loads without error.
                        UnsignedDataObjectProperty = new TElXMLUnsignedDataObjectProperty(super.FVersion);
                        try
                        {
                            UnsignedDataObjectProperty.loadFromXML((TElXMLDOMElement)Node);
                            FUnsignedDataObjectProperties.add(UnsignedDataObjectProperty);
                        }
                        catch(Throwable e)
                        {
                            // On failure the half-built item is freed and the exception rethrown;
                            // items added earlier remain in the list.
                            tempObject[0] = UnsignedDataObjectProperty;
                            SBUtils.freeAndNil(tempObject);
                            UnsignedDataObjectProperty = (TElXMLUnsignedDataObjectProperty)tempObject[0];
                            throw e;
                        }
                    }
            }
        }
        else
            throw new EElXMLAdESError(725003, "No XML element available.");
    }

    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        TElXMLDOMElement section = null;
        TElXMLDOMElement item = null;
        int index = 0;
        if (Document != null)
        {
            result = Document.createElementNS(super.FNamespaceURI, super.FName);
            FXMLElement = result;
            // A null or empty Id writes no attribute.
            if (((FID == null) ? 0 : FID.length()) > 0)
                result.setAttribStrings("Id", FID);
            // Nothing is written when the field is null. Otherwise the properties are skipped only
            // when they are empty and their XAdES form is 1, 2 or 3; for any other form they are
            // written even when empty.
            if (FUnsignedSignatureProperties != null)
                if ((FUnsignedSignatureProperties.getXAdESForm() != 1 && FUnsignedSignatureProperties.getXAdESForm() != 2 && FUnsignedSignatureProperties.getXAdESForm() != 3) || !FUnsignedSignatureProperties.isEmpty())
                    if (Formatter == null)
                    {
                        section = FUnsignedSignatureProperties.saveToXML(Document);
                        result.appendChild(section);
                    }
                    else
                        Formatter.appendElement(result, FUnsignedSignatureProperties, Document);
            // The UnsignedDataObjectProperties wrapper is created only when the list has items, so
            // an empty list produces no child.
            if (FUnsignedDataObjectProperties.getCount() > 0)
            {
                section = Document.createElementNS(super.FNamespaceURI, "UnsignedDataObjectProperties");
                // With a formatter, the result element is pushed while the items are written. It
                // is popped before the wrapper itself is appended to it.
                if (Formatter != null)
                    Formatter.push(result);
                int stop = FUnsignedDataObjectProperties.getCount() - 1;
                // Each item is renamed to "UnsignedDataObjectProperty" before it is saved, so
                // every list item must be a TElXMLAdESElement. An item added under another name is
                // written under this one.
                for (index = 0; index <= stop; index++)
                {
                    ((TElXMLAdESElement)FUnsignedDataObjectProperties.getItem(index)).FName = "UnsignedDataObjectProperty";
                    if (Formatter == null)
                    {
                        item = ((TElXMLCustomElement)FUnsignedDataObjectProperties.getItem(index)).saveToXML(Document);
                        section.appendChild(item);
                    }
                    else
                        Formatter.appendElement(section, FUnsignedDataObjectProperties.getItem(index), Document);
                }

                if (Formatter == null)
                    result.appendChild(section);
                else
                {
                    // This pop pairs with the push above and must come before the section is
                    // appended to the result.
                    Formatter.pop();
                    Formatter.appendElement(result, section);
                }
            }
        }
        else
            throw new EElXMLAdESError(725002, "No XML document available.");
        return result;
    }

    public String getID()
    {
        String result = "";
        result = FID;
        return result;
    }

    public void setID(String value)
    {
        FID = value;
    }

    public void setUnsignedSignatureProperties(TElXMLUnsignedSignatureProperties value)
    {
        // The given object becomes owned by this element and is freed by clear or Destroy.
        FUnsignedSignatureProperties = value;
    }

    /**
     * Returns the live list, so items added through it are written by saveToXML.
     */
    public TElXMLAnyTypeList getUnsignedDataObjectProperties()
    {
        TElXMLAnyTypeList result = null;
        result = FUnsignedDataObjectProperties;
        return result;
    }

    public TElXMLUnsignedProperties()
    {
    }

    public static TElXMLUnsignedProperties create__fpcvirtualclassmethod__(Class type, short AVersion, String AName, boolean SupportedV141)
    {
        TElXMLUnsignedProperties result = null;
        result = new TElXMLUnsignedProperties(AVersion, AName, SupportedV141);
        return result;
    }

    // Dispatches to the virtual constructor of the given class
    public static TElXMLUnsignedProperties create(Class type, short AVersion, String AName, boolean SupportedV141)
    {
        // A proc var bound to create__fpcvirtualclassmethod__ on the given class is deep-copied
        // into createProc and invoked. argTypes lists the Class parameter first, while invoke
        // passes only the version, name and flag.
        CreateProcVar createProc = new CreateProcVar();
        TElXMLUnsignedProperties result = null;
        Class argTypes[] = new Class []{Class.class, short.class, String.class, boolean.class};
        new CreateProcVar(type, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(createProc);
        result = createProc.invoke(AVersion, AName, SupportedV141);
        return result;
    }

    /**
     * Typed wrapper: invoke boxes the three arguments into an Object array and casts the returned
     * object.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType
    {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public CreateProcVar(TMethod meth)
        {
            super(meth);
        }

        public CreateProcVar()
        {
        }

        public final TElXMLUnsignedProperties invoke(short AVersion, String AName, boolean SupportedV141)
        {
            TElXMLUnsignedProperties result = null;
            Object[] args = new Object[] {AVersion, AName, SupportedV141};
            result = (TElXMLUnsignedProperties)invokeObjectFunc(args);
            return result;
        }
    }

}

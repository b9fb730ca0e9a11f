/*
 * Describes one WebDAV property by namespace and name, with flags such as live or protected, and
 * delegates each read, write and remove of its value to handler events. The main constructor binds
 * the read, write and remove handlers to the server's doReadProperty, doWriteProperty and
 * doRemoveProperty. The read-ex, after-read and before-write handlers are set only through their
 * setters. write runs an optional before-write check for live properties and then the write
 * handler, while read uses the read handler, or else the read-ex handler, and then an after-read
 * hook for live properties. A missing required handler raises EElWebDAVServerError instead of
 * returning false.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.EElWebDAVServerError;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElWebDAVProperty extends TObject 
{
    protected String FNamespace;
    protected String FName;
    /**
     * Only live properties run the before-write and after-read hooks.
     */
    protected boolean FLive;
    protected boolean FProtect;
    protected boolean FAsXML;
    protected boolean FPrincipalMatch;
    protected boolean FPrincipal;
    protected boolean FAddressBook;
    protected boolean FCalendar;
    protected boolean FCopy;
    /**
     * Not a constructor argument, so it starts false and changes only through setSearch.
     */
    protected boolean FSearch;

    protected String FDescription;
    protected String FDescLang;

    /**
     * These handler objects are created here and never reassigned; the setters copy into them.
     */
    protected TSBWebDAVPropertyReadValueEvent FOnReadValue = new TSBWebDAVPropertyReadValueEvent();
    protected TSBWebDAVPropertyReadExValueEvent FOnReadExValue = new TSBWebDAVPropertyReadExValueEvent();
    protected TSBWebDAVPropertyAfterReadValueEvent FOnAfterReadValue = new TSBWebDAVPropertyAfterReadValueEvent();
    protected TSBWebDAVPropertyBeforeWriteValueEvent FOnBeforeWriteValue = new TSBWebDAVPropertyBeforeWriteValueEvent();
    protected TSBWebDAVPropertyWriteValueEvent FOnWriteValue = new TSBWebDAVPropertyWriteValueEvent();
    protected TSBWebDAVPropertyRemoveEvent FOnRemove = new TSBWebDAVPropertyRemoveEvent();

    public TElWebDAVProperty(TElWebDAVServer Server, final String NS, final String Name, boolean Live, boolean Protect, boolean AsXML, boolean PrincipalMatch, boolean Principal, boolean AddressBook, boolean Calendar, boolean Copy)
    {
        super();
        FNamespace = NS;
        FName = Name;
        FLive = Live;
        FProtect = Protect;
        FPrincipalMatch = PrincipalMatch;
        FPrincipal = Principal;
        FAddressBook = AddressBook;
        FCalendar = Calendar;
        FAsXML = AsXML;
        FCopy = Copy;
        FDescription = SBStrUtils.EmptyString;
        FDescLang = "en"; //$NON-NLS-1$
        // With a null Server no handler is bound here, so handlers must be supplied through the
        // setters before read, write or remove can reach one.
        if (Server != null)
        {
            // Bind the handlers to the server's methods, looked up by name and parameter types
            Class[] readTypes = new Class[7];
            // In order, these match the arguments read passes to FOnReadValue.invoke: the
            // property, URL, namespace, name, the TSBString value holder, the XML element and the
            // TSBBoolean result.
            readTypes[0] = TObject.class;
            readTypes[1] = String.class;
            readTypes[2] = String.class;
            readTypes[3] = String.class;
            readTypes[4] = TSBString.class;
            readTypes[5] = TElXMLDOMElement.class;
            readTypes[6] = TSBBoolean.class;

            setOnReadValue(new TSBWebDAVPropertyReadValueEvent(Server, "doReadProperty", readTypes)); //$NON-NLS-1$

            Class[] writeTypes = new Class[6];
            // These match write's call to the write handler: the property, URL, namespace, name,
            // the value as a plain String and the result flag.
            writeTypes[0] = TObject.class;
            writeTypes[1] = String.class;
            writeTypes[2] = String.class;
            writeTypes[3] = String.class;
            writeTypes[4] = String.class;
            writeTypes[5] = TSBBoolean.class;

            setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(Server, "doWriteProperty", writeTypes)); //$NON-NLS-1$

            Class[] removeTypes = new Class[5];
            // These match remove's call: the property, URL, namespace, name and the result flag.
            removeTypes[0] = TObject.class;
            removeTypes[1] = String.class;
            removeTypes[2] = String.class;
            removeTypes[3] = String.class;
            removeTypes[4] = TSBBoolean.class;

            setOnRemove(new TSBWebDAVPropertyRemoveEvent(Server, "doRemoveProperty", removeTypes)); //$NON-NLS-1$
        }
    }

    @Override
    public void Destroy()
    {
        // Each string goes to releaseString in a one-element array, and the field takes back
        // whatever the array holds afterwards, before the base class is destroyed.
        String[] namespaceRef = new String[]{FNamespace};
        SBUtils.releaseString(namespaceRef);
        FNamespace = namespaceRef[0];
        String[] nameRef = new String[]{FName};
        SBUtils.releaseString(nameRef);
        FName = nameRef[0];
        String[] descriptionRef = new String[]{FDescription};
        SBUtils.releaseString(descriptionRef);
        FDescription = descriptionRef[0];
        String[] descLangRef = new String[]{FDescLang};
        SBUtils.releaseString(descLangRef);
        FDescLang = descLangRef[0];

        super.Destroy();
    }

    /**
     * Returns false if the before-write hook vetoes or the write handler reports failure, and true
     * otherwise.
     */
    public final boolean write(final String URL, final String Value)
    {
        boolean result;
        TSBString Tmp = new TSBString();
        TSBBoolean Res = new TSBBoolean();

        result = false;
        result = true;
        // Value is copied into a TSBString holder, and the write handler later receives whatever
        // text the holder has after the before-write hook.
        TSBString.assign(Value).fpcDeepCopy(Tmp);

        // Res starts true, so a hook that leaves it alone lets the write go ahead.
        if (FLive && (((TSBWebDAVPropertyBeforeWriteValueEvent)FOnBeforeWriteValue).method.code != null))
        {
            TSBBoolean.assign(true).fpcDeepCopy(Res);
            FOnBeforeWriteValue.invoke(this, URL, FNamespace, FName, Tmp, Res);
            result = TSBBoolean.assign(Res);
        }

        // The missing-handler error is raised only while the write is still allowed; for example,
        // a live property whose before-write hook sets Res to false returns false even with no
        // write handler set.
        if (result)
        {
            if (((TSBWebDAVPropertyWriteValueEvent)FOnWriteValue).method.code != null)
            {
                TSBBoolean.assign(true).fpcDeepCopy(Res);
                FOnWriteValue.invoke(this, URL, FNamespace, FName, TSBString.assign(Tmp), Res);
                result = TSBBoolean.assign(Res);
            }
            else
            {
                throw new EElWebDAVServerError("Not all WebDAV property handlers set");
            }
        }

        return result;
    }

    /**
     * Reads without an XML element or extra parameter by passing both as null.
     */
    public final boolean read(final String URL, TSBString Value)
    {
        boolean result;
        result = false;
        result = read(URL, Value, null, null);
        return result;
    }

    public final boolean read(final String URL, TSBString Value, TElXMLDOMElement Element, TObject Param)
    {
        boolean result;
        TSBBoolean Res = new TSBBoolean();

        result = false;

        // The plain read handler takes priority, and the read-ex handler, which also receives
        // Param, is used only when no plain handler is set, so Param is ignored whenever a plain
        // handler exists.
        if (((TSBWebDAVPropertyReadValueEvent)FOnReadValue).method.code != null)
        {
            TSBBoolean.assign(true).fpcDeepCopy(Res);
            FOnReadValue.invoke(this, URL, FNamespace, FName, Value, Element, Res);
            result = TSBBoolean.assign(Res);
        }
        else
        {
            if (((TSBWebDAVPropertyReadExValueEvent)FOnReadExValue).method.code != null)
            {
                TSBBoolean.assign(true).fpcDeepCopy(Res);
                FOnReadExValue.invoke(this, URL, FNamespace, FName, Value, Element, Param, Res);
                result = TSBBoolean.assign(Res);
            }
            else
            {
                // The error text names the property as [namespace:name].
                String[] textRef = new String[]{""};
                system.fpc_unicodestr_concat_multi(textRef, new String[]{"Not all WebDAV property handlers set [", FNamespace, ":", FName, "]"});
                throw new EElWebDAVServerError(textRef[0]);
            }
        }

        // The after-read hook runs for live properties whether the read returned true or false,
        // and it cannot change the result.
        if (FLive)
        {
            if (((TSBWebDAVPropertyAfterReadValueEvent)FOnAfterReadValue).method.code != null)
            {
                FOnAfterReadValue.invoke(this, URL, FNamespace, FName, Value, Element);
            }
        }

        return result;
    }

    public final boolean remove(String URL)
    {
        boolean result;
        TSBBoolean Res = new TSBBoolean();

        result = false;

        // Res starts true, so the handler alone decides the result; with no handler,
        // EElWebDAVServerError is raised.
        if (((TSBWebDAVPropertyRemoveEvent)FOnRemove).method.code != null)
        {
            TSBBoolean.assign(true).fpcDeepCopy(Res);
            FOnRemove.invoke(this, URL, FNamespace, FName, Res);
            result = TSBBoolean.assign(Res);
        }
        else
        {
            throw new EElWebDAVServerError("Not all WebDAV property handlers set");
        }

        return result;
    }

    public String getNS()
    {
        String result;
        result = "";
        result = FNamespace;
        return result;
    }

    public String getName()
    {
        String result;
        result = "";
        result = FName;
        return result;
    }

    public boolean getLive()
    {
        boolean result;
        result = false;
        result = FLive;
        return result;
    }

    public boolean getProtect()
    {
        boolean result;
        result = false;
        result = FProtect;
        return result;
    }

    public boolean getAsXML()
    {
        boolean result;
        result = false;
        result = FAsXML;
        return result;
    }

    public boolean getPrincipalMatch()
    {
        boolean result;
        result = false;
        result = FPrincipalMatch;
        return result;
    }

    public boolean getPrincipal()
    {
        boolean result;
        result = false;
        result = FPrincipal;
        return result;
    }

    public boolean getAddressBook()
    {
        boolean result;
        result = false;
        result = FAddressBook;
        return result;
    }

    public boolean getCalendar()
    {
        boolean result;
        result = false;
        result = FCalendar;
        return result;
    }

    public boolean getCopy()
    {
        boolean result;
        result = false;
        result = FCopy;
        return result;
    }

    public boolean getSearch()
    {
        boolean result;
        result = false;
        result = FSearch;
        return result;
    }

    public void setSearch(boolean value)
    {
        FSearch = value;
    }

    public String getDescription()
    {
        String result;
        result = "";
        result = FDescription;
        return result;
    }

    public void setDescription(final String value)
    {
        FDescription = value;
    }

    public String getDescLang()
    {
        String result;
        result = "";
        result = FDescLang;
        return result;
    }

    public void setDescLang(final String value)
    {
        FDescLang = value;
    }

    /**
     * Returns a new event object filled from the stored one through fpcDeepCopy, not the field
     * itself.
     */
    public TSBWebDAVPropertyReadValueEvent getOnReadValue()
    {
        TSBWebDAVPropertyReadValueEvent result = new TSBWebDAVPropertyReadValueEvent();
        ((FpcBaseProcVarType) FOnReadValue).fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies value into the existing FOnReadValue through fpcDeepCopy instead of replacing the
     * field reference; the other handler getters and setters work the same way.
     */
    public void setOnReadValue(TSBWebDAVPropertyReadValueEvent value)
    {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnReadValue);
    }

    public TSBWebDAVPropertyReadExValueEvent getOnReadExValue()
    {
        TSBWebDAVPropertyReadExValueEvent result = new TSBWebDAVPropertyReadExValueEvent();
        ((FpcBaseProcVarType) FOnReadExValue).fpcDeepCopy(result);
        return result;
    }

    public void setOnReadExValue(TSBWebDAVPropertyReadExValueEvent value)
    {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnReadExValue);
    }

    public TSBWebDAVPropertyWriteValueEvent getOnWriteValue()
    {
        TSBWebDAVPropertyWriteValueEvent result = new TSBWebDAVPropertyWriteValueEvent();
        ((FpcBaseProcVarType) FOnWriteValue).fpcDeepCopy(result);
        return result;
    }

    public void setOnWriteValue(TSBWebDAVPropertyWriteValueEvent value)
    {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnWriteValue);
    }

    public TSBWebDAVPropertyAfterReadValueEvent getOnAfterReadValue()
    {
        TSBWebDAVPropertyAfterReadValueEvent result = new TSBWebDAVPropertyAfterReadValueEvent();
        ((FpcBaseProcVarType) FOnAfterReadValue).fpcDeepCopy(result);
        return result;
    }

    public void setOnAfterReadValue(TSBWebDAVPropertyAfterReadValueEvent value)
    {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnAfterReadValue);
    }

    public TSBWebDAVPropertyBeforeWriteValueEvent getOnBeforeWriteValue()
    {
        TSBWebDAVPropertyBeforeWriteValueEvent result = new TSBWebDAVPropertyBeforeWriteValueEvent();
        ((FpcBaseProcVarType) FOnBeforeWriteValue).fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeWriteValue(TSBWebDAVPropertyBeforeWriteValueEvent value)
    {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnBeforeWriteValue);
    }

    public TSBWebDAVPropertyRemoveEvent getOnRemove()
    {
        TSBWebDAVPropertyRemoveEvent result = new TSBWebDAVPropertyRemoveEvent();
        ((FpcBaseProcVarType) FOnRemove).fpcDeepCopy(result);
        return result;
    }

    public void setOnRemove(TSBWebDAVPropertyRemoveEvent value)
    {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRemove);
    }

    /**
     * Leaves namespace, name, description and language null, all flags false and no handler bound,
     * whereas the main constructor sets the description to empty and the language to en.
     */
    public TElWebDAVProperty()
    {
        super();
    }
}

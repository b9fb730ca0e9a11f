package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import ObnoRix.XML.TElXMLDOMElement;
import org.freepascal.rtl.TObject;

/**
 * Server object holding the WebDAV property definitions in FPropList. setupStandardProperties
 * rebuilds the standard set from the ACL, CardDAV and CalDAV options and from the quota event.
 */
public class TElWebDAVServer extends TSBBaseObject
{
    /**
     * Owns its TElWebDAVProperty entries. setupStandardProperties frees every entry before
     * clearing the list, so an entry must not be freed elsewhere or shared with another owner.
     */
    protected ArrayList FPropList;
    /**
     * setupStandardProperties only checks whether this event has handler code assigned. That
     * decides if the two quota properties are registered.
     */
    protected TSBWebDAVQueryQuotaEvent FOnQueryQuota;

    /*
     * Builds the standard WebDAV property list: frees and clears the existing properties and
     * registers the DAV:, CardDAV and CalDAV properties, with their read, write and remove
     * handlers, depending on the server options.
     */
    protected final void setupStandardProperties()
    {
        // Reused for each definition in turn. After the freeing loop it holds null, written back
        // from freeAndNil.
        TElWebDAVProperty Prop   = null;
        {
            // Frees every entry in the list, not only the ones this method registers. A property
            // added earlier by other code is lost when the list is rebuilt.
            int index=0;
            // index++==stop compares the old index, so the body runs for indexes 0 through stop
            // inclusive. For example, with 3 entries stop is 2, and items 0, 1 and 2 are freed.
            int stop=FPropList.getCount() - 1;
            // On an empty list stop is -1 and this guard skips the loop. Without it the do-while
            // body would run once with index 0.
            if(index<=stop)
            do
            {
                Prop = (TElWebDAVProperty) FPropList.getItem(index);
                // freeAndNil takes its target through a one-element array so it can set the
                // reference to null, and the result is copied back into Prop. The list slot still
                // points at the freed object until the clear below.
                Object[] tempVar = new Object[1];
                tempVar[0] = Prop;
                SBUtils.freeAndNil(tempVar);
                Prop = (TElWebDAVProperty) tempVar[0];
            } while(!(index++==stop));
        }
        ((java.util.ArrayList) FPropList).clear();
        // Entries built with true as the last flag get no read, write or remove handler from this
        // method. Every other entry gets all three.
        Prop = new TElWebDAVProperty(this, "DAV:", "displayname", true, false, false,
        false, false, false, false, true);
        // displayname is the only property this method marks as searchable.
        Prop.setSearch(true);
        Prop.setDescription("Full name");
        addProperty(Prop);
        Prop = new TElWebDAVProperty(this, "DAV:", "getcontentlanguage", true, false, false,
        false, false, false, false, true);
        addProperty(Prop);
        Prop = new TElWebDAVProperty(this, "DAV:", "getcontenttype", true, false, false,
        false, false, false, false, true);
        addProperty(Prop);
        Prop = new TElWebDAVProperty(this, "DAV:", "getetag", true, false, false,
        false, false, false, false, true);
        addProperty(Prop);
        // Each handler is bound by a method name string plus its exact parameter types. Renaming a
        // do* method or changing its parameters breaks the binding without any compile error. Read
        // handlers take TObject, three Strings, TSBString, TElXMLDOMElement and TSBBoolean. Write
        // handlers take TObject, four Strings and TSBBoolean. Remove handlers take TObject, three
        // Strings and TSBBoolean.
        Prop = new TElWebDAVProperty(null, "DAV:", "creationdate", true, true, false, false,
        false, false, false, false);
        Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
        "doCreationDateReadValue", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
        // creationdate and getlastmodified have their own write handlers. Apart from acl, every
        // other write handler in this method is doSuccessStubWriteValue.
        Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
        "doCreationDateWriteValue", new Class [] { TObject.class, String.class, String.class,
        String.class, String.class, TSBBoolean.class }));
        // Every property in this method that gets handlers shares doSuccessStubRemove for removal.
        Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
        "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBBoolean.class }));
        addProperty(Prop);
        Prop = new TElWebDAVProperty(null, "DAV:", "getlastmodified", true, true, false,
        false, false, false, false, false);
        Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
        "doLastModifiedReadValue", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
        Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
        "doLastModifiedWriteValue", new Class [] { TObject.class, String.class, String.class,
        String.class, String.class, TSBBoolean.class }));
        Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
        "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBBoolean.class }));
        addProperty(Prop);
        Prop = new TElWebDAVProperty(null, "DAV:", "getcontentlength", true, true, false,
        false, false, false, false, false);
        Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
        "doContentLengthReadValue", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
        // Unlike creationdate and getlastmodified, getcontentlength takes writes through the
        // shared stub.
        Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
        "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
        String.class, String.class, TSBBoolean.class }));
        Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
        "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBBoolean.class }));
        addProperty(Prop);
        Prop = new TElWebDAVProperty(null, "DAV:", "resourcetype", true, true, true, false,
        false, false, false, false);
        Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
        "doResourceTypeReadValue", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
        Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
        "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
        String.class, String.class, TSBBoolean.class }));
        Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
        "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBBoolean.class }));
        addProperty(Prop);
        Prop = new TElWebDAVProperty(null, "DAV:", "lockdiscovery", true, true, true, false,
        false, false, false, false);
        Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
        "doLockdiscoveryReadValue", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
        Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
        "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
        String.class, String.class, TSBBoolean.class }));
        Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
        "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBBoolean.class }));
        addProperty(Prop);
        Prop = new TElWebDAVProperty(null, "DAV:", "supportedlock", true, true, true, false,
        false, false, false, false);
        Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
        "doSupportedlockReadValue", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
        Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
        "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
        String.class, String.class, TSBBoolean.class }));
        Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
        "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBBoolean.class }));
        addProperty(Prop);
        // The quota properties are registered only when a quota handler has code assigned.
        // FOnQueryQuota is dereferenced here without a null test, so the field must hold an event
        // object even when no handler is set.
        if (((TSBWebDAVQueryQuotaEvent) this.FOnQueryQuota).method.code!= null)
        {
            Prop = new TElWebDAVProperty(null, "DAV:", "quota-available-bytes", true, true, false,
            false, false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doQuotaAvailableReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "quota-used-bytes", true, true, false,
            false, false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doQuotaUsedReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
        }
        // The ACL properties need both UseACL and a principal backend. If either is missing, none
        // of the entries in this block are registered, even with UseACL turned on.
        if ((getACLOptions().getUseACL()) && (getACLOptions().getPrincipalBackend()!= null))
        {
            Prop = new TElWebDAVProperty(null, "DAV:", "alternate-URI-set", true, true, true,
            false, true, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doAltURISetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "principal-URL", true, true, true, true,
            true, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doPrincipalURLReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "group-member-set", true, true, true,
            false, true, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doGroupMemberSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "group-membership", true, true, true,
            false, true, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doGroupMembershipReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "owner", true, true, true, true, false,
            false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doOwnerReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "group", true, true, true, true,
            false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doGroupReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "current-user-privilege-set", true, true,
            true, false, false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doCurrentUserPrivilegeSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "supported-privilege-set", true, true,
            true, false, false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doSupportedPrivilegeSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "acl-restrictions", true, true, true, false,
            false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doAclRestrictionsReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "acl", true, true, true, false,
            false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doAclReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            // acl is the only property in the ACL block with its own write handler. All the others
            // in this block use the stub.
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doAclWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "inherited-acl-set", true, true, true,
            false, false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doInheritedAclSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "principal-collection-set", true, true,
            true, false, false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doPrincipalCollectionSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "supported-report-set", true, true,
            true, false, false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doSupportedReportSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "current-user-principal", true, true,
            true, false, false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doCurrentUserPrincipalReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
        }
        // The CardDAV properties use the urn:ietf:params:xml:ns:carddav namespace and are added
        // only when CardDAV is enabled.
        if (getCardDAVOptions().getUseCardDAV())
        {
            Prop = new TElWebDAVProperty(this, "urn:ietf:params:xml:ns:carddav", "addressbook-description",
            true, false, false, false, false, true, false, true);
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:carddav", "supported-address-data",
            true, true, true, false, false, true, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doSupportedAddressDataReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            // max-resource-size is also registered under the CalDAV namespace below, with
            // doMaxCalResourceSizeReadValue. The two entries share a local name and differ only by
            // namespace and handler.
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:carddav", "max-resource-size",
            true, true, false, false, false, true, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doMaxCardResourceSizeReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:carddav", "addressbook-home-set",
            true, true, true, true, true, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doAddressBookHomeSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            // principal-address is the only entry built with the server as first argument that
            // still gets read, write and remove handlers.
            Prop = new TElWebDAVProperty(this, "urn:ietf:params:xml:ns:carddav", "principal-address",
            true, true, true, true, true, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doPrincipalAddressReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            // supported-collation-set also appears in both namespaces. It is read by
            // doCardSupportedCollationSetReadValue here and by doCalSupportedCollationSetReadValue
            // in the CalDAV block.
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:carddav", "supported-collation-set",
            true, true, true, false, false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doCardSupportedCollationSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:carddav", "address-data",
            true, true, true, false, false, false, false, false);
            // address-data uses the ReadEx event, whose handler takes an extra TObject before the
            // TSBBoolean. doAddressDataReadValue must match that longer parameter list, not the
            // plain read one.
            Prop.setOnReadExValue(new TSBWebDAVPropertyReadExValueEvent(this,
            "doAddressDataReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TObject.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
        }
        // The CalDAV properties use the urn:ietf:params:xml:ns:caldav namespace. This block runs
        // after the CardDAV block, so with both enabled the CardDAV entries are added to FPropList
        // first.
        if (getCalDAVOptions().getUseCalDAV())
        {
            Prop = new TElWebDAVProperty(this, "urn:ietf:params:xml:ns:caldav", "calendar-description",
            true, false, false, false, false, false, true, true);
            addProperty(Prop);
            Prop = new TElWebDAVProperty(this, "urn:ietf:params:xml:ns:caldav", "calendar-timezone",
            true, false, false, false, false, false, true, true);
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:caldav", "supported-calendar-data",
            true, true, true, false, false, false, true, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doSupportedCalendarDataReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:caldav",
            "supported-calendar-component-set", true, true, true, false, false, false, true, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doSupportedCalendarComponentSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            // Same local name as the CardDAV max-resource-size above, but read through its own
            // CalDAV handler.
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:caldav", "max-resource-size",
            true, true, false, false, false, false, true, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doMaxCalResourceSizeReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:caldav", "min-date-time",
            true, true, false, false, false, false, true, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doMinDataTimeReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:caldav", "max-date-time",
            true, true, false, false, false, false, true, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doMaxDataTimeReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:caldav", "max-instances",
            true, true, false, false, false, false, true, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doMaxInstancesReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:caldav", "max-attendees-per-instance",
            true, true, false, false, false, false, true, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doMaxAttendeesPerInstanceReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:caldav", "calendar-home-set",
            true, true, true, false, true, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doCalendarHomeSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:caldav", "supported-collation-set",
            true, true, true, false, false, false, true, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doCalSupportedCollationSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:caldav", "calendar-data",
            true, true, true, false, false, false, false, false);
            // calendar-data uses the ReadEx event like address-data, so doCalendarDataReadValue
            // must take the extra TObject parameter before the TSBBoolean.
            Prop.setOnReadExValue(new TSBWebDAVPropertyReadExValueEvent(this,
            "doCalendarDataReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TObject.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
        }
    }
}

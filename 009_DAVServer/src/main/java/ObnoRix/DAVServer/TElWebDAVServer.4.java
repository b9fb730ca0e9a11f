package ObnoRix.DAVServer;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElVFSEntryInformation;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileType;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import org.freepascal.rtl.TObject;

/**
 * Property read and write handlers of the WebDAV server that fill or store DAV properties
 * such as principals, ACL sets, locks, resource types, sizes, dates and CardDAV/CalDAV
 * capabilities.
 */
public class TElWebDAVServer extends TSBBaseObject
{
    /**
     * Request being served. The group handlers read its URL instead of their URL argument.
     */
    protected TElHTTPServerRequestParams FCurrentRequest;

    /**
     * Adapter used for entry size, dates and date updates. A nonzero status from it is treated as
     * failure.
     */
    protected TElCustomFileSystemAdapter FFSAdapter;

    /**
     * Authenticated principal, or null, which current-user-principal reports as unauthenticated.
     */
    protected TElWebDAVPrincipal FPrincipal;

    /**
     * Name used to find the principal for the alternate URI set and the principal URL.
     */
    protected String FUsername;

  /**
   * Writes each address book home of URL as a DAV href child of Element. Success is always true.
   */
  protected final void doAddressBookHomeSetReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElStringList List;
    TElXMLDOMDocument Doc;
    TElXMLDOMElement Elem;

    List = new TElStringList();
    try
    {
      // The backend's result is not checked, so an empty list still succeeds with no href
      // children.
      getACLOptions().getPrincipalBackend().getPrincipalAddressBookHomeSet(URL, List);

      Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();

      int tempVar = List.getCount() - 1;
      for (int i = 0; i <= tempVar; i++)
      {
        Elem = Doc.createElementNS("DAV:",
          appendPrefix("DAV:", "href"));
        Elem.setTextContent(List.getString(i));
        ((TElXMLDOMNode)(Element)).appendChild(Elem);
      }
    }
    finally
    {
      // freeAndNil takes a one-element array so it can clear the slot. Copying it back leaves the
      // local reference null. This runs on every exit path, including exceptions from the XML
      // calls.
      Object[] os = new Object[1];
      os[0] = List;
      SBUtils.freeAndNil(os);
      List = (TElStringList) os[0];
    }

    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  protected final void doAltURISetReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElWebDAVPrincipal Principal;
    TElXMLDOMDocument Doc;
    TElXMLDOMElement Elem;
    int i;

    Principal = getACLOptions().getPrincipalBackend()
        .findPrincipalByName(FUsername);

    // The set is read from the principal named by FUsername, not from URL. Groups and unknown
    // names give Success false.
    if (!(Principal != null) || Principal.getIsGroup())
    {
      TSBBoolean.assign(false).fpcDeepCopy(Success);
      return;
    }

    Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();
    int tempVar = Principal.getAlternateURISet().getCount() - 1;
    for (i = 0; i <= tempVar; i++)
    {
      Elem = Doc.createElementNS("DAV:",
        appendPrefix("DAV:", "href"));
      Elem.setTextContent(Principal.getAlternateURISet().getString(i));
      ((TElXMLDOMNode)(Element)).appendChild(Elem);
    }

    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  /**
   * Reports the entry size as a decimal string in Value.
   */
  protected final void doContentLengthReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElVFSEntryInformation Info;

    Info = new TElVFSEntryInformation();
    try
    {
      // A nonzero status from the adapter means the entry could not be read; Value is left
      // untouched in that case.
      if (FFSAdapter.getEntryInformation(URL, Info) != 0)
        TSBBoolean.assign(false).fpcDeepCopy(Success);
      else
      {
        TSBString.assign(SBStrUtils.intToStr(Info.getSize()))
            .fpcDeepCopy(Value);
        TSBBoolean.assign(true).fpcDeepCopy(Success);
      }
    }
    finally
    {
      Object[] os = new Object[1];
      os[0] = Info;
      SBUtils.freeAndNil(os);
      Info = (TElVFSEntryInformation) os[0];
    }
  }

  /**
   * Reports the creation date of the entry at URL in ISO form.
   */
  protected final void doCreationDateReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElVFSEntryInformation Info;

    Info = new TElVFSEntryInformation();
    try
    {
      if (FFSAdapter.getEntryInformation(URL, Info) != 0)
        TSBBoolean.assign(false).fpcDeepCopy(Success);
      else
      {
        // Creation date is rendered in ISO form, while last-modified below uses the HTTP date
        // form. Each writer parses the same form its reader produces.
        TSBString.assign(SBWebDAVCommon.dateTimeToISOTime(Info.getDateCreated()))
            .fpcDeepCopy(Value);
        TSBBoolean.assign(true).fpcDeepCopy(Success);
      }
    }
    finally
    {
      Object[] os = new Object[1];
      os[0] = Info;
      SBUtils.freeAndNil(os);
      Info = (TElVFSEntryInformation) os[0];
    }
  }

  /**
   * Parses an ISO time and stores it as the creation date of URL.
   */
  protected final void doCreationDateWriteValue(TObject Sender, String URL, String NS,
      String Name, String Value, TSBBoolean Success)
  {
    boolean Res;
    TElVFSEntryInformation Info;

    Info = new TElVFSEntryInformation();
    try
    {
      // The value is parsed before the adapter call; if parsing throws, finally still frees Info
      // and Success is not assigned.
      Info.setDateCreated(SBWebDAVCommon.isoTimeToDateTime(Value));
      if (FFSAdapter.setEntryInformation(URL, Info, 4) != 0)
        Res = false;
      else
        Res = true;

      // Success mirrors the adapter status: zero means stored.
      TSBBoolean.assign(Res).fpcDeepCopy(Success);
    }
    finally
    {
      Object[] os = new Object[1];
      os[0] = Info;
      SBUtils.freeAndNil(os);
      Info = (TElVFSEntryInformation) os[0];
    }
  }

  protected final void doCurrentUserPrincipalReadValue(TObject Sender, String URL,
      String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElXMLDOMDocument Doc;
    TElXMLDOMElement Elem;

    Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();
    // A null FPrincipal is reported as DAV unauthenticated instead of failing, so this property
    // always succeeds.
    if (FPrincipal == null)
      Elem = Doc.createElementNS("DAV:",
        appendPrefix("DAV:", "unauthenticated"));
    else
    {
      Elem = Doc.createElementNS("DAV:",
        appendPrefix("DAV:", "href"));
      Elem.setTextContent(FPrincipal.getURL());
    }

    ((TElXMLDOMNode)(Element)).appendChild(Elem);

    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  protected final void doGroupMemberSetReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElStringList SL;
    TElXMLDOMDocument Doc;
    TElXMLDOMElement Elem;
    int i;

    SL = new TElStringList();
    try
    {
      // The lookup uses the URL of the current request, not the URL argument. If the backend
      // returns false, Success is set to false and the return skips the true assignment after the
      // try block, while finally still frees SL.
      if (!getACLOptions().getPrincipalBackend().getGroupMemberSet(FCurrentRequest.getURL(), SL))
      {
        TSBBoolean.assign(false).fpcDeepCopy(Success);
        return;
      }

      Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();

      int tempVar = SL.getCount() - 1;
      for (i = 0; i <= tempVar; i++)
      {
        Elem = Doc.createElementNS("DAV:",
          appendPrefix("DAV:", "href"));
        Elem.setTextContent(SL.getString(i));
        ((TElXMLDOMNode)(Element)).appendChild(Elem);
      }
    }
    finally
    {
      Object[] os = new Object[1];
      os[0] = SL;
      SBUtils.freeAndNil(os);
      SL = (TElStringList) os[0];
    }

    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  protected final void doGroupMembershipReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElXMLDOMDocument Doc;
    TElXMLDOMElement Elem;
    TElStringList SL;
    int i;

    SL = new TElStringList();
    try
    {
      // Same pattern as the group member set: keyed by the current request URL, and a false result
      // returns early with Success false after SL is freed.
      if (!getACLOptions().getPrincipalBackend().getGroupMembership(FCurrentRequest.getURL(), SL))
      {
        TSBBoolean.assign(false).fpcDeepCopy(Success);
        return;
      }

      Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();
      int tempVar = SL.getCount() - 1;
      for (i = 0; i <= tempVar; i++)
      {
        Elem = Doc.createElementNS("DAV:",
          appendPrefix("DAV:", "href"));
        Elem.setTextContent(SL.getString(i));
        ((TElXMLDOMNode)(Element)).appendChild(Elem);
      }
    }
    finally
    {
      Object[] os = new Object[1];
      os[0] = SL;
      SBUtils.freeAndNil(os);
      SL = (TElStringList) os[0];
    }

    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  /**
   * Reports the modification date in HTTP date form.
   */
  protected final void doLastModifiedReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElVFSEntryInformation Info;

    Info = new TElVFSEntryInformation();
    try
    {
      if (FFSAdapter.getEntryInformation(URL, Info) != 0)
        TSBBoolean.assign(false).fpcDeepCopy(Success);
      else
      {
        TSBString.assign(TElHTTPUtils.dateTimeToHTTPTime(Info.getDateModified()))
            .fpcDeepCopy(Value);
        TSBBoolean.assign(true).fpcDeepCopy(Success);
      }
    }
    finally
    {
      Object[] os = new Object[1];
      os[0] = Info;
      SBUtils.freeAndNil(os);
      Info = (TElVFSEntryInformation) os[0];
    }
  }

  /**
   * Stores an HTTP date as the modification date of URL.
   */
  protected final void doLastModifiedWriteValue(TObject Sender, String URL, String NS,
      String Name, String Value, TSBBoolean Success)
  {
    boolean Res;
    TElVFSEntryInformation Info;

    Info = new TElVFSEntryInformation();
    try
    {
      // Parses the HTTP date form that doLastModifiedReadValue emits, then stores it through the
      // adapter with its own flag value.
      Info.setDateModified(TElHTTPUtils.httpTimeToDateTime(Value));

      if (FFSAdapter.setEntryInformation(URL, Info, 2) != 0)
        Res = false;
      else
        Res = true;

      TSBBoolean.assign(Res).fpcDeepCopy(Success);
    }
    finally
    {
      Object[] os = new Object[1];
      os[0] = Info;
      SBUtils.freeAndNil(os);
      Info = (TElVFSEntryInformation) os[0];
    }
  }

  protected final void doMaxCalResourceSizeReadValue(TObject Sender, String URL,
      String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    int Limit;

    // A configured size of zero or less means no limit, which is reported as the largest int: 0
    // gives "2147483647".
    if (getCalDAVOptions().getMaxResourceSize() <= 0)
      Limit = Integer.MAX_VALUE;
    else
      Limit = getCalDAVOptions().getMaxResourceSize();

    TSBString.assign(SBStrUtils.intToStr(Limit)).fpcDeepCopy(Value);
    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  protected final void doMaxCardResourceSizeReadValue(TObject Sender, String URL,
      String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    int Limit;

    // Same rule as the CalDAV limit: a non-positive setting is published as 2147483647.
    if (getCardDAVOptions().getMaxResourceSize() <= 0)
      Limit = Integer.MAX_VALUE;
    else
      Limit = getCardDAVOptions().getMaxResourceSize();

    TSBString.assign(SBStrUtils.intToStr(Limit)).fpcDeepCopy(Value);
    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  protected final void doPrincipalCollectionSetReadValue(TObject Sender, String URL,
      String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElStringList List;
    TElXMLDOMDocument Doc;
    TElXMLDOMElement Elem;
    int i;

    List = new TElStringList();

    try
    {
      // As with the home set, an empty collection set yields an empty element with Success true.
      getACLOptions().getPrincipalBackend().getPrincipalCollectionSet(URL, List);
      Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();

      int tempVar = List.getCount() - 1;
      for (i = 0; i <= tempVar; i++)
      {
        Elem = Doc.createElementNS("DAV:",
          appendPrefix("DAV:", "href"));
        Elem.setTextContent(List.getString(i));
        ((TElXMLDOMNode)(Element)).appendChild(Elem);
      }
    }
    finally
    {
      Object[] os = new Object[1];
      os[0] = List;
      SBUtils.freeAndNil(os);
      List = (TElStringList) os[0];
    }

    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  protected final void doPrincipalURLReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElWebDAVPrincipal Principal;
    TElXMLDOMElement Elem;

    Principal = getACLOptions().getPrincipalBackend()
        .findPrincipalByName(FUsername);

    // Unknown users and group principals make the property fail rather than return an empty value.
    if (!(Principal != null) || Principal.getIsGroup())
    {
      TSBBoolean.assign(false).fpcDeepCopy(Success);
      return;
    }

    // A null Element means the caller wants the URL as a plain string in Value. Otherwise it is
    // appended as a DAV href child.
    if (Element == null)
      TSBString.assign(Principal.getURL()).fpcDeepCopy(Value);
    else
    {
      Elem = ((TElXMLDOMNode)(Element)).getOwnerDocument().createElementNS(
          "DAV:",
        appendPrefix("DAV:", "href"));
      Elem.setTextContent(Principal.getURL());

      ((TElXMLDOMNode)(Element)).appendChild(Elem);
    }

    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  /**
   * Builds resourcetype children from the resource kind and the principal, address book and
   * calendar flags.
   */
  protected final void doResourceTypeReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TSBBoolean IsPrincipal = new TSBBoolean();
    TSBBoolean IsAddressBook = new TSBBoolean();
    TSBBoolean IsCalendar = new TSBBoolean();
    TElXMLDOMDocument Doc;
    TElXMLDOMElement Elem;
    TSBFileType FileType;

    FileType = TSBFileType.sftUnknown;
    // The sftUnknown assignment above is always overwritten here. resourceType also fills the
    // three flags read below.
    FileType = resourceType(URL, IsPrincipal, IsAddressBook, IsCalendar);

    Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();
    // ordinal 2 denotes a directory (collection)
    if (FileType.fpcOrdinal() == 2)
    {
        Elem = Doc.createElementNS("DAV:",
          appendPrefix("DAV:", "collection"));
        ((TElXMLDOMNode)(Element)).appendChild(Elem);
        // An address book flag wins over a calendar flag, so at most one of the two markers
        // follows the collection element.
        if (TSBBoolean.assign(IsAddressBook))
        {
          Elem = Doc.createElementNS("urn:ietf:params:xml:ns:carddav",
            appendPrefix("urn:ietf:params:xml:ns:carddav", "addressbook"));
          ((TElXMLDOMNode)(Element)).appendChild(Elem);
        }
        else if (TSBBoolean.assign(IsCalendar))
        {
          Elem = Doc.createElementNS("urn:ietf:params:xml:ns:caldav",
            appendPrefix("urn:ietf:params:xml:ns:caldav", "calendar"));
          ((TElXMLDOMNode)(Element)).appendChild(Elem);
        }
    }
    else
    {
        // A principal marker is only added to non-collection resources, so a directory flagged as
        // a principal reports just collection. An unknown type still succeeds with an empty value.
        if (TSBBoolean.assign(IsPrincipal))
        {
          Elem = Doc.createElementNS("DAV:",
            appendPrefix("DAV:", "principal"));
          ((TElXMLDOMNode)(Element)).appendChild(Elem);
        }
    }

    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  protected final void doSupportedAddressDataReadValue(TObject Sender, String URL,
      String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElXMLDOMDocument Doc;
    TElXMLDOMElement Elem;

    Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();

    // Two address-data-type entries are published, vCard 3.0 and 4.0, both under content type
    // text/vcard.
    Elem = Doc.createElementNS("urn:ietf:params:xml:ns:carddav",
      appendPrefix("urn:ietf:params:xml:ns:carddav", "address-data-type"));
    Elem.setAttributeNS("urn:ietf:params:xml:ns:carddav", "content-type",
      "text/vcard");
    Elem.setAttributeNS("urn:ietf:params:xml:ns:carddav", "version", "3.0");
    ((TElXMLDOMNode)(Element)).appendChild(Elem);

    Elem = Doc.createElementNS("urn:ietf:params:xml:ns:carddav",
      appendPrefix("urn:ietf:params:xml:ns:carddav", "address-data-type"));
    Elem.setAttributeNS("urn:ietf:params:xml:ns:carddav", "content-type",
      "text/vcard");
    Elem.setAttributeNS("urn:ietf:params:xml:ns:carddav", "version", "4.0");
    ((TElXMLDOMNode)(Element)).appendChild(Elem);
    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  protected final void doSupportedlockReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElXMLDOMDocument Doc;
    TElXMLDOMElement Elem;
    TElXMLDOMElement Sub1;
    TElXMLDOMElement Sub2;

    Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();
    // Two lock entries are advertised, both for write locks: one exclusive and one shared. Sub1
    // and Sub2 are reused for each level.
    Elem = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "lockentry"));
    ((TElXMLDOMNode)(Element)).appendChild(Elem);
    Sub1 = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "lockscope"));
    ((TElXMLDOMNode)(Elem)).appendChild(Sub1);
    Sub2 = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "exclusive"));
    ((TElXMLDOMNode)(Sub1)).appendChild(Sub2);

    Sub1 = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "locktype"));
    ((TElXMLDOMNode)(Elem)).appendChild(Sub1);
    Sub2 = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "write"));
    ((TElXMLDOMNode)(Sub1)).appendChild(Sub2);

    Elem = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "lockentry"));
    ((TElXMLDOMNode)(Element)).appendChild(Elem);
    Sub1 = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "lockscope"));
    ((TElXMLDOMNode)(Elem)).appendChild(Sub1);
    Sub2 = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "shared"));
    ((TElXMLDOMNode)(Sub1)).appendChild(Sub2);

    Sub1 = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "locktype"));
    ((TElXMLDOMNode)(Elem)).appendChild(Sub1);
    Sub2 = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "write"));
    ((TElXMLDOMNode)(Sub1)).appendChild(Sub2);

    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  /**
   * Lists the REPORT methods supported for the resource.
   */
  protected final void doSupportedReportSetReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElXMLDOMDocument Doc;
    TElXMLDOMElement Elem;

    Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();

    // The four ACL reports are listed for every resource. CardDAV and CalDAV reports are added
    // only when those options are on.
    Elem = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "acl-principal-prop-set"));
    ((TElXMLDOMNode)(Element)).appendChild(Elem);
    Elem = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "principal-match"));
    ((TElXMLDOMNode)(Element)).appendChild(Elem);
    Elem = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "principal-property-search"));
    ((TElXMLDOMNode)(Element)).appendChild(Elem);
    Elem = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "principal-search-property-set"));
    ((TElXMLDOMNode)(Element)).appendChild(Elem);

    // Address book reports only appear when CardDAV is enabled.
    if (getCardDAVOptions().getUseCardDAV())
    {
      Elem = Doc.createElementNS("urn:ietf:params:xml:ns:carddav",
        appendPrefix("urn:ietf:params:xml:ns:carddav", "addressbook-query"));
      ((TElXMLDOMNode)(Element)).appendChild(Elem);
      Elem = Doc.createElementNS("urn:ietf:params:xml:ns:carddav",
        appendPrefix("urn:ietf:params:xml:ns:carddav", "addressbook-multiget"));
      ((TElXMLDOMNode)(Element)).appendChild(Elem);
    }
    // Calendar query, multiget and free-busy reports only appear when CalDAV is enabled.
    if (getCalDAVOptions().getUseCalDAV())
    {
      Elem = Doc.createElementNS("urn:ietf:params:xml:ns:caldav",
        appendPrefix("urn:ietf:params:xml:ns:caldav", "calendar-query"));
      ((TElXMLDOMNode)(Element)).appendChild(Elem);
      Elem = Doc.createElementNS("urn:ietf:params:xml:ns:caldav",
        appendPrefix("urn:ietf:params:xml:ns:caldav", "calendar-multiget"));
      ((TElXMLDOMNode)(Element)).appendChild(Elem);
      Elem = Doc.createElementNS("urn:ietf:params:xml:ns:caldav",
        appendPrefix("urn:ietf:params:xml:ns:caldav", "free-busy-query"));
      ((TElXMLDOMNode)(Element)).appendChild(Elem);
    }

    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

}

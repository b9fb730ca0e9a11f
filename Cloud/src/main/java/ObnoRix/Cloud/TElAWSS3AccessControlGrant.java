/*
 * Models one S3 access-control grant, a grantee plus a permission, and converts it to and from a
 * <Grant> XML element. Callers either fill the fields through setters and call saveToXML, or call
 * a loadFromXML overload. The overloads pass the input from string to stream, to DOM document, to
 * element, and the element overload does the parsing. Both directions share the same fields: the
 * grantee type picks which identity string is written, and the two unknown enum values fall back
 * to the free-form custom grantee and custom permission strings.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

public class TElAWSS3AccessControlGrant extends TSBBaseObject
{
    /**
     * Chooses which identity field saveToXML writes; acqtUnknown defers to FCustomGrantee.
     */
    protected TSBAWSS3AccessControlGranteeType FGranteeType;
    protected String FUserID;
    protected String FUserDisplayName;
    protected String FGroupURI;
    protected String FEmail;
    protected TSBAWSS3AccessControlPermission FPermission;
    /**
     * Raw permission text, written only when FPermission is acpUnknown. loadFromXML fills it
     * whenever the element's permission text matches none of the five known names.
     */
    protected String FCustomPermission;
    /**
     * Raw markup that, for acqtUnknown, replaces the whole opening of the output; loadFromXML only
     * clears it, through reset.
     */
    protected String FCustomGrantee;

    public TElAWSS3AccessControlGrant()
    {
        // Calling reset here leaves every string field empty rather than null, so saveToXML can
        // concatenate them right after construction.
        reset();
    }

    /**
     * Restores the unknown grantee and permission and empties all strings. loadFromXML calls it
     * before parsing so that fields absent from the new element don't keep earlier values.
     */
    public final void reset()
    {
        FGranteeType = TSBAWSS3AccessControlGranteeType.acqtUnknown;
        FCustomGrantee = "";
        FUserID = "";
        FUserDisplayName = "";
        FGroupURI = "";
        FEmail = "";
        FPermission = TSBAWSS3AccessControlPermission.acpUnknown;
        FCustomPermission = "";
    }

    /**
     * Builds the XML by string concatenation: the <Grant> opening and grantee markup chosen by
     * FGranteeType, then the permission element. For example, acgtGroup with URI "u" and acpRead
     * gives <Grant><Grantee …
     * xsi:type="Group"><URI>u</URI></Grantee><Permission>READ</Permission></Grant>.
     */
    public final String saveToXML()
    {
        String result = "";
        String PermStr;
        PermStr = "";
        result = "<Grant>";
        // Switching on a null grantee type throws NullPointerException. For acqtUnknown with an
        // empty custom grantee, no grantee element is emitted and only "<Grant>" precedes the
        // permission.
        switch (FGranteeType)
        {
            case acgtCanonicalUser: 
                result = result + "<Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"CanonicalUser\"><ID>" + FUserID + "</ID><DisplayName>" + FUserDisplayName + "</DisplayName></Grantee>";
                break;
            case acgtAmazonCustomerByEmail: 
                result = result + "<Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"AmazonCustomerByEmail\"><EmailAddress>" + FEmail + "</EmailAddress></Grantee>";
                break;
            case acgtGroup: 
                result = result + "<Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"Group\"><URI>" + FGroupURI + "</URI></Grantee>";
                break;
            case acqtUnknown: 
                // A non-empty FCustomGrantee replaces the text built so far instead of appending to
                // it. FCustomGrantee must therefore supply the opening <Grant> tag and the grantee
                // markup itself. Only <Permission>…</Permission></Grant> is added after it.
                if (!"".equals(FCustomGrantee))
                    result = FCustomGrantee;
                break;
            case acgtAuthenticatedUsersGroup: 
                // The three well-known group types write a fixed URI and ignore FGroupURI.
                result = result + "<Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"Group\"><URI>http://acs.amazonaws.com/groups/global/AuthenticatedUsers</URI></Grantee>";
                break;
            case acgtAllUsersGroup: 
                result = result + "<Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"Group\"><URI>http://acs.amazonaws.com/groups/global/AllUsers</URI></Grantee>";
                break;
            case acgtLogDeliveryGroup: 
                result = result + "<Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"Group\"><URI>http://acs.amazonaws.com/groups/s3/LogDelivery</URI></Grantee>";
                break;
        }
        // getPermission returns FPermission, so a null permission here also throws
        // NullPointerException.
        switch (getPermission())
        {
            case acpRead: 
                PermStr = "READ";
                break;
            case acpWrite: 
                PermStr = "WRITE";
                break;
            case acpReadACP: 
                PermStr = "READ_ACP";
                break;
            case acpWriteACP: 
                PermStr = "WRITE_ACP";
                break;
            case acpFullControl: 
                PermStr = "FULL_CONTROL";
                break;
            case acpUnknown: 
                // The custom text goes in verbatim, so a permission loaded from unrecognized input
                // round-trips unchanged; an empty custom permission gives
                // <Permission></Permission>.
                PermStr = FCustomPermission;
                break;
        }
        result = result + "<Permission>" + PermStr + "</Permission></Grant>";
        return result;
    }

    /**
     * Text entry point: encodes the string as UTF-8 into a temporary memory stream and hands it to
     * the stream overload.
     */
    public final void loadFromXML(String Xml)
    {
        byte [] Buf;
        Buf = new byte[0];
        TElMemoryStream Stream = new TElMemoryStream();
        try {
            Buf = SBStrUtils.strToUTF8(Xml);
            Stream.write(Buf, 0, Buf != null ? Buf.length : 0);
            // Rewinds so the parser reads the bytes just written instead of starting at the end of
            // the stream.
            Stream.setPosition(0L);
            loadFromXML(Stream);
        } finally {
            // freeAndNil runs in finally, so the temporary stream is released even when parsing
            // throws.
            Object[] os = new Object[] { Stream };
            SBUtils.freeAndNil(os);
            Stream = (TElMemoryStream) os[0];
        }
    }

    /**
     * Parses the stream as a UTF-8 DOM document and passes its root element on. The document is
     * freed afterwards whether or not parsing succeeds.
     */
    public final void loadFromXML(TElStream XmlStream)
    {
        TElXMLDOMDocument Doc = new TElXMLDOMDocument();
        try {
            Doc.loadFromStream(XmlStream, false, (short) 4, "utf-8", false);
            loadFromXML(Doc.getDocumentElement());
        } finally {
            Object[] os = new Object[] { Doc };
            SBUtils.freeAndNil(os);
            Doc = (TElXMLDOMDocument) os[0];
        }
    }

    /**
     * Reads a <Grant> element into this object. The grantee type comes from the xsi:type
     * attribute, compared in lower case, and for groups also from the URI. The permission text is
     * matched against the five known names.
     */
    public final void loadFromXML(TElXMLDOMElement Elem)
    {
        String Tp;
        TElXMLDOMNode SubNode;
        String Perm;
        String GroupURILower;
        Tp = "";
        Perm = "";
        GroupURILower = "";
        // The check comes before reset, so a wrong element throws EElAWSS3Error and leaves the
        // current field values untouched.
        if (SBUtils.compareStr(Elem.getLocalName(), "Grant") == 0)
        {
            reset();
            TElXMLDOMNode GranteeNode = Elem.findNode("Grantee");
            TElXMLDOMNode Node;
            if (GranteeNode != null)
            {
                // Without an xsi:type attribute Tp stays empty and matches no branch, so the
                // grantee type remains acqtUnknown from reset.
                SubNode = GranteeNode.getAttributes().getNamedItemNS("http://www.w3.org/2001/XMLSchema-instance", "type");
                if (SubNode != null)
                    Tp = SBStrUtils.lowerCase(SubNode.getNodeValue());
                // All four identity children are read whatever the type, so a grant can keep, say,
                // both an ID and a URI.
                Node = GranteeNode.findNode("ID");
                SubNode = Node;
                FUserID = SBAWSDataStorage.getNodeInnerXML(SubNode);
                Node = GranteeNode.findNode("DisplayName");
                SubNode = Node;
                FUserDisplayName = SBAWSDataStorage.getNodeInnerXML(SubNode);
                Node = GranteeNode.findNode("URI");
                SubNode = Node;
                FGroupURI = SBAWSDataStorage.getNodeInnerXML(SubNode);
                Node = GranteeNode.findNode("EmailAddress");
                SubNode = Node;
                FEmail = SBAWSDataStorage.getNodeInnerXML(SubNode);
            }
            Node = Elem.findNode("Permission");
            Perm = SBAWSDataStorage.getNodeInnerXML(Node);
            if (SBUtils.compareStr(Tp, "canonicaluser") == 0) FGranteeType = TSBAWSS3AccessControlGranteeType.acgtCanonicalUser; else
            if (SBUtils.compareStr(Tp, "amazoncustomerbyemail") == 0) FGranteeType = TSBAWSS3AccessControlGranteeType.acgtAmazonCustomerByEmail; else
            if (SBUtils.compareStr(Tp, "group") == 0)
            {
                GroupURILower = SBStrUtils.lowerCase(FGroupURI);
                if (SBUtils.compareStr(GroupURILower, "http://acs.amazonaws.com/groups/global/authenticatedusers") == 0) FGranteeType = TSBAWSS3AccessControlGranteeType.acgtAuthenticatedUsersGroup; else
                if (SBUtils.compareStr(GroupURILower, "http://acs.amazonaws.com/groups/global/allusers") == 0) FGranteeType = TSBAWSS3AccessControlGranteeType.acgtAllUsersGroup; else
                if (SBUtils.compareStr(GroupURILower, "http://acs.amazonaws.com/groups/s3/logdelivery") == 0) FGranteeType = TSBAWSS3AccessControlGranteeType.acgtLogDeliveryGroup; else
                    FGranteeType = TSBAWSS3AccessControlGranteeType.acgtGroup;
            }
            if (SBUtils.compareStr(Perm, "READ") == 0) FPermission = TSBAWSS3AccessControlPermission.acpRead; else
            if (SBUtils.compareStr(Perm, "WRITE") == 0) FPermission = TSBAWSS3AccessControlPermission.acpWrite; else
            if (SBUtils.compareStr(Perm, "READ_ACP") == 0) FPermission = TSBAWSS3AccessControlPermission.acpReadACP; else
            if (SBUtils.compareStr(Perm, "WRITE_ACP") == 0) FPermission = TSBAWSS3AccessControlPermission.acpWriteACP; else
            if (SBUtils.compareStr(Perm, "FULL_CONTROL") == 0) FPermission = TSBAWSS3AccessControlPermission.acpFullControl; else
            {
                // Unmatched text such as "FOO" gives acpUnknown with FCustomPermission "FOO",
                // which saveToXML writes back as <Permission>FOO</Permission>.
                FPermission = TSBAWSS3AccessControlPermission.acpUnknown;
                FCustomPermission = Perm;
            }
        }
        else
            throw new EElAWSS3Error(SBDataStorage.SB_CLOUD_ERROR_UNEXPECTED_MESSAGE, "Unexpected message");
    }

    public TSBAWSS3AccessControlGranteeType getGranteeType()
    {
        return FGranteeType;
    }

    public void setGranteeType(TSBAWSS3AccessControlGranteeType value)
    {
        FGranteeType = value;
    }

    public String getUserID()
    {
        return FUserID;
    }

    public void setUserID(String value)
    {
        FUserID = value;
    }

    public String getUserDisplayName()
    {
        return FUserDisplayName;
    }

    public void setUserDisplayName(String value)
    {
        FUserDisplayName = value;
    }

    public String getGroupURI()
    {
        return FGroupURI;
    }

    public void setGroupURI(String value)
    {
        FGroupURI = value;
    }

    public String getEmail()
    {
        return FEmail;
    }

    public void setEmail(String value)
    {
        FEmail = value;
    }

    public TSBAWSS3AccessControlPermission getPermission()
    {
        return FPermission;
    }

    public void setPermission(TSBAWSS3AccessControlPermission value)
    {
        FPermission = value;
    }

    public String getCustomPermission()
    {
        return FCustomPermission;
    }

    /**
     * Read by saveToXML only when the permission is acpUnknown.
     */
    public void setCustomPermission(String value)
    {
        FCustomPermission = value;
    }

    public String getCustomGrantee()
    {
        return FCustomGrantee;
    }

    /**
     * Takes effect in saveToXML only when the grantee type is acqtUnknown and the value is
     * non-empty.
     */
    public void setCustomGrantee(String value)
    {
        FCustomGrantee = value;
    }

}

/*
 * Collects the package parts that an XPS document signature must cover, and checks whether an
 * existing signature covers them. collectXPSDocumentParts starts from the package's
 * fixedrepresentation relationship and parses the fixed document sequence. It calls
 * collectFixedDocumentParts for each referenced document, which parses that document and calls
 * collectFixedDocumentPagesParts for each page. All three append to one shared list of part URIs
 * and one shared list of signed relationship parts with their accepted source types. addDocument
 * moves both lists into the base handler's signed-part set, and isDocumentSigned rebuilds them and
 * compares them with what is already signed. Methods that add signed content first require an
 * attached package and a signature that is not yet calculated.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XMLSecurity.TElXMLObjectList;
import ObnoRix.XMLSecurity.TElXMLReferenceList;

import java.util.UUID;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

/**
 * Signature handler for the XPS format on top of the Office Open XML base handler; it supplies XPS
 * part collection and binds the signature to a signature definition's spot ID, while its custom
 * object and reference hooks do nothing.
 */
public class TElOfficeOpenXPSSignatureHandler extends TElOfficeOpenXMLBaseSignatureHandler 
{

    /**
     * Both constructors make certificate embedding default to a separate certificate part.
     */
    public TElOfficeOpenXPSSignatureHandler(TSBBaseObject Owner) { super(Owner); super.FEmbedCertificateDefault = TSBOfficeOpenXMLEmbedCertificate.ecInCertificatePart; }
    public TElOfficeOpenXPSSignatureHandler() { super.FEmbedCertificateDefault = TSBOfficeOpenXMLEmbedCertificate.ecInCertificatePart; }


    /**
     * Adds the page part at URI to Parts, then its thumbnail and every existing part it links to
     * through required-resource or story-fragments relationships. It also registers a signed
     * relationship entry for the page in RelParts, reusing one whose URI compares equal to URI.
     * Every add is guarded by an indexOf check, so a resource shared by many pages is listed once.
     */
    final void collectFixedDocumentPagesParts(String URI, final TElStringList Parts, final ArrayList RelParts) {

        String s = "";
        TElOfficePackagePart Part = null;
        TElOfficePackagePart TmpPart = null;
        TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
        int i = 0;

        Part = super.FPackage.getPart(URI);
		// A page reference that names no part in the package is skipped silently, and nothing is
		// added for it.
		if (Part == null) return;;
        if (Parts.indexOf(URI) < 0)
            Parts.add(URI);
        SignedRelPart = null;
        {
            // Loop idiom used throughout: i starts at -1 and is incremented before use, so with 3
            // entries it visits 0, 1 and 2; an empty list gives stop = -1 and the loop exits at
            // once.
            i = -1;
            int stop = RelParts.getCount() - 1;

            while (true)
            {
                if (i >= stop)
                    break;
                {
					i++;
                    if (SBOfficeXMLCore.comparePartURI(((TElOfficeOpenXMLSignedRelationshipPart)RelParts.getItem(i)).getURI(), URI) == 0) {
                        SignedRelPart = ((TElOfficeOpenXMLSignedRelationshipPart)RelParts.getItem(i));
                        break;
                    }
                }
            }
        }

        // No entry matched, so a new one is made for this part's relationships part; it copies the
        // handler's digest method.
        if (SignedRelPart == null)
        {
            SignedRelPart = new TElOfficeOpenXMLSignedRelationshipPart(null, SBOfficeXMLCore.getRelationshipURI(Part.getURI()), "application/vnd.openxmlformats-package.relationships+xml", Part.getURI());
            SignedRelPart.FDigestMethod = this.FDigestMethod;
            RelParts.add(SignedRelPart);
        }

        // These source types limit which of the page's relationships are covered by the signature:
        // thumbnail, story fragments and required resources.
        SignedRelPart.addSourceType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail");
        SignedRelPart.addSourceType("http://schemas.microsoft.com/xps/2005/06/storyfragments");
        SignedRelPart.addSourceType("http://schemas.microsoft.com/xps/2005/06/required-resource");
        // getRelatedPartByType yields a single part, so only one thumbnail per page is collected
        // here.
        TmpPart = super.FPackage.getRelatedPartByType(Part, "http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail");
        if ((TmpPart != null) && (Parts.indexOf(TmpPart.getURI()) < 0))
            Parts.add(TmpPart.getURI());
        {
            i = -1;
            int stop = Part.getRelationships().getCount() - 1;

            while (true)
            {
                if (i >= stop)
                    break;
                {
					i++;
                    // fpc_unicodestr_compare_equal returns 0 when the strings are equal, so this
                    // matches either of the two relationship types.
                    if ((system.fpc_unicodestr_compare_equal(Part.getRelationships().getRelationship(i).getRelationshipType(), "http://schemas.microsoft.com/xps/2005/06/required-resource") == 0) || (system.fpc_unicodestr_compare_equal(Part.getRelationships().getRelationship(i).getRelationshipType(), "http://schemas.microsoft.com/xps/2005/06/storyfragments") == 0))
                    {
                        // Relationship targets are IRIs relative to the source part, so each one
                        // is converted to a URI and resolved against the page's URI path before
                        // lookup.
                        s = SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(Part.getURI()), SBOfficeXMLCore.convertPartIRIToURI(Part.getRelationships().getRelationship(i).getTarget()));
                        // Targets missing from the package are not added, so a dangling
                        // relationship does not make the part list name a nonexistent part.
                        if ((super.FPackage.getPart(s) != null) && (Parts.indexOf(s) < 0))
                            Parts.add(s);
                    }
                }
            }
        }

        // releaseString takes a one-element array so it can reassign the string; the result is
        // copied back into s.
        String[] ss = new String[] { s };
        SBUtils.releaseString(ss);
        s = ss[0];
    }

    /**
     * Adds the fixed document part at URI and its thumbnail, signature-definitions and
     * document-structure parts. It registers the document's relationship source types, then parses
     * the document XML and passes each page-content source to collectFixedDocumentPagesParts. Does
     * nothing when URI names no part.
     */
    final void collectFixedDocumentParts(String URI, final TElStringList Parts, final ArrayList RelParts) {

        String s = "";
        
        TElOfficePackagePart Part = null;
        TElOfficePackagePart TmpPart = null;
        
        TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
        TElStream Stream = null;
        TElXMLDOMDocument Doc = null;
        TElOfficeXMLFixedDocument FixDoc = null;
        int i = 0;

        Part = super.FPackage.getPart(URI);
		if (Part == null) return;;
        if (Parts.indexOf(URI) < 0)
            Parts.add(URI);
        SignedRelPart = null;
        {
			i = -1;
            int stop = RelParts.getCount() - 1;

            while (true) {
                if (i >= stop) {
                    break;
				}	

                {
					i++;
                    // Same reuse search as for pages: an existing entry in RelParts whose URI
                    // compares equal to URI is extended rather than duplicated.
                    if (SBOfficeXMLCore.comparePartURI(((TElOfficeOpenXMLSignedRelationshipPart)RelParts.getItem(i)).getURI(), URI) == 0)
                    {
                        SignedRelPart = ((TElOfficeOpenXMLSignedRelationshipPart)RelParts.getItem(i));
                        break;
                    }
                }
            }
        }

        if (SignedRelPart == null)
        {
            SignedRelPart = new TElOfficeOpenXMLSignedRelationshipPart(null, SBOfficeXMLCore.getRelationshipURI(Part.getURI()), "application/vnd.openxmlformats-package.relationships+xml", Part.getURI());
            SignedRelPart.FDigestMethod = this.FDigestMethod;
            RelParts.add(SignedRelPart);
        }

        SignedRelPart.addSourceType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail");
        SignedRelPart.addSourceType("http://schemas.microsoft.com/xps/2005/06/signature-definitions");
        // Restricted-font relationships are accepted as a signed source type, but no font part is
        // collected at this level.
        SignedRelPart.addSourceType("http://schemas.microsoft.com/xps/2005/06/restricted-font");
        SignedRelPart.addSourceType("http://schemas.microsoft.com/xps/2005/06/documentstructure");

        TmpPart = super.FPackage.getRelatedPartByType(Part, "http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail");
        if ((TmpPart != null) && (Parts.indexOf(TmpPart.getURI()) < 0))
            Parts.add(TmpPart.getURI());

        TmpPart = super.FPackage.getRelatedPartByType(Part, "http://schemas.microsoft.com/xps/2005/06/signature-definitions");
        if ((TmpPart != null) && (Parts.indexOf(TmpPart.getURI()) < 0))
            Parts.add(TmpPart.getURI());

        TmpPart = super.FPackage.getRelatedPartByType(Part, "http://schemas.microsoft.com/xps/2005/06/documentstructure");
        if ((TmpPart != null) && (Parts.indexOf(TmpPart.getURI()) < 0)) {
            Parts.add(TmpPart.getURI());
		}	

        // The stream is rewound before parsing, and the outer finally always calls closeStream,
        // even when parsing fails.
        Stream = Part.getStream();
        try
        {
            Stream.setPosition(0);
            Doc = new TElXMLDOMDocument();
            FixDoc = new TElOfficeXMLFixedDocument();
            // The inner try makes sure the DOM and fixed-document objects are freed whether or not
            // loading throws.
            try
            {
                Doc.loadFromStream(Stream);
                FixDoc.loadFromXML(Doc.getDocumentElement());
                {
					i = -1;
                    int stop = FixDoc.getCount() - 1;

                    while (true)
                    {
                        if (i >= stop)
                            break;
                        {
							i++;
                            // Each page source is resolved against this fixed document's path and
                            // then walked recursively, adding the page and its resources.
                            s = SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(Part.getURI()), SBOfficeXMLCore.convertPartIRIToURI(FixDoc.getPageContent(i).getSource()));
                            this.collectFixedDocumentPagesParts(s, Parts, RelParts);
                        }
                    }
                }

            }
            finally
            {
                SBUtils.freeAndNil(new Object[] { FixDoc });
                SBUtils.freeAndNil(new Object[] { Doc });
            }
        }
        finally
        {
            Part.closeStream();
            String[] ss = new String[] { s };
            SBUtils.releaseString(ss);
            s = ss[0];
        }
    }

    /**
     * Entry point of the collection: fills Parts and RelParts for the whole XPS document. It
     * throws when no package is attached. The package thumbnail is added without a duplicate
     * check, and both callers pass fresh empty lists.
     */
    final void collectXPSDocumentParts(final TElStringList Parts, final ArrayList RelParts) {
        String s = "";
        TElOfficePackagePart Part = null;
        TElOfficePackagePart ThumbPart = null;
        TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
        TElStream Stream = null;
        TElXMLDOMDocument Doc = null;
        TElOfficeXMLFixedDocumentSequence FixDocSeq = null;
        int i = 0;

        if (super.FPackage == null)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
        ThumbPart = super.FPackage.getPackageRelatedPartByType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail");
        if (ThumbPart != null)
            Parts.add(ThumbPart.getURI());
        // The root relationships entry (source "/") is always added and covers only the thumbnail
        // and fixedrepresentation relationships, even when no fixed representation part exists.
        SignedRelPart = new TElOfficeOpenXMLSignedRelationshipPart(null, "/_rels/.rels", "application/vnd.openxmlformats-package.relationships+xml", "/");
        SignedRelPart.FDigestMethod = this.FDigestMethod;
        SignedRelPart.addSourceType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail");
        SignedRelPart.addSourceType("http://schemas.microsoft.com/xps/2005/06/fixedrepresentation");
        RelParts.add(SignedRelPart);
        Part = super.FPackage.getPackageRelatedPartByType("http://schemas.microsoft.com/xps/2005/06/fixedrepresentation");
		// Without a fixed document sequence only the package thumbnail and the root relationships
		// entry are collected.
		if (Part == null) return;;
        Parts.add(Part.getURI());
        ThumbPart = super.FPackage.getRelatedPartByType(Part, "http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail");
        if ((ThumbPart != null) && (Parts.indexOf(ThumbPart.getURI()) < 0))
            Parts.add(ThumbPart.getURI());
        // Unlike the deeper levels, this entry is created without searching RelParts; for the
        // sequence part it accepts only thumbnail relationships.
        SignedRelPart = new TElOfficeOpenXMLSignedRelationshipPart(null, SBOfficeXMLCore.getRelationshipURI(Part.getURI()), "application/vnd.openxmlformats-package.relationships+xml", Part.getURI());
        SignedRelPart.FDigestMethod = this.FDigestMethod;
        SignedRelPart.addSourceType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail");
        RelParts.add(SignedRelPart);
        Stream = Part.getStream();
        try
        {
            Stream.setPosition(0);
            Doc = new TElXMLDOMDocument();
            FixDocSeq = new TElOfficeXMLFixedDocumentSequence();
            try
            {
                Doc.loadFromStream(Stream);
                FixDocSeq.loadFromXML(Doc.getDocumentElement());
                {
					i = -1;
                    int stop = FixDocSeq.getCount() - 1;

                    while (true)
                    {
                        if (i >= stop)
                            break;
                        {
							i++;
                            // Each document reference of the sequence is resolved relative to the
                            // sequence part and collected together with its pages.
                            s = SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(Part.getURI()), SBOfficeXMLCore.convertPartIRIToURI(FixDocSeq.getDocumentReference(i)));
                            this.collectFixedDocumentParts(s, Parts, RelParts);
                        }
                    }
                }

            }

            finally
            {
                // Freed in reverse order of creation, before the outer finally closes the part
                // stream.
                SBUtils.freeAndNil(new Object[] { FixDocSeq });
                SBUtils.freeAndNil(new Object[] { Doc });
            }

        }
        finally
        {
            Part.closeStream();
            String[] ss = new String[] { s };
            SBUtils.releaseString(ss);
            s = ss[0];
        }

    }

    /**
     * Returns the attached view only when it is an XPS signature definition; any other view, or
     * none, gives null because instanceof is false for null.
     */
    public final TElOfficeOpenXPSSignatureDefinition getSignatureDefinition() {
		
        TElOfficeOpenXPSSignatureDefinition result = null;

        if (!(super.FSignatureView instanceof TElOfficeOpenXPSSignatureDefinition))
            result = null;
		else 
            result = ((TElOfficeOpenXPSSignatureDefinition)super.FSignatureView);

        return result;
    }

    /**
     * No XPS-specific references exist to validate, so this check always passes.
     */
    protected boolean checkCustomReferences(final TElXMLReferenceList Refs) {
        boolean result = false;
        result = true;
        return result;
    }

    /**
     * The custom object and reference hooks are empty: XPS signatures add no custom objects or
     * references of their own.
     */
    protected void createCustomObjects(final TElXMLObjectList Objects, final String Target,
                    final TElXMLDOMDocument Document, final TElXMLCustomFormatter Formatter) {
			
    }
    protected void createCustomReferences(final TElXMLReferenceList Refs) {
	
	}
    protected void loadCustomObjects(final TElXMLObjectList Objects) {
		
    }
    /**
     * Binds the signature to an XPS signature definition by spot ID: the ID is encoded into
     * FSignatureId, and the signature part name is the lowercase string form of the spot GUID's
     * bytes plus ".sig". Other views are handled by the base class.
     */
    protected void attachToSignatureView(TElOfficeOpenXMLSignatureView ASignatureView)	 {
        UUID aGUID = null;
        
        if (!(ASignatureView instanceof TElOfficeOpenXPSSignatureDefinition))
            super.attachToSignatureView(ASignatureView);
		else 
        {
            // isAttachedToSignatureView decodes this value with decodeXMLName, so the encoding
            // used here must stay reversible by that call.
            super.FSignatureId = SBOfficeXMLCore.encodeXMLNameSimple(((TElOfficeOpenXPSSignatureDefinition)ASignatureView).getSpotID());
            try {
                aGUID = ((TElOfficeOpenXPSSignatureDefinition)ASignatureView).getSpotIdGUID();
                super.FSignatureName = SBStrUtils.lowerCase(SBUtils.binaryToString(SBUtils.guidToByteArray(aGUID))) + ".sig";
            } catch(Exception E) {
				// The exception is rethrown only when defaultExceptionHandler returns true;
				// otherwise the signature name is left empty and attaching still completes.
				if (SBUtils.defaultExceptionHandler(E))
                    throw E;
                super.FSignatureName = "";
			}
            // The view is stored even when the name could not be built, so getSignatureDefinition
            // returns it in both cases.
            super.FSignatureView = ASignatureView;
        }

    }
    protected void detachFromSignatureView(TElOfficeOpenXMLSignatureView ASignatureView) {
		
        if (!(ASignatureView instanceof TElOfficeOpenXPSSignatureDefinition))
            super.detachFromSignatureView(ASignatureView);
		else 
        {
            // Detaching an XPS definition resets the signature id to the fixed "idSignature1" and
            // drops the view reference.
            super.FSignatureId = "idSignature1";
            super.FSignatureView = null;
        }
    }
	
    /**
     * Returns true only for an XPS signature definition whose spot ID equals the decoded
     * FSignatureId. The stored view object is not compared, so any definition with the same spot
     * ID counts as attached.
     */
    protected boolean isAttachedToSignatureView(TElOfficeOpenXMLSignatureView ASignatureView) {
        boolean result = false;

        if (!(ASignatureView instanceof TElOfficeOpenXPSSignatureDefinition))
            result = false;
		else if (system.fpc_unicodestr_compare_equal(SBOfficeXMLCore.decodeXMLName(super.FSignatureId), ((TElOfficeOpenXPSSignatureDefinition)ASignatureView).getSpotID()) != 0)
            result = false;
		else 
            result = true;

        return result;
    }
    protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class c, String RelType,
            TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
	    // Supported only when the document format's ordinal is 3 and the relationship type is
	    // exactly the digital-signature relationship type; every other combination gives false.
	    if ((DocumentFormat.fpcOrdinal() != 3) || (system.fpc_unicodestr_compare_equal(RelType, "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/signature") != 0))
	        result = false;
	    else
	        result = true;
	    return result;
    }
    /**
     * Display name reported for this handler class.
     */
    public static String getName__fpcvirtualclassmethod__(Class c)
    {
        String result = "";
        result = "Open XPS Digital Signature";
        return result;
    }
    /**
     * Registers the core-properties relationship on the package root. The part itself is added
     * only when the package has one, but the source type is registered either way. The
     * calculated-signature check comes before the package check.
     */
    public void addCoreProperties() {
        TElOfficePackagePart Part = null;
        if (this.getIsCalculated())
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNED_PARTS, "Cannot modify signed parts (signature already calculated)");
        if (super.FPackage == null)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");

        Part = super.FPackage.getPackageRelatedPartByType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties");
        if (Part != null)
            this.addPart(Part);
        this.addPartRelationshipSourceType("/", "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties");
    }

    /**
     * Collects the whole XPS part set, adds each part URI through addPart, and moves every
     * collected relationship entry into FSignedParts with FHandler set to this handler. Throws if
     * the signature is already calculated or no package is attached.
     */
    public void addDocument() {
        TElStringList Parts = null;
        ArrayList RelParts = null;
        int i = 0;

        if (this.getIsCalculated())
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNED_PARTS, "Cannot modify signed parts (signature already calculated)");
        if (super.FPackage == null)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");

        Parts =new TElStringList();
        RelParts = new ArrayList();
        try
        {
            this.collectXPSDocumentParts(Parts, RelParts);
            {
				i = -1;
                int stop = Parts.getCount() - 1;

                while (true)
                {
                    if (i >= stop)
                        break;
                    {
						i++;
                        this.addPart(Parts.getString(i));
                    }
                }
            }
            {
                i = -1;
                int stop = RelParts.getCount() - 1;

                while (true)
                {
                    if (i >= stop)
                        break;
                    {
						// Each relationship entry is linked back to this handler before being
						// appended to FSignedParts.
						i++;
                        ((TElOfficeOpenXMLSignedRelationshipPart)RelParts.getItem(i)).FHandler = this;
                        super.FSignedParts.add(RelParts.getItem(i));
                    }
                }
            }

            // ownership of the relationship parts has passed to FSignedParts
            RelParts.clear();
        }
        finally
        {
            {
                // If an exception is raised before RelParts is cleared, the relationship entries
                // it still holds are freed here; after a normal run the list is empty and this
                // loop does nothing.
                i = -1;
                int stop = RelParts.getCount() - 1;

                while (true)
                {
                    if (i >= stop)
                        break;
                    {
                        i++;
                        ((TElOfficeOpenXMLSignedRelationshipPart)RelParts.getItem(i)).Free();
						RelParts.setItem(i, null);
                    }
                }
            }
            SBUtils.freeAndNil(new Object[] { RelParts });
            SBUtils.freeAndNil(new Object[] { Parts });
        }

    }

    /**
     * Marks the signature origin's relationships as signed for the digital-signature relationship
     * type; it throws when the package has no origin part.
     */
    public final void addSignatureOrigin() {
        if (this.getIsCalculated())
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNED_PARTS, "Cannot modify signed parts (signature already calculated)");
        if (super.FPackage == null)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");

        if (super.FOriginPart != null)
            this.addPartRelationshipSourceType(super.FOriginPart.getURI(), "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/signature");
		else 
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_ORIGIN_PART_NOT_FOUND, "Digital Signature Origin part not found");
    }

    /**
     * True only when the root relationships entry lists the core-properties type and, if the
     * package has a core-properties part, that part is signed too. If the type is listed but the
     * part is missing, the result stays true.
     */
    public boolean isCorePropertiesSigned() {
        boolean result = false;
        TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
        TElOfficePackagePart Part = null;

        if (super.FPackage == null)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");

        SignedRelPart = this.getSignedRelationshipPartByPartURI("/");
        if (SignedRelPart == null)
            result = false;
		else 
        {
            result = SignedRelPart.hasSourceType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties");
            if (result)
            {
                Part = super.FPackage.getPackageRelatedPartByType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties");
                if (Part != null)
                    result = this.isPartSigned(Part);
            }
        }

        return result;
    }
    /**
     * Rebuilds the expected part set and runs three checks, leaving the labelled block on the
     * first failure. Every expected part must be signed or have an optional content type. Every
     * signed non-relationship part must be expected or exist with an optional content type. Every
     * expected relationship entry must be signed as a relationship part and list all expected
     * source types.
     */
    public boolean isDocumentSigned() {
        boolean result = false;
        TElStringList Parts = null;
        ArrayList RelParts = null;
        TElOfficePackagePart Part = null;
        TElOfficeOpenXMLSignedPart SignedPart = null;
        TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
        TElOfficeOpenXMLSignedRelationshipPart SignedRelPart2 = null;
        int i = 0;
        int j = 0;

        if (super.FPackage == null)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");

        result = true;
        Parts = new TElStringList();
        RelParts = new ArrayList();
        try
        {
          checkParts:
          {
            this.collectXPSDocumentParts(Parts, RelParts);
            {
                i = -1;
                int stop = Parts.getCount() - 1;

                while (true)
                {
                    if (i >= stop)
                        break;
                    {
						i++;
                        if (this.getSignedPartByURI(Parts.getString(i)) == null)
                        {
                            Part = super.FPackage.getPart(Parts.getString(i));
                            // An unsigned expected part is tolerated only when it exists and has
                            // an optional content type; a part missing from the package makes the
                            // result false.
                            if ((Part == null) || !(isOptionalContentType(new Object(), Part.getContentType())))
                            {
                                result = false;
                                break checkParts;
                            }
                        }
                    }
                }
            }

            {
                i = -1;
                int stop = super.FSignedParts.getCount() - 1;

                while (true)
                {
                    if (i >= stop)
                        break;
                    {
						i++;
                        SignedPart = (TElOfficeOpenXMLSignedPart)super.FSignedParts.getItem(i);
                        // This pass catches signed parts outside the collected set, such as a page
                        // no longer reached from the sequence; they pass only when they exist and
                        // have an optional content type.
                        if (!SignedPart.getIsRelationshipPart() && (Parts.indexOf(SignedPart.getURI()) < 0))
                        {
                            Part = super.FPackage.getPart(SignedPart.getURI());
                            if ((Part == null) || !(isOptionalContentType(new Object(), Part.getContentType())))
                            {
                                result = false;
                                break checkParts;
                            }
                        }
                    }
                }
            }

            {
                i = -1;
                int stop = RelParts.getCount() - 1;

                while (true)
                {
                    if (i >= stop)
                        break;
                    {
                        i++;
                        SignedPart = this.getSignedPartByURI(((TElOfficeOpenXMLSignedRelationshipPart)RelParts.getItem(i)).getURI());
                        // An expected relationships part that is unsigned, or signed only as an
                        // ordinary part, fails the check.
                        if ((SignedPart == null) || !SignedPart.getIsRelationshipPart())
                        {
                            result = false;
                            break checkParts;
                        } else {
                            SignedRelPart = ((TElOfficeOpenXMLSignedRelationshipPart)RelParts.getItem(i));
                            SignedRelPart2 = ((TElOfficeOpenXMLSignedRelationshipPart)SignedPart);
                            {
                                j = -1;
                                int stop2 = SignedRelPart.getSourceTypeCount() - 1;

                                while (true)
                                {
                                    if (j >= stop2)
                                        break;
                                    {
										j++;
                                        // Only inclusion is checked: the signed entry may carry
                                        // extra source types, but it must contain each expected
                                        // one.
                                        if (SignedRelPart2.FSourceTypes.indexOf(SignedRelPart.getSourceType(j)) < 0)
                                        {
                                            result = false;
                                            break checkParts;
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
          }

        }
		catch (Throwable e) 
		{
            {
				// On any exception the temporary relationship entries and lists are freed, then
				// the exception is rethrown.
				i = -1;
                int stop = RelParts.getCount() - 1;

                while (true) 
				{
                    if (i >= stop)
                        break;
                    {
                        i++;
                        ((TElOfficeOpenXMLSignedRelationshipPart)RelParts.getItem(i)).Free();
						RelParts.setItem(i, null);
                    }
                }
            }
            SBUtils.freeAndNil(new Object[] { RelParts });
            SBUtils.freeAndNil(new Object[] { Parts });
            throw e;
        }
        {
            // Same cleanup on the normal path, including after an early break; the collected
            // entries are only temporary copies used for comparison.
            i = -1;
            int stop = RelParts.getCount() - 1;

            while (true) 
			{
                if (i >= stop)
                    break;
                {
					i++;
                    ((TElOfficeOpenXMLSignedRelationshipPart)RelParts.getItem(i)).Free();
					RelParts.setItem(i, null);
                }
            }
        }
        SBUtils.freeAndNil(new Object[] { RelParts });
        SBUtils.freeAndNil(new Object[] { Parts });

        return result;

    }

    /**
     * True for five content types that may stay unsigned: print ticket, discard control, core
     * properties, signature origin and signature certificate. For example,
     * "application/vnd.ms-printing.printticket+xml" makes the first comparison 0, the conjunction
     * false, and the result true.
     */
    public static final boolean isOptionalContentType(Object parentFrame, String ContentType) {
        boolean result = false;

        if ((system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.ms-printing.printticket+xml") != 0) && (system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.ms-package.xps-discard-control+xml") != 0) && (system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.openxmlformats-package.core-properties+xml") != 0) && (system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.openxmlformats-package.digital-signature-origin") != 0) && (system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.openxmlformats-package.digital-signature-certificate") != 0))
            result = false;
		else 
            result = true;

        return result;

    }

    /**
     * True when the origin part's relationships are signed and include the digital-signature
     * relationship type; it throws when the package has no origin part.
     */
    public final boolean isSignatureOriginSigned() {
        boolean result = false;
        TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;

        if (super.FPackage == null)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
        if (super.FOriginPart != null)
        {
            SignedRelPart = this.getSignedRelationshipPartByPartURI(super.FOriginPart.getURI());
            if (SignedRelPart == null)
                result = false;
			else 
                result = SignedRelPart.hasSourceType("http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/signature");
        } else {
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_ORIGIN_PART_NOT_FOUND, "Digital Signature Origin part not found" );
        }

        return result;

    }
    /**
     * Forwards to the base class's static method with the same class argument.
     */
    protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class c, TSBOfficeVersion Version,
            TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
	    result = TElOfficeOpenXMLBaseSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(c, Version, DocumentFormat);
	    return result;
    }
    /**
     * Forwards c unchanged to the base class's static method, which decides which implementation
     * answers.
     */
    protected static boolean isSignatureTypeSupported(Class c, String RelType, TSBOfficeDocumentFormat DocumentFormat) 
    {
        boolean result = false;
	    result = TElOfficeOpenXMLBaseSignatureHandler.isSignatureTypeSupported(c, RelType, DocumentFormat);
	    return result;
    }
    /**
     * Class-level factory; it creates a handler with no owner.
     */
    public static TElOfficeOpenXPSSignatureHandler create__fpcvirtualclassmethod__(Class c)
    {
        TElOfficeOpenXPSSignatureHandler result = null;
        result = new TElOfficeOpenXPSSignatureHandler();
        return result;
    }


    // dispatches to the create__fpcvirtualclassmethod__ of the given class
    public static TElOfficeOpenXPSSignatureHandler create(Class c) {
        // The proc-var binds the named static method on class c by its Class parameter, and invoke
        // casts the returned object to this handler type.
        CreateProcVar procVar = new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class });
       	TElOfficeOpenXPSSignatureHandler result = null;
      	result = procVar.invoke();
       	return result;
    }

    /**
     * Forwards to the base class's static getName with the same class argument.
     */
    public static String getName(Class c) 
    {
        String result = "";
	    result = TElOfficeOpenXMLBaseSignatureHandler.getName(c);
	    return result;
    }
    /**
     * Forwards to the base class's static method with the same class argument and parameters.
     */
    protected static boolean isEncryptionVersionSupported(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
	    result = TElOfficeOpenXMLBaseSignatureHandler.isEncryptionVersionSupported(c, Version, DocumentFormat);
	    return result;
    }

    /**
     * Proc-var wrapper from the Free Pascal runtime whose invoke calls the bound function with no
     * arguments and casts the result to this handler type.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public CreateProcVar(TMethod meth) {
            super(meth);
        }

        public CreateProcVar() {}

        public final TElOfficeOpenXPSSignatureHandler invoke() {
            TElOfficeOpenXPSSignatureHandler result = null;
            result = (TElOfficeOpenXPSSignatureHandler) this.invokeObjectFunc(new Object[0]);
            return result;
        }
    }

}

/*
 * Reads and edits an OpenXPS package. When the package is opened, the fixed document sequence part
 * is parsed into a list of fixed documents. The signature-definition parts related to those
 * documents are then parsed into a list of signature definitions, and each loaded signature
 * handler is paired with a matching definition. New definitions are written into the
 * signature-definitions part of the fixed document that holds the target page, creating that part
 * and its relationship when absent, and then appended to the in-memory list. The document owns
 * both lists: close frees their entries and Destroy frees the lists themselves.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import java.util.Date;

import org.freepascal.rtl.system;

public class TElOfficeOpenXPSDocument extends TElOfficeOpenXMLPackage {

    /**
     * Signature definitions read from the package or added later; the document owns each entry and
     * frees it on close.
     */
    ArrayList FSignatureDefinitions;
    /**
     * Fixed documents, in the order their references appear in the fixed document sequence; each
     * entry is owned and freed on close.
     */
    ArrayList FFixedDocuments;

    /**
     * @return the fixedDocumentCount
     *
     */
    public final int getFixedDocumentCount() {
        int result = 0;
        // Zero before a package has been opened and again after close, since close clears the
        // list.
        result = FFixedDocuments.getCount();
        return result;
    }

    /**
     * @return the signatureDefinitionCount
     *
     */
    public final int getSignatureDefinitionCount() {
        int result = 0;
        result = FSignatureDefinitions.getCount();
        return result;
    }

    /**
     *
     * @param Index number 
     * @return fixed document by index
     *
     */
    public final TElOfficeOpenXPSFixedDocument getFixedDocument(int Index) {
        TElOfficeOpenXPSFixedDocument result = null;
        // Rejects negative indices and any index at or past the count; with an empty list every
        // index throws, e.g. Index 0 when the count is 0.
        if ((Index < 0) || (FFixedDocuments.getCount() <= Index)) {
            throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
        }
        result = (TElOfficeOpenXPSFixedDocument) FFixedDocuments.getItem(Index);
        return result;
    }

    /**
     * Returns TElOfficeOpenXPSSignatureDefinition instance by its Index in the list of signature definitions
     * @param Index Index of signature definition to obtain
     * @return Signature definition corresponding to the specified Index
     */
    public final TElOfficeOpenXPSSignatureDefinition getSignatureDefinition(int Index) {
        TElOfficeOpenXPSSignatureDefinition result = null;
        // Same bounds rule as getFixedDocument: valid indices run from 0 to count minus 1.
        if ((Index < 0) || (FSignatureDefinitions.getCount() <= Index)) {
            throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
        }
        result = (TElOfficeOpenXPSSignatureDefinition) FSignatureDefinitions.getItem(Index);
        return result;
    }

    @Override
    protected void extractDocumentInfo() {
        TElOfficePackagePart Part = null;
        TElStream Stream = null;
        TElXMLDOMDocument Doc = null;
        TElOfficeXMLFixedDocumentSequence FixDocSeq = null;
        TElOfficeOpenXPSFixedDocument FixDoc = null;
        int i = 0;
        // Base extraction runs first, so this class's lists are filled only after it completes
        // without throwing.
        super.extractDocumentInfo();
        // The package-level relationship of the fixed-representation type leads to the fixed
        // document sequence; without it the method throws below rather than leaving an empty
        // document.
        Part = getPackageRelatedPartByType("http://schemas.microsoft.com/xps/2005/06/fixedrepresentation");
        if (Part != null) {
            Stream = Part.getStream();
            try {
                // Rewinds so parsing starts at the first byte, whatever position an earlier reader
                // left.
                Stream.setPosition(0);
                Doc = new TElXMLDOMDocument();
                FixDocSeq = new TElOfficeXMLFixedDocumentSequence();
                try {
                    Doc.loadFromStream(Stream);
                    FixDocSeq.loadFromXML(Doc.getDocumentElement());
                    for (i = 0; i <= (FixDocSeq.getCount() - 1); i++) {
                        FixDoc = new TElOfficeOpenXPSFixedDocument(this);
                        try {
                            // Each document reference in the sequence is an IRI relative to the
                            // sequence part, so it is converted to a URI and resolved against the
                            // sequence part's folder to get an absolute part URI.
                            FixDoc.FURI = SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(Part.getURI()),
                                    SBOfficeXMLCore.convertPartIRIToURI(FixDocSeq.getDocumentReference(i)));
                            FixDoc.extractPageInfos();
                            // Added only after page info extraction succeeds; on failure the catch
                            // frees this half-built document and rethrows, so the list never holds
                            // it.
                            FFixedDocuments.add(FixDoc);
                        } catch (Throwable e) {
                            Object[] fixDocRef = new Object[] { FixDoc };
                            SBUtils.freeAndNil(fixDocRef);
                            FixDoc = (TElOfficeOpenXPSFixedDocument) fixDocRef[0];
                            throw e;
                        }
                    }
                } finally {
                    // The sequence object and DOM document are temporary and freed whether or not
                    // parsing failed.
                    Object[] fixDocSeqRef = new Object[] { FixDocSeq };
                    SBUtils.freeAndNil(fixDocSeqRef);
                    FixDocSeq = (TElOfficeXMLFixedDocumentSequence) fixDocSeqRef[0];
                    Object[] docRef = new Object[] { Doc };
                    SBUtils.freeAndNil(docRef);
                    Doc = (TElXMLDOMDocument) docRef[0];
                }
            } finally {
                Part.closeStream();
            }
            // Runs only after the fixed document list is complete, because signature definitions
            // are found through relationships of the fixed document parts.
            extractSignatureDefinitions();
        } else {
            throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_FIXED_DOCUMENT_SEQUENCE_PART_NOT_FOUND, "Fixed Document Sequence part not found");
        }
    }

    /**
     * Loads the signature definitions referenced by the fixed documents, then links signature
     * handlers to them.
     */
    protected final void extractSignatureDefinitions() {
        TElOfficePackagePart Part = null;
        TElStringList Parts = null;
        TElOfficeOpenXPSSignatureDefinition SigDef = null;
        int i = 0;
        int j = 0;
        // Records URIs of signature-definition parts already loaded; if two fixed documents relate
        // to the same part, its definitions are loaded once rather than duplicated.
        Parts = new TElStringList();
        try {
            for (i = 0; i <= (FFixedDocuments.getCount() - 1); i++) {
                Part = super.FPackage.getPart(((TElOfficeOpenXPSFixedDocument) FFixedDocuments.getItem(i)).getURI());
                // Replaces Part with the related signature-definitions part of that fixed
                // document, or null when it has none.
                Part = super.FPackage.getRelatedPartByType(Part, "http://schemas.microsoft.com/xps/2005/06/signature-definitions");
                if ((Part != null) && (Parts.indexOf(Part.getURI()) < 0)) {
                    Parts.add(Part.getURI());
                    loadSignatureDefinitions(Part);
                }
            }
        } finally {
            Object[] partsRef = new Object[] { Parts };
            SBUtils.freeAndNil(partsRef);
            Parts = (TElStringList) partsRef[0];
        }
        // Pairs handlers with definitions: each handler takes the first definition that has no
        // handler yet and that it reports being attached to, then the inner loop stops. So a
        // definition gets at most one handler and a handler at most one definition; e.g. with
        // handlers H0 and H1 both attached to definition D0, H0 wins and H1 stays unlinked.
        for (i = 0; i <= (super.FSignatureHandlers.getCount() - 1); i++) {
            for (j = 0; j <= (FSignatureDefinitions.getCount() - 1); j++) {
                SigDef = (TElOfficeOpenXPSSignatureDefinition) FSignatureDefinitions.getItem(j);
                // The link is set both ways, from the definition to the handler and from the
                // handler back to the definition.
                if ((((TElOfficeOpenXMLSignatureView) SigDef).FSignatureHandler == null)
                        && ((TElOfficeOpenXMLCustomSignatureHandler) super.FSignatureHandlers.getItem(i)).isAttachedToSignatureView(SigDef)) {
                    ((TElOfficeOpenXMLSignatureView) SigDef).FSignatureHandler
                            = (TElOfficeOpenXMLCustomSignatureHandler) super.FSignatureHandlers.getItem(i);
                    ((TElOfficeOpenXMLCustomSignatureHandler) super.FSignatureHandlers.getItem(i)).FSignatureView = SigDef;
                    break;
                }
            }
        }
    }

    /**
     * Parses one signature-definitions part and appends a new definition object for each matching
     * child element.
     */
    protected final void loadSignatureDefinitions(TElOfficePackagePart Part) {
        TElStream Stream = null;
        TElXMLDOMDocument Doc = null;
        TElXMLDOMElement Element = null;
        TElXMLDOMNode Node = null;
        TElOfficeXMLSignatureDefinition XSigDef = null;
        TElOfficeOpenXPSSignatureDefinition SigDef = null;
        Stream = Part.getStream();
        try {
            Stream.setPosition(0);
            Doc = new TElXMLDOMDocument();
            try {
                Doc.loadFromStream(Stream);
                Element = Doc.getDocumentElement();
                // The root must be a SignatureDefinitions element in the signature-definitions
                // namespace; an empty document or any other root throws.
                if ((Element == null) || (!"SignatureDefinitions".equals((Element).getLocalName())
                        || !SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.isEqual((Element).getNamespaceURI()))) {
                    throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_SIGNATURE_DEFINITION_PART, "Invalid Signature Definitions part");
                }
                for (Node = (Element).getFirstChild(); Node != null; Node = Node.getNextSibling()) {
                    // Only element nodes (DOM node type 1) named SignatureDefinition in that
                    // namespace are read; text, comments and foreign elements are skipped without
                    // error.
                    if ((Node.getNodeType() == 1) && "SignatureDefinition".equals(Node.getLocalName())
                            && SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.isEqual(Node.getNamespaceURI())) {
                        XSigDef = new TElOfficeXMLSignatureDefinition();
                        try {
                            XSigDef.loadFromXML((TElXMLDOMElement) Node);
                            SigDef = new TElOfficeOpenXPSSignatureDefinition(this);
                            // The definition joins the list right after creation, so the list owns
                            // it before its fields are filled from the parsed element.
                            FSignatureDefinitions.add(SigDef);
                            SigDef.FSpotID = XSigDef.getSpotID();
                            SigDef.FIntent = XSigDef.getIntent();
                            // Page URI and start coordinates come from the spot location child of
                            // the parsed element.
                            SigDef.FPageURI = XSigDef.getSpotLocation().getPageURI();
                            SigDef.FSignBy = XSigDef.getSignBy();
                            SigDef.FSigningLocation = XSigDef.getSigningLocation();
                            SigDef.FSignerName = XSigDef.getSignerName();
                            SigDef.FStartX = XSigDef.getSpotLocation().getStartX();
                            SigDef.FStartY = XSigDef.getSpotLocation().getStartY();
                        } finally {
                            // The parsed XML helper is temporary; only the copied values live on
                            // in the definition.
                            Object[] xSigDefRef = new Object[] { XSigDef };
                            SBUtils.freeAndNil(xSigDefRef);
                            XSigDef = (TElOfficeXMLSignatureDefinition) xSigDefRef[0];
                        }
                    }
                }
            } finally {
                Object[] docRef = new Object[] { Doc };
                SBUtils.freeAndNil(docRef);
                Doc = (TElXMLDOMDocument) docRef[0];
            }
        } finally {
            Part.closeStream();
        }
    }

    public TElOfficeOpenXPSDocument() {
        super();
        // Marks the package format as OpenXPS for the base class.
        super.FDocumentFormat = TSBOfficeDocumentFormat.dfOpenXPS;
        // Both lists are created here and live until Destroy, so the count and item getters work
        // before opening and after close.
        FSignatureDefinitions = new ArrayList();
        FFixedDocuments = new ArrayList();
    }

    @Override
    public void Destroy() {
        // Closing first frees every entry in both lists; the lists themselves are freed next, and
        // the base class is torn down last.
        if (super.FOpened) {
            close();
        }
        Object[] fixedDocumentsRef = new Object[] { FFixedDocuments };
        SBUtils.freeAndNil(fixedDocumentsRef);
        FFixedDocuments = (ArrayList) fixedDocumentsRef[0];
        Object[] signatureDefinitionsRef = new Object[] { FSignatureDefinitions };
        SBUtils.freeAndNil(signatureDefinitionsRef);
        FSignatureDefinitions = (ArrayList) signatureDefinitionsRef[0];
        super.Destroy();
    }


    /**
     * Creates and adds a new signature definition to the document.
     * @param Intent          signature intent string according to XPS specification
     * @param SignerName      signer's name
     * @param SignerLocation  signing location string according to XPS specification
     * @param SignBy          date and time (UTC) by which the document should be signed
     * @return signature definition index in the list of signature definitions
     */
    public final int addSignatureDefinition(String Intent, String SignerName, String SignerLocation, Date SignBy) {
        int result = 0;
        // Delegates with an empty page URI and zero start coordinates, which makes the full
        // overload place the definition in the first fixed document.
        result = addSignatureDefinition(Intent, SignerName, SignerLocation, SignBy, "", 0, 0);
        return result;
    }
    /**
     * Builds a definition with a fresh random spot ID from the given values and hands it to the
     * object overload, returning its index in the list.
     */
    public final int addSignatureDefinition(String Intent, String SignerName, String SignerLocation, Date SignBy, String PageURI, double StartX, double StartY) {
        byte[] Buf = new byte[0];
        int result = 0;
        TElOfficeOpenXPSSignatureDefinition SigDef = null;
        try {
            // Created with no owner; the object overload sets the owning package once the
            // definition has been written.
            SigDef = new TElOfficeOpenXPSSignatureDefinition(null);
            byte[][] bufRef = new byte[1][];
            bufRef[0] = Buf;
            SBUtils.setLength(bufRef, 16);
            Buf = bufRef[0];
            // random 16-byte spot ID
            SBRandom.sbRndGenerate(Buf, Buf != null ? Buf.length : 0);
            // The 16 random bytes become the spot ID GUID, so each call gets a new ID.
            SigDef.setSpotIdGUID(SBUtils.bytesToGUID(Buf));
            SigDef.setSignByUTC(SignBy);
            SigDef.setIntent(Intent);
            SigDef.setSignerName(SignerName);
            SigDef.setSigningLocation(SignerLocation);
            SigDef.setPageURI(PageURI);
            SigDef.setStartX(StartX);
            SigDef.setStartY(StartY);
            // If writing fails, the new definition is freed and the error rethrown; on success the
            // list owns it.
            try {
                result = addSignatureDefinition(SigDef);
            } catch (Throwable e) {
                Object[] sigDefRef = new Object[] { SigDef };
                SBUtils.freeAndNil(sigDefRef);
                SigDef = (TElOfficeOpenXPSSignatureDefinition) sigDefRef[0];
                throw e;
            }
        } finally {
            // The random buffer is released on both the success and failure paths.
            byte[][] bufRef = new byte[1][];
            bufRef[0] = Buf;
            SBUtils.releaseArray(bufRef);
            Buf = bufRef[0];
        }
        return result;
    }

    /**
     * Writes a definition into the package and appends it to the list; the package must be open
     * and SigDef not null, otherwise it throws.
     */
    public final int addSignatureDefinition(TElOfficeOpenXPSSignatureDefinition SigDef) {
        String s = "";
        int result = 0;
        TElOfficeOpenXMLRelationship Rel = null;
        TElOfficePackagePart Part = null;
        TElOfficePackagePart SigDefPart = null;
        TElStream Stream = null;
        TElXMLDOMDocument Doc = null;
        TElOfficeXMLSignatureDefinition XSigDef = null;
        TElXMLDOMElement Element = null;
        int i = 0;
        int k = 0;
        if (super.FPackage != null) {
            if (SigDef != null) {
                Part = null;
                // With no page URI, the first fixed document is the default target; with no fixed
                // documents, Part stays null and the method throws.
                if ((SigDef.getPageURI() == null) || (SigDef.getPageURI().length() == 0)) {
                    if (FFixedDocuments.getCount() > 0) {
                        Part = super.FPackage.getPart(((TElOfficeOpenXPSFixedDocument) FFixedDocuments.getItem(0)).getURI());
                    }
                }
                // Looks for the fixed document with a page whose source matches the page URI; a
                // match replaces the default. The inner break leaves only the page loop, so the
                // outer loop stops by testing Part. With an empty page URI and no match, the first
                // iteration ends with the default still set and stops there.
                for (i = 0; i <= (FFixedDocuments.getCount() - 1); i++) {
                    for (k = 0; k <= (((TElOfficeOpenXPSFixedDocument) FFixedDocuments.getItem(i)).getCount() - 1); k++) {
                        if (SBOfficeXMLCore.comparePartURI(((TElOfficeOpenXPSFixedDocument) FFixedDocuments.getItem(i)).getPageContent(k).getSource(), SigDef.getPageURI()) == 0) {
                            Part = super.FPackage.getPart(((TElOfficeOpenXPSFixedDocument) FFixedDocuments.getItem(i)).getURI());
                            break;
                        }
                    }
                    if (Part != null) {
                        break;
                    }
                }
                if (Part != null) {
                    SigDefPart = null;
                    // Reuses the part the fixed document already points to through its
                    // signature-definitions relationship, when that relationship has the first
                    // TargetMode value and a non-empty target.
                    Rel = Part.getRelationships().getRelationshipByType("http://schemas.microsoft.com/xps/2005/06/signature-definitions");
                    if ((Rel != null) && (Rel.getTargetMode().fpcOrdinal() == 0)) {
                        if ((Rel.getTarget() != null) && (Rel.getTarget().length() != 0)) {
                            SigDefPart = super.FPackage.getPart(SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(Part.getURI()),
                                    SBOfficeXMLCore.convertPartIRIToURI(Rel.getTarget())));
                        }
                    }
                    if (SigDefPart == null) {
                        // The first new part is tried at a fixed name; if that name is taken, a
                        // numbered name is chosen under the fixed document's folder. For example,
                        // if sig1.def and sig2.def already exist there, k stops at 3 and the part
                        // becomes that folder plus /sig3.def.
                        s = "/xmls/sig.def";
                        if (super.FPackage.getPart(s) != null) {
                            s = SBOfficeXMLCore.getPartURIPath(Part.getURI());
                            k = 1;
                            // pick the first free "sigN.def" name next to the fixed document part
                            while (true) {
                                if (super.FPackage.getPart(("" + s) + ("/sig") + (SBStrUtils.intToStr(k)) + (".def"))
                                        == null) {
                                    break;
                                }
                                k++;
                            }
                            s = s + "/sig" + SBStrUtils.intToStr(k) + ".def";
                        }
                        // The new part gets the signature-definitions content type and a
                        // relationship from the fixed document, with a fresh ID and a target
                        // relative to the fixed document's folder, so later loads find it through
                        // extractSignatureDefinitions.
                        SigDefPart = super.FPackage.createPart(s, "application/vnd.ms-package.xpssignaturedefinitions+xml");
                        Part.getRelationships().add(
                                SBOfficeXMLCore.generateUniqueIdForRelationship(Part.getRelationships()),
                                SBOfficeXMLCore.getRelativePartURI(SigDefPart.getURI(), SBOfficeXMLCore.getPartURIPath(Part.getURI())),
                                "http://schemas.microsoft.com/xps/2005/06/signature-definitions");
                    }
                    Stream = SigDefPart.getStream(false);
                    try {
                        Stream.setPosition(0);
                        Doc = new TElXMLDOMDocument();
                        try {
                            // An empty stream means a new part, so nothing is parsed and an empty
                            // SignatureDefinitions root is created below.
                            if (Stream.getLength() > 0) {
                                Doc.loadFromStream(Stream);
                            }
                            if (Doc.getDocumentElement() == null) {
                                ((TElXMLDOMNode) Doc).appendChild(Doc.createElementNS(SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.getDefaultVersion(), "SignatureDefinitions"));
                            }
                            Element = Doc.getDocumentElement();
                            // An existing part with a different root is refused rather than mixed
                            // with the new element.
                            if ((!"SignatureDefinitions".equals((Element).getLocalName())
                                    || !SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.isEqual((Element).getNamespaceURI()))) {
                                throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");
                            }
                            // The values are copied into a temporary XML helper, which serializes
                            // them as a new SignatureDefinition element appended after any
                            // existing ones.
                            XSigDef = new TElOfficeXMLSignatureDefinition();
                            try {
                                XSigDef.setSpotID(SigDef.getSpotID());
                                XSigDef.setIntent(SigDef.getIntent());
                                XSigDef.setSignBy(SigDef.getSignBy());
                                XSigDef.setSigningLocation(SigDef.getSigningLocation());
                                XSigDef.setSignerName(SigDef.getSignerName());
                                XSigDef.getSpotLocation().setPageURI(SigDef.getPageURI());
                                XSigDef.getSpotLocation().setStartX(SigDef.getStartX());
                                XSigDef.getSpotLocation().setStartY(SigDef.getStartY());
                                ((TElXMLDOMNode) Element).appendChild(((TElXMLCustomElement) XSigDef).saveToXML(Doc));
                            } finally {
                                Object[] xSigDefRef = new Object[] { XSigDef };
                                SBUtils.freeAndNil(xSigDefRef);
                                XSigDef = (TElOfficeXMLSignatureDefinition) xSigDefRef[0];
                            }
                            // Rewrites the whole document from the start and then cuts the stream
                            // to the written length, so a shorter output leaves no old bytes
                            // behind; e.g. 900 old bytes overwritten by 600 new ones leave a
                            // 600-byte stream.
                            Stream.setPosition(0);
                            Doc.saveToStream(Stream);
                            Stream.setLength(Stream.getPosition());
                        } finally {
                            Object[] docRef = new Object[] { Doc };
                            SBUtils.freeAndNil(docRef);
                            Doc = (TElXMLDOMDocument) docRef[0];
                        }
                    } finally {
                        SigDefPart.closeStream();
                    }
                    (( TElOfficeOpenXMLSignatureView) SigDef).FPackage = this;
                    // The package owner is set only after the part was written, so a failed write
                    // leaves the definition unowned and out of the list.
                    result = FSignatureDefinitions.add(SigDef);
                } else {
                    throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_FIXED_DOCUMENT_PART_NOT_FOUND, "Fixed Document part not found");
                }
            } else {
                throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_NO_SIGNATURE_DEFINITION, "No signature definition available");
            }
        } else {
            throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_DOCUMENT_NOT_OPENED, "Document is not opened");
        }
        return result;
    }

    @Override
    public void close() {
        int i = 0;
        // Does nothing when not opened, so a second call after closing has no effect.
        if (super.FOpened) {
            super.close();
            // Each entry is freed and its slot nulled before the list is cleared, and the same is
            // done for fixed documents; the lists stay allocated for reuse.
            for (i = 0; i <= (FSignatureDefinitions.getCount() - 1); i++) {
                ((TElOfficeOpenXPSSignatureDefinition) FSignatureDefinitions.getItem(i)).Free();
                FSignatureDefinitions.setItem(i, null);
            }
            FSignatureDefinitions.clear();
            for (i = 0; i <= (FFixedDocuments.getCount() - 1); i++) {
                ((TElOfficeOpenXPSFixedDocument) FFixedDocuments.getItem(i)).Free();
                FFixedDocuments.setItem(i, null);
            }
            FFixedDocuments.clear();
        }
    }
}

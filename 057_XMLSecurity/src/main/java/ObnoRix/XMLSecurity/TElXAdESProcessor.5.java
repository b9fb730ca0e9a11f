package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCertificateRevocationList;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBObject;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Base for adding unsigned XAdES properties to an existing signature. Every add method checks the
 * current form first, then makes sure the unsigned signature properties exist, builds the
 * property, appends it, and reloads.
 */
public abstract class TElXAdESProcessor extends TSBBaseObject {
    protected int FXAdESOptions;
    protected TElXMLQualifyingProperties FQualifyingProperties;
    protected short FXAdESForm;
    protected short FXAdESVersion;
    protected TElXMLDOMElement FSignatureValueElement;

    public void addCounterSignature(TElXMLProcessor Signer, TElXMLCustomFormatter Formatter) {
        TSBObject NodeRef = new TSBObject();
        String id = "";
        TElXMLSigner Sig = null;
        TElXMLCounterSignature CounterSignature = null;
        TElXMLDOMNode Node = null;
        TElXMLReference Ref = null;
        int index = 0;
        // Counter signatures are refused once the signature is past form 3. The reference-adding
        // methods below allow up to form 5.
        if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 3))
            throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

        ensureUnsignedSignatureProperties(Formatter);
        Sig = (TElXMLSigner)(Signer);
        {
            int stop = Sig.getReferences().getCount() - 1;
            index = 0;
            if (stop >= index)
            {
                // Starting one below zero lets the do-while increment first, so the first pass
                // reads index 0. The stop >= index check above skips the loop entirely when there
                // are no references.
                index--;
                do
                {
                    index++;
                    Ref = Sig.getReferences().getReference(index);
                    // Only references that are unresolved and have no digest are retried.
                    // References that already carry a digest keep it.
                    if (!Ref.isURIResolved())
                    {
                        byte[] digestValue = Ref.getDigestValue();
                        if (((digestValue != null) ? digestValue.length : 0) == 0)
                        {
                            String uri = Ref.getURI();
                            // one-element array carries the var parameter
                            String[] idRef = new String[1];
                            system.fpc_initialize_array_unicodestring(idRef, 0);
                            // The id is taken from the local URI and looked up under the parent of
                            // the SignatureValue element. A non-local URI or an empty id leaves
                            // Node null, and that reference is left as it is.
                            boolean extractIdFromLocalURI = SBXMLUtils.extractIdFromLocalURI(uri, idRef);
                            id = idRef[0];
                            if (extractIdFromLocalURI)
                                if ((((id == null) ? 0 : id.length()) > 0))
                                    Node = SBXMLUtils.findElementById((TElXMLDOMElement)((TElXMLDOMNode)FSignatureValueElement).getParentNode(), id);
                                else
                                    Node = null;
                            else
                                Node = null;

                            if (Node != null)
                            {
                                // The digest is recomputed only after the node is attached, so the
                                // new value covers the element that was just found.
                                Ref.setURINode(Node);
                                Ref.updateDigestValue();
                            }
                        }
                    }

                    String[] idRef = new String[1];
                    system.fpc_initialize_array_unicodestring(idRef, 0);
                    // id is released at the end of every pass, so the next reference starts
                    // without a leftover id.
                    idRef[0] = id;
                    SBUtils.releaseString(idRef);
                    id = idRef[0];
                }
                while (stop > index);
            }

        }

        CounterSignature = new TElXMLCounterSignature(FXAdESVersion);
        try
        {
            appendUnsignedSignatureProperty(CounterSignature, Formatter);
            Node = CounterSignature.getXMLElement();
            try
            {
                // The signer's type is set before the canonicalization check, so both
                // generateSignature and save run under this type.
                Sig.setSignatureType((short) 4);
                String canonicalizationMethod = Sig.getSignature().getSignedInfo().getCanonicalizationMethod();
                // The signer is generated only when no canonicalization method is set yet. If
                // SignedInfo already has one, the existing signature is saved as it is.
                if ((((canonicalizationMethod == null) ? 0 : canonicalizationMethod.length()) == 0))
                    Sig.generateSignature();

                // Node is wrapped so save can replace it. Node is then re-read, so the removal in
                // the catch block targets the element save produced.
                TSBObject.assign(Node).fpcDeepCopy(NodeRef);
                Sig.save(NodeRef);
                Node = (TElXMLDOMNode)NodeRef.value;
            }
            catch (Throwable e)
            {
                ((TElXMLDOMElement)FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getXMLElement()).removeChild(Node);
                throw e;
            }
        }
        finally
        {
            // The CounterSignature wrapper is freed on every path, including errors. It is passed
            // through a one-element array so freeAndNil can clear the reference.
            Object[] object = new Object[1];
            object[0] = CounterSignature;
            SBUtils.freeAndNil(object);
            CounterSignature = (TElXMLCounterSignature)object[0];
        }

        // This only runs after a successful append, so the loaded properties include the new
        // counter signature.
        reloadUnsignedSignatureProperties();
    }
    
    /**
     * Convenience overload; it passes a null formatter.
     */
    public final int addSignatureTimestamp(TElCustomTSPClient ATSPClient) {
        int result = 0;
        result = addSignatureTimestamp(ATSPClient, null);
        return result;
    }

    public abstract int addSignatureTimestamp(TElCustomTSPClient TSPClient, TElXMLCustomFormatter Formatter);

    public final int addRefsOnlyTimestamp(TElCustomTSPClient ATSPClient) {
        int result = 0;
        result = addRefsOnlyTimestamp(ATSPClient, null);
        return result;
    }

    public abstract int addRefsOnlyTimestamp(TElCustomTSPClient TSPClient, TElXMLCustomFormatter Formatter);

    public final int addSigAndRefsTimestamp(TElCustomTSPClient ATSPClient) {
        int result = 0;
        result = addSigAndRefsTimestamp(ATSPClient, null);
        return result;
    }

    public abstract int addSigAndRefsTimestamp(TElCustomTSPClient TSPClient, TElXMLCustomFormatter Formatter);

    public final int addArchiveTimestamp(TElCustomTSPClient ATSPClient) {
        int result = 0;
        result = addArchiveTimestamp(ATSPClient, null);
        return result;
    }

    public abstract int addArchiveTimestamp(TElCustomTSPClient TSPClient, TElXMLCustomFormatter Formatter);

    /**
     * Defaults: digest method 1, no formatter.
     */
    public final void addAttributeCertificateRefs(TElCustomCertStorage Certs) {
        addAttributeCertificateRefs(Certs, (short) 1, null);
    }

    public void addAttributeCertificateRefs(TElCustomCertStorage Certs, short DigestMethod, TElXMLCustomFormatter Formatter) {
        String URI = "";
        TElXMLCompleteCertificateRefs AttrCertRefs = null;
        TElXMLCertIDListV2 AttrCertRefsV2 = null;
        int index = 0;
        int refIndex = 0;
        // A null or empty storage is a no-op. There is no form check, and no container or element
        // is created.
        if (((Certs == null) || (Certs.getCount() == 0)))
            return;

        // Reference properties are refused once the signature is past form 5.
        if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 5))
            throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

        ensureUnsignedSignatureProperties(Formatter);
        // Non-extended forms use the first-generation reference list, and extended forms use the
        // V2 list. Only the matching one is filled and appended.
        if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
        {
            AttrCertRefs = (TElXMLCompleteCertificateRefs)(FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeCertificateRefs());
            AttrCertRefsV2 = null;
            // Each reference property may be added only once. If its element already exists, this
            // raises error 726292.
            if (AttrCertRefs.getXMLElement() != null)
                throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

        }
        else
        {
            AttrCertRefs = null;
            AttrCertRefsV2 = (TElXMLCertIDListV2)(FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeCertificateRefsV2());
            if (AttrCertRefsV2.getXMLElement() != null)
                throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

        }

        {
            int stop = Certs.getCount() - 1;
            index = 0;
            if (stop >= index)
            {
                index--;
                do
                {
                    index++;
                    // URI is reset for each certificate, so a URI stored for the previous
                    // certificate is never attached to this one.
                    URI = "";
                    TElX509Certificate certificate = Certs.getCertificate(index);
                    String[] uriRef = new String[1];
                    system.fpc_initialize_array_unicodestring(uriRef, 0);
                    uriRef[0] = URI;
                    // doStoreCertificate may fill in the URI through the one-element array. If it
                    // leaves it empty, an empty URI is recorded.
                    doStoreCertificate(certificate, uriRef);
                    URI = uriRef[0];
                    if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
                    {
						TElXMLCertIDList certRefs = AttrCertRefs.getCertRefs();
						TElX509Certificate certificate1 = Certs.getCertificate(index);
						boolean includeKey;
						// Bit 0 of FXAdESOptions decides whether each reference carries
						// includeKey. For example, options 3 give true and options 2 give false.
						if ((FXAdESOptions & 1) != 1)
							includeKey = false;
						 else
							includeKey = true;
						
                        refIndex = certRefs.addCertificate(certificate1, DigestMethod, includeKey, FXAdESVersion);
                        AttrCertRefs.getCertRefs().getCertID(refIndex).setURI(URI);
                    }
                    else
                    {
                        refIndex = AttrCertRefsV2.addCertificate(Certs.getCertificate(index), DigestMethod, FXAdESVersion);
                        AttrCertRefsV2.getCertID(refIndex).setURI(URI);
                    }

                }
                while (stop > index);
            }

        }

        String[] uriRef = new String[1];
        system.fpc_initialize_array_unicodestring(uriRef, 0);
        uriRef[0] = URI;
        SBUtils.releaseString(uriRef);
        URI = uriRef[0];
        // The property is appended only after every certificate has been referenced. An exception
        // inside the loop therefore leaves it unappended.
        if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
            appendUnsignedSignatureProperty(AttrCertRefs, Formatter);
        else
            appendUnsignedSignatureProperty(AttrCertRefsV2, Formatter);

        reloadUnsignedSignatureProperties();
    }

    public final void addCompleteCertificateRefs(TElCustomCertStorage Certs) {
        addCompleteCertificateRefs(Certs, (short) 1, null);
    }

    public void addCompleteCertificateRefs(TElCustomCertStorage Certs, short DigestMethod, TElXMLCustomFormatter Formatter) {
        String URI = "";
        TElXMLCompleteCertificateRefs CompleteCertRefs = null;
        TElXMLCertIDListV2 CompleteCertRefsV2 = null;
        int index = 0;
        int refIndex = 0;
        if (((Certs == null) || (Certs.getCount() == 0)))
            return;

        if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 5))
            throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

        ensureUnsignedSignatureProperties(Formatter);
        if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
        {
            CompleteCertRefs = (TElXMLCompleteCertificateRefs)(FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteCertificateRefs());
            CompleteCertRefsV2 = null;
            if (CompleteCertRefs.getXMLElement() != null)
                throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

        }
        else
        {
            CompleteCertRefs = null;
            CompleteCertRefsV2 = (TElXMLCertIDListV2)(FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteCertificateRefsV2());
            if (CompleteCertRefsV2.getXMLElement() != null)
                throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

        }

        {
            int stop = Certs.getCount() - 1;
            index = 0;
            if (stop >= index)
            {
                index--;
                do
                {
                    index++;
                    URI = "";
                    TElX509Certificate certificate = Certs.getCertificate(index);
                    String[] uriRef = new String[1];
                    system.fpc_initialize_array_unicodestring(uriRef, 0);
                    uriRef[0] = URI;
                    doStoreCertificate(certificate, uriRef);
                    URI = uriRef[0];
                    if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
                    {
                        TElXMLCertIDList certRefs = CompleteCertRefs.getCertRefs();
						TElX509Certificate certificate1 = Certs.getCertificate(index);
						boolean includeKey;
						if ((FXAdESOptions & 1) != 1)
							includeKey = false;
						else
							includeKey = true;
                        refIndex = certRefs.addCertificate(certificate1, DigestMethod, includeKey, FXAdESVersion);
                        // For XAdES version 1, complete certificate references get no URI, even
                        // when doStoreCertificate supplied one.
                        if (FXAdESVersion != 1)
                            CompleteCertRefs.getCertRefs().getCertID(refIndex).setURI(URI);

                    }
                    else
                    {
                        refIndex = CompleteCertRefsV2.addCertificate(Certs.getCertificate(index), DigestMethod, FXAdESVersion);
                        if (FXAdESVersion != 1)
                          CompleteCertRefsV2.getCertID(refIndex).setURI(URI);

                    }

                }
                while (stop > index);
            }

        }

        String[] uriRef = new String[1];
        system.fpc_initialize_array_unicodestring(uriRef, 0);
        uriRef[0] = URI;
        SBUtils.releaseString(uriRef);
        URI = uriRef[0];
        if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
            appendUnsignedSignatureProperty(CompleteCertRefs, Formatter);
        else
            appendUnsignedSignatureProperty(CompleteCertRefsV2, Formatter);

        reloadUnsignedSignatureProperties();
    }

    /**
     * Defaults: digest method 1, responders identified by key, no formatter.
     */
    public final void addAttributeRevocationRefs(TElCustomCRLStorage CRLs, ArrayList OCSPResponses) {
        addAttributeRevocationRefs(CRLs, OCSPResponses, (short) 1, true, null);
    }
    
    public final void addAttributeRevocationRefs(TElCustomCRLStorage CRLs, ArrayList OCSPResponses, short DigestMethod, boolean ResponderIdByKey, TElXMLCustomFormatter Formatter) {
        String URI = "";
        TElXMLCompleteRevocationRefs AttrRevRefs = null;
        TElOCSPResponse OCSPResponse = null;
        int index = 0;
        int refIndex = 0;
        // The method proceeds when at least one of the two sources has entries. Either source may
        // be null, and if both are null or empty nothing happens.
        if ((((CRLs != null) && (CRLs.getCount() != 0)) || (((OCSPResponses != null) && (OCSPResponses.getCount() != 0)))))
        {
            if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 5))
                throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

            ensureUnsignedSignatureProperties(Formatter);
            // CRL references and OCSP references share one property element. Both loops fill it
            // before the single append.
            AttrRevRefs = (TElXMLCompleteRevocationRefs)(FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationRefs());
            if (AttrRevRefs.getXMLElement() != null)
                throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

            if (CRLs != null)
            {
                int stop = CRLs.getCount() - 1;
                index = 0;
                if (stop >= index)
                {
                    index--;
                    do
                    {
                        index++;
                        // URI is reset for each CRL, so a URI stored for a previous item does not
                        // carry over.
                        URI = "";
                        TElCertificateRevocationList crl = CRLs.getCRL(index);
                        String[] uriRef = new String[1];
                        system.fpc_initialize_array_unicodestring(uriRef, 0);
                        uriRef[0] = URI;
                        doStoreCRL(crl, uriRef);
                        URI = uriRef[0];
                        refIndex = AttrRevRefs.getCRLRefs().addCRL(CRLs.getCRL(index), DigestMethod, FXAdESVersion);
                        AttrRevRefs.getCRLRefs().getCRLRef(refIndex).getCRLIdentifier().setURI(URI);
                    }
                    while (stop > index);
                }

            }

            if (OCSPResponses != null)
            {
                int stop = OCSPResponses.getCount() - 1;
                index = 0;
                if (stop >= index)
                {
                    index--;
                    do
                    {
                        index++;
                        URI = "";
                        // Every list item must be a TElOCSPResponse. Any other object makes this
                        // cast throw, and the property is not appended.
                        OCSPResponse = (TElOCSPResponse)(TObject)(OCSPResponses.getItem(index));
                        String[] uriRef = new String[1];
                        system.fpc_initialize_array_unicodestring(uriRef, 0);
                        uriRef[0] = URI;
                        doStoreOCSPResponse(OCSPResponse, uriRef);
                        URI = uriRef[0];
                        // ResponderIdByKey chooses how the responder is identified in each OCSP
                        // reference.
                        refIndex = AttrRevRefs.getOCSPRefs().addOCSP(OCSPResponse, ResponderIdByKey, DigestMethod, FXAdESVersion);
                        AttrRevRefs.getOCSPRefs().getOCSPRef(refIndex).getOCSPIdentifier().setURI(URI);
                    }
                    while (stop > index);
                }

            }

            String[] uriRef = new String[1];
            system.fpc_initialize_array_unicodestring(uriRef, 0);
            uriRef[0] = URI;
            SBUtils.releaseString(uriRef);
            URI = uriRef[0];
            appendUnsignedSignatureProperty(AttrRevRefs, Formatter);
            reloadUnsignedSignatureProperties();
        }

    }

    /**
     * Defaults: digest method 1, responders identified by key, no formatter.
     */
    public final void addCompleteRevocationRefs(TElCustomCRLStorage CRLs, ArrayList OCSPResponses) {
        addCompleteRevocationRefs(CRLs, OCSPResponses, (short) 1, true, null);
    }

    public final void addCompleteRevocationRefs(TElCustomCRLStorage CRLs, ArrayList OCSPResponses, short DigestMethod, boolean ResponderIdByKey, TElXMLCustomFormatter Formatter) {
        String URI = "";
        TElXMLCompleteRevocationRefs CompleteRevRefs = null;
        TElOCSPResponse OCSPResponse = null;
        int index = 0;
        int refIndex = 0;
        // Same gate as for attribute revocation references: one non-empty source is enough.
        if ((((CRLs != null) && (CRLs.getCount() != 0)) || (((OCSPResponses != null) && (OCSPResponses.getCount() != 0)))))
        {
            if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 5))
                throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

            ensureUnsignedSignatureProperties(Formatter);
            // Adding complete revocation references twice raises error 726292.
            CompleteRevRefs = (TElXMLCompleteRevocationRefs)(FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteRevocationRefs());
            if (CompleteRevRefs.getXMLElement() != null)
                throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

            if (CRLs != null)
            {
                int stop = CRLs.getCount()  - 1;
                index = 0;
                if ( stop >= index )
                {
                    index--;
                    do
                    {
                        index++;
                        // URI is reset for each CRL, so a previous URI is never reused.
                        URI = "";
                        TElCertificateRevocationList crl = CRLs.getCRL(index);
                        String[] uriRef = new String[1];
                        system.fpc_initialize_array_unicodestring(uriRef, 0);
                        uriRef[0] = URI;
                        doStoreCRL(crl, uriRef);
                        URI = uriRef[0];
                        refIndex = CompleteRevRefs.getCRLRefs().addCRL(CRLs.getCRL(index), DigestMethod, FXAdESVersion);
                        CompleteRevRefs.getCRLRefs().getCRLRef(refIndex).getCRLIdentifier().setURI(URI);
                    }
                    while (stop > index);
                }
            }

            if (OCSPResponses != null)
            {
                int stop = OCSPResponses.getCount()  - 1;
                index = 0;
                if (stop >= index)
                {
                    index--;
                    do
                    {
                        index++;
                        URI = "";
                        // Items that are not OCSP responses make this cast throw before anything
                        // is appended.
                        OCSPResponse = (TElOCSPResponse)(TObject)(OCSPResponses.getItem(index));
                        String[] uriRef = new String[1];
                        system.fpc_initialize_array_unicodestring(uriRef, 0);
                        uriRef[0] = URI;
                        doStoreOCSPResponse(OCSPResponse, uriRef);
                        URI = uriRef[0];
                        refIndex = CompleteRevRefs.getOCSPRefs().addOCSP(OCSPResponse, ResponderIdByKey, DigestMethod, FXAdESVersion);
                        CompleteRevRefs.getOCSPRefs().getOCSPRef(refIndex).getOCSPIdentifier().setURI(URI);
                    }
                    while (stop > index);
                }

            }

            String[] uriRef = new String[1];
            system.fpc_initialize_array_unicodestring(uriRef, 0);
            uriRef[0] = URI;
            SBUtils.releaseString(uriRef);
            URI = uriRef[0];
            // Appended once, after both CRLs and OCSP responses are referenced.
            appendUnsignedSignatureProperty(CompleteRevRefs, Formatter);
            reloadUnsignedSignatureProperties();
        }

    }

    /**
     * Defaults: no signing certificate, digest method 1, responders identified by key, no
     * formatter.
     */
    public final TSBXAdESValidity addValidationDataRefs() {
      TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
      result = addValidationDataRefs(null, true, true, (short) 1, true, null);
      return result;
    }
    
    /**
     * Delegates to the six-argument overload, passing null for the certificate and true for both
     * flags.
     */
    public TSBXAdESValidity addValidationDataRefs(TElX509Certificate SigningCertificate, short DigestMethod, boolean ResponderIdByKey, TElXMLCustomFormatter Formatter) {
      TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
      result = addValidationDataRefs(null, true, true, DigestMethod, ResponderIdByKey, Formatter);
      return result;
    }

}

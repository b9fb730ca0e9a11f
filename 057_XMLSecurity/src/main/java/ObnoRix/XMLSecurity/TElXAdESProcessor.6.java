package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;

public abstract class TElXAdESProcessor extends TSBBaseObject
{

    protected TElXMLSignerRole FSignerRole;

    protected TElXMLQualifyingProperties FQualifyingProperties;

    protected short FXAdESForm;

    protected short FXAdESVersion;

    protected boolean FIgnoreChainValidationErrors;

    public TSBXAdESValidity addValidationDataRefs(TElX509Certificate SigningCertificate,
        boolean IncludeCRL,
        boolean IncludeOCSP, short DigestMethod,
        boolean ResponderIdByKey, TElXMLCustomFormatter Formatter) {
        TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
        TElMemoryCertStorage CertStorage;
        TElMemoryCRLStorage CRLs;
        ArrayList OCSPResponses;
        int i;
        int Index;
        TSBXAdESValidity
            Validity;

        result = TSBXAdESValidity.xsvInvalid;
        CertStorage = null;
        CRLs = null;
        OCSPResponses = null;
        // Refs may only be added while the current form is not above form 5; the values methods
        // allow up to form 7.
        if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 5))
        {
            throw new EElXMLAdESError(726291,
                "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
        }

        // Properties must already exist in the document, so this runs only after the signature has
        // been calculated.
        if (FQualifyingProperties == null || FQualifyingProperties.getXMLElement() == null)
        {
            throw new EElXMLAdESError(726285,
                "QualifyingProperties object not found (or signature is not calculated).");
        }

        loadPKICache();

        // A null certificate means the signer's certificate is looked up, and it is an error if
        // none is found.
        if (SigningCertificate == null)
        {
            SigningCertificate = getSignerCertificate();
            if (SigningCertificate == null)
                throw new EElXMLAdESError(726284, "Signing certificate not found");
            
        }

        CertStorage = new TElMemoryCertStorage(null);
        CRLs = null;
        OCSPResponses = null;
        try
        {
            // obtain revocation info
            if (IncludeCRL)
                CRLs = new TElMemoryCRLStorage();
            if (IncludeOCSP)
                OCSPResponses = new ArrayList();

            result = validateCertificateAndCollectRevocationInfo(SigningCertificate, CertStorage,
                CRLs, OCSPResponses);
            // Revocation and reference data are written only when the signer's chain validated, or
            // when chain errors are to be ignored; otherwise the result is returned and nothing is
            // added.
            if (result == TSBXAdESValidity.xsvValid || FIgnoreChainValidationErrors)
            {
                // The collected storage also holds the signing certificate itself, so it is taken
                // out and the complete certificate refs list only the other certificates of its
                // chain.
                i = CertStorage.indexOf(SigningCertificate);
                if (i >= 0)
                    CertStorage.remove(i);

                addCompleteCertificateRefs(CertStorage, DigestMethod, Formatter);
                addCompleteRevocationRefs(CRLs, OCSPResponses, DigestMethod, ResponderIdByKey,
                    Formatter);

                // add cert refs for attribute authorities
                if (FXAdESVersion != 1 &&
                    !FSignerRole.isEmpty() && FSignerRole.getCertifiedRoles().getCount() > 0)
                {
                    // clear cert storage
                    CertStorage.clear();
                    if (CRLs != null)
                        CRLs.clear();
                    if (OCSPResponses != null)
                    {
                        // These responses are owned by this method, so each one is freed and its
                        // slot nulled before the list is emptied for reuse.
                        for (i = 0; i < OCSPResponses.getCount(); i++)
                        {
                            ((TElOCSPResponse) OCSPResponses.getItem(i)).Free();
                            OCSPResponses.setItem(i, null);
                        }
                        OCSPResponses.clear();
                    }

                    // validate signer's attribute authorities' certs
                    for (i = 0; i < FSignerRole.getCertifiedRoles().getCount(); i++)
                    {
                        Validity = validateCertificateAndCollectRevocationInfo((
                            (TElXMLEncapsulatedX509Certificates) FSignerRole.getCertifiedRoles()).
                            getCertificate(i), CertStorage, CRLs, OCSPResponses);
                        // Results combine toward the worst one: Valid plus Incomplete gives
                        // Incomplete, and any Invalid gives Invalid. Incomplete never lifts an
                        // earlier Invalid back up.
                        if (Validity == TSBXAdESValidity.xsvIncomplete && result == TSBXAdESValidity.xsvValid)
                            result = TSBXAdESValidity.xsvIncomplete;
                        else if (Validity == TSBXAdESValidity.xsvInvalid)
                            result = TSBXAdESValidity.xsvInvalid;

                        // Each authority's own certificate is removed, so only the certificates of
                        // its chain are referenced.
                        if (result == TSBXAdESValidity.xsvValid || FIgnoreChainValidationErrors)
                        {
                            Index = CertStorage.indexOf((
                                (TElXMLEncapsulatedX509Certificates) FSignerRole.getCertifiedRoles()).
                                getCertificate(i));
                            if (Index >= 0)
                                CertStorage.remove(Index);
                        }
                        else
                            // stop without adding attribute authorities' refs
                            return result;
                    }

                    // add attr auths' cert/rev refs
                    addAttributeCertificateRefs(CertStorage, DigestMethod, Formatter);
                    addAttributeRevocationRefs(CRLs, OCSPResponses, DigestMethod, ResponderIdByKey,
                        Formatter);
                }
            }
        }
        finally
        {
            // The collected OCSP responses are freed whether the method returns normally, returns
            // early or throws.
            if (OCSPResponses != null)
            {
                for (i = 0; i < OCSPResponses.getCount(); i++)
                {
                    ((TElOCSPResponse) OCSPResponses.getItem(i)).Free();
                    OCSPResponses.setItem(i, null);
                }
                OCSPResponses.clear();
            }
            {Object __TempObj[] = {OCSPResponses}; SBUtils.freeAndNil(__TempObj); OCSPResponses = (ArrayList)__TempObj[0];}
            {Object __TempObj[] = {CRLs}; SBUtils.freeAndNil(__TempObj); CRLs = (TElMemoryCRLStorage)__TempObj[0];}
            {Object __TempObj[] = {CertStorage}; SBUtils.freeAndNil(__TempObj); CertStorage = (TElMemoryCertStorage)__TempObj[0];}
        }
        return result;
    }

    public final void addAttrAuthoritiesCertValues(TElCustomCertStorage Certs)
       {
        addAttrAuthoritiesCertValues(Certs, null);
    }

    public final void addAttrAuthoritiesCertValues(TElCustomCertStorage Certs,
        TElXMLCustomFormatter Formatter) {
        TElXMLCertificateValues AttrCertValues;
        int i;

        AttrCertValues = null;

        // if no certificates - exit
        if (Certs == null || Certs.getCount() == 0)
            return;

        if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 7))
        {
            throw new EElXMLAdESError(726291,
                "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
        }

        // ensure unsigned properties element exists
        ensureUnsignedSignatureProperties(Formatter);

        // check if cert values property already exists
        AttrCertValues = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().
            getAttrAuthoritiesCertValues();
        // Each property may be added only once; a second call on the same signature throws instead
        // of merging.
        if (((TElXMLCustomElement)AttrCertValues).getXMLElement() != null)
            throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

        // add certs
        for (i = 0; i < Certs.getCount(); i++)
            AttrCertValues.getEncapsulatedX509Certificates().addCertificate(Certs.getCertificate(i),
                FXAdESVersion);

        // append
        appendUnsignedSignatureProperty(AttrCertValues, Formatter);

        // Unsigned properties are refreshed after the append, so later reads see the new element.
        reloadUnsignedSignatureProperties();
    }

    public final void addCertificateValues(TElCustomCertStorage Certs)
       {
        addCertificateValues(Certs, null);
    }

    public final void addCertificateValues(TElCustomCertStorage Certs,
        TElXMLCustomFormatter Formatter) {
        TElXMLCertificateValues CertValues;
        int i;

        CertValues = null;

        // if no certificates - exit
        if (Certs == null || Certs.getCount() == 0)
            return;

        if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 7))
        {
            throw new EElXMLAdESError(726291,
                "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
        }

        // ensure unsigned properties element exists
        ensureUnsignedSignatureProperties(Formatter);

        // check if cert values property already exists
        CertValues = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().
            getCertificateValues();
        // CertificateValues may exist only once, so addValidationDataValues also fails if it was
        // added before.
        if (((TElXMLCustomElement)CertValues).getXMLElement() != null)
            throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

        // add certs
        for (i = 0; i < Certs.getCount(); i++)
            CertValues.getEncapsulatedX509Certificates().addCertificate(Certs.getCertificate(i),
                FXAdESVersion);

        // append
        appendUnsignedSignatureProperty(CertValues, Formatter);

        reloadUnsignedSignatureProperties();
    }

    public final void addAttributeRevocationValues(TElCustomCRLStorage CRLs, ArrayList OCSPResponses)
       {
        addAttributeRevocationValues(CRLs, OCSPResponses, null);
    }

    public final void addAttributeRevocationValues(TElCustomCRLStorage CRLs, ArrayList OCSPResponses,
        TElXMLCustomFormatter Formatter) {
        TElXMLRevocationValues AttrRevValues;
        TElOCSPResponse OCSPResponse;
        int i;

        AttrRevValues = null;
        OCSPResponse = null;

        // if no revocation data - exit
        if ((CRLs == null || CRLs.getCount() == 0) && (OCSPResponses == null || OCSPResponses.
            getCount() == 0))
            return;

        if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 7))
        {
            throw new EElXMLAdESError(726291,
                "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
        }

        // ensure unsigned properties element exists
        ensureUnsignedSignatureProperties(Formatter);

        // check if revocation values property already exists
        AttrRevValues = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().
            getAttributeRevocationValues();
        // A second call throws instead of adding more CRLs or responses to the existing property.
        if (((TElXMLCustomElement)AttrRevValues).getXMLElement() != null)
            throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

        // process CRLs
        if (CRLs != null)
        {
            for (i = 0; i < CRLs.getCount(); i++)
                AttrRevValues.getCRLValues().addCRL(CRLs.getCRL(i), FXAdESVersion);
        }

        // process OCSP responses
        if (OCSPResponses != null)
        {
            for (i = 0; i < OCSPResponses.getCount(); i++)
            {
                OCSPResponse = (TElOCSPResponse)OCSPResponses.getItem(i);
                AttrRevValues.getOCSPValues().addOCSPResponse(OCSPResponse, FXAdESVersion);
            }
        }

        // append
        appendUnsignedSignatureProperty(AttrRevValues, Formatter);
        reloadUnsignedSignatureProperties();
    }

    public final void addRevocationValues(TElCustomCRLStorage CRLs, ArrayList OCSPResponses)
       {
        addRevocationValues(CRLs, OCSPResponses, null);
    }

    public final void addRevocationValues(TElCustomCRLStorage CRLs, ArrayList OCSPResponses,
        TElXMLCustomFormatter Formatter) {
        TElXMLRevocationValues RevValues;
        TElOCSPResponse OCSPResponse;
        int i;

        RevValues = null;
        OCSPResponse = null;

        // if no revocation data - exit
        if ((CRLs == null || CRLs.getCount() == 0) && (OCSPResponses == null || OCSPResponses.
            getCount() == 0))
            return;

        if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 7))
        {
            throw new EElXMLAdESError(726291,
                "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
        }

        // ensure unsigned properties element exists
        ensureUnsignedSignatureProperties(Formatter);

        // check if revocation values property already exists
        RevValues = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().
            getRevocationValues();
        // RevocationValues may exist only once per signature.
        if (((TElXMLCustomElement)RevValues).getXMLElement() != null)
            throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

        // process CRLs
        if (CRLs != null)
        {
            for (i = 0; i < CRLs.getCount(); i++)
                RevValues.getCRLValues().addCRL(CRLs.getCRL(i), FXAdESVersion);
        }

        // process OCSP responses
        if (OCSPResponses != null)
        {
            for (i = 0; i < OCSPResponses.getCount(); i++)
            {
                OCSPResponse = (TElOCSPResponse)OCSPResponses.getItem(i);
                RevValues.getOCSPValues().addOCSPResponse(OCSPResponse, FXAdESVersion);
            }
        }

        // append
        appendUnsignedSignatureProperty(RevValues, Formatter);
        reloadUnsignedSignatureProperties();
    }

    public final TSBXAdESValidity addValidationDataValues() {
        TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;

        // The defaults look up the signer certificate and collect both CRLs and OCSP responses.
        result = addValidationDataValues(null, true, true, null);
        return result;
    }

    public TSBXAdESValidity addValidationDataValues(TElX509Certificate SigningCertificate,
        TElXMLCustomFormatter Formatter) {
        TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;

        result = addValidationDataValues(SigningCertificate, true, true, Formatter);
        return result;
    }

    public TSBXAdESValidity addValidationDataValues(TElX509Certificate SigningCertificate,
        boolean IncludeCRL,
        boolean IncludeOCSP, TElXMLCustomFormatter Formatter) {
        TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
        TElMemoryCertStorage CertStorage;
        TElMemoryCRLStorage CRLs;
        ArrayList OCSPResponses;
        int i;
        int Index;
        TSBXAdESValidity
            Validity;

        result = TSBXAdESValidity.xsvInvalid;
        CertStorage = null;
        CRLs = null;
        OCSPResponses = null;
        // Values may be added while the current form is not above form 7.
        if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 7))
        {
            throw new EElXMLAdESError(726291,
                "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
        }

        if (FQualifyingProperties == null || FQualifyingProperties.getXMLElement() == null)
        {
            throw new EElXMLAdESError(726285,
                "QualifyingProperties object not found (or signature is not calculated).");
        }

        // Loaded before the signer certificate is looked up and the chain is validated.
        loadPKICache();

        if (SigningCertificate == null)
        {
            SigningCertificate = getSignerCertificate();
            if (SigningCertificate == null)
                throw new EElXMLAdESError(726284, "Signing certificate not found");
            
        }

        CertStorage = new TElMemoryCertStorage(null);
        CRLs = null;
        OCSPResponses = null;
        try
        {
            // obtain revocation info
            if (IncludeCRL)
                CRLs = new TElMemoryCRLStorage();
            if (IncludeOCSP)
                OCSPResponses = new ArrayList();

            result = validateCertificateAndCollectRevocationInfo(SigningCertificate, CertStorage,
                CRLs, OCSPResponses);
            // Unlike the refs path, the signing certificate is kept in the storage here, so the
            // certificate values include it.
            if (result == TSBXAdESValidity.xsvValid || FIgnoreChainValidationErrors)
            {
                // add validation data
                addCertificateValues(CertStorage, Formatter);
                // Either argument may be null when that kind of revocation data was not requested;
                // the call returns at once if both are empty.
                addRevocationValues(CRLs, OCSPResponses, Formatter);

                // add cert values for attribute authorities
                if ((FXAdESVersion >= 3) && (!FSignerRole.isEmpty()) && (
                    FSignerRole.getCertifiedRoles().getCount() > 0))
                {
                    // clear cert storage
                    CertStorage.clear();
                    if (CRLs != null)
                        CRLs.clear();
                    if (OCSPResponses != null)
                    {
                        for (i = 0; i < OCSPResponses.getCount(); i++)
                        {
                            ((TElOCSPResponse) OCSPResponses.getItem(i)).Free();
                            OCSPResponses.setItem(i, null);
                        }
                        OCSPResponses.clear();
                    }

                    // validate signer's attribute authorities' certs
                    for (i = 0; i < FSignerRole.getCertifiedRoles().getCount(); i++)
                    {
                        Validity = validateCertificateAndCollectRevocationInfo((
                            (TElXMLEncapsulatedX509Certificates) FSignerRole.getCertifiedRoles()).
                            getCertificate(i), CertStorage, CRLs, OCSPResponses);
                        // Same merge as for refs: Incomplete only downgrades Valid, and Invalid
                        // always wins.
                        if (Validity == TSBXAdESValidity.xsvIncomplete && result == TSBXAdESValidity.xsvValid)
                            result = TSBXAdESValidity.xsvIncomplete;
                        else if (Validity == TSBXAdESValidity.xsvInvalid)
                            result = TSBXAdESValidity.xsvInvalid;

                        if (result == TSBXAdESValidity.xsvValid || FIgnoreChainValidationErrors)
                        {
                            Index = CertStorage.indexOf((
                                (TElXMLEncapsulatedX509Certificates) FSignerRole.getCertifiedRoles()).
                                getCertificate(i));
                            if (Index >= 0)
                                CertStorage.remove(Index);
                        }
                        else
                            // stop without adding attribute authorities' values
                            return result;
                    }

                    // add attr auths' cert/rev values
                    addAttrAuthoritiesCertValues(CertStorage, Formatter);
                    addAttributeRevocationValues(CRLs, OCSPResponses, Formatter);
                }
            }
        }
        finally
        {
            // Responses are freed one by one before the list and storages are released, on every
            // exit path.
            if (OCSPResponses != null)
            {
                for (i = 0; i < OCSPResponses.getCount(); i++)
                {
                    ((TElOCSPResponse) OCSPResponses.getItem(i)).Free();
                    OCSPResponses.setItem(i, null);
                }
                OCSPResponses.clear();
            }
            {Object __TempObj[] = {OCSPResponses}; SBUtils.freeAndNil(__TempObj); OCSPResponses = (ArrayList)__TempObj[0];}
            {Object __TempObj[] = {CRLs}; SBUtils.freeAndNil(__TempObj); CRLs = (TElMemoryCRLStorage)__TempObj[0];}
            {Object __TempObj[] = {CertStorage}; SBUtils.freeAndNil(__TempObj); CertStorage = (TElMemoryCertStorage)__TempObj[0];}
        }
        return result;
    }
}

package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCertificateLookup;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TElX509CertificateValidatorResult;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBCACertificateNeededEvent;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMNode;
import java.util.Date;
import org.freepascal.rtl.TObject;

/**
 * Base for XAdES signing and verification. It keeps caches of certificates, CRLs and OCSP
 * responses that grow with each certificate validation and are reused by later lookups.
 */
public abstract class TElXAdESProcessor extends TSBBaseObject
{
    /**
     * An empty date here means validation runs against the current UTC time.
     */
    protected Date FValidationMoment;
    protected boolean FForceCompleteChainValidation;
    protected boolean FIgnoreChainValidationErrors;
    protected TElCustomCertStorage FTrustedCertificates;
    protected TElMemoryCertStorage FCachedCertificates;
    protected TElMemoryCRLStorage FCachedCRLs;
    protected ArrayList FCachedOCSPResponses;
    protected TSBXAdESBeforeCertificateValidateEvent FOnBeforeCertificateValidate;
    protected TSBXAdESAfterCertificateValidateEvent FOnAfterCertificateValidate;
    protected TSBXAdESBeforeSaveUnsignedPropertyEvent FOnBeforeSaveUnsignedProperty;
    protected TSBXAdESCertificateNeededEvent FOnCertificateNeeded;
    /**
     * Grace period in seconds: allowGracePeriod multiplies it by 1000, so 5 means a 5000 ms sleep.
     */
    protected int FGracePeriod;
    protected boolean FOfflineMode;
    protected TElXMLSignatureProductionPlaceV2 FProductionPlaceV2;
    protected TElXMLSignerRoleV2 FSignerRoleV2;
    protected short FXAdESForm;
    protected short FXAdESVersion;
    /**
     * When null, each validation builds, configures and frees its own validator. When set, it is
     * used as supplied, apart from the caches and trusted certificates added to it.
     */
    protected TElX509CertificateValidator FCertificateValidator;
    protected TElXMLQualifyingProperties FQualifyingProperties;


    /**
     * Expects ensureUnsignedSignatureProperties to have run, so that the
     * UnsignedSignatureProperties element already exists in the document.
     */
    protected final void appendUnsignedSignatureProperty(TElXMLAdESElement Element, 
        TElXMLCustomFormatter Formatter)
    {
        TElXMLUnsignedSignatureProperties UnsignedSignatureProperties;
        TElXMLDOMDocument Document;
        TElXMLDOMNode Node;

        UnsignedSignatureProperties = null;
        Document = null;
        Node = null;

        // Fired before the element is serialized, so a handler's changes to it are what gets
        // written.
        doBeforeSaveUnsignedProperty(Element);

        UnsignedSignatureProperties = FQualifyingProperties.
            getUnsignedProperties().getUnsignedSignatureProperties();

        Document = FQualifyingProperties.getXMLElement().getOwnerDocument();

        if (Formatter == null)
            UnsignedSignatureProperties.getXMLElement().appendChild(Element.saveToXML(Document));
        else
        {
            // With a formatter, a trailing text node usually holds the indentation before the
            // closing tag. Inserting before it keeps that whitespace after the new element.
            Node = UnsignedSignatureProperties.getXMLElement().getLastChild();

            // node type 3 is a text node
            if ((Node == null) || (Node.getNodeType() != 3))
                Formatter.appendElement(UnsignedSignatureProperties.getXMLElement(), Element, 
                    Document);
            else
                Formatter.insertBefore(UnsignedSignatureProperties.getXMLElement(), Node, Element, 
                    Document);
        }
    }

    /**
     * Creates the UnsignedProperties wrapper and then the UnsignedSignatureProperties element,
     * only where missing. The parent must come first because the child is appended into it.
     */
    protected final void ensureUnsignedSignatureProperties(TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMDocument Document;

        Document = null;

        // Without an XML element there is no document to attach unsigned properties to.
        if ((FQualifyingProperties == null) || (FQualifyingProperties.getXMLElement() == null))

            throw new EElXMLAdESError(726285, 
                "QualifyingProperties object not found (or signature is not calculated).");
        else
        {
            if (FQualifyingProperties.getUnsignedProperties().
                getUnsignedSignatureProperties().getXMLElement() == null)
            {
                Document = FQualifyingProperties.getXMLElement().getOwnerDocument();

                if (FQualifyingProperties.getUnsignedProperties().getXMLElement() == null)
                    if (Formatter == null)

                        FQualifyingProperties.getXMLElement().appendChild(FQualifyingProperties.
                            getUnsignedProperties().saveToXML(Document));
                    else
                    {
                        Formatter.appendElement(FQualifyingProperties.getXMLElement(), 
                            FQualifyingProperties.getUnsignedProperties(), Document);
                        Formatter.push(FQualifyingProperties.getXMLElement());
                    }

                // Checked again after the parent may have been created, so the child is added only
                // if it is still absent.
                if (FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().
                    getXMLElement() == null)
                    if (Formatter == null)

                        FQualifyingProperties.getUnsignedProperties().getXMLElement().appendChild(
                            FQualifyingProperties.getUnsignedProperties().
                            getUnsignedSignatureProperties().saveToXML(Document));
                    else
                    {
                        Formatter.appendElement(FQualifyingProperties.getUnsignedProperties().
                            getXMLElement(), FQualifyingProperties.getUnsignedProperties().
                            getUnsignedSignatureProperties(), Document);
                        Formatter.push(FQualifyingProperties.getUnsignedProperties().getXMLElement());
                    }
            }
        }
    }

    /**
     * Re-parses the unsigned signature properties from their XML element, then works out form and
     * version from what is present. It needs FProductionPlaceV2 and FSignerRoleV2 to be non-null.
     */
    protected void reloadUnsignedSignatureProperties()
    {
        TElXMLSignedSignatureProperties SigProps;
        TElXMLUnsignedSignatureProperties UnsignedSignatureProperties;

        SigProps = null;
        UnsignedSignatureProperties = null;

        FQualifyingProperties.getUnsignedProperties().
            getUnsignedSignatureProperties().loadFromXML(FQualifyingProperties.getUnsignedProperties().
            getUnsignedSignatureProperties().getXMLElement());

        SigProps = FQualifyingProperties.getSignedProperties().getSignedSignatureProperties();
        UnsignedSignatureProperties = FQualifyingProperties.getUnsignedProperties().
            getUnsignedSignatureProperties();

        this.FXAdESForm = UnsignedSignatureProperties.getXAdESForm();

        // The extended form is used only when signed signature properties exist and hold at least
        // one V2 element.
        if ((!SigProps.isEmpty()) && ((!SigProps.getSigningCertificateV2().isEmpty()) || (
            (!FProductionPlaceV2.isEmpty())) || (!FSignerRoleV2.isEmpty())))
        {
            this.FXAdESForm = SBXMLAdES.xAdESFormToExtendedForm(this.FXAdESForm);

            if ((this.FXAdESForm == 15) && 
                ((UnsignedSignatureProperties.getSigAndRefsTimestampsV2().getCount() == 0) && 
                (UnsignedSignatureProperties.getRefsOnlyTimestampsV2().getCount() == 0)))

                this.FXAdESForm = 14;
        }

        this.FXAdESVersion = FQualifyingProperties.getXAdESVersion();

        // Version 3 is reported as 4 once any of these newer unsigned elements has at least one
        // entry.
        if ((this.FXAdESVersion == 3) && (
            ((UnsignedSignatureProperties.getTimeStampValidationDataList() != null) && 
            (UnsignedSignatureProperties.getTimeStampValidationDataList().getCount() > 0)) || 
            ((UnsignedSignatureProperties.getRefsOnlyTimestampsV2() != null) && 
            (UnsignedSignatureProperties.getRefsOnlyTimestampsV2().getCount() > 0)) || (
            (UnsignedSignatureProperties.getSigAndRefsTimestampsV2() != null) && 
            (UnsignedSignatureProperties.getSigAndRefsTimestampsV2().getCount() > 0)) || (
            (UnsignedSignatureProperties.getArchiveTimestampsV141() != null) && 
            (UnsignedSignatureProperties.getArchiveTimestampsV141().getCount() > 0))))

            this.FXAdESVersion = 4;
    }

    /**
     * Passes no collection targets, so only the internal caches receive the certificates, CRLs and
     * OCSP responses used.
     */
    protected final TSBXAdESValidity validateCertificate(TElX509Certificate Cert)
    {
        TSBXAdESValidity result;

        result = TSBXAdESValidity.xsvInvalid;

        result = validateCertificateAndCollectRevocationInfo(Cert, (TElCustomCertStorage) null, 
            (TElCustomCRLStorage) null, (ArrayList) null);

        return result;
    }

    /**
     * Returns valid, invalid or incomplete. Certificates, CRLs and OCSP responses used along the
     * way are merged, without duplicates, into the given non-null collections and into the caches.
     */
    protected final TSBXAdESValidity validateCertificateAndCollectRevocationInfo(TElX509Certificate Cert
        , TElCustomCertStorage Certs, TElCustomCRLStorage CRLs, ArrayList OCSPResponses)
    {
        TSBXAdESValidity result;
        TElX509CertificateValidator CertValidator;
        TElOCSPResponse OCSPResponse;
        TSBCertificateValidity Validity;
        int Reason;
        Date VM;
        int i;
        int k;
        boolean Found;
        TElX509CertificateValidatorResult Params;

        CertValidator = null;
        OCSPResponse = null;
        Validity = TSBCertificateValidity.cvOk;
        Reason = 0;
        VM = null;
        i = 0;
        k = 0;
        Found = false;
        Params = null;

        result = TSBXAdESValidity.xsvIncomplete;
        Validity = TSBCertificateValidity.cvChainUnvalidated;
        Reason = 0;

        // Caches are loaded first so their contents can be handed to the validator below.
        loadPKICache();

        // Caller-supplied Certs, CRLs and OCSPResponses are fed only to the temporary validator. A
        // preset validator does not receive them, though results are still written back into them.
        if (FCertificateValidator == null)
            CertValidator = new TElX509CertificateValidator(null);
        else
            CertValidator = FCertificateValidator;

        try
        {
            //init before validation
            if (FCertificateValidator == null)
            {
                CertValidator.setCheckCRL(true);
                CertValidator.setCheckOCSP(true);

                CertValidator.setOfflineMode(FOfflineMode);

                if (FIgnoreChainValidationErrors)
                {
                    CertValidator.setMandatoryCRLCheck(false);
                    CertValidator.setMandatoryOCSPCheck(false);
                    CertValidator.setMandatoryRevocationCheck(false);
                    CertValidator.setCheckValidityPeriodForTrusted(false);
                    CertValidator.setIgnoreCAKeyUsage(true);
                    CertValidator.setValidateInvalidCertificates(true);
                    CertValidator.setForceCompleteChainValidationForTrusted(false);
                    CertValidator.setImplicitlyTrustSelfSignedCertificates(true);
                }

                // Empty collections are skipped.
                if ((Certs != null) && (Certs.getCount() > 0))
                    CertValidator.addKnownCertificates(Certs);

                if ((CRLs != null) && (CRLs.getCount() > 0))
                    CertValidator.addKnownCRLs(CRLs);

                if (OCSPResponses != null)
                    for (i = 0; i <= OCSPResponses.getCount() - 1; i++)
                        CertValidator.addKnownOCSPResponses((TElOCSPResponse) (OCSPResponses.getItem(i)));

                // Missing issuers are then resolved from the cache or the OnCertificateNeeded
                // event.
                CertValidator.setOnCACertificateNeeded(new TSBCACertificateNeededEvent(this, 
                    "handleCACertificateNeeded", new Class[] { TObject.class, TElX509Certificate.class }));
            }

            // Cached data is always added, whichever validator is used.
            CertValidator.addKnownCertificates(FCachedCertificates);
            CertValidator.addKnownCRLs(FCachedCRLs);

            for (i = 0; i <= FCachedOCSPResponses.getCount() - 1; i++)
            {
                CertValidator.addKnownOCSPResponses((TElOCSPResponse) (FCachedOCSPResponses.getItem(i)));
            }

            if (FTrustedCertificates != null)
                CertValidator.addTrustedCertificates(FTrustedCertificates);

            //validate
            doBeforeCertificateValidate(Cert, CertValidator);

            try
            {
                // Each call computes its own result instead of reusing an earlier one.
                CertValidator.setCacheValidationResults(false);

                if (!SBUtils.dateTimeEquals(FValidationMoment, SBUtils.emptyDateTime()))
                    VM = FValidationMoment;
                else
                    VM = SBUtils.utcNow();

                Params = new TElX509CertificateValidatorResult();

                try
                {
                    CertValidator.validate(Cert, null, FForceCompleteChainValidation, 
                        VM, Params);

                    //analyze results
                    Validity = Params.Validity;
                    Reason = Params.Reason;
                }
                finally
                {
                    Object[] os = new Object[] { Params };
                    SBUtils.freeAndNil(os);
                    Params = (TElX509CertificateValidatorResult) os[0];
                }
            }
            catch (java.lang.Exception __ex)
            {
                // When the exception is swallowed, Validity stays cvChainUnvalidated with Reason
                // 0. The after-event still fires, and the result ends up incomplete.
                if (SBUtils.defaultExceptionHandler(__ex) || !FIgnoreChainValidationErrors)
                {
                    doAfterCertificateValidate(Cert, CertValidator, TSBCertificateValidity.cvInvalid, 
                        1);

                    throw __ex;
                }
            }

            doAfterCertificateValidate(Cert, CertValidator, Validity, Reason);

            // Ordinal 0 maps to valid, ordinal 2 to invalid, and any other ordinal to incomplete.
            switch (Validity.fpcOrdinal())
            {
                case 0:
                    result = TSBXAdESValidity.xsvValid;
                    break;

                case 2:
                    result = TSBXAdESValidity.xsvInvalid;
                    break;

                default:
                    result = TSBXAdESValidity.xsvIncomplete;
                    break;
            }

            //save results
            for (i = 0; i <= CertValidator.getUsedCertificates().getCount() - 1; i++)
            {
                // Duplicates are detected with indexOf for certificates, sameCRL for CRLs and
                // equalsTo for OCSP responses.
                if ((Certs != null) && (Certs.indexOf(CertValidator.getUsedCertificates().
                    getCertificate(i)) < 0))

                    Certs.add(CertValidator.getUsedCertificates().getCertificate(i), true);

                if (FCachedCertificates.indexOf(CertValidator.getUsedCertificates().
                    getCertificate(i)) < 0)

                    FCachedCertificates.add(CertValidator.getUsedCertificates().getCertificate(i), 
                        true);
            }

            for (i = 0; i <= CertValidator.getUsedCRLs().getCount() - 1; i++)
            {
                if (CRLs != null)
                {
                    Found = false;

                    for (k = 0; k <= CRLs.getCount() - 1; k++)
                        if (CRLs.getCRL(k).sameCRL(CertValidator.getUsedCRLs().getCRL(i), true))
                        {
                            Found = true;
                            break;
                        }

                    if (!(Found))

                        CRLs.add(CertValidator.getUsedCRLs().getCRL(i));
                }

                Found = false;

                for (k = 0; k <= FCachedCRLs.getCount() - 1; k++)
                    if (FCachedCRLs.getCRL(k).sameCRL(CertValidator.getUsedCRLs().getCRL(i), true))
                    {
                        Found = true;
                        break;
                    }

                if (!(Found))

                    FCachedCRLs.add(CertValidator.getUsedCRLs().getCRL(i));
            }

            for (i = 0; i <= CertValidator.getUsedOCSPResponses().getCount() - 1; i++)
            {
                if (OCSPResponses != null)
                {
                    Found = false;

                    for (k = 0; k <= OCSPResponses.getCount() - 1; k++)
                        if (((TElOCSPResponse) (CertValidator.getUsedOCSPResponses().
                            getItem(i))).equalsTo((TElOCSPResponse) (OCSPResponses.getItem(k))))
                        {
                            Found = true;
                            break;
                        }

                    if (!(Found))
                    {
                        // Stored responses are new objects filled by assign from the validator's
                        // response, not the validator's own instances.
                        OCSPResponse = new TElOCSPResponse();
                        OCSPResponses.add(OCSPResponse);
                        OCSPResponse.assign((TElOCSPResponse) (CertValidator.getUsedOCSPResponses().
                            getItem(i)));
                    }
                }

                Found = false;

                for (k = 0; k <= FCachedOCSPResponses.getCount() - 1; k++)
                    if (((TElOCSPResponse) (CertValidator.getUsedOCSPResponses().
                        getItem(i))).equalsTo((TElOCSPResponse) (FCachedOCSPResponses.getItem(k))))
                    {
                        Found = true;
                        break;
                    }

                if (!(Found))
                {
                    OCSPResponse = new TElOCSPResponse();
                    FCachedOCSPResponses.add(OCSPResponse);
                    OCSPResponse.assign((TElOCSPResponse) (CertValidator.getUsedOCSPResponses().
                        getItem(i)));
                }
            }
        }
        finally
        {
            // Only the temporary validator is freed. A preset one stays owned by whoever assigned
            // it.
            if (FCertificateValidator == null)
            {
                Object[] os = new Object[] { CertValidator };
                SBUtils.freeAndNil(os);
                CertValidator = (TElX509CertificateValidator) os[0];
            }
        }

        return result;

    }

    /**
     * Blocks the calling thread. Zero skips the sleep.
     */
    protected final void allowGracePeriod()
    {
        if (FGracePeriod != 0)
            SBThreading.sleep(FGracePeriod * 1000);
    }

    protected final void doBeforeCertificateValidate(TElX509Certificate Cert, TElX509CertificateValidator
        CertValidator)
    {
        if (((TSBXAdESBeforeCertificateValidateEvent) FOnBeforeCertificateValidate).method.code != null)
            ((TSBXAdESBeforeCertificateValidateEvent) FOnBeforeCertificateValidate).
                invoke(this, Cert, CertValidator);
    }

    protected final void doAfterCertificateValidate(TElX509Certificate Cert, TElX509CertificateValidator
        CertValidator, TSBCertificateValidity Validity, int Reason)
    {
        if (((TSBXAdESAfterCertificateValidateEvent) FOnAfterCertificateValidate).method.code != null)
            ((TSBXAdESAfterCertificateValidateEvent) FOnAfterCertificateValidate).
                invoke(this, Cert, CertValidator, Validity, Reason);
    }

    protected final void doBeforeSaveUnsignedProperty(TElXMLAdESElement Element)
    {
        if (((TSBXAdESBeforeSaveUnsignedPropertyEvent) FOnBeforeSaveUnsignedProperty).method.code != 
            null)

            ((TSBXAdESBeforeSaveUnsignedPropertyEvent) FOnBeforeSaveUnsignedProperty).
                invoke(this, Element);
    }

    /**
     * Cert is a one-element out array. It is null on return when neither the cache nor the event
     * supplies a certificate.
     */
    protected final void doCertificateNeeded(TElCertificateLookup Lookup, TElX509Certificate[] Cert)
    {
        int k;

        k = 0;

        Cert[0] = null;

        loadPKICache();

        // The cache is searched first. The event is raised only on a miss or when Lookup is null.
        if (Lookup != null)
        {
            k = FCachedCertificates.findFirst(Lookup);

            if (k >= 0)
            {
                Cert[0] = FCachedCertificates.getCertificate(k);
                return;
            }
        }

        if (((TSBXAdESCertificateNeededEvent) FOnCertificateNeeded).method.code != null)
        {
            Cert[0] = ((TSBXAdESCertificateNeededEvent) FOnCertificateNeeded).invoke(this, Lookup);

            if (Cert[0] != null)
            {
                // The certificate returned is always the cache's entry. With 3 cached
                // certificates, a new one is appended and read back at index 3.
                k = FCachedCertificates.indexOf(Cert[0]);

                if (k < 0)
                {
                    k = FCachedCertificates.getCount();
                    FCachedCertificates.add(Cert[0], true);
                }

                Cert[0] = FCachedCertificates.getCertificate(k);
            }
        }
    }

    /**
     * Issuer callback for the temporary validator. It builds a lookup from the certificate's
     * issuer and resolves it through doCertificateNeeded.
     */
    protected final TElX509Certificate handleCACertificateNeeded(TObject Sender, 
        TElX509Certificate Certificate)
    {
        TElX509Certificate result;
        TElCertificateLookup Lookup;

        result = null;
        Lookup = null;

        result = null;
        Lookup = new TElCertificateLookup(null);

        try
        {
            // look up the issuer by subject name
            Lookup.setCriteria(2);

            Lookup.setOptions((short) 3);

            Lookup.getSubjectRDN().assign(Certificate.getIssuerRDN());

            // authority key identifier present: also match by subject key identifier
            if ((Certificate.getExtensions().getIncluded() & 1) == 1)
            {
                // Adds the key identifier to the subject-name criterion rather than replacing it.
                Lookup.setCriteria(Lookup.getCriteria() + 128);

                Lookup.setSubjectKeyIdentifier(Certificate.getExtensions().
                    getAuthorityKeyIdentifier().getKeyIdentifier());
            }

            TElX509Certificate[] certificates = new TElX509Certificate[] { result };
            doCertificateNeeded(Lookup, certificates);
            result = certificates[0];
        }
        finally
        {
            // Only the lookup is freed. The returned certificate belongs to the cache or the event
            // handler.
            Object[] os = new Object[] { Lookup };
            SBUtils.freeAndNil(os);
            Lookup = (TElCertificateLookup) os[0];
        }

        return result;
    }


}

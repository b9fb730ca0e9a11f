package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCertificateLookup;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import org.freepascal.rtl.TObject;

// This file is part 7 of 8 of the TElXAdESProcessor class. It covers adding timestamp validation data,
// finding the signer certificate, clearing the PKI cache and collecting certificates from the signature.
// Members used here and declared in other parts of the class:
//   protected final TSBXAdESValidity addTimestampValidationData(ArrayList TSPInfos, String URI, TElXMLCustomFormatter Formatter)
//   protected final void loadTimestampInfos(ArrayList TSPInfos, TElXMLCustomTimestampList Timestamps)
//   protected final void appendUnsignedSignatureProperty(TElXMLAdESElement Element, TElXMLCustomFormatter Formatter)
//   protected final void ensureUnsignedSignatureProperties(TElXMLCustomFormatter Formatter)
//   protected void reloadUnsignedSignatureProperties()
//   protected final void doCertificateNeeded(TElCertificateLookup Lookup, TElX509Certificate[] Cert)
//   protected final void doRetrieveCertificate(String URI, TElXMLCertID CertID, TElX509Certificate[] Cert)
//   protected final void doRetrieveCertificateV2(String URI, TElXMLCertIDV2 CertID, TElX509Certificate[] Cert)
public abstract class TElXAdESProcessor extends TSBBaseObject {
    protected TElCustomCertStorage FSigningCertificates;
    protected TElXMLQualifyingProperties FQualifyingProperties;
    protected short FXAdESVersion;
    protected TElXMLKeyInfo FKeyInfo;
    protected TElX509Certificate FCachedSignerCertificate;
    protected TElMemoryCertStorage FCachedCertificates;
    protected TElMemoryCRLStorage FCachedCRLs;
    protected ArrayList FCachedOCSPResponses;
    protected boolean FCacheLoaded;


    /**
     * Same as passing a null formatter.
     */
    public final TSBXAdESValidity addTimestampValidationData()  {
        TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
        result = addTimestampValidationData(null);
        return result;
    }

    /**
     * Gathers every signed and unsigned timestamp of the signature into TSPInfos and adds
     * validation data for all of them without a URI. The TSPInfo objects created by
     * loadTimestampInfos belong to this method and are freed here.
     */
    public TSBXAdESValidity addTimestampValidationData(TElXMLCustomFormatter Formatter)  {
        TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
        TElXMLUnsignedSignatureProperties UnsignedSigProps = null;
        ArrayList TSPInfos = null;
        int i = 0;

        TSPInfos = new ArrayList();
        try
        {
            UnsignedSigProps = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties();
            loadTimestampInfos(TSPInfos, FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties().getIndividualDataObjectsTimestamps());
            loadTimestampInfos(TSPInfos, FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties().getAllDataObjectsTimestamps());
            loadTimestampInfos(TSPInfos, UnsignedSigProps.getSignatureTimestamps());
            loadTimestampInfos(TSPInfos, UnsignedSigProps.getRefsOnlyTimestamps());
            loadTimestampInfos(TSPInfos, UnsignedSigProps.getRefsOnlyTimestampsV2());
            loadTimestampInfos(TSPInfos, UnsignedSigProps.getSigAndRefsTimestamps());
            loadTimestampInfos(TSPInfos, UnsignedSigProps.getSigAndRefsTimestampsV2());
            loadTimestampInfos(TSPInfos, UnsignedSigProps.getArchiveTimestamps());
            loadTimestampInfos(TSPInfos, UnsignedSigProps.getArchiveTimestampsV141());
            result = addTimestampValidationData(TSPInfos, "", Formatter);
        }
        finally
        {
            // Each item is freed and its slot nulled before the list itself is freed, so freeing
            // the list never touches a freed item.
            for (i = 0; i <= (TSPInfos.getCount() - 1); i++) {
                ((TElClientTSPInfo)TSPInfos.getItem(i)).Free();
                TSPInfos.setItem(i, null);
            }
            Object[] os = new Object[]{TSPInfos};
            SBUtils.freeAndNil(os);
            TSPInfos = (ArrayList) os[0];
        }
        return result;
    }

    /**
     * The caller keeps ownership of TSPInfo: only the wrapping list is freed, not its item.
     */
    public final TSBXAdESValidity addTimestampValidationData(TElClientTSPInfo TSPInfo, String URI, TElXMLCustomFormatter Formatter) 
    {
        TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
        ArrayList TSPInfos = null;

        TSPInfos = new ArrayList();
        try
        {
            TSPInfos.add(TSPInfo);
            result = addTimestampValidationData(TSPInfos, URI, Formatter);
        }
        finally
        {
            Object[] os = new Object[]{TSPInfos};
            SBUtils.freeAndNil(os);
            TSPInfos = (ArrayList) os[0];
        }
        return result;
    }

    public final void addTimestampValidationData(TElCustomCertStorage Certs, TElCustomCRLStorage CRLs, ArrayList OCSPResponses, TElXMLCustomFormatter Formatter) 
    {
        addTimestampValidationData(Certs, CRLs, OCSPResponses, "", Formatter);
    }

    public final void addTimestampValidationData(TElCustomCertStorage Certs, TElCustomCRLStorage CRLs, ArrayList OCSPResponses, String URI, TElXMLCustomFormatter Formatter) 
    {
        TElXMLTimeStampValidationData TimestampValidationData = null;
        TElXMLCertificateValues CertValues = null;
        TElXMLRevocationValues RevValues = null;
        TElOCSPResponse OCSPResponse = null;
        int i = 0;

        // With no certificates, CRLs or OCSP responses at all, nothing is added, so no empty
        // TimeStampValidationData element is created and the version is left unchanged.
        if ( ((Certs == null) || (Certs.getCount() == 0)) && ((CRLs == null) || (CRLs.getCount() == 0)) && ((OCSPResponses == null) || (OCSPResponses.getCount() == 0)) )
        {
            return;
        }
        // Versions below 3 cannot carry timestamp validation data and raise error 0xB1501.
        if (FXAdESVersion < 3)
        {
            throw new EElXMLAdESError(0xB1501, "Invalid XAdES version");
        }
        // Adding timestamp validation data raises version 3 to 4 on the processor itself, so later
        // calls (e.g. extractAllCertificates) see version 4.
        if (FXAdESVersion == 3)
        {
            FXAdESVersion = 4;
        }
        // Called before the list is read below, so the unsigned signature properties exist when
        // the new element is added.
        ensureUnsignedSignatureProperties(Formatter);
        TimestampValidationData = new TElXMLTimeStampValidationData(FXAdESVersion);
        FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getTimeStampValidationDataList().add(TimestampValidationData);
        {
            // A null or empty URI leaves the URI attribute unset.
            int uriLength = 0;
            if (URI != null)
            {
                uriLength = URI.length();
            }
            if ( (uriLength > 0) )
            {
                TimestampValidationData.setURI(URI);
            }
        }
        if (Certs != null)
        {
            CertValues = TimestampValidationData.getCertificateValues();
            for (i = 0; i <= (Certs.getCount() - 1); i++) {
                CertValues.getEncapsulatedX509Certificates().addCertificate(Certs.getCertificate(i), (short)FXAdESVersion);
            }
        }
        RevValues = TimestampValidationData.getRevocationValues();
        if (CRLs != null)
        {
            for (i = 0; i <= (CRLs.getCount() - 1); i++) {
                RevValues.getCRLValues().addCRL(CRLs.getCRL(i), (short)FXAdESVersion);
            }
        }
        if (OCSPResponses != null)
        {
            for (i = 0; i <= (OCSPResponses.getCount() - 1); i++) {
                // Every item must be a TElOCSPResponse; any other object makes the cast throw.
                OCSPResponse = (TElOCSPResponse)(((TObject)OCSPResponses.getItem(i)));
                RevValues.getOCSPValues().addOCSPResponse(OCSPResponse, (short)FXAdESVersion);
            }
        }
        // The element is appended with the formatter and the unsigned properties are then reloaded
        // so the in-memory lists match the XML.
        appendUnsignedSignatureProperty(TimestampValidationData, Formatter);
        reloadUnsignedSignatureProperties();
    }

    /**
     * Resolution order: the cached signer, then the first chain of FSigningCertificates, then
     * lookups from the SigningCertificate and SigningCertificateV2 ids, then KeyInfo certificates.
     * Only the lookup path fills FCachedSignerCertificate; the FSigningCertificates branch returns
     * without caching.
     */
    public final TElX509Certificate getSignerCertificate()  {
        TElX509Certificate result = null;
        TElMemoryCertStorage Storage = null;
        TElXMLCertIDList CertIDList = null;
        TElXMLCertIDListV2 CertIDListV2 = null;
        TElCertificateLookup Lookup = null;
        TElX509Certificate Cert = null;
        int i = 0;

        result = null;
        Cert = null;
        if (FCachedSignerCertificate == null)
        {
            // Both a certificate and a chain are required, since chain 0 is dereferenced below.
            if ( (FSigningCertificates == null) || ((FSigningCertificates.getCount() <= 0) || (FSigningCertificates.getChainCount() <= 0)) )
            {

                if (FQualifyingProperties != null)
                {
                    CertIDList = FQualifyingProperties.getSignedProperties().getSignedSignatureProperties().getSigningCertificate();
                    CertIDListV2 = FQualifyingProperties.getSignedProperties().getSignedSignatureProperties().getSigningCertificateV2();
                    Storage = new TElMemoryCertStorage(null);
                    try
                    {
                        for (i = 0; i <= (CertIDList.getCount() - 1); i++) {
                          try
                          {
                              Lookup = new TElCertificateLookup(null);
                              try
                              {
                                  Lookup.setCriteria(5121);
                                  Lookup.setOptions((short)7);
                                  Lookup.setCertificateHash(CertIDList.getCertID(i).getCertDigest().getDigestValue());
                                  Lookup.setCertificateHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.uriToDigestMethod(CertIDList.getCertID(i).getCertDigest().getDigestMethod())));
                                  Lookup.getIssuerRDN().assign(CertIDList.getCertID(i).getIssuerSerial().getIssuerRDN());
                                  Lookup.setSerialNumber(CertIDList.getCertID(i).getIssuerSerial().getSerialNumber());

                                  // The one-element array serves as the out parameter of
                                  // doCertificateNeeded.
                                  TElX509Certificate[] certificates = new TElX509Certificate[]{Cert};
                                  doCertificateNeeded(Lookup, certificates);
                                  Cert = certificates[0];
                                  if (Cert != null)
                                  {
                                      Storage.add(Cert, true);
                                  }
                              }
                              finally
                              {
                                  Object[] os = new Object[]{Lookup};
                                  SBUtils.freeAndNil(os);
                                  Lookup = (TElCertificateLookup) os[0];
                              }
                          }
                          catch (Exception e)
                          {
                            // A failing entry is passed to defaultExceptionHandler; unless it asks
                            // for a rethrow, that entry is skipped and the loop continues.
                            if (SBUtils.defaultExceptionHandler(e))
                            throw e;
                          }
                        }
                        for (i = 0; i <= (CertIDListV2.getCount() - 1); i++) {
                        try
                        {
                            Lookup = new TElCertificateLookup(null);
                            try
                            {
                                // Same lookup settings as for V2-less ids, but V2 ids are matched
                                // by digest only: issuer and serial number are not set.
                                Lookup.setCriteria(5121);
                                Lookup.setOptions((short)7);
                                Lookup.setCertificateHash(CertIDListV2.getCertID(i).getCertDigest().getDigestValue());
                                Lookup.setCertificateHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.uriToDigestMethod(CertIDListV2.getCertID(i).getCertDigest().getDigestMethod())));

                                TElX509Certificate[] certificates = new TElX509Certificate[]{Cert};
                                doCertificateNeeded(Lookup, certificates);
                                Cert = certificates[0];
                                if (Cert != null)
                                {
                                    Storage.add(Cert, true);
                                }
                            }
                            finally
                            {
                                Object[] os = new Object[]{Lookup};
                                SBUtils.freeAndNil(os);
                                Lookup = (TElCertificateLookup) os[0];
                            }
                        }
                        catch (Exception e)
                        {
                          if (SBUtils.defaultExceptionHandler(e))
                          throw e;
                        }
                      }
                      // If the lookups yielded no usable chain, partial results are dropped and
                      // the KeyInfo certificates are tried instead.
                      if ( (Storage.getCount() == 0) || (Storage.getChainCount() == 0) )
                      {
                        Storage.clear();
                        if (FKeyInfo != null)
                        {
                            FKeyInfo.extractAllCertificates(Storage);
                        }
                      }
                      // The signer is only returned when it is already among the cached certificates
                      if ( (Storage.getCount() > 0) && (Storage.getChainCount() > 0) )
                      {
                        Cert = Storage.getCertificate(Storage.getChain(0));
                        // Storage is freed in the finally block below, so the returned signer must
                        // be the matching instance held in FCachedCertificates (found by SHA-1
                        // hash). If the cache lacks it, the result stays null and nothing is
                        // cached, even though a candidate was found.
                        i = FCachedCertificates.findByHashSHA1(Cert.getHashSHA1());
                        if (i >= 0)
                        {
                            result = FCachedCertificates.getCertificate(i);
                            FCachedSignerCertificate = result;
                        }
                      }
                    }

                    finally
                    {
                        Object[] os = new Object[]{Storage};
                        SBUtils.freeAndNil(os);
                        Storage = (TElMemoryCertStorage) os[0];
                    }
                }
            }
            else
            {
                result = FSigningCertificates.getCertificate(FSigningCertificates.getChain(0));
            }
        }
        else
        {
            result = FCachedSignerCertificate;
        }
        return result;
    }

    /**
     * Frees the cached OCSP responses, which this object owns, and resets FCacheLoaded so the
     * cache counts as not loaded.
     */
    public final void clearPKICache() 
    {
        int i = 0;

        if (FCachedOCSPResponses != null)
        {
            for (i = 0; i <= (FCachedOCSPResponses.getCount() - 1); i++) {
                ((TElOCSPResponse)(FCachedOCSPResponses.getItem(i))).Free();
                FCachedOCSPResponses.setItem(i, null);
            }
        }
        FCachedOCSPResponses.clear();
        FCachedCRLs.clear();
        FCachedCertificates.clear();
        FCachedSignerCertificate = null;
        FCacheLoaded = false;
    }

    /**
     * Adds certificates in this order: KeyInfo, signing certificates, certified signer roles,
     * certificate values, certificate refs, timestamp validation data. The helpers skip
     * certificates already in Certs; the KeyInfo and exportTo steps add without that check.
     */
    public void extractAllCertificates(TElCustomCertStorage Certs) 
    {
        // Shared state for the helpers that add certificates to the target storage
        class CertExtractionContext {
            public TElCustomCertStorage Certs;
            public TElXAdESProcessor owner;

            public void addCertificateRefs(TElXMLCompleteCertificateRefs CertRefs)
            {
                TElXMLCertID CertID = null;
                TElX509Certificate Cert = null;
                int i = 0;

                    Cert = null;
                // An empty ref list is skipped without calling doRetrieveCertificate.
                if (!CertRefs.isEmpty())
                {
                    for (i = 0; i <= (CertRefs.getCertRefs().getCount() - 1); i++) {
                        CertID = CertRefs.getCertRefs().getCertID(i);

                            TElX509Certificate[] certificates = new TElX509Certificate[]{Cert};
                            owner.doRetrieveCertificate(CertID.getURI(), CertID, certificates);
                            Cert = certificates[0];
                        // Unresolved refs (null) and certificates already present are skipped.
                        if ( (Cert != null) && (Certs.indexOf(Cert) < 0) )
                        {

                            Certs.add(Cert, true);
                        }
                    }
                }
            }

            public void addCertificateRefsV2(TElXMLCertIDListV2 CertRefs)
            {
                TElXMLCertIDV2 CertID = null;
                TElX509Certificate Cert = null;
                int i = 0;

                Cert = null;
                if (!CertRefs.isEmpty())
                {
                    for (i = 0; i <= (CertRefs.getCount() - 1); i++) {
                        CertID = CertRefs.getCertID(i);

                            TElX509Certificate[] certificates = new TElX509Certificate[]{Cert};
                            owner.doRetrieveCertificateV2(CertID.getURI(), CertID, certificates);
                            Cert = certificates[0];
                        if ( (Cert != null) && (Certs.indexOf(Cert) < 0) )
                        {

                            Certs.add(Cert, true);
                        }
                    }
                }
            }

            public void addCertificateValues(TElXMLCertificateValues CertValues)
            {
                TElX509Certificate Cert = null;
                int i = 0;

                if (!CertValues.isEmpty())
                {
                    for (i = 0; i <= (CertValues.getEncapsulatedX509Certificates().getCount() - 1); i++) {
                        Cert = CertValues.getEncapsulatedX509Certificates().getCertificate(i);
                        if (Certs.indexOf(Cert) < 0)
                        {

                            Certs.add(Cert, true);
                        }
                    }
                }
            }
        }

        CertExtractionContext context = new CertExtractionContext();

        TElXMLTimeStampValidationDataList TSPValidationDataList = null;
        TElX509Certificate Cert = null;
        int i = 0;

        context.Certs = Certs;
        context.owner = this;
        if (context.owner.FKeyInfo != null)
        {
            context.owner.FKeyInfo.extractAllCertificates(context.Certs);
        }
        if (context.owner.FSigningCertificates != null)
        {
            context.owner.FSigningCertificates.exportTo(context.Certs);
        }
        // A failure while reading certified roles ends this loop; it propagates only if
        // defaultExceptionHandler asks for a rethrow.
        if (!context.owner.FSignerRole.isEmpty())
        {
            try
            {
                for (i = 0; i <= (((TElXMLEncapsulatedPKIDataList)context.owner.FSignerRole.getCertifiedRoles()).getCount() - 1); i++) {
                    Cert = ((TElXMLEncapsulatedX509Certificates)context.owner.FSignerRole.getCertifiedRoles()).getCertificate(i);
                    if (context.Certs.indexOf(Cert) < 0)
                    {

                        context.Certs.add(Cert, true);
                    }
                }
            }
            catch (Exception e)
            {
                if (SBUtils.defaultExceptionHandler(e))
                throw e;
            }
        }
        if (context.owner.FQualifyingProperties != null)
        {
            if (SBXMLAdES.xAdESFormGreaterOrEqual(context.owner.FXAdESForm, (short)7))
            {
                context.addCertificateValues(context.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCertificateValues());
                // Attribute authority certificate values are read only from version 3 on.
                if (context.owner.FXAdESVersion >= 3)
                {
                    context.addCertificateValues(context.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttrAuthoritiesCertValues());
                }
            }
            if (SBXMLAdES.xAdESFormGreaterOrEqual(context.owner.FXAdESForm, (short)5))
            {
                // Extended forms keep their refs in the V2 lists.
                if (!SBXMLAdES.isExtendedXAdESForm(context.owner.FXAdESForm))
                {
                    context.addCertificateRefs(context.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteCertificateRefs());
                }
                else
                {
                    context.addCertificateRefsV2(context.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteCertificateRefsV2());
                }
                // Attribute certificate refs are not read for version 1.
                if (context.owner.FXAdESVersion != 1)
                {
                    if (!SBXMLAdES.isExtendedXAdESForm(context.owner.FXAdESForm))
                    {
                        context.addCertificateRefs(context.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeCertificateRefs());
                    }
                    else
                    {
                        context.addCertificateRefsV2(context.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeCertificateRefsV2());
                    }
                }
            }
            // Timestamp validation data exists only from version 4, the version
            // addTimestampValidationData switches to.
            if (context.owner.FXAdESVersion >= 4)
            {
                TSPValidationDataList = context.owner.getTimeStampValidationDataList();
                for (i = 0; i <= (TSPValidationDataList.getCount()  - 1); i++) {
                    context.addCertificateValues(TSPValidationDataList.getTimeStampValidationData(i).getCertificateValues());
                }
            }
        }
    }

}

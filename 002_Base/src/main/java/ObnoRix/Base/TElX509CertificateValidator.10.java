package ObnoRix.Base;

import java.util.Date;
import org.freepascal.rtl.system;

// Part 10 of 11 of the TElX509CertificateValidator class. This part holds the
// SSL host and timestamping validation entry points, the trusted, blocked, known and cache
// management methods, the used-storage getters, and the property accessors.
// Members used by this part and declared elsewhere in the class:
//   protected final void clearUsedValidationInfo()
//   protected final boolean checkIfTrusted(TElX509Certificate Certificate)
//   protected void triggerAfterValidation(TElX509Certificate Certificate, TElX509Certificate CACertificate, TSBCertificateValidity[] Validity, int[] Reason, TSBBoolean DoContinue)
//   protected final void internalValidate(TElX509Certificate Certificate, TElCustomCertStorage AdditionalCertificates, boolean CompleteChainValidation, Date ValidityMoment, TSBCertificateValidity[] Validity, int[] Reason)
//   public final void initializeAndroidStorages()
//   public final void validate(TElX509Certificate Certificate, TElCustomCertStorage AdditionalCertificates, boolean CompleteChainValidation, Date ValidityMoment, TElX509CertificateValidatorResult Res)
public class TElX509CertificateValidator extends TSBBaseObject
{
    protected Date FCurrentValidityMoment;

    protected TElMemoryCertStorage FChainCertificates;

    protected ArrayList FTrustedCertificates;

    protected ArrayList FBlockedCertificates;

    protected ArrayList FKnownCertificates;

    protected ArrayList FKnownCRLs;

    protected ArrayList FKnownOCSPResponses;

    protected TElMemoryCertStorage FUsedCertificates;

    protected TElMemoryCRLStorage FUsedCRLs;

    protected ArrayList FUsedOCSPResponses;

    protected TElJavaCertStorage FAndroidStorage;

    protected boolean FUseSystemStorages;

    protected boolean FIgnoreSystemTrust;

    protected boolean FCheckOCSP;

    protected boolean FCheckCRL;

    protected boolean FCheckValidityPeriodForTrusted;

    protected boolean FIgnoreCAKeyUsage;

    protected boolean FIgnoreRevocationKeyUsage;

    protected boolean FIgnoreSSLKeyUsage;

    protected boolean FIgnoreBadOCSPChains;

    protected boolean FIgnoreCABasicConstraints;

    protected boolean FIgnoreCANameConstraints;

    protected boolean FMandatoryCRLCheck;

    protected boolean FMandatoryOCSPCheck;

    protected boolean FMandatoryRevocationCheck;

    protected boolean FSkipSubjectNameIfAltNameExists;

    protected TElX509CertificateValidatorLogger FLogger;

    protected TElX509CertificateValidatorLogger FInternalLogger;

    /**
     * Checks that the certificate matches DomainName or IPAddress and suits HostRole, then
     * validates its chain. Each failure raises the after-validation event and returns early unless
     * the handler sets DoContinue.
     */
    public final void validateForSSL(TElX509Certificate Certificate, String DomainName, String IPAddress, TSBHostRole HostRole, TElCustomCertStorage AdditionalCertificates, boolean CompleteChainValidation, Date ValidityMoment, boolean InternalValidation, TElX509CertificateValidatorResult Res)
    {
        TSBBoolean DoContinue = new TSBBoolean();
        String Name = "";
        byte[] IPAddressBuf = new byte[0];
        byte[] AltNameBuf = new byte[0];
        String DomainNamePCode = "";
        String ST = "";
        int i = 0;
        TElAlternativeNameExtension AltName = null;
        boolean HasSubjectAltName = false;
        boolean Found = false;
        boolean SkipCheck = false;
        FCurrentValidityMoment = ValidityMoment;
        Res.Validity = TSBCertificateValidity.cvOk;
        Res.Reason = 0;
        if (getUseSystemStorages())
        {
            initializeAndroidStorages();
        }

        // Both the Punycode form and the lowercased form of the requested name are compared with
        // each certificate name, so a name given in Unicode still matches its ASCII form in the
        // certificate.
        DomainNamePCode = SBPunycode.toASCII(SBStrUtils.stringTrim(DomainName));
        DomainName = SBStrUtils.stringToLower(SBStrUtils.stringTrim(DomainName));
        IPAddress = SBStrUtils.stringToLower(SBStrUtils.stringTrim(IPAddress));
        // Trusted certificates skip host name matching and both key usage checks and go straight
        // to chain validation.
        if (!checkIfTrusted(Certificate))
        {
            // 0x40 marks an included subject alternative name extension
            if ((Certificate.getExtensions().getIncluded() & 0x40) != 64)
            {
                HasSubjectAltName = false;
            }
            else
            {
                HasSubjectAltName = true;
            }
            
            Found = false;
            if (HasSubjectAltName)
            {
                AltName = Certificate.getExtensions().getSubjectAlternativeName();
                if (AltName.getContent().getCount() > 0)
                {
                    if (!SBStrUtils.stringIsEmpty(DomainName))
                    {
                        i = 0;
                        do
                        {
                            // findNameByType searches from index i and returns -1 when no further
                            // name of that type exists. The increment after a miss resumes the
                            // search past the current entry, so the loop ends at the first match
                            // or at -1.
                            i = AltName.getContent().findNameByType(TSBGeneralName.gnDNSName, i);
                            if (i != -1)
                            {
                                Name = AltName.getContent().getName(i).getDNSName();
                                ST = SBStrUtils.stringToLower(SBStrUtils.stringTrim(Name));
                                if (SBStrUtils.domainNameMatchesCertSN(DomainName, ST) || SBStrUtils.domainNameMatchesCertSN(DomainNamePCode, ST))
                                {
                                    Found = true;
                                    break;
                                }
                                i++;
                            }
                        }
                        while (!(i == -1));
                    }
                    
                    if (!Found && !SBStrUtils.stringIsEmpty(IPAddress))
                    {
                        // Addresses are compared as octets rather than text. An address that does
                        // not parse gives an empty buffer, and the alternative name search is then
                        // skipped.
                        IPAddressBuf = SBX509Ext.ipAddressToOctets(IPAddress);
                        if ((IPAddressBuf != null ? IPAddressBuf.length : 0) != 0)
                        {
                            i = 0;
                            do
                            {
                                i = AltName.getContent().findNameByType(TSBGeneralName.gnIPAddress, i);
                                if (i != -1)
                                {
                                    AltNameBuf = SBX509Ext.ipAddressToOctets(AltName.getContent().getName(i).getIpAddress());
                                    if ((AltNameBuf != null ? AltNameBuf.length : 0) != 0)
                                    {
                                        Found = SBUtils.compareContent(IPAddressBuf, AltNameBuf);
                                        // releaseArray takes an array of arrays so it can replace
                                        // the reference; the wrap and unwrap emulate a
                                        // by-reference argument.
                                        byte[][] v_AltNameBuf = new byte[][] { AltNameBuf };
                                        SBUtils.releaseArray(v_AltNameBuf);
                                        AltNameBuf = v_AltNameBuf[0];
                                        if (Found)
                                        {
                                            break;
                                        }
                                    }
                                    
                                    i++;
                                }
                            }
                            while (!(i == -1));
                            byte[][] v_IPAddressBuf = new byte[][] { IPAddressBuf };
                            SBUtils.releaseArray(v_IPAddressBuf);
                            IPAddressBuf = v_IPAddressBuf[0];
                        }
                        
                    }
                    
                }
                
            }
            
            // The common name is checked when there is no subject alternative name extension, or
            // when the extension gave no match and FSkipSubjectNameIfAltNameExists is false.
            if ((!FSkipSubjectNameIfAltNameExists && !Found) || (!HasSubjectAltName))
            {
                TName name;
                name = new TName();
                Certificate.getSubjectName().fpcDeepCopy(name);
                Name = name.CommonName;
                ST = SBStrUtils.stringToLower(SBStrUtils.stringTrim(Name));
                if (!SBStrUtils.stringIsEmpty(DomainName) && (SBStrUtils.domainNameMatchesCertSN(DomainName, ST) || SBStrUtils.domainNameMatchesCertSN(DomainNamePCode, ST)))
                {
                    Found = true;
                }
                else
                {
                    Found = false;
                }
                
                if (!Found && !SBStrUtils.stringIsEmpty(IPAddress))
                {
                    IPAddressBuf = SBX509Ext.ipAddressToOctets(IPAddress);
                    if ((IPAddressBuf != null ? IPAddressBuf.length : 0) != 0)
                    {
                        // The common name is also tried as an IP literal. A common name that is
                        // not an address converts to an empty buffer and never matches.
                        AltNameBuf = SBX509Ext.ipAddressToOctets(Name);
                        if ((AltNameBuf != null ? AltNameBuf.length : 0) != 0)
                        {
                            Found = SBUtils.compareContent(IPAddressBuf, AltNameBuf);
                            byte[][] v_AltNameBuf = new byte[][] { AltNameBuf };
                            SBUtils.releaseArray(v_AltNameBuf);
                            AltNameBuf = v_AltNameBuf[0];
                        }
                        
                        byte[][] v_IPAddressBuf = new byte[][] { IPAddressBuf };
                        SBUtils.releaseArray(v_IPAddressBuf);
                        IPAddressBuf = v_IPAddressBuf[0];
                    }
                    
                }
                
            }
            
            if (Found)
            {
                SkipCheck = false;
                // 4 marks an included key usage extension
                if (!FIgnoreSSLKeyUsage && ((Certificate.getExtensions().getIncluded() & 4) == 4) && (!Certificate.getExtensions().getKeyUsage().getDigitalSignature() || ((HostRole.fpcOrdinal() == 1) || (HostRole.fpcOrdinal() == 3)) && !Certificate.getExtensions().getKeyUsage().getKeyEncipherment() && !Certificate.getExtensions().getKeyUsage().getKeyAgreement()))
                {
                    Res.Validity = TSBCertificateValidity.cvInvalid;
                    Res.Reason |= 0x400;
                    // DoContinue is preset to false, so validation stops here with cvInvalid
                    // unless the handler sets it back to true.
                    TSBBoolean.assign(false).fpcDeepCopy(DoContinue);
                    // One-element arrays act as in/out parameters, so the handler can change
                    // validity and reason; the possibly changed values are copied back into Res.
                    TSBCertificateValidity[] v_DoContinue = new TSBCertificateValidity[1];
                    system.fpc_initialize_array_object(v_DoContinue, 0, TSBCertificateValidity.cvOk);
                    v_DoContinue[0] = Res.Validity;
                    int[] v_Reason = new int[1];
                    v_Reason[0] = Res.Reason;
                    triggerAfterValidation(Certificate, null, v_DoContinue, v_Reason,
                    DoContinue);
                    Res.Validity = v_DoContinue[0];
                    Res.Reason = v_Reason[0];
                    if (TSBBoolean.not(DoContinue))
                    {
                        return;
                    }
                    
                    // Keeps a key usage failure the handler let pass from raising a second event
                    // with the same reason bit for the extended key usage check.
                    SkipCheck = true;
                }
                
                // 0x800 marks an included extended key usage extension
                if (!SkipCheck && !FIgnoreSSLKeyUsage && ((Certificate.getExtensions().getIncluded() & 0x800) == 2048) && (((HostRole.fpcOrdinal() == 1) || (HostRole.fpcOrdinal() == 3)) && !Certificate.getExtensions().getExtendedKeyUsage().getServerAuthentication() || ((HostRole.fpcOrdinal() == 2) || (HostRole.fpcOrdinal() == 3)) && !Certificate.getExtensions().getExtendedKeyUsage().getClientAuthentication()))
                {
                    Res.Validity = TSBCertificateValidity.cvInvalid;
                    Res.Reason |= 0x400;
                    TSBBoolean.assign(false).fpcDeepCopy(DoContinue);
                    TSBCertificateValidity[] v_DoContinue = new TSBCertificateValidity[1];
                    system.fpc_initialize_array_object(v_DoContinue, 0, TSBCertificateValidity.cvOk);
                    v_DoContinue[0] = Res.Validity;
                    int[] v_Reason = new int[1];
                    v_Reason[0] = Res.Reason;
                    triggerAfterValidation(Certificate, null, v_DoContinue, v_Reason,
                    DoContinue);
                    Res.Validity = v_DoContinue[0];
                    Res.Reason = v_Reason[0];
                    if (TSBBoolean.not(DoContinue))
                    {
                        return;
                    }
                    
                }
                
            }
            
            // A name mismatch is reported after the key usage checks. The reason bits are ORed, so
            // a handler that continues past a key usage failure can see 0x400 and 0x200 together.
            if (!Found)
            {
                Res.Validity = TSBCertificateValidity.cvInvalid;
                Res.Reason |= 0x200;
                TSBBoolean.assign(false).fpcDeepCopy(DoContinue);
                TSBCertificateValidity[] v_DoContinue = new TSBCertificateValidity[1];
                system.fpc_initialize_array_object(v_DoContinue, 0, TSBCertificateValidity.cvOk);
                v_DoContinue[0] = Res.Validity;
                int[] v_Reason = new int[1];
                v_Reason[0] = Res.Reason;
                triggerAfterValidation(Certificate, null, v_DoContinue, v_Reason,
                DoContinue);
                Res.Validity = v_DoContinue[0];
                Res.Reason = v_Reason[0];
                if (TSBBoolean.not(DoContinue))
                {
                    return;
                }
                
            }
            
        }
        
        Res.Validity = TSBCertificateValidity.cvOk;
        Res.Reason = 0;
        // Internal calls keep the chain certificates and used validation info gathered by the
        // outer validation; only top-level calls start from empty.
        if (!InternalValidation)
        {
            FChainCertificates.clear();
            clearUsedValidationInfo();
        }
        
        TSBCertificateValidity[] v_Validity = new TSBCertificateValidity[1];
        system.fpc_initialize_array_object(v_Validity, 0, TSBCertificateValidity.cvOk);
        v_Validity[0] = Res.Validity;
        int[] v_Reason = new int[1];
        v_Reason[0] = Res.Reason;
        internalValidate(Certificate, AdditionalCertificates, CompleteChainValidation, ValidityMoment, v_Validity,
        v_Reason);
        Res.Validity = v_Validity[0];
        Res.Reason = v_Reason[0];
    }

    /**
     * Requires the key usage extension with digitalSignature or nonRepudiation, and the extended
     * key usage extension with exactly one purpose, timeStamping. Short-circuit evaluation means a
     * usage object is read only when its included bit is set.
     */
    public final void validateForTimestamping(TElX509Certificate Certificate, TElCustomCertStorage AdditionalCertificates, boolean CompleteChainValidation, Date ValidityMoment, TElX509CertificateValidatorResult Res)
    {
        TSBBoolean DoContinue = new TSBBoolean();
        boolean KUFine = false;
        Res.Validity = TSBCertificateValidity.cvOk;
        Res.Reason = 0;
        if (((Certificate.getExtensions().getIncluded() & 4) != 4) || !Certificate.getExtensions().getKeyUsage().getDigitalSignature() && !Certificate.getExtensions().getKeyUsage().getNonRepudiation() || ((Certificate.getExtensions().getIncluded() & 0x800) != 2048) || (Certificate.getExtensions().getExtendedKeyUsage().getTotalUsageCount() != 1) || !Certificate.getExtensions().getExtendedKeyUsage().getTimeStamping())
        {
            KUFine = false;
        }
        else
        {
            KUFine = true;
        }
        
        if (!KUFine)
        {
            Res.Validity = TSBCertificateValidity.cvInvalid;
            Res.Reason |= 0x400;
            TSBBoolean.assign(false).fpcDeepCopy(DoContinue);
            TSBCertificateValidity[] v_DoContinue = new TSBCertificateValidity[1];
            system.fpc_initialize_array_object(v_DoContinue, 0, TSBCertificateValidity.cvOk);
            v_DoContinue[0] = Res.Validity;
            int[] v_Reason = new int[1];
            v_Reason[0] = Res.Reason;
            triggerAfterValidation(Certificate, null, v_DoContinue, v_Reason,
            DoContinue);
            Res.Validity = v_DoContinue[0];
            Res.Reason = v_Reason[0];
            if (TSBBoolean.not(DoContinue))
            {
                return;
            }
            
        }
        
        validate(Certificate, AdditionalCertificates, CompleteChainValidation, ValidityMoment, Res);
    }

    /**
     * Ignores null and storages already in the list. The storage is kept by reference, so later
     * changes to it affect validation.
     */
    public final void addTrustedCertificates(TElCustomCertStorage Storage)
    {
        if (Storage != null)
        {
            if (FTrustedCertificates.indexOf(Storage) == -1)
            {
                FTrustedCertificates.add_2(Storage);
            }
            
        }
        
    }

    public final void clearTrustedCertificates()
    {
        FTrustedCertificates.clear();
    }

    public final void addBlockedCertificates(TElCustomCertStorage Storage)
    {
        if (Storage != null)
        {
            if (FBlockedCertificates.indexOf(Storage) == -1)
            {
                FBlockedCertificates.add_2(Storage);
            }
            
        }
        
    }

    public final void clearBlockedCertificates()
    {
        FBlockedCertificates.clear();
    }

    public final void addKnownCertificates(TElCustomCertStorage Storage)
    {
        if (Storage != null)
        {
            if (FKnownCertificates.indexOf(Storage) == -1)
            {
                FKnownCertificates.add_2(Storage);
            }
            
        }
        
    }

    public final void clearKnownCertificates()
    {
        FKnownCertificates.clear();
    }

    public final void addKnownCRLs(TElCustomCRLStorage Storage)
    {
        if (Storage != null)
        {
            if (FKnownCRLs.indexOf(Storage) == -1)
            {
                FKnownCRLs.add_2(Storage);
            }
            
        }
        
    }

    public final void clearKnownCRLs()
    {
        FKnownCRLs.clear();
    }

    /**
     * Stores a copy made with assign, so the caller keeps ownership of Response. Unlike the
     * storage lists, duplicates are not filtered.
     */
    public final void addKnownOCSPResponses(TElOCSPResponse Response)
    {
        TElOCSPResponse NewResponse = null;
        NewResponse = new TElOCSPResponse();
        NewResponse.assign(Response);
        FKnownOCSPResponses.add_2(NewResponse);
    }

    /**
     * The known responses are copies owned by the validator, so each one is freed before the list
     * is cleared.
     */
    public final void clearKnownOCSPResponses()
    {
        int i = 0;
        // Walks indices 0 to count-1; when the list is empty the bound is -1 and the loop body
        // never runs.
        int tempVar_x1 = FKnownOCSPResponses.getCount() - 1;
        i = 0;
        if (tempVar_x1 >= i)
        {
            i--;
            do {
                i++;
                ((TElOCSPResponse) FKnownOCSPResponses.getItem(i)).Free();
            } while (!(tempVar_x1 <= i));
        }
        
        FKnownOCSPResponses.clear();
    }

    /**
     * Static; it clears the cache returned by SBCertValidator.getCertificateCache for every
     * validator using it. The write lock is released in the finally clause even if clear throws.
     */
    public static void resetCertificateCache()
    {
        TElCacheCertStorage Cache = null;
        Cache = SBCertValidator.getCertificateCache();
        Cache.beginWrite();
        try
        {
            Cache.clear();
        }
        finally
        {
            Cache.endWrite();
        }
    }

    /**
     * Drops every cached validation result last validated more than CacheValidityTime milliseconds
     * before ClearMoment. Example: a result validated at time T with CacheValidityTime 60000 is
     * removed for any ClearMoment after T plus 60 s and kept at exactly T plus 60 s.
     */
    public static void clearOutdatedCacheRecords(Date ClearMoment, int CacheValidityTime)
    {
        TElCacheCertStorage Cache = null;
        TElX509CachedCertificate Cert = null;
        TElX509CertificateValidationResult Res = null;
        int i = 0;
        int j = 0;
        Cache = SBCertValidator.getCertificateCache();
        Cache.beginWrite();
        try
        {
            if (Cache.getCount() == 0)
            {
                // This return is inside the try block, so endWrite still runs in the finally
                // clause.
                return;
            }
            
            // Iterates from the last index down, so removing entry i does not shift indices still
            // to be visited; the inner loop over results does the same.
            i = Cache.getCount() - 1;
            if (i >= 0)
            {
                i++;
                do {
                    i--;
                    Cert = (TElX509CachedCertificate) (Cache.getCertificate(i));
                    if (Cert.getValidationResultCount() > 0)
                    {
                        j = Cert.getValidationResultCount() - 1;
                        if (j >= 0)
                        {
                            j++;
                            do {
                                j--;
                                Res = Cert.getValidationResults(j);
                                if (SBUtils.dateTimeCompare(ClearMoment, SBUtils.dateTimeAddMillis(Res.getLastValidatedTime(), CacheValidityTime)) > 0)
                                {
                                    Cert.removeValidationResult(j);
                                }
                                
                            } while (!(j <= 0));
                        }
                        
                    }
                    
                    // A certificate left with no validation results is removed from the cache,
                    // including one that had none to begin with.
                    if (Cert.getValidationResultCount() == 0)
                    {
                        Cache.remove(i);
                    }
                    
                } while (!(i <= 0));
            }
            
        }
        finally
        {
            Cache.endWrite();
        }
    }

    /**
     * Returns the validator's own storage rather than a copy.
     */
    public TElMemoryCertStorage getUsedCertificates()
    {
        TElMemoryCertStorage result = null;
        result = FUsedCertificates;
        return result;
    }

    public TElMemoryCRLStorage getUsedCRLs()
    {
        TElMemoryCRLStorage result = null;
        result = FUsedCRLs;
        return result;
    }

    public ArrayList getUsedOCSPResponses()
    {
        ArrayList result = null;
        result = FUsedOCSPResponses;
        return result;
    }

    public TElX509CertificateValidatorLogger getLogger()
    {
        TElX509CertificateValidatorLogger result = null;
        result = FLogger;
        return result;
    }

    public void setLogger(TElX509CertificateValidatorLogger value)
    {
        FLogger = value;
    }

    public TElX509CertificateValidatorLogger getInternalLogger()
    {
        TElX509CertificateValidatorLogger result = null;
        result = FInternalLogger;
        return result;
    }

    public TElJavaCertStorage getAndroidStorage()
    {
        TElJavaCertStorage result = null;
        result = FAndroidStorage;
        return result;
    }

    public boolean getIgnoreSystemTrust()
    {
        boolean result = false;
        result = FIgnoreSystemTrust;
        return result;
    }

    public void setIgnoreSystemTrust(boolean value)
    {
        FIgnoreSystemTrust = value;
    }

    public boolean getUseSystemStorages()
    {
        boolean result = false;
        result = FUseSystemStorages;
        return result;
    }

    public void setUseSystemStorages(boolean value)
    {
        FUseSystemStorages = value;
    }

    public boolean getCheckCRL()
    {
        boolean result = false;
        result = FCheckCRL;
        return result;
    }

    public void setCheckCRL(boolean value)
    {
        FCheckCRL = value;
    }

    public boolean getCheckOCSP()
    {
        boolean result = false;
        result = FCheckOCSP;
        return result;
    }

    public void setCheckOCSP(boolean value)
    {
        FCheckOCSP = value;
    }

    public boolean getCheckValidityPeriodForTrusted()
    {
        boolean result = false;
        result = FCheckValidityPeriodForTrusted;
        return result;
    }

    public void setCheckValidityPeriodForTrusted(boolean value)
    {
        FCheckValidityPeriodForTrusted = value;
    }

    public boolean getIgnoreCAKeyUsage()
    {
        boolean result = false;
        result = FIgnoreCAKeyUsage;
        return result;
    }

    public void setIgnoreCAKeyUsage(boolean value)
    {
        FIgnoreCAKeyUsage = value;
    }

    public boolean getIgnoreRevocationKeyUsage()
    {
        boolean result = false;
        result = FIgnoreRevocationKeyUsage;
        return result;
    }

    public void setIgnoreRevocationKeyUsage(boolean value)
    {
        FIgnoreRevocationKeyUsage = value;
    }

    public boolean getIgnoreSSLKeyUsage()
    {
        boolean result = false;
        result = FIgnoreSSLKeyUsage;
        return result;
    }

    public void setIgnoreSSLKeyUsage(boolean value)
    {
        FIgnoreSSLKeyUsage = value;
    }

    public boolean getIgnoreBadOCSPChains()
    {
        boolean result = false;
        result = FIgnoreBadOCSPChains;
        return result;
    }

    public void setIgnoreBadOCSPChains(boolean value)
    {
        FIgnoreBadOCSPChains = value;
    }

    public boolean getIgnoreCABasicConstraints()
    {
        boolean result = false;
        result = FIgnoreCABasicConstraints;
        return result;
    }

    public void setIgnoreCABasicConstraints(boolean value)
    {
        FIgnoreCABasicConstraints = value;
    }

    public boolean getIgnoreCANameConstraints()
    {
        boolean result = false;
        result = FIgnoreCANameConstraints;
        return result;
    }

    public void setIgnoreCANameConstraints(boolean value)
    {
        FIgnoreCANameConstraints = value;
    }

    public boolean getMandatoryCRLCheck()
    {
        boolean result = false;
        result = FMandatoryCRLCheck;
        return result;
    }

    public void setMandatoryCRLCheck(boolean value)
    {
        FMandatoryCRLCheck = value;
    }

    public boolean getMandatoryOCSPCheck()
    {
        boolean result = false;
        result = FMandatoryOCSPCheck;
        return result;
    }

    public void setMandatoryOCSPCheck(boolean value)
    {
        FMandatoryOCSPCheck = value;
    }

    public boolean getMandatoryRevocationCheck()
    {
        boolean result = false;
        result = FMandatoryRevocationCheck;
        return result;
    }

}

package ObnoRix.Base;

import java.util.Date;

public class TElX509CertificateValidator extends TSBBaseObject {
	
	protected Date FCurrentValidityMoment;
	protected ArrayList FCertificateRetrievers; //of TElCustomCertificateRetriever
	protected TElMemoryCertStorage FChainCertificates;
	protected TElMemoryCertStorage FCachedCACertificates;
	
	protected ArrayList FTrustedCertificates;
	protected ArrayList FKnownCertificates;
	
	protected TElJavaCertStorage FAndroidStorage;
	
	protected boolean FUseSystemStorages;
	protected boolean FIgnoreSystemTrust;

	protected TSBX509CrossCertificationValidationStrategy FCrossCertificationValidationStrategy;
	
	
	protected int FCacheValidityTime;
	
	/**
	 * Bit 4 marks a certificate not yet valid and bit 8 an expired one; both can be set at once.
	 * Validity is only ever lowered to cvInvalid here and never raised, so a caller's earlier
	 * verdict survives.
	 */
	protected final void checkValidityPeriod(TElX509Certificate Certificate, Date ValidityMoment, TSBCertificateValidity[] Validity, int[] Reason) {
        double vm = 0.0;
        vm = SBUtils.dateTimeToOADate(ValidityMoment);
        // An OA date of 0 means no moment was given, so the current UTC time is used instead.
        if (0d == vm)
            vm = SBUtils.dateTimeToOADate(SBUtils.utcNow());            
        // The comparisons are strict, so a moment equal to ValidFrom or ValidTo still counts as
        // within the period.
        if (SBUtils.dateTimeToOADate(Certificate.getValidFrom()) > vm) {
            // not yet valid
            Reason[0] |= 4;
            Validity[0] = TSBCertificateValidity.cvInvalid;
        }
        if (SBUtils.dateTimeToOADate(Certificate.getValidTo()) < vm) {
            // expired
            Reason[0] |= 8;
            Validity[0] = TSBCertificateValidity.cvInvalid;
        }
    }

	
	protected final TElX509Certificate findSignerCertificate(TElCustomCertStorage AdditionalCertificates, TElRelativeDistinguishedName Signer, byte[] SignerKeyIdentifier, TSBBoolean Trusted) {
		TElX509Certificate result = null;
		int SearchResult = 0;
		int i = 0;
		TElCertificateLookup Lookup = null;
		TElMemoryCertStorage Cache = null;
		TElX509CachedCertificate Cert = null;
		TElX509CertificateValidationResult Res = null;

		result = null;
		// Trusted starts false, so a match found only in AdditionalCertificates or a known storage
		// is returned untrusted.
		TSBBoolean.assign(false).fpcDeepCopy(Trusted);
		Lookup = new TElCertificateLookup(null);
		try {
			Lookup.getSubjectRDN().assign(Signer);
			// match on the subject name
			Lookup.setCriteria(2);
			Lookup.setOptions((short)(1));
			if ((SignerKeyIdentifier != null ? SignerKeyIdentifier.length : 0) > 0) {
				// and on the subject key identifier as well
				Lookup.setSubjectKeyIdentifier(SignerKeyIdentifier);
				Lookup.setCriteria(Lookup.getCriteria() | 0x80);
				Lookup.setOptions((short)(Lookup.getOptions() | 2));
			}
			if (AdditionalCertificates != null) {
				SearchResult = AdditionalCertificates.findFirst(Lookup);
			} else {
				SearchResult = -1;
			}
			if (SearchResult != -1) {
				result = AdditionalCertificates.getCertificate(SearchResult);
				return result;
			}
			Cache = SBCertValidator.getCertificateCache();
			Cache.beginRead();
			try {
				SearchResult = Cache.findFirst(Lookup);
				if (SearchResult != -1) {
					Cert = (TElX509CachedCertificate)(Cache.getCertificate(SearchResult));
					Res = Cert.findResultByValidityMoment(FCurrentValidityMoment, FCacheValidityTime);
					// A cached certificate is used only if it has a result for the current moment
					// within FCacheValidityTime that is valid (ordinal 0) with no reason bits set.
					if ((Res != null) && (Res.getValidity().fpcOrdinal() == 0) && (Res.getReason() == 0)) {
						result = Cache.getCertificate(SearchResult);
						TSBBoolean.assign(true).fpcDeepCopy(Trusted);
						return result;
					}
				}
			} finally {
				Cache.endRead();
			}

			// The search order sets the trust outcome: a cache hit, a chain certificate or a
			// trusted storage yields Trusted, the system storage yields it unless
			// FIgnoreSystemTrust, and known storages never do.
			SearchResult = FChainCertificates.findFirst(Lookup);
			if (SearchResult != -1) {
				result = FChainCertificates.getCertificate(SearchResult);
				TSBBoolean.assign(true).fpcDeepCopy(Trusted);
				return result;
			}
			for (i = 0; i <= FTrustedCertificates.getCount() - 1; i++) {
				SearchResult = ((TElCustomCertStorage)FTrustedCertificates.getItem(i)).findFirst(Lookup);
				if (SearchResult != -1) {
					result = ((TElCustomCertStorage)FTrustedCertificates.getItem(i)).getCertificate(SearchResult);
					TSBBoolean.assign(true).fpcDeepCopy(Trusted);
					return result;
				}
			}
			if (FUseSystemStorages) {
				SearchResult = FAndroidStorage.findFirst(Lookup);
				if (SearchResult != -1) {
					result = FAndroidStorage.getCertificate(SearchResult);
					// Do not trust system certificates if validator is configured to ignore them
					TSBBoolean.assign(!FIgnoreSystemTrust).fpcDeepCopy(Trusted);
					return result;
				}
			}
			for (i = 0; i <= FKnownCertificates.getCount() - 1; i++) {
				SearchResult = ((TElCustomCertStorage)FKnownCertificates.getItem(i)).findFirst(Lookup);
				if (SearchResult != -1) {
					result = ((TElCustomCertStorage)FKnownCertificates.getItem(i)).getCertificate(SearchResult);
					return result;
				}
			}
		} finally { 
			// Runs on every early return as well, so the lookup is always released.
			Object[] os = new Object[1];
			os[0] = Lookup;
			SBUtils.freeAndNil(os);
			Lookup = (TElCertificateLookup) os[0];
		}
		return result;
	}
	
	protected final TElX509Certificate findCA(TElCustomCertStorage AdditionalCertificates, TElX509Certificate Certificate, TSBBoolean Trusted) {
		TElX509Certificate result = null;
		TElX509CACertificateList List = null;
		int I = 0;        
		TSBBoolean.assign(false).fpcDeepCopy(Trusted);
		result = null;
		List = new TElX509CACertificateList();
		try {
			// Fills List from every source in priority order.
			findCA(AdditionalCertificates, Certificate, List);
			if (List.getCount() > 0) {
				for (I = 0; I <= List.getCount() - 1; I++) {
					if (List.getEntries(I).getTrusted()) {
						result = List.getEntries(I).getCertificate();
						break;
					}
				}
				// With no trusted entry, the first candidate found is returned untrusted; with no
				// candidates the result stays null.
				if (result == null)
					result = List.getEntries(0).getCertificate();
			}
		} finally {
			Object[] os = new Object[1];
			os[0] = List;
			SBUtils.freeAndNil(os);
			List = (TElX509CACertificateList) os[0];
		}
		return result;
	}
	
	public static final void $findCA$1561$copyCertificates($SBCertValidator$$_fpc_nestedvars$478 parentFp, final ArrayList Src, final TElX509CACertificateList Dest, boolean Trusted) {
		int I = 0;
		for (I = 0; I <= Src.getCount() - 1; I++) 
			Dest.add((TElX509Certificate)(Src.getItem(I)), Trusted, true);
	}
	
	protected final void findCA(TElCustomCertStorage AdditionalCertificates, TElX509Certificate Certificate, TElX509CACertificateList Res) {
		$SBCertValidator$$_fpc_nestedvars$478 parentFp = new $SBCertValidator$$_fpc_nestedvars$478();
		String CurrentLocation = "";
		int SearchResult = 0;
		int I = 0;
		int K = 0;
		int AIACount = 0;
		TElAccessDescription AccessDescription = null;
		TElGeneralName GeneralName = null;
		TElCustomCertificateRetriever IntCertificateRetriever = null;
		TElCustomCertificateRetriever CurrentCertificateRetriever = null;
		TElRDNConverter RDNConverter = null;
		TElMemoryCertStorage Cache = null;
		TElX509CertificateValidationResult ValRes = null;
		TElX509CachedCertificate Cert = null;
		ArrayList TmpList = null;
		ArrayList TmpListTrusted = null;
		ArrayList TmpListInner = null;
		TElX509Certificate DLCert = null;
		boolean Found = false;
		parentFp.Res = Res;
		parentFp.Certificate = Certificate;
		// Res is cleared first, so it holds only this call's candidates.
		parentFp.Res.clear();
		getDefaultLogger().addLogEntry("Looking for CAs for the certificate (" + SBCertValidator.getCertIdentifierForLogger(parentFp.Certificate) + ")");
		TmpList = new ArrayList();
		try {
			$findCA$1561$addCACertificates(parentFp, AdditionalCertificates, false);
			// strategy 3: stop as soon as any CA has been found
			if ((FCrossCertificationValidationStrategy.fpcOrdinal() == 3) && (parentFp.Res.getCount() > 0))
				return;
			Cache = SBCertValidator.getCertificateCache();
			Cache.beginRead();
			try {
				// Issuer certificates from the shared cache are added only when they have a valid
				// cached result; they are added as untrusted.
				Cache.getIssuerCertificates(parentFp.Certificate, TmpList, true);
				for (I = 0; I <= TmpList.getCount() - 1; I++) {
					Cert = (TElX509CachedCertificate)(TmpList.getItem(I));
					ValRes = Cert.findResultByValidityMoment(FCurrentValidityMoment, FCacheValidityTime);
					if ((ValRes != null) && (ValRes.getValidity().fpcOrdinal() == 0) && (ValRes.getReason() == 0))
						parentFp.Res.add(Cert, false, true);
				}
			} finally {
				Cache.endRead();
			}
			if ((FCrossCertificationValidationStrategy.fpcOrdinal() == 3) && (parentFp.Res.getCount() > 0))
				return;
			$findCA$1561$addCACertificates(parentFp, FChainCertificates, false);
			if ((FCrossCertificationValidationStrategy.fpcOrdinal() == 3) && (parentFp.Res.getCount() > 0))
				return;
			for (I = 0; I <= FTrustedCertificates.getCount() - 1; I++)
				$findCA$1561$addCACertificates(parentFp, (TElCustomCertStorage)(FTrustedCertificates.getItem(I)), true);
			if ((FCrossCertificationValidationStrategy.fpcOrdinal() == 3) && (parentFp.Res.getCount() > 0))
				return;
			for (I = 0; I <= FKnownCertificates.getCount() - 1; I++)
				$findCA$1561$addCACertificates(parentFp, (TElCustomCertStorage)(FKnownCertificates.getItem(I)), false);
			if ((FCrossCertificationValidationStrategy.fpcOrdinal() == 3) && (parentFp.Res.getCount() > 0))
				return;
			$findCA$1561$addCACertificates(parentFp, FCachedCACertificates, false);
			if ((FCrossCertificationValidationStrategy.fpcOrdinal() == 3) && (parentFp.Res.getCount() > 0))
				return;
			if (FUseSystemStorages)
				$findCA$1561$addCACertificates(parentFp, FAndroidStorage, !FIgnoreSystemTrust);
			if ((FCrossCertificationValidationStrategy.fpcOrdinal() == 3) && (parentFp.Res.getCount() > 0))
				return;
			// Online lookup runs only when every local source came up empty, whatever the
			// strategy.
			if (parentFp.Res.getCount() > 0)
				return;
			getDefaultLogger().addLogEntry("Failed to find any CA certificates locally, checking for its availability online");
			// authority information access extension present
			if ((parentFp.Certificate.getExtensions().getIncluded() & 0x2000) == 8192) {
				AIACount = parentFp.Certificate.getExtensions().getAuthorityInformationAccess().getCount();
				if (AIACount > 0) {
					for (K = 0; K <= AIACount - 1; K++) {
						AccessDescription = parentFp.Certificate.getExtensions().getAuthorityInformationAccess().getAccessDescription(K);
						// Only access descriptions with the CA issuer method are used.
						if (SBUtils.compareContent(AccessDescription.getAccessMethod(), TByteArrayConst.assign_2(SBConstants.SB_OID_ACCESS_METHOD_CAISSUER))) {
							GeneralName = AccessDescription.getAccessLocation();
							if (GeneralName != null) {
								switch (GeneralName.getNameType().fpcOrdinal()) {
								case 2:
									// directory name
									RDNConverter = new TElRDNConverter();
									try {
										// Directory names become a comma-separated DN string with
										// no leading separator.
										RDNConverter.setSeparator(",");
										RDNConverter.setInsertSeparatorPrefix(false);
										CurrentLocation = RDNConverter.saveToDNString(GeneralName.getDirectoryName());
									} finally {
										Object[] os = new Object[1];
										os[0] = RDNConverter;
										SBUtils.freeAndNil(os);
										RDNConverter = (TElRDNConverter) os[0];
									}
									break;
								case 4:
									// URI
									CurrentLocation = GeneralName.getUniformResourceIdentifier();
									break;
								default:
									// Other name types give an empty location and are skipped
									// after being logged.
									CurrentLocation = "";
								}
								getDefaultLogger().addLogEntry("Online CA distribution point found: " + CurrentLocation);
								if ((CurrentLocation != null ? CurrentLocation.length() : 0) != 0) {
									DLCert = null;
									IntCertificateRetriever = getCertificateRetriever(GeneralName.getNameType(), CurrentLocation);
									try {
										CurrentCertificateRetriever = IntCertificateRetriever;
										{
											// evaluate out parameters in a place
											TElCustomCertificateRetriever[] retrievers = new TElCustomCertificateRetriever[1];
											retrievers[0] = CurrentCertificateRetriever;
											// An event handler may replace the retriever or set it
											// to null; the array carries the new value back.
											triggerBeforeCertificateRetrieverUse(parentFp.Certificate, GeneralName.getNameType(), CurrentLocation, retrievers);
											CurrentCertificateRetriever = retrievers[0];
										}
										if (CurrentCertificateRetriever == null) {
											getDefaultLogger().addLogEntry("Could not find a proper retriever for location type, CA certificate can't be retrieved");
											continue;
										}
										getDefaultLogger().addLogEntry("Retrieving CA certificate from " + CurrentLocation);
										try {
											DLCert = CurrentCertificateRetriever.retrieveCertificate(parentFp.Certificate, GeneralName.getNameType(), CurrentLocation);
											if (DLCert != null) {
												getDefaultLogger().addLogEntry("CA certificate retrieved successfully");
												// Storing the download in FCachedCACertificates lets
												// later searches find it locally, before any further
												// online lookup.
												FCachedCACertificates.add(DLCert, false);
												parentFp.Res.add(DLCert, false, true);
											}
										} catch (Exception E) {
											getDefaultLogger().addLogEntry("Failed to retrieve CA certificate due to exception: " + E.getMessage());
											// The exception is rethrown only when the default
											// handler asks for it; otherwise the next access
											// description is tried.
											if (SBUtils.defaultExceptionHandler(E))
												throw E;
										}
									} finally {
										// The retriever from getCertificateRetriever is recorded
										// even when the event replaced it, when retrieval threw,
										// and on the continue path above, since finally runs
										// before continue.
										if (IntCertificateRetriever != null)
											FCertificateRetrievers.add_2(IntCertificateRetriever);
									}
									if (DLCert != null) {
										getDefaultLogger().addLogEntry("CA certificate (" + SBCertValidator.getCertIdentifierForLogger(DLCert) + ") retrieved successfully from the distribution point " + CurrentLocation);
										triggerCACertificateRetrieved(parentFp.Certificate, GeneralName.getNameType(), CurrentLocation, DLCert);
										// Stops at the first certificate downloaded, so at most
										// one AIA location is used per call.
										break;
									}
								}
							}
						}
					}
				}
			}
		} finally {
			Object[] os = new Object[1];
			os[0] = TmpList;
			SBUtils.freeAndNil(os);
			TmpList = (ArrayList) os[0];
		}
	}
}

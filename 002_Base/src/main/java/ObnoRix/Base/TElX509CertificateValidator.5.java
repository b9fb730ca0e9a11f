package ObnoRix.Base;

import java.util.Date;

public class TElX509CertificateValidator extends TSBBaseObject
{
	protected ArrayList FCRLRetrievers;
	protected ArrayList FKnownCRLs;
	protected TElCRLManager FCRLManager;
	protected boolean FIgnoreBadOCSPChains;
	protected int FRevocationMomentGracePeriod;
	protected boolean FLookupCRLByNameIfDPNotPresent;

	/**
	 * Returns the first response whose signer and validity window fit the certificate, or null if
	 * none does; responses without a signer certificate are never considered.
	 */
	protected final TElOCSPResponse findMatchingOCSP(TElX509Certificate Certificate, TElX509Certificate CACertificate, ArrayList OCSPResponses, Date ValidityMoment)
	{
		TElOCSPResponse result;
		int i, j;
		TElOCSPResponse Response;
		TElX509Certificate SignerCert;
		TElOCSPSingleResponse SingleResp;
		Date NextUpdate;
		Date ThisUpdate;

		result = null;
		for (i = 0; i <= OCSPResponses.getCount() - 1; i++)
		{
			Response = (TElOCSPResponse)(OCSPResponses.getItem(i));
			SignerCert = Response.getSignerCertificate();
			if (SignerCert == null)
				continue;

			j = Response.findResponse(Certificate, CACertificate);
			if (j == -1)
				SingleResp = null;
			else
				SingleResp = Response.getResponse(j);

			if (SingleResp == null)
				continue;
			NextUpdate = SingleResp.getNextUpdate();
			ThisUpdate = SingleResp.getThisUpdate();

			// The signer is either the CA itself or an OCSP signer issued by it
			if (!((CACertificate != null && CACertificate.equals(SignerCert)) ||
				(((CACertificate != null && SBRDN.compareRDN(SignerCert.getIssuerRDN(), CACertificate.getSubjectRDN())) || FIgnoreBadOCSPChains) &&
				(SignerCert.getExtensions().getIncluded() & 0x800) == 0x800 && SignerCert.getExtensions().getExtendedKeyUsage().getOCSPSigning() &&
				(SignerCert.getExtensions().getExtendedKeyUsage().getTotalUsageCount() == 1 || FIgnoreBadOCSPChains))))
			{
				continue;
			}
			// Accepts a response issued after ValidityMoment minus the grace period, or one whose
			// window covers ValidityMoment. With no NextUpdate (the OA date zero), the window is
			// ThisUpdate plus the grace period. For example, with a grace of 3600 and a moment of
			// 12:00, any ThisUpdate after 11:00 passes.
			if (!(ThisUpdate.compareTo(SBUtils.addSeconds(ValidityMoment, -FRevocationMomentGracePeriod)) > 0 || (NextUpdate.compareTo(SBUtils.dateTimeFromOADate(0)) != 0 && ValidityMoment.compareTo(ThisUpdate) >= 0 && ValidityMoment.compareTo(NextUpdate) <= 0 ||
				(NextUpdate.compareTo(SBUtils.dateTimeFromOADate(0)) == 0 && ValidityMoment.compareTo(ThisUpdate) >= 0 && ValidityMoment.compareTo(SBUtils.addSeconds(ThisUpdate, FRevocationMomentGracePeriod)) < 0))))
			{
				continue;
			}
			result = Response;
			return result;
		}
		return result;
	}

	/**
	 * Builds a point named by the certificate's issuer DN at index 0, followed by any issuer
	 * alternative names.
	 */
	protected final void setupImplicitDP(TElX509Certificate Certificate, TElDistributionPoint DP)
	{
		int i;

		DP.setIncluded((short)1);
		DP.getName().clear();
		DP.getName().add();
		DP.getName().getName(0).setNameType(TSBGeneralName.gnDirectoryName);
		DP.getName().getName(0).getDirectoryName().assign(Certificate.getIssuerRDN());

		if ((Certificate.getExtensions().getIncluded() & 0x80) == 0x80)
		{
			for (i = 0; i <= Certificate.getExtensions().getIssuerAlternativeName().getContent().getCount() - 1; i++)
			{
				DP.getName().add();
				// Offset by one because slot 0 already holds the issuer DN.
				DP.getName().getName(i + 1).assign(Certificate.getExtensions().getIssuerAlternativeName().getContent().getName(i));
			}
		}
	}

	/**
	 * Returns the location of the last CRL fetched from the network, or "" when the CRL came from
	 * a cache or nothing was retrieved. Failures to fetch set bit 128 in Reason[0].
	 */
	protected final String retrieveCRLs(TElX509Certificate Certificate, TElX509Certificate CACertificate, TElCustomCRLStorage Storage, Date ValidityMoment, int[] Reason)
	{
		String result;
		String CurrentLocation;
		TElCustomCRLRetriever IntCRLRetriever;
		TElCustomCRLRetriever CurrentCRLRetriever;
		TElDistributionPoint DistributionPoint;
		TElDistributionPoint ImplicitDP;
		TElGeneralName GeneralName;
		int i;
		int j;
		int k;
		boolean PointGot;
		boolean FreeCRL;
		TElGeneralNames CRLSource;
		TElCertificateRevocationList ACRL;
		int PointCount;
		TElCustomCRLStorage TempStorage;
		TElRDNConverter RDNConverter;
		int ImplicitDPModifier;
		boolean CRLFound;

		result = "";
		CurrentLocation = "";
		FreeCRL = false;
		ACRL = null;
		DistributionPoint = null;
		CRLFound = false;
		TempStorage = new TElMemoryCRLStorage();
		try
		{
			ImplicitDP = new TElDistributionPoint();
			try
			{
				CurrentCRLRetriever = null;

				if ((Certificate.getExtensions().getIncluded() & 0x1000) == 0)
					PointCount = 0;
				else
					PointCount = Certificate.getExtensions().getCRLDistributionPoints().getCount();
				if (!FLookupCRLByNameIfDPNotPresent)
					ImplicitDPModifier = 0;
				else
				{
					setupImplicitDP(Certificate, ImplicitDP);
					ImplicitDPModifier = 1;
				}

				// The implicit point, when enabled, is the extra last iteration.
				for (i = 0; i <= PointCount + ImplicitDPModifier - 1; i++)
				{
					getDefaultLogger().addLogEntry(("Processing distribution point #" + SBStrUtils.intToStr(i + 1)));

					// The implicit point is tried only if no explicit point produced a CRL.
					if (PointCount <= i)
					{
						if (CRLFound)
							break;
						else
							DistributionPoint = ImplicitDP;
					}
					else
						DistributionPoint = Certificate.getExtensions().getCRLDistributionPoints().getDistributionPoint(i);
					if (DistributionPoint == null)
						continue;

					if (DistributionPoint.getName() != null && DistributionPoint.getName().getCount() > 0)
						CRLSource = DistributionPoint.getName();
					else if (DistributionPoint.getCRLIssuer() != null && DistributionPoint.getCRLIssuer().getCount() > 0)
						CRLSource = DistributionPoint.getCRLIssuer();
					else
						CRLSource = null;
					if (CRLSource == null)
					{
						getDefaultLogger().addLogEntry("Unsupported/disabled CRL source");
						continue;
					}

					PointGot = false;
					for (j = 0; j <= CRLSource.getCount() - 1; j++)
					{
						GeneralName = CRLSource.getName(j);

						if (GeneralName == null)
							continue;

						getDefaultLogger().addLogEntry("Looking for the CRL in the cache");
						FCRLManager.purgeExpiredCRLs();
						// Expired entries are purged first so an outdated cached CRL is not
						// reused.
						ACRL = findMatchingCRL(Certificate, DistributionPoint, FCRLManager.getCRLCache(), ValidityMoment);
						// The caller's storage is searched only when the cache is disabled.
						if (ACRL == null && !FCRLManager.getCRLCache().getEnabled())
							ACRL = findMatchingCRL(Certificate, DistributionPoint, Storage, ValidityMoment);

						if (ACRL == null)
							for (k = 0; k <= FKnownCRLs.getCount() - 1; k++)
							{
								ACRL = findMatchingCRL(Certificate, DistributionPoint, (TElCustomCRLStorage)(FKnownCRLs.getItem(k)), ValidityMoment);
								if (ACRL != null)
									break;
							}

						// A CRL whose NextUpdate is before ValidityMoment counts as missing and
						// triggers a download.
						if (ACRL == null || ACRL.getNextUpdate().compareTo(ValidityMoment) < 0)
						{
							switch (GeneralName.getNameType().fpcOrdinal())
							{
								case 2:
								RDNConverter = new TElRDNConverter();
								try
								{
									RDNConverter.setSeparator(",");
									RDNConverter.setInsertSeparatorPrefix(false);
									CurrentLocation = RDNConverter.saveToDNString(GeneralName.getDirectoryName());
								}
								finally
								{
									SBUtils.freeAndNil(new Object[] {RDNConverter});
								}
								break;
								case 4:
								CurrentLocation = GeneralName.getUniformResourceIdentifier();
								break;
								default:
								CurrentLocation = "";
								getDefaultLogger().addLogEntry("No suitable CRL found in the cache, using access point: " + CurrentLocation);
								break;
							}

							if (CurrentLocation != null && CurrentLocation.length() != 0)
							{
								result = CurrentLocation;

								// Every retriever obtained here is added to FCRLRetrievers in the
								// finally block, even if the event handler swaps it out.
								IntCRLRetriever = getCRLRetriever(GeneralName.getNameType(), CurrentLocation);
								try
								{
									CurrentCRLRetriever = IntCRLRetriever;
									TElCustomCRLRetriever[] Retrievers = new TElCustomCRLRetriever[] {CurrentCRLRetriever};
									// The handler may replace or null the retriever; null means
									// this access point is skipped.
									triggerBeforeCRLRetrieverUse(Certificate, CACertificate, GeneralName.getNameType(), CurrentLocation, Retrievers);
									CurrentCRLRetriever = Retrievers[0];
									if (CurrentCRLRetriever == null)
									{
										getDefaultLogger().addLogEntry("Access point type not supported/disabled");
										ACRL = null;
										triggerCRLError(Certificate, CurrentLocation, null, 1002);
										Reason[0] |= 128;
									}
									else
									{
										getDefaultLogger().addLogEntry("Retrieving CRL from " + CurrentLocation);
										try
										{
											ACRL = CurrentCRLRetriever.getCRL(Certificate, CACertificate, GeneralName.getNameType(), CurrentLocation);
											FreeCRL = ACRL != null;
										}
										catch (Exception e)
										{
											// Exceptions the default handler claims are rethrown;
											// all others are logged and treated as a failed
											// download.
											if (SBUtils.defaultExceptionHandler(e))
												throw e;
											else
											{
												getDefaultLogger().addLogEntry("Failed to retrieve CRL: " + e.getMessage());
												ACRL = null;
												triggerCRLError(Certificate, CurrentLocation, CurrentCRLRetriever, 1003);
												Reason[0] |= 128;
											}

										}

									}

								}
								finally
								{
									if (IntCRLRetriever != null)
										FCRLRetrievers.add_2(IntCRLRetriever);
								}


								if (ACRL != null)
								{
									getDefaultLogger().addLogEntry("CRL obtained");
									triggerCRLRetrieved(Certificate, CACertificate, GeneralName.getNameType(), CurrentLocation, ACRL);
									FCRLManager.getCRLCache().add(ACRL);
									Storage.add(ACRL);
									if (FreeCRL)
									{
										Object[] CRLRef = new Object[] {ACRL};
										SBUtils.freeAndNil(CRLRef);
										ACRL = (TElCertificateRevocationList)CRLRef[0];
										FreeCRL = false;
									}
									CRLFound = true;
									PointGot = true;
									break;
								}
								else
									result = "";
							}
						}
						else
						{
							getDefaultLogger().addLogEntry("CRL found in the cache");
							Storage.add(ACRL);
							PointGot = true;
							CRLFound = true;
							break;
						}
					}
					// A point that yields no CRL aborts only for explicit points when the CRL
					// check is mandatory; the implicit point never throws.
					if (PointGot || !getMandatoryCRLCheck() || PointCount <= i)
						continue;
					else
					{
						result = "";
						triggerCRLError(Certificate, "", null, 1004);
						throw new EElValidationFailedInternalError(1004, "CRL Retrieval failed from " + CurrentLocation);
					}
				}
				// No CRL collected: let the application supply some
				if (Storage.getCount() == 0)
				{
					TElCustomCRLStorage[] Storages = new TElCustomCRLStorage[] {TempStorage};
					triggerCRLNeeded(Certificate, CACertificate, Storages);
					// The handler may replace the storage; whatever it leaves there is what gets
					// freed at the end.
					TempStorage = Storages[0];
					for (i = 0; i <= TempStorage.getCount() - 1; i++)
						Storage.add(TempStorage.getCRL(i));
				}
			}
			finally
			{
				SBUtils.freeAndNil(new Object[] {ImplicitDP});
			}

		}
		finally
		{
			SBUtils.freeAndNil(new Object[] {TempStorage});
		}

		return result;
	}

}

package ObnoRix.Base;

import java.util.Date;
import org.freepascal.rtl.system;

public class TElX509CertificateValidator extends TSBBaseObject
{
	protected TSBCACertificateRetrievedEvent FOnCACertificateRetrieved;
	protected TSBCRLRetrievedEvent FOnCRLRetrieved;
	protected TSBCRLNeededEvent FOnCRLNeeded;
	protected TSBBeforeCertificateRetrieverUseEvent FOnBeforeCertificateRetrieverUse;
	protected TSBBeforeCRLRetrieverUseEvent FOnBeforeCRLRetrieverUse;
	protected TSBBeforeOCSPClientUseEvent FOnBeforeOCSPClientUse;
	protected TSBBeforeCertificateProcessingEvent FOnBeforeCertificateProcessing;
	protected TSBAfterCertificateProcessingEvent FOnAfterCertificateProcessing;
	protected TSBBeforeCertificateValidationEvent FOnBeforeCertificateValidation;
	protected TSBAfterCertificateValidationEvent FOnAfterCertificateValidation;
	protected TSBCACertificateNeededEvent FOnCACertificateNeeded;
	protected TSBCACertificateFoundEvent FOnCACertificateFound;
	protected TSBAfterCRLUseEvent FOnAfterCRLUse;
	protected TSBAfterOCSPResponseUseEvent FOnAfterOCSPResponseUse;
	protected TSBOCSPResponseSignerValidEvent FOnOCSPResponseSignerValid;
	protected TSBCertificateValidatorCRLErrorEvent FOnCRLError;
	protected TSBCertificateValidatorOCSPErrorEvent FOnOCSPError;
	protected boolean FLookupCRLByNameIfDPNotPresent;

    /**
     * Runs the CRL revocation check for Certificate. Validity, Reason and CrlExistsForCert are
     * outputs: Validity is only ever set to cvInvalid here and never to a valid state. Reason only
     * gains bits: 0x80 on any retrieval or CRL validation failure, 2 when the certificate is found
     * revoked.
     */
    protected final void performCRLCheck(TElCustomCertStorage AdditionalCertificates, 
		TElX509Certificate Certificate, TElX509Certificate CACertificate,
		Date ValidityMoment, TSBCertificateValidity[] Validity, int[] Reason,
		TSBBoolean CrlExistsForCert)
	{
		String CRLFrom = "";
		TElCertificateRevocationList ACRL = null;
		TElRevocationItem RevocationItem = null;
		int idx = 0;

		boolean revoked = false;
		TElCustomCRLStorage TempStorage = null;

		getDefaultLogger().certificateCRLRevocationCheckBegin(Certificate, ValidityMoment);
		try
		{
			// With the flag off, a CRL counts as expected only if the distribution points
			// extension is present and included. With it on, a CRL is always expected, so an empty
			// result at the count check below is always reported as an error.
			if (!FLookupCRLByNameIfDPNotPresent)
			{
				// 0x1000 marks the CRL distribution points extension as included
				TSBBoolean.assign(((Certificate.getExtensions() != null) && (Certificate.getExtensions().getCRLDistributionPoints() != null) && ((Certificate.getExtensions().getIncluded() & 0x1000) != 0))).fpcDeepCopy(CrlExistsForCert);
				if (!TSBBoolean.assign(CrlExistsForCert))
				{
					getDefaultLogger().addLogEntry("No CRLs are provided for the current certificate");
				}
				else
				{
					getDefaultLogger().addLogEntry("There does exist a CRL for the current certificate");
				}
			}
			else
			{
				getDefaultLogger().addLogEntry("We are configured to look for implicit DPs if no CRL distribution points are available");
				TSBBoolean.assign(true).fpcDeepCopy(CrlExistsForCert);
			}


			TempStorage = new TElMemoryCRLStorage();
			try
			{
				try 
				{
					// Collect the CRLs for the certificate into the temporary storage
					getDefaultLogger().addLogEntry("Retrieving CRLs...");

					// If retrieveCRLs throws, whatever it wrote into the copy is dropped, and the
					// catch below only adds 0x80 to the caller's Reason.
					int[] reasonCopy = new int[1];
					reasonCopy[0] = Reason[0];
					CRLFrom = retrieveCRLs(Certificate, CACertificate, TempStorage, ValidityMoment, reasonCopy);
					Reason[0] = reasonCopy[0];
				}
				catch (EElValidationFailedInternalError E)
				{
					String buffer = "";
					String[] msgRef = new String[1];
					system.fpc_initialize_array_unicodestring(msgRef,0);
					msgRef[0] = buffer;
					system.fpc_unicodestr_concat(msgRef,"There was a problem with retrieving CRLs: ",E.getMessage());
					getDefaultLogger().addLogEntry(msgRef[0]);
					// This path returns even when the check is not mandatory, so no CRL is
					// examined. Validity is left unchanged unless the check is mandatory.
					if (getMandatoryCRLCheck())
						Validity[0] = TSBCertificateValidity.cvInvalid;
					Reason[0] = Reason[0] | 0x80;
					return;
				}
				

			  // When no CRL was expected, an empty storage is silently accepted. When the check is
			  // not mandatory, execution falls through and the loop below runs zero times.
			  if (TSBBoolean.and(CrlExistsForCert, TempStorage.getCount() == 0))
			  {
				  getDefaultLogger().addLogEntry("No CRLs have been successfully retrieved");
				  triggerCRLError(Certificate, CRLFrom, null, 1004);
				  Reason[0] = Reason[0] | 0x80;
				  if (getMandatoryCRLCheck())
				  {
					  Validity[0] = TSBCertificateValidity.cvInvalid;
					  return;
				  }
			  }
				String buffer = "";
				String[] messageRef = new String[1];
				system.fpc_initialize_array_unicodestring(messageRef,0);
				messageRef[0] = buffer;
				String[] parts = new String[3];
				system.fpc_initialize_array_unicodestring(parts,0);
				parts[0] = "Validating the CRLs we've downloaded (";
				parts[1] = SBStrUtils.intToStr(TempStorage.getCount());
				parts[2] = ")";
				system.fpc_unicodestr_concat_multi(messageRef,parts);
				getDefaultLogger().addLogEntry(messageRef[0]);
				
				int lastCRLIndex = TempStorage.getCount() - 1;
				// The first CRL that lists the certificate as revoked ends the whole check. A CRL
				// that fails validation is skipped only when the check is not mandatory.
				for (int crlIndex = 0; crlIndex <= lastCRLIndex; crlIndex++)
				{
					ACRL = TempStorage.getCRL(crlIndex);
					// Every CRL is recorded as used before its own validation, including ones that
					// then fail.
					addUsedCRL(ACRL);
					String buffer1 = "";
					String[] msgRef = new String[1];
					system.fpc_initialize_array_unicodestring(msgRef,0);
					msgRef[0] = buffer1;
					system.fpc_unicodestr_concat(msgRef,"Validating CRL #",SBStrUtils.intToStr(crlIndex + 1));
					getDefaultLogger().addLogEntry(msgRef[0]);
					
					boolean boolRef = false;
					int[] reasonCopy = new int[1];
					reasonCopy[0] = Reason[0];
					boolRef = validateCRL(AdditionalCertificates, ACRL, ValidityMoment, reasonCopy);
					Reason[0] = reasonCopy[0];
					
					if (!boolRef)
					{
						String buffer2 = "";
						String[] messageRef1 = new String[1];
						system.fpc_initialize_array_unicodestring(messageRef1,0);
						messageRef1[0] = buffer2;
						String[] parts1 = new String[3];
						system.fpc_initialize_array_unicodestring(parts1,0);
						parts1[0] = "CRL #";
						parts1[1] = SBStrUtils.intToStr(crlIndex + 1);
						parts1[2] = " failed validation";
						system.fpc_unicodestr_concat_multi(messageRef1,parts1);
						getDefaultLogger().addLogEntry(messageRef1[0]);
						triggerCRLError(Certificate, CRLFrom, null, 1001);
						Reason[0] = Reason[0] | 0x80;
						if (getMandatoryCRLCheck())
						{
							Validity[0] = TSBCertificateValidity.cvInvalid;
							return;
						}
					}
					else
					{
						String buffer2 = "";
						String[] messageRef1 = new String[1];
						system.fpc_initialize_array_unicodestring(messageRef1,0);
						messageRef1[0] = buffer2;
						String[] parts1 = new String[3];
						system.fpc_initialize_array_unicodestring(parts1,0);
						parts1[0] = "CRL #";
						parts1[1] = SBStrUtils.intToStr(crlIndex + 1);
						parts1[2] = " validated successfully";
						system.fpc_unicodestr_concat_multi(messageRef1,parts1);
						getDefaultLogger().addLogEntry(messageRef1[0]);
						
						//
						//  Now check that our certificate is not in the list of
						//  revoked certificates
						//
						try 
						{
							// A result of -1 means the certificate is not listed in this CRL.
							idx = ACRL.indexOf(Certificate);
							if (idx > -1)
							{
								RevocationItem = ACRL.tElCertificateRevocationList$Items$public$getter$336(idx);
								revoked = true;
								// The reason code is read only when bit 1 of the entry's included
								// extensions is set. A RemoveFromCRL entry or reason value 256
								// clears the revoked flag, and the entry is then ignored.
								if ((RevocationItem.getExtensions().getIncluded() & 1) == 1)
								{
									// not to be removed from CRL? 
									if (!RevocationItem.getExtensions().getReasonCode().getRemoveFromCRL() && 
										(RevocationItem.getExtensions().getReasonCode().getReason() != 256))
										revoked = true;
									else
										revoked = false;
								}
								// the certificate is listed; check that the revocation date
								// is not later than the validity moment.
								if (revoked && (SBUtils.isEmptyDateTime(ValidityMoment) || 
									(RevocationItem.getRevocationDate().compareTo(ValidityMoment) <= 0)))
								{
									// An empty ValidityMoment treats any listed entry as revoked.
									// A revocation date equal to the moment also counts. A later
									// date is ignored and the loop moves to the next CRL.
									getDefaultLogger().addLogEntry("Certificate is marked as revoked");
									triggerCRLError(Certificate, CRLFrom, null, 1005);
									Validity[0] = TSBCertificateValidity.cvInvalid;
									Reason[0] = Reason[0] | 2;
									
									return;
								}
							}
						}
						finally
						{
							// Fires for each CRL that passed validation, including the one that
							// causes the early return above.
							triggerAfterCRLUse(Certificate, CACertificate, ACRL);
						}
					}
				}
			}
			finally
			{
				// Frees the temporary storage on every exit path, including each early return.
				Object[] storageRef = new Object[1];
				storageRef[0] = TempStorage;
				SBUtils.freeAndNil(storageRef);
				TempStorage = (TElCustomCRLStorage)storageRef[0];
			}
		}
		finally
		{
			// Always logs the final Validity and Reason, whichever path ended the check.
			getDefaultLogger().certificateCRLRevocationCheckEnd(Certificate, Validity[0], Reason[0], TSBBoolean.assign(CrlExistsForCert));
		}

	}

	/**
	 * Every trigger below is a no-op when no handler is assigned. Unlike the CRL and OCSP
	 * variants, this handler is not given the current retriever and its result replaces it
	 * outright.
	 */
	protected void triggerBeforeCertificateRetrieverUse(TElX509Certificate Certificate, TSBGeneralName NameType, String Location, TElCustomCertificateRetriever[] Retriever)
	{
		if (((TSBBeforeCertificateRetrieverUseEvent)FOnBeforeCertificateRetrieverUse).method.code != null)
		{
			Retriever[0] = ((TSBBeforeCertificateRetrieverUseEvent)FOnBeforeCertificateRetrieverUse).invoke(this, Certificate, NameType, Location);
		}

	}

	protected void triggerBeforeCRLRetrieverUse(TElX509Certificate Certificate, TElX509Certificate CACertificate, TSBGeneralName NameType, String Location, TElCustomCRLRetriever[] Retriever)
	{
		if (((TSBBeforeCRLRetrieverUseEvent)FOnBeforeCRLRetrieverUse).method.code != null)
		{
			// The handler receives the current retriever and may return it unchanged or substitute
			// another.
			Retriever[0] = ((TSBBeforeCRLRetrieverUseEvent)FOnBeforeCRLRetrieverUse).invoke(this, Certificate, CACertificate, NameType, Location, Retriever[0]);
		}

	}

	protected void triggerBeforeOCSPClientUse(TElX509Certificate Certificate, TElX509Certificate CACertificate, String OCSPLocation, TElOCSPClient[] Client)
	{
		if (((TSBBeforeOCSPClientUseEvent)FOnBeforeOCSPClientUse).method.code != null)
		{
			Client[0] = ((TSBBeforeOCSPClientUseEvent)FOnBeforeOCSPClientUse).invoke(this, Certificate, CACertificate, OCSPLocation, Client[0]);
		}
	}	

	/**
	 * Validity and Reason are passed by value, so this handler cannot change the outcome.
	 */
	protected void triggerBeforeProcessing(TElX509Certificate Certificate, TSBCertificateValidity Validity, int Reason)
	{
		if (((TSBBeforeCertificateProcessingEvent)FOnBeforeCertificateProcessing).method.code != null)
		{
			((TSBBeforeCertificateProcessingEvent)FOnBeforeCertificateProcessing).invoke(this, Certificate, Validity, Reason);
		}
	}

	/**
	 * Params exists only while the handler runs. The handler may rewrite Validity, Reason and
	 * DoContinue, and all three are copied back before Params is freed.
	 */
	protected void triggerAfterProcessing(TElX509Certificate Certificate, TSBCertificateValidity[] Validity, int[] Reason, TSBBoolean DoContinue)
	{
		TElAfterCertificateProcessingEventParams Params = null;

		if (((TSBAfterCertificateProcessingEvent)FOnAfterCertificateProcessing).method.code != null)
		{
			Params = new TElAfterCertificateProcessingEventParams();
			try
			{
				Params.Validity = Validity[0];
				Params.Reason = Reason[0];
				Params.DoContinue = TSBBoolean.assign(DoContinue);
				((TSBAfterCertificateProcessingEvent)FOnAfterCertificateProcessing).invoke(this, Certificate, Params);
				Validity[0] = Params.Validity;
				Reason[0] = Params.Reason;
				TSBBoolean.assign(Params.DoContinue).fpcDeepCopy(DoContinue);
			}
			finally
			{
				Object[] paramsRef = new Object[1];
				paramsRef[0] = Params;
				SBUtils.freeAndNil(paramsRef);
				Params = (TElAfterCertificateProcessingEventParams)paramsRef[0];
			}
		}

	}

	protected void triggerBeforeValidation(TElX509Certificate Certificate, TElX509Certificate CACertificate)
	{
		if (((TSBBeforeCertificateValidationEvent)FOnBeforeCertificateValidation).method.code != null)
			((TSBBeforeCertificateValidationEvent)FOnBeforeCertificateValidation).invoke(this, Certificate, CACertificate);
	}

	/**
	 * Same round-trip as the processing event, with the CA certificate also passed to the handler.
	 */
	protected void triggerAfterValidation(TElX509Certificate Certificate, TElX509Certificate CACertificate, TSBCertificateValidity[] Validity, int[] Reason, TSBBoolean DoContinue)
	{
		TElAfterCertificateValidationEventParams Params = null;

		if (((TSBAfterCertificateValidationEvent)FOnAfterCertificateValidation).method.code != null)
		{
			Params = new TElAfterCertificateValidationEventParams();
			try
			{
				Params.Validity = Validity[0];
				Params.Reason = Reason[0];
				Params.DoContinue = TSBBoolean.assign(DoContinue);
				((TSBAfterCertificateValidationEvent)FOnAfterCertificateValidation).invoke(this, Certificate, CACertificate, Params);
				Validity[0] = Params.Validity;
				Reason[0] = Params.Reason;
				TSBBoolean.assign(Params.DoContinue).fpcDeepCopy(DoContinue);
			}
			finally
			{
				Object[] paramsRef = new Object[1];
				paramsRef[0] = Params;
				SBUtils.freeAndNil(paramsRef);
				Params = (TElAfterCertificateValidationEventParams)paramsRef[0];
			}
		}
	}

	protected void triggerCACertificateNeeded(TElX509Certificate Certificate, TElX509Certificate[] CACertificate)
	{
		// Cleared first so that, without a handler, callers always get null rather than a stale
		// value.
		CACertificate[0] = null;
		if (((TSBCACertificateNeededEvent)FOnCACertificateNeeded).method.code != null)
			CACertificate[0] = ((TSBCACertificateNeededEvent)FOnCACertificateNeeded).invoke(this, Certificate);

	}

	protected boolean triggerCACertificateFound(TElX509Certificate Certificate, TElX509Certificate CACertificate, boolean Trusted)
	{
		TSBBoolean Proceed = new TSBBoolean();
		boolean result = false;

		// Proceed defaults to true, so an unassigned handler never stops processing.
		TSBBoolean.assign(true).fpcDeepCopy(Proceed);
		if (((TSBCACertificateFoundEvent)FOnCACertificateFound).method.code != null)
		{
			((TSBCACertificateFoundEvent)FOnCACertificateFound).invoke(this, Certificate, CACertificate, Trusted, Proceed);
		}
		result = TSBBoolean.assign(Proceed);
		return result;
	}

	protected void triggerCRLNeeded(TElX509Certificate Certificate, TElX509Certificate CACertificate, TElCustomCRLStorage[] CRLs)
	{	
		// Without a handler, CRLs keeps whatever the caller put in it.
		if (((TSBCRLNeededEvent)FOnCRLNeeded).method.code != null)
			CRLs[0] = ((TSBCRLNeededEvent)FOnCRLNeeded).invoke(this, Certificate, CACertificate);

	}

	protected void triggerCACertificateRetrieved(TElX509Certificate Certificate, TSBGeneralName NameType, String Location, TElX509Certificate CACertificate)
	{
		if (((TSBCACertificateRetrievedEvent)FOnCACertificateRetrieved).method.code != null)
			((TSBCACertificateRetrievedEvent)FOnCACertificateRetrieved).invoke(this, Certificate, NameType, Location, CACertificate);

	}

	protected void triggerCRLRetrieved(TElX509Certificate Certificate, TElX509Certificate CACertificate, TSBGeneralName NameType, String Location, TElCertificateRevocationList CRL)
	{
		if (((TSBCRLRetrievedEvent)FOnCRLRetrieved).method.code != null)
			((TSBCRLRetrievedEvent)FOnCRLRetrieved).invoke(this, Certificate, CACertificate, NameType, Location, CRL);
	}

	protected void triggerAfterCRLUse(TElX509Certificate Certificate, TElX509Certificate CACertificate, TElCertificateRevocationList CRL)
	{
		if (((TSBAfterCRLUseEvent)FOnAfterCRLUse).method.code != null)
			((TSBAfterCRLUseEvent)FOnAfterCRLUse).invoke(this, Certificate, CACertificate, CRL);

	}

	protected void triggerAfterOCSPResponseUse(TElX509Certificate Certificate, TElX509Certificate CACertificate, TElOCSPResponse Response)
	{
		if (((TSBAfterOCSPResponseUseEvent)FOnAfterOCSPResponseUse).method.code != null)
			((TSBAfterOCSPResponseUseEvent)FOnAfterOCSPResponseUse).invoke(this, Certificate, CACertificate, Response);

	}

	protected void triggerCRLError(TElX509Certificate Certificate, String Location, TElCustomCRLRetriever Retriever, int ErrorCode)
	{
		if (((TSBCertificateValidatorCRLErrorEvent)FOnCRLError).method.code != null)
			((TSBCertificateValidatorCRLErrorEvent)FOnCRLError).invoke(this, Certificate, Location, Retriever, ErrorCode);
	}

	protected void triggerOCSPError(TElX509Certificate Certificate, String Location, TElOCSPClient Client, int ErrorCode)
	{
		if (((TSBCertificateValidatorOCSPErrorEvent)FOnOCSPError).method.code != null)
			((TSBCertificateValidatorOCSPErrorEvent)FOnOCSPError).invoke(this, Certificate, Location, Client, ErrorCode);
	}

	protected void triggerOCSPResponseSignerValid(TElX509Certificate Certificate, TElX509Certificate CACertificate, TElOCSPResponse Response, TElX509Certificate SignerCertificate, TSBBoolean SignerValid)
	{
		if (((TSBOCSPResponseSignerValidEvent)FOnOCSPResponseSignerValid).method.code != null)
			((TSBOCSPResponseSignerValidEvent)FOnOCSPResponseSignerValid).invoke(this, Certificate, CACertificate, Response, SignerCertificate, SignerValid);
	}
}

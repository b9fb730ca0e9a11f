package ObnoRix.Base;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * The class performing X.509 certificate validation.
 */
public class TElX509CertificateValidator extends TSBBaseObject  {

	/**
     * Objects on the current validation stack.
     */
	protected ArrayList FValidationStack;

	/**
     * Strategy used to combine the validation results of cross-certified CAs.
     */
    protected TSBX509CrossCertificationValidationStrategy FCrossCertificationValidationStrategy;

	public static final boolean $internalValidate$1737$validateCAExtensions($SBCertValidator$$_fpc_nestedvars$507 frame, TElX509Certificate Cert, TElX509Certificate CACert)
	{
		// Each check below can only clear the result, never set it back, so every check runs and
		// every violation is logged.
		boolean result = false;
		result = true;

		//Basic constraints extension (only for v3 CA certificates):
		//1. the basic constraints extension should be present in the certificate
		//   and marked as critical
		//2. it should be a CA certificate
		//3. if the pathLenConstraint field is present and its value is less
		//   than CurrPathLen, the constraints are violated
		if (!frame.$self.getIgnoreCABasicConstraints() && (CACert.getVersion() & 0xff) >= 3)
		{
			// Any one of these failures is enough; the path-length test runs only once the
			// extension is present, critical and marks a CA.
			if (((CACert.getExtensions().getIncluded() & 0x100) != 0x100) || (!(CACert.getExtensions().getBasicConstraints().getCritical())) || (!(CACert.getExtensions().getBasicConstraints().getCA())))
			{
				result = false;
			}
			else  if ((CACert.getExtensions().getBasicConstraints().getPathLenConstraint() != 0xFFFFFFFF) && (CACert.getExtensions().getBasicConstraints().getPathLenConstraint() < frame.CurrPathLen))
			{
				result = false;
			}
			if (!(result))
			{
				frame.$self.getDefaultLogger().addLogEntry("Basic constraints are violated");
			}
		}

		//If the CA certificate contains the name constraints extension, the
		//subject name and alternative names of the certificate should be
		//acceptable by these constraints
		if (!(frame.$self.FIgnoreCANameConstraints) && (CACert.getVersion() & 0xff) >= 3)
		{
			if ((CACert.getExtensions().getIncluded() & 0x200) == 0x200)
			{
				// subject alternative name extension
				if ((Cert.getExtensions().getIncluded() & 0x40) != 0x40)
				{
					// With no subject alternative names, only the subject RDN is tested against
					// the CA's name constraints.
					frame.AltName = null;
				}
				else 
				{
					frame.AltName = Cert.getExtensions().getSubjectAlternativeName().getContent();
				}
				if (!CACert.getExtensions().getNameConstraints().areNamesAcceptable(Cert.getSubjectRDN(), frame.AltName))
				{
					result = false;
					frame.$self.getDefaultLogger().addLogEntry("Name constraints are violated");
				}
			}
		}

		// the CA key should be allowed to sign certificates
		if (!(frame.$self.getIgnoreCAKeyUsage()) && (CACert.getVersion() & 0xff) >= 3)
		{
			// A CA without the key usage extension is not restricted, so it passes this check.
			if ((CACert.getExtensions().getIncluded() & 0x04) == 0x04)
			{
				if (!CACert.getExtensions().getKeyUsage().getKeyCertSign())
				{
					result = false;
					frame.$self.getDefaultLogger().addLogEntry("Key usage is violated");
				}
			}
		}

		return result;
	}

	/**
	 * Folds the results of all candidate CAs into one Validity, Reason, Trusted and DoContinue,
	 * which are passed back through the array and TSBBoolean arguments.
	 */
	protected final void filterResults(TElX509ChainEntryValidationResultList ValidationResults, TElX509Certificate Certificate, boolean CompleteChainValidation, TSBCertificateValidity[] Validity, int[] Reason, TSBBoolean Trusted, TSBBoolean DoContinue)
	{
		// Both arrays are indexed by validity ordinal, and the loop below assumes exactly five
		// values (0..4).
		int[] ValidityTotals = new int[5];
		int[] ReasonTotals = new int[5];
		String certText = "";
		TSBCertificateValidity validity = TSBCertificateValidity.cvOk;
		TSBCertificateValidity TrustedValidity = TSBCertificateValidity.cvOk;
		int TrustedReason = 0;
		boolean TrustedFound = false;

		// A null certificate leaves the log suffix empty.
		if (Certificate == null)
		{
			certText = "";
		}
		else 
		{
			String[] certBuf0 = new String[1]; system.fpc_initialize_array_unicodestring(certBuf0, 0);
			String[] certBuf1 = certBuf0; certBuf1[0] = certText;
			String[] certParts = new String[3]; system.fpc_initialize_array_unicodestring(certParts, 0);
			String[] certPartsRef = certParts; String[] certPartsRef2 = certPartsRef; certPartsRef2[0] = " for certificate ("; certPartsRef2[1] = SBCertValidator.getCertIdentifierForLogger(Certificate); certPartsRef2[2] = ")"; system.fpc_unicodestr_concat_multi(certBuf1, certPartsRef); certText = certBuf1[0];
		}

		getDefaultLogger().addLogEntry(("Processing CA validation results") + (certText) + (" and getting cumulative validity figures"));
		getDefaultLogger().addLogEntry(("Total results to process: ") + (SBStrUtils.intToStr(ValidationResults.getCount())));

		if (ValidationResults.getCount() > 1)
		{
			getDefaultLogger().addLogEntry("This is a cross-certification scenario: several different CAs were found");

			getDefaultLogger().addLogEntry((SBCertValidator.crossCertificationValidationStrategyToStr(getCrossCertificationValidationStrategy())) + (" strategy will be applied to construct the final validation result if conflicting intermediary results are encountered"));
			// ordinal 3 is the 'no cross certification' strategy
			if (getCrossCertificationValidationStrategy().fpcOrdinal() == 3)
				getDefaultLogger().addLogEntry("As cross certification validation strategy is set to 'no cross certification', only the first CA validation result will be considered, and the rest will be discarded");

		}
		else if (ValidationResults.getCount() == 0)
		{
			getDefaultLogger().addLogEntry("The provided list is empty, meaning no CAs were found");

		}

		// Strategy ordinal 3 with at least one result reads only entry 0. An empty list always
		// takes this branch, so entry 0 is never read on an empty list.
		if ((ValidationResults.getCount() < 1) || (getCrossCertificationValidationStrategy().fpcOrdinal() != 3))
		{
			if (ValidationResults.getCount() < 1)
			{
				Validity[0] = TSBCertificateValidity.cvChainUnvalidated;
				Reason[0] = 32;
			}

			TrustedFound = false;

			for (int I = 0; I <= 4; I++)
			{
				validity = (TSBCertificateValidity) TSBCertificateValidity.fpcValueOf(I);
				ValidityTotals[validity.fpcOrdinal()] = 0;
				ReasonTotals[validity.fpcOrdinal()] = 0;
			}


			// Reasons are summed per validity. For example, two cvInvalid results with reasons 2
			// and 4 give ReasonTotals of 6 for cvInvalid.
			for (int I = 0, stop = ValidationResults.getCount() - 1; I <= stop; I++)
			{
				ValidityTotals[ValidationResults.getValidationResults(I).getValidity().fpcOrdinal()] += 1;
				ReasonTotals[ValidationResults.getValidationResults(I).getValidity().fpcOrdinal()] = ReasonTotals[ValidationResults.getValidationResults(I).getValidity().fpcOrdinal()] + ValidationResults.getValidationResults(I).getReason();
				// Only the first trusted cvOk result is kept; later trusted ones are ignored.
				if ((ValidationResults.getValidationResults(I).getValidity() == TSBCertificateValidity.cvOk) && (ValidationResults.getValidationResults(I).getTrusted()) && (!(TrustedFound)))
				{
					// trusted certificate is met
					TrustedFound = true;
					TrustedValidity = ValidationResults.getValidationResults(I).getValidity();
					TrustedReason = ValidationResults.getValidationResults(I).getReason();
				}
			}

			// Ordinal 3 matches neither branch. It reaches here only with an empty list, leaving
			// cvChainUnvalidated and reason 32.
			int strategy = FCrossCertificationValidationStrategy.fpcOrdinal();
			if ((strategy == 0) || (strategy == 2))
			{
				// one valid CA is enough
				if (ValidityTotals[TSBCertificateValidity.cvOk.fpcOrdinal()] > 0)
					Validity[0] = TSBCertificateValidity.cvOk;
				else if (ValidityTotals[TSBCertificateValidity.cvInvalid.fpcOrdinal()] > 0)
					Validity[0] = TSBCertificateValidity.cvInvalid;
				else if (ValidityTotals[TSBCertificateValidity.cvSelfSigned.fpcOrdinal()] > 0)
					Validity[0] = TSBCertificateValidity.cvSelfSigned;
				else if (ValidityTotals[TSBCertificateValidity.cvChainUnvalidated.fpcOrdinal()] > 0)
					Validity[0] = TSBCertificateValidity.cvChainUnvalidated;
				else 
					Validity[0] = TSBCertificateValidity.cvStorageError;
				Reason[0] = ReasonTotals[Validity[0].fpcOrdinal()];

				if (!(CompleteChainValidation))
				{
					for (int I = 0; I <= ValidationResults.getCount() - 1; )
					{
						// Without complete chain validation, only CAs that validated go on to the
						// next level.
						if (ValidationResults.getValidationResults(I).getValidity() != TSBCertificateValidity.cvOk)
							ValidationResults.remove(I);
						else 
							I++;
					}
				}
			}
			else if (strategy == 1)
			{
				// any failed CA makes the result fail
				if (ValidityTotals[TSBCertificateValidity.cvInvalid.fpcOrdinal()] > 0)
					Validity[0] = TSBCertificateValidity.cvInvalid;
				else if (ValidityTotals[TSBCertificateValidity.cvSelfSigned.fpcOrdinal()] > 0)
					Validity[0] = TSBCertificateValidity.cvSelfSigned;
				else if (ValidityTotals[TSBCertificateValidity.cvChainUnvalidated.fpcOrdinal()] > 0)
					Validity[0] = TSBCertificateValidity.cvChainUnvalidated;
				else if (ValidityTotals[TSBCertificateValidity.cvStorageError.fpcOrdinal()] > 0)
					Validity[0] = TSBCertificateValidity.cvStorageError;
				else if (ValidityTotals[TSBCertificateValidity.cvOk.fpcOrdinal()] > 0)
					Validity[0] = TSBCertificateValidity.cvOk;
				else 
					Validity[0] = TSBCertificateValidity.cvStorageError;
				Reason[0] = ReasonTotals[Validity[0].fpcOrdinal()];

				// Under strategy 1, any failure ends the whole batch unless complete chain
				// validation is requested.
				if ((Validity[0] != TSBCertificateValidity.cvOk) && (!(CompleteChainValidation)))
				{
					ValidationResults.clear();
				}
			}

			if (Validity[0] == TSBCertificateValidity.cvOk)
			{
				if (TrustedFound)
				{
					TSBBoolean.assign(true).fpcDeepCopy(Trusted);
					// TrustedValidity is always cvOk here, so in effect only the reason changes to
					// the trusted entry's reason.
					Validity[0] = TrustedValidity;
					Reason[0] = TrustedReason;
				}

			}
			// cleanup - we should remove all entries with DoContinue = false from list
			TSBBoolean.assign(false).fpcDeepCopy(DoContinue);
			// DoContinue ends up true only if at least one entry survives the removal.
			for (int I = 0; I <= ValidationResults.getCount() - 1; )
			{
				if (!(ValidationResults.getValidationResults(I).getDoContinue()))
					ValidationResults.remove(I);
				else 
				{
					I++;
					TSBBoolean.assign(true).fpcDeepCopy(DoContinue);
				}
			}
			getDefaultLogger().addLogEntry(("Validation results processing finished, leaving ") + (SBStrUtils.intToStr(ValidationResults.getCount())) + (" next-level CA entries"));

			String[] batchBuf0 = new String[1]; system.fpc_initialize_array_unicodestring(batchBuf0, 0);
			String[] batchBuf1 = batchBuf0; batchBuf1[0] = "";
			String[] batchParts = new String[8]; system.fpc_initialize_array_unicodestring(batchParts, 0);
			String[] batchPartsRef = batchParts; String[] batchPartsRef2 = batchPartsRef; batchPartsRef2[0] = "Cumulative validity for this batch "; batchPartsRef2[1] = getDefaultLogger().getValidityString(Validity[0]); batchPartsRef2[2] = ", reason: "; batchPartsRef2[3] = getDefaultLogger().getValidityReasonString(Reason[0]); batchPartsRef2[4] = ", trusted: "; batchPartsRef2[5] = SBCertValidator.boolToStr(TSBBoolean.assign(Trusted), true); batchPartsRef2[6] = ", continuing: "; batchPartsRef2[7] = SBCertValidator.boolToStr(TSBBoolean.assign(DoContinue), true); system.fpc_unicodestr_concat_multi(batchBuf1, batchParts);
			getDefaultLogger().addLogEntry(batchBuf1[0]);
		}
		else 
		{
			// only the first CA validation result is considered
			Validity[0] = ValidationResults.getValidationResults(0).getValidity();
			Reason[0] = ValidationResults.getValidationResults(0).getReason();
			TSBBoolean.assign(ValidationResults.getValidationResults(0).getTrusted()).fpcDeepCopy(Trusted);
			TSBBoolean.assign(ValidationResults.getValidationResults(0).getDoContinue()).fpcDeepCopy(DoContinue);

			getDefaultLogger().addLogEntry(("Cumulative validity for this set of results is ") + (getDefaultLogger().getValidityString(Validity[0])) + (", reason: ") + (getDefaultLogger().getValidityReasonString(Reason[0])) + (", trusted: ") + (SBCertValidator.boolToStr(TSBBoolean.assign(Trusted), true)) + (", continuing: ") + (SBCertValidator.boolToStr(TSBBoolean.assign(DoContinue), true)));
		}
	}



	protected final void appendResults(TElX509ChainEntryValidationResultList Piece, TElX509ChainEntryValidationResultList Total)
	{
		int I = 0;

		// Entries without a certificate are not copied into Total.
		for (int _stop = Piece.getCount() - 1; _stop >= I; I++)
		{
			if (Piece.getValidationResults(I).getCertificate() != null)
				Total.add(Piece.getValidationResults(I).getCertificate(), Piece.getValidationResults(I).getValidity(), Piece.getValidationResults(I).getReason(), Piece.getValidationResults(I).getTrusted(), Piece.getValidationResults(I).getDoContinue(), true);

		}
	}

	/**
	 * Non-certificate objects on the stack are skipped, and the search stops at the first equal
	 * certificate.
	 */
	protected final boolean certificatePresentInStack(TElX509Certificate Cert)
	{
		boolean result = false;
		int I = 0;

		result = false;
		for (int _stop = FValidationStack.getCount() - 1; _stop >= I; I++)
		{
			if (((TObject)(FValidationStack.getItem(I)) instanceof TElX509Certificate) && (((TElX509Certificate)(FValidationStack.getItem(I))).equals(Cert)))
			{
				result = true;
				return result;
			}

		}
		return result;
	}

	protected final boolean hasOCSPNoCheckExtension(TElX509Certificate Cert, Date ValidityMoment)
	{
		boolean result = false;
		TSBCertificateValidity CAValidity = TSBCertificateValidity.cvOk;
		int CAReason = 0;

		TSBCertificateValidity[] validityRef = new TSBCertificateValidity[1];
		validityRef[0] = CAValidity;
		int[] reasonRef = new int[1];
		reasonRef[0] = CAReason;
		// The validity period is checked first, so a certificate outside its period at
		// ValidityMoment never counts as having the extension.
		checkValidityPeriod(Cert, ValidityMoment, validityRef, reasonRef);
		CAValidity = validityRef[0];
		CAReason = reasonRef[0];

		// OCSP no-check extension present and the certificate is within its validity period
		if ((Cert.getExtensions() != null) && ((Cert.getExtensions().getIncluded() & 0x1000000) == 0x1000000) && (CAValidity == TSBCertificateValidity.cvOk))
			result = true;
		else 
			result = false;

		return result;
	}

}

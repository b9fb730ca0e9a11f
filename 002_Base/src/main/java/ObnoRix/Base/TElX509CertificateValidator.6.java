package ObnoRix.Base;

import java.util.Date;
import org.freepascal.rtl.system;

/**
 * Validates revocation data (OCSP responses and CRLs) and the certificates that signed it, logging
 * each decision to the default logger.
 */
public class TElX509CertificateValidator extends TSBBaseObject {

	/**
	 * Holds the responses and CRLs being validated up the current call chain, so that validating a
	 * signer's chain cannot loop back into the same object.
	 */
	protected ArrayList FValidationStack;

	/**
	 * When set, the key usage and extended key usage policy checks on revocation signers are
	 * skipped.
	 */
	protected boolean FIgnoreRevocationKeyUsage;

	/**
	 * Returns true only when the response signature verifies and the signer is trusted or has a
	 * valid chain at the response's producedAt time. Policy failures OR 0x400 into Reason[0].
	 */
	protected final boolean validateOCSP(TElCustomCertStorage AdditionalCertificates
			,
			TElX509Certificate Certificate,
			TElX509Certificate CACertificate,
			TElOCSPResponse Response,
			Date ValidityMoment,
			int[] Reason) {
		boolean result = false;
		TElX509Certificate Signer = null;
		TSBCertificateValidity Validity = TSBCertificateValidity.cvOk;
		TSBBoolean Trusted = new TSBBoolean();
		boolean DedicatedOCSPCert;
		TSBBoolean NameMatch = new TSBBoolean();
		boolean KeyMatch = false;
		boolean KeyIDMatch = false;
		TElCustomCertStorage CombinedCertificates = null;

		byte[] SignersKeyBlob = new byte[0];
		byte[] CAKeyBlob = new byte[0];
		TElX509Certificate SignersCA = null;

		result = false;
		Validity = TSBCertificateValidity.cvInvalid;
		TSBBoolean.assign(false).fpcDeepCopy(Trusted);
		KeyMatch = false;
		KeyIDMatch = false;
		DedicatedOCSPCert = false;
		TSBBoolean.assign(false).fpcDeepCopy(NameMatch);
		SignersKeyBlob = SBUtils.emptyArray();
		CAKeyBlob = SBUtils.emptyArray();

		// Re-entry for a response already in the stack returns false. It returns before the add,
		// so the finally below never removes an entry it did not add.
		if (FValidationStack.indexOf(Response) > -1) {
			Validity = TSBCertificateValidity.cvStorageError;
			return false;
		}
		// Added before the try so the finally removes it on every exit, including exceptions.
		FValidationStack.add_2(Response);
		try {
			if (!Response.isSignerCertificate(CACertificate)) {
				getDefaultLogger()
						.addLogEntry("OCSP response is signed with a dedicated certificate");

				// find signer certificate
				Signer = Response.getSignerCertificate();

				// With no signer certificate, Signer stays null, the signature is never checked
				// and the result is false.
				if (Signer != null) {
					// check signer certificate
					TSBBoolean.assign(SBRDN.compareRDN(Signer.getIssuerRDN(), CACertificate.getSubjectRDN()) || SBRDN
							.compareRDN(Signer.getIssuerRDN(), CACertificate
									.getIssuerRDN())).fpcDeepCopy(NameMatch);

					KeyIDMatch = false;
					KeyMatch = false;

					// The key and key identifier comparisons run only when the signer's issuer
					// name matches neither the CA's subject nor its issuer.
					if (TSBBoolean.not(NameMatch)) {
						KeyMatch = false;

						// retrieve signer's issuer certificate to compare key
						// data
						SignersCA = findCA(AdditionalCertificates, Signer,
								Trusted);
						// The response's own certificates are searched only if it carries more
						// than one.
						if ((SignersCA == null)
								&& (Response.getCertificates().getCount() > 1)) {
							SignersCA = findCA(Response.getCertificates(),
									Signer, Trusted);
						}

						if ((SignersCA != null) && (CACertificate != null)) {
							// compare key data
							byte[][] signersKeyBlobRef = new byte[1][];
							system.fpc_initialize_array_dynarr(signersKeyBlobRef, 0);
							SignersCA.getPublicKeyBlob(signersKeyBlobRef);
							SignersKeyBlob = signersKeyBlobRef[0];
							byte[][] caKeyBlobRef = new byte[1][];
							system.fpc_initialize_array_dynarr(caKeyBlobRef, 0);
							CACertificate.getPublicKeyBlob(caKeyBlobRef);
							CAKeyBlob = caKeyBlobRef[0];

							KeyMatch = SBUtils.compareMem(SignersKeyBlob,
									CAKeyBlob);

							byte[][] signersReleaseRef = new byte[][] { SignersKeyBlob };
							SBUtils.releaseArray(signersReleaseRef);
							SignersKeyBlob = signersReleaseRef[0];
							byte[][] caReleaseRef = new byte[][] { CAKeyBlob };
							SBUtils.releaseArray(caReleaseRef);
							CAKeyBlob = caReleaseRef[0];
						}

						// Needs the signer's authority key identifier (bit 1) and the CA's subject
						// key identifier (bit 2), and both values must be equal.
						if (!KeyMatch) {
							// compare key identifier (1: authority key identifier, 2: subject key identifier)
							if (((Signer.getExtensions().getIncluded() & 1) != 1)
									|| ((CACertificate.getExtensions()
											.getIncluded() & 2) != 2)
									|| !SBUtils.compareContent(Signer
											.getExtensions()
											.getAuthorityKeyIdentifier()
											.getValue(), CACertificate
											.getExtensions()
											.getSubjectKeyIdentifier()
											.getValue()))
								KeyIDMatch = false;
							else
								KeyIDMatch = true;
						}
					}

					// Any one of name, key or key identifier match is enough. Otherwise the event
					// handler decides through NameMatch.
					if (!TSBBoolean.or(KeyIDMatch || KeyMatch, NameMatch)) {
						// if not all defined conditions are fulfilled,
						// then CA operator MUST confirm that OCSP signing
						// certificate is reliable
						getDefaultLogger()
								.addLogEntry("The credentials of the OCSP signing certificate are wrong and require explicit confirmation from user");
						// Starts at false, so a handler that leaves it unchanged rejects the
						// signer.
						TSBBoolean.assign(false).fpcDeepCopy(NameMatch);
						// trigger event
						triggerOCSPResponseSignerValid(Certificate,
								CACertificate, Response, Signer, NameMatch);

						if (TSBBoolean.not(NameMatch)) {
							Signer = null;
						}

					}
				}

				DedicatedOCSPCert = true;
			} else {
				getDefaultLogger().addLogEntry(
						"OCSP response is signed with the CA certificate");
				Signer = CACertificate;

				DedicatedOCSPCert = false;
			}

			// verify signature
			if (Signer != null) {
				getDefaultLogger().addLogEntry("Checking OCSP response signature");

				if (Response.validate(Signer).fpcOrdinal() == 0) {
					getDefaultLogger().addLogEntry("OCSP signature is OK");

					// A trusted signer returns true directly, skipping chain validation and the
					// key usage checks below.
					if (!checkIfTrusted(Signer)) {
						// A signer already in the stack is accepted without chain validation,
						// which breaks recursion.
						if (!certificatePresentInStack(Signer)
								&& !hasOCSPNoCheckExtension(Signer,
										ValidityMoment)) {
							// validate OCSP certificate
							getDefaultLogger().addLogEntry(
									"Validating OCSP signer chain");

							if (AdditionalCertificates != null) {
								// Merges the caller's certificates with those embedded in the
								// response. It is freed in the finally even if validation throws.
								CombinedCertificates = new TElMemoryCertStorage(
										null);
								
								try {
								AdditionalCertificates
										.exportTo(CombinedCertificates);
								Response.getCertificates()
										.exportTo(CombinedCertificates);

								// The signer chain is judged at the time the response was
								// produced, not at ValidityMoment.
								Date date = Response.getProducedAt();
								TSBCertificateValidity[] validityRef = new TSBCertificateValidity[] { Validity };
								// Reason is passed through a one-element array and copied back.
								int[] reasonRef = new int[] { Reason[0] };
								internalValidate(Signer,
										CombinedCertificates, false, date,
										validityRef,
										reasonRef);
								Validity = validityRef[0];
								Reason[0] = reasonRef[0];
								} finally {
									Object[] storageRef = new Object[] { CombinedCertificates };
									SBUtils.freeAndNil(storageRef);
									CombinedCertificates = (TElCustomCertStorage) storageRef[0];
								}
							} else {
								Date date = Response.getProducedAt();
								TSBCertificateValidity[] validityRef = new TSBCertificateValidity[] { Validity };
								int[] reasonRef = new int[] { Reason[0] };
								internalValidate(Signer, Response.getCertificates(), false,
										date, validityRef,
										reasonRef);
								Validity = validityRef[0];
								Reason[0] = reasonRef[0];
							}
						} else {
							Validity = TSBCertificateValidity.cvOk;
							getDefaultLogger()
									.addLogEntry(
											"OCSP signing certificate is already present in the validation stack or has ocsp-no-check extension, skipping further processing");
						}

						result = (Validity.fpcOrdinal() == TSBCertificateValidity.cvOk
								.fpcOrdinal());

						// additional checks (revocation & KeyUsage)
						if (result) {
							getDefaultLogger()
									.addLogEntry(
											"OCSP response validated successfully, just performing a couple of further policy checks");
							// Only a dedicated signer gets these checks; a response signed by the
							// CA certificate skips them.
							if (DedicatedOCSPCert) {
								// 4: key usage extension
								if (((Signer.getExtensions().getIncluded() & 4) == 4)
										&& (!Signer.getExtensions()
												.getKeyUsage()
												.getDigitalSignature())
										&& (!Signer.getExtensions()
												.getKeyUsage()
												.getNonRepudiation())
										&& (!(FIgnoreRevocationKeyUsage))) {
									Validity = TSBCertificateValidity.cvInvalid;
									// OR keeps any reason bits already set by chain validation.
									Reason[0] |= 0x400;
									result = false;
								}

								// 0x800: extended key usage extension
								if (((Signer.getExtensions().getIncluded() & 0x800) == 0x800)
										&& (!Signer.getExtensions()
												.getExtendedKeyUsage()
												.getOCSPSigning())
										&& (!(FIgnoreRevocationKeyUsage))) {
									Validity = TSBCertificateValidity.cvInvalid;
									Reason[0] |= 0x400;
									result = false;
								}
							}

							if (!result) {
								getDefaultLogger().addLogEntry(
										"Policy checks failed");
							}
						}
					} else {
						getDefaultLogger()
								.addLogEntry(
										"OCSP response signed by a trusted certificate, skipping further validation");

						result = true;
					}
				}
			}
		} finally {
			FValidationStack.remove(Response);
		}

		return result;
	}

	/**
	 * Returns true only when a signer is found, the CRL signature verifies and the signer is
	 * trusted or has a valid chain at thisUpdate.
	 */
	protected final boolean validateCRL(TElCustomCertStorage AdditionalCertificates,
			TElCertificateRevocationList CRL, Date ValidityMoment,
			int[] Reason) {
		boolean result = false;
		TElX509Certificate Signer = null;
		TSBCertificateValidity Validity = TSBCertificateValidity.cvOk;
		TSBBoolean Trusted = new TSBBoolean();

		result = false;
		// Paired with crlValidationEnd in the outer finally, so every return, early or not, is
		// logged with the final result and Reason[0].
		getDefaultLogger().crlValidationBegin(CRL, ValidityMoment);
		try {
			TSBBoolean.assign(false).fpcDeepCopy(Trusted);
			Validity = TSBCertificateValidity.cvInvalid;

			if (FValidationStack.indexOf(CRL) > -1) {
				Validity = TSBCertificateValidity.cvStorageError;
				return false;
			}

			FValidationStack.add_2(CRL);
			try {
				// Find CRL signing certificate (1: authority key identifier extension)
				if ((CRL.getExtensions().getIncluded() & 1) != 1)
					Signer = findSignerCertificate(AdditionalCertificates, CRL
							.getIssuer(), SBUtils.emptyArray(), Trusted);
				else
					Signer = findSignerCertificate(
							AdditionalCertificates,
							CRL.getIssuer(),
							CRL.getExtensions().getAuthorityKeyIdentifier()
									.getKeyIdentifier(), Trusted);

				if (Signer == null) {
					// CRL signing certificate not found
					getDefaultLogger().addLogEntry(
							"CRL signing certificate was not found");
					return false;
				}

				if (CRL.validate(Signer) != 0) {
					// incorrect CRL signature
					getDefaultLogger().addLogEntry(
							"Failed to validate CRL signature");
					return false;
				}

				// Trusted is set by findSignerCertificate.
				if (TSBBoolean.not(Trusted)) {

					if (!certificatePresentInStack(Signer)) {
						getDefaultLogger().addLogEntry(
								"Validating CRL signer chain");

						// the signer chain is validated at the moment the CRL
						// was issued
						Date thisUpdate = CRL.getThisUpdate();
						TSBCertificateValidity[] validityRef = new TSBCertificateValidity[] { Validity };
						int[] reasonRef = new int[] { Reason[0] };
						// Only AdditionalCertificates is searched for the signer's chain.
						internalValidate(Signer, AdditionalCertificates,
								false, thisUpdate, validityRef,
								reasonRef);
						Validity = validityRef[0];
						Reason[0] = reasonRef[0];
					} else {
						Validity = TSBCertificateValidity.cvOk;
						getDefaultLogger()
								.addLogEntry(
										"CRL signing certificate is already present in the validation stack, so performing no further validation");
					}

					result = (Validity.fpcOrdinal() == TSBCertificateValidity.cvOk
							.fpcOrdinal());

					// CRL signing certificate must have the corresponding key
					// usage set
					if (result) {
						getDefaultLogger()
								.addLogEntry(
										"CRL validated successfully, just performing a couple of further policy checks");
						// 4: key usage extension
						if (((Signer.getExtensions().getIncluded() & 4) == 4)
								&& (!Signer.getExtensions().getKeyUsage()
										.getCRLSign())
								&& (!(FIgnoreRevocationKeyUsage))) {
							Reason[0] |= 0x400;
							Validity = TSBCertificateValidity.cvInvalid;
							result = false;
						}

						if (!result) {
							getDefaultLogger().addLogEntry(
									"Policy checks failed");
						}
					}
				} else {
					getDefaultLogger()
							.addLogEntry(
									"CRL signer is trusted, no further validation is needed");
					result = true;
				}
			} finally {
				FValidationStack.remove(CRL);
			}
			return result;
		} finally {
			getDefaultLogger().crlValidationEnd(CRL, result,
					Reason[0]);
		}
	}
}

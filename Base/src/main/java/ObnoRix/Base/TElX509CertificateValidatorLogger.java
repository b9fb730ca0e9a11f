/*
 * Turns each step of a certificate validation into a line of English text and appends it to the
 * list this logger owns: the begin and end of certificate processing, validation against a CA, CRL
 * and OCSP revocation checks, and CRL and OCSP response validation. End messages render the
 * validity as a word through getValidityString and the reason bitmask as names through
 * getValidityReasonString. No call order is enforced, so entries appear in the order the methods
 * are called.
 */
package ObnoRix.Base;

import java.util.Date;

/**
 * Keeps the log of the certificate validator: every step of a validation adds a line to Log.
 */
public class TElX509CertificateValidatorLogger extends TSBBaseObject
{
	/**
	 * Created in the constructor and freed in Destroy. Entries are only appended and never
	 * trimmed, so the list grows for the life of the logger.
	 */
	protected TElStringList FLog;

	public TElX509CertificateValidatorLogger()
	{
		super();
		FLog = new TElStringList();
	}

	@Override
	public void Destroy()
	{
		// The list goes in a one-element array so that freeAndNil can replace the reference, and
		// the field takes back whatever it left there.
		Object[] handleObject = new Object[]{FLog};
		SBUtils.freeAndNil(handleObject);
		FLog = (TElStringList)handleObject[0];
		super.Destroy();
	}

	public void addLogEntry(String S)
	{
		// Every message method ends here, so this is the single point where entries enter the log.
		FLog.add(S);
	}

	public void certificateProcessingBegin(TElX509Certificate Certificate, TSBCertificateValidity Validity, int Reason)
	{
		// A null Validity still logs, as "unknown", and a Reason of 0 logs as "none".
		addLogEntry("Processing certificate " + SBCertValidator.getCertIdentifierForLogger(Certificate) + ", validity so far " + getValidityString(Validity) + ", reason " + getValidityReasonString(Reason));
	}

	public void certificateProcessingEnd(TElX509Certificate Certificate, TSBCertificateValidity Validity, int Reason)
	{
		addLogEntry("Processing of certificate " + SBCertValidator.getCertIdentifierForLogger(Certificate) + " finished: " + getValidityString(Validity) + ", reason " + getValidityReasonString(Reason));
	}

	public void certificateValidationBegin(TElX509Certificate Certificate, TElX509Certificate CACertificate, TSBCertificateValidity Validity, int Reason)
	{
		addLogEntry("Validating certificate " + SBCertValidator.getCertIdentifierForLogger(Certificate) + " against CA " + SBCertValidator.getCertIdentifierForLogger(CACertificate));
	}

	public void certificateValidationEnd(TElX509Certificate Certificate, TElX509Certificate CACertificate, TSBCertificateValidity Validity, int Reason)
	{
		addLogEntry("Validation of certificate " + SBCertValidator.getCertIdentifierForLogger(Certificate) + " against CA " + SBCertValidator.getCertIdentifierForLogger(CACertificate) + " finished: " + getValidityString(Validity) + ", reason " + getValidityReasonString(Reason));
	}

	public void certificateCRLRevocationCheckBegin(TElX509Certificate Certificate, Date ValidityMoment)
	{
		// The moment is joined by Date.toString, so a null ValidityMoment appears as the text
		// null.
		addLogEntry("CRL check of certificate " + SBCertValidator.getCertIdentifierForLogger(Certificate) + " at " + ValidityMoment);
	}

	public void certificateCRLRevocationCheckEnd(TElX509Certificate Certificate, TSBCertificateValidity Validity, int Reason, boolean CRLExists)
	{
		addLogEntry("CRL check finished: " + getValidityString(Validity) + ", reason " + getValidityReasonString(Reason) + ", CRL present: " + SBCertValidator.boolToStr(CRLExists, true));
	}

	public void certificateOCSPRevocationCheckBegin(TElX509Certificate Certificate, Date ValidityMoment)
	{
		addLogEntry("OCSP check of certificate " + SBCertValidator.getCertIdentifierForLogger(Certificate) + " at " + ValidityMoment);
	}

	public void certificateOCSPRevocationCheckEnd(TElX509Certificate Certificate, TSBCertificateValidity Validity, int Reason, boolean OCSPExists)
	{
		addLogEntry("OCSP check finished: " + getValidityString(Validity) + ", reason " + getValidityReasonString(Reason) + ", OCSP present: " + SBCertValidator.boolToStr(OCSPExists, true));
	}

	public void crlValidationBegin(TElCertificateRevocationList CRL, Date ValidityMoment)
	{
		addLogEntry("Validating CRL at " + ValidityMoment);
	}

	public void crlValidationEnd(TElCertificateRevocationList CRL, boolean Valid, int Reason)
	{
		addLogEntry("CRL validation finished: " + (Valid ? "valid" : "not valid") + ", reason " + getValidityReasonString(Reason));
	}

	public void ocspValidationBegin(TElOCSPResponse Response, Date ValidityMoment)
	{
		addLogEntry("Checking OCSP response at " + ValidityMoment);
	}

	public void ocspValidationEnd(TElOCSPResponse Response, boolean Found, TSBCertificateValidity Validity, int Reason)
	{
		addLogEntry("OCSP response check finished: entry found: " + SBCertValidator.boolToStr(Found, true) + ", " + getValidityString(Validity) + ", reason " + getValidityReasonString(Reason));
	}

	public String getValidityString(TSBCertificateValidity Validity)
	{
		if (Validity == null)
			return "unknown";
		// Only ordinals 0 to 4 have names. For example, ordinal 2 gives "invalid", and a null
		// Validity or any other ordinal gives "unknown".
		switch (Validity.fpcOrdinal())
		{
			case 0:
				return "valid";
			case 1:
				return "self-signed";
			case 2:
				return "invalid";
			case 3:
				return "storage error";
			case 4:
				return "chain unvalidated";
			default:
				return "unknown";
		}
	}

	/** The names of the reason bits set in Reason, comma-separated ("none" when no bit is set). */
	public String getValidityReasonString(int Reason)
	{
		// Index i names the bit 1 << i, so the order must follow the reason bit values: index 5,
		// "unknown CA", is bit 32.
		final String[] names = new String[]{"bad data", "revoked", "not yet valid", "expired", "invalid signature", "unknown CA", "CA unauthorized", "CRL not verified", "OCSP not verified", "identity mismatch", "no key usage", "blocked"};
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.length; i++)
		{
			// For Reason 10 (bits 2 and 8), this picks indexes 1 and 3, giving "revoked, expired".
			if ((Reason & (1 << i)) != 0)
			{
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(names[i]);
			}
		}
		// Only the lowest 12 bits are looked at, so a Reason of 4096 alone also yields "none".
		return sb.length() == 0 ? "none" : sb.toString();
	}
}

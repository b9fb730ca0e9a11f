/*
 * Describes a certificate search as a set of criteria bits plus options, and isMatching tests one
 * certificate against it. Each criterion bit that is set is checked in turn. With option bit 2, a
 * single mismatch ends the test with false; otherwise the result is whether any criterion matched.
 */
package ObnoRix.Base;

import java.util.Arrays;

import org.freepascal.rtl.TObject;

/**
 * What TElCustomCertStorage.findFirst/findNext look for. Criteria is a set of: 1 issuer, 2 subject,
 * 0x80 subject key identifier, 0x400 serial number, 0x1000 certificate hash (of
 * CertificateHashAlgorithm). Options: 1 names must be equal (else the certificate's name must
 * hold the given attributes), 2 every criterion must match (else one is enough).
 */
public class TElCertificateLookup extends TSBBaseObject
{
	protected int FCriteria;
	protected short FOptions;
	protected TElRelativeDistinguishedName FIssuerRDN = new TElRelativeDistinguishedName();
	protected TElRelativeDistinguishedName FSubjectRDN = new TElRelativeDistinguishedName();
	protected byte[] FSerialNumber = new byte[0];
	protected byte[] FSubjectKeyIdentifier = new byte[0];
	protected byte[] FCertificateHash = new byte[0];
	/**
	 * Criterion 0x1000 hashes with this algorithm unless setCertificateHashAlgorithm has changed
	 * it.
	 */
	protected int FCertificateHashAlgorithm = 28929;
	/** The index after which findNext goes on. */
	protected int FLastIndex = -1;

	public TElCertificateLookup(TObject AOwner)
	{
		super();
	}

	public int getCriteria() { return FCriteria; }
	public void setCriteria(int Value) { FCriteria = Value; }
	public short getOptions() { return FOptions; }
	public void setOptions(short Value) { FOptions = Value; }
	public TElRelativeDistinguishedName getIssuerRDN() { return FIssuerRDN; }
	public TElRelativeDistinguishedName getSubjectRDN() { return FSubjectRDN; }
	public byte[] getSerialNumber() { return FSerialNumber; }
	public void setSerialNumber(byte[] Value) { FSerialNumber = SBUtils.cloneArray(Value); }
	public byte[] getSubjectKeyIdentifier() { return FSubjectKeyIdentifier; }
	public void setSubjectKeyIdentifier(byte[] Value) { FSubjectKeyIdentifier = SBUtils.cloneArray(Value); }
	public void setCertificateHash(byte[] Value) { FCertificateHash = SBUtils.cloneArray(Value); }
	public void setCertificateHashAlgorithm(int Value) { FCertificateHashAlgorithm = Value; }

	private boolean names(TElRelativeDistinguishedName Cert, TElRelativeDistinguishedName Wanted)
	{
		// With option bit 1 the two names must compare equal through SBRDN.compareRDN. Otherwise
		// the certificate's name only has to contain the wanted attributes.
		return (FOptions & 1) != 0 ? SBRDN.compareRDN(Cert, Wanted) : Cert.contains(Wanted, true);
	}

	/** True when Certificate matches the criteria. */
	boolean isMatching(TElX509Certificate Certificate)
	{
		boolean all = (FOptions & 2) != 0;
		// With no criteria bits set, nothing matches and the result is false, whatever the options
		// are.
		boolean any = false;
		for (int bit = 0; bit < 32; bit++)
		{
			if ((FCriteria & (1 << bit)) == 0)
				continue;
			boolean m;
			TElCertificateExtensions e = Certificate.getExtensions();
			// A set bit other than the five handled here counts as a mismatch, and with option bit
			// 2 that fails the whole test.
			switch (1 << bit)
			{
				case 1: m = names(Certificate.getIssuerRDN(), FIssuerRDN); break;
				case 2: m = names(Certificate.getSubjectRDN(), FSubjectRDN); break;
				// This criterion can match only when the certificate has a subject key identifier,
				// that is, when Included bit 1 is set.
				case 0x80: m = (e.getIncluded() & 2) != 0
					&& Arrays.equals(e.getSubjectKeyIdentifier().getKeyIdentifier(), FSubjectKeyIdentifier); break;
				// Both serial numbers pass through the same SBOCSPCommon.readAsnInteger step
				// before the bytes are compared.
				case 0x400: m = Arrays.equals(SBOCSPCommon.readAsnInteger(Certificate.getSerialNumber()),
					SBOCSPCommon.readAsnInteger(FSerialNumber)); break;
				case 0x1000:
				{
					byte[] b = Certificate.getCertificateBinary();
					try
					{
						// The whole certificate binary is hashed. If hashing raises EObnoRixError,
						// the criterion counts as unmatched instead of ending the search.
						m = Arrays.equals(TElPublicKeyMaterial.hash(FCertificateHashAlgorithm, b, 0, b.length), FCertificateHash);
					}
					catch (EObnoRixError ex)
					{
						m = false;
					}
					break;
				}
				default: m = false;
			}
			if (all && !m)
				return false;
			// For example, criteria 3 with options 0 matches a certificate whose issuer matches
			// but whose subject does not. With options 2 the same certificate fails.
			any |= m;
		}
		return any;
	}
}

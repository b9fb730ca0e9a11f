package ObnoRix.Office;

/**
 * Where an OpenXML signature carries the signing certificate: not at all, in the signature's
 * KeyInfo, or in a certificate part of the package.
 */
public enum TSBOfficeOpenXMLEmbedCertificate
{
	ecNone,
	ecInSignature,
	ecInCertificatePart;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}

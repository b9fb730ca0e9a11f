package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElX509Certificate;

import java.util.IdentityHashMap;

/**
 * The EncapsulatedX509Certificate elements of a XAdES property, with the certificates they hold
 * (read on first use, freed with the list).
 */
public class TElXMLEncapsulatedX509Certificates extends TElXMLEncapsulatedPKIDataList
{
	protected IdentityHashMap<TElXMLEncapsulatedPKIData, TElX509Certificate> FCertificates =
		new IdentityHashMap<TElXMLEncapsulatedPKIData, TElX509Certificate>();

	@Override
	public void clear()
	{
		for (TElX509Certificate Cert : FCertificates.values())
			Cert.Free();
		FCertificates.clear();
		super.clear();
	}

	/**
	 * Adds an EncapsulatedX509Certificate holding the DER of Cert; returns its index.
	 */
	public final int addCertificate(TElX509Certificate Cert, short AVersion)
	{
		TElXMLEncapsulatedPKIData Data = new TElXMLEncapsulatedPKIData(AVersion, "EncapsulatedX509Certificate");
		Data.FData = java.util.Arrays.copyOf(Cert.getCertificateBinary(), Cert.getCertificateSize());
		return add(Data);
	}

	public final TElX509Certificate getCertificate(int Index)
	{
		TElXMLEncapsulatedPKIData Data = getPKIData(Index);
		TElX509Certificate Cert = FCertificates.get(Data);
		if (Cert == null)
		{
			Cert = new TElX509Certificate();
			Cert.loadFromBuffer(Data.getData());
			FCertificates.put(Data, Cert);
		}
		return Cert;
	}
}

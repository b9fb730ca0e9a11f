/*
 * Holds EncapsulatedCRLValue items and a cache of the CRLs parsed from them. addCRL copies a CRL's
 * encoding into a new item. getCRL parses an item's bytes the first time it is asked for and keeps
 * the result, so later calls return the same object, which clear frees.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCertificateRevocationList;
import ObnoRix.XML.EElXMLAdESError;

import java.util.IdentityHashMap;

/**
 * The EncapsulatedCRLValue elements of a XAdES CRLValues element, with the CRLs they hold (read
 * on first use, freed with the list).
 */
public class TElXMLEncapsulatedCRLValues extends TElXMLEncapsulatedPKIDataList
{
	/**
	 * Keyed by item identity, so two items with equal bytes each get their own parsed CRL.
	 */
	protected IdentityHashMap<TElXMLEncapsulatedPKIData, TElCertificateRevocationList> FCRLs =
		new IdentityHashMap<TElXMLEncapsulatedPKIData, TElCertificateRevocationList>();

	@Override
	public void clear()
	{
		for (TElCertificateRevocationList CRL : FCRLs.values())
			CRL.Free();
		FCRLs.clear();
		super.clear();
	}

	public final int addCRL(TElCertificateRevocationList CRL, short AVersion)
	{
		TElXMLEncapsulatedPKIData Data = new TElXMLEncapsulatedPKIData(AVersion, "EncapsulatedCRLValue");
		// Only the first getCRLSize bytes of the binary are kept, so a longer buffer is cut to
		// that size.
		Data.FData = java.util.Arrays.copyOf(CRL.getCRLBinary(), CRL.getCRLSize());
		return add(Data);
	}

	public final TElCertificateRevocationList getCRL(int Index)
	{
		TElXMLEncapsulatedPKIData Data = getPKIData(Index);
		TElCertificateRevocationList CRL = FCRLs.get(Data);
		if (CRL == null)
		{
			CRL = new TElCertificateRevocationList();
			// A non-zero result means the bytes did not parse. The half-built CRL is freed and
			// nothing is cached, so the next call tries again.
			if (CRL.loadFromBuffer(Data.getData()) != 0)
			{
				CRL.Free();
				throw new EElXMLAdESError(725009, "Invalid CRL value.");
			}
			FCRLs.put(Data, CRL);
		}
		return CRL;
	}
}

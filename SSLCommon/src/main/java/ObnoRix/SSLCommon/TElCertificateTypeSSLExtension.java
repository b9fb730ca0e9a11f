package ObnoRix.SSLCommon;

import java.util.ArrayList;

/**
 * A certificate type extension: cert_type (type 9, RFC 6091), client_certificate_type (19) or
 * server_certificate_type (20, RFC 7250). The client lists the types it supports (a 1-byte length,
 * then one byte per type); the server answers with the one type it chose. The type bytes are the
 * ordinals of TElSSLCertificateType (X.509 0, OpenPGP 1, raw public key 2).
 */
public class TElCertificateTypeSSLExtension extends TElCustomSSLExtension
{
	protected ArrayList<TElSSLCertificateType> FCertTypes = new ArrayList<TElSSLCertificateType>();

	public TElCertificateTypeSSLExtension(int ExtensionType)
	{
		super(ExtensionType);
	}

	public int getCertTypesCount()
	{
		return FCertTypes.size();
	}

	public TElSSLCertificateType getCertType(int Index)
	{
		return FCertTypes.get(Index);
	}

	/** The type the peer chose (the first listed); X.509 when none is listed. */
	public TElSSLCertificateType getCertType()
	{
		return FCertTypes.isEmpty() ? TElSSLCertificateType.ctX509 : FCertTypes.get(0);
	}

	/** Sets the type at Index; Index = the count adds it at the end. */
	public void setCertType(int Index, TElSSLCertificateType Value)
	{
		if (Index == FCertTypes.size())
			FCertTypes.add(Value);
		else
			FCertTypes.set(Index, Value);
	}

	public void addCertType(TElSSLCertificateType Value)
	{
		if (!FCertTypes.contains(Value))
			FCertTypes.add(Value);
	}

	public void delCertType(TElSSLCertificateType Value)
	{
		FCertTypes.remove(Value);
	}

	public boolean checkCertType(TElSSLCertificateType Value)
	{
		return FCertTypes.contains(Value);
	}

	public void clearCertTypes()
	{
		FCertTypes.clear();
	}

	@Override
	public byte[] getExtensionData()
	{
		if (FServer)
			return new byte[] { (byte) getCertType().fpcOrdinal() };
		byte[] res = new byte[FCertTypes.size() + 1];
		res[0] = (byte) FCertTypes.size();
		for (int i = 0; i < FCertTypes.size(); i++)
			res[i + 1] = (byte) FCertTypes.get(i).fpcOrdinal();
		return res;
	}

	/** Types that TElSSLCertificateType doesn't know are left out. */
	@Override
	public void setExtensionData(byte[] Value)
	{
		FCertTypes.clear();
		if (Value == null || Value.length == 0)
			return;
		int start = FServer ? 0 : 1;
		int end = FServer ? 1 : Math.min(Value.length, (Value[0] & 0xFF) + 1);
		for (int i = start; i < end; i++)
			if ((Value[i] & 0xFF) < TElSSLCertificateType.values().length)
				addCertType(TElSSLCertificateType.fpcValueOf(Value[i] & 0xFF));
	}

	@Override
	public void clear()
	{
		super.clear();
		FCertTypes.clear();
	}
}

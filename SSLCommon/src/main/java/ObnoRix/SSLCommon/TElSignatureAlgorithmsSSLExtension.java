package ObnoRix.SSLCommon;

/**
 * The signature_algorithms extension (type 13, RFC 5246 section 7.4.1.4.1): pairs of a hash (1 md5,
 * 2 sha1, 3 sha224, 4 sha256, 5 sha384, 6 sha512) and a signature algorithm (1 rsa, 2 dsa, 3 ecdsa),
 * sent as a 2-byte length and two bytes a pair. The same list comes in a TLS 1.2 CertificateRequest.
 */
public class TElSignatureAlgorithmsSSLExtension extends TElCustomSSLExtension
{
	protected int[] FHashAlgorithms = new int[0];
	protected int[] FSigAlgorithms = new int[0];

	public TElSignatureAlgorithmsSSLExtension()
	{
		super(13);
	}

	public int getCount()
	{
		return FHashAlgorithms.length;
	}

	/** Sets the number of pairs, keeping the first ones; new pairs are 0/0 until set. */
	public void setCount(int Value)
	{
		FHashAlgorithms = java.util.Arrays.copyOf(FHashAlgorithms, Value);
		FSigAlgorithms = java.util.Arrays.copyOf(FSigAlgorithms, Value);
	}

	public int getHashAlgorithm(int Index)
	{
		return FHashAlgorithms[Index];
	}

	public int getSigAlgorithm(int Index)
	{
		return FSigAlgorithms[Index];
	}

	public void setHashAlgorithm(int Index, int Value)
	{
		FHashAlgorithms[Index] = Value;
	}

	public void setSigAlgorithm(int Index, int Value)
	{
		FSigAlgorithms[Index] = Value;
	}

	/** Lists every pair the components sign and verify: SHA-512 down to SHA-1, each with RSA, DSA and ECDSA. */
	public void enableAllSupported()
	{
		setCount(0);
		for (int h = 6; h >= 2; h--)
			for (int s = 1; s <= 3; s++)
			{
				setCount(getCount() + 1);
				setHashAlgorithm(getCount() - 1, h);
				setSigAlgorithm(getCount() - 1, s);
			}
	}

	@Override
	public byte[] getExtensionData()
	{
		byte[] res = new byte[2 + 2 * getCount()];
		writeWord(res, 0, 2 * getCount());
		for (int i = 0; i < getCount(); i++)
		{
			res[2 + 2 * i] = (byte) FHashAlgorithms[i];
			res[3 + 2 * i] = (byte) FSigAlgorithms[i];
		}
		return res;
	}

	@Override
	public void setExtensionData(byte[] Value)
	{
		setCount(0);
		int len = readWord(Value, 0);
		for (int p = 2; len >= 0 && p + 2 <= Math.min(Value.length, len + 2); p += 2)
		{
			setCount(getCount() + 1);
			setHashAlgorithm(getCount() - 1, Value[p] & 0xFF);
			setSigAlgorithm(getCount() - 1, Value[p + 1] & 0xFF);
		}
	}

	@Override
	public void clear()
	{
		super.clear();
		setCount(0);
	}
}

package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The pad-derivation state of UMAC (RFC 4418, 4.2; SBUMAC.pdf_Init and pdf_gen_XOR): the
 * expanded AES key of the pad, and the last nonce with the AES block made from it.
 */
public class TPDFContext extends FpcBaseRecordType
{
	public int[] PRF_Key = new int[11 << 2];
	public byte[] Nonce = new byte[16];
	public byte[] Cache = new byte[16];

	@Override
	public void fpcDeepCopy(FpcBaseRecordType dest)
	{
		TPDFContext D = (TPDFContext)dest;
		D.PRF_Key = PRF_Key.clone();
		D.Nonce = Nonce.clone();
		D.Cache = Cache.clone();
	}
}

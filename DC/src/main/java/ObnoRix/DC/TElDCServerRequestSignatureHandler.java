package ObnoRix.DC;

import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;

/**
 * The base of the signing side's checks of a request signature: each kind of signature has its
 * handler, known by its name.
 */
public abstract class TElDCServerRequestSignatureHandler extends TSBBaseObject
{
	public TElDCServerRequestSignatureHandler()
	{
		super();
	}

	/**
	 * Checks Signature over Hash (made with HashAlgorithm); raises EElDCServerError when it doesn't
	 * check out.
	 */
	public abstract void validateSignature(byte[] Signature, byte[] Hash, int HashAlgorithm, TElStringList SigParams);

	public abstract String getName();
}

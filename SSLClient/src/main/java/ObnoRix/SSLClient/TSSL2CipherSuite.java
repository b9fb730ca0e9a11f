/*
 * Holds one SSL 2 cipher suite: its index, three identifying bytes, encryption algorithm, export
 * flag and hash size. fpcDeepCopy copies all seven fields into another instance.
 */
package ObnoRix.SSLClient;

import ObnoRix.SSLCommon.TSBEncryptAlgorithm;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TSSL2CipherSuite extends FpcBaseRecordType
{
	public short Index;
	public byte First;
	public byte Second;
	public byte Third;
	public TSBEncryptAlgorithm EncryptAlgorithm = TSBEncryptAlgorithm.eaNULL;
	public boolean Exportable;
	public byte HashSize;
	
	public final void fpcDeepCopy(FpcBaseRecordType result)
	{
		TSSL2CipherSuite res;
		// The cast throws ClassCastException unless the target is also a TSSL2CipherSuite.
		res = (TSSL2CipherSuite)result;
		res.Index = this.Index;
		res.First = this.First;
		res.Second = this.Second;
		res.Third = this.Third;
		res.EncryptAlgorithm = this.EncryptAlgorithm;
		res.Exportable = this.Exportable;
		res.HashSize = this.HashSize;
	}
}

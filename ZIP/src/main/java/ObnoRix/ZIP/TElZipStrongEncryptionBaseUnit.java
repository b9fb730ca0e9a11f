/*
 * Provides shared helpers for ZIP strong encryption units: deriving a key of a requested bit
 * length by hashing the derivation data and then hashing two padded copies of that digest, picking
 * a symmetric cipher for a numeric algorithm identifier, and resolving a passphrase. Both crypto
 * helpers build their hash function or factory on the inherited crypto provider manager and free
 * it in a finally block. The stored password takes precedence over the password-needed event and
 * is released in Destroy before the parent teardown.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElZipStrongEncryptionBaseUnit extends TElZipProcessingUnit {

	/**
	 * When non-empty, doPasswordNeeded answers with this value and does not call the event.
	 */
	protected String FPassword;
	protected TSBZipPasswordNeededEvent FOnPasswordNeeded = new TSBZipPasswordNeededEvent();

	protected final byte[] deriveKey(byte[] DerivationData, int KeySize) {

		byte[] result = new byte[0];

		byte[] Hash = new byte[0];
		byte[] Hash2 = new byte[0];
		byte[] Buf = new byte[0];
		TElHashFunction HashFunction = null;
		int index = 0;
		
		// KeySize is in bits and must be a multiple of 8 no greater than 320, so the result holds
		// at most 40 bytes; a KeySize of 0 passes the check and yields an empty array.
		int keyBits = KeySize;
		if (keyBits
				> 320 || (keyBits & 7)
				!= 0)
				throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PARAMS, "Invalid key size");
		HashFunction = new TElHashFunction(28929, (TElCPParameters) null,
				super.FCryptoProviderManager,
				(TElCustomCryptoProvider) null);
		try {
			HashFunction.update(DerivationData);
			Hash = HashFunction.finish();
			byte[][] s = new byte[1][];
			system.fpc_initialize_array_dynarr(s, 0);
			s[0] = Buf;
			SBUtils.setLength(s, 128);
			Buf = s[0];
			// Two 64-byte pads (0x36 and 0x5C), each XORed with the hash
			{
				// index starts at -1 so that the pre-increment loop fills positions 0 through 63
				// of each half.
				index = 0;
				index--;
				do {
					index++;
					Buf[index] = 54;
					Buf[index + 64] = (byte) 92;
				} while (index < 63);
			}
			{
				index = 0;
				// Skipped when the digest is empty; otherwise each digest byte is XORed into the
				// same offset of both halves, and pad bytes beyond the digest length stay
				// unchanged.
				if (((Hash != null) ? Hash.length : 0) - 1 >= index) {
					index--;
					do {
						index++;
						{
							byte[] b1 = Buf;
							b1[index] = (byte) (((b1[index] & 0xff) ^ (Hash[index] & 0xff)) & 0xff);
							b1[index + 64] = (byte) (((b1[index + 64] & 0xff) ^ (Hash[index] & 0xff))
									& 0xff);
						}
					} while (((Hash != null) ? Hash.length : 0) - 1 > index);
				}
			}
			// reset is needed before each new digest because the same hash object has already been
			// finished.
			HashFunction.reset();
			HashFunction.update(Buf, 0, 64);
			Hash = HashFunction.finish();
			HashFunction.reset();
			HashFunction.update(Buf, 64, 64);
			Hash2 = HashFunction.finish();
			// Buf is resized to hold both digests back to back: with an n-byte digest, bytes 0 to
			// n-1 come from the first half's hash and bytes n to 2n-1 from the second half's.
			index = (Hash != null) ? Hash.length : 0;
			{
				byte[][] s1 = new byte[1][];
				system.fpc_initialize_array_dynarr(s1, 0);
				s1[0] = Buf;
				SBUtils.setLength(s1, index << 1);
				Buf = s1[0];
			}
			{
				byte[][] s2 = new byte[1][];
				system.fpc_initialize_array_dynarr(s2, 0);
				s2[0] = result;
				SBUtils.setLength(s2, (KeySize >>> 3));
				result = s2[0];
			}
			SBUtils.sbMove(Hash, 0, Buf, 0, index);
			SBUtils.sbMove(Hash2, 0, Buf, index, index);
			// The key is the leading KeySize/8 bytes of that concatenation; for example, KeySize
			// 192 takes 24 bytes, drawn from the first digest before any from the second.
			SBUtils.sbMove(Buf, 0, result, 0, (result != null) ? result.length : 0);
		} finally {
			{
				// Cleanup runs in finally, so the hash function and all buffers are released even
				// when a hash step throws.
				Object[] s3 = new Object[1];
				s3[0] = HashFunction;
				SBUtils.freeAndNil(s3);
				HashFunction = (TElHashFunction) (s3[0]);
			}
			{
				byte[][] s4 = new byte[1][];
				system.fpc_initialize_array_dynarr(s4, 0);
				s4[0] = Hash;
				SBUtils.releaseArray(s4, true);
				Hash = s4[0];
			}
			{
				byte[][] s5 = new byte[1][];
				system.fpc_initialize_array_dynarr(s5, 0);
				s5[0] = Hash2;
				SBUtils.releaseArray(s5, true);
				Hash2 = s5[0];
			}
			{
				byte[][] s6 = new byte[1][];
				system.fpc_initialize_array_dynarr(s6, 0);
				s6[0] = Buf;
				SBUtils.releaseArray(s6, true);
				Buf = s6[0];
			}
		}
		return result;
	}
	
	/**
	 * Unrecognized identifiers return null, so callers must check the result; 0x6602 and 0x6702
	 * select the same factory entry and mode.
	 */
	protected final TElSymmetricCrypto zipCipherInstance(int Algorithm) {
		TElSymmetricCrypto result = null;
		TElSymmetricCryptoFactory Factory = null;
		Factory = new TElSymmetricCryptoFactory();
		Factory.setCryptoProviderManager(super.FCryptoProviderManager);
		try {
			switch (Algorithm) {
				case 0x6601:
					result = Factory.createInstance(28674,
							TSBSymmetricCryptoMode.cmCBC);
					break;
				case 0x6602:
					result = Factory.createInstance(28676,
							TSBSymmetricCryptoMode.cmDefault);
					break;
				case 0x6603:
					result = Factory.createInstance(28675,
							TSBSymmetricCryptoMode.cmCBC);
					break;
				case 0x660E:
					result = Factory.createInstance(28677,
							TSBSymmetricCryptoMode.cmCBC);
					break;
				case 0x660F:
					result = Factory.createInstance(28678,
							TSBSymmetricCryptoMode.cmCBC);
					break;
				case 0x6610:
					result = Factory.createInstance(28679,
							TSBSymmetricCryptoMode.cmCBC);
					break;
				case 0x6702:
					result = Factory.createInstance(28676,
							TSBSymmetricCryptoMode.cmDefault);
					break;
				case 0x6720:
					result = Factory.createInstance(28688,
							TSBSymmetricCryptoMode.cmCBC);
					break;
				case 0x6721:
					result = Factory.createInstance(28689,
							TSBSymmetricCryptoMode.cmCBC);
					break;
				case 0x6801:
					result = Factory.createInstance(28673,
							TSBSymmetricCryptoMode.cmDefault);
					break;
				default:
					result = null;
					break;
			}
		} finally {
			{
				// The factory is freed here while the cipher it created is returned to the caller.
				Object[] s = new Object[1];
				s[0] = Factory;
				SBUtils.freeAndNil(s);
				Factory = (TElSymmetricCryptoFactory) (s[0]);
			}
		}
		return result;
	}
	
	protected final void doPasswordNeeded(TObject Param, TSBString Passphrase,
			TSBBoolean Cancel) {
		// A password counts as set only when it is non-null and has at least one character.
		if (((FPassword == null) ? 0 : FPassword.length()) <= 0) {
			if (FOnPasswordNeeded.method.code == null) {
				// With no handler assigned, an empty passphrase and Cancel set to true are written
				// into the caller's holders.
				TSBString.assign("").fpcDeepCopy(Passphrase);
				TSBBoolean.assign(true).fpcDeepCopy(Cancel);
			} else {
				FOnPasswordNeeded.invoke(this, Param, Passphrase, Cancel);
			}
		} else {
			// A stored password is written into Passphrase, and Cancel is also set to true,
			// without consulting the handler.
			TSBString.assign(FPassword).fpcDeepCopy(Passphrase);
			TSBBoolean.assign(true).fpcDeepCopy(Cancel);
		}
	}
	
	@Override
	public void Destroy() {
		{
			// The password string is released before the inherited teardown runs.
			String[] s = new String[1];
			system.fpc_initialize_array_unicodestring(s, 0);
			s[0] = FPassword;
			SBUtils.releaseString(s);
			FPassword = s[0];
		}
		super.Destroy();
	}
	
	public TSBZipPasswordNeededEvent getOnPasswordNeeded() {
		// Returns a new event object filled from the stored one rather than the field itself.
		TSBZipPasswordNeededEvent result = new TSBZipPasswordNeededEvent();
		((FpcBaseProcVarType) FOnPasswordNeeded).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnPasswordNeeded(TSBZipPasswordNeededEvent value) {
		((FpcBaseProcVarType) value).fpcDeepCopy(FOnPasswordNeeded);
	}

}

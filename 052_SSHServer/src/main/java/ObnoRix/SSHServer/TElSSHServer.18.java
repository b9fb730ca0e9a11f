/*
 * Builds and sends SSH2 transport messages and computes the host-based user-authentication hash,
 * all through the inherited FOutBuffer and ssh2SendOnTransportLayer. Each send method writes a
 * one-byte message type at FOutBuffer index 5 and packs its payload from index 6 onward. It then
 * passes the payload length plus one for the type byte. ssh2SetEncryptionKeys replaces the
 * outgoing key material and cipher objects; for some algorithms it keeps the IV and a reset
 * counter in this class's fields instead. Temporary arrays go to SBUtils.releaseArray once their
 * bytes have been copied.
 */
package ObnoRix.SSHServer;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHClass;

public class TElSSHServer extends TElSSHClass 
{
	/**
	 * IV and two-int counter for the algorithms listed in ssh2SetEncryptionKeys; that method
	 * clones the IV into here, zeroes both counter halves and clears FServerCounterSet on every
	 * rekey.
	 */
	protected byte[] FServerIV;
	protected int FServerCounterLow;
	protected int FServerCounterHigh;
	protected boolean FServerCounterSet;

	/**
	 * Returns the digest of a 4-byte SessionID length, the SessionID itself, and then one
	 * concatenated block built from the fields below.
	 */
	protected final byte[] ssh2CalculateUserauthHostHash(byte[] Service)
	{
		byte[] result = new byte[0];
		byte[] Tmp;
		byte[] UN;
		byte[] CHN;
		byte[] CUN;
		byte[][] TmpArray;
		TElHashFunction HashFunc;
		int i = 0;
		Tmp = new byte[0];
		UN = new byte[0];
		CHN = new byte[0];
		CUN = new byte[0];
		TmpArray = new byte[0][];
		HashFunc = null;
		try 
		{
			// The hash object is freed in the finally block, so it is released even if an encoding
			// or update step throws.
			HashFunc = new TElHashFunction(28929, null, FCryptoProviderManager, null);
			// A null SessionID is hashed as length 0 with no bytes after it.
			Tmp = SBUtils.getBytes32(FSSH2Params.SessionID == null ? 0 : FSSH2Params.SessionID.length); 
			UN = encodeString(FUserName);
			CUN = encodeString(FClientUserName);
			// The client host name uses the default string encoding, while both user names go
			// through encodeString.
			CHN = SBStrUtils.strToDefEncoding(FClientHostName);
			HashFunc.update(Tmp, 0, 4);
			HashFunc.update(FSSH2Params.SessionID, 0, FSSH2Params.SessionID == null ? 0 : FSSH2Params.SessionID.length);
			{byte[][] b = new byte[1][]; b[0] = Tmp; SBUtils.releaseArray(b); Tmp = b[0];}
			{byte[][][] b = new byte[1][][]; b[0] = TmpArray; SBUtils.setLength(b, 8); TmpArray = b[0];}
			// The order of these eight entries is the order of bytes fed to the hash. Changing it
			// changes the result.
			TmpArray[0] = SBUtils.getByteArrayFromByte((byte)50);
			TmpArray[1] = SBSSHUtils.writeString(UN, false);
			TmpArray[2] = SBSSHUtils.writeString(Service, false);
			TmpArray[3] = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED), false);
			// The algorithm name and key blob are appended as stored, without writeString, so any
			// length prefix they need must already be in them.
			TmpArray[4] = FSSH2UserauthAlgName;
			TmpArray[5] = FSSH2UserauthKeyBlob;
			TmpArray[6] = SBSSHUtils.writeString(CHN, false);
			TmpArray[7] = SBSSHUtils.writeString(CUN, false);
			Tmp = SBUtils.sbConcatMultipleArrays(TmpArray);
			for (i = 0; i <= 7; i++)
			{
				{byte[][] b = new byte[1][]; b[0] = TmpArray[i]; SBUtils.releaseArray(b); TmpArray[i] = b[0];}
			}
			{byte[][] b = new byte[1][]; b[0] = UN; SBUtils.releaseArray(b); UN = b[0];}
			{byte[][] b = new byte[1][]; b[0] = CHN; SBUtils.releaseArray(b); CHN = b[0];}
			{byte[][] b = new byte[1][]; b[0] = CUN; SBUtils.releaseArray(b); CUN = b[0];}
			// The concatenated block is hashed only after the per-entry buffers are released; Tmp
			// now holds the concatenation, not the earlier length prefix.
			HashFunc.update(Tmp, 0, Tmp == null ? 0 : Tmp.length);
			{byte[][] b = new byte[1][]; b[0] = Tmp; SBUtils.releaseArray(b); Tmp = b[0];}
			result = HashFunc.finish();
		}
		finally
		{
			Object[] os = new Object[1];
			os[0] = HashFunc;
			SBUtils.freeAndNil(os);
			HashFunc = (TElHashFunction) os[0];
		}
		return result;
	}

	protected final void ssh2SendDisconnect(int ReasonCode, byte[] Desc)
	{
		byte[] Tmp;
		byte[] Tmp1;
		byte[] Tmp2;
		byte[] Tmp3;
		int ToSend;
		Tmp = new byte[0];
		Tmp1 = new byte[0];
		Tmp2 = new byte[0];
		Tmp3 = new byte[0];
		ToSend = 0;
		// Payload is a 4-byte reason code, then Desc as a string, then an empty string. An empty
		// string still costs its 4-byte length prefix.
		FOutBuffer[5] = 1;
		Tmp1 = SBUtils.getBytes32(ReasonCode);
		Tmp2 = SBSSHUtils.writeString(Desc, false);
		Tmp3 = SBSSHUtils.writeString(SBUtils.emptyArray(), false);
		Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2, Tmp3);
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.releaseArray(b); Tmp1 = b[0];}
		{byte[][] b = new byte[1][]; b[0] = Tmp2; SBUtils.releaseArray(b); Tmp2 = b[0];}
		{byte[][] b = new byte[1][]; b[0] = Tmp3; SBUtils.releaseArray(b); Tmp3 = b[0];}
		ToSend = (Tmp == null) ? 0 : Tmp.length;
		SBUtils.sbMove(Tmp, 0, FOutBuffer, 6, ToSend);
		{byte[][] b = new byte[1][]; b[0] = Tmp; SBUtils.releaseArray(b); Tmp = b[0];}
		// The +1 covers the type byte at index 5. For example, a 10-byte Desc gives 4 + 14 + 4 =
		// 22 payload bytes, so 23 is passed.
		ssh2SendOnTransportLayer(ToSend + 1);
	}

	protected final void ssh2SendClientServiceAccept(byte[] Service)
	{
		byte[] Tmp;
		int ToSend;
		Tmp = new byte[0];
		ToSend = 0;
		// The payload is just Service written as a string.
		FOutBuffer[5] = 6;
		Tmp = SBSSHUtils.writeString(Service, false);
		ToSend = (Tmp == null) ? 0 : Tmp.length;
		SBUtils.sbMove(Tmp, 0, FOutBuffer, 6, ToSend);
		{byte[][] b = new byte[1][]; b[0] = Tmp; SBUtils.releaseArray(b); Tmp = b[0];}
		ssh2SendOnTransportLayer(ToSend + 1);
	}

	protected final void ssh2SendKexDHReply(byte[] key, byte[] sign, int value)
	{
		byte[] Tmp1;
		byte[] Tmp2;
		int P;
		int Sz;
		Tmp1 = new byte[0];
		Tmp2 = new byte[0];
		P = 0;
		Sz = 0;
		// P tracks the next free index in FOutBuffer, starting at the type byte; only the low 8
		// bits of value are written.
		P = 5;
		FOutBuffer[P] = (byte)(value & 0xff);
		P++;
		Tmp1 = SBSSHUtils.writeString(key, false);
		SBUtils.sbMove(Tmp1, 0, FOutBuffer, P, Tmp1 == null ? 0 : Tmp1.length);
		P += Tmp1 == null ? 0 : Tmp1.length;
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.releaseArray(b); Tmp1 = b[0];}
		// Allocates four bytes per element of FDHParams.E, e.g. 64 elements give 256 bytes.
		// writeSSH2MPInt then encodes Tmp1 as lIntToPointer left it.
		Sz = (FDHParams.E.Length * 4);
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.setLength(b, Sz); Tmp1 = b[0];}
		{byte[][] b = new byte[1][]; b[0] = Tmp1; int[] s = new int[1]; s[0] = Sz; SBUtils.lIntToPointer(FDHParams.E, b, s); Tmp1 = b[0]; Sz = s[0];}
		Tmp2 = SBSSHUtils.writeSSH2MPInt(Tmp1, Tmp1 == null ? 0 : Tmp1.length);
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.releaseArray(b); Tmp1 = b[0];}
		Sz = Tmp2 == null ? 0 : Tmp2.length;
		SBUtils.sbMove(Tmp2, 0, FOutBuffer, P, Sz);
		P += Sz;
		{byte[][] b = new byte[1][]; b[0] = Tmp2; SBUtils.releaseArray(b); Tmp2 = b[0];}
		Tmp1 = SBSSHUtils.writeString(sign, false);
		SBUtils.sbMove(Tmp1, 0, FOutBuffer, P, Tmp1 == null ? 0 : Tmp1.length);
		// Sz counts the bytes after the type byte. P already covers the key string and the
		// integer, so only the signature string's length is added before subtracting 6.
		Sz = P + (Tmp1 == null ? 0 : Tmp1.length) - 6;
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.releaseArray(b); Tmp1 = b[0];}
		// For example, a 104-byte key string, a 260-byte integer and a 70-byte signature string
		// give Sz = 434, and 435 is sent.
		ssh2SendOnTransportLayer(Sz + 1);
	}

	protected final void ssh2SendKexECDHReply(byte[] key, byte[] sign, int value)
	{
		byte[] Tmp1;
		int P;
		int Sz;
		Tmp1 = new byte[0];
		P = 0;
		Sz = 0;
		P = 5;
		FOutBuffer[P] = (byte)(value & 0xff);
		P++;
		Tmp1 = SBSSHUtils.writeString(key, false);
		SBUtils.sbMove(Tmp1, 0, FOutBuffer, P, Tmp1 == null ? 0 : Tmp1.length);
		P += Tmp1 == null ? 0 : Tmp1.length;
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.releaseArray(b); Tmp1 = b[0];}
		// Same layout as the DH reply, except the middle field is FECDHParams.Q written as a
		// string instead of an integer.
		Tmp1 = SBSSHUtils.writeString(FECDHParams.Q, false);
		SBUtils.sbMove(Tmp1, 0, FOutBuffer, P, Tmp1 == null ? 0 : Tmp1.length);
		P += Tmp1 == null ? 0 : Tmp1.length;
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.releaseArray(b); Tmp1 = b[0];}
		Tmp1 = SBSSHUtils.writeString(sign, false);
		SBUtils.sbMove(Tmp1, 0, FOutBuffer, P, Tmp1 == null ? 0 : Tmp1.length);
		Sz = P + (Tmp1 == null ? 0 : Tmp1.length) - 6;
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.releaseArray(b); Tmp1 = b[0];}
		ssh2SendOnTransportLayer(Sz + 1);
	}

	protected final void ssh2SendKexC25519Reply(byte[] key, byte[] sign, int value)
	{
		byte[] Tmp1;
		int P;
		int Sz;
		Tmp1 = new byte[0];
		P = 0;
		Sz = 0;
		P = 5;
		FOutBuffer[P] = (byte)(value & 0xff);
		P++;
		Tmp1 = SBSSHUtils.writeString(key, false);
		SBUtils.sbMove(Tmp1, 0, FOutBuffer, P, Tmp1 == null ? 0 : Tmp1.length);
		P += Tmp1 == null ? 0 : Tmp1.length;
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.releaseArray(b); Tmp1 = b[0];}
		// The middle field is FC25519Params.PublicKey, written as a string.
		Tmp1 = SBSSHUtils.writeString(FC25519Params.PublicKey, false);
		SBUtils.sbMove(Tmp1, 0, FOutBuffer, P, Tmp1 == null ? 0 : Tmp1.length);
		P += Tmp1 == null ? 0 : Tmp1.length;
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.releaseArray(b); Tmp1 = b[0];}
		Tmp1 = SBSSHUtils.writeString(sign, false);
		SBUtils.sbMove(Tmp1, 0, FOutBuffer, P, Tmp1 == null ? 0 : Tmp1.length);
		Sz = P + (Tmp1 == null ? 0 : Tmp1.length) - 6;
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.releaseArray(b); Tmp1 = b[0];}
		ssh2SendOnTransportLayer(Sz + 1);
	}

	protected final void ssh2SendKexRSADone(byte[] Sig)
	{
		byte[] Tmp;
		Tmp = new byte[0];
		FOutBuffer[5] = 32;
		// The length prefix is written by hand here, so the signature bytes follow at index 10.
		Tmp = SBUtils.getBytes32(Sig == null ? 0 : Sig.length);
		SBUtils.sbMove(Tmp, 0, FOutBuffer, 6, 4);
		SBUtils.sbMove(Sig, 0, FOutBuffer, 10, Sig == null ? 0 : Sig.length);
		{byte[][] b = new byte[1][]; b[0] = Tmp; SBUtils.releaseArray(b); Tmp = b[0];}
		// 5 = one type byte + a 4-byte length. For example, a 256-byte Sig gives 261.
		ssh2SendOnTransportLayer(5 + (Sig == null ? 0 : Sig.length));
	}

	protected final void ssh2SendKexRSAPubKey(byte[] Key, byte[] KexKey)
	{
		byte[] Tmp;
		int Index;
		Tmp = new byte[0];
		Index = 0;
		FOutBuffer[5] = 30;
		Tmp = SBUtils.getBytes32(Key == null ? 0 : Key.length);
		SBUtils.sbMove(Tmp, 0, FOutBuffer, 6, 4);
		SBUtils.sbMove(Key, 0, FOutBuffer, 10, Key == null ? 0 : Key.length);
		{byte[][] b = new byte[1][]; b[0] = Tmp; SBUtils.releaseArray(b); Tmp = b[0];}
		// Index moves past the first length-prefixed key so the second length and KexKey follow it
		// directly.
		Index = 10 + (Key == null ? 0 : Key.length);
		Tmp = SBUtils.getBytes32(KexKey == null ? 0 : KexKey.length);
		SBUtils.sbMove(Tmp, 0, FOutBuffer, Index, 4);
		Index += 4;
		{byte[][] b = new byte[1][]; b[0] = Tmp; SBUtils.releaseArray(b); Tmp = b[0];}
		SBUtils.sbMove(KexKey, 0, FOutBuffer, Index, KexKey == null ? 0 : KexKey.length);
		// 9 = one type byte + two 4-byte lengths. For example, keys of 279 and 151 bytes give 439.
		ssh2SendOnTransportLayer(9 + (Key == null ? 0 : Key.length) + (KexKey == null ? 0 : KexKey.length));
	}

	protected final void ssh2SetEncryptionKeys(byte[] Key, byte[] IV)
	{
		byte[] AKey;
		byte[] AKey1;
		int KeyLen;
		AKey = new byte[0];
		AKey1 = new byte[0];
		KeyLen = 0;
		// Any previous outgoing key material is freed before a new object is created, so each call
		// fully replaces the old keys.
		if (FOutputKeyMaterial != null)
		{
			Object[] os = new Object[1];
			os[0] = FOutputKeyMaterial;
			SBUtils.freeAndNil(os);
			FOutputKeyMaterial = (TElSymmetricKeyMaterial) os[0];
		}
		FOutputKeyMaterial = new TElSymmetricKeyMaterial(null);
		switch (FEncryptionAlgorithmSC)
		{
			case 35 :
			case 36 :
			{
				// the key is split into two halves, one for each key material
				if (FOutputKeyMaterial1 != null)
				{
					Object[] os = new Object[1];
					os[0] = FOutputKeyMaterial1;
					SBUtils.freeAndNil(os);
					FOutputKeyMaterial1 = (TElSymmetricKeyMaterial) os[0];
				}
				FOutputKeyMaterial1 = new TElSymmetricKeyMaterial(null);
				// Integer halving: a 64-byte Key gives two 32-byte keys, and a 65-byte Key also
				// gives 32 and 32, leaving the last byte unused. An empty or null Key gives two
				// empty keys and skips the copy.
				KeyLen = (Key == null ? 0 : Key.length) / 2;
				{byte[][] b = new byte[1][]; b[0] = AKey1; SBUtils.setLength(b, KeyLen); AKey1 = b[0];}
				{byte[][] b = new byte[1][]; b[0] = AKey; SBUtils.setLength(b, KeyLen); AKey = b[0];}
				if (KeyLen > 0)
				{
					SBUtils.sbMove(Key, 0, AKey, 0, KeyLen);
					SBUtils.sbMove(Key, KeyLen, AKey1, 0, KeyLen);
				}
				// The first half keys FOutputKeyMaterial and the second half keys
				// FOutputKeyMaterial1.
				FOutputKeyMaterial1.setKey(AKey1);
				FOutputKeyMaterial.setKey(AKey);
			}
			break;
			default: 
			{
				FOutputKeyMaterial.setKey(Key);
			}
			break;
		}
		switch (FEncryptionAlgorithmSC)
		{
			case 31 :
			case 34 :
			case 32 :
			case 35 :
			case 36 :
			case 33 :
			{
				// these algorithms keep the IV and a counter here instead of in the key material
				FServerIV = SBUtils.cloneArray(IV);
				FServerCounterLow = 0;
				FServerCounterHigh = 0;
				FServerCounterSet = false;
			}
			break;
			default: 
			{
				FOutputKeyMaterial.setIV(IV);
			}
			break;
		}
		if (FOutputCrypto != null)
		{
			Object[] os = new Object[1];
			os[0] = FOutputCrypto;
			SBUtils.freeAndNil(os);
			FOutputCrypto = (TElSymmetricCrypto) os[0];
		}
		// The cipher is picked by FSSH2Params.EncryptionAlgorithmSC, while the switches above use
		// FEncryptionAlgorithmSC. Both are expected to name the same algorithm for the key split
		// and IV handling to match.
		FOutputCrypto = ssh2GetSymmetricCrypto(FSSH2Params.EncryptionAlgorithmSC);
		if (FOutputCrypto != null)
		{
			// Key material must be attached before initializeEncryption. If no crypto object is
			// returned, FOutputCrypto stays null and nothing is initialized.
			FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
			FOutputCrypto.initializeEncryption();
		}
		switch (FEncryptionAlgorithmSC)
		{
			case 35 :
			case 36 :
			{
				if (FOutputCrypto1 != null)
				{
					Object[] os = new Object[1];
					os[0] = FOutputCrypto1;
					SBUtils.freeAndNil(os);
					FOutputCrypto1 = (TElSymmetricCrypto) os[0];
				}
				// The second crypto object is keyed with the second half of Key from above. It
				// gets no IV from this method.
				FOutputCrypto1 = ssh2GetChaCha20SymmetricCrypto();
				if (FOutputCrypto1 != null)
				{
					FOutputCrypto1.setKeyMaterial(FOutputKeyMaterial1);
					FOutputCrypto1.initializeEncryption();
				}
			}
			break;
		}
	}


}

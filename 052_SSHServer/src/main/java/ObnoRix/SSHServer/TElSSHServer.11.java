/*
 * Server-side handling of the Diffie-Hellman group exchange init message: it checks the client's
 * public value against the group prime, computes the shared secret, hashes the handshake
 * transcript, derives session keys and sends a signed reply. The host key comes from key storage.
 * The group values are read from FDHParams after ssh2KexGexDHGroupGenerate runs. The version
 * strings and KEXINIT payloads come from FHandshakeParams, which is shared state of the base
 * class. FDHParams.E is swapped to the client's value for the power step and the hash, then
 * restored. isPublicValueInRange is a byte-level range check done before any arithmetic on the
 * client value.
 */
package ObnoRix.SSHServer;
import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TLInt;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHKey;

public class TElSSHServer extends TElSSHClass  {

	protected int dhNMi;
	protected int dhNMa;
	protected int dhN;
	/**
	 * Selects which size values enter the exchange hash: true hashes dhN alone, while false hashes
	 * dhNMi, dhN and dhNMa in that order, each as a four-byte value.
	 */
	protected boolean FOldGexUsed;

	// Handles the client's DH group exchange init: reads e, computes the exchange hash,
	// derives the session keys and sends the signed reply.
	protected final void ssh2ParseKexDHGexInit(byte[] Buffer, int Size) {
		
		byte[] KeyBlob = new byte[0];
		byte[] eBuf = new byte[0];
		byte[] SigBuf = new byte[0];
		byte[] Buf = new byte[0];
		byte[] HostAlg = new byte[0];
		byte[] ABuf = new byte[0];
		byte[] EHash = new byte[0];
		byte[] EHashEx = new byte[0];
		TLInt SavedE;
		int i, j;
		TElHashFunction Hash;
		TElSSHKey Key;
		int KeyCount;
		// holders for the library's by-reference parameters
		byte[][] BufRef = new byte[1][];
		int[] SizeRef = new int[1];
		TLInt[] LIntRef = new TLInt[1];
		i = 0;
		Key = null;
		KeyCount = -1;
		if (getKeyStorage() != null) {
			// findKeyByAlgorithm returns -1 when no stored key matches the negotiated host key
			// algorithm. KeyCount keeps the index for the signature step later.
			KeyCount = findKeyByAlgorithm(tElSSHClass$PublicKeyAlgorithm$public$getter$949());
			if (KeyCount != -1)
				Key = getKeyStorage().getKey(KeyCount);
		}
		if (Key != null) {
			try {
				try {
					KeyBlob = getKeyBlob(Key);
					SizeRef[0] = i;
					// Reads the client's e as an SSH mpint from Buffer, starting at offset 1 and
					// bounded by Size; SizeRef carries the position in and out.
					eBuf = SBSSHUtils.readSSH2MPInt(Buffer, 1, Size, SizeRef);
					i = SizeRef[0];
				} catch (Exception e1) {
					// When the handler returns false, the packet is treated as malformed: error 6
					// is reported and the connection is closed. Otherwise the exception is
					// rethrown.
					if (!SBUtils.defaultExceptionHandler(e1)) {
						doError(6);
						closeByError(2, "Invalid packet");
						return;
					} else
						throw e1;
				}
				try {
					HostAlg = SBSSHUtils.readBuffer(KeyBlob, 0, KeyBlob != null ? KeyBlob.length : 0);
				} catch (Exception e2) {
					if (!SBUtils.defaultExceptionHandler(e2)) {
						doError(6);
						closeByError(2, "Invalid packet");
						return;
					} else
						throw e2;
				}
				// Runs before FDHParams.P is read for the range check and for the hash.
				ssh2KexGexDHGroupGenerate();
				// Sizes the buffer at four bytes per unit of P.Length, so 64 gives 256 bytes.
				// lIntToPointer then writes P and returns the byte count actually used through
				// SizeRef.
				j = (FDHParams.P.Length << 2);
				BufRef[0] = ABuf;
				SBUtils.setLength(BufRef, j);
				ABuf = BufRef[0];
				BufRef[0] = ABuf;
				SizeRef[0] = j;
				SBUtils.lIntToPointer(FDHParams.P, BufRef, SizeRef);
				ABuf = BufRef[0];
				j = SizeRef[0];
				// e must lie in [2, p-2]
				if (!isPublicValueInRange(eBuf, ABuf, j)) {
					doError(6);
					closeByError(2, "Invalid packet");
					return;
				}
				// SavedE keeps the previous FDHParams.E so it can be put back after the client's e
				// has been used. Every exit after this point has to restore it, as the catch below
				// does.
				SavedE = FDHParams.E;
				LIntRef[0] = null;
				SBMath.lCreate(LIntRef);
				FDHParams.E = LIntRef[0];
				try {
					LIntRef[0] = FDHParams.E;
					SBUtils.pointerToLInt(LIntRef, eBuf);
					FDHParams.E = LIntRef[0];
				} catch (Exception e3) {
					if (!SBUtils.defaultExceptionHandler(e3)) {
						LIntRef[0] = FDHParams.E;
						SBMath.lDestroy(LIntRef);
						FDHParams.E = SavedE;
						doError(6);
						closeByError(2, "Invalid packet");
						return;
					} else
						throw e3;
				}
				LIntRef[0] = FDHParams.K;
				// K = E^X mod P, using the client's value now held in FDHParams.E.
				ssh2KexDHPower(FDHParams.E, FDHParams.X, FDHParams.P, LIntRef);
				FDHParams.K = LIntRef[0];
				Hash = new TElHashFunction(FSSH2Params.HashAlgorithm, (TElCustomCryptoProvider) null);
				try {
					// Each transcript item is fed as a four-byte length followed by its bytes, so
					// a null field hashes as length 0 with no data.
					Buf = SBUtils.getBytes32(FHandshakeParams.ClientVersionString != null ? FHandshakeParams.ClientVersionString.length : 0);
					Hash.update(Buf, 0, 4);
					Hash.update(FHandshakeParams.ClientVersionString, 0, FHandshakeParams.ClientVersionString != null ? FHandshakeParams.ClientVersionString.length : 0);
					BufRef[0] = Buf;
					SBUtils.releaseArray(BufRef);
					Buf = BufRef[0];
					Buf = SBUtils.getBytes32(FHandshakeParams.ServerVersionString != null ? FHandshakeParams.ServerVersionString.length : 0);
					Hash.update(Buf, 0, 4);
					Hash.update(FHandshakeParams.ServerVersionString, 0, FHandshakeParams.ServerVersionString != null ? FHandshakeParams.ServerVersionString.length : 0);
					BufRef[0] = Buf;
					SBUtils.releaseArray(BufRef);
					Buf = BufRef[0];
					Buf = SBUtils.getBytes32(FHandshakeParams.ClientKexInit != null ? FHandshakeParams.ClientKexInit.length : 0);
					Hash.update(Buf, 0, 4);
					Hash.update(FHandshakeParams.ClientKexInit, 0, FHandshakeParams.ClientKexInit != null ? FHandshakeParams.ClientKexInit.length : 0);
					BufRef[0] = Buf;
					SBUtils.releaseArray(BufRef);
					Buf = BufRef[0];
					Buf = SBUtils.getBytes32(FHandshakeParams.ServerKexInit != null ? FHandshakeParams.ServerKexInit.length : 0);
					Hash.update(Buf, 0, 4);
					Hash.update(FHandshakeParams.ServerKexInit, 0, FHandshakeParams.ServerKexInit != null ? FHandshakeParams.ServerKexInit.length : 0);
					BufRef[0] = Buf;
					SBUtils.releaseArray(BufRef);
					Buf = BufRef[0];
					KeyBlob = getKeyBlob(Key);
					Buf = SBUtils.getBytes32(KeyBlob != null ? KeyBlob.length : 0);
					Hash.update(Buf, 0, 4);
					Hash.update(KeyBlob, 0, KeyBlob != null ? KeyBlob.length : 0);
					BufRef[0] = Buf;
					SBUtils.releaseArray(BufRef);
					Buf = BufRef[0];
					if (!FOldGexUsed) {
						Buf = SBUtils.getBytes32(dhNMi);
						Hash.update(Buf, 0, Buf != null ? Buf.length : 0);
						BufRef[0] = Buf;
						SBUtils.releaseArray(BufRef);
						Buf = BufRef[0];
						Buf = SBUtils.getBytes32(dhN);
						Hash.update(Buf, 0, Buf != null ? Buf.length : 0);
						BufRef[0] = Buf;
						SBUtils.releaseArray(BufRef);
						Buf = BufRef[0];
						Buf = SBUtils.getBytes32(dhNMa);
						Hash.update(Buf, 0, Buf != null ? Buf.length : 0);
						BufRef[0] = Buf;
						SBUtils.releaseArray(BufRef);
						Buf = BufRef[0];
					} else {
						Buf = SBUtils.getBytes32(dhN);
						Hash.update(Buf, 0, Buf != null ? Buf.length : 0);
						BufRef[0] = Buf;
						SBUtils.releaseArray(BufRef);
						Buf = BufRef[0];
					}
					// Group and public values follow as mpints in the order P, G, client e, the
					// saved value, then K.
					j = (FDHParams.P.Length << 2);
					BufRef[0] = ABuf;
					SBUtils.setLength(BufRef, j);
					ABuf = BufRef[0];
					BufRef[0] = ABuf;
					SizeRef[0] = j;
					SBUtils.lIntToPointer(FDHParams.P, BufRef, SizeRef);
					ABuf = BufRef[0];
					j = SizeRef[0];
					eBuf = SBSSHUtils.writeSSH2MPInt(ABuf, j);
					Hash.update(eBuf, 0, eBuf != null ? eBuf.length : 0);
					BufRef[0] = ABuf;
					SBUtils.releaseArray(BufRef);
					ABuf = BufRef[0];
					BufRef[0] = eBuf;
					SBUtils.releaseArray(BufRef);
					eBuf = BufRef[0];
					j = (FDHParams.G.Length << 2);
					BufRef[0] = ABuf;
					SBUtils.setLength(BufRef, j);
					ABuf = BufRef[0];
					BufRef[0] = ABuf;
					SizeRef[0] = j;
					SBUtils.lIntToPointer(FDHParams.G, BufRef, SizeRef);
					ABuf = BufRef[0];
					j = SizeRef[0];
					BufRef[0] = ABuf;
					SBUtils.setLength(BufRef, j);
					ABuf = BufRef[0];
					eBuf = SBSSHUtils.writeSSH2MPInt(ABuf, j);
					Hash.update(eBuf, 0, eBuf != null ? eBuf.length : 0);
					BufRef[0] = ABuf;
					SBUtils.releaseArray(BufRef);
					ABuf = BufRef[0];
					BufRef[0] = eBuf;
					SBUtils.releaseArray(BufRef);
					eBuf = BufRef[0];
					j = (FDHParams.E.Length << 2);
					BufRef[0] = ABuf;
					SBUtils.setLength(BufRef, j);
					ABuf = BufRef[0];
					BufRef[0] = ABuf;
					SizeRef[0] = j;
					SBUtils.lIntToPointer(FDHParams.E, BufRef, SizeRef);
					ABuf = BufRef[0];
					j = SizeRef[0];
					BufRef[0] = ABuf;
					SBUtils.setLength(BufRef, j);
					ABuf = BufRef[0];
					eBuf = SBSSHUtils.writeSSH2MPInt(ABuf, j);
					Hash.update(eBuf, 0, eBuf != null ? eBuf.length : 0);
					BufRef[0] = ABuf;
					SBUtils.releaseArray(BufRef);
					ABuf = BufRef[0];
					BufRef[0] = eBuf;
					SBUtils.releaseArray(BufRef);
					eBuf = BufRef[0];
					// SavedE is hashed right after the client's e, in the slot of the server's
					// public value.
					j = (SavedE.Length << 2);
					BufRef[0] = ABuf;
					SBUtils.setLength(BufRef, j);
					ABuf = BufRef[0];
					BufRef[0] = ABuf;
					SizeRef[0] = j;
					SBUtils.lIntToPointer(SavedE, BufRef, SizeRef);
					ABuf = BufRef[0];
					j = SizeRef[0];
					BufRef[0] = ABuf;
					SBUtils.setLength(BufRef, j);
					ABuf = BufRef[0];
					eBuf = SBSSHUtils.writeSSH2MPInt(ABuf, j);
					Hash.update(eBuf, 0, eBuf != null ? eBuf.length : 0);
					BufRef[0] = ABuf;
					SBUtils.releaseArray(BufRef);
					ABuf = BufRef[0];
					BufRef[0] = eBuf;
					SBUtils.releaseArray(BufRef);
					eBuf = BufRef[0];
					j = (FDHParams.K.Length << 2);
					BufRef[0] = ABuf;
					SBUtils.setLength(BufRef, j);
					ABuf = BufRef[0];
					BufRef[0] = ABuf;
					SizeRef[0] = j;
					SBUtils.lIntToPointer(FDHParams.K, BufRef, SizeRef);
					ABuf = BufRef[0];
					j = SizeRef[0];
					BufRef[0] = ABuf;
					SBUtils.setLength(BufRef, j);
					ABuf = BufRef[0];
					// the encoded K stays in eBuf for the key derivation below
					eBuf = SBSSHUtils.writeSSH2MPInt(ABuf, j);
					Hash.update(eBuf, 0, eBuf != null ? eBuf.length : 0);
					BufRef[0] = ABuf;
					SBUtils.releaseArray(BufRef);
					ABuf = BufRef[0];
					EHash = Hash.finish();
				} finally {
					Object[] ObjRef = new Object[1];
					ObjRef[0] = Hash;
					SBUtils.freeAndNil(ObjRef);
					Hash = (TElHashFunction) ObjRef[0];
				}
				// Frees the LInt holding the client's e and puts the saved value back, so the
				// success path also leaves FDHParams.E as it was.
				LIntRef[0] = FDHParams.E;
				SBMath.lDestroy(LIntRef);
				FDHParams.E = LIntRef[0];
				FDHParams.E = SavedE;
				// The session ID takes the exchange hash only when FSSH2State's ordinal isn't 1.
				// In that state the existing session ID is kept.
				if (FSSH2State.fpcOrdinal() != 1) {
					BufRef[0] = FSSH2Params.SessionID;
					SBUtils.setLength(BufRef, EHash != null ? EHash.length : 0);
					FSSH2Params.SessionID = BufRef[0];
				}
				BufRef[0] = EHashEx;
				SBUtils.setLength(BufRef, EHash != null ? EHash.length : 0);
				EHashEx = BufRef[0];
				if (FSSH2State.fpcOrdinal() != 1) {
					SBUtils.sbMove(EHash, 0, FSSH2Params.SessionID, 0, EHash != null ? EHash.length : 0);
				}
				// EHashEx is a separate copy of the hash that is handed to the signer, while EHash
				// feeds key derivation.
				SBUtils.sbMove(EHash, 0, EHashEx, 0, EHash != null ? EHash.length : 0);
				// Keys are derived from the encoded K left in eBuf together with the exchange
				// hash.
				ssh2GenerateKeys(eBuf, EHash, EHash != null ? EHash.length : 0);
				SigBuf = ssh2CalculateSignature(EHashEx, KeyCount);
				// 33: SSH_MSG_KEX_DH_GEX_REPLY
				ssh2SendKexDHReply(getKeyBlob(Key), SigBuf, 33);
			} finally {
				// Releases every working buffer whether the method returns normally, closes on
				// error or throws.
				BufRef[0] = KeyBlob;
				SBUtils.releaseArray(BufRef);
				BufRef[0] = eBuf;
				SBUtils.releaseArray(BufRef);
				BufRef[0] = SigBuf;
				SBUtils.releaseArray(BufRef);
				BufRef[0] = Buf;
				SBUtils.releaseArray(BufRef);
				BufRef[0] = HostAlg;
				SBUtils.releaseArray(BufRef);
				BufRef[0] = ABuf;
				SBUtils.releaseArray(BufRef);
				BufRef[0] = EHash;
				SBUtils.releaseArray(BufRef);
				BufRef[0] = EHashEx;
				SBUtils.releaseArray(BufRef);
			}
		} else {
			// Reached when there is no key storage or no host key for the negotiated algorithm.
			doError(103);
			closeByError(3, "Key exchange failed");
		}
	}

	// Checks that the big-endian value e satisfies 1 < e < p - 1.
	private static boolean isPublicValueInRange(byte[] e, byte[] p, int pLen) {
		int el = e != null ? e.length : 0;
		int es = 0;
		// Leading zero bytes are skipped, so mpint sign padding doesn't affect the length
		// comparison. A value with no nonzero bytes is 0, and it is rejected along with 1.
		while (es < el && e[es] == 0)
			es++;
		if (el - es == 0 || (el - es == 1 && (e[es] & 0xFF) == 1))
			return false;
		// A null p, a pLen past the end of p, or an all-zero p makes the check return false.
		if (p == null || pLen > p.length)
			return false;
		int ps = 0;
		while (ps < pLen && p[ps] == 0)
			ps++;
		if (ps >= pLen)
			return false;
		byte[] pm1 = new byte[pLen - ps];
		System.arraycopy(p, ps, pm1, 0, pm1.length);
		// Subtracts 1 from the copy of p with a borrow: trailing zero bytes become 0xFF and the
		// first nonzero byte from the right is decremented, so 01 00 becomes 00 FF.
		int k = pm1.length - 1;
		while (k >= 0 && pm1[k] == 0) {
			pm1[k] = (byte) 0xFF;
			k--;
		}
		// Reachable only if every byte was zero, which the check above already rejects.
		if (k < 0)
			return false;
		pm1[k] = (byte) (pm1[k] - 1);
		int ms = 0;
		while (ms < pm1.length && pm1[ms] == 0)
			ms++;
		int eLen = el - es;
		int mLen = pm1.length - ms;
		// With leading zeros stripped, the shorter value is the smaller one. Equal lengths fall
		// through to a byte-by-byte compare from the most significant byte.
		if (eLen != mLen)
			return eLen < mLen;
		for (int n = 0; n < eLen; n++) {
			int a = e[es + n] & 0xFF;
			int b = pm1[ms + n] & 0xFF;
			if (a != b)
				return a < b;
		}
		// A value equal to p-1 is out of range. For p = 23, e = 22 returns false and e = 21
		// returns true.
		return false;
	}

}

package ObnoRix.PGP;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSymmetricCrypto;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPCustomSecretKey extends TObject 
{
	protected TElPGPCustomPublicKey FPublicKey;         // The related public key
	protected TElPGPSecretKeyEntity FKey;               // The secret key entity being handled
	
	/**
	 * Returns whether the passphrase decrypts the secret key material to data whose trailing
	 * checksum or SHA-1 hash matches. Throws on malformed key data or an unsupported old-style
	 * cipher.
	 */
	public final boolean passphraseValid()
	{
		
		String HashStr = "";
		byte[] KeyData = new byte[0], SymKey = new byte[0], EncrData = new byte[0], Digest = new byte[0], SHAHash = new byte[0], SHATrueHash = new byte[0], Res = new byte[0], LastIV = new byte[0], TmpBuf = new byte[0];
		boolean result = false;
		TElHashFunction HashFunction = null;
		int EncrLength = 0, ChkSum = 0, TrueChkSum = 0, Index = 0, Position = 0, MPILen = 0, KeyLen = 0, Size = 0, IVSize = 0, ResLen = 0;
		TElSymmetricCrypto Crypto = null;
		try
		{
			Crypto = null;
			HashFunction = null;
			result = false;
			Digest = SBUtils.emptyArray();
			SHATrueHash = SBUtils.emptyArray();
			LastIV = SBUtils.emptyArray();
			KeyData = SBStrUtils.copy(FKey.getEncryptedKey());

			{ byte[][] ta = new byte[1][]; ta[0] = SymKey; SBUtils.setLength(ta, 0); SymKey = ta[0]; }
			// With no encrypted material there is nothing to check, so any passphrase counts as
			// valid.
			if ((FKey.getEncryptedKey() == null? 0: FKey.getEncryptedKey().length) == 0)
			{
				return true;
			}

			if (((TElPGPPublicKeyEntity)(FKey)).getVersion() == 3 || ((TElPGPPublicKeyEntity)(FKey)).getVersion() == 2)
			{
				// v2/v3 secret key

				if ((KeyData == null? 0: KeyData.length) < 2)
					throw new EElPGPInvalidKeyException("Invalid PGP key data");

				// The last two bytes are left out of the decrypted range because they hold the
				// checksum.
				EncrLength = (KeyData == null? 0: KeyData.length) - 2;
				{ byte[][] ta = new byte[1][]; ta[0] = EncrData; SBUtils.setLength(ta, EncrLength); EncrData = ta[0]; }

				SBUtils.sbMove(KeyData, 0, EncrData, 0, EncrLength);

				ChkSum = ((((KeyData[EncrLength] & 0xff) & 0xff) << 8) + ((KeyData[EncrLength + 1] & 0xff) & 0xff))  & 0xffff; // Two last bytes of key data are checksum.
																	   // They should be unencrypted.
				{ byte[][] ta = new byte[1][]; ta[0] = Res; SBUtils.setLength(ta, EncrLength); Res = ta[0]; }

				// only these symmetric algorithm ids are accepted for old-style keys
				int SymAlg = FKey.getSymmetricAlgorithm() & 0xff;
				// Algorithm 0 is accepted and means no cipher, so the key derivation below is
				// skipped.
				if (SymAlg != 0 && SymAlg != 1 && SymAlg != 3 && SymAlg != 4 && SymAlg != 7 && SymAlg != 9)
					throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", new Object[] { FKey.getSymmetricAlgorithm() & 0xff }));

				KeyLen = SBPGPUtils.skGetKeySize((FKey.getSymmetricAlgorithm() & 0xff));
				if ((FKey.getSymmetricAlgorithm() & 0xff) != 0 )
				{
					{ byte[][] ta = new byte[1][]; ta[0] = SymKey; SBUtils.setLength(ta, KeyLen); SymKey = ta[0]; }
					Index = 0;
					HashStr = getPassphrase();
					// Each round hashes the passphrase with one more leading zero byte than the
					// round before and takes at most 16 bytes. For KeyLen 24, round one gives
					// bytes 0..15 and round two, hashing "\0" plus the passphrase, gives bytes
					// 16..23.
					while (KeyLen > Index)
					{
						if ((KeyLen - Index) <= 16)
							Size = KeyLen - Index;
						else
							Size = 16;

						TElHashFunction[] tempVar6 = new TElHashFunction[1];
						SBPGPMD.mdInitialize(tempVar6, 1);
						HashFunction = tempVar6[0];
						TmpBuf = SBUtils.bytesOfString(HashStr);
						HashFunction.update(TmpBuf, 0, (TmpBuf == null? 0: TmpBuf.length));
						{ byte[][] tempVar7 = new byte[1][];
						tempVar7[0] = TmpBuf;
						SBUtils.releaseArray(tempVar7);
						TmpBuf = tempVar7[0]; }

						TElHashFunction[] tempVar8 = new TElHashFunction[1];
						tempVar8[0] = HashFunction;
						Digest = SBPGPMD.mdFinalize(tempVar8);
						HashFunction = tempVar8[0];

						SBUtils.sbMove(Digest, 0, SymKey, Index, Size);
						HashStr = "\0" + HashStr;
						Index += Size;
					}
				}
				TElSymmetricCrypto[] tempVar9 = new TElSymmetricCrypto[1];
				SBPGPUtils.symmetricInitialize((FKey.getSymmetricAlgorithm() & 0xff), tempVar9, SymKey, FKey.getIV());
				Crypto = tempVar9[0];
				IVSize = FKey.getIV()== null? 0: FKey.getIV().length;
				LastIV = SBStrUtils.copy(FKey.getIV(), 0, IVSize);

				Position = 0;

				// Starting at -1 makes the loop run for Index 0..3, which is exactly four MPIs.
				Index = 0- 1;

				// Each MPI is decrypted on its own; its two-octet length stays unencrypted,
				// and the next IV is taken from the last cipher block of the current MPI.
				do
				{
					Index++;
					Crypto.getKeyMaterial().setIV(LastIV);

					if (Position + 2 > EncrLength)
						throw new EElPGPInvalidKeyException("Invalid PGP key data");

					// The returned size includes the two-byte length header, so subtracting 2
					// leaves the encrypted body length.
					MPILen = SBPGPUtils.mpIntSize(EncrData, Position, EncrLength) - 2;

					if (MPILen < 0 || MPILen > EncrLength - Position - 2)
						throw new EElPGPInvalidKeyException("Invalid PGP key data");

					{ byte[][] ta = new byte[1][];
					ta[0] = Res;
					// Decrypting into the same offsets keeps Res aligned with EncrData.
					MPILen = Crypto.decrypt(EncrData, Position + 2, MPILen, ta, Position + 2, MPILen);
					Res = ta[0]; }

					// The length header was never encrypted, so it is copied as is, and the
					// checksum then covers it too.
					SBUtils.sbMove(EncrData, Position, Res, Position, 2);

					// The next IV is the last full cipher block of this MPI. For MPILen 130 and
					// IVSize 8 the offset is (122 / 8) * 8 = 120, so body bytes 120..127 are used.
					// A body shorter than one block keeps the previous IV.
					if (IVSize <= MPILen && IVSize > 0)
						LastIV = SBStrUtils.copy(EncrData, Position + 2 + ((MPILen - IVSize) / IVSize * IVSize), IVSize);

					Position += MPILen + 2;
				}
				while (Index < 3);

				TElSymmetricCrypto[] tempVar10 = new TElSymmetricCrypto[1];
				tempVar10[0] = Crypto;
				SBPGPUtils.symmetricFinalize(tempVar10);
				Crypto = tempVar10[0];

				TrueChkSum = SBPGPUtils.calculateChecksum(Res) & 0xffff;

				if (TrueChkSum == ChkSum)
					result = true;
				else
					result = false;
			}
			else
			{
				// Here the checksum or hash is part of the encrypted data, so the whole buffer is
				// decrypted in one call.
				EncrLength = KeyData == null ? 0 : KeyData.length;
				EncrData = SBStrUtils.copy(KeyData);

				KeyLen = SBPGPUtils.skGetKeySize((FKey.getSymmetricAlgorithm() & 0xff));
				// Usages 254 and 255 carry an S2K specifier. Any other value derives the key with
				// the same repeated hashing as the old format.
				if (((FKey.getS2KUsage() & 0xff) != 254) && ((FKey.getS2KUsage() & 0xff) != 255))
				{
					if ((FKey.getSymmetricAlgorithm() & 0xff) != 0)
					{
						{ byte[][] ta = new byte[1][]; ta[0] = SymKey; SBUtils.setLength(ta, KeyLen); SymKey = ta[0]; }
						Index = 0;
						HashStr = getPassphrase();
						while (KeyLen > Index)
						{
							if ((KeyLen - Index) <= 16)
								Size = KeyLen - Index;
							else
								Size = 16;

							TElHashFunction[] tempVar = new TElHashFunction[1];
							SBPGPMD.mdInitialize(tempVar, 1);
							HashFunction = tempVar[0];
							TmpBuf = SBUtils.bytesOfString(HashStr);
							HashFunction.update(TmpBuf, 0, (TmpBuf == null? 0: TmpBuf.length));
							{ byte[][] tempVar2 = new byte[1][];
							tempVar2[0] = TmpBuf;
							SBUtils.releaseArray(tempVar2);
							TmpBuf = tempVar2[0]; }

							TElHashFunction[] tempVar3 = new TElHashFunction[1];
							tempVar3[0] = HashFunction;
							Digest = SBPGPMD.mdFinalize(tempVar3);
							HashFunction = tempVar3[0];

							SBUtils.sbMove(Digest, 0, SymKey, Index, Size);
							HashStr = "\0" + HashStr;
							Index += Size;
						}
					}
				}
				else
				{
					SymKey = FKey.getS2K().getSymmetricKey(getPassphrase(), KeyLen);
				}

				{
					byte[][] ta = new byte[1][];
					ta[0] = Res;
					SBUtils.setLength(ta, EncrLength);
					Res = ta[0];
				}
				ResLen = EncrLength;
				TElSymmetricCrypto[] tempVar4 = new TElSymmetricCrypto[1];
				SBPGPUtils.symmetricInitialize((FKey.getSymmetricAlgorithm() & 0xff), tempVar4, SymKey, FKey.getIV());
				Crypto = tempVar4[0];

				{ byte[][] ta = new byte[1][];
				ta[0] = Res;
				ResLen = Crypto.decrypt(EncrData, 0, EncrLength, ta, 0, ResLen);
				Res = ta[0]; }

				TElSymmetricCrypto[] tempVar5 = new TElSymmetricCrypto[1];
				tempVar5[0] = Crypto;
				SBPGPUtils.symmetricFinalize(tempVar5);
				Crypto = tempVar5[0];

				// Any usage other than 254 ends the plaintext with a two-byte checksum. Usage 254
				// ends it with a 20-byte hash.
				if ((FKey.getS2KUsage() & 0xff) != 254)
				{
					if ((EncrData == null? 0: EncrData.length) < 2)
						throw new EElPGPInvalidKeyException("Invalid PGP key data");

					ChkSum = ((((Res[EncrLength - 2] & 0xff) & 0xff) << 8) + ((Res[EncrLength - 1] & 0xff) & 0xff))  & 0xffff;
					ResLen = EncrLength - 2;
					{
						byte[][] ta = new byte[1][];
						ta[0] = Res;
						SBUtils.setLength(ta, ResLen);
						Res = ta[0];
					}

					TrueChkSum = SBPGPUtils.calculateChecksum(Res)  & 0xffff;
					if (TrueChkSum == ChkSum)
						result = true;
					else
						result = false;
				}
				else
				{ // SHA-1
					if ((EncrData == null? 0: EncrData.length) < 20)
						throw new EElPGPInvalidKeyException("Invalid PGP key data");

					{
						byte[][] ta = new byte[1][];
						ta[0] = SHAHash;
						SBUtils.setLength(ta, 20);
						SHAHash = ta[0];
					}
					SBUtils.sbMove(Res, EncrLength - 20, SHAHash, 0, 20);

					ResLen = EncrLength - 20;
					{
						byte[][] ta = new byte[1][];
						ta[0] = Res;
						SBUtils.setLength(ta, ResLen);
						Res = ta[0];
					}
					SHATrueHash = SBPGPMD.mdHash(2, Res, ResLen);
					if (SBUtils.compareMem(SHAHash, SHATrueHash))
						result = true;
					else
						result = false;
				}
			}
		}
		finally
		{
			{ String[] tempVar11 = new String[1];
			// This runs on every exit, including the early return and thrown exceptions, so the
			// passphrase and key buffers are always handed to the release calls.
			tempVar11[0] = HashStr;
			SBUtils.releaseString(tempVar11);
			HashStr = tempVar11[0]; }
			{ byte[][] ta = new byte[1][]; ta[0] = KeyData; byte[][] ta2 = new byte[1][]; ta2[0] = SymKey; byte[][] ta3 = new byte[1][]; ta3[0] = EncrData; byte[][] ta4 = new byte[1][]; ta4[0] = Digest; byte[][] ta5 = new byte[1][]; ta5[0] = SHAHash; byte[][] ta6 = new byte[1][]; ta6[0] = SHATrueHash; byte[][] ta7 = new byte[1][]; ta7[0] = Res; byte[][] ta8 = new byte[1][]; ta8[0] = LastIV; SBUtils.releaseArrays(ta, ta2, ta3, ta4, ta5, ta6, ta7, ta8); KeyData = ta[0]; SymKey = ta2[0]; EncrData = ta3[0]; Digest = ta4[0]; SHAHash = ta5[0]; SHATrueHash = ta6[0]; Res = ta7[0]; LastIV = ta8[0]; }
		}
		return result;
	}
	
	public final boolean isSigningKey(boolean WithSubkeys)
	{
		boolean result = false;
		// A secret key with no attached public key is never reported as a signing key.
		if (FPublicKey == null)
			result = false;
		else
			result = FPublicKey.isSigningKey(WithSubkeys);

		return result;
	}
	
	public final boolean isEncryptingKey(boolean WithSubkeys)
	{
		boolean result = false;
		if (FPublicKey == null)
			result = false;
		else
			result = FPublicKey.isEncryptingKey(WithSubkeys);
		return result;
	}
}

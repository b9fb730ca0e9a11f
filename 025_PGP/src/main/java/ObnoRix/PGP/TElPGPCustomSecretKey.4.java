package ObnoRix.PGP;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElElGamalKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRandom;
import ObnoRix.Base.TSBLicenseType;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

public class TElPGPCustomSecretKey extends TObject
{
	
	TElRandom FRandom;
	
	/* to calculate hash over key data to be signed */
	byte[] FPacketData;
	
	boolean FReadOnly;
	
	protected TElPGPCustomPublicKey FPublicKey;
	
	protected TElPGPSecretKeyEntity FKey;
	
	protected TElPublicKeyMaterial FGenerationKM = null;
	
	protected int FQBits;
	
	protected int FCurve;
	
	protected int FGenerationBits;
	
	protected int FGenerationAlgorithm;
	
	
	public final void beginGenerate(int Bits, int Algorithm)
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltPGP))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		
		// Keys and their public halves that are marked read-only cannot be regenerated.
		if (FReadOnly || FPublicKey.FReadOnly)
		{
			throw new EElPGPKeyException("Cannot modify key");
		}
		
		
		// A non-null FGenerationKM means a generation is already pending; it is cleared only by
		// cancelGeneration() or whatever generate() does with it.
		if (FGenerationKM != null)
		{
			throw new EElPGPUserException("Key is already prepared for the cryptographic operation");
		}
		
		FGenerationBits = Bits;
		FGenerationAlgorithm = Algorithm;
		
		// Algorithm is an OpenPGP public-key algorithm number: 1-3 build RSA material, 16 and 20
		// ElGamal, 17 DSA, 18 and 19 elliptic-curve.
		switch (Algorithm)
		{
			case  1 :
			case  2 :
			case  3 :
				FGenerationKM = new TElRSAKeyMaterial();
				((TElRSAKeyMaterial)(FGenerationKM)).beginGenerate(Bits);
				break;
			case  16 :
			case  20 :
				FGenerationKM = new TElElGamalKeyMaterial();
				((TElElGamalKeyMaterial)(FGenerationKM)).beginGenerate(Bits);
				break;
			case  17 :
				FGenerationKM = new TElDSAKeyMaterial();
				((TElDSAKeyMaterial)(FGenerationKM)).beginGenerate(Bits, FQBits);
				break;
			case  18 :
			case  19 :
				int ACurve = 0;
				// FCurve of 0 means no curve was chosen, so one is picked from Bits.
				if (FCurve == 0)
				{
					ACurve = SBPGPUtils.pgpCurveByBits(Bits);
				}
				else
				{
					ACurve = FCurve;
				}
				FGenerationKM = new TElECKeyMaterial();
				((TElECKeyMaterial)(FGenerationKM)).setCurveOID(SBPGPUtils.oidByPGPCurve(ACurve));
				((TElECKeyMaterial)(FGenerationKM)).beginGenerate(0);
				break;
			default:
				throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm");
		}
	}
	
	public final void endGenerate(String Password, boolean UseOldFormat, int Expires)
	{
		if (FGenerationKM == null)
		{
			throw new EElPGPKeyException("Key is not being generated, use BeginGenerate() method");
		}
		// Requires a prior beginGenerate().
		generate(Password, 0, 0, UseOldFormat, Expires);
	}
	
	public final void cancelGeneration()
	{
		TElPGPSecretSubkey SubKey = null;
		// Does nothing when no generation is pending.
		if (FGenerationKM != null)
		{
			try
			{
				if (this instanceof TElPGPSecretKey)
				{
					// A subkey generated alongside the primary key is cancelled and freed first,
					// so it does not outlive the abandoned primary.
					if (((TElPGPSecretKey)(this)).FGeneratedSubkey != null)
					{
						((TElPGPCustomSecretKey)(((TElPGPSecretKey)(this)).FGeneratedSubkey)).cancelGeneration();
						SubKey = ((TElPGPSecretKey)(this)).FGeneratedSubkey;
						{
							Object[] oTempVar_0 = new Object[] { SubKey};
							SBUtils.freeAndNil(oTempVar_0);
							SubKey = (TElPGPSecretSubkey) oTempVar_0[0];
						}
						
						((TElPGPSecretKey)(this)).FGeneratedSubkey = null;
					}
				}
				FGenerationKM.cancelAsyncOperation();
			}
			finally
			{
				{
					// Runs even if cancelling fails, so FGenerationKM always ends up null and
					// beginGenerate() can be called again.
					Object[] oTempVar_1 = new Object[] { FGenerationKM};
					SBUtils.freeAndNil(oTempVar_1);
					FGenerationKM = (TElPublicKeyMaterial) oTempVar_1[0];
				}
				
			}
		}
	}
	
	public final void changePassphrase(String NewPassphrase, TSBPGPProtectionType ProtectionType)
	{
		// Only keys whose data is loaded (FReadOnly set) can be re-protected.
		if (!FReadOnly)
		{
			throw new EElPGPKeyException("Key data not set");
		}
		
		// Keeps the current cipher and hash, changing only the passphrase and protection type.
		changeProtection(NewPassphrase, ProtectionType, getEncryptionAlgorithm(), getHashAlgorithm());
	}
	
	public final void changeProtection(String NewPassphrase, TSBPGPProtectionType PrType, int EncAlgorithm, int HshAlgorithm)
	{
		byte[] KeyData = new byte[0];
		byte[] NewIV = new byte[0];
		byte[] Salt = new byte[0];
		// Arguments are validated before the lock is taken and before anything on FKey is changed.
		if (!SBPGPUtils.isCorrectSymmetricAlgorithm(EncAlgorithm))
		{
			throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", new Object[] { EncAlgorithm}));
		}
		if (!SBPGPUtils.isCorrectHashAlgorithm(HshAlgorithm))
		{
			throw new EElPGPUnsupportedAlgorithmException("Unsupported hash algorithm");
		}
		
		acquireLock();
		try
		{
			/* unprotect secret keys */
			KeyData = getSecretData();
			if ((((TElPGPPublicKeyEntity)(FKey)).getVersion() == 2) || (((TElPGPPublicKeyEntity)(FKey)).getVersion() == 3))
			{
				/* old key versions accept only a limited set of symmetric algorithms */
				switch (EncAlgorithm)
				{
					case  0 :
					case  1 :
					case  3 :
					case  4 :
					case  7 :
					case  9 :
						FKey.setSymmetricAlgorithm(((byte)(EncAlgorithm)));
						break;
					default:
						throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", new Object[] { EncAlgorithm}));
				}
			}
			else
			{
				FKey.setSymmetricAlgorithm(((byte)(EncAlgorithm)));
			}
			
			{
				byte[][] tempArr = new byte[][] { Salt};
				// 8-byte salt, used only by the salted S2K types below.
				SBUtils.setLength(tempArr, 8);
				Salt = tempArr[0];
			}
			{
				byte[][] tempArr = new byte[][] { NewIV};
				// IV length follows the cipher's block size.
				SBUtils.setLength(tempArr, SBPGPUtils.skGetBlockSize(EncAlgorithm));
				NewIV = tempArr[0];
			}
			FRandom.generate(NewIV, NewIV != null ? NewIV.length : 0);
			
			FKey.setIV(SBStrUtils.copy(NewIV));
			FKey.getS2K().setHashAlgorithm(HshAlgorithm);
			// An empty or null passphrase always forces an unprotected key, whatever PrType says.
			if ((NewPassphrase == null ? 0 : NewPassphrase.length()) == 0)
			{
				PrType = TSBPGPProtectionType.ptNone;
			}
			
			if (((TElPGPPublicKeyEntity)(FKey)).getVersion() == 4)
			{
				switch (PrType.fpcOrdinal())
				{
					case  0 :
						FKey.setSymmetricAlgorithm(((byte) 0));
						FKey.setS2KUsage(((byte) 0));
						FKey.setIV(null);
						break;
					case  1 :
						// Protection needs a cipher, so algorithm 0 is replaced by 3 and a fresh
						// IV of that cipher's block size is made.
						if (FKey.getSymmetricAlgorithm() == 0)
						{
							FKey.setSymmetricAlgorithm(((byte) 3));
							{
								byte[][] tempArr = new byte[][] { NewIV};
								SBUtils.setLength(tempArr, SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm()));
								NewIV = tempArr[0];
							}
							FRandom.generate(NewIV, SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm()));
							FKey.setIV(SBStrUtils.copy(NewIV));
						}
						// (byte) -2 is usage octet 254, here with S2K type 0.
						FKey.setS2KUsage(((byte) -2));
						FKey.getS2K().setS2KType(((byte) 0));
						break;
					case  2 :
						if (FKey.getSymmetricAlgorithm() == 0)
						{
							FKey.setSymmetricAlgorithm(((byte) 3));
							{
								byte[][] tempArr = new byte[][] { NewIV};
								SBUtils.setLength(tempArr, SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm()));
								NewIV = tempArr[0];
							}
							FRandom.generate(NewIV, SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm()));
							FKey.setIV(SBStrUtils.copy(NewIV));
						}
						// (byte) -1 is usage octet 255, with iterated and salted S2K (type 3).
						FKey.setS2KUsage(((byte) -1));
						FKey.getS2K().setS2KType(((byte) 3));
						// OpenPGP coded count: (16 + (96 & 15)) << ((96 >> 4) + 6) = 16 << 12 =
						// 65536 bytes hashed.
						FKey.getS2K().setCount(((byte) 96));
						FRandom.generate(Salt, Salt != null ? Salt.length : 0);
						FKey.getS2K().setSalt(Salt);
						break;
					case  3 :
						if (FKey.getSymmetricAlgorithm() == 0)
						{
							FKey.setSymmetricAlgorithm(((byte) 3));
							{
								byte[][] tempArr = new byte[][] { NewIV};
								SBUtils.setLength(tempArr, SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm()));
								NewIV = tempArr[0];
							}
							FRandom.generate(NewIV, SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm()));
							FKey.setIV(SBStrUtils.copy(NewIV));
						}
						// Usage octet 254 with iterated and salted S2K.
						FKey.setS2KUsage(((byte) -2));
						FKey.getS2K().setS2KType(((byte) 3));
						FKey.getS2K().setCount(((byte) 96));
						FRandom.generate(Salt, Salt != null ? Salt.length : 0);
						FKey.getS2K().setSalt(Salt);
						break;
				}
			}
			else
			{
				// Versions 2 and 3 ignore the S2K type; any protection just needs a cipher, with 1
				// as the fallback.
				if ((((TElPGPPublicKeyEntity)(FKey)).getVersion() == 3) || (((TElPGPPublicKeyEntity)(FKey)).getVersion() == 2))
				{
					switch (PrType.fpcOrdinal())
					{
						case  0 :
							FKey.setSymmetricAlgorithm(((byte) 0));
							FKey.setIV(SBUtils.emptyArray());
							break;
						case  1 :
						case  2 :
						case  3 :
							if (FKey.getSymmetricAlgorithm() == 0)
							{
								FKey.setSymmetricAlgorithm(((byte) 1));
								{
									byte[][] tempArr = new byte[][] { NewIV};
									SBUtils.setLength(tempArr, SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm()));
									NewIV = tempArr[0];
								}
								FRandom.generate(NewIV, SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm()));
								FKey.setIV(SBStrUtils.copy(NewIV));
							}
							break;
						default:
							// For version 4 an unknown PrType changes nothing; here it throws.
							throw new EElPGPInvalidDataException("Invalid parameter");
					}
				}
			}
			// The new passphrase must be set before setSecretData so the plaintext is encrypted
			// under it.
			setPassphrase(NewPassphrase);
			setSecretData(KeyData);
		}
		finally
		{
			// The plaintext key copy, IV and salt are released even when re-protection fails.
			releaseLock();
			{
				byte[][] tempArr_0 = new byte[][] { KeyData};
				SBUtils.releaseArray(tempArr_0, true);
				KeyData = tempArr_0[0];
			}
			{
				byte[][] tempArr_1 = new byte[][] { NewIV};
				byte[][] tempArr_2 = new byte[][] { Salt};
				SBUtils.releaseArrays(tempArr_1, tempArr_2);
				NewIV = tempArr_1[0];
				Salt = tempArr_2[0];
			}
		}
	}
	
	public final void sign(TElPGPPublicKey PublicKey, TElPGPCustomUser User, TElPGPSignature Signature, int CertType)
	{
		try
		{
			TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
			int SigClass = 0;
			TElPGPEntity Packet = null;
			TElHashFunction HashFunc = null;
			if (!FReadOnly)
			{
				throw new EElPGPKeyException("Key data not set");
			}
			
			HashFunc = null;
			// CertType 0-3 maps to certification signature classes 16-19.
			switch (CertType)
			{
				case  0 :
					SigClass = 16;
					
					break;
				case  1 :
					SigClass = 17;
					
					break;
				case  2 :
					SigClass = 18;
					
					break;
				case  3 :
					SigClass = 19;
					
					break;
				default:
					throw new EElPGPInvalidArgException("Invalid parameter");
			}
			Signature.setVersion((byte) calculateSignatureVersion(Signature));
			Signature.FSignature.setSignatureClass(((byte)(SigClass)));
			Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
			
			acquireLock();
			try
			{
				switch (Signature.getVersion())
				{
					case  4 :
						{
							TElHashFunction[] tempFunc = new TElHashFunction[1];
							SBPGPMD.mdInitialize(tempFunc, Signature.getHashAlgorithm());
							HashFunc = tempFunc[0];
						}
						{
							// FPacketData is emptied so only the packets saved below are hashed.
							byte[][] tempArr = new byte[][] { FPacketData};
							SBUtils.setLength(tempArr, 0);
							FPacketData = tempArr[0];
						}
						Packet = ((TElPGPCustomPublicKey)(PublicKey)).FKey;
						((FpcBaseProcVarType)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
						// Saving the packet with writePacketData as handler collects its bytes
						// into FPacketData instead of writing them anywhere.
						Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, Class.forName("[B"), Integer.TYPE, Integer.TYPE}));
						Packet.setWriteFlags(3);
						Packet.save(null, null);
						Packet.setWriteFlags(0);
						// The packet's own write handler is put back once its bytes are collected.
						Packet.setOnWrite(OldWriteHandler);
						if (User instanceof TElPGPUserID)
						{
							Packet = ((TElPGPUserID)(User)).FPacket;
						}
						else
						{
							if (User instanceof TElPGPUserAttr)
							{
								Packet = ((TElPGPUserAttr)(User)).FPacket;
							}
							else
							{
								throw new EElPGPUserException("Invalid parameter");
							}
						}
						((FpcBaseProcVarType)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
						Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, Class.forName("[B"), Integer.TYPE, Integer.TYPE}));
						Packet.setWriteFlags(3);
						Packet.save(null, null);
						Packet.setWriteFlags(0);
						Packet.setOnWrite(OldWriteHandler);
						/* hash signed data (using appropriate hash function) */
						HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
						{
							byte[][] tempArr = new byte[][] { FPacketData};
							SBUtils.setLength(tempArr, 0);
							FPacketData = tempArr[0];
						}
						break;
					case  3 :
						{
							TElHashFunction[] tempFunc = new TElHashFunction[1];
							SBPGPMD.mdInitialize(tempFunc, Signature.getHashAlgorithm());
							HashFunc = tempFunc[0];
						}
						{
							byte[][] tempArr = new byte[][] { FPacketData};
							SBUtils.setLength(tempArr, 0);
							FPacketData = tempArr[0];
						}
						Packet = ((TElPGPCustomPublicKey)(PublicKey)).FKey;
						((FpcBaseProcVarType)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
						Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, Class.forName("[B"), Integer.TYPE, Integer.TYPE}));
						Packet.setWriteFlags(3);
						Packet.save(null, null);
						Packet.setWriteFlags(0);
						Packet.setOnWrite(OldWriteHandler);
						// Version 3 signatures only certify user IDs; user attributes are
						// rejected.
						if (!(User instanceof TElPGPUserID))
						{
							throw new EElPGPUserException("Invalid parameter");
						}
						Packet = ((TElPGPUserID)(User)).FPacket;
						((FpcBaseProcVarType)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
						Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, Class.forName("[B"), Integer.TYPE, Integer.TYPE}));
						// Unlike version 4, the user ID is saved with write flag 1.
						Packet.setWriteFlags(1);
						Packet.save(null, null);
						Packet.setWriteFlags(0);
						Packet.setOnWrite(OldWriteHandler);
						HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
						{
							byte[][] tempArr = new byte[][] { FPacketData};
							SBUtils.setLength(tempArr, 0);
							FPacketData = tempArr[0];
						}
						break;
				}
			}
			finally
			{
				releaseLock();
			}
			Packet = null;
			// Once certified, the user is marked read-only.
			User.FReadOnly = true;
			// The signature is completed outside the lock, from the hash state built above.
			sign(HashFunc, Signature, 255);
		}
		catch (Throwable e)
		{
			// Also carries out checked exceptions such as those from Class.forName.
			throw rethrow$(e);
		}
	}
	
}

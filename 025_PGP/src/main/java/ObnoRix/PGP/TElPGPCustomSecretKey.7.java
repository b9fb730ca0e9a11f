package ObnoRix.PGP;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElElGamalKeyMaterial;
import ObnoRix.Base.TElElGamalPublicKeyCrypto;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Signs with the secret part of FKey, using FKeyMaterial when it already holds a secret key, or
 * FPreparedKM when it is set; FDestroyPreparedKM decides whether signing frees FPreparedKM.
 */
public class TElPGPCustomSecretKey extends TObject
{
	protected TElPGPSecretKeyEntity FKey;
	protected TElPublicKeyMaterial FKeyMaterial;
	boolean FReadOnly;

	protected TElPublicKeyMaterial FPreparedKM = null;
	protected boolean FDestroyPreparedKM;

	byte[] FPacketData;

	/**
	 * HashFunction must already hold the signed data; this method appends the signature fields and
	 * finalizes it, so the function cannot be reused afterwards. A SignatureClass of 255 keeps the
	 * class already set on Signature.
	 */
	public final void sign(TElHashFunction HashFunction, TElPGPSignature Signature, int SignatureClass)
	{
		try
		{
			int rSize = 0;
			int sSize = 0;
			int resSize = 0;
			byte[] sigR = new byte[0];
			byte[] sigS = new byte[0];
			byte[] resBytes = new byte[0];
			byte[] Hash = new byte[0];
			byte[] HashData = new byte[0];
			TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
			int cBodySize = 0;
			TElPublicKeyMaterial KeyMaterial = null;
			TElDSAPublicKeyCrypto DSACrypto = null;
			TElRSAPublicKeyCrypto RSACrypto = null;
			TSBPGPSignatureMaterial SigMaterial = new TSBPGPSignatureMaterial();
			TElECDSAPublicKeyCrypto ECDSACrypto = null;
			TElElGamalPublicKeyCrypto ElGamalCrypto = null;

			setSignatureFields(Signature);
			Signature.setHashAlgorithm(SBPGPUtils.translateMDAlgorithmToPGP(HashFunction.getAlgorithm()));
			if (SignatureClass != 255)
				Signature.FSignature.setSignatureClass((byte)(SignatureClass & 255));

			acquireLock();
			try
			{
				if ((Signature.FSignature.getVersion() & 255) == 4)
				{
					// Emptied first so that only the bytes written by the save below are hashed.
					byte[][] packetDataRef = { FPacketData };
					SBUtils.setLength(packetDataRef, 0);
					FPacketData = packetDataRef[0];

					// the signature packet is serialized into FPacketData through writePacketData
					((FpcBaseProcVarType)(Signature.FSignature.getOnWrite())).fpcDeepCopy(OldWriteHandler);
					Signature.FSignature.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] { TObject.class, TObject.class, byte[].class, int.class, int.class }));
					Signature.FSignature.setWriteFlags(9);
					Signature.FSignature.save(null, null);
					Signature.FSignature.setWriteFlags(0);
					// The caller's handler is restored, so the save has no effect beyond filling
					// FPacketData.
					Signature.FSignature.setOnWrite(OldWriteHandler);

					HashFunction.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);

					byte[][] hashDataRef = { HashData };
					SBUtils.setLength(hashDataRef, 6);
					HashData = hashDataRef[0];
					// The length is taken before FPacketData is emptied; for example, 300 bytes
					// give the trailer 04 FF 00 00 01 2C.
					cBodySize = (FPacketData != null) ? FPacketData.length : 0;
					packetDataRef[0] = FPacketData;
					SBUtils.setLength(packetDataRef, 0);
					FPacketData = packetDataRef[0];

					// V4 trailer: version, 0xFF and the big-endian length of the hashed packet data
					HashData[0] = 4;
					HashData[1] = (byte)255;
					HashData[2] = (byte)((cBodySize >>> 24) & 255);
					HashData[3] = (byte)((cBodySize >>> 16) & 255 & 255);
					HashData[4] = (byte)((cBodySize >>> 8) & 255 & 255);
					HashData[5] = (byte)(cBodySize & 255 & 255);
					
					HashFunction.update(HashData, 0, 6);
				}
				else if (((Signature.FSignature.getVersion() & 255) == 3) || ((Signature.FSignature.getVersion() & 255) == 2))
				{
					// V2 and V3 signatures hash the packet data without a length trailer.
					byte[][] packetDataRef = { FPacketData };
					SBUtils.setLength(packetDataRef, 0);
					FPacketData = packetDataRef[0];

					((FpcBaseProcVarType)(Signature.FSignature.getOnWrite())).fpcDeepCopy(OldWriteHandler);				
					Signature.FSignature.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] { TObject.class, TObject.class, byte[].class, int.class, int.class }));
					Signature.FSignature.setWriteFlags(9);
					Signature.FSignature.save(null, null);
					Signature.FSignature.setWriteFlags(0);
					Signature.FSignature.setOnWrite(OldWriteHandler);

					HashFunction.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
				}
				else
				{
					throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
				}

				TElHashFunction[] functions = { HashFunction };
				Hash = SBPGPMD.mdFinalize(functions);

				// Stores the first two hash bytes big-endian, for example A1 3C gives 0xA13C; the
				// hash must be at least two bytes long.
				Signature.FSignature.setLeftBits((short)((((0 + ((((Hash[0]) & 0xFF)) & 255)) << 8) + ((((Hash[1]) & 0xFF)) & 255)) & 0xFFFF));

				// The DigestInfo prefix is added here for RSA, which is why the RSA crypto below
				// has its own prefix turned off.
				if ((((FKey.getPublicKeyAlgorithm() & 255) == 1) || ((FKey.getPublicKeyAlgorithm() & 255) == 3)))
					Hash = SBPGPUtils.addPKCS1Prefix(Hash, Signature.getHashAlgorithm());
				rSize = 0;
				sSize = 0;
				resSize = 0;

				switch (getPublicKeyAlgorithm())
				{
					case 3:
					case 1:
					{
						// A key material without a secret part cannot sign, so a temporary one is
						// exported; it is freed in the finally block because it differs from
						// FKeyMaterial.
						if ((FKeyMaterial == null) || (!FKeyMaterial.getSecretKey()))
							KeyMaterial = exportKeyMaterial(false);
						else
							KeyMaterial = FKeyMaterial;

						RSACrypto = new TElRSAPublicKeyCrypto(0, null);
						RSACrypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
						RSACrypto.setUseAlgorithmPrefix(false);
						RSACrypto.setInputIsHash(true);
						RSACrypto.setKeyMaterial(KeyMaterial);
						try
						{
							// the first pass yields the buffer size, the second one signs
							resSize = 0;
							// The result is trimmed to the size returned by the second pass.
							resSize = RSACrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, resBytes, 0, resSize);
							byte[][] resRef = { resBytes };
							SBUtils.setLength(resRef, resSize);
							resBytes = resRef[0];
							resSize = RSACrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, resBytes, 0, resSize);
							SBUtils.setLength(resRef, resSize);
							resBytes = resRef[0];
						}
						finally
						{
							SBUtils.freeAndNil(new Object[] { RSACrypto });
							if (FKeyMaterial != KeyMaterial)
								SBUtils.freeAndNil(new Object[] { KeyMaterial });
						}

						SigMaterial.Value0 = SBPGPUtils.writeMPInt2(resBytes);

						break;
					}
					case 17:
					{
						// Prepared key material takes precedence but must match the algorithm, and
						// the secret values are exported into it before use.
						if (FPreparedKM != null)
						{
							if (!(FPreparedKM instanceof TElDSAKeyMaterial))
								throw new EElPGPInvalidOperationException("Invalid PGP key data");

							KeyMaterial = FPreparedKM;
							exportSecretKeyMaterial(KeyMaterial);
						}
						else
						{
							if ((FKeyMaterial == null) || (!FKeyMaterial.getSecretKey()))
								KeyMaterial = exportKeyMaterial(false);
							else
								KeyMaterial = FKeyMaterial;
						}

						DSACrypto = new TElDSAPublicKeyCrypto(4, null);
						DSACrypto.setInputIsHash(true);
						DSACrypto.setKeyMaterial(KeyMaterial);
						try
						{
							// the first pass yields the buffer size, the second one signs
							resSize = 0;
							resSize = DSACrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, resBytes, 0, resSize);
							byte[][] resRef = { resBytes };
							SBUtils.setLength(resRef, resSize);
							resBytes = resRef[0];
							resSize = DSACrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, resBytes, 0, resSize);
							SBUtils.setLength(resRef, resSize);
							resBytes = resRef[0];

							rSize = 0;
							sSize = 0;
							byte[][] rRef = { sigR };
							int[] rSizeRef = { rSize };
							byte[][] sRef = { sigS };
							int[] sSizeRef = { sSize };
							// decodeSignature also works in two passes: the first reports the
							// sizes of r and s, the second fills the sized buffers.
							DSACrypto.decodeSignature(resBytes, 0, resSize, rRef, 0, rSizeRef, sRef, 0, sSizeRef);
							rSize = rSizeRef[0];
							sSize = sSizeRef[0];
							SBUtils.setLength(rRef, rSize);
							SBUtils.setLength(sRef, sSize);
							DSACrypto.decodeSignature(resBytes, 0, resSize, rRef, 0, rSizeRef, sRef, 0, sSizeRef);
							sigR = rRef[0];
							rSize = rSizeRef[0];
							sigS = sRef[0];
							sSize = sSizeRef[0];
						}
						finally
						{
							SBUtils.freeAndNil(new Object[] { DSACrypto });
							// Prepared key material is freed only when FDestroyPreparedKM is set;
							// otherwise its owner keeps it. Material exported above is always
							// freed.
							if ((FPreparedKM != null) && FDestroyPreparedKM)
							{
								Object[] preparedRef = { FPreparedKM };
								SBUtils.freeAndNil(preparedRef);
								FPreparedKM = (TElPublicKeyMaterial) preparedRef[0];
							}
							else
							{
								if ((FPreparedKM == null) && (FKeyMaterial != KeyMaterial))
									SBUtils.freeAndNil(new Object[] { KeyMaterial });
							}
						}

						SigMaterial.Value0 = SBPGPUtils.writeMPInt2(sigR);
						SigMaterial.Value1 = SBPGPUtils.writeMPInt2(sigS);

						break;
					}
					case 20:
					{
						if (FPreparedKM != null)
						{
							if (!(FPreparedKM instanceof TElElGamalKeyMaterial))
								throw new EElPGPInvalidOperationException("Invalid PGP key data");

							KeyMaterial = FPreparedKM;
							exportSecretKeyMaterial(KeyMaterial);
						}
						else
							KeyMaterial = exportKeyMaterial(false);

						ElGamalCrypto = new TElElGamalPublicKeyCrypto(14, null);
						ElGamalCrypto.setInputIsHash(true);
						ElGamalCrypto.setKeyMaterial(KeyMaterial);
						try
						{
							// the first pass yields the buffer size, the second one signs
							resSize = 0;
							resSize = ElGamalCrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, resBytes, 0, resSize);
							byte[][] resRef = { resBytes };
							SBUtils.setLength(resRef, resSize);
							resBytes = resRef[0];
							resSize = ElGamalCrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, resBytes, 0, resSize);
							SBUtils.setLength(resRef, resSize);
							resBytes = resRef[0];

							rSize = 0;
							sSize = 0;
							byte[][] rRef = { sigR };
							int[] rSizeRef = { rSize };
							byte[][] sRef = { sigS };
							int[] sSizeRef = { sSize };
							ElGamalCrypto.decodeResult(resBytes, 0, resSize, rRef, 0, rSizeRef, sRef, 0, sSizeRef);
							rSize = rSizeRef[0];
							sSize = sSizeRef[0];
							SBUtils.setLength(rRef, rSize);
							SBUtils.setLength(sRef, sSize);
							ElGamalCrypto.decodeResult(resBytes, 0, resSize, rRef, 0, rSizeRef, sRef, 0, sSizeRef);
							sigR = rRef[0];
							rSize = rSizeRef[0];
							sigS = sRef[0];
							sSize = sSizeRef[0];
						}
						finally
						{
							SBUtils.freeAndNil(new Object[] { ElGamalCrypto });
							if ((FPreparedKM != null) && FDestroyPreparedKM)
							{
								Object[] preparedRef = { FPreparedKM };
								SBUtils.freeAndNil(preparedRef);
								FPreparedKM = (TElPublicKeyMaterial) preparedRef[0];
							}
							else
							{
								if (FPreparedKM == null)
									SBUtils.freeAndNil(new Object[] { KeyMaterial });
							}
						}

						SigMaterial.Value0 = SBPGPUtils.writeMPInt2(sigR);
						SigMaterial.Value1 = SBPGPUtils.writeMPInt2(sigS);

						break;
					}
					case 19:
					{
						if (FPreparedKM != null)
						{
							if (!(FPreparedKM instanceof TElECKeyMaterial))
								throw new EElPGPInvalidOperationException("Invalid PGP key data");

							KeyMaterial = FPreparedKM;
							exportSecretKeyMaterial(KeyMaterial);
						}
						else
						{
							if ((FKeyMaterial == null) || (!FKeyMaterial.getSecretKey()))
								KeyMaterial = exportKeyMaterial(false);
							else
								KeyMaterial = FKeyMaterial;
						}

						ECDSACrypto = new TElECDSAPublicKeyCrypto(15, null);
						ECDSACrypto.setInputIsHash(true);
						ECDSACrypto.setKeyMaterial(KeyMaterial);
						try
						{
							// the first pass yields the buffer size, the second one signs
							resSize = 0;
							resSize = ECDSACrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, resBytes, 0, resSize);
							byte[][] resRef = { resBytes };
							SBUtils.setLength(resRef, resSize);
							resBytes = resRef[0];
							resSize = ECDSACrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, resBytes, 0, resSize);
							SBUtils.setLength(resRef, resSize);
							resBytes = resRef[0];

							rSize = 0;
							sSize = 0;
							byte[][] rRef = { sigR };
							int[] rSizeRef = { rSize };
							byte[][] sRef = { sigS };
							int[] sSizeRef = { sSize };
							ECDSACrypto.decodeSignature(resBytes, 0, resSize, rRef, 0, rSizeRef, sRef, 0, sSizeRef);
							rSize = rSizeRef[0];
							sSize = sSizeRef[0];
							SBUtils.setLength(rRef, rSize);
							SBUtils.setLength(sRef, sSize);
							ECDSACrypto.decodeSignature(resBytes, 0, resSize, rRef, 0, rSizeRef, sRef, 0, sSizeRef);
							sigR = rRef[0];
							rSize = rSizeRef[0];
							sigS = sRef[0];
							sSize = sSizeRef[0];
						}
						finally
						{
							SBUtils.freeAndNil(new Object[] { ECDSACrypto });
							if ((FPreparedKM != null) && FDestroyPreparedKM)
							{
								Object[] preparedRef = { FPreparedKM };
								SBUtils.freeAndNil(preparedRef);
								FPreparedKM = (TElPublicKeyMaterial) preparedRef[0];
							}
							else
							{
								if ((FPreparedKM == null) && (FKeyMaterial != KeyMaterial))
									SBUtils.freeAndNil(new Object[] { KeyMaterial });
							}
						}

						SigMaterial.Value0 = SBPGPUtils.writeMPInt2(sigR);
						SigMaterial.Value1 = SBPGPUtils.writeMPInt2(sigS);

						break;
					}
					// These OpenPGP ids are encryption-only algorithms and are rejected for
					// signing.
					case 2:
					case 16:
					case 18:
					{
						throw new EElPGPUnsupportedAlgorithmException("Invalid signing algorithm");
					}
					default:
					{
						throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm");
					}
				}

				// The signature is made read-only only after its material is set; an exception
				// leaves it writable.
				Signature.FSignature.setSignatureMaterial(SigMaterial);
				Signature.FReadOnly = true;

			}
			finally
			{
				releaseLock();
				// Buffers that held the hash and signature values are released even when signing
				// fails.
				SBUtils.releaseArrays(new byte[][] { HashData }, new byte[][] { Hash }, new byte[][] { resBytes }, new byte[][] { sigR }, new byte[][] { sigS });
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}
}

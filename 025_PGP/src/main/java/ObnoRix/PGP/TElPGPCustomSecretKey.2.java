package ObnoRix.PGP;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRandom;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSymmetricCrypto;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPCustomSecretKey extends TObject
{
	boolean FUseOldPackets;
	TElRandom FRandom;
	String FPassphrase;
	byte[] FPacketData;
	boolean FReadOnly;
	boolean FEnabled;
	int FKeyHashAlgorithm;
	TElSharedResource FLock;

	protected TElPGPCustomPublicKey FPublicKey;
	protected TElPGPSecretKeyEntity FKey;
	protected TElPublicKeyMaterial FPreparedKM = null;
	protected TElPublicKeyMaterial FGenerationKM = null;
	protected int FQBits;
	protected int FCurve;
	protected TElPublicKeyMaterial FKeyMaterial;

	public final int getVersion()
	{
		int result = 0;
		result = ((TElPGPPublicKeyEntity)FKey).getVersion();
		return result;
	}

	public final int getCurve()
	{
		int result = 0;
		result = FCurve;
		if ((result == 0) && ((getPublicKeyAlgorithm() == 19) || (getPublicKeyAlgorithm() == 18)))
		{
			result = SBPGPUtils.pgpCurveByOID(((TElPGPPublicKeyEntity)FKey).getCurveOID());
		}
		return result;
	}

	public final void setCurve(int Value)
	{
		FCurve = Value;
	}

	protected final void setSecretData(byte[] Data)
	{
		byte[] SymKey = new byte[0];
		byte[] AData = new byte[0];
		byte[] EncData = new byte[0];
		byte[] LastIV = new byte[0];
		byte[] Digest = new byte[0];
		String HashStr = "";
		int SKSize = 0;
		int Position = 0;
		int Index = 0;
		int MPILen = 0;
		int Size = 0;
		int DataSize = 0;
		int IVSize = 0;
		TElSymmetricCrypto Crypto = null;
		int CheckSum = 0;
		int TmpLen = 0;

		acquireLock();
		try
		{
			Crypto = null;

			Digest = SBUtils.emptyArray();
			LastIV = SBUtils.emptyArray();

			if (((TElPGPPublicKeyEntity)FKey).getVersion() == 4)
			{
				SKSize = SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm() & 0xFF);

				{
					final byte[][] tempVar = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar, 0);
					tempVar[0] = SymKey;
					SBUtils.setLength(tempVar, 0);
					SymKey = tempVar[0];
				}

				if ((FKey.getSymmetricAlgorithm() & 0xFF) != 0)
				{
					if ((FKey.getS2KUsage() & 0xFF) == 0)
					{
						{
							final byte[][] tempVar = new byte[1][];
							system.fpc_initialize_array_dynarr(tempVar, 0);
							tempVar[0] = SymKey;
							SBUtils.setLength(tempVar, SKSize);
							SymKey = tempVar[0];
						}

						Index = 0;

						HashStr = getPassphrase();
						while (SKSize > Index)
						{
							if (SKSize - Index <= 16)
							{
								Size = SKSize - Index;
							}
							else
							{
								Size = 16;
							}

							Digest = SBPGPMD.mdHash(1, SBUtils.bytesOfString(HashStr), (HashStr == null) ? 0 : HashStr.length());
							SBUtils.sbMove(Digest, 0, SymKey, Index, Size);

							{
								final String[] tempVar = new String[1];
								system.fpc_initialize_array_unicodestring(tempVar, 0);
								tempVar[0] = HashStr;
								system.fpc_unicodestr_concat(tempVar, "\0", HashStr);
								HashStr = tempVar[0];
							}

							Index += Size;
						}
					}
					else
						SymKey = FKey.getS2K().getSymmetricKey(getPassphrase(), SKSize);
				}

				DataSize = (Data != null) ? Data.length : 0;

				AData = SBStrUtils.copy(Data);

				if ((FKey.getS2KUsage() & 0xFF) != 254)
				{
					{
						final byte[][] tempVar = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar, 0);
						tempVar[0] = AData;
						SBUtils.setLength(tempVar, DataSize + 2);
						AData = tempVar[0];
					}

					CheckSum = SBPGPUtils.calculateChecksum(Data) & 0xFFFF;
					AData[DataSize] = (byte)(CheckSum >>> 8 & 0xFF);
					AData[DataSize + 1] = (byte)(CheckSum & 0xFF & 0xFFFF & 0xFF);
					DataSize += 2;
				}
				else
				{
					TmpLen = DataSize + 20;

					{
						final byte[][] tempVar = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar, 0);
						tempVar[0] = AData;
						SBUtils.setLength(tempVar, TmpLen);
						AData = tempVar[0];
					}

					Digest = SBPGPMD.mdHash(2, AData, DataSize);
					SBUtils.sbMove(Digest, 0, AData, DataSize, 20);
					DataSize += 20;
				}

				{
					final byte[][] tempVar = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar, 0);
					tempVar[0] = EncData;
					SBUtils.setLength(tempVar, DataSize);
					EncData = tempVar[0];
				}

				{
					final TElSymmetricCrypto[] tempVar = new TElSymmetricCrypto[1];
					SBPGPUtils.symmetricInitialize(FKey.getSymmetricAlgorithm() & 0xFF, tempVar, SymKey, FKey.getIV());
					Crypto = tempVar[0];
				}

				{
					final byte[][] tempVar = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar, 0);
					tempVar[0] = EncData;
					DataSize = Crypto.encrypt(AData, 0, DataSize, tempVar, 0, DataSize);
					EncData = tempVar[0];
				}

				{
					final TElSymmetricCrypto[] tempVar = new TElSymmetricCrypto[1];
					tempVar[0] = Crypto;
					SBPGPUtils.symmetricFinalize(tempVar);
					Crypto = tempVar[0];
				}

				FKey.setEncryptedKey(EncData);
			}
			else if (((TElPGPPublicKeyEntity)FKey).getVersion() == 3 || ((TElPGPPublicKeyEntity)FKey).getVersion() == 2)
			{
				// Legacy keys accept only these symmetric algorithms
				int SymAlg = FKey.getSymmetricAlgorithm() & 0xFF;
				if (SymAlg != 0 && SymAlg != 1 && SymAlg != 3 && SymAlg != 4 && SymAlg != 7 && SymAlg != 9)
				{
					final Object[] tempVar = new Object[1];
					tempVar[0] = FKey.getSymmetricAlgorithm() & 0xFF;
					throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", tempVar));
				}

				SKSize = SBPGPUtils.skGetKeySize(getEncryptionAlgorithm());

				if ((FKey.getSymmetricAlgorithm() & 0xFF) != 0)
				{
					{
						final byte[][] tempVar = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar, 0);
						tempVar[0] = SymKey;
						SBUtils.setLength(tempVar, SKSize);
						SymKey = tempVar[0];
					}

					Index = 0;

					HashStr = getPassphrase();
					while (SKSize > Index)
					{
						if (SKSize - Index <= 16)
						{
							Size = SKSize - Index;
						}
						else
						{
							Size = 16;
						}

						Digest = SBPGPMD.mdHash(1, SBUtils.bytesOfString(HashStr), (HashStr == null) ? 0 : HashStr.length());
						SBUtils.sbMove(Digest, 0, SymKey, Index, Size);

						{
							final String[] tempVar = new String[1];
							system.fpc_initialize_array_unicodestring(tempVar, 0);
							tempVar[0] = HashStr;
							system.fpc_unicodestr_concat(tempVar, "\0", HashStr);
							HashStr = tempVar[0];
						}

						Index += Size;
					}
				}

				DataSize = (Data != null) ? Data.length : 0;

				{
					final byte[][] tempVar = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar, 0);
					tempVar[0] = EncData;
					SBUtils.setLength(tempVar, DataSize + 2);
					EncData = tempVar[0];
				}

				Position = 0;

				{
					final TElSymmetricCrypto[] tempVar = new TElSymmetricCrypto[1];
					SBPGPUtils.symmetricInitialize(FKey.getSymmetricAlgorithm() & 0xFF, tempVar, SymKey, FKey.getIV());
					Crypto = tempVar[0];
				}

				IVSize = (FKey.getIV() != null) ? FKey.getIV().length : 0;
				LastIV = SBStrUtils.copy(FKey.getIV(), 0, IVSize);

				// Each of the four secret MPIs is encrypted on its own; the length prefixes stay in clear
				Index = -1;
				do
				{
					Index = Index + 1;

					Crypto.getKeyMaterial().setIV(LastIV);

					MPILen = SBPGPUtils.mpIntSize(Data, Position, DataSize) - 2;

					{
						final byte[][] tempVar = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar, 0);
						tempVar[0] = EncData;
						MPILen = Crypto.encrypt(Data, Position + 2, MPILen, tempVar, Position + 2, MPILen);
						EncData = tempVar[0];
					}

					SBUtils.sbMove(Data, Position, EncData, Position, 2);

					// The next MPI continues with the last full cipher block as IV
					if (IVSize <= MPILen && IVSize > 0)
					{
						LastIV = SBStrUtils.copy(EncData, (MPILen - IVSize) / IVSize * IVSize + Position + 2, IVSize);
					}

					Position = Position + (MPILen + 2);
				}
				while (!(Index >= 3));

				{
					final TElSymmetricCrypto[] tempVar = new TElSymmetricCrypto[1];
					tempVar[0] = Crypto;
					SBPGPUtils.symmetricFinalize(tempVar);
					Crypto = tempVar[0];
				}

				CheckSum = SBPGPUtils.calculateChecksum(Data) & 0xFFFF;
				EncData[DataSize] = (byte)(CheckSum >>> 8 & 0xFF);
				EncData[DataSize + 1] = (byte)(CheckSum & 0xFF & 0xFFFF & 0xFF);
				FKey.setEncryptedKey(EncData);
			}
			else
				throw new EElPGPInvalidKeyException("Unknown PGP key version");
		}
		finally
		{
			releaseLock();

			{
				final byte[][] tempVar = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar, 0);
				tempVar[0] = SymKey;
				final byte[][] tempVar2 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar2, 0);
				tempVar2[0] = AData;
				final byte[][] tempVar3 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar3, 0);
				tempVar3[0] = EncData;
				final byte[][] tempVar4 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar4, 0);
				tempVar4[0] = LastIV;
				final byte[][] tempVar5 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar5, 0);
				tempVar5[0] = Digest;
				SBUtils.releaseArrays(tempVar, tempVar2, tempVar3, tempVar4, tempVar5);
				SymKey = tempVar[0];
				AData = tempVar2[0];
				EncData = tempVar3[0];
				LastIV = tempVar4[0];
				Digest = tempVar5[0];
				final String[] tempVar6 = new String[1];
				system.fpc_initialize_array_unicodestring(tempVar6, 0);
				tempVar6[0] = HashStr;
				SBUtils.releaseString(tempVar6);
				HashStr = tempVar6[0];
			}
		}
	}

	public final void setUseOldPackets(boolean Value)
	{
		FUseOldPackets = Value;
		((TElPGPEntity)FKey).setOldPacket(Value);
	}

	public final int getKeyHashAlgorithm()
	{
		int result = 0;

		int Len = 0;

		result = FKeyHashAlgorithm;
		if (result == -1)
		{
			if ((((TElPGPPublicKeyEntity)FKey).getPublicKeyAlgorithm() & 0xFF) == 17)
			{
				byte[] tempVar = ((TElPGPPublicKeyEntity)FKey).getDSAPublicGroupOrder();
				Len = (tempVar != null ? tempVar.length : 0);

				Len = SBPGPUtils.mpIntSize(((TElPGPPublicKeyEntity)FKey).getDSAPublicGroupOrder(), 0, Len) - 2;

				switch (Len)
				{
					case 20:
						result = 2;
						break;
					default:
						if (Len <= 28)
						{
							result = 11;
						}
						else
						{
							if (Len <= 32)
							{
								result = 8;
							}
							else
							{
								if (Len <= 48)
								{
									result = 9;
								}
								else
								{
									if (Len <= 64)
									{
										result = 10;
									}
								}
							}
						}
						break;
				}
			}
			else
			{
				if ((((TElPGPPublicKeyEntity)FKey).getPublicKeyAlgorithm() & 0xFF) == 19)
				{
					Len = SBPGPUtils.pgpCurveByOID(((TElPGPPublicKeyEntity)FKey).getCurveOID());
					switch (Len)
					{
						case 1:
							result = 8;
							break;
						case 2:
							result = 9;
							break;
						case 3:
							result = 10;
							break;
					}
				}
			}
		}
		return result;
	}

	public final void setKeyHashAlgorithm(int Value)
	{
		FKeyHashAlgorithm = Value;
	}

	public final int getQBits()
	{
		int result = 0;
		result = FQBits;
		if (result == 0 && (getPublicKeyAlgorithm() == 17))
		{
			result = SBPGPUtils.mpIntBitCount(((TElPGPPublicKeyEntity)FKey).getDSAPublicGroupOrder());
		}
		return result;
	}

	protected final void setSignatureFields(TElPGPSignature Signature)
	{
		TElPGPSignatureSubpacket Subpacket = null;

		if (!Signature.FReadOnly)
		{
			if ((Signature.FSignature.getVersion() & 0xFF) == 4)
			{
				if (Signature.getCreationTime().compareTo(SBUtils.dateTimeFromOADate(0.0)) == 0)
				{
					Signature.setCreationTime(SBPGPUtils.utcTime());
				}

				if (Signature.getExtensionCount(TSBPGPSignatureExtension.seIssuerKeyID) == 0)
				{
					Signature.addExtension(TSBPGPSignatureExtension.seIssuerKeyID, true, false);
				}

				Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seIssuerKeyID, 0);
				((TElPGPIssuerKeyIDSignatureSubpacket)Subpacket).setKeyID(keyID());
				Signature.FSignature.setPublicKeyAlgorithm(((TElPGPPublicKeyEntity)FKey).getPublicKeyAlgorithm() & 0xFF);
			}
			else
				if ((Signature.FSignature.getVersion() & 0xFF) == 3 || (Signature.FSignature.getVersion() & 0xFF) == 2)
				{
					if (Signature.getCreationTime().compareTo(SBUtils.dateTimeFromOADate(0.0)) == 0)
					{
						Signature.setCreationTime(SBPGPUtils.utcTime());
					}

					Signature.FSignature.setCreationTime(Signature.getCreationTime());
					Signature.FSignature.setKeyID(keyID());
					Signature.clearExtensions();
					Signature.FSignature.setPublicKeyAlgorithm(((TElPGPPublicKeyEntity)FKey).getPublicKeyAlgorithm() & 0xFF);
				}
				else
					throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
	}

	public TElPGPCustomSecretKey()
	{
		super();
		byte[] RndSeed = new byte[0];
		int Ticks = 0;
		int Hash = 0;
		int Index = 0;
		FLock = new TElSharedResource();
		try
		{
			FRandom = new TElRandom();

			{
				final byte[][] tempVar = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar, 0);
				tempVar[0] = RndSeed;
				SBUtils.setLength(tempVar, 0);
				RndSeed = tempVar[0];
			}

			Index = 0;

			while (1024 > Index)
			{
				{
					{
						final byte[][] tempVar = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar, 0);
						tempVar[0] = RndSeed;
						SBUtils.setLength(tempVar, Index + 8);
						RndSeed = tempVar[0];
					}

					if (Index % 37 >= 11)
					{
						if (Index % 37 >= 23)
						{
							Ticks = (int)SBUtils.getTickCount();
							SBUtils.sbMove(SBUtils.getByteArrayFromDWordLE(Ticks), 0, RndSeed, Index, 4);
							Index = Index + 4;
						}
						else
						{
							SBUtils.sbMove(SBUtils.getByteArrayFromInt64LE(SBUtils.getTickCount()), 0, RndSeed, Index, 8);
							Index = Index + 8;
						}
					}
					else
					{
						SBUtils.sbMove(SBUtils.getByteArrayFromInt64LE(SBUtils.getTickCount()), 0, RndSeed, Index, 8);
						Index = Index + 8;
					}

					Hash = SBPGPUtils.calculateChecksum(RndSeed) & 0xFFFF;

					{
						final byte[][] tempVar = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar, 0);
						tempVar[0] = RndSeed;
						SBUtils.setLength(tempVar, Index + 2);
						RndSeed = tempVar[0];
					}

					SBUtils.sbMove(SBUtils.getByteArrayFromWordLE((short)Hash), 0, RndSeed, Index, 2);
				}

				Index = Index + 2;
			}

			{
				final byte[][] tempVar = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar, 0);
				tempVar[0] = RndSeed;
				SBUtils.setLength(tempVar, Index);
				RndSeed = tempVar[0];
			}

			FRandom.randomize(RndSeed);

			{
				final String[] tempVar = new String[1];
				system.fpc_initialize_array_unicodestring(tempVar, 0);
				tempVar[0] = FPassphrase;
				SBUtils.setLength(tempVar, 0);
				FPassphrase = tempVar[0];
			}
			FReadOnly = false;
			FKey = new TElPGPSecretKeyEntity();
			FEnabled = true;
			FKeyHashAlgorithm = -1;
			FQBits = 0;
			FCurve = 0;
			FKeyMaterial = null;
		}
		finally
		{
			{
				final byte[][] tempVar = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar, 0);
				tempVar[0] = RndSeed;
				SBUtils.releaseArray(tempVar);
				RndSeed = tempVar[0];
			}
		}
	}

	@Override
	public void Destroy()
	{
		{
			final Object[] tempVar = new Object[1];
			tempVar[0] = FKey;
			SBUtils.freeAndNil(tempVar);
			FKey = (TElPGPSecretKeyEntity)tempVar[0];
		}

		{
			final Object[] tempVar = new Object[1];
			tempVar[0] = FRandom;
			SBUtils.freeAndNil(tempVar);
			FRandom = (TElRandom)tempVar[0];
		}

		if (FPreparedKM != null)
		{
			final Object[] tempVar = new Object[1];
			tempVar[0] = FPreparedKM;
			SBUtils.freeAndNil(tempVar);
			FPreparedKM = (TElPublicKeyMaterial)tempVar[0];
		}
		if (FGenerationKM != null)
		{
			final Object[] tempVar = new Object[1];
			tempVar[0] = FGenerationKM;
			SBUtils.freeAndNil(tempVar);
			FGenerationKM = (TElPublicKeyMaterial)tempVar[0];
		}
		{
			final Object[] tempVar = new Object[1];
			tempVar[0] = FPublicKey;
			SBUtils.freeAndNil(tempVar);
			FPublicKey = (TElPGPCustomPublicKey)tempVar[0];
		}

		if (FKeyMaterial != null)
		{
			final Object[] tempVar = new Object[1];
			tempVar[0] = FKeyMaterial;
			SBUtils.freeAndNil(tempVar);
			FKeyMaterial = (TElPublicKeyMaterial)tempVar[0];
		}

		{
			final Object[] tempVar = new Object[1];
			tempVar[0] = FLock;
			SBUtils.freeAndNil(tempVar);
			FLock = (TElSharedResource)tempVar[0];
		}

		{
			final byte[][] tempVar = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar, 0);
			tempVar[0] = FPacketData;
			SBUtils.releaseArray(tempVar);
			FPacketData = tempVar[0];
		}

		{
			final String[] tempVar = new String[1];
			system.fpc_initialize_array_unicodestring(tempVar, 0);
			tempVar[0] = FPassphrase;
			SBUtils.releaseString(tempVar);
			FPassphrase = tempVar[0];
		}

		super.Destroy();
	}

	public void assign(TElPGPCustomSecretKey Source)
	{
		if (!(Source instanceof TElPGPCustomSecretKey))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		FKey.assign(Source.FKey);
		FPublicKey.assign(Source.FPublicKey);
		FReadOnly = Source.FReadOnly;
		FPassphrase = Source.FPassphrase;
		FKeyHashAlgorithm = Source.FKeyHashAlgorithm;
		FQBits = Source.FQBits;
		FEnabled = Source.FEnabled;

		if (FKeyMaterial != null)
		{
			final Object[] tempVar = new Object[1];
			tempVar[0] = FKeyMaterial;
			SBUtils.freeAndNil(tempVar);
			FKeyMaterial = (TElPublicKeyMaterial)tempVar[0];
		}

		if (Source.FKeyMaterial != null)
		{
			FKeyMaterial = (TElPublicKeyMaterial)Source.FKeyMaterial.clone();
		}
	}

	public void assignTo(TElPGPCustomSecretKey Dest)
	{
		if (!(Dest instanceof TElPGPCustomSecretKey))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		Dest.assign(this);
	}
}

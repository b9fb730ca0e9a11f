package ObnoRix.SSLClient;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElDHPublicKeyCrypto;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TSBDHPublicKeyCryptoType;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSSL3HandshakeType;

public class TElSSLClient extends TElSSLClass
{
	protected TElRSAKeyMaterial FRSAParams;
	protected TElDHKeyMaterial FDHParams;
	protected byte[] FOutBuffer;
	protected byte[] FSSL3ClientRandom;
	protected TSSL3CipherSuite[] FSSL3CipherSuites;
	protected byte[] FSSL3PreMasterSecret;
	protected byte[] FSSL3DHPreMasterSecret;
	protected TSSL3CipherSuite FSSL3CurrentCipherSuite;
	protected TSSL3CipherSuite FSSL3PrevCipherSuite;
	protected TSSL3State FSSL3State;
	protected boolean FSecureHandshake;
	protected boolean FRenegotiating;
	protected TElClientSSLExtensions FExtensions;
	protected byte[] FSSL3SessionID;

	/**
	 * Builds and sends a ClientHello from FOutBuffer, whose body starts at index 9: version at
	 * 9-10, random at 11-42, session ID length at 43, session ID, suite list, then compression
	 * methods.
	 */
	protected final void ssl3SendClientHello()
	{
		byte[] TmpBuf;
		int i;
		int Len;
		int SCSVLen;
		int Offset;
		boolean IncludeFallbackSCSV;
		int SCSVIdx;
		TmpBuf = new byte[0];
		i = 0;
		Len = 0;
		SCSVLen = 0;
		Offset = 0;
		IncludeFallbackSCSV = false;
		SCSVIdx = 0;
		try
		{
			if ((!FSecureHandshake) && (FExtensions.getFallbackConnection()))
			{
				IncludeFallbackSCSV = true;
			}
			else
			{
				IncludeFallbackSCSV = false;
			}
			FOutBuffer[9] = (byte)((byte)(FSSLVersion.Major & 0xff) & 0xff);
			FOutBuffer[10] = (byte)((byte)(FSSLVersion.Minor & 0xff) & 0xff);
			// FClientMaxVersion is recorded here because ssl3SendClientKeyExchange later writes it
			// into the first two RSA pre-master secret bytes, so the hello has to be sent first.
			FClientMaxVersion.Major = (byte)((byte)(FSSLVersion.Major & 0xff) & 0xff);
			FClientMaxVersion.Minor = (byte)((byte)(FSSLVersion.Minor & 0xff) & 0xff);
			// Fills 32 random bytes, indices 0..31. They go to FSSL3ClientRandom and to FOutBuffer
			// 11..42.
			i = 0;
			{i--;
			do
			{
				i++;
                FSSL3ClientRandom [i] = (byte)(SBRandom.sbRndGenerate(256) & 0xff);
				FOutBuffer[i + 9 + 2] = (byte)((byte)(FSSL3ClientRandom[i] & 0xff) & 0xff);
			}
			while (!(i >= 31));}
			Offset = 0;
			if ((FRenegotiating == false))
			{
				FOutBuffer[43] = (byte)0;
			}
			else
			{
				// A session ID is offered only while renegotiating; otherwise its length byte is 0
				// and Offset stays 0.
				FOutBuffer[43] = (byte)((FSSL3SessionID != null ? FSSL3SessionID.length : 0) & 0xff);
				{i = 0;
				int stop = (FSSL3SessionID != null ? FSSL3SessionID.length : 0) - 1;
				if (i <= stop)
				{
					i--;
					do
					{
						i++;
						FOutBuffer[i + 44] = (byte)((byte)(FSSL3SessionID[i] & 0xff) & 0xff);		
					}
					while (!(i >= stop));
				}}
				Offset = (FSSL3SessionID != null ? FSSL3SessionID.length : 0);
			}
			// Each suite takes two bytes, so 10 suites give Len = 20.
			Len = ((FSSL3CipherSuites != null ? FSSL3CipherSuites.length : 0) << 1) & 0xffff;
			SCSVLen = 0;
			if (IncludeFallbackSCSV)
			{
				SCSVLen = SCSVLen + 2 & 0xffff;
			}
			// The declared list length covers the suites plus the two SCSV bytes when they are
			// included.
			FOutBuffer[Offset + 44] = (byte)(((Len + SCSVLen) >>> 8) & 0xff);
			FOutBuffer[Offset + 45] = (byte)((byte)((Len + SCSVLen) & 0xff) & 0xff);
			{i = 0;
			int stop = (Len >>> 1) - 1;
			if (i <= stop)
			{
				i--;
				do
				{
					i++;
					FOutBuffer[Offset + 46 + (i << 1)] = (byte)((byte)(FSSL3CipherSuites[i].First & 0xff) & 0xff);
					FOutBuffer[Offset + 46 + (i << 1) + 1] = (byte)((byte)(FSSL3CipherSuites[i].Second & 0xff) & 0xff);		
				}
				while (!(i >= stop));
			}}
			SCSVIdx = 0;
			if (IncludeFallbackSCSV)
			{
				// fallback signalling cipher suite value 0x56 0x00
				FOutBuffer[SCSVIdx + Offset + (Len + 46)] = 0x56;
				FOutBuffer[SCSVIdx + Offset + (Len + 46 + 1)] = 0x00;
				SCSVIdx = SCSVIdx + 2 & 0xffff;
			}
			// Len now includes the SCSV bytes, so the compression bytes and the total length both
			// account for them.
			Len = Len + (SCSVIdx & 0xffff) & 0xffff;
			// one compression method: null
			FOutBuffer[Offset + (Len + 46)] = 0x01;
			FOutBuffer[Offset + (Len + 47)] = 0x00;
			FSSL3State = TSSL3State.st3ClientHelloSent;
			if (FSecureHandshake == true)
			{
				FSSL3CurrentCipherSuite.fpcDeepCopy(FSSL3PrevCipherSuite);
			}
			byte[][] tmpBufRef = new byte[][] { TmpBuf };
			// Body length is 2 + 32 + 1 + Offset + 2 + Len + 2 = Offset + Len + 39. With 10
			// suites, no session ID and no SCSV that is 59 bytes, copied from FOutBuffer[9..67].
			SBUtils.setLength(tmpBufRef, Offset + (Len + 39));
			TmpBuf = tmpBufRef[0];
			SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));
			ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htClientHello, TmpBuf);
		}
		finally
		{
			byte[][] tmpBufRef = new byte[][] { TmpBuf };
			SBUtils.releaseArray(tmpBufRef);
			TmpBuf = tmpBufRef[0];
		}
	}

	/**
	 * Same layout, but the session ID always comes from OldSessionID and no fallback SCSV is
	 * added.
	 */
	protected final void ssl3SendClientHello(byte[] OldSessionID)
	{
		byte[] TmpBuf;
		int i;
		int Len;
		int SIDLen;
		TmpBuf = new byte[0];
		i = 0;
		Len = 0;
		SIDLen = 0;
		try
		{
			FOutBuffer[9] = (byte)((byte)(FSSLVersion.Major & 0xff) & 0xff);
			FOutBuffer[10] = (byte)((byte)(FSSLVersion.Minor & 0xff) & 0xff);
			FClientMaxVersion.Major = (byte)((byte)(FSSLVersion.Major & 0xff) & 0xff);
			FClientMaxVersion.Minor = (byte)((byte)(FSSLVersion.Minor & 0xff) & 0xff);
			i = 0;
			{i--;
			do
			{
				i++;
                FSSL3ClientRandom [i] = (byte)(SBRandom.sbRndGenerate(256) & 0xff);
				FOutBuffer[i + 9 + 2] = (byte)((byte)(FSSL3ClientRandom[i] & 0xff) & 0xff);
			}
			while (!(i >= 31));}
			{SIDLen = ((OldSessionID != null ? OldSessionID.length : 0) & 0xffff);
			// Only the low 8 bits of SIDLen fit in the length byte, while the offsets below use
			// the full SIDLen.
			FOutBuffer[43] = (byte)(byte)((byte)(SIDLen & 0xff) & 0xff);
			{i = 0;
			int stop = SIDLen - 1;
			if (i <= stop)
			{
				i--;
				do
				{
					i++;
					FOutBuffer[i + 44] = (byte)((byte)(OldSessionID[i] & 0xff) & 0xff);		
				}
				while (!(i >= stop));
			}}
			Len = ((FSSL3CipherSuites != null ? FSSL3CipherSuites.length : 0) << 1) & 0xffff;
			FOutBuffer[SIDLen + 44] = (byte)((Len >>> 8) & 0xff);
			FOutBuffer[SIDLen + 45] = (byte)((byte)(Len & 0xff & 0xffff & 0xff));
			{i = 0;
			int stop = (Len >>> 1) - 1;
			if (i <= stop)
			{
				i--;
				do
				{
					i++;
					FOutBuffer[SIDLen + 46 + (i << 1)] = (byte)((byte)(FSSL3CipherSuites[i].First & 0xff) & 0xff);
					FOutBuffer[SIDLen + 46 + (i << 1) + 1] = (byte)((byte)(FSSL3CipherSuites[i].Second & 0xff) & 0xff);		
				}
				while (!(i >= stop));
			}}
			// one compression method: null
			FOutBuffer[Len + (SIDLen + 46)] = 0x01;
			FOutBuffer[Len + (SIDLen + 47)] = 0x00;
			FSSL3State = TSSL3State.st3ClientHelloSent;
			byte[][] tmpBufRef = new byte[][] { TmpBuf };
			SBUtils.setLength(tmpBufRef, SIDLen + (Len + 39));
			TmpBuf = tmpBufRef[0];
			SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));
			ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htClientHello, TmpBuf);}
		}
		finally
		{
			byte[][] tmpBufRef = new byte[][] { TmpBuf };
			SBUtils.releaseArray(tmpBufRef);
			TmpBuf = tmpBufRef[0];
		}
	}

	/**
	 * Builds the ClientKeyExchange for the current suite. Ordinal 1 takes the RSA branch; ordinals
	 * 2, 3 and 4 take the DH branch. Any other ordinal sends nothing.
	 */
	protected final void ssl3SendClientKeyExchange()
	{
		byte[] EncPMS;
		byte[] DecPMS;
		byte[] TmpBuf;
		int i;
		short tmpByte;
		int EncPMSLen;
		int DecPMSLen;
		int ModLen;
		TElRSAPublicKeyCrypto Crypto;
		TElDHPublicKeyCrypto DHCrypto;
		EncPMS = new byte[0];
		DecPMS = new byte[0];
		TmpBuf = new byte[0];
		i = 0;
		tmpByte = 0;
		EncPMSLen = 0;
		DecPMSLen = 0;
		ModLen = 0;
		Crypto = null;
		DHCrypto = null;
		try
		{
			if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 1)
			{
				// The first two bytes carry the version offered in the ClientHello, not the
				// negotiated one. Bytes 2..47 are random, giving 48 bytes.
				FSSL3PreMasterSecret[0] = (byte)((byte)(FClientMaxVersion.Major & 0xff) & 0xff);
				FSSL3PreMasterSecret[1] = (byte)((byte)(FClientMaxVersion.Minor & 0xff) & 0xff);
				i = 2;
				{i--;
				do
				{
					i++;
					tmpByte = (short)((SBRandom.sbRndGenerate(255) + 1) & 0xff);
					FSSL3PreMasterSecret[i] = (byte)tmpByte;
				}
				while (!(i >= 47));}
				try
				{
					Crypto = new TElRSAPublicKeyCrypto();
					try
					{
						Crypto.setKeyMaterial(FRSAParams);
						Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
						EncPMSLen = 0;
						// The first call, made with an empty buffer, only obtains the output size.
						// The second call fills the buffer that was sized from it.
						EncPMSLen = Crypto.encrypt(FSSL3PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
						byte[][] encPMSRef = new byte[][] { EncPMS };
						SBUtils.setLength(encPMSRef, EncPMSLen);
						EncPMS = encPMSRef[0];
						EncPMSLen = Crypto.encrypt(FSSL3PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
						// When option bit 4 is clear, a result shorter than the modulus is
						// zero-padded on the left. For example, a 256-byte modulus and 255 bytes
						// of output give one leading zero.
						if (((short)(FOptions & 4)) == 0)
						{
							// left-pad the encrypted secret with zeros up to the modulus length
							byte[] publicModulus = FRSAParams.getPublicModulus();
							ModLen = (publicModulus != null ? publicModulus.length : 0);
							if (ModLen > EncPMSLen)
							{
								byte[][] paddedRef = new byte[][] { EncPMS };
								SBUtils.setLength(paddedRef, ModLen);
								EncPMS = paddedRef[0];
								// The move has to come before the fill, because the fill writes
								// over the start of the same buffer.
								SBUtils.sbMove(EncPMS, 0, EncPMS, ModLen - EncPMSLen, EncPMSLen);
								SBUtils.fillChar(EncPMS, ModLen - EncPMSLen, (byte)0, 0);
								EncPMSLen = ModLen;
							}
						}
					}
					finally
					{
						Object[] cryptoRef = new Object[] { Crypto };
						SBUtils.freeAndNil(cryptoRef);
						Crypto = (TElRSAPublicKeyCrypto)cryptoRef[0];
					}
				}
				catch (Exception __e)
				{
					if (SBUtils.defaultExceptionHandler(__e))
					{
						throw __e;
					}
					// If the handler does not rethrow, the message is still sent, with an empty
					// body.
					EncPMSLen = 0;
				}
				// The RSA body is the bare ciphertext with no length prefix, unlike the DH branch,
				// which adds a 2-byte prefix.
				SBUtils.sbMove(EncPMS, 0, FOutBuffer, 9, EncPMSLen);
				byte[][] tmpBufRef = new byte[][] { TmpBuf };
				SBUtils.setLength(tmpBufRef, EncPMSLen);
				TmpBuf = tmpBufRef[0];
				SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));
				ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, TmpBuf);
			}
			else
			{
				if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 3 || FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 2 || FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 4)
				{
					// Here all 48 bytes are random and are used only as input to DHCrypto.
					i = 0;
					{i--;
					do
					{
						i++;
						tmpByte = (short)((SBRandom.sbRndGenerate(255) + 1) & 0xff);
						FSSL3PreMasterSecret[i] = (byte)tmpByte;
					}
					while (!(i >= 47));}
					try
					{
						DHCrypto = new TElDHPublicKeyCrypto();
						try
						{
							DHCrypto.setKeyMaterial(FDHParams);
							DHCrypto.setCryptoType(TSBDHPublicKeyCryptoType.dhpktRaw);
							EncPMSLen = 0;
							EncPMSLen = DHCrypto.encrypt(FSSL3PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
							byte[][] encPMSRef = new byte[][] { EncPMS };
							SBUtils.setLength(encPMSRef, EncPMSLen);
							EncPMS = encPMSRef[0];
							EncPMSLen = DHCrypto.encrypt(FSSL3PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
							DecPMSLen = 0;
							// The decrypt output, with leading zeros trimmed, becomes
							// FSSL3DHPreMasterSecret. The encrypt output is what goes to the peer.
							DecPMSLen = DHCrypto.decrypt(FSSL3PreMasterSecret, 0, 48, DecPMS, 0, DecPMSLen);
							byte[][] decPMSRef = new byte[][] { DecPMS };
							SBUtils.setLength(decPMSRef, DecPMSLen);
							DecPMS = decPMSRef[0];
							DecPMSLen = DHCrypto.decrypt(FSSL3PreMasterSecret, 0, 48, DecPMS, 0, DecPMSLen);
							byte[][] dhPMSRef = new byte[][] { FSSL3DHPreMasterSecret };
							SBUtils.setLength(dhPMSRef, DecPMSLen);
							FSSL3DHPreMasterSecret = dhPMSRef[0];
							SBUtils.sbMove(DecPMS, 0, FSSL3DHPreMasterSecret, 0, DecPMSLen);
							FSSL3DHPreMasterSecret = SBUtils.trimLeadingZeros(FSSL3DHPreMasterSecret);
						}
						finally
						{
							Object[] dhCryptoRef = new Object[] { DHCrypto };
							SBUtils.freeAndNil(dhCryptoRef);
							DHCrypto = (TElDHPublicKeyCrypto)dhCryptoRef[0];
						}
					}
					catch (Exception __e)
					{
						if (SBUtils.defaultExceptionHandler(__e))
						{
							throw __e;
						}
						EncPMSLen = 0;
					}
					// This 2-byte big-endian length is why the body is EncPMSLen + 2 bytes long.
					// On failure it is just two zero bytes.
					FOutBuffer[9] = (byte)((byte)((EncPMSLen >>> 8) & 0xff) & 0xff);
					FOutBuffer[10] = (byte)((byte)(EncPMSLen & 0xff) & 0xff);
					SBUtils.sbMove(EncPMS, 0, FOutBuffer, 11, EncPMSLen);
					byte[][] tmpBufRef = new byte[][] { TmpBuf };
					SBUtils.setLength(tmpBufRef, EncPMSLen + 2);
					TmpBuf = tmpBufRef[0];
					SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));
					ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, TmpBuf);
				}
			}
		}
		finally
		{
			byte[][] encPMSRef = new byte[][] { EncPMS };
			SBUtils.releaseArray(encPMSRef);
			EncPMS = encPMSRef[0];
			byte[][] decPMSRef = new byte[][] { DecPMS };
			SBUtils.releaseArray(decPMSRef);
			DecPMS = decPMSRef[0];
			byte[][] tmpBufRef = new byte[][] { TmpBuf };
			SBUtils.releaseArray(tmpBufRef);
			TmpBuf = tmpBufRef[0];
		}
	}
}

package ObnoRix.SSLClient;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtension;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSSL3ContentType;
import ObnoRix.SSLCommon.TSSL3HandshakeType;
import org.freepascal.rtl.system;

/**
 * Builds and sends the client side of TLS and DTLS handshakes. FOutBuffer is shared scratch space
 * that these methods fill at fixed offsets, so it must be large enough for the biggest
 * ClientHello.
 */
public class TElSSLClient extends TElSSLClass
{

	/* protected */ protected byte[] FOutBuffer;

	/* protected */ protected long FTLS1ClientSeqNum;

	/* protected */ protected byte[] FTLS1ClientRandom;

	/* protected */ protected byte[] FTLS1SessionID;

	/* protected */ protected TSSL3CipherSuite[] FTLS1CipherSuites;

	/* protected */ protected TSSL3CipherSuite FTLS1CurrentCipherSuite;

	/* protected */ protected TSSL3CipherSuite FTLS1PrevCipherSuite;

	/* protected */ protected TSSL3State FTLS1State;

	/* protected */ protected boolean FSecureHandshake;

	/* protected */ protected boolean FRenegotiating;

	/* protected */ protected TElClientSSLExtensions FExtensions;

	/* protected */ protected int FMaxFragmentLength;

	/* protected */ protected byte[] FDTLSCookie;

	/* protected */ protected byte[] FClientHelloCache;

	/* protected */ protected String FSRPUsername;

	/* protected */ protected byte[] FLastClientVerify;
	protected boolean FUseExtendedMasterSecret;

	/* protected */ protected final void tls1SendOnHandshakeLayer(TSSL3HandshakeType HandshakeType, byte[] Buffer) {
		byte[] TmpBuf = new byte[0];
		try
		{
			int offset = 0, Len = 0;
			if (super.FUseDTLS)
			{
				dtlsScheduleHandshakeMessage(HandshakeType, Buffer, 0, (Buffer != null)?Buffer.length:0);
			}
			else
			{
				offset = 5;
				Len = (Buffer != null)?Buffer.length:0;

				// The 4-byte header follows the 5-byte record header: type, then a 24-bit
				// big-endian length. For example, Len 300 gives 00 01 2C.
				FOutBuffer[offset] = (byte)((byte)((byte)((SBSSLClient.SSL3HandshakeTypes[HandshakeType.fpcOrdinal()]) & 0xff) & 0xff));
				FOutBuffer[offset + 1] = (byte)((byte)(((Len) >>> 16) & 0xff));
				FOutBuffer[offset + 2] = (byte)((byte)((byte)(Len >>> 8)  & 0xff) & 0xff);
				FOutBuffer[offset + 3] = (byte)((byte)((byte)(Len)  & 0xff) & 0xff);

				// This path passes only a length. Buffer is not copied into FOutBuffer, and
				// nothing is added to the handshake hash.
				if (HandshakeType.fpcOrdinal() == 9)
				{
					tls1SendEncrypted(TSSL3ContentType.ctHandshake, (Len + 4), 0);
				}
				else
				{
					if ((HandshakeType.fpcOrdinal() != 1) || (!super.FUseDTLS) || (((FDTLSCookie != null)?FDTLSCookie.length:0) != 0))
					{
						byte [][]TmpBufCopy = new byte[1][];
						system.fpc_initialize_array_dynarr(TmpBufCopy, 0);
						TmpBufCopy[0] = TmpBuf;
						SBUtils.setLength(TmpBufCopy, 4);
						TmpBuf =TmpBufCopy[0];

						SBUtils.sbMove(FOutBuffer,offset, TmpBuf,0, 4);

						// The header is hashed before the body, in wire order.
						tls1AddToHash(TmpBuf);
						tls1AddToHash(Buffer);
					}
					else
					{
						byte [][]FClientHelloCacheCopy = new byte[1][];
						system.fpc_initialize_array_dynarr(FClientHelloCacheCopy, 0);
						FClientHelloCacheCopy[0] = FClientHelloCache;
						SBUtils.setLength(FClientHelloCacheCopy, Len);
						 FClientHelloCache= FClientHelloCacheCopy[0];

						SBUtils.sbMove(Buffer,0, FClientHelloCache,0, Len);
					}

					// Once FSecureHandshake is set, handshake messages go through the encrypted
					// path.
					if (!FSecureHandshake)
					{
						tls1SendOnRecordLayer(TSSL3ContentType.ctHandshake, TmpBuf, Buffer, 0);
					}
					else
					{
						tls1SendEncryptedHandshake(TmpBuf, Buffer, 0);
					}
				}
			}
		}
		finally { 
			
			 // The temporary header buffer is released on every exit, including exceptions.
			 byte [][]TmpBufCopy = new byte[1][];
			 system.fpc_initialize_array_dynarr(TmpBufCopy, 0);
			 TmpBufCopy[0] = TmpBuf;
			 SBUtils.releaseArray(TmpBufCopy);
			 TmpBuf =TmpBufCopy[0];

		}
		return;
	}

	/* protected */ protected final void tls1SendFragmented(TSSL3ContentType ContentType, byte[] Buffer1, byte[] Buffer2, byte[] Buffer3, boolean Encrypted, int Epoch) {
		byte[] Buf = new byte[0];
		try
		{
			int Index = 0, Len = 0, ChunkLen = 0, Size1 = 0, Size2 = 0, Size3 = 0;
			Size1 = (Buffer1 != null)?Buffer1.length:0;
			Size2 = (Buffer2 != null)?Buffer2.length:0;
			Size3 = (Buffer3 != null)?Buffer3.length:0;
			// When the total exceeds FMaxFragmentLength, the three buffers are joined and cut into
			// records of at most that size. For example, 5000 bytes at 2048 go out as 2048, 2048
			// and 904.
			if ((Size1 + Size2 + Size3) > FMaxFragmentLength)
			{
				Len = Size1 + Size2 + Size3;
				byte [][]BufCopy = new byte[1][];
				system.fpc_initialize_array_dynarr(BufCopy, 0);
				BufCopy[0] = Buf;
				SBUtils.setLength(BufCopy, Len);
				Buf =BufCopy[0];

				SBUtils.sbMove(Buffer1,0, Buf,0, Size1);
				SBUtils.sbMove(Buffer2,0, Buf,Size1, Size2);
				SBUtils.sbMove(Buffer3,0, Buf,Size1 + Size2, Size3);
				Index = 0;

				while (Len > Index)
				{
					ChunkLen = (int)SBUtils.min(Len - Index, FMaxFragmentLength);
					if (!Encrypted)
					{
						tls1SendOnRecordLayer(ContentType, SBUtils.cloneArray(Buf,Index, ChunkLen), Epoch);
					}
					else
					{
						tls1SendEncrypted(ContentType, SBUtils.cloneArray(Buf,Index, ChunkLen), Epoch);
					}

					Index += ChunkLen;
				}
			}
			else
			{
				// When the total fits, unencrypted data goes out as one record and encrypted data
				// as one record per non-empty buffer.
				if (!Encrypted)
				{
					// The overload is chosen by the last non-empty buffer, so empty buffers before
					// it are still passed.
					if (Size3 != 0)
					{
						tls1SendOnRecordLayer(ContentType, Buffer1, Buffer2, Buffer3, Epoch);
					}
					else
					{
						if (Size2 != 0)
						{
							tls1SendOnRecordLayer(ContentType, Buffer1, Buffer2, Epoch);
						}
						else
						{
							tls1SendOnRecordLayer(ContentType, Buffer1, Epoch);
						}

					}

				}
				else
				{
					if (Size1 > 0)
					{
						tls1SendEncrypted(ContentType, Buffer1, Epoch);
					}

					if (Size2 > 0)
					{
						tls1SendEncrypted(ContentType, Buffer2, Epoch);
					}

					if (Size3 > 0)
					{
						tls1SendEncrypted(ContentType, Buffer3, Epoch);
					}

				}

			}

		}
		finally { 
			 byte [][]BufCopy = new byte[1][];
			 system.fpc_initialize_array_dynarr(BufCopy, 0);
			 BufCopy[0] = Buf;
			 SBUtils.releaseArray(BufCopy);
			 Buf =BufCopy[0];
		}
		return;
	}

	/* protected */ protected final void tls1SendOnChangeCipherSpecLayer() {
		// The record payload starts after a 5-byte header, or after 13 bytes with DTLS.
		int Index = 0, Len = 0;
		if (!(super.FUseDTLS))
		{
			Index = 5;
		}
		else
		{
			Index = 5 + 8;
		}
		FTLS1State = TSSL3State.st3ClientChangeCipherSpecSent;
		if ((!FSecureHandshake) && (!(super.FUseDTLS)))
		{
			// All ones is -1 as a long, so one increment wraps it to 0.
			FTLS1ClientSeqNum = 0xFFFFFFFFFFFFFFFFL;
		}
		// The change cipher spec body is the single byte 1.
		FOutBuffer[0] = (byte)((byte)((byte)(1) & 0xff) & 0xff);
		if (!(super.FUseDTLS))
		{
			if (!FSecureHandshake)
			{
				tls1SendOnRecordLayer(TSSL3ContentType.ctChangeCipherSpec, SBUtils.getByteArrayFromByte((byte)((byte)((byte)(1) & 0xff) & 0xff)), 0);
			}
			else
			{
				FOutBuffer[Index] = (byte)((byte)((byte)(FOutBuffer[0]) & 0xff) & 0xff);
				tls1SendEncrypted(TSSL3ContentType.ctChangeCipherSpec, 1, 0);
			}

		}
		else
		{
			// Without option bit 2 the DTLS message is that one byte. With the bit set, two more
			// bytes follow: 0 and the low byte of FDTLSHandshakeMessageSeq.
			if ((byte)((byte)(getOptions()) & 2) != 2)
			{
				Len = 1;
			}
			else
			{
				FOutBuffer[1] = (byte)(0);
				FOutBuffer[2] = (byte)((byte)(FDTLSHandshakeMessageSeq) & 0xff);
				Len = 3;
			}

			dtlsScheduleChangeCipherSpecMessage(FOutBuffer, 0, Len);
		}

		return;
	}

	/* protected */ protected final void tls1SendClientHello(boolean PreserveRandom) {
		byte[] TmpBuf = new byte[0];
		try
		{
			int idx = 0, SIDSize = 0, Dt = 0, ComprLen = 0, ExtensionLen = 0, CookieSize = 0, offset = 0, CSSectionLen = 0, SCSVLen = 0, SCSVIdx = 0;
			boolean IncludeRenegSCSV = false;
			boolean IncludeFallbackSCSV = false;
			boolean Found = false;

			IncludeFallbackSCSV = IncludeRenegSCSV = false;
			if ((((short)((short)(getVersions()) & 1)) == 0) && (((short)((short)(getVersions()) & 2)) == 0))
			{
				if ((super.FRenegotiationAttackPreventionMode.fpcOrdinal() - 1 ^ 0x80000000) >= -2147483646)// mode ordinal is neither 1 nor 2
				{
					((TElCustomSSLExtension) (((TElCustomSSLExtensions)(FExtensions)).getRenegotiationInfo())).setEnabled(false);
				}
				else
				{
					((TElCustomSSLExtension) (((TElCustomSSLExtensions)(FExtensions)).getRenegotiationInfo())).setEnabled(true);
					// On a first handshake renegotiation_info is empty and may be signaled by the
					// SCSV instead. Once FSecureHandshake is set, it carries FLastClientVerify.
					if (!FSecureHandshake)
					{
						((TElCustomSSLExtensions)(FExtensions)).getRenegotiationInfo().setInfo(SBUtils.emptyArray());
						if (((TElCustomSSLExtensions)(FExtensions)).getRenegotiationInfo().getUseSignalingCipherSuite())
						{
							IncludeRenegSCSV = true;
						}

					}
					else
					{
						((TElCustomSSLExtensions)(FExtensions)).getRenegotiationInfo().setInfo(FLastClientVerify);
					}

				}

			}

			if (((((short)((short)(getVersions()) & 1)) == 0)) && (((((short)((short)(getVersions()) & 8)) == 8) || (((short)((short)(getVersions()) & 16)) == 16)) && (((short)((short)(getOptions()) & 64)) != 64)))
			{
				((TElCustomSSLExtensions)(FExtensions)).getSignatureAlgorithms().enableAllSupported();
				((TElCustomSSLExtension) (((TElCustomSSLExtensions)(FExtensions)).getSignatureAlgorithms())).setEnabled(true);
			}

			if (FExtensions.getFallbackConnection())
			{
				IncludeFallbackSCSV = true;
			}

			if (((FSRPUsername != null)?FSRPUsername.length():0) <= 0)
			{
				((TElCustomSSLExtension) (((TElCustomSSLExtensions)(FExtensions)).getSRP())).setEnabled(false);
			}
			else
			{
				((TElCustomSSLExtension) (((TElCustomSSLExtensions)(FExtensions)).getSRP())).setEnabled(true);
				((TElCustomSSLExtensions)(FExtensions)).getSRP().setName(FSRPUsername);
			}

			Found = false;
			idx = 0;
			do
			{
				if (getCipherSuite(SBSSLClient.TLS1Suites[idx]) && (SBSSLClient.TLS1SuitesExchanges[idx].fpcOrdinal() - 9 ^ 0x80000000) < -2147483642)// exchange ordinal in 9..14
				{
					Found = true;
					break;
				}

				++idx;
			}
			while (idx <= 228);
			// If no enabled suite in TLS1Suites[0..228] has one of those exchanges, the EC curve
			// and point extensions are left out.
			if (!Found)
			{
				((TElCustomSSLExtension) (((TElCustomSSLExtensions)(FExtensions)).getECCurves())).setEnabled(false);
				((TElCustomSSLExtension) (((TElCustomSSLExtensions)(FExtensions)).getECPoints())).setEnabled(false);
			}

			if (FSecureHandshake)
			{
				FTLS1CurrentCipherSuite.fpcDeepCopy(FTLS1PrevCipherSuite);
			}

			if (!(super.FUseDTLS))
			{
				// The non-DTLS body starts at 9, after the 5-byte record header and the 4-byte
				// handshake header that tls1SendOnHandshakeLayer writes at 5..8. The body is
				// copied out of FOutBuffer below.
				offset = 9;
			}
			else
			{
				offset = 17;
			}

			FOutBuffer[offset] = (byte)((byte)((byte)(FSSLVersion.Major) & 0xff) & 0xff);
			FOutBuffer[offset + 1] = (byte)((byte)((byte)(FSSLVersion.Minor) & 0xff) & 0xff);
			FClientMaxVersion.Major = (byte)((byte)((byte)(FSSLVersion.Major) & 0xff) & 0xff);
			FClientMaxVersion.Minor = (byte)((byte)((byte)(FSSLVersion.Minor) & 0xff) & 0xff);
			if (!PreserveRandom)
			{
				// Bytes 4..31 are random. Bytes 0..3 receive the big-endian seconds count after
				// the loop.
				idx = 4;
				do
				{
					Dt = SBRandom.sbRndGenerate(0);
					FTLS1ClientRandom[idx] = (byte)((byte)(Dt) & 0xff);
					FOutBuffer[offset + 2 + idx] = (byte)((byte)((byte)(FTLS1ClientRandom[idx]) & 0xff) & 0xff);
					++idx;
				}
				while (idx <= 31);
				Dt = SBSSLClient.getSecondsCount();
				FTLS1ClientRandom[0] = (byte)((byte)(Dt >>> 24) & 0xff);
				FTLS1ClientRandom[1] = (byte)((byte)(((int)((Dt) >>> 16)) & 0xff) & 0xff);
				FTLS1ClientRandom[2] = (byte)((byte)((byte)((Dt) >>> 8) & 0xff) & 0xff);
				FTLS1ClientRandom[3] = (byte)((byte)((byte)(Dt) & 0xff) & 0xff);

				SBUtils.sbMove(FTLS1ClientRandom,0, FOutBuffer,offset + 2, 4);
			}
			else
			{
				// Resends all 32 bytes of the earlier random unchanged.
				SBUtils.sbMove(FTLS1ClientRandom,0, FOutBuffer,offset + 2, 32);
			}

			SIDSize = 0;
			// A session ID is offered only when renegotiating. Its length goes into one byte, so
			// only the low 8 bits of the length are written.
			if (!FRenegotiating)
			{
				FOutBuffer[offset + 34] = (byte)(0);
			}
			else
			{
				FOutBuffer[offset + 34] = (byte)((byte)(((FTLS1SessionID != null)?FTLS1SessionID.length:0)) & 0xff);
				for (idx = 0; idx <= ((FTLS1SessionID != null)?FTLS1SessionID.length:0) - 1; ++idx)
				{
					FOutBuffer[offset + 35 + idx] = (byte)((byte)((byte)(FTLS1SessionID[idx]) & 0xff) & 0xff);
				}
				SIDSize = (FTLS1SessionID != null)?FTLS1SessionID.length:0;
			}

			byte [][]FClientHelloCacheCopy = new byte[1][];
			system.fpc_initialize_array_dynarr(FClientHelloCacheCopy, 0);
			FClientHelloCacheCopy[0] = FClientHelloCache;
			// The cached hello is emptied before every new hello is built.
			SBUtils.setLength(FClientHelloCacheCopy, 0);
			 FClientHelloCache= FClientHelloCacheCopy[0];
			if (!(super.FUseDTLS))
			{
				CookieSize = 0;
			}
			else
			{
				CookieSize = (FDTLSCookie != null)?FDTLSCookie.length:0;
				FOutBuffer[offset + 35 + SIDSize] = (byte)(CookieSize & 0xFF);
				SBUtils.sbMove(FDTLSCookie,0, FOutBuffer,offset + 36 + SIDSize, CookieSize);
				// The extra 1 counts the cookie length byte, so every later offset skips it.
				// Without DTLS there is neither a length byte nor a cookie.
				++CookieSize;
			}

			SCSVLen = 0;
			if (IncludeRenegSCSV)
			{
				SCSVLen += 2;
			}

			if (IncludeFallbackSCSV)
			{
				SCSVLen += 2;
			}

			CSSectionLen = ((FTLS1CipherSuites != null)?FTLS1CipherSuites.length:0) << 1;
			FOutBuffer[offset + 35 + SIDSize + CookieSize] = (byte)((byte)(CSSectionLen + SCSVLen >>> 8) & 0xFF);
			FOutBuffer[offset + 36 + SIDSize + CookieSize] = (byte)((byte)((byte)(CSSectionLen + SCSVLen) & 0xff) & 0xff);

			for (idx = 0; idx <= ((FTLS1CipherSuites != null)?FTLS1CipherSuites.length:0) - 1; ++idx)
			{
				FOutBuffer[offset + 37 + (idx << 1) + SIDSize + CookieSize] = (byte)((byte)((byte)(FTLS1CipherSuites[idx].First) & 0xff) & 0xff);
				FOutBuffer[offset + 37 + (idx << 1) + 1 + SIDSize + CookieSize] = (byte)((byte)((byte)(FTLS1CipherSuites[idx].Second) & 0xff) & 0xff);
			}
			SCSVIdx = 0;
			if (IncludeRenegSCSV)
			{
				// Renegotiation signaling suite 0x00FF.
				FOutBuffer[offset + 37 + CSSectionLen + SIDSize + CookieSize + SCSVIdx] = (byte)(0);
				FOutBuffer[offset + 37 + CSSectionLen + SIDSize + CookieSize + SCSVIdx + 1] = (byte)(0xFF);
				SCSVIdx += 2;
			}

			if (IncludeFallbackSCSV)
			{
				// Fallback signaling suite 0x5600.
				FOutBuffer[offset + 37 + CSSectionLen + SIDSize + CookieSize + SCSVIdx] = (byte)((byte)(86));
				FOutBuffer[offset + 37 + CSSectionLen + SIDSize + CookieSize + SCSVIdx + 1] = (byte)(0);
				SCSVIdx += 2;
			}

			// From here on CSSectionLen also counts the SCSVs, so compression and extensions land
			// after them.
			CSSectionLen += SCSVIdx;
			// The null method 0 is always offered, and it comes last. ComprLen includes the list
			// length byte.
			if (!FCompressionAlgorithms[0])
			{
				FOutBuffer[offset + 37 + CSSectionLen + SIDSize + CookieSize] = 2;
				FOutBuffer[offset + 37 + CSSectionLen + 1 + SIDSize + CookieSize] = (byte)((byte)((byte)(1) & 0xff) & 0xff);
				FOutBuffer[offset + 37 + CSSectionLen + 2 + SIDSize + CookieSize] = (byte)(0);
				ComprLen = 3;
			}
			else
			{
				FOutBuffer[offset + 37 + CSSectionLen + SIDSize + CookieSize] = 1;
				FOutBuffer[offset + 37 + CSSectionLen + 1 + SIDSize + CookieSize] = (byte)(0);
				ComprLen = 2;
			}

			if ((!(((((short)((short)(getVersions()) & 1)) != 0)) || (((short)((short)(getVersions()) & 2)) != 0))) || (super.FUseDTLS))
			{
				ExtensionLen = 14336;

				// While the signaling suite is sent, the renegotiation_info extension is switched
				// off so the hello never carries both. It is switched back on after the extensions
				// are written.
				if (IncludeRenegSCSV)
				{
					((TElCustomSSLExtension) (((TElCustomSSLExtensions)(FExtensions)).getRenegotiationInfo())).setEnabled(false);
				}

				if (FUseExtendedMasterSecret)
				{
					((TElCustomSSLExtension) (((TElCustomSSLExtensions)(FExtensions)).getExtendedMasterSecret())).setEnabled(true);
				}

				doExtensionsPrepared();

				byte [][]TmpBufCopy = new byte[1][];
				system.fpc_initialize_array_dynarr(TmpBufCopy, 0);
				TmpBufCopy[0] = TmpBuf;
				tls1WriteExtensions(TmpBufCopy);
				TmpBuf =TmpBufCopy[0];

				ExtensionLen = (TmpBuf != null)?TmpBuf.length:0;

				SBUtils.sbMove(TmpBuf,0, FOutBuffer,offset + 37 + CSSectionLen + ComprLen + SIDSize + CookieSize, ExtensionLen);
				if (IncludeRenegSCSV)
				{
					((TElCustomSSLExtension) (((TElCustomSSLExtensions)(FExtensions)).getRenegotiationInfo())).setEnabled(true);
				}

			}
			else
			{
				ExtensionLen = 0;
			}

			// The state is set before the hello goes out, so it already reads as sent if sending
			// throws.
			FTLS1State = TSSL3State.st3ClientHelloSent;
			if (FSecureHandshake)
			{
				FTLS1CurrentCipherSuite.fpcDeepCopy(FTLS1PrevCipherSuite);
			}

			byte [][]TmpBufCopy = new byte[1][];
			system.fpc_initialize_array_dynarr(TmpBufCopy, 0);
			TmpBufCopy[0] = TmpBuf;
			// The body is 37 fixed bytes (2 version, 32 random, 1 session ID length, 2 suite-list
			// length) plus the variable parts. For example, 10 suites with the renegotiation SCSV,
			// no session ID, no cookie, one compression method and no extensions give 37 + 22 + 2
			// = 61.
			SBUtils.setLength(TmpBufCopy, 37 + CSSectionLen + ComprLen + SIDSize + CookieSize + ExtensionLen);
			TmpBuf =TmpBufCopy[0];

			SBUtils.sbMove(FOutBuffer,offset, TmpBuf,0, ((TmpBuf != null)?TmpBuf.length:0));
			tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientHello, TmpBuf);
		}
		finally { 
			 byte [][]TmpBufCopy = new byte[1][];
			 system.fpc_initialize_array_dynarr(TmpBufCopy, 0);
			 TmpBufCopy[0] = TmpBuf;
			 SBUtils.releaseArray(TmpBufCopy);
			 TmpBuf =TmpBufCopy[0];
		}
		return;
	}
}

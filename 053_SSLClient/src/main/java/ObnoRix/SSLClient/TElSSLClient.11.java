package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSSL3ContentType;
import ObnoRix.SSLCommon.TSSL3HandshakeType;

public class TElSSLClient extends TElSSLClass 
{
	protected byte[] FOutBuffer;
	protected byte[] FByteHandshakeBuffer;
	protected int FByteHandshakeBufferIndex;
	protected TElSymmetricCrypto FOutputCrypto;
	protected byte[] FSSL3MasterSecret;
	protected TSSL3CipherSuite FSSL3CurrentCipherSuite;
	protected TSSL3CipherSuite FSSL3PrevCipherSuite;
	protected TSSL3State FSSL3State;
	protected boolean FSecureHandshake;
	protected boolean FRenegotiating;
	protected TElMemoryCertStorage FClientCertificates;
	
		protected final void ssl3SendClientCertificate() {
		byte[] certList = new byte[0];
		int index = 0;
		int totalLen = 0;
		int certSize = 0;
		int pos = 0;
		try 
		
		{
			// With an empty storage the client sends a no_certificate warning alert instead of a
			// Certificate message.
			if (((TElCustomCertStorage)(FClientCertificates)).getCount() <= 0) {
				ssl3SendAlert(TSBAlertLevel.alWarning, TSBAlertDescription.adNoCertificate);
			} else {
				totalLen = 0;
				int stop119 = (((TElCustomCertStorage)(FClientCertificates)).getCount() - 1);
				index = 0;
				if (stop119 >= index) {
					index--;
					do {
						index++;
						totalLen = (int)((int)totalLen + (int)((TElX509Certificate)(((TElCustomCertStorage)(FClientCertificates)).getCertificate(index))).getCertificateSize());
						// Each entry costs its own size plus a 3-byte length prefix. For
						// certificates of 500 and 700 bytes, totalLen is 1206 and the buffer is
						// 1209.
						totalLen = (int)((int)totalLen + (int)3);
					} while (!(stop119 <= index));
				}
				byte[][] certListRef = { certList };
				SBUtils.setLength(certListRef, totalLen + 3);
				certList = certListRef[0];
				pos = 0;
				// lengths are written as 24-bit big-endian values
				certList[pos] = (byte)(((totalLen >>> (24 - 8) & 0xff)) & 0xff);;
				certList[pos + 1] = (byte)(((totalLen >>> (16 - 8) & 0xff & 0xff)) & 0xff);;
				certList[pos + 2] = (byte)(((totalLen & 0xff & 0xff)) & 0xff);;
				pos = (int)((int)pos + (int)3);
				int stop359 = (((TElCustomCertStorage)(FClientCertificates)).getCount() - 1);
				index = 0;
				if (stop359 >= index) {
					index--;
					do {
						index++;
						certSize = ((TElX509Certificate)(((TElCustomCertStorage)(FClientCertificates)).getCertificate(index))).getCertificateSize();
						certList[pos] = (byte)(((certSize >>> (24 - 8) & 0xff)) & 0xff);;
						certList[pos + 1] = (byte)(((certSize >>> (16 - 8) & 0xff & 0xff)) & 0xff);;
						certList[pos + 2] = (byte)(((certSize & 0xff & 0xff)) & 0xff);;
						pos = (int)((int)pos + (int)3);
						SBUtils.sbMove((byte[])(((TElX509Certificate)(((TElCustomCertStorage)(FClientCertificates)).getCertificate(index)))
							.getCertificateBinary()), 
												0, 
												certList,
												pos, 
												(int)certSize);
						pos = (int)((int)pos + (int)certSize);
					} while (!(stop359 <= index));
				}
				ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htCertificate, certList);
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { certList });
		}
	}

	
	protected final void ssl3SendCertificateVerify() {
		byte[] digest = new byte[0];
		byte[] md128 = new byte[0];
		byte[] md160 = new byte[0];
		byte[] pad = new byte[0];
		byte[] tmpBuf= new byte[0];
		TElHashFunction md5Ctx = null;
		TElHashFunction shaCtx = null;
		int sigSize = 0;
		TElX509Certificate cert = null;
		TElRSAPublicKeyCrypto crypto = null;
		TElRSAKeyMaterial keyMaterial = null;
		TElDSAPublicKeyCrypto dsaCrypto = null;
		TElDSAKeyMaterial dsaKeyMaterial = null;
		int i = 0;
		try 
		
		{
			byte[][] padRef = { pad };
			SBUtils.setLength(padRef, 48);
			pad = padRef[0];
			crypto = null;
			keyMaterial = null;
			dsaCrypto = null;
			dsaKeyMaterial = null;
			byte[][] digestRef = { digest };
			SBUtils.setLength(digestRef, 36);
			digest = digestRef[0];
			// This runs before FSSL3MasterSecret is hashed below; only its first 48 bytes are
			// read.
			ssl3PreCalculateKeys();
			md5Ctx = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
			shaCtx = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
			try 
			{
				// SSL 3.0 inner hash with pad 0x36, outer hash with pad 0x5C
				md5Ctx.update(FByteHandshakeBuffer, 0, FByteHandshakeBufferIndex);
				md5Ctx.update(FSSL3MasterSecret, 0, 48);
				shaCtx.update(FByteHandshakeBuffer, 0, FByteHandshakeBufferIndex);
				shaCtx.update(FSSL3MasterSecret, 0, 48);
				i = 0;
				i--;
				do {
					i++;
					pad[i] = 0x36;
				} while (!(i == 47));
				md5Ctx.update(pad, 0, 48);
				// SHA-1 takes only 40 pad bytes while MD5 takes 48, as SSL 3.0 specifies.
				shaCtx.update(pad, 0, 40);
				md128 = md5Ctx.finish();
				md160 = shaCtx.finish();
				// The contexts are reset so the same objects can compute the outer hashes.
				md5Ctx.reset();
				shaCtx.reset();
				md5Ctx.update(FSSL3MasterSecret, 0, 48);
				shaCtx.update(FSSL3MasterSecret, 0, 48);
				i = 0;
				i--;
				do {
					i++;
					pad[i] = 0x5C;
				} while (!(i == 47));
				md5Ctx.update(pad, 0, 48);
				shaCtx.update(pad, 0, 40);
				md5Ctx.update(md128, 0, md128 != null ? md128.length : 0);
				shaCtx.update(md160, 0, md160 != null ? md160.length : 0);
				md128 = md5Ctx.finish();
				md160 = shaCtx.finish();
			}
			finally
			{
				SBUtils.freeAndNil(new Object[] { md5Ctx });
				SBUtils.freeAndNil(new Object[] { shaCtx });
			}
			// The digest is the 16-byte first hash followed by the 20-byte second. The DSA branch
			// signs only bytes 16 to 35.
			SBUtils.sbMove(md128, 0, digest, 0, 16);
			SBUtils.sbMove(md160, 0, digest, 16, 20);
			// Only the first client certificate is used. Its key material selects RSA, DSA, or no
			// signature.
			cert = ((TElX509Certificate)(((TElCustomCertStorage)(FClientCertificates)).getCertificate(0)));
			try
			{
				if (cert.getKeyMaterial() instanceof TElRSAKeyMaterial) {
					keyMaterial = new TElRSAKeyMaterial(null);
					try 
					{
						keyMaterial.assign(cert.getKeyMaterial());
						crypto = new TElRSAPublicKeyCrypto();
						try 
						{
							// The input is already a hash, and no algorithm prefix is added, so
							// the raw 36-byte digest is signed.
							crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktSSL3);
							((TElPublicKeyCrypto)crypto).setInputIsHash(true);
							((TElPublicKeyCrypto)crypto).setKeyMaterial(keyMaterial);
							crypto.setUseAlgorithmPrefix(false);
							sigSize = 16373;
							byte[][] bufRef = { tmpBuf };
							SBUtils.setLength(bufRef, (int)sigSize);
							tmpBuf = bufRef[0];
							// The signature is written at offset 2, leaving room for the 2-byte
							// length that is filled in below.
							sigSize = ((TElPublicKeyCrypto)crypto).signDetached(digest, 0, (int)36, tmpBuf, 2, (int)sigSize);
							byte[][] sizedRef = { tmpBuf };
							SBUtils.setLength(sizedRef, (int)sigSize + (int)2);
							tmpBuf = sizedRef[0];
							// The length is 16-bit big-endian; a 128-byte signature gives 0x00
							// 0x80.
							tmpBuf[0] = (byte)((((sigSize >>> 8 & 0xff & 0xff)) & 0xff));
							tmpBuf[1] = (byte)((((sigSize & 0xff & 0xff)) & 0xff));
						}
						finally
						{
							SBUtils.freeAndNil(new Object[] { crypto });
						}
					}
					finally
					{
						SBUtils.freeAndNil(new Object[] { keyMaterial });
					}
				} else {
					if (cert.getKeyMaterial() instanceof TElDSAKeyMaterial) {
						dsaKeyMaterial = new TElDSAKeyMaterial(null);
						try 
						{
							dsaKeyMaterial.assign(cert.getKeyMaterial());
							dsaCrypto = new TElDSAPublicKeyCrypto();
							try 
							{
								((TElPublicKeyCrypto)dsaCrypto).setKeyMaterial(dsaKeyMaterial);
								((TElPublicKeyCrypto)dsaCrypto).setInputIsHash(true);
								sigSize = 16373;
								byte[][] bufRef = { tmpBuf };
								SBUtils.setLength(bufRef, (int)sigSize);
								tmpBuf = bufRef[0];
								sigSize = ((TElPublicKeyCrypto)dsaCrypto).signDetached(digest, (int)16, (int)20, tmpBuf, 2, (int)sigSize);
								byte[][] sizedRef = { tmpBuf };
								SBUtils.setLength(sizedRef, (int)sigSize + (int)2);
								tmpBuf = sizedRef[0];
								tmpBuf[0] = (byte)((((sigSize >>> 8 & 0xff & 0xff)) & 0xff));
								tmpBuf[1] = (byte)((((sigSize & 0xff & 0xff)) & 0xff));
							}
							finally
							{
								SBUtils.freeAndNil(new Object[] { dsaCrypto });
							}
						}
						finally
						{
							SBUtils.freeAndNil(new Object[] { dsaKeyMaterial });
						}
					} else {
						// With any other key type tmpBuf stays empty, so the message carries no
						// body.
						sigSize = 0;
					}
				}
			}
			catch (Exception e)
			{
				// Only exceptions the default handler flags are rethrown; any other falls through
				// to the zero-length signature.
				if (SBUtils.defaultExceptionHandler(e)) {
					throw e;
				}
				// signing failed: send an empty signature
				sigSize = 0;
				byte[][] bufRef = { tmpBuf };
				SBUtils.setLength(bufRef, 2);
				tmpBuf = bufRef[0];
				tmpBuf[0] = 0;
				tmpBuf[1] = 0;
			}
			ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htCertificateVerify, tmpBuf);
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { digest });
			SBUtils.releaseArray(new byte[][] { md128 });
			SBUtils.releaseArray(new byte[][] { md160 });
			SBUtils.releaseArray(new byte[][] { tmpBuf });
		}
	}

	
	protected final void ssl3SendChangeCipherSpec() {
		ssl3SendOnChangeCipherSpecLayer();
	}

	
	protected final void ssl3SendClientFinished() {
		byte[] tmpBuf = new byte[0];
		try 
		
		{
			// Keys are derived only on the first handshake; a renegotiation skips this step.
			if (!(FRenegotiating)) {
				ssl3CalculateKeys();
			}
			byte[][] tmpBufRef = { tmpBuf };
			SBUtils.setLength(tmpBufRef, 36);
			tmpBuf = tmpBufRef[0];
			byte[][] digestRef = { tmpBuf };
			ssl3CalculateFinishedDigest(TSBRole.sClient, digestRef);
			tmpBuf = digestRef[0];
			// Offset 9 lies past the 5-byte record header and the 4-byte handshake header,
			// matching FOutBuffer[5] being read as the handshake type in ssl3SendEncrypted.
			SBUtils.sbMove(tmpBuf, 0, FOutBuffer, 9, 36);
			ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htFinished, tmpBuf);
			FSSL3State = TSSL3State.st3FinishedSent;
			// A renegotiation goes straight back to data transfer; a first handshake stays in
			// st3FinishedSent.
			if (FRenegotiating) {
				FSSL3State = TSSL3State.st3EncryptedDataTransfer;
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { tmpBuf });
		}
	}

	
	protected final void ssl3SendEncrypted(TSSL3ContentType ContentType, int Len) {
		byte[] macData = new byte[0];
		byte[] tmpBuf= new byte[0];
		int macSize = 0;
		int i = 0;
		int addedSize = 0;
		TSBDigestAlgorithm digestAlgorithm = TSBDigestAlgorithm.daNULL;
		try 
		
		{
			// During a secure handshake, only a handshake record whose type byte equals
			// SSL3HandshakeTypes[9] uses the current suite's digest; every other record uses the
			// previous suite's.
			if (FSecureHandshake) {
				if (ContentType.fpcOrdinal() == 2) {
					if ((int)(0xFF & (int)FOutBuffer[5]) == (int)(0xFF & (int)SBSSLClient.SSL3HandshakeTypes[9])) {
						digestAlgorithm = FSSL3CurrentCipherSuite.DigestAlgorithm;
					} else {
						digestAlgorithm = FSSL3PrevCipherSuite.DigestAlgorithm;
					}
				} else {
					digestAlgorithm = FSSL3PrevCipherSuite.DigestAlgorithm;
				}
			} else {
				digestAlgorithm = FSSL3CurrentCipherSuite.DigestAlgorithm;
			}
			// A digest of ordinal 0 adds no MAC, and Len is unchanged.
			if (digestAlgorithm.fpcOrdinal() != 0) {
				macSize = 20;
				byte[][] macDataRef = { macData };
				SBUtils.setLength(macDataRef, (int)macSize);
				macData = macDataRef[0];
				byte[][] tmpBufRef = { tmpBuf };
				SBUtils.setLength(tmpBufRef, Len);
				tmpBuf = tmpBufRef[0];
				// The payload starts at FOutBuffer[5], and the MAC is appended right after it at
				// Len + 5. FOutBuffer must hold the payload, MAC and padding from offset 5.
				SBUtils.sbMove(FOutBuffer, 5, tmpBuf, 0, Len);
				byte[][] macRef = { macData };
				int[] macSizeRef = { macSize };
				ssl3CalculateMACData(tmpBuf, ContentType, TSBRole.sClient, macRef, macSizeRef);
				macData = macRef[0];
				macSize = macSizeRef[0];
				SBUtils.sbMove(macData, 0, FOutBuffer, (int)((int)Len + (int)5), (int)macSize);
			} else {
				macSize = 0;
			}
			Len = (int)((int)Len + (int)macSize);
			if (!(FOutputCrypto.getIsStreamCipher())) {
				// block cipher padding: every pad byte holds the padding length
				i = (int)Len % (int)FOutputCrypto.getBlockSize();
				addedSize = FOutputCrypto.getBlockSize() - i;
				int stop777 = ((int)addedSize - (int)1);
				i = 0;
				if (stop777 >= i) {
					i--;
					do {
						i++;
						FOutBuffer[i + ((int)Len + (int)5)] = (byte)(((int)addedSize - 1) & 0xFF);
					} while (!(stop777 <= i));
				}
				Len = (int)((int)Len + (int)addedSize);
			}
			byte[][] tmpBufRef = { tmpBuf };
			SBUtils.setLength(tmpBufRef, Len);
			tmpBuf = tmpBufRef[0];
			byte[][] outRef = { tmpBuf };
			// encryptUpdate may return fewer bytes than requested, so tmpBuf is trimmed to the
			// returned length.
			Len = FOutputCrypto.encryptUpdate(FOutBuffer, 5, (int)Len, outRef, 0, Len);
			tmpBuf = outRef[0];
			byte[][] sizedRef = { tmpBuf };
			SBUtils.setLength(sizedRef, Len);
			tmpBuf = sizedRef[0];
			ssl3SendOnRecordLayer(ContentType, tmpBuf);
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { macData });
			SBUtils.releaseArray(new byte[][] { tmpBuf });
		}
	}

	
}

package ObnoRix.SSLClient;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElDHPublicKeyCrypto;
import ObnoRix.Base.TElECDHPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElSRPKeyMaterial;
import ObnoRix.Base.TElSRPPublicKeyCrypto;
import ObnoRix.Base.TSBDHPublicKeyCryptoType;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSSL3HandshakeType;
import org.freepascal.rtl.system;

/**
 * Client side of the connection. This method builds and sends the ClientKeyExchange message and
 * leaves the premaster secret in the instance fields.
 */
public class TElSSLClient extends TElSSLClass 
{
	protected TElRSAKeyMaterial FRSAParams;
	protected TElDHKeyMaterial FDHParams;
	protected TElSRPKeyMaterial FSRPParams;
	protected TElECKeyMaterial FECParams;
	protected byte[] FECKey;
	protected int FECCurve;
	/**
	 * Staging area for outgoing bodies. This method writes from offset 9 onward and sends only the
	 * bytes from 9.
	 */
	protected byte[] FOutBuffer;
	protected byte[] FByteHandshakeBuffer;
	protected byte[] FHandshakeBufferToSecret;
	protected int FByteHandshakeBufferIndex;
	protected int FHandshakeBufferToSecretIndex;
	protected byte[] FTLS1PreMasterSecret;
	protected byte[] FTLS1DHPreMasterSecret;
	protected byte[] FTLS1ECPreMasterSecret;
	protected byte[] FTLS1PSKPreMasterSecret;
	protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
	protected byte[] FPSKIdentityHint;
	protected String FSRPUsername;
	protected String FSRPPassword;
	/**
	 * Chooses the key exchange by the ordinal of FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.
	 * FTLS1PreMasterSecret must already hold at least 48 bytes for ordinal 7 and the default
	 * branch. FOutBuffer must fit the largest body written, and the key material for the chosen
	 * exchange must be set.
	 */
	protected final void tls1SendClientKeyExchange() {
		TSBInteger Sz = new TSBInteger();
		byte[] TmpBuf = new byte[0];
		byte[] PSKKey = new byte[0];
		byte[] PSKIdentity = new byte[0];
		byte[] EncPMS = new byte[0];
		byte[] DecPMS = new byte[0];
		int i = 0, k = 0;
		int DataLen = 0;
		int KeyLen = 0;
		TElRSAPublicKeyCrypto Crypto = null;
		TElDHPublicKeyCrypto DHCrypto = null;
		TElSRPPublicKeyCrypto SRPCrypto = null;
		TElECDHPublicKeyCrypto ECCrypto = null;
		TElECKeyMaterial ECMaterial = null;
		int EncPMSLen = 0;
		int DecPMSLen = 0;
		int ModLen = 0;
		EncPMSLen = 0;
		DecPMSLen = 0;
		try
		{
			try
			{
				switch (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal())
				{
					case 8:
					{
						// SRP key exchange
						SRPCrypto = new TElSRPPublicKeyCrypto();
						try
						{
							SRPCrypto.setKeyMaterial(FSRPParams);
							// One-element arrays serve as by-reference parameters: the callee may
							// replace the array, so the element is read back afterward. The same
							// pattern surrounds every setLength and releaseArray call below.
							byte[][] keyParamHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(keyParamHolder, 0);
							byte[][] keyParamRef = keyParamHolder;
							keyParamRef[0] = EncPMS;
							SRPCrypto.getClientKeyParam(FSRPUsername, FSRPPassword, keyParamRef);
							EncPMS = keyParamRef[0];
							EncPMSLen = EncPMS != null ? EncPMS.length : 0;
						}
						finally
						{
							Object[] cryptoRef = new Object[1];
							cryptoRef[0] = SRPCrypto;
							SBUtils.freeAndNil(cryptoRef);
							SRPCrypto = (TElSRPPublicKeyCrypto) cryptoRef[0];
						}

						// The SRP body is a two-byte big-endian length followed by the client
						// parameter. A 256-byte parameter gives 01 00 plus the data, 258 bytes
						// sent.
						FOutBuffer[9] = (byte)((EncPMSLen >>> 8) & 0xff);
						FOutBuffer[10] = (byte)((EncPMSLen) & 0xff);
						SBUtils.sbMove(EncPMS, 0, FOutBuffer, 11, EncPMSLen);
						byte[][] tmpHolder = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpHolder, 0);
						byte[][] tmpRef = tmpHolder;
						tmpRef[0] = TmpBuf;
						SBUtils.setLength(tmpRef, EncPMSLen + 2);
						TmpBuf = tmpRef[0];
						SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
						tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, TmpBuf);
					}
					break;
					case 5:
					case 6:
					case 7:
					case 14:
					{
						// PSK-based key exchanges
						byte[][] identityHolder = new byte[1][];
						system.fpc_initialize_array_dynarr(identityHolder, 0);
						byte[][] identityRef = identityHolder;
						identityRef[0] = PSKIdentity;
						// requestKey takes the server's identity hint and fills PSKIdentity
						// through the holder.
						PSKKey = requestKey(FPSKIdentityHint, identityRef);
						PSKIdentity = identityRef[0];
						// A null or empty key aborts the handshake with a fatal handshake-failure
						// alert, an error report and a close. The finally block below still
						// releases the locals.
						if ((PSKKey != null ? PSKKey.length : 0) == 0)
						{
							tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
							doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
							doCloseConnection(TSBCloseReason.crError);
							return;
						}

						if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 5)
						{
							// The premaster for this ordinal is the length, that many zero bytes,
							// the length again, then the key. With a 16-byte key this gives 00 10,
							// sixteen 00s, 00 10, then the key: (16 << 1) + 4 = 36 bytes.
							DataLen = PSKKey != null ? PSKKey.length : 0;
							byte[][] secretHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(secretHolder, 0);
							byte[][] secretRef = secretHolder;
							secretRef[0] = FTLS1PSKPreMasterSecret;
							SBUtils.setLength(secretRef, (DataLen << 1) + 4);
							FTLS1PSKPreMasterSecret = secretRef[0];
							FTLS1PSKPreMasterSecret[0] = (byte)((DataLen >>> 8) & 0xff);
							FTLS1PSKPreMasterSecret[1] = (byte)((DataLen) & 0xff);
							SBUtils.fillChar(FTLS1PSKPreMasterSecret, DataLen, (byte)0, 2);
							FTLS1PSKPreMasterSecret[DataLen + 2] = (byte)((FTLS1PSKPreMasterSecret[0]) & 0xff);
							FTLS1PSKPreMasterSecret[DataLen + 3] = (byte)((FTLS1PSKPreMasterSecret[1]) & 0xff);
							SBUtils.sbMove(PSKKey, 0, FTLS1PSKPreMasterSecret, DataLen + 4, DataLen);
							DataLen = PSKIdentity != null ? PSKIdentity.length : 0;
							// The body carries only the identity with a two-byte length; the key
							// itself never goes on the wire.
							FOutBuffer[9] = (byte)((DataLen >>> 8) & 0xff);
							FOutBuffer[10] = (byte)((DataLen) & 0xff);
							SBUtils.sbMove(PSKIdentity, 0, FOutBuffer, 11, DataLen);
							byte[][] tmpHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpHolder, 0);
							byte[][] tmpRef = tmpHolder;
							tmpRef[0] = TmpBuf;
							SBUtils.setLength(tmpRef, DataLen + 2);
							TmpBuf = tmpRef[0];
							SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, DataLen + 2);
							tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, TmpBuf);
						}
						else if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 7)
						{
							// This branch stamps FSSLVersion into the first two bytes, while the
							// default branch below uses FClientMaxVersion.
							FTLS1PreMasterSecret[0] = (byte)(FSSLVersion.Major & 0xff);
							FTLS1PreMasterSecret[1] = (byte)(FSSLVersion.Minor & 0xff);
							for (i = 2; i <= 47; i++)
								FTLS1PreMasterSecret[i] = (byte)((SBRandom.sbRndGenerate(255) + 1) & 0xff);
							DataLen = PSKKey != null ? PSKKey.length : 0;
							Crypto = new TElRSAPublicKeyCrypto();
							try
							{
								Crypto.setKeyMaterial(FRSAParams);
								Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
								EncPMSLen = 0;
								// The first encrypt call gets a zero-length output and only yields
								// the size needed. The buffer is then sized and the call repeated
								// to produce the ciphertext. Every encrypt, decrypt and savePublic
								// call below uses the same two-pass pattern.
								EncPMSLen = Crypto.encrypt(FTLS1PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
								byte[][] encHolder = new byte[1][];
								system.fpc_initialize_array_dynarr(encHolder, 0);
								byte[][] encRef = encHolder;
								encRef[0] = EncPMS;
								SBUtils.setLength(encRef, EncPMSLen);
								EncPMS = encRef[0];
								EncPMSLen = Crypto.encrypt(FTLS1PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
							}
							finally
							{
								Object[] cryptoRef = new Object[1];
								cryptoRef[0] = Crypto;
								SBUtils.freeAndNil(cryptoRef);
								Crypto = (TElRSAPublicKeyCrypto) cryptoRef[0];
							}
							byte[][] secretHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(secretHolder, 0);
							byte[][] secretRef = secretHolder;
							secretRef[0] = FTLS1PSKPreMasterSecret;
							// The layout is 00 30, the 48-byte secret, a two-byte key length, then
							// the key. A 16-byte key gives 52 + 16 = 68 bytes.
							SBUtils.setLength(secretRef, 52 + DataLen);
							FTLS1PSKPreMasterSecret = secretRef[0];
							FTLS1PSKPreMasterSecret[0] = 0;
							FTLS1PSKPreMasterSecret[1] = 48;
							SBUtils.sbMove(FTLS1PreMasterSecret, 0, FTLS1PSKPreMasterSecret, 2, 48);
							FTLS1PSKPreMasterSecret[50] = (byte)((DataLen >>> 8) & 0xff);
							FTLS1PSKPreMasterSecret[51] = (byte)((DataLen) & 0xff);
							SBUtils.sbMove(PSKKey, 0, FTLS1PSKPreMasterSecret, 52, DataLen);
							DataLen = PSKIdentity != null ? PSKIdentity.length : 0;
							FOutBuffer[9] = (byte)((DataLen >>> 8) & 0xff);
							FOutBuffer[10] = (byte)((DataLen) & 0xff);
							SBUtils.sbMove(PSKIdentity, 0, FOutBuffer, 11, DataLen);
							// The body is the identity length and identity, then the ciphertext
							// length and ciphertext. TmpBuf holds 4 + identity + ciphertext bytes.
							FOutBuffer[DataLen + 11] = (byte)((EncPMSLen >>> 8) & 0xff);
							FOutBuffer[DataLen + 12] = (byte)((EncPMSLen) & 0xff);
							SBUtils.sbMove(EncPMS, 0, FOutBuffer, DataLen + 13, EncPMSLen);
							byte[][] tmpHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpHolder, 0);
							byte[][] tmpRef = tmpHolder;
							tmpRef[0] = TmpBuf;
							SBUtils.setLength(tmpRef, DataLen + EncPMSLen + 4);
							TmpBuf = tmpRef[0];
							SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
							tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, TmpBuf);
						}
						else if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 6)
						{
							byte[][] randomHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(randomHolder, 0);
							byte[][] randomRef = randomHolder;
							randomRef[0] = TmpBuf;
							// These 48 random bytes are the input to both DH calls. Encrypt yields
							// the value sent, and decrypt yields the shared value kept in DecPMS.
							SBUtils.setLength(randomRef, 48);
							TmpBuf = randomRef[0];
							SBRandom.sbRndGenerate(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
							DHCrypto = new TElDHPublicKeyCrypto();
							try
							{
								DHCrypto.setKeyMaterial(FDHParams);
								DHCrypto.setCryptoType(TSBDHPublicKeyCryptoType.dhpktRaw);
								EncPMSLen = 0;
								EncPMSLen = DHCrypto.encrypt(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0, EncPMS, 0, EncPMSLen);
								byte[][] encHolder = new byte[1][];
								system.fpc_initialize_array_dynarr(encHolder, 0);
								byte[][] encRef = encHolder;
								encRef[0] = EncPMS;
								SBUtils.setLength(encRef, EncPMSLen);
								EncPMS = encRef[0];
								EncPMSLen = DHCrypto.encrypt(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0, EncPMS, 0, EncPMSLen);
								DecPMSLen = 0;
								DecPMSLen = DHCrypto.decrypt(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0, DecPMS, 0, DecPMSLen);
								byte[][] decHolder = new byte[1][];
								system.fpc_initialize_array_dynarr(decHolder, 0);
								byte[][] decRef = decHolder;
								decRef[0] = DecPMS;
								SBUtils.setLength(decRef, DecPMSLen);
								DecPMS = decRef[0];
								DecPMSLen = DHCrypto.decrypt(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0, DecPMS, 0, DecPMSLen);
							}
							finally
							{
								Object[] cryptoRef = new Object[1];
								cryptoRef[0] = DHCrypto;
								SBUtils.freeAndNil(cryptoRef);
								DHCrypto = (TElDHPublicKeyCrypto) cryptoRef[0];
							}
							// skip leading zero bytes of the shared secret
							k = 0;
							// k ends at the count of leading zero bytes, and the copy below starts
							// at k. For 128 bytes beginning 00 00, k is 2 and 126 bytes are kept.
							while ((DecPMS[k] == 0) && (k < DecPMSLen))
								k++;
							DecPMSLen -= k;
							KeyLen = PSKKey != null ? PSKKey.length : 0;
							byte[][] secretHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(secretHolder, 0);
							byte[][] secretRef = secretHolder;
							secretRef[0] = FTLS1PSKPreMasterSecret;
							// The premaster is a two-byte length, the trimmed shared value, a
							// two-byte key length, then the key.
							SBUtils.setLength(secretRef, DecPMSLen + 4 + KeyLen);
							FTLS1PSKPreMasterSecret = secretRef[0];
							FTLS1PSKPreMasterSecret[0] = (byte)((DecPMSLen >>> 8) & 0xff);
							FTLS1PSKPreMasterSecret[1] = (byte)((DecPMSLen) & 0xff);
							SBUtils.sbMove(DecPMS, k, FTLS1PSKPreMasterSecret, 2, DecPMSLen);
							FTLS1PSKPreMasterSecret[DecPMSLen + 2] = (byte)((KeyLen >>> 8) & 0xff);
							FTLS1PSKPreMasterSecret[DecPMSLen + 3] = (byte)((KeyLen) & 0xff);
							SBUtils.sbMove(PSKKey, 0, FTLS1PSKPreMasterSecret, DecPMSLen + 4, KeyLen);
							DataLen = PSKIdentity != null ? PSKIdentity.length : 0;
							FOutBuffer[9] = (byte)((DataLen >>> 8) & 0xff);
							FOutBuffer[10] = (byte)((DataLen) & 0xff);
							SBUtils.sbMove(PSKIdentity, 0, FOutBuffer, 11, DataLen);
							FOutBuffer[DataLen + 11] = (byte)((EncPMSLen >>> 8) & 0xff);
							FOutBuffer[DataLen + 12] = (byte)((EncPMSLen) & 0xff);
							SBUtils.sbMove(EncPMS, 0, FOutBuffer, DataLen + 13, EncPMSLen);
							byte[][] tmpHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpHolder, 0);
							byte[][] tmpRef = tmpHolder;
							tmpRef[0] = TmpBuf;
							// TmpBuf is reused here, and its random bytes are overwritten by the
							// body copied from FOutBuffer.
							SBUtils.setLength(tmpRef, DataLen + 4 + EncPMSLen);
							TmpBuf = tmpRef[0];
							SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
							tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, TmpBuf);
						}
						else if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 14)
						{
							ECCrypto = new TElECDHPublicKeyCrypto();
							try
							{
								// A fresh key is generated from FECParams on FECCurve. Decrypt
								// with the peer's FECKey yields the shared secret, and savePublic
								// yields the point that is sent.
								ECMaterial = new TElECKeyMaterial();
								ECCrypto.setKeyMaterial(ECMaterial);
								try
								{
									((TElECKeyMaterial) ECCrypto.getKeyMaterial()).assign(FECParams);
									((TElECKeyMaterial) ECCrypto.getKeyMaterial()).setCurve(FECCurve);
									((TElECKeyMaterial) ECCrypto.getKeyMaterial()).generate();
									DecPMSLen = 0;
									DecPMSLen = ECCrypto.decrypt(FECKey, 0, FECKey != null ? FECKey.length : 0, FTLS1ECPreMasterSecret, 0, DecPMSLen);
									byte[][] ecSecretHolder = new byte[1][];
									system.fpc_initialize_array_dynarr(ecSecretHolder, 0);
									byte[][] ecSecretRef = ecSecretHolder;
									ecSecretRef[0] = FTLS1ECPreMasterSecret;
									SBUtils.setLength(ecSecretRef, DecPMSLen);
									FTLS1ECPreMasterSecret = ecSecretRef[0];
									DecPMSLen = ECCrypto.decrypt(FECKey, 0, FECKey != null ? FECKey.length : 0, FTLS1ECPreMasterSecret, 0, DecPMSLen);
									TSBInteger.assign(0).fpcDeepCopy(Sz);
									((TElECKeyMaterial) ECCrypto.getKeyMaterial()).savePublic(EncPMS, 0, Sz);
									byte[][] encHolder = new byte[1][];
									system.fpc_initialize_array_dynarr(encHolder, 0);
									byte[][] encRef = encHolder;
									encRef[0] = EncPMS;
									SBUtils.setLength(encRef, TSBInteger.assign(Sz));
									EncPMS = encRef[0];
									((TElECKeyMaterial) ECCrypto.getKeyMaterial()).savePublic(EncPMS, 0, Sz);
									EncPMSLen = TSBInteger.assign(Sz);
								}
								finally
								{
									// This inner finally frees the key material before the outer
									// one frees the crypto object that refers to it.
									Object[] materialRef = new Object[1];
									materialRef[0] = ECMaterial;
									SBUtils.freeAndNil(materialRef);
									ECMaterial = (TElECKeyMaterial) materialRef[0];
								}
							}
							finally
							{
								Object[] cryptoRef = new Object[1];
								cryptoRef[0] = ECCrypto;
								SBUtils.freeAndNil(cryptoRef);
								ECCrypto = (TElECDHPublicKeyCrypto) cryptoRef[0];
							}
							// Trimming works on a copy, so FTLS1ECPreMasterSecret keeps its
							// full-length bytes and only the copy is released at the end.
							DecPMS = SBUtils.cloneArray(FTLS1ECPreMasterSecret);
							// skip leading zero bytes of the shared secret
							k = 0;
							while ((DecPMS[k] == 0) && (k < DecPMSLen))
							{
								k++;
							}
							DecPMSLen -= k;
							KeyLen = PSKKey != null ? PSKKey.length : 0;
							byte[][] secretHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(secretHolder, 0);
							byte[][] secretRef = secretHolder;
							secretRef[0] = FTLS1PSKPreMasterSecret;
							SBUtils.setLength(secretRef, DecPMSLen + 4 + KeyLen);
							FTLS1PSKPreMasterSecret = secretRef[0];
							FTLS1PSKPreMasterSecret[0] = (byte)((DecPMSLen >>> 8) & 0xff);
							FTLS1PSKPreMasterSecret[1] = (byte)((DecPMSLen) & 0xff);
							SBUtils.sbMove(DecPMS, k, FTLS1PSKPreMasterSecret, 2, DecPMSLen);
							FTLS1PSKPreMasterSecret[DecPMSLen + 2] = (byte)((KeyLen >>> 8) & 0xff);
							FTLS1PSKPreMasterSecret[DecPMSLen + 3] = (byte)((KeyLen) & 0xff);
							SBUtils.sbMove(PSKKey, 0, FTLS1PSKPreMasterSecret, DecPMSLen + 4, KeyLen);
							DataLen = PSKIdentity != null ? PSKIdentity.length : 0;
							FOutBuffer[9] = (byte)((DataLen >>> 8) & 0xff);
							FOutBuffer[10] = (byte)((DataLen) & 0xff);
							SBUtils.sbMove(PSKIdentity, 0, FOutBuffer, 11, DataLen);
							// Unlike the other PSK bodies, the point length here is a single byte,
							// so points are limited to 255 bytes. TmpBuf holds identity + 3 +
							// point bytes.
							FOutBuffer[DataLen + 11] = (byte)((EncPMSLen) & 0xff);
							SBUtils.sbMove(EncPMS, 0, FOutBuffer, DataLen + 12, EncPMSLen);
							byte[][] tmpHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpHolder, 0);
							byte[][] tmpRef = tmpHolder;
							tmpRef[0] = TmpBuf;
							SBUtils.setLength(tmpRef, DataLen + 3 + EncPMSLen);
							TmpBuf = tmpRef[0];
							SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
							tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, TmpBuf);
						}
					}
					break;
					default:
					{
						// Every non-PSK, non-SRP exchange fills this 48-byte secret: two version
						// bytes, then 46 random bytes. The EC branch below does not use it.
						FTLS1PreMasterSecret[0] = (byte)(FClientMaxVersion.Major & 0xff);
						FTLS1PreMasterSecret[1] = (byte)(FClientMaxVersion.Minor & 0xff);
						for (i = 2; i <= 47; i++)
							FTLS1PreMasterSecret[i] = (byte)((SBRandom.sbRndGenerate(254) + 1) & 0xff);

						if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 1)
						{
							Crypto = new TElRSAPublicKeyCrypto();
							try
							{
								Crypto.setKeyMaterial(FRSAParams);
								Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
								EncPMSLen = 0;
								EncPMSLen = Crypto.encrypt(FTLS1PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
								byte[][] encHolder = new byte[1][];
								system.fpc_initialize_array_dynarr(encHolder, 0);
								byte[][] encRef = encHolder;
								encRef[0] = EncPMS;
								SBUtils.setLength(encRef, EncPMSLen);
								EncPMS = encRef[0];
								EncPMSLen = Crypto.encrypt(FTLS1PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
								// Unless the FOptions bit with value 4 is set, a ciphertext
								// shorter than the RSA modulus is left-padded with zeros to the
								// modulus length.
								if (!((FOptions & 4) != 0))
								{
									byte[] publicModulus = FRSAParams.getPublicModulus();
									ModLen = publicModulus != null ? publicModulus.length : 0;
									if (ModLen > EncPMSLen)
									{
										// left-pad the encrypted secret with zeros up to the modulus length
										byte[][] padHolder = new byte[1][];
										system.fpc_initialize_array_dynarr(padHolder, 0);
										byte[][] padRef = padHolder;
										padRef[0] = EncPMS;
										SBUtils.setLength(padRef, ModLen);
										EncPMS = padRef[0];
										// The move must come before the fill, because the fill
										// area overlaps the start of the unpadded ciphertext. For
										// example, with a 256-byte modulus and a 255-byte
										// ciphertext, the bytes shift to offset 1 and byte 0 is
										// zeroed.
										SBUtils.sbMove(EncPMS, 0, EncPMS, ModLen - EncPMSLen, EncPMSLen);
										SBUtils.fillChar(EncPMS, ModLen - EncPMSLen, (byte)0, 0);
										EncPMSLen = ModLen;
									}
								}
							}
							finally
							{
								Object[] cryptoRef = new Object[1];
								cryptoRef[0] = Crypto;
								SBUtils.freeAndNil(cryptoRef);
								Crypto = (TElRSAPublicKeyCrypto) cryptoRef[0];
							}
						}
						else if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 3
								|| FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 2
								|| FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 4)
						{
							DHCrypto = new TElDHPublicKeyCrypto();
							try
							{
								DHCrypto.setKeyMaterial(FDHParams);
								DHCrypto.setCryptoType(TSBDHPublicKeyCryptoType.dhpktRaw);
								EncPMSLen = 0;
								EncPMSLen = DHCrypto.encrypt(FTLS1PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
								byte[][] encHolder = new byte[1][];
								system.fpc_initialize_array_dynarr(encHolder, 0);
								byte[][] encRef = encHolder;
								encRef[0] = EncPMS;
								SBUtils.setLength(encRef, EncPMSLen);
								EncPMS = encRef[0];
								EncPMSLen = DHCrypto.encrypt(FTLS1PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
								DecPMSLen = 0;
								DecPMSLen = DHCrypto.decrypt(FTLS1PreMasterSecret, 0, 48, DecPMS, 0, DecPMSLen);
								byte[][] decHolder = new byte[1][];
								system.fpc_initialize_array_dynarr(decHolder, 0);
								byte[][] decRef = decHolder;
								decRef[0] = DecPMS;
								SBUtils.setLength(decRef, DecPMSLen);
								DecPMS = decRef[0];
								DecPMSLen = DHCrypto.decrypt(FTLS1PreMasterSecret, 0, 48, DecPMS, 0, DecPMSLen);
								byte[][] dhSecretHolder = new byte[1][];
								system.fpc_initialize_array_dynarr(dhSecretHolder, 0);
								byte[][] dhSecretRef = dhSecretHolder;
								dhSecretRef[0] = FTLS1DHPreMasterSecret;
								SBUtils.setLength(dhSecretRef, DecPMSLen);
								FTLS1DHPreMasterSecret = dhSecretRef[0];
								SBUtils.sbMove(DecPMS, 0, FTLS1DHPreMasterSecret, 0, DecPMSLen);
								// The DH shared value is kept here without leading zeros. EncPMS
								// is what gets sent, through the common two-byte-length tail
								// below.
								FTLS1DHPreMasterSecret = SBUtils.trimLeadingZeros(FTLS1DHPreMasterSecret);
							}
							finally
							{
								Object[] cryptoRef = new Object[1];
								cryptoRef[0] = DHCrypto;
								SBUtils.freeAndNil(cryptoRef);
								DHCrypto = (TElDHPublicKeyCrypto) cryptoRef[0];
							}
						}
						else if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 13
								|| FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 10
								|| FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 12
								|| FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 11
								|| FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 9)
						{
							ECCrypto = new TElECDHPublicKeyCrypto();
							try
							{
								ECMaterial = new TElECKeyMaterial();
								ECCrypto.setKeyMaterial(ECMaterial);
								try
								{
									((TElECKeyMaterial) ECCrypto.getKeyMaterial()).assign(FECParams);
									((TElECKeyMaterial) ECCrypto.getKeyMaterial()).setCurve(FECCurve);
									((TElECKeyMaterial) ECCrypto.getKeyMaterial()).generate();
									DecPMSLen = 0;
									DecPMSLen = ECCrypto.decrypt(FECKey, 0, FECKey != null ? FECKey.length : 0, FTLS1ECPreMasterSecret, 0, DecPMSLen);
									byte[][] ecSecretHolder = new byte[1][];
									system.fpc_initialize_array_dynarr(ecSecretHolder, 0);
									byte[][] ecSecretRef = ecSecretHolder;
									ecSecretRef[0] = FTLS1ECPreMasterSecret;
									SBUtils.setLength(ecSecretRef, DecPMSLen);
									FTLS1ECPreMasterSecret = ecSecretRef[0];
									DecPMSLen = ECCrypto.decrypt(FECKey, 0, FECKey != null ? FECKey.length : 0, FTLS1ECPreMasterSecret, 0, DecPMSLen);
									TSBInteger.assign(0).fpcDeepCopy(Sz);
									((TElECKeyMaterial) ECCrypto.getKeyMaterial()).savePublic(EncPMS, 0, Sz);
									byte[][] encHolder = new byte[1][];
									system.fpc_initialize_array_dynarr(encHolder, 0);
									byte[][] encRef = encHolder;
									encRef[0] = EncPMS;
									SBUtils.setLength(encRef, TSBInteger.assign(Sz));
									EncPMS = encRef[0];
									((TElECKeyMaterial) ECCrypto.getKeyMaterial()).savePublic(EncPMS, 0, Sz);
									EncPMSLen = TSBInteger.assign(Sz);
								}
								finally
								{
									Object[] materialRef = new Object[1];
									materialRef[0] = ECMaterial;
									SBUtils.freeAndNil(materialRef);
									ECMaterial = (TElECKeyMaterial) materialRef[0];
								}
							}
							finally
							{
								Object[] cryptoRef = new Object[1];
								cryptoRef[0] = ECCrypto;
								SBUtils.freeAndNil(cryptoRef);
								ECCrypto = (TElECDHPublicKeyCrypto) cryptoRef[0];
							}
							// The EC point gets a one-byte length prefix, or no prefix at all when
							// nothing was produced. For example, a 65-byte point sends 66 bytes.
							if (EncPMSLen <= 0)
								k = 0;
							else
							{
								FOutBuffer[9] = (byte)((EncPMSLen) & 0xff);
								k = 1;
							}
							SBUtils.sbMove(EncPMS, 0, FOutBuffer, k + 9, EncPMSLen);
							k += EncPMSLen;
							byte[][] tmpHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpHolder, 0);
							byte[][] tmpRef = tmpHolder;
							tmpRef[0] = TmpBuf;
							SBUtils.setLength(tmpRef, k);
							TmpBuf = tmpRef[0];
							SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
							tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, TmpBuf);
							// Returns early because this body is already sent, and the common tail
							// below would send a second message.
							return;
						}

						// This common tail serves RSA and DH: a two-byte length then EncPMS,
						// EncPMSLen + 2 bytes in all.
						FOutBuffer[9] = (byte)((EncPMSLen >>> 8) & 0xff);
						FOutBuffer[10] = (byte)((EncPMSLen) & 0xff);
						SBUtils.sbMove(EncPMS, 0, FOutBuffer, 11, EncPMSLen);
						byte[][] tmpHolder = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpHolder, 0);
						byte[][] tmpRef = tmpHolder;
						tmpRef[0] = TmpBuf;
						SBUtils.setLength(tmpRef, EncPMSLen + 2);
						TmpBuf = tmpRef[0];
						SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
						tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, TmpBuf);
					}
					break;
				}
			}
			catch (Exception e)
			{
				// Exceptions the default handler claims are rethrown. All others end the
				// connection with an internal-error alert, and execution then continues to the
				// snapshot below.
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
				tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInternalError);
				doError(73732, true, false);
				doCloseConnection(TSBCloseReason.crError);
			}
			// Runs after the send and copies the first FByteHandshakeBufferIndex bytes of the
			// handshake buffer into FHandshakeBufferToSecret, so that buffer must be at least this
			// long.
			FHandshakeBufferToSecretIndex = FByteHandshakeBufferIndex;
			for (int index = 0, last = FHandshakeBufferToSecretIndex - 1; index <= last; index++)
			{
				FHandshakeBufferToSecret[index] = (byte)(FByteHandshakeBuffer[index] & 0xff);
			}
		}
		finally
		{
			// Only locals are released here; the premaster-secret fields filled above stay on the
			// instance.
			byte[][] pskKeyHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(pskKeyHolder, 0);
			byte[][] pskKeyRef = pskKeyHolder;
			pskKeyRef[0] = PSKKey;
			SBUtils.releaseArray(pskKeyRef);
			PSKKey = pskKeyRef[0];
			byte[][] pskIdentityHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(pskIdentityHolder, 0);
			byte[][] pskIdentityRef = pskIdentityHolder;
			pskIdentityRef[0] = PSKIdentity;
			SBUtils.releaseArray(pskIdentityRef);
			PSKIdentity = pskIdentityRef[0];
			byte[][] encPMSHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(encPMSHolder, 0);
			byte[][] encPMSRef = encPMSHolder;
			encPMSRef[0] = EncPMS;
			SBUtils.releaseArray(encPMSRef);
			EncPMS = encPMSRef[0];
			byte[][] decPMSHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(decPMSHolder, 0);
			byte[][] decPMSRef = decPMSHolder;
			decPMSRef[0] = DecPMS;
			SBUtils.releaseArray(decPMSRef);
			DecPMS = decPMSRef[0];
			byte[][] tmpBufHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(tmpBufHolder, 0);
			byte[][] tmpBufRef = tmpBufHolder;
			tmpBufRef[0] = TmpBuf;
			SBUtils.releaseArray(tmpBufRef);
			TmpBuf = tmpBufRef[0];
		}
	}
}

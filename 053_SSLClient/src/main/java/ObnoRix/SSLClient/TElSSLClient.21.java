package ObnoRix.SSLClient;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElKeyMaterial;
import ObnoRix.Base.TElKeyMaterialStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLCertificateTypeHandler;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBSignatureAlgorithm;
import ObnoRix.SSLCommon.TSSL3HandshakeType;

public class TElSSLClient extends TElSSLClass 
{
	protected boolean FCertificateRequestReceived;
	protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
	
	protected TElMemoryCertStorage FClientCertificates;
	protected TElKeyMaterialStorage FClientRawKeys;
	protected int FClientRawKeyIndex;
	
	protected TElServerSSLExtensions FPeerExtensions;
	
	protected int FClientCertHashAlgorithm;
	
	protected TSBSignatureAlgorithm FClientCertSigAlgorithm;
	
	
	protected final void tls1SendClientCertificate()
	{
		byte[] buf = new byte[0];
		byte[] tmp = new byte[0];
		int totalLen = 0, idx = 0, i1 = 0, pos = 0;
		TElSSLCertificateTypeHandler handler = null;
		TElKeyMaterial km = null;
		boolean b = false;
		TSBAlertDescription alert;
		byte[][] holder;
		
		try
		{
			// The certificate chain is sent when the peer's client certificate type extension is
			// disabled or its type ordinal is 0; ordinal 2 sends a raw key, and any other type
			// goes to a registered handler.
			if (!(FPeerExtensions.getClientCertificateType().getEnabled()) || FPeerExtensions.getClientCertificateType().getCertType().fpcOrdinal() == 0)
			{
				// sending X.509 or SSL3 chain
				if (!FCertificateRequestReceived)
				{
					// SBUtils.setLength works through a one-element holder so it can replace the
					// array, and buf must be read back from holder[0] afterwards.
					holder = new byte[][]{buf};
					SBUtils.setLength(holder, 3);
					buf = holder[0];
					// empty chain
					buf[0] = 0;
					buf[1] = 0;
					buf[2] = 0;
					totalLen = 0;
					
					tls1SendOnHandshakeLayer(TSSL3HandshakeType.htCertificate, buf);
				}
				else
				{
					// The hash and signature algorithms come from the first certificate only; with
					// no certificates both fields keep their earlier values.
					if (FClientCertificates.getCount() > 0)
					{
						FClientCertHashAlgorithm = SBConstants.getHashAlgorithmBySigAlgorithm(FClientCertificates.getCertificate(0).getSignatureAlgorithm());
						
						// public key algorithm of the first certificate: 0 is RSA, 4 is DSA
						if (FClientCertificates.getCertificate(0).getPublicKeyAlgorithm() == 0)
						{
							FClientCertSigAlgorithm = TSBSignatureAlgorithm.saRSA;
						}
						else if (FClientCertificates.getCertificate(0).getPublicKeyAlgorithm() == 4)
						{
							FClientCertSigAlgorithm = TSBSignatureAlgorithm.saDSA;
						}
						else
						{
							FClientCertSigAlgorithm = TSBSignatureAlgorithm.saAnonymous;
						}
						
					}
					
					// Each entry adds its size plus a 3-byte length prefix. For certificates of
					// 1000 and 500 bytes, totalLen is 1506 and buf is 1509 bytes.
					for (i1 = 0; i1 <= (FClientCertificates.getCount() - 1); i1++)
					{
						totalLen += FClientCertificates.getCertificate(i1).getCertificateSize();
						totalLen += 3;
					}
					
					holder = new byte[][]{buf};
					SBUtils.setLength(holder, 3 + totalLen);
					buf = holder[0];
					
					pos = 0;
					// Lengths are written as 3 big-endian bytes, and only the low 24 bits are
					// kept. 1506 is written as 0x00 0x05 0xE2.
					buf[pos + 0] = (byte)((totalLen >>> 16) & 255 & 0xFF);
					buf[pos + 1] = (byte)((totalLen >>> 8) & 255 & 0xFF);
					buf[pos + 2] = (byte)((totalLen) & 255 & 0xFF);
					pos += 3;
					
					for (i1 = 0; i1 <= (FClientCertificates.getCount() - 1); i1++)
					{
						// totalLen is reused for the size of each entry; the list total has
						// already been written.
						totalLen = FClientCertificates.getCertificate(i1).getCertificateSize();
						buf[pos + 0] = (byte)((totalLen >>> 16) & 255 & 0xFF);
						buf[pos + 1] = (byte)((totalLen >>> 8) & 255 & 0xFF);
						buf[pos + 2] = (byte)((totalLen) & 255 & 0xFF);
						pos += 3;
						
						SBUtils.sbMove(FClientCertificates.getCertificate(i1).getCertificateBinary(), 0, buf, pos, totalLen);
						pos += totalLen;
					}
					
					tls1SendOnHandshakeLayer(TSSL3HandshakeType.htCertificate, buf);
				}
				
			}
			else if (FPeerExtensions.getClientCertificateType().getCertType().fpcOrdinal() == 2)
			{
				// sending raw public key
				b = false;
				// Stays -1 if no stored key qualifies.
				FClientRawKeyIndex = -1;
				
				// The first qualifying key wins; the loop breaks after sending it.
				for (i1 = 0; i1 <= (FClientRawKeys.getCount() - 1); i1++)
				{
					km = FClientRawKeys.getKeys(i1);
					
					if (((km instanceof TElRSAKeyMaterial) || (km instanceof TElDSAKeyMaterial) 
						|| (km instanceof TElECKeyMaterial)) && ((TElPublicKeyMaterial)km).getPublicKey())
					{
						
						if (km.getAlgorithm() == 29697)
						{
							// RSA key
							if ((FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 1)
									|| (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 7) 
									|| (FTLS1CurrentCipherSuite.SignatureAlgorithm.fpcOrdinal() == 1))
							{
								b = true;
							}
						
						}
						else if (km.getAlgorithm() == 29698)
						{
							// DSA key
							if (FTLS1CurrentCipherSuite.SignatureAlgorithm.fpcOrdinal() == 2)
							{
								b = true;
							}
						}
						else if ((km.getAlgorithm() == 29701) || (km.getAlgorithm() == 29702))
						{
							// EC key
							if ((FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() >= 9)
									&& (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() <= 10))
							{
								b = true;
							}
						}
						else
						{
							b = false;
						}
						
						if (b)
						{
							FClientRawKeyIndex = i1;
							// A null encoding is treated as zero length.
							tmp = writeSubjectPublicKeyInfo((TElPublicKeyMaterial) km );
							
							totalLen = tmp == null ? 0 : tmp.length;
							holder = new byte[][]{buf};
							// The outer length covers the inner 3-byte prefix plus the key. A
							// 294-byte key gives a 300-byte buf and an outer length of 297.
							SBUtils.setLength(holder, 3 + 3 + totalLen);
							buf = holder[0];
							
							// certificate list length
							buf[0] = (byte)((3 + totalLen >>> 16) & 255 & 0xFF);
							buf[1] = (byte)((3 + totalLen >>> 8) & 255 & 0xFF);
							buf[2] = (byte)((3 + totalLen) & 255 & 0xFF);
							
							// key length
							buf[3] = (byte)((totalLen >>> 16) & 255 & 0xFF);
							buf[4] = (byte)((totalLen >>> 8) & 255 & 0xFF);
							buf[5] = (byte)((totalLen) & 255 & 0xFF);
							
							// raw key itself
							SBUtils.sbMove(tmp, 0, buf, 6, totalLen);
							
							tls1SendOnHandshakeLayer(TSSL3HandshakeType.htCertificate, buf);
							
							break;
						}
					}
				}
				
				// If no key matched, no certificate message is sent; a fatal alert is sent, the
				// error is raised and the connection is closed.
				if (!b)
				{
					alert = TSBAlertDescription.adBadCertificate;
					
					sslSendAlert(TSBAlertLevel.alFatal, alert);
					
					doError(SBSSLCommon.convertToErrorCode(alert), true, false);
					
					doCloseConnection(TSBCloseReason.crError);
				}
				
			}
			else
			{
				handler = getCertTypeHandler(FPeerExtensions.getClientCertificateType().getCertType());
				if (handler != null)
				{
					holder = new byte[][]{tmp};
					idx = handler.getDataForRemote(FTLS1CurrentCipherSuite.Index, FTLS1CurrentCipherSuite.KeyExchangeAlgorithm, holder, 0);
					tmp = holder[0];
					
					// A result of -1 means the handler supplied no data.
					if (idx != -1)
					{
						totalLen = tmp == null ? 0 : tmp.length;
						holder = new byte[][]{buf};
						// The outer length 4 + totalLen covers the fixed byte 1 at offset 3 and
						// the 3-byte data length.
						SBUtils.setLength(holder, 3 + 4 + totalLen);
						buf = holder[0];
						buf[0] = (byte)((4 + totalLen >>> 16) & 255 & 0xFF);
						buf[1] = (byte)((4 + totalLen >>> 8) & 255 & 0xFF);
						buf[2] = (byte)((4 + totalLen) & 255 & 0xFF);
						buf[3] = 1;
						buf[4] = (byte)((totalLen >>> 16) & 255 & 0xFF);
						buf[5] = (byte)((totalLen >>> 8) & 255 & 0xFF);
						buf[6] = (byte)((totalLen) & 255 & 0xFF);
						
						SBUtils.sbMove(tmp, 0, buf, 7, totalLen);
						
						tls1SendOnHandshakeLayer(TSSL3HandshakeType.htCertificate, buf);
					}
					else
					{
						alert = TSBAlertDescription.adBadCertificate;
						
						sslSendAlert(TSBAlertLevel.alFatal, alert);
						
						doError(SBSSLCommon.convertToErrorCode(alert), true, false);
						
						doCloseConnection(TSBCloseReason.crError);
					}
				
				}
				else
				{
					alert = TSBAlertDescription.adBadCertificate;
					
					sslSendAlert(TSBAlertLevel.alFatal, alert);
					
					doError(SBSSLCommon.convertToErrorCode(alert), true, false);
					
					doCloseConnection(TSBCloseReason.crError);
				}
				
			}
		}
		finally
		{
			// This runs on every exit path, including the alert paths, and releases both working
			// buffers.
			holder = new byte[][]{buf};
			SBUtils.releaseArray(holder);
			buf = holder[0];
			holder = new byte[][]{tmp};
			SBUtils.releaseArray(holder);
			tmp = holder[0];
		}

	}

}

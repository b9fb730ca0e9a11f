package ObnoRix.SSLClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElKeyMaterialStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCertificateStatusType;
import ObnoRix.SSLCommon.TSBCloseReason;

public class TElSSLClient extends TElSSLClass
{
	protected TSBCertificateNeededExEvent FOnCertificateNeededEx;
	protected TSBRawPublicKeyNeededEvent FOnRawPublicKeyNeeded;
	protected TSBCertificateStatusEvent FOnCertificateStatus;
	
	protected boolean FCertificateRequestReceived;
	protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
	protected TElCustomCertStorage FClientCertStorage;
	protected TElMemoryCertStorage FClientCertificates;
	protected TElKeyMaterialStorage FClientRawKeyStorage;
	protected TElClientSSLExtensions FExtensions;
	protected TElServerSSLExtensions FPeerExtensions;
	
	protected byte[] FSessionTicket;
	
	/**
	 * Handles the certificate status message. The 24-bit lengths are big-endian: bytes 00 01 2C
	 * give 300. A message shorter than 4 bytes, a length past the buffer end, or a status type
	 * other than 1 or 2 is dropped silently, with no alert and no callback.
	 */
	protected final void tls1ParseCertificateStatus(byte[] Buffer)
	{
		byte[] Buf = new byte[0];
		int Len;
		ArrayList Data = null;
		TElOCSPResponse Response;

		Len = Buffer == null ? 0 : Buffer.length;

		try
		{
			// The message is only acceptable if both this side and the peer enabled the status
			// extension. Otherwise it ends the handshake.
			if (!FExtensions.getCertificateStatus().getEnabled() || !FPeerExtensions.getCertificateStatus().getEnabled())
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}

			try
			{
				if (Len < 4)
					return;

				Data = new ArrayList();
				try
				{
					// processing OCSPResponse structs
					if ((Buffer[0] & 0xff) == 1)
					{
						// processing single response
						int OCSPLen = ((Buffer[1] & 0xff) << 16) | ((Buffer[2] & 0xff) << 8) | (Buffer[3] & 0xff);
						if ((Len - 4) < OCSPLen)
							return;

						byte[][] BufRef = new byte[][] { Buf };
						SBUtils.setLength(BufRef, OCSPLen);
						Buf = BufRef[0];
						SBUtils.sbMove(Buffer, 4, Buf, 0, OCSPLen);

						Response = new TElOCSPResponse();
						// If loading fails, the response is freed here because it is not yet in
						// Data. The rethrow reaches the outer catch, which sends the fatal alert.
						try
						{
							Response.load(Buf, 0, Buf == null ? 0 : Buf.length);
						}
						catch (Throwable e)
						{
							Object[] ResponseRef = new Object[] { Response };
							SBUtils.freeAndNil(ResponseRef);
							Response = (TElOCSPResponse) ResponseRef[0];
							throw e;
						}
						Data.add(Response);

						// Data is freed in the finally below, so a handler must not keep the list
						// after it returns.
						if (FOnCertificateStatus.method.code != null)
							FOnCertificateStatus.invoke(this, TSBCertificateStatusType.cstOCSP, Data);
					}
					else if ((Buffer[0] & 0xff) == 2)
					{
						// processing multiple responses
						int ListLen = ((Buffer[1] & 0xff) << 16) | ((Buffer[2] & 0xff) << 8) | (Buffer[3] & 0xff);
						if ((Len - 4) < ListLen)
							return;
						int Index = 4;

						// Each entry is a 3-byte length followed by that many bytes. Index moves
						// by OCSPLen + 3.
						while (Index < ListLen + 4)
						{
							if (Len - Index < 3)
								return;
							int OCSPLen = ((Buffer[Index] & 0xff) << 16) | ((Buffer[Index + 1] & 0xff) << 8)
									| (Buffer[Index + 2] & 0xff);
							if (Len - Index - 3 < OCSPLen)
								return;

							byte[][] BufRef = new byte[][] { Buf };
							SBUtils.setLength(BufRef, OCSPLen);
							Buf = BufRef[0];
							SBUtils.sbMove(Buffer, Index + 3, Buf, 0, OCSPLen);

							Response = new TElOCSPResponse();
							try
							{
								Response.load(Buf, 0, Buf == null ? 0 : Buf.length);
							}
							catch (Throwable e)
							{
								Object[] ResponseRef = new Object[] { Response };
								SBUtils.freeAndNil(ResponseRef);
								Response = (TElOCSPResponse) ResponseRef[0];
								throw e;
							}
							Data.add(Response);

							Index = Index + OCSPLen + 3;
						}

						if (FOnCertificateStatus.method.code != null)
							FOnCertificateStatus.invoke(this, TSBCertificateStatusType.cstOCSP, Data);
					}
				}
				finally
				{
					Object[] DataRef = new Object[] { Data };
					SBUtils.freeAndNil(DataRef);
					Data = (ArrayList) DataRef[0];
				}
			}
			catch (Throwable e)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
			}
		}
		finally
		{
			// Runs on every exit path, including the early returns.
			byte[][] BufRef = new byte[][] { Buf };
			SBUtils.releaseArray(BufRef);
			Buf = BufRef[0];
		}
	}
	
	/**
	 * Parses the certificate request. Client credentials come from FClientCertStorage first, then
	 * the FOnCertificateNeededEx handler, and finally doCertificateNeeded.
	 */
	protected final void tls1ParseCertificateRequest(byte[] Buffer)
	{
		byte[] CBuf = new byte[0];
		byte[] PKBuf = new byte[0];
		int CSize;
		int PKSize;
		TClientCertificateType CT = TClientCertificateType.ccRSA;
		TElX509Certificate NewCert;
		int CN;
		int I;
		byte[] BIB;
		int CurrIndex;
		int AlgLen;

		try
		{
			BIB = Buffer;

			if ((Buffer == null ? 0 : Buffer.length) < 1)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}

			CurrIndex = 0;
			// BIB[0] counts the certificate-type bytes that follow, so 2 types put CurrIndex at 3.
			CurrIndex = CurrIndex + (BIB[0] & 0xff) + 1;

			if (FVersion == 16)
			{
				if ((Buffer == null ? 0 : Buffer.length) - 1 > CurrIndex)
				{
					FPeerExtensions.getSignatureAlgorithms().clear();

					// A 2-byte list length is followed by (hash, signature) byte pairs. The loop
					// stops when AlgLen runs out or fewer than two bytes remain.
					AlgLen = ((BIB[CurrIndex] & 0xff) << 8) | (BIB[CurrIndex + 1] & 0xff);
					CurrIndex++;
					CurrIndex++;

					while (((Buffer == null ? 0 : Buffer.length) - 1 > CurrIndex) && (AlgLen > 0))
					{
						FPeerExtensions.getSignatureAlgorithms().setCount(FPeerExtensions.getSignatureAlgorithms().getCount() + 1);
						FPeerExtensions.getSignatureAlgorithms().setHashAlgorithm(FPeerExtensions.getSignatureAlgorithms().getCount() - 1, BIB[CurrIndex] & 0xff);
						FPeerExtensions.getSignatureAlgorithms().setSigAlgorithm(FPeerExtensions.getSignatureAlgorithms().getCount() - 1, BIB[CurrIndex + 1] & 0xff);
						AlgLen = AlgLen - 2;
						CurrIndex++;
						CurrIndex++;
					}

					FPeerExtensions.getSignatureAlgorithms().setEnabled(true);
					FPeerExtensions.getSignatureAlgorithms().setServer(true);
				}
				else
				{
					CurrIndex++;
				}
			}

			if ((Buffer == null ? 0 : Buffer.length) < CurrIndex)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}

			// Everything after CurrIndex goes to processAcceptableCAs.
			if (!processAcceptableCAs(BIB, CurrIndex, (BIB == null ? 0 : BIB.length) - CurrIndex))
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}

			// This is set before the early return below, so the flag also holds when certificate
			// URLs are in use.
			FCertificateRequestReceived = true;

			// nothing more is done here when client certificate URLs are used on both sides
			if (FExtensions.getClientCertURLs().getEnabled() && FPeerExtensions.getClientCertURLs().getEnabled())
				return;

			if ((FClientCertStorage != null) && (FClientCertStorage.getCount() > 0))
			{
				copyClientCertificates();
			}
			else
			{
				if (FOnCertificateNeededEx.method.code != null)
				{
					requestCertificateChain();
				}
				else
				{
					if ((Buffer == null ? 0 : Buffer.length) < ((BIB[0] & 0xff) + 1))
					{
						sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
						doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
						doCloseConnection(TSBCloseReason.crError);
						return;
					}

					CT = TClientCertificateType.ccRSA;
					I = (BIB[0] & 0xff) - 1;
					// Only the last listed type decides CT. Unknown values map to ccRSA.
					for (CN = 0; CN <= I; CN++)
					{
						int CertType = BIB[CN + 1] & 0xff;
						if (CertType == 1)
							CT = TClientCertificateType.ccRSA;
						else if (CertType == 2)
							CT = TClientCertificateType.ccDSS;
						else if (CertType == 3)
							CT = TClientCertificateType.ccRSADH;
						else if (CertType == 4)
							CT = TClientCertificateType.ccDSSDH;
						else if (CertType == 0x40)
							CT = TClientCertificateType.ccECDSA;
						else if (CertType == 0x41)
							CT = TClientCertificateType.ccRSA_ECDH;
						else if (CertType == 0x42)
							CT = TClientCertificateType.ccECDSA_ECDH;
						else
							CT = TClientCertificateType.ccRSA;
					}

					// The handler gets 4096-byte buffers and reports the used sizes back through
					// CSize and PKSize.
					CSize = 4096;
					PKSize = 4096;

					byte[][] CBufRef = new byte[][] { CBuf };
					SBUtils.setLength(CBufRef, 4096);
					CBuf = CBufRef[0];
					byte[][] PKBufRef = new byte[][] { PKBuf };
					SBUtils.setLength(PKBufRef, 4096);
					PKBuf = PKBufRef[0];

					CBufRef = new byte[][] { CBuf };
					int[] CSizeRef = new int[] { CSize };
					PKBufRef = new byte[][] { PKBuf };
					int[] PKSizeRef = new int[] { PKSize };
					doCertificateNeeded(CBufRef, CSizeRef, PKBufRef, PKSizeRef, CT);
					CBuf = CBufRef[0];
					CSize = CSizeRef[0];
					PKBuf = PKBufRef[0];
					PKSize = PKSizeRef[0];

					if (CSize > 0)
					{
						// A certificate without a key is rejected. No alert is sent in this case.
						if (PKSize <= 0)
						{
							doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
							doCloseConnection(TSBCloseReason.crError);
							return;
						}

						NewCert = SBX509.certificateFromBuffer(CBuf);
						NewCert.loadKeyFromBuffer(PKBuf);
						FClientCertificates.add(NewCert, true);
					}
				}
			}

			// Raw keys are handled independently of which certificate path ran above.
			if ((FClientRawKeyStorage != null) && (FClientRawKeyStorage.getCount() > 0))
			{
				copyClientRawKeys();
			}
			else if (FOnRawPublicKeyNeeded.method.code != null)
			{
				requestRawKeyStorage();
			}
		}
		finally
		{
			byte[][] CBufRef = new byte[][] { CBuf };
			SBUtils.releaseArray(CBufRef);
			CBuf = CBufRef[0];
			byte[][] PKBufRef = new byte[][] { PKBuf };
			SBUtils.releaseArray(PKBufRef);
			PKBuf = PKBufRef[0];
		}
	}
	
	/**
	 * FSessionTicket is cleared first, so a short or malformed message leaves no ticket. The first
	 * four bytes are skipped, and a 2-byte length at offsets 4–5 follows. With Len 10 and
	 * TicketLen 4, bytes 6–9 are copied.
	 */
	protected final void tls1ParseNewSessionTicket(byte[] Buffer)
	{
		int TicketLen;
		int Len;

		byte[][] TicketRef = new byte[][] { FSessionTicket };
		SBUtils.setLength(TicketRef, 0);
		FSessionTicket = TicketRef[0];

		Len = Buffer == null ? 0 : Buffer.length;

		if (Len < 6)
			return;

		TicketLen = ((Buffer[4] & 0xff) << 8) | (Buffer[5] & 0xff);

		if (Len - 6 < TicketLen)
			return;

		TicketRef = new byte[][] { FSessionTicket };
		SBUtils.setLength(TicketRef, TicketLen);
		FSessionTicket = TicketRef[0];

		SBUtils.sbMove(Buffer, 6, FSessionTicket, 0, TicketLen);
	}
	
	// this method is called when the ServerKeyExchange message is received on client side;
	// it passes the message to the parser for the key exchange algorithm of the current cipher suite.
	protected final void tls1ParseServerKeyExchange(byte[] Buffer)
	{
		// Ordinals not listed fall through with no parsing.
		switch (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal())
		{
			case 3:
			case 4:
				sslParseDHEKeyExchange(Buffer);
				break;

			case 1:
				// For ordinal 1, the message is parsed only when the suite is exportable.
				if (FTLS1CurrentCipherSuite.Exportable)
					sslParseRSAKeyExchange(Buffer);
				break;

			case 5:
			case 7:
				sslParsePSKKeyExchange(Buffer);
				break;

			case 6:
				sslParseDHEPSKKeyExchange(Buffer);
				break;

			case 14:
				sslParseECDHEPSKKeyExchange(Buffer);
				break;

			case 8:
				sslParseSRPKeyExchange(Buffer);
				break;

			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				sslParseECKeyExchange(FTLS1CurrentCipherSuite.KeyExchangeAlgorithm, Buffer, true);
				break;
		}
	}
}

package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSSL3HandshakeType;

public class TElSSLClient extends TElSSLClass
{
	protected byte[] FOutBuffer;
	
	protected long FTLS1ClientSeqNum;

	protected TSSL3State FTLS1State;

	protected boolean FSecureHandshake;
	protected boolean FRenegotiating;

	protected TElClientSSLExtensions FExtensions;
	protected byte[] FLastClientVerify;

	// Maps a library digest algorithm id to the TLS HashAlgorithm code (0 if unknown)
	public static final byte $tls1SendCertificateVerify$1440$translateHashAlgorithm(final $SBSSLClient$$_fpc_nestedvars$346 $r, int SbbAlg)
	{
		switch (SbbAlg)
		{
			case 28929:
				return (byte)2;
			case 28930:
				return (byte)1;
			case 28932:
				return (byte)4;
			case 28933:
				return (byte)5;
			case 28934:
				return (byte)6;
			case 28935:
				return (byte)3;
		}
		return (byte)0;
	}

	// Maps the cipher suite digest to a library digest algorithm id (32767 if unknown)
	public static final int $tls1SendCertificateVerify$1440$translateHashAlgorithmRev(final $SBSSLClient$$_fpc_nestedvars$346 $r, TSBDigestAlgorithm SslAlg)
	{
		switch (SslAlg.fpcOrdinal())
		{
			case 1:
				return 28930;
			case 2:
				return 28929;
			case 3:
				return 28932;
			case 4:
				return 28933;
			case 5:
				return 28934;
		}
		return 32767;
	}

	// Picks the stronger of the certificate's and the cipher suite's digest unless option bit 8 is set
	public static final int $tls1SendCertificateVerify$1440$chooseHashAlgorithm(final $SBSSLClient$$_fpc_nestedvars$346 $r, int certAlg)
	{
		if ((short)(((TElSSLClass)$r.$self).getOptions() & 8) != 8)
		{
			int cipherAlg = $tls1SendCertificateVerify$1440$translateHashAlgorithmRev($r, $r.$self.FTLS1CurrentCipherSuite.DigestAlgorithm);
			
			// On equal digest sizes the certificate's algorithm wins. An unknown cipher suite
			// digest is passed to the size lookup as 32767.
			if (SBUtils.getDigestSizeBits(certAlg) >= SBUtils.getDigestSizeBits(cipherAlg))
				return certAlg;
			else
				return cipherAlg;
		}
		else
			return certAlg;
	}

	protected final void tls1SendChangeCipherSpec()
	{
		tls1SendOnChangeCipherSpecLayer();
	}

	protected final void tls1SendClientFinished()
	{
		byte[] Mes = new byte[0];
		// With FSecureHandshake the client sequence number restarts at 0 for the Finished message.
		if (FSecureHandshake)
			FTLS1ClientSeqNum = 0;
		// Keys are derived here only on the first handshake, not during renegotiation.
		if (!FRenegotiating)
			tls1CalculateKeys();
		Mes = tls1CalculateFinishedDigest(TSBRole.sClient);
		FLastClientVerify = Mes;
		// The first 12 bytes of the verify data are also copied into FOutBuffer at offset 9.
		SBUtils.sbMove(Mes, 0, FOutBuffer, 9, 12);
		tls1SendOnHandshakeLayer(TSSL3HandshakeType.htFinished, Mes);
		FTLS1State = TSSL3State.st3FinishedSent;
		// A renegotiation ends the handshake here and returns to data transfer.
		if (FRenegotiating)
			FTLS1State = TSSL3State.st3EncryptedDataTransfer;
		super.FDTLSHandshakeMessageSeq = 0;
	}

	protected final void tls1SendClientCertificateURLs()
	{
		byte[] single_url = new byte[0];
		byte[] url_and_hash = new byte[0];

		int single_len = 0;
		int tot_len = 0;
		byte[] Buffer = new byte[0];
		byte[][] holder;
		try
		{
			// Packet layout: chain type (1 byte), total length (2 bytes), then the URL entries
			holder = new byte[][] { Buffer };
			SBUtils.setLength(holder, 3);
			Buffer = holder[0];
			// Chain types other than 0 or 1 send nothing; the finally block still releases the
			// buffers.
			if (((TElCustomSSLExtensions)this.FExtensions).getClientCertURLs().getChainType().fpcOrdinal() == 0)
				Buffer[0] = (byte)0;
			else if (((TElCustomSSLExtensions)this.FExtensions).getClientCertURLs().getChainType().fpcOrdinal() == 1)
				Buffer[0] = (byte)1;
			else
				return;
			holder = new byte[][] { single_url };
			SBUtils.setLength(holder, 0);
			single_url = holder[0];
			tot_len = 0;
			
			for (int i = 0, last = (((TElCustomSSLExtensions)this.FExtensions).getClientCertURLs().getCount()-1); i <= last; i++)
			{
				single_url = SBUtils.bytesOfString(((TElCustomSSLExtensions)this.FExtensions).getClientCertURLs().getURL(i).getURL());
				single_len = (single_url!=null?single_url.length:0);
				holder = new byte[][] { url_and_hash };
				SBUtils.setLength(holder, single_len + 3);
				url_and_hash = holder[0];
				url_and_hash[0] = (byte) ((single_len >>> 8) & 255);
				url_and_hash[1] = (byte) (single_len & 255);
				SBUtils.sbMove(single_url, 0, url_and_hash, 2, single_len);

				// Entry: URL length (2 bytes), URL, hash-present flag, optional 20-byte hash
				byte[] hash = ((TElCustomSSLExtensions)this.FExtensions).getClientCertURLs().getURL(i).getHash();
				// Only a hash of exactly 20 bytes is sent; any other length is sent as "no hash"
				// with the flag byte 0.
				if ((hash!=null?hash.length:0) != 20)
					url_and_hash[single_len + 2] = 0;
				else
				{
					holder = new byte[][] { url_and_hash };
					// Resizing from single_len + 3 to single_len + 23 keeps the length prefix and
					// URL in place, then adds the flag and the 20 hash bytes. A 10-byte URL gives
					// a 33-byte entry.
					SBUtils.setLength(holder, single_len + 23);
					url_and_hash = holder[0];
					url_and_hash[single_len + 2] = (byte)1;
					SBUtils.sbMove(((TElCustomSSLExtensions)this.FExtensions).getClientCertURLs().getURL(i).getHash(), 0, url_and_hash, single_len + 3, 20);
				}

				single_len = (url_and_hash!=null?url_and_hash.length:0);
				holder = new byte[][] { Buffer };
				SBUtils.setLength(holder, single_len + (tot_len + 3));
				Buffer = holder[0];
				
				SBUtils.sbMove(url_and_hash, 0, Buffer, tot_len+3, single_len);

				// tot_len counts entry bytes only, not the 3-byte header. With no URLs the packet
				// is just the chain type and a zero length.
				tot_len += single_len;
			}
			Buffer[1] = (byte) ((tot_len >>> 8) & 255);
			Buffer[2] = (byte) (tot_len & 255);
			tls1SendOnHandshakeLayer(TSSL3HandshakeType.htCertificateURL, Buffer);
		}
		finally
		{
			holder = new byte[][] { single_url };
			SBUtils.releaseArray(holder);
			single_url = holder[0];
			holder = new byte[][] { url_and_hash };
			SBUtils.releaseArray(holder);
			url_and_hash = holder[0];
			holder = new byte[][] { Buffer };
			SBUtils.releaseArray(holder);
			Buffer = holder[0];
		}
	}


}

package ObnoRix.SMIME;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElSMIMEMessageSigner;
import ObnoRix.Base.TElStream;
import ObnoRix.MIME.SBMIMEStream;
import ObnoRix.MIME.TElBase64Stream;
import ObnoRix.MIME.TElHeaderEncoding;
import ObnoRix.MIME.TElMessagePartHandler;

import org.freepascal.rtl.AnsistringClass;

/**
 * Builds S/MIME signed, or signed-and-encrypted, output for a message part.
 */
public class TElMessagePartHandlerSMime extends TElMessagePartHandler
{
	protected TElCustomCryptoProviderManager FCryptoProviderManager;


	protected boolean fEncoderSignBeforeCrypt;




	protected boolean fEncoderSignOnlyClearFormat;

	protected TElMemoryCertStorage FIntEncoderSignCertStorage;

	protected TElMemoryCertStorage FIntEncoderCryptCertStorage;

	protected String fBoundary;

	protected boolean fHideContentFields;

	protected java.util.Date FEncoderSignTime;
	
	protected void assembleSigned(TElStream Source, TElStream Dest, boolean Embedded, boolean ClearFormat, 
		String Charset, TElHeaderEncoding Encoding)
	{
		byte[] Buffer = new byte[0];
		AnsistringClass headerBuf = null;
		String text = "";
		boolean FreeDest = false;
		int keyCount = 0;
		int result = 0;
		TElBase64Stream Encoder = null;
		int HashAlg = 0;
		if(FIntEncoderSignCertStorage == null)
			throw new ElSMimeException(81921, "No signing certificate storage");

		// Certificates without private keys may be in the storage, but at least one must carry a
		// key.
		keyCount = 0;
		for(int i = 0, ub = ((TElCustomCertStorage)FIntEncoderSignCertStorage).getCount() - 1; i <= ub; i++)
		{
			if(((TElCustomCertStorage)FIntEncoderSignCertStorage).getCertificate(i).getPrivateKeyExists())
				keyCount++;
		}
		if(keyCount == 0)
			throw new ElSMimeException(81922, "No signing certificate with private key available in the storage");

		// The micalg name is matched case-insensitively and mapped to the signer's numeric hash
		// identifier. An unknown name throws before anything is written. In clear format the same
		// text goes unchanged into the multipart/signed header.
		if(SBStrUtils.stringEquals(getEncoderMicalg(), "md5", true))
			HashAlg = 28930;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "sha1", true))
			HashAlg = 28929;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "sha256", true))
			HashAlg = 28932;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "sha384", true))
			HashAlg = 28933;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "sha512", true))
			HashAlg = 28934;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "sha3-256", true))
			HashAlg = 28946;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "sha3-384", true))
			HashAlg = 28944;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "sha3-512", true))
			HashAlg = 28945;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "blake2s-128", true))
			HashAlg = 28947;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "blake2s-160", true))
			HashAlg = 28948;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "blake2s-224", true))
			HashAlg = 28949;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "blake2s-256", true))
			HashAlg = 28950;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "blake2b-160", true))
			HashAlg = 28951;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "blake2b-256", true))
			HashAlg = 28952;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "blake2b-384", true))
			HashAlg = 28953;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "blake2b-512", true))
			HashAlg = 28954;
		else
			throw new ElSMimeException(81927, "Unknown digest algorithm specified: %s", getEncoderMicalg());

		// Without a separate destination the result is built in a temporary stream and copied back into Source
		if((Dest == null) || (Dest == Source))
			FreeDest = true;
		else
			FreeDest = false;

		if(FreeDest)
			Dest = new TElMemoryStream();
		try
		{
			if(!Embedded)
			{
				// The flag is raised only for this header assembly, which is given this handler,
				// and it is lowered again right after.
				fHideContentFields = true;
				AnsistringClass[] headerBufRef = new AnsistringClass[] { headerBuf };
				result = super.fElMessagePart.getHeader().assemble(headerBufRef, Charset, Encoding, this);
				headerBuf = headerBufRef[0];
				fHideContentFields = false;
				// The header assembler may return 0 or 1 and both count as success. Any other code
				// aborts, and the code travels with the exception.
				if((result != 0) && (result != 1))
					throw new ElSMimeException(81923, result, "Failed to assemble the original part header");
				// The header buffer is written from index 1, while the byte arrays below are
				// written from 0.
				SBMIMEStream.writeStringToStream(headerBuf, Dest, 1L, -1);
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0, -1);
				
				headerBufRef = new AnsistringClass[] { headerBuf };
				SBUtils.releaseString(headerBufRef);
				headerBuf = headerBufRef[0];
			}
			else
			{
				// Embedded, non-clear output is one opaque pkcs7-mime part. Its headers end with a
				// blank line before the base64 body.
				if(!ClearFormat)
				{
					text = SBStrUtils.format(
						"Content-Type: application/pkcs7-mime; smime-type=signed-data;\r\n" + 
						"\tname=smime.p7m; charset=\"%s\"\r\n" + 
						"Content-Transfer-Encoding: base64\r\n" + 
						"Content-Disposition: attachment; filename=smime.p7m\r\n", 
						new Object[] { Charset });
					Buffer = SBUtils.bytesOfString(text);
					String[] textRef = new String[] { text };
					SBUtils.releaseString(textRef);
					text = textRef[0];
					SBMIMEStream.writeStringToStream(Buffer, Dest, 0, -1);
					byte[][] bufferRef = new byte[][] { Buffer };
					SBUtils.releaseArray(bufferRef);
					Buffer = bufferRef[0];
					SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0, -1);
				}
				else
				{
					// No blank line is written here. The CRLF written before the first boundary
					// ends these headers.
					text = SBStrUtils.format(
						"Content-Type: multipart/signed; charset=\"%s\";\r\n" + 
						"\tprotocol=\"application/pkcs7-signature\"; micalg=%s;\r\n" +
						"\tboundary=\"%s\"\r\n",
						new Object[] { Charset, getEncoderMicalg(), fBoundary });
					Buffer = SBUtils.bytesOfString(text);
					String[] textRef = new String[] { text };
					SBUtils.releaseString(textRef);
					text = textRef[0];
					SBMIMEStream.writeStringToStream(Buffer, Dest, 0, -1);
					byte[][] bufferRef = new byte[][] { Buffer };
					SBUtils.releaseArray(bufferRef);
					Buffer = bufferRef[0];
				}
			}
			
			// Clear format copies the content verbatim as the first body part. The base64
			// signature becomes the second part, under its own headers.
			if(ClearFormat)
			{
				if(!Embedded)
				{
					// The preamble is written only for a non-embedded part. When the parent
					// message has an empty MIME prefix, fixed text is used instead.
					if(!SBStrUtils.stringIsEmpty(super.fElMessagePart.getParentMessage().getMIMEPrefix()))
						Buffer = SBUtils.bytesOfString(super.fElMessagePart.getParentMessage().getMIMEPrefix());
					else
						Buffer = SBUtils.bytesOfString("This is a multi-part message in MIME format");
					SBMIMEStream.writeStringToStream(Buffer, Dest, 0, -1);
					byte[][] bufferRef = new byte[][] { Buffer };
					SBUtils.releaseArray(bufferRef);
					Buffer = bufferRef[0];
					SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0, -1);
				}
				
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0, -1);
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.TwoDashesByteArray), Dest, 0, -1);
				Buffer = SBUtils.bytesOfString(fBoundary);
				SBMIMEStream.writeStringToStream(Buffer, Dest, 0, -1);
				byte[][] bufferRef = new byte[][] { Buffer };
				SBUtils.releaseArray(bufferRef);
				Buffer = bufferRef[0];
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0, -1);

				SBStreams.copyStream(Source, Dest, 0, SBStreams.streamSize(Source), false);

				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0, -1);
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.TwoDashesByteArray), Dest, 0, -1);
				Buffer = SBUtils.bytesOfString(fBoundary);
				SBMIMEStream.writeStringToStream(Buffer, Dest, 0, -1);
				bufferRef = new byte[][] { Buffer };
				SBUtils.releaseArray(bufferRef);
				Buffer = bufferRef[0];
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0, -1);
				Buffer = SBUtils.bytesOfString(
					"Content-Type: application/pkcs7-signature; name=smime.p7s\r\n" + 
					"Content-Transfer-Encoding: base64\r\n" + 
					"Content-Disposition: attachment; filename=smime.p7s\r\n");
				SBMIMEStream.writeStringToStream(Buffer, Dest, 0, -1);
				bufferRef = new byte[][] { Buffer };
				SBUtils.releaseArray(bufferRef);
				Buffer = bufferRef[0];
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0, -1);				
			}

			// Rewinding makes the signer read Source from its start, even though the clear-format
			// branch has already read it.
			Source.setPosition(0);
			// The signer writes through a base64 encoder straight into Dest. The encoder is
			// flushed before it is freed so that pending output reaches Dest, and it is freed even
			// when signing throws.
			Encoder = new TElBase64Stream(Dest, -1, 0);
			try
			{
				sign(Source, Encoder, FIntEncoderSignCertStorage, HashAlg, Embedded, ClearFormat);
				Encoder.flush();
			}
			finally
			{
				Object[] encoderRef = new Object[] { Encoder };
				SBUtils.freeAndNil(encoderRef);
				Encoder = (TElBase64Stream) encoderRef[0];
			}

			// The closing delimiter is the boundary with two trailing dashes.
			if(ClearFormat)
			{
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0, -1);
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.TwoDashesByteArray), Dest, 0, -1);
				Buffer = SBUtils.bytesOfString(fBoundary);
				SBMIMEStream.writeStringToStream(Buffer, Dest, 0, -1);
				byte[][] bufferRef = new byte[][] { Buffer };
				SBUtils.releaseArray(bufferRef);
				Buffer = bufferRef[0];
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.TwoDashesByteArray), Dest, 0, -1);
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0, -1);
			}

			// With a temporary Dest, Source is emptied and then refilled with the finished result,
			// so it ends up holding the signed part.
			if(FreeDest)
			{
				SBStreams.streamClear(Source);
				SBStreams.copyStream(Dest, Source, 0, SBStreams.streamSize(Dest), false);
			}
		}
		finally
		{
			// Only a stream created here is freed. A Dest supplied by the caller stays open.
			if(FreeDest) 
			{
				Object[] destRef = new Object[] { Dest };
				SBUtils.freeAndNil(destRef);
				Dest = (TElStream) destRef[0];
			}
		}

	}

	/**
	 * A new signer is configured for each call and always freed afterwards. A nonzero result from
	 * the signer becomes an exception that carries the code.
	 */
	protected void sign(TElStream Source, TElStream Dest, TElCustomCertStorage CertStorage, int DigestAlgorithm, 
		boolean Embedded, boolean ClearFormat)
	{
		TElSMIMEMessageSigner Signer = null;
		int result = 0;
		Signer = new TElSMIMEMessageSigner(null);
		try
		{
			Signer.setCryptoProviderManager(FCryptoProviderManager);
			Signer.setCertStorage(CertStorage);
			Signer.setHashAlgorithm(DigestAlgorithm);
			Signer.setSigningTime(FEncoderSignTime);
			result = Signer.sign(Source, Dest, ClearFormat, 0L);
			if(result != 0)
				throw new ElSMimeException(81928, result, "Failed to sign data");
		}
		finally
		{
			Object[] signerRef = new Object[] { Signer };
			SBUtils.freeAndNil(signerRef);
			Signer = (TElSMIMEMessageSigner) signerRef[0];
		}

	}

	/**
	 * Both storages are checked before any stage runs. Stream is the input of the first stage and
	 * the output of the second. Temp is rewound before it is read, and Stream is cleared before it
	 * is rewritten.
	 */
	protected void assembleSignedAndEncrypted(TElStream Stream, String Charset, TElHeaderEncoding Encoding)
	{
		TElMemoryStream Temp = null;

		if(FIntEncoderSignCertStorage == null)
			throw new ElSMimeException(81921, "No signing certificate storage");

		if(FIntEncoderCryptCertStorage == null)
			throw new ElSMimeException(81924, "No encryption certificate storage");
		Temp = new TElMemoryStream();
		try
		{
			// When encrypting first, the signing stage is non-embedded, so the part's own header
			// is written ahead of the signed content.
			if(!fEncoderSignBeforeCrypt)
			{
				assembleEncrypted(Stream, Temp, true, Charset, Encoding);

				SBStreams.streamRewind(Temp);
				SBStreams.streamClear(Stream);
				assembleSigned(Temp, Stream, false, fEncoderSignOnlyClearFormat, Charset, Encoding);
			}
			else
			{
				assembleSigned(Stream, Temp, true, fEncoderSignOnlyClearFormat, Charset, Encoding);
				
				SBStreams.streamRewind(Temp);
				SBStreams.streamClear(Stream);
				assembleEncrypted(Temp, Stream, false, Charset, Encoding);
			}
		}
		finally
		{
			Object[] tempRef = new Object[] { Temp };
			SBUtils.freeAndNil(tempRef);
			Temp = (TElMemoryStream) tempRef[0];
		}

	}

}

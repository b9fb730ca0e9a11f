package ObnoRix.HTTPServer;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.HTTPCommon.TElHTTPChunkedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.SSLCommon.IElSSLCertificateHandlerContainer;
import ObnoRix.SSLCommon.TElClientCertURLsSSLExtension;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBExtensionsPreparedEvent;
import ObnoRix.SSLCommon.TSBExtensionsReceivedEvent;
import ObnoRix.SSLCommon.TSBOpenConnectionEvent;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBRenegotiationStartEvent;
import ObnoRix.SSLCommon.TSBSendEvent;
import ObnoRix.SSLServer.TSBCertificateURLsEvent;
import ObnoRix.SSLServer.TSBServerKeyNeededEvent;
import org.freepascal.rtl.TObject;

public class TElHTTPSServer extends TSBBaseObject implements IElSSLCertificateHandlerContainer
{
	protected TSBReceiveEvent FOnReceive;
	protected TSBSendEvent FOnSend;
	protected TSBOpenConnectionEvent FOnOpenConnection;
	protected TNotifyEvent FOnCiphersNegotiated;
	protected TSBErrorEvent FOnSSLError;
	protected TSBCertificateValidateEvent FOnCertificateValidate;
	protected TSBExtensionsReceivedEvent FOnExtensionsReceived;
	protected TSBExtensionsPreparedEvent FOnExtensionsPrepared;
	protected TSBServerKeyNeededEvent FOnKeyNeeded;
	protected TSBRenegotiationStartEvent FOnRenegotiationStart;
	protected TSBCertificateURLsEvent FOnCertificateURLs;
	protected TSBCloseConnectionEvent FOnCloseConnection;
	
	protected byte[] FInBuffer;
	protected TSBHTTPServerConnStage FConnStage;

	protected TElHTTPChunkedProcessor FReqChunkedProcessor;
	protected TElHTTPCompressedProcessor FReqCompressedProcessor;
	protected TElHTTPServerRequestParams FCurrentRequestParams;
	
	protected String FSessionCookieName;
	protected TSBHTTPSessionCreateEvent FOnSessionCreate;
	protected TSBHTTPSessionEvent FOnSessionDestroy;
	protected TSBHTTPSessionEvent FOnAuthorizationDenied;
	protected TSBHTTPSessionEvent FOnAuthenticationSucceed;
	protected TSBOAuth2GrantTypeRequestedEvent FOnOAuth2PasswordGrantTypeRequested;
	protected TSBOAuth2GrantTypeRequestedEvent FOnOAuth2ClientCredentialsGrantTypeRequested;
	
	protected void intDoData(TObject sender, byte[] buffer)
	{
		byte[] data = {};
		int ind = 0;
		int size = 0;
		int processed = 0;
		int left = 0;
		ind = 0;
		// unprocessed data from earlier calls is kept in FInBuffer and joined with the new data
		if ((FInBuffer != null ? FInBuffer.length : 0) <= 0)
		{
			data = buffer;
			size = buffer != null ? buffer.length : 0;
		}
		else
		{
			FInBuffer = SBUtils.sbConcatArrays(FInBuffer, buffer);
			data = FInBuffer;
			size = FInBuffer != null ? FInBuffer.length : 0;
		}
		// Keeps feeding the remaining bytes to processRawData until all are consumed or a pass
		// consumes nothing. For example, size 100 with 60 processed leaves 40, so the next pass
		// starts at ind 60 with size 40.
		while (true)
		{
			processed = processRawData(data, ind, size);
			// A body with a known Content-Length is complete once FContentReceived reaches it. The
			// params are then released and the stage returns to the header, so the next request on
			// the connection is parsed. A length of -1 never matches here.
			if (FConnStage.fpcOrdinal() == 1 && FCurrentRequestParams.getContentLength() >= 0L
					&& FCurrentRequestParams.getContentLength() == FCurrentRequestParams.FContentReceived)
			{
				doRequestBodyReceived(FCurrentRequestParams);
				// freeAndNil works through a holder array. The field is read back from it so it
				// takes the cleared reference.
				Object[] paramsHolder = { FCurrentRequestParams };
				SBUtils.freeAndNil(paramsHolder);
				FCurrentRequestParams = (TElHTTPServerRequestParams) paramsHolder[0];
				FConnStage = TSBHTTPServerConnStage.csHeader;
			}
			left = size - processed;
			if (left <= 0)
			{
				// FInBuffer is cleared only when it was the data source. When the caller's buffer
				// was used, FInBuffer was already empty.
				if (FInBuffer == data)
				{
					byte[][] bufHolder = { FInBuffer };
					SBUtils.setLength(bufHolder, 0);
					FInBuffer = bufHolder[0];
				}
				return;
			}
			// Zero progress means an incomplete header or chunk. The rest is stashed until more
			// data arrives.
			if (processed == 0)
				break;
			ind += processed;
			size = left;
		}

		// keep the unprocessed tail for the next call
		if (buffer != data)
		{
			// Here data is the joined FInBuffer, and the tail is its last left bytes. For example,
			// with length 100 and left 30, bytes 70..99 move to 0..29 and the length becomes 30.
			SBUtils.sbMove(FInBuffer, (FInBuffer != null ? FInBuffer.length : 0) - left, FInBuffer, 0, left);
			byte[][] bufHolder = { FInBuffer };
			SBUtils.setLength(bufHolder, left);
			FInBuffer = bufHolder[0];
		}
		else
		{
			// Here FInBuffer was empty, so it is sized to left before the tail of the caller's
			// buffer is copied in. Copying first would write into an array that is too short.
			byte[][] bufHolder = { FInBuffer };
			SBUtils.setLength(bufHolder, left);
			FInBuffer = bufHolder[0];
			SBUtils.sbMove(buffer, (buffer != null ? buffer.length : 0) - left, FInBuffer, 0, left);
		}
	}

	/**
	 * @param requestInfo Specifies the information about the current HTTP request.
	 * @param sessionID Receives the session ID.
	 * @return true if the session cookie was found.
	 */
	protected final boolean extractSessionID(TElHTTPServerRequestParams requestInfo, String[] sessionID)
	{
		String[] s = { "" };
		String[] rs = { "" };
		boolean result = false;
		TElStringTokenizer tk = null;
		TElStringTokenizer tk2 = null;
		TElStringList sl = null;
		int i = 0;
		int j = 0;
		
		result = false;
		sessionID[0] = SBStrUtils.EmptyString;
		tk = new TElStringTokenizer();
		try
		{
			tk.setDelimiters(";,");
			tk.setOpeningQuote('"');
			tk.setClosingQuote('"');
			tk.setTrimQuotes(false);
			tk.setTrimSpaces(true);
			tk.setReturnEmptyTokens(false);
			tk2 = new TElStringTokenizer();
			try
			{
				tk2.setDelimiters("=");
				tk2.setTrimQuotes(true);
				tk2.setReturnEmptyTokens(true);
				int cookieLast = requestInfo.getCookies().getCount() - 1;
				for (i = 0; i <= cookieLast; i++)
				{
					tk.setSourceString(requestInfo.getCookies().getString(i));
					sl = tk.getAll();
					try
					{
						int tokenLast = sl.getCount() - 1;
						for (j = 0; j <= tokenLast; j++)
						{
							tk2.setSourceString(sl.getString(j));

							// The first token whose name equals FSessionCookieName wins. Cookies
							// split on ';' and ','; the first tokenizer keeps quotes, and the
							// second strips them from the value. The finally blocks release the
							// list and both tokenizers even on this early return.
							if (tk2.getNext(s) && tk2.getNext(rs) && SBStrUtils.stringEquals(FSessionCookieName, s[0]))
							{
								sessionID[0] = rs[0];
								result = true;
								return result;
							}
						}
					}
					finally
					{
						Object[] slHolder = { sl };
						SBUtils.freeAndNil(slHolder);
						sl = (TElStringList) slHolder[0];
					}
				}
			}
			finally
			{
				Object[] tk2Holder = { tk2 };
				SBUtils.freeAndNil(tk2Holder);
				tk2 = (TElStringTokenizer) tk2Holder[0];
			}
		}
		finally
		{
			Object[] tkHolder = { tk };
			SBUtils.freeAndNil(tkHolder);
			tk = (TElStringTokenizer) tkHolder[0];
		}
		return result;
	}

	protected final void doSessionCreate(TElHTTPServerRequestParams requestInfo, TElHTTPSession session, String cookie)
	{
		if (FOnSessionCreate.method.code != null)
			FOnSessionCreate.invoke(this, requestInfo, session, cookie);
	}

	protected final void doSessionUpdate(TElHTTPServerRequestParams requestInfo, TElHTTPSession session)
	{
		if (FOnSessionDestroy.method.code != null)
			FOnSessionDestroy.invoke(this, requestInfo, session);
	}

	protected final void doSessionDestroy(TElHTTPServerRequestParams requestInfo, TElHTTPSession session)
	{
		if (FOnSessionDestroy.method.code != null)
			FOnSessionDestroy.invoke(this, requestInfo, session);
	}

	protected final void doAuthorizationDenied(TElHTTPServerRequestParams requestInfo, TElHTTPSession session)
	{
		if (FOnAuthorizationDenied.method.code != null)
			FOnAuthorizationDenied.invoke(this, requestInfo, session);
	}

	protected final void doAuthenticationSucceed(TElHTTPServerRequestParams requestInfo, TElHTTPSession session)
	{
		if (FOnAuthenticationSucceed.method.code != null)
			FOnAuthenticationSucceed.invoke(this, requestInfo, session);
	}

	protected final void doOAuth2PasswordGrantTypeRequested(String login, String scope, TSBBoolean allowAccess)
	{
		if (FOnOAuth2PasswordGrantTypeRequested.method.code != null)
			FOnOAuth2PasswordGrantTypeRequested.invoke(this, login, scope, allowAccess);
	}

	protected final void doOAuth2ClientCredentialsGrantTypeRequested(String clientID, String scope, TSBBoolean allowAccess)
	{
		if (FOnOAuth2ClientCredentialsGrantTypeRequested.method.code != null)
			FOnOAuth2ClientCredentialsGrantTypeRequested.invoke(this, clientID, scope, allowAccess);
	}

	protected final int processContentEncodedData(byte[] inBuffer, int index, int size)
	{
		TSBBoolean endReached = new TSBBoolean();
		byte[] buf = {};
		int result = 0;
		TSBBoolean.assign(false).fpcDeepCopy(endReached);
		result = 0;
		// For gzip or deflate, result is the number of raw bytes the decoder consumed, not the
		// decoded length. FContentReceived therefore counts encoded bytes.
		if (FCurrentRequestParams.FGZipped || FCurrentRequestParams.FDeflated)
		{
			int[] processed = { result };
			buf = FReqCompressedProcessor.decodeData(inBuffer, index, size, processed, endReached);
			result = processed[0];
			if ((buf != null ? buf.length : 0) > 0)
				doData(buf);
		}
		else
		{
			// doData takes a whole array, so a partial slice is copied out. An array that is
			// exactly the slice is passed without copying.
			if (!(index == 0 && (inBuffer != null ? inBuffer.length : 0) == size))
			{
				byte[][] bufHolder = { buf };
				SBUtils.setLength(bufHolder, size);
				buf = bufHolder[0];
				SBUtils.sbMove(inBuffer, index, buf, 0, size);
				doData(buf);
			}
			else
				doData(inBuffer);
			result = size;
		}
		byte[][] releaseHolder = { buf };
		SBUtils.releaseArray(releaseHolder);
		return result;
	}
	
	protected final int processTransferEncodedData(byte[] inBuffer, int index, int size)
	{
		TSBBoolean endReached = new TSBBoolean();
		byte[] buf = {};
		int result = 0;
		int toRecv = 0;
		result = 0;
		TSBBoolean.assign(false).fpcDeepCopy(endReached);
		if (!FCurrentRequestParams.FChunked)
		{
			if (FCurrentRequestParams.getContentLength() == -1L)
				toRecv = size;
			else
				toRecv = (int) SBUtils.min(size, FCurrentRequestParams.getContentLength() - FCurrentRequestParams.FContentReceived);
			if (toRecv != 0)
			{
				result = processContentEncodedData(inBuffer, index, toRecv);
				FCurrentRequestParams.FContentReceived += result;
			}
			else
				result = 0;
		}
		else
		{
			int[] processed = { result };
			// processed reports the raw chunked bytes consumed. The decoded payload then goes
			// through the content decoder.
			buf = FReqChunkedProcessor.decodeData(inBuffer, index, size, processed, endReached);
			result = processed[0];
			if ((buf != null ? buf.length : 0) > 0)
				processContentEncodedData(buf, 0, buf != null ? buf.length : 0);

			// The end of a chunked body is detected here, not by the Content-Length check in
			// intDoData. The same completion steps follow.
			if (TSBBoolean.assign(endReached))
			{
				doRequestBodyReceived(FCurrentRequestParams);
				Object[] paramsHolder = { FCurrentRequestParams };
				SBUtils.freeAndNil(paramsHolder);
				FCurrentRequestParams = (TElHTTPServerRequestParams) paramsHolder[0];
				FConnStage = TSBHTTPServerConnStage.csHeader;
			}
		}
		byte[][] releaseHolder = { buf };
		SBUtils.releaseArray(releaseHolder);
		return result;
	}

	protected final int processRawData(byte[] inBuffer, int index, int size)
	{
		byte[] locInBuffer = {};
		int result = 0;
		int tmp = 0;
		// stage 0: request header, stage 2: data passed through as is, stage 1: request body
		if (FConnStage.fpcOrdinal() == 0)
		{
			// Params are created at the start of each request because they are freed when a body
			// completes.
			if (FCurrentRequestParams == null)
				FCurrentRequestParams = new TElHTTPServerRequestParams();
			byte[][] bufHolder = { locInBuffer };
			SBUtils.setLength(bufHolder, size);
			locInBuffer = bufHolder[0];
			SBUtils.sbMove(inBuffer, index, locInBuffer, 0, size);
			// A result of zero or less means the header is not complete yet and nothing is
			// consumed. A positive result is treated as an end offset counted from index.
			tmp = parseHeader(locInBuffer, index, size);
			byte[][] releaseHolder = { locInBuffer };
			SBUtils.releaseArray(releaseHolder);
			if (tmp <= 0)
				result = 0;
			else
				result = tmp - index;
		}
		else if (FConnStage.fpcOrdinal() == 2)
		{
			// Copies only when the slice is not the whole array, as in processContentEncodedData.
			if (index > 0 || (inBuffer != null ? inBuffer.length : 0) > index + size)
			{
				byte[][] bufHolder = { locInBuffer };
				SBUtils.setLength(bufHolder, size);
				locInBuffer = bufHolder[0];
				SBUtils.sbMove(inBuffer, index, locInBuffer, 0, size);
				doData(locInBuffer);
				byte[][] releaseHolder = { locInBuffer };
				SBUtils.releaseArray(releaseHolder);
			}
			else
				doData(inBuffer);

			result = size;
		}
		else if (FConnStage.fpcOrdinal() == 1)
			result = processTransferEncodedData(inBuffer, index, size);
		else
			result = 0;
		return result;
	}
	
	protected final void doReceive(TObject sender, byte[] buffer, int maxSize, TSBInteger written)
	{
		// written starts at 0, so without a handler nothing counts as received.
		TSBInteger.assign(0).fpcDeepCopy(written);
		if (FOnReceive.method.code != null)
			FOnReceive.invoke(this, buffer, maxSize, written);
	}

	protected final void doSend(TObject sender, byte[] buffer)
	{
		if (FOnSend.method.code != null)
			FOnSend.invoke(this, buffer);
	}

	protected void doSSLError(TObject sender, int errorCode, boolean fatal, boolean remote)
	{
		if (FOnSSLError.method.code != null)
			FOnSSLError.invoke(this, errorCode, fatal, remote);
	}

	protected final void doOpenConnection(TObject sender)
	{
		if (FOnOpenConnection.method.code != null)
			FOnOpenConnection.invoke(this);
	}

	protected final void doExtensionsReceived(TObject sender)
	{
		if (FOnExtensionsReceived.method.code != null)
			FOnExtensionsReceived.invoke(this);
	}

	protected final void doExtensionsPrepared(TObject sender)
	{
		if (FOnExtensionsPrepared.method.code != null)
			FOnExtensionsPrepared.invoke(this);
	}

	protected final byte[] doKeyNeeded(TObject sender, String identity)
	{
		byte[] result = {};
		// Without a handler the key is an empty array.
		result = SBUtils.emptyArray();
		if (FOnKeyNeeded.method.code != null)
			result = FOnKeyNeeded.invoke(this, identity);
		return result;
	}

	protected final void doCloseConnection(TObject sender, TSBCloseReason closeReason)
	{
		if (FOnCloseConnection.method.code != null)
			FOnCloseConnection.invoke(this, closeReason);
	}

	protected final void doRenegotiationStart(TObject sender, boolean safe, TSBBoolean allow)
	{
		if (FOnRenegotiationStart.method.code != null)
			FOnRenegotiationStart.invoke(this, safe, allow);
	}

	protected final void doCertificateURLs(TObject sender, TElClientCertURLsSSLExtension certificateURLsExtension, TElMemoryCertStorage certificateList)
	{
		if (FOnCertificateURLs.method.code != null)
			FOnCertificateURLs.invoke(this, certificateURLsExtension, certificateList);
	}

	protected final void doCiphersNegotiated(TObject Sender)
	{
		if (FOnCiphersNegotiated.method.code != null)
			FOnCiphersNegotiated.invoke(this);
	}

	protected final void doCertificateValidate(TObject sender, TElX509Certificate certificate, TSBBoolean validate)
	{
		// validate starts false, so without a handler the certificate is not accepted.
		TSBBoolean.assign(false).fpcDeepCopy(validate);
		if (FOnCertificateValidate.method.code != null)
			FOnCertificateValidate.invoke(this, certificate, validate);
	}
}

/*
 * Connects the generic data storage base class to the Google Drive v2 REST interface through one
 * shared HTTPS client. startAuthorization and completeAuthorization run the OAuth 2.0 code flow or
 * a token refresh, after which the access token is the client's OAuth2 password. The perform
 * helpers clear the FHttpOutput capture buffer, send, and hand any body to parseServerResponse;
 * the file, comment, permission, property and reply helpers build URLs over them and call
 * raiseServerError on an unexpected status. Per-request client settings such as If-Match, content
 * type and content range are reset after sending. Uploads use resumable sessions, and a new file
 * without content has its session finished in dsReleaseObject.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBJSON;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonEntity;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElOAuth2Client;
import ObnoRix.Base.TElOAuth2Request;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBOAuth2GrantType;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPClient.TSBHTTPKeepAlivePolicy;
import ObnoRix.HTTPCommon.TElHTTPUtils;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElGoogleDriveDataStorage extends TElCustomDataStorage
{

	/**
	 * Returns the URL the user must open to grant access. It returns an empty string when an
	 * access token is already present or when the stored refresh token was exchanged successfully.
	 */
	public final String startAuthorization()
	{
		// The result stays empty when an access token is already held. In that case the call only
		// drops FOAuth and returns, and no request is made.
		String result = "";
		byte[] Buffer = new byte[0];
		TElOAuth2Request Request = null;
		boolean Refreshed = false;
		result = SBStrUtils.EmptyString;
		// Any OAuth client left from an earlier, unfinished start is dropped first.
		Object[] oauthRef = new Object[1];
		oauthRef[0] = FOAuth;
		// freeAndNil receives the reference in a one-element array, and whatever it leaves there
		// is copied back into the field. Every owned object in this class is released with this
		// same pattern.
		SBUtils.freeAndNil(oauthRef);
		FOAuth = (TElOAuth2Client) oauthRef[0];
		// The flow runs only while no access token is held. A caller that wants to authorize again
		// must clear the token first, for example with closeSession, which empties FAccessToken.
		if (SBStrUtils.stringIsEmpty(FAccessToken))
		{
			// The session is reset so no old capture buffer or token carries into the new
			// exchange.
			closeSession();
			// closeSession has just detached and freed FHttpOutput. checkTransport therefore
			// attaches a new capture buffer, so the token replies below are read from a fresh
			// stream. It raises when no HTTP client is set.
			checkTransport();
			// Token requests are sent without the bearer token, so OAuth2 mode and the password
			// are cleared first.
			FHttpClient.setUseOAuth2(false);
			FHttpClient.getRequestParameters().setPassword(SBStrUtils.EmptyString);
			// These redirect, keep-alive and protocol settings are not reset afterwards, so they
			// also apply to every later request made through the same client.
			FHttpClient.setMaxRedirections(3);
			FHttpClient.setKeepAlivePolicy(TSBHTTPKeepAlivePolicy.kapPreferKeepAlive);
			FHttpClient.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
			// createOAuthClient copies ClientID, ClientSecret, RedirectURL, Root and ReadOnly at
			// this moment. Changes made to them later do not affect this flow.
			FOAuth = createOAuthClient();
			if (!SBStrUtils.stringIsEmpty(FRefreshToken))
			{
				// A stored refresh token is tried first, so that no user interaction is needed.
				FOAuth.setRefreshToken(FRefreshToken);
				// refresh only returns a request description. The URL, headers and body it holds
				// are sent by the POST below.
				Request = FOAuth.refresh();
				try
				{
					// Headers from the OAuth client are set only for this POST and cleared right
					// after, so they do not reach later requests.
					FHttpClient.getRequestParameters().getCustomHeaders().assign(Request.getHeader());
					// Clearing the capture first makes the buffer hold only the token reply, so
					// the size read below matches this response.
					SBStreams.streamClear(FHttpOutput);
					try
					{
						FHttpClient.post(Request.getURL(), Request.getBody());
					}
					finally
					{
						FHttpClient.getRequestParameters().getCustomHeaders().clear();
					}
					// The whole captured reply is copied out, and the buffer is cleared before the
					// client interprets the reply.
					Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[(int) SBStreams.streamSize(FHttpOutput)], false, true);
					if ((Buffer != null ? Buffer.length : 0) > 0)
					{
						SBStreams.streamRewind(FHttpOutput);
						byte[][] bytesRef1 = new byte[1][];
						system.fpc_initialize_array_dynarr(bytesRef1, 0);
						byte[][] bytes1 = bytesRef1;
						bytes1[0] = Buffer;
						// streamRead takes the array through a one-element holder, so Buffer is
						// read back from the holder afterwards.
						SBStreams.streamRead(FHttpOutput, bytes1, 0, Buffer != null ? Buffer.length : 0);
						Buffer = bytes1[0];
						SBStreams.streamClear(FHttpOutput);
					}
					Object[] requestRef1 = new Object[1];
					requestRef1[0] = Request;
					// The refresh request is released before process runs, because Request is
					// reused for the follow-up request that process may return.
					SBUtils.freeAndNil(requestRef1);
					Request = (TElOAuth2Request) requestRef1[0];
					// A null result from process means the exchange is complete. A non-null
					// request means the refresh did not finish, and a fresh authorization is
					// started below.
					Request = FOAuth.process(FHttpClient.getResponseHeaders(), Buffer);
					if (Request == null)
					{
						FAccessToken = FOAuth.getAccessToken();
						// The expiry comes from the same completed exchange as the token and is
						// reported by getAccessTokenExpiration.
						FAccessTokenExpiresAt = FOAuth.getExpiresAt();
						// The server may omit a new refresh token, in which case the stored one is
						// kept.
						if (!SBStrUtils.stringIsEmpty(FOAuth.getRefreshToken()))
							FRefreshToken = FOAuth.getRefreshToken();
						// From here on, requests carry the access token as their OAuth2
						// credential.
						FHttpClient.setUseOAuth2(true);
						FHttpClient.getRequestParameters().setPassword(FAccessToken);
						FHttpClient.getRequestParameters().getCustomHeaders().clear();
						Object[] oauthRef1 = new Object[1];
						oauthRef1[0] = FOAuth;
						SBUtils.freeAndNil(oauthRef1);
						FOAuth = (TElOAuth2Client) oauthRef1[0];
						// Refreshed makes the method return the empty result instead of falling
						// through to start().
						Refreshed = true;
					}
				}
				finally
				{
					// This releases whichever request Request holds at this point: the refresh
					// request when the POST throws, or the follow-up that process returned.
					Object[] requestRef2 = new Object[1];
					requestRef2[0] = Request;
					SBUtils.freeAndNil(requestRef2);
					Request = (TElOAuth2Request) requestRef2[0];
				}
				// When the refresh did not finish, FOAuth is still alive, still holds the stored
				// refresh token, and is reused for start() below.
				if (Refreshed)
					return result;
			}

			// The returned URL is what the user opens. FOAuth stays alive for
			// completeAuthorization.
			Request = FOAuth.start();
			try
			{
				// Only the URL string is kept. The request object is released in the finally
				// block.
				result = Request.getURL();
			}
			finally
			{
				Object[] requestRef3 = new Object[1];
				requestRef3[0] = Request;
				SBUtils.freeAndNil(requestRef3);
				Request = (TElOAuth2Request) requestRef3[0];
			}
		}

		// The result is the authorization URL, or empty when a token was already held or the
		// refresh succeeded.
		return result;
	}


	/**
	 * Finishes the flow with the code the user received after opening the URL from
	 * startAuthorization. It needs the FOAuth left by that call and refuses an empty code.
	 */
	public final void completeAuthorization(final String AuthorizationCode)
	{
		byte[] Buffer = new byte[0];
		TElOAuth2Request Request = null;
		TElStringList Header = null;
		// startAuthorization leaves FOAuth set only when it returns a URL. After a successful
		// refresh, or after this method completes, FOAuth is freed, and this check then fails.
		if (FOAuth != null)
		{
			if (!(SBStrUtils.stringIsEmpty(AuthorizationCode)))
			{
				// This placeholder is released just before process assigns the real request, so
				// Request never needs a null check before being freed.
				Request = new TElOAuth2Request();
				try
				{
					// Header is a one-line list holding the imitated request line. It is freed in
					// the finally block as soon as process has read it.
					Header = new TElStringList();
					try
					{
						String[] lineRef = new String[1];
						system.fpc_initialize_array_unicodestring(lineRef, 0);
						String[] line = lineRef;
						line[0] = SBStrUtils.EmptyString;
						String[] partsRef = new String[3];
						system.fpc_initialize_array_unicodestring(partsRef, 0);
						String[] parts = partsRef;
						// The code is wrapped into a request line shaped like the redirect the
						// OAuth client would otherwise receive, for example "GET /?code=abc
						// HTTP/1.1".
						parts[0] = "GET /?code=";
						// The code is URL-encoded so that reserved characters cannot split it into
						// several query values when the OAuth client parses the line.
						parts[1] = SBEncoding.urlEncode(AuthorizationCode);
						parts[2] = " HTTP/1.1";
						system.fpc_unicodestr_concat_multi(line, parts);
						Header.add(line[0]);
						Object[] requestRef1 = new Object[1];
						requestRef1[0] = Request;
						SBUtils.freeAndNil(requestRef1);
						Request = (TElOAuth2Request) requestRef1[0];
						// process answers with the token request to send.
						Request = FOAuth.process(Header, SBUtils.emptyArray());
					}
					finally
					{
						Object[] headerRef = new Object[1];
						headerRef[0] = Header;
						SBUtils.freeAndNil(headerRef);
						Header = (TElStringList) headerRef[0];
					}
					// As in the refresh exchange, the OAuth headers apply to this POST only and
					// are cleared in the finally block.
					FHttpClient.getRequestParameters().getCustomHeaders().assign(Request.getHeader());
					SBStreams.streamClear(FHttpOutput);
					try
					{
						FHttpClient.post(Request.getURL(), Request.getBody());
					}
					finally
					{
						FHttpClient.getRequestParameters().getCustomHeaders().clear();
					}
					// The captured token reply is copied into Buffer and the capture is emptied,
					// in the same way as in startAuthorization.
					Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[(int) SBStreams.streamSize(FHttpOutput)], false, true);
					if ((Buffer != null ? Buffer.length : 0) > 0)
					{
						((TElStream)(FHttpOutput)).setPosition(0);
						byte[][] bytesRef2 = new byte[1][];
						system.fpc_initialize_array_dynarr(bytesRef2, 0);
						byte[][] bytes2 = bytesRef2;
						bytes2[0] = Buffer;
						SBStreams.streamRead(FHttpOutput, bytes2, 0, Buffer != null ? Buffer.length : 0);
						Buffer = bytes2[0];
						SBStreams.streamClear(FHttpOutput);
					}
					Object[] requestRef2 = new Object[1];
					requestRef2[0] = Request;
					SBUtils.freeAndNil(requestRef2);
					Request = (TElOAuth2Request) requestRef2[0];
					// The second process call reads the token reply. A null answer means the
					// tokens can now be read from FOAuth.
					Request = FOAuth.process(FHttpClient.getResponseHeaders(), Buffer);
					// A further request from process means the token exchange did not complete.
					if (Request != null)
						throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_AUTH_FAILED, "Authorization failed");
					byte[][] bytesRef3 = new byte[1][];
					system.fpc_initialize_array_dynarr(bytesRef3, 0);
					byte[][] bytes3 = bytesRef3;
					bytes3[0] = Buffer;
					// The reply buffer is released once the exchange has succeeded.
					SBUtils.releaseArray(bytes3);
					Buffer = bytes3[0];
				}
				finally
				{
					// The finally block releases the last request even when the exchange failed
					// and an error was raised.
					Object[] requestRef3 = new Object[1];
					requestRef3[0] = Request;
					SBUtils.freeAndNil(requestRef3);
					Request = (TElOAuth2Request) requestRef3[0];
				}

				// Tokens are read only after the try block, so they are reached only when process
				// returned null, because the error above skips this code.
				FAccessToken = FOAuth.getAccessToken();
				FAccessTokenExpiresAt = FOAuth.getExpiresAt();
				// Unlike after a refresh, the refresh token is always replaced here.
				FRefreshToken = FOAuth.getRefreshToken();
				// From here on the access token is sent as the OAuth2 credential. The refresh path
				// in startAuthorization sets the same two client properties.
				FHttpClient.getRequestParameters().setPassword(FAccessToken);
				FHttpClient.setUseOAuth2(true);
				Object[] oauthRef = new Object[1];
				oauthRef[0] = FOAuth;
				SBUtils.freeAndNil(oauthRef);
				// FOAuth is freed, so a second call without a new startAuthorization fails.
				FOAuth = (TElOAuth2Client) oauthRef[0];
			}
			else
			{
				// An empty code is refused before any request is made, and FOAuth is kept, so the
				// call can be repeated with a valid code.
				throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_AUTH_CODE, "Authorization code could not be empty");
			}

		}
		else
		{
			// Without FOAuth there is no pending flow to complete, so the caller must run
			// startAuthorization first.
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_AUTH_NOT_STARTED, "Authorization not started; call StartAuthorization() method first");
		}

	}


	/**
	 * Drops the connection, any pending OAuth client and the capture buffer, and forgets the
	 * access token. The refresh token is kept.
	 */
	public final void closeSession()
	{
		// Without a client, only the owned objects and the access token are reset.
		if (FHttpClient != null)
		{
			// The output stream is detached before the buffer it points at is freed.
			FHttpClient.setOutputStream(null);
			// The connection is closed after the output stream is detached and before the buffer
			// is freed below.
			FHttpClient.close(false);
		}

		Object[] oauthRef = new Object[1];
		oauthRef[0] = FOAuth;
		SBUtils.freeAndNil(oauthRef);
		// Any half-finished authorization is dropped, so completeAuthorization raises until
		// startAuthorization is called again.
		FOAuth = (TElOAuth2Client) oauthRef[0];
		Object[] outputRef = new Object[1];
		outputRef[0] = FHttpOutput;
		SBUtils.freeAndNil(outputRef);
		FHttpOutput = (TElMemoryStream) outputRef[0];
		// With the access token cleared, the next startAuthorization runs its full flow again and
		// tries the stored refresh token first.
		FAccessToken = SBStrUtils.EmptyString;
		// The expiry is reset to the empty date-time, the same value the constructor starts with.
		FAccessTokenExpiresAt = SBUtils.emptyDateTime();
	}


	public final TElGoogleDriveDataStorageObject acquireObject(final String ObjectID)
	{
		// Fetches one Drive item by ID through dsAcquireObject, which also picks the object class
		// from the item's mimeType. The caller owns the returned object.
		TElGoogleDriveDataStorageObject result = null;
		// Empty ETag and Fields request the full resource.
		TElGoogleDriveAcquireParams Params = new TElGoogleDriveAcquireParams(ObjectID, SBStrUtils.EmptyString, SBStrUtils.EmptyString, FUpdateViewedDateOnAcquire);
		try
		{
			// The viewed-date flag comes from FUpdateViewedDateOnAcquire at call time.
			result = (TElGoogleDriveDataStorageObject) dsAcquireObject(Params);
		}
		finally
		{
			// The params object is released even when the fetch or the load throws.
			Object[] paramsRef = new Object[1];
			paramsRef[0] = Params;
			SBUtils.freeAndNil(paramsRef);
			Params = (TElGoogleDriveAcquireParams) paramsRef[0];
		}

		return result;
	}


	public final TElGoogleDriveDataStorageObject copyObject(final TElGoogleDriveDataStorageObject Obj, final TElGoogleDriveFolder Destination)
	{
		// The copy keeps the source's name and description. Only the destination folder changes.
		TElGoogleDriveDataStorageObject result = copyObject(Obj, Obj.getName(), Obj.getDescription(), Destination);
		return result;
	}


	public final TElGoogleDriveDataStorageObject copyObject(final TElGoogleDriveDataStorageObject Obj, final String NewName, final String NewDescription, final TElGoogleDriveFolder Destination)
	{
		// Copies Obj with a new name and description through the base-class dsCopyObject.
		// dsRawCopyObject in this class is the override that reads TElGoogleDriveCopyParams.
		TElGoogleDriveDataStorageObject result = null;
		// The null handler is passed by reference in a one-element array and read back after the
		// call.
		TElCustomDataStorageSecurityHandler FakeOldHandler = null;
		TElGoogleDriveCopyParams Params = null;
		// The copy takes Obj's labels and goes to Destination, or to root when Destination is
		// null.
		FakeOldHandler = null;
		// The copy is not pinned and requests the full resource, since Fields is empty. fileCopy
		// sends labels only when one of them differs from its defaults.
		Params = new TElGoogleDriveCopyParams(NewName, NewDescription, Obj.getHidden(), Obj.getRestricted(), Obj.getStarred(), Obj.getTrashed(), Obj.getViewed(), convertParent(Destination), false, SBStrUtils.EmptyString);
		try
		{
			TElCustomDataStorageSecurityHandler[] handlers = new TElCustomDataStorageSecurityHandler[1];
			handlers[0] = FakeOldHandler;
			TElCustomDataStorageObject object = dsCopyObject(Obj, Params, handlers, null);
			FakeOldHandler = handlers[0];
			// The copy is returned as a new object owned by the caller. Obj itself is not changed.
			result = (TElGoogleDriveDataStorageObject) object;
		}
		finally
		{
			Object[] paramsRef = new Object[1];
			paramsRef[0] = Params;
			SBUtils.freeAndNil(paramsRef);
			Params = (TElGoogleDriveCopyParams) paramsRef[0];
		}

		// result is the new copy, or the exception from dsCopyObject propagates and the params are
		// still released.
		return result;
	}


	public final TElGoogleDriveFolder createFolder(final TElGoogleDriveFolder AParent, final String AName, final String ADescription)
	{
		// Creates a folder with a metadata-only insert and wraps the reply in a new
		// TElGoogleDriveFolder that the caller owns.
		String[] Parents = new String[0];
		system.fpc_initialize_array_unicodestring(Parents, 0);
		TElGoogleDriveFolder result = null;
		TElJsonObject Response = null;
		// convertParent always returns one ID. A null AParent gives the drive root.
		Parents = convertParent(AParent);
		// The folder is created with the folder MIME type on the metadata endpoint, under root
		// when AParent is null.
		Response = fileInsert(AName, ADescription, "application/vnd.google-apps.folder", false, false, false, false, false, Parents, false, SBStrUtils.EmptyString);
		try
		{
			String[][] parentsRef = new String[1][];
			system.fpc_initialize_array_dynarr(parentsRef, 0);
			String[][] parentsArr = parentsRef;
			parentsArr[0] = Parents;
			// The parent list is released as soon as the request has been sent, since it is not
			// used afterwards.
			SBUtils.releaseArray(parentsArr);
			Parents = parentsArr[0];

			// The folder class is chosen directly, without createDataObject, because the MIME type
			// sent above is always the folder type.
			result = new TElGoogleDriveFolder(this);
			try
			{
				result.load(Response, false);
			}
			catch (Throwable e)
			{
				// A folder that fails to load is freed and the error is rethrown. The finally
				// block still frees Response.
				Object[] resultRef = new Object[1];
				resultRef[0] = result;
				SBUtils.freeAndNil(resultRef);
				result = (TElGoogleDriveFolder) resultRef[0];
				throw e;
			}

		}
		finally
		{
			Object[] responseRef = new Object[1];
			responseRef[0] = Response;
			SBUtils.freeAndNil(responseRef);
			Response = (TElJsonObject) responseRef[0];
		}

		// The returned folder holds the server's fields, including the ID assigned to it.
		return result;
	}


	public final TElGoogleDriveDataStorageObject createObject(final TElGoogleDriveFolder AParent, final String AName, final String ADescription, final String AMimeType, final boolean AHidden, final boolean ARestricted, final boolean AStarred, final TElCustomDataStorageSecurityHandler Handler)
	{
		// Creates a file that has no content yet by writing an empty stream. dsRawWriteObject,
		// given no object and create params, opens the resumable session and stores the new file
		// object in the params.
		String[] Parents = new String[0];
		system.fpc_initialize_array_unicodestring(Parents, 0);
		TElGoogleDriveDataStorageObject result = null;
		TElMemoryStream Empty = null;
		TElGoogleDriveCreateParams Params = null;
		Parents = convertParent(AParent);
		// Parents and the other fields travel in the create params. dsRawWriteObject reads them
		// through the params' getters.
		Params = new TElGoogleDriveCreateParams(AName, ADescription, AMimeType, AHidden, ARestricted, AStarred, false, false, Parents, false, SBStrUtils.EmptyString);
		// An empty stream is written so the file is created without sending content.
		Empty = new TElMemoryStream();
		try
		{
			((TElCustomDataStorage)(this)).dsWriteObject(Empty, 0, null, Params, Handler);
			// Params.FObj carries the new file object, and clearing it leaves the object with the
			// caller alone.
			result = Params.FObj;
			Params.FObj = null;
		}
		finally
		{
			Object[] emptyRef = new Object[1];
			emptyRef[0] = Empty;
			// The empty stream, the params and the parent list are all released even when the
			// write fails.
			SBUtils.freeAndNil(emptyRef);
			Empty = (TElMemoryStream) emptyRef[0];
			Object[] paramsRef = new Object[1];
			paramsRef[0] = Params;
			SBUtils.freeAndNil(paramsRef);
			Params = (TElGoogleDriveCreateParams) paramsRef[0];

			String[][] parentsRef = new String[1][];
			system.fpc_initialize_array_dynarr(parentsRef, 0);
			String[][] parentsArr = parentsRef;
			parentsArr[0] = Parents;
			SBUtils.releaseArray(parentsArr);
			Parents = parentsArr[0];

		}

		// A null result is possible only if the write path did not store an object in Params.FObj.
		return result;
	}


	public final TElGoogleDriveAccountInfo getAccountInfo()
	{
		// Loads the about resource into a new TElGoogleDriveAccountInfo that the caller owns.
		TElJsonObject Response = null;
		TElGoogleDriveAccountInfo result = null;
		// Empty Fields requests the full resource. Passing no Info makes aboutGet return the JSON
		// instead of loading it.
		Response = aboutGet(SBStrUtils.EmptyString, null);

		try
		{
			result = new TElGoogleDriveAccountInfo(this);
			try
			{
				result.load(Response, false);
			}
			catch (Throwable e)
			{
				// An account info object that fails to load is freed before the error is rethrown.
				// Response is freed by the finally block in every case.
				Object[] resultRef = new Object[1];
				resultRef[0] = result;
				SBUtils.freeAndNil(resultRef);
				result = (TElGoogleDriveAccountInfo) resultRef[0];
				throw e;
			}

		}
		finally
		{
			Object[] responseRef = new Object[1];
			responseRef[0] = Response;
			SBUtils.freeAndNil(responseRef);
			Response = (TElJsonObject) responseRef[0];
		}

		return result;
	}


	public final boolean getObjectThumbnail(final TElGoogleDriveDataStorageObject Obj, final TElStream Stream)
	{
		boolean result = false;
		result = false;
		// FThumbnailLink is read from Obj as it was last loaded. An empty link returns false
		// without any request.
		if (!SBStrUtils.stringIsEmpty(Obj.FThumbnailLink))
		{
			// The image goes straight into Stream, and FHttpOutput is restored afterwards. The
			// method returns false when there is no thumbnail link or the status is not 200.
			FHttpClient.setOutputStream(Stream);
			try
			{
				// The thumbnail status is returned as a boolean. Any status other than 200,
				// including a redirect the client did not follow, gives false.
				if (FHttpClient.get(Obj.FThumbnailLink) != 200)
					result = false;
				else
					result = true;
			}
			finally
			{
				// The capture buffer is put back even when the download throws, so later JSON
				// replies are captured again.
				FHttpClient.setOutputStream(FHttpOutput);
			}

		}

		return result;
	}


	public final void list(final TElGoogleDriveFolder Parent, final TElDataStorageObjectList Objects)
	{
		TElGoogleDriveListParams Params = null;
		String Query = "";
		// Only direct, non-trashed children of Parent are listed. A null Parent falls back to the
		// overload without a parent.
		if (Parent != null)
		{
			Object[] formatArgs = new Object[1];
			formatArgs[0] = Parent.getID();
			// The parent ID is inserted unescaped into the query text. The whole query is
			// URL-encoded later in dsList. An ID of abc gives ("abc" in parents) and
			// (trashed=false).
			Query = SBStrUtils.format("(\"%s\" in parents) and (trashed=false)", formatArgs);
			// MaxResults 0 makes dsList fetch every page, so all matching children are appended to
			// Objects.
			Params = new TElGoogleDriveListParams(Query, SBStrUtils.EmptyString, SBStrUtils.EmptyString, 0);
			try
			{
				dsList(Params, Objects);
			}
			finally
			{
				Object[] paramsRef = new Object[1];
				paramsRef[0] = Params;
				SBUtils.freeAndNil(paramsRef);
				Params = (TElGoogleDriveListParams) paramsRef[0];
				String[] queryRef = new String[1];
				system.fpc_initialize_array_unicodestring(queryRef, 0);
				String[] query = queryRef;
				query[0] = Query;
				// The built query is passed through releaseString once the listing is over.
				SBUtils.releaseString(query);
				Query = query[0];
			}

		}
		else
		{
			list(Objects);
		}

	}


	public final void listFolders(final TElDataStorageObjectList Objects)
	{
		// Lists every non-trashed folder, wherever it sits.
		TElGoogleDriveListParams Params = new TElGoogleDriveListParams("(mimeType=\"application/vnd.google-apps.folder\") and (trashed=false)", SBStrUtils.EmptyString, SBStrUtils.EmptyString, 0);
		try
		{
			// MaxResults 0 makes dsList fetch every page of folders.
			dsList(Params, Objects);
		}
		finally
		{
			Object[] paramsRef = new Object[1];
			paramsRef[0] = Params;
			SBUtils.freeAndNil(paramsRef);
			Params = (TElGoogleDriveListParams) paramsRef[0];
		}

	}


	public final void listFolders(final TElGoogleDriveFolder Parent, final TElDataStorageObjectList Objects)
	{
		TElGoogleDriveListParams Params = null;
		String Query = "";
		if (Parent != null)
		{
			Object[] formatArgs = new Object[1];
			formatArgs[0] = Parent.getID();
			// The folder filter adds a mimeType condition to the parent query. An ID of abc gives
			// ("abc" in parents), then the folder-type condition, then (trashed=false).
			Query = SBStrUtils.format("(\"%s\" in parents) and (mimeType=\"application/vnd.google-apps.folder\") and (trashed=false)", formatArgs);
			Params = new TElGoogleDriveListParams(Query, SBStrUtils.EmptyString, SBStrUtils.EmptyString, 0);
			try
			{
				// Matching folders are appended to Objects page by page.
				dsList(Params, Objects);
			}
			finally
			{
				Object[] paramsRef = new Object[1];
				paramsRef[0] = Params;
				SBUtils.freeAndNil(paramsRef);
				Params = (TElGoogleDriveListParams) paramsRef[0];
				String[] queryRef = new String[1];
				system.fpc_initialize_array_unicodestring(queryRef, 0);
				String[] query = queryRef;
				query[0] = Query;
				SBUtils.releaseString(query);
				Query = query[0];
			}

		}
		else
		{
			// A null Parent lists folders anywhere in the drive, not only those at the root.
			listFolders(Objects);
		}

	}


	public final void listTrashed(final TElDataStorageObjectList Objects)
	{
		// Lists all trashed items, regardless of parent.
		TElGoogleDriveListParams Params = new TElGoogleDriveListParams("trashed=true", SBStrUtils.EmptyString, SBStrUtils.EmptyString, 0);
		try
		{
			// Trashed items from every folder are appended to Objects, over all pages.
			dsList(Params, Objects);
		}
		finally
		{
			Object[] paramsRef = new Object[1];
			paramsRef[0] = Params;
			SBUtils.freeAndNil(paramsRef);
			Params = (TElGoogleDriveListParams) paramsRef[0];
		}

	}


	public final void listTrashed(final TElGoogleDriveFolder Parent, final TElDataStorageObjectList Objects)
	{
		TElGoogleDriveListParams Params = null;
		String Query = "";
		if (Parent != null)
		{
			Object[] formatArgs = new Object[1];
			formatArgs[0] = Parent.getID();
			// Only trashed items whose parent list contains Parent are matched. An ID of abc gives
			// ("abc" in parents) and (trashed=true).
			Query = SBStrUtils.format("(\"%s\" in parents) and (trashed=true)", formatArgs);
			Params = new TElGoogleDriveListParams(Query, SBStrUtils.EmptyString, SBStrUtils.EmptyString, 0);
			try
			{
				dsList(Params, Objects);
			}
			finally
			{
				Object[] paramsRef = new Object[1];
				paramsRef[0] = Params;
				SBUtils.freeAndNil(paramsRef);
				Params = (TElGoogleDriveListParams) paramsRef[0];
				String[] queryRef = new String[1];
				system.fpc_initialize_array_unicodestring(queryRef, 0);
				String[] query = queryRef;
				query[0] = Query;
				SBUtils.releaseString(query);
				Query = query[0];
			}

		}
		else
		{
			// A null Parent lists trashed items from every folder.
			listTrashed(Objects);
		}

	}


	public final void moveObject(final TElGoogleDriveDataStorageObject Obj, final TElGoogleDriveFolder Destination)
	{
		TElGoogleDriveFolder[] Dests = new TElGoogleDriveFolder[0];
		// A single destination is wrapped into a one-element array.
		Dests = (TElGoogleDriveFolder[]) system.fpc_setlength_dynarr_generic(Dests, new TElGoogleDriveFolder[1], false, true);
		Dests[0] = Destination;
		// A null Destination is passed through, and the array overload turns it into the drive
		// root.
		moveObject(Obj, Dests);
		// The one-element array is dropped once the move is done.
		Dests = new TElGoogleDriveFolder[0];
	}


	public final void moveObject(final TElGoogleDriveDataStorageObject Obj, final TElGoogleDriveFolder[] Destinations)
	{
		// Sets Obj's parent list to exactly the given folders with one PATCH, then refreshes Obj
		// from the reply.
		TElJsonObject Envelope = null;
		TElJsonObject Dest = null;
		TElJsonArray Dests = null;
		int I = 0;
		// Only Envelope is freed in the finally block. Dests and each Dest are attached to it and
		// are not freed separately.
		Envelope = new TElJsonObject();
		try
		{
			Dests = new TElJsonArray();
			Envelope.setValue("parents", Dests);
			// The parents are replaced by exactly this list. A null entry stands for the drive
			// root.
			for (I = 0; I <= (Destinations != null ? Destinations.length : 0) - 1; I++)
			{
				Dest = new TElJsonObject();
				Dests.append(Dest);
				Dest.setStringValue("kind", "drive#parentReference");
				if (Destinations[I] != null)
					Dest.setStringValue("id", Destinations[I].getID());
				else
					Dest.setStringValue("id", "root");
			}

			// The patch result is loaded back into Obj.
			filePatch(Obj.getID(), Obj.getETag(), false, false, false, false, Envelope, SBStrUtils.EmptyString, Obj);
		}
		finally
		{
			Object[] envelopeRef = new Object[1];
			envelopeRef[0] = Envelope;
			SBUtils.freeAndNil(envelopeRef);
			Envelope = (TElJsonObject) envelopeRef[0];
		}

	}


	public final void renameObject(final TElGoogleDriveDataStorageObject Obj, final String NewName)
	{
		// Renames Obj with a PATCH that sends only the new title, then refreshes Obj from the
		// server reply.
		TElJsonObject Envelope = null;
		// No request is made when the name is unchanged.
		if (!(SBStrUtils.stringEquals(Obj.getName(), NewName)))
		{
			// The PATCH goes through filePatch with newRevision=false and updateViewedDate=false.
			// Obj's ETag becomes If-Match when ETags are enabled.
			Envelope = new TElJsonObject();
			try
			{
				Envelope.setStringValue("title", NewName);
				// Obj.FID and Obj.FETag are read directly from the fields rather than through the
				// getters.
				filePatch(Obj.FID, Obj.FETag, false, false, false, false, Envelope, SBStrUtils.EmptyString, Obj);
			}
			finally
			{
				Object[] envelopeRef = new Object[1];
				envelopeRef[0] = Envelope;
				SBUtils.freeAndNil(envelopeRef);
				Envelope = (TElJsonObject) envelopeRef[0];
			}

		}

	}


	public final void search(final String Query, final TElDataStorageObjectList Objects)
	{
		// Query is passed as the q parameter, which dsList URL-encodes.
		TElGoogleDriveListParams Params = new TElGoogleDriveListParams(Query, SBStrUtils.EmptyString, SBStrUtils.EmptyString, 0);
		try
		{
			// All pages are fetched. An empty Query adds no q parameter, so every item is listed,
			// including trashed ones.
			dsList(Params, Objects);
		}
		finally
		{
			Object[] paramsRef = new Object[1];
			paramsRef[0] = Params;
			SBUtils.freeAndNil(paramsRef);
			Params = (TElGoogleDriveListParams) paramsRef[0];
		}

	}


	public String getAccessToken()
	{
		String result = "";
		// The token is empty before authorization and after closeSession.
		result = FAccessToken;
		return result;
	}


	public Date getAccessTokenExpiration()
	{
		Date result = null;
		// The expiry holds the empty date-time until an exchange has completed.
		result = FAccessTokenExpiresAt;
		return result;
	}


	public long getChunkedUploadChunkSize()
	{
		long result = 0;
		result = FChunkedUploadChunkSize;
		return result;
	}


	public final void setChunkedUploadChunkSize(final long Value)
	{
		// A new value must be a multiple of 262144. For example, 4194304 (16 × 262144) passes and
		// 300000 does not. Setting the current value again is always allowed.
		if ((Value != FChunkedUploadChunkSize) && ((Value & 262143) != 0))
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Upload chunk size must be at least and a multiple of 262144 bytes (256KB)");
		// The new chunk size is not compared with the threshold here. Only
		// setChunkedUploadThreshold checks the relation between the two values.
		FChunkedUploadChunkSize = Value;
	}


	public long getChunkedUploadThreshold()
	{
		long result = 0;
		result = FChunkedUploadThreshold;
		return result;
	}


	public final void setChunkedUploadThreshold(final long Value)
	{
		// A new threshold must be at least 262144 and not below the chunk size. With a chunk size
		// of 4194304, a threshold of 1048576 is refused.
		if ((Value != FChunkedUploadThreshold) && ((Value < 262144) || (Value < FChunkedUploadChunkSize)))
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Chunked upload threshold must be at least 262144 bytes (256KB) and cannot be less then the chunk size");
		// dsRawWriteObject compares each upload's end offset against this value to choose between
		// one PUT and chunks.
		FChunkedUploadThreshold = Value;
	}


	public String getClientID()
	{
		String result = "";
		result = FClientID;
		return result;
	}


	public void setClientID(final String Value)
	{
		// The client ID is read when createOAuthClient runs, so a change applies from the next
		// startAuthorization.
		FClientID = Value;
	}

	public String getClientSecret()
	{
		String result = "";
		result = FClientSecret;
		return result;
	}


	public void setClientSecret(final String Value)
	{
		// The secret is copied into the OAuth client when startAuthorization creates it.
		FClientSecret = Value;
	}

	public TElHTTPSClient getHTTPClient()
	{
		TElHTTPSClient result = null;
		// Returns the shared transport. Its output stream may point at FHttpOutput or at a stream
		// set during a download.
		result = FHttpClient;
		return result;
	}


	/**
	 * Detaches and frees the capture buffer of the old client. The old client itself is not freed
	 * here. checkTransport creates a new buffer on next use.
	 */
	public final void setHttpClient(final TElHTTPSClient Value)
	{
		if (FHttpClient != null)
		{
			// A client that is writing into another stream keeps that stream. Only the capture
			// buffer is detached.
			if (FHttpClient.getOutputStream() == FHttpOutput)
				FHttpClient.setOutputStream(null);
			Object[] outputRef = new Object[1];
			outputRef[0] = FHttpOutput;
			// The buffer is freed even when the client was pointing elsewhere, because
			// checkTransport creates a new one on demand.
			SBUtils.freeAndNil(outputRef);
			FHttpOutput = (TElMemoryStream) outputRef[0];
		}

		// Value is stored as given. A null value leaves the storage without a transport until a
		// client is set again.
		FHttpClient = Value;
		if (FHttpClient == null)
		{
		}

	}


	public boolean getReadOnly()
	{
		boolean result = false;
		result = FReadOnly;
		return result;
	}


	public void setReadOnly(final boolean Value)
	{
		// Read by createOAuthClient: when the root ordinal is not 1, true selects the read-only
		// drive scope.
		FReadOnly = Value;
	}

	public String getRedirectURL()
	{
		String result = "";
		result = FRedirectURL;
		return result;
	}


	public void setRedirectURL(final String Value)
	{
		// An empty value makes createOAuthClient use the out-of-band redirect value.
		FRedirectURL = Value;
	}

	public String getRefreshToken()
	{
		String result = "";
		result = FRefreshToken;
		return result;
	}


	public void setRefreshToken(final String Value)
	{
		// A refresh token set here is tried by the next startAuthorization that runs without an
		// access token.
		FRefreshToken = Value;
	}

	public TSBGoogleDriveRoot getRoot()
	{
		TSBGoogleDriveRoot result = TSBGoogleDriveRoot.gdrDrive;
		result = FRoot;
		return result;
	}


	public void setRoot(final TSBGoogleDriveRoot Value)
	{
		// The root ordinal is read by createOAuthClient: ordinal 1 selects the application-data
		// scope instead of a drive scope.
		FRoot = Value;
	}

	public boolean getUpdateViewedDateOnAcquire()
	{
		boolean result = false;
		result = FUpdateViewedDateOnAcquire;
		return result;
	}


	public void setUpdateViewedDateOnAcquire(final boolean Value)
	{
		// Used by acquireObject and by dsAcquireObject when it is called with null params.
		FUpdateViewedDateOnAcquire = Value;
	}

	public boolean getUpdateViewedDateOnWrite()
	{
		boolean result = false;
		result = FUpdateViewedDateOnWrite;
		return result;
	}


	public void setUpdateViewedDateOnWrite(final boolean Value)
	{
		// Passed to fileUpdate when an existing file receives new content. Resumed sessions and
		// new files do not use it.
		FUpdateViewedDateOnWrite = Value;
	}

	public boolean getUseETags()
	{
		boolean result = false;
		result = FUseETags;
		return result;
	}


	public void setUseETags(final boolean Value)
	{
		// Controls If-Match on DELETE, PATCH, POST and PUT. GET requests never send it.
		FUseETags = Value;
	}

	public boolean getUsePatchMethod()
	{
		boolean result = false;
		result = FUsePatchMethod;
		return result;
	}


	public void setUsePatchMethod(final boolean Value)
	{
		// When false, performPatch sends a POST with an override header instead of a real PATCH.
		FUsePatchMethod = Value;
	}


	/**
	 * Size of each chunk in chunked uploads. The setter requires a multiple of 262144 for any new
	 * value.
	 */
	protected long FChunkedUploadChunkSize;


	/**
	 * Uploads whose end offset reaches this value are sent in chunks. Smaller ones go in a single
	 * PUT.
	 */
	protected long FChunkedUploadThreshold;


	protected String FClientID;


	protected String FClientSecret;


	/**
	 * The shared transport. This class never creates it. Destroy only drops the reference through
	 * setHttpClient(null).
	 */
	protected TElHTTPSClient FHttpClient;


	/**
	 * Owned capture buffer for JSON replies. checkTransport creates it lazily, and closeSession,
	 * setHttpClient and Destroy free it.
	 */
	protected TElMemoryStream FHttpOutput;


	/**
	 * Pending OAuth client. It lives from startAuthorization returning a URL until
	 * completeAuthorization or closeSession.
	 */
	protected TElOAuth2Client FOAuth;


	protected boolean FReadOnly;


	protected boolean FUseETags;


	protected boolean FUsePatchMethod;


	protected TSBGoogleDriveRoot FRoot;


	/**
	 * An empty value means no session. startAuthorization checks this field to decide whether to
	 * run its flow.
	 */
	protected String FAccessToken;


	/**
	 * Expiry of FAccessToken, taken from the OAuth client after each successful exchange.
	 */
	protected Date FAccessTokenExpiresAt;


	protected boolean FUpdateViewedDateOnAcquire;


	protected boolean FUpdateViewedDateOnWrite;


	/**
	 * Redirect URL for the code flow. An empty value selects the out-of-band value.
	 */
	protected String FRedirectURL;


	/**
	 * Kept across closeSession, so a later startAuthorization can refresh without user
	 * interaction.
	 */
	protected String FRefreshToken;


	/**
	 * Requires a client. FHttpOutput is attached only when the client has no output stream, so a
	 * stream already set stays in place.
	 */
	protected final void checkTransport()
	{
		if (FHttpClient != null)
		{
			if (FHttpClient.getOutputStream() == null)
			{
				// The buffer is created only once and reused until something frees it.
				if (FHttpOutput == null)
					FHttpOutput = new TElMemoryStream();
				// After this, replies are captured in FHttpOutput until another stream is
				// attached.
				FHttpClient.setOutputStream(FHttpOutput);
			}

		}
		else
		{
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_NO_HTTP_CLIENT, "The property TElGoogleDriveDataStorage.HTTPClient does not point to a transport component");
		}

	}


	/**
	 * Always returns exactly one ID. A null parent becomes "root".
	 */
	protected final String[] convertParent(final TElGoogleDriveFolder AParent)
	{
		String[] result = new String[0];
		system.fpc_initialize_array_unicodestring(result, 0);
		String[] newArr = new String[1];
		system.fpc_initialize_array_unicodestring(newArr, 0);
		// The array is resized to exactly one element before it is filled.
		result = (String[]) system.fpc_setlength_dynarr_generic(result, newArr, false, true);
		if (AParent != null)
			result[0] = ((TElGoogleDriveDataStorageObject) AParent).getID();
		else
			result[0] = "root";
		return result;
	}


	/**
	 * A null array gives an empty result.
	 */
	protected final String[] convertParents(final TElJsonArray Arr)
	{
		String[] result = new String[0];
		system.fpc_initialize_array_unicodestring(result, 0);
		int I = 0;
		// Each element is read as an object with an "id" string. [{"id":"a"},{"id":"b"}] gives the
		// array ["a", "b"].
		if (Arr != null)
		{
			String[] newArr = new String[Arr.getLength()];
			system.fpc_initialize_array_unicodestring(newArr, 0);
			result = (String[]) system.fpc_setlength_dynarr_generic(result, newArr, false, true);
			for (I = 0; I <= Arr.getLength() - 1; I++)
				result[I] = Arr.getObjectIfExists(I).getStringValue("id");
		}
		else
		{
			String[] resultRef1 = new String[0];
			system.fpc_initialize_array_unicodestring(resultRef1, 0);
			String[] result1 = resultRef1;
			result = result1;
		}

		return result;
	}


	/**
	 * Picks the class by mimeType. The folder type gives a folder, any other
	 * "application/vnd.google-apps." type gives a Google document, and everything else gives a
	 * plain file. It never returns null.
	 */
	protected final TElGoogleDriveDataStorageObject createDataObject(final TElJsonObject Data)
	{
		String S = "";
		TElGoogleDriveDataStorageObject result = null;
		// A missing mimeType reads as empty and falls through to the plain file class.
		S = Data.getStringValue("mimeType", SBStrUtils.EmptyString);
		if (!(SBStrUtils.stringEquals(S, "application/vnd.google-apps.folder")))
		{
			// The prefix test catches every Google-native type except the folder type, which was
			// checked first.
			if (!(SBStrUtils.stringStartsWith(S, "application/vnd.google-apps.")))
				result = new TElGoogleDriveFile(this);
			else
				result = new TElGoogleDocument(this);
		}
		else
		{
			result = new TElGoogleDriveFolder(this);
		}

		return result;
	}


	protected final TElOAuth2Client createOAuthClient()
	{
		// Builds a new OAuth client for the authorization-code grant, with Google's auth and token
		// endpoints and a scope chosen from FRoot and FReadOnly. The caller owns it.
		TElOAuth2Client result = null;
		result = new TElOAuth2Client();
		result.setAuthURL("https://accounts.google.com/o/oauth2/auth");
		result.setClientID(FClientID);
		// Client ID and secret are copied now. Later property changes do not reach a client that
		// already exists.
		result.setClientSecret(FClientSecret);
		result.setGrantType(TSBOAuth2GrantType.oauthAuthorizationCode);
		// Without a configured redirect URL, the out-of-band redirect value is used.
		if (!(SBStrUtils.stringIsEmpty(FRedirectURL)))
			result.setRedirectURL(FRedirectURL);
		else
			result.setRedirectURL("urn:ietf:wg:oauth:2.0:oob");
		// Root ordinal 1 requests only the application-data scope. Otherwise FReadOnly chooses
		// between the full and the read-only drive scope.
		if (FRoot.fpcOrdinal() != 1)
		{
			if (!(FReadOnly))
				result.setScope("https://www.googleapis.com/auth/drive");
			else
				result.setScope("https://www.googleapis.com/auth/drive.readonly");
		}
		else
		{
			result.setScope("https://www.googleapis.com/auth/drive.appdata");
		}

		result.setTokenURL("https://accounts.google.com/o/oauth2/token");
		// The token URL and the remaining client settings are fixed. Only the redirect URL and the
		// scope vary between calls.
		result.setUseURLParams(false);
		return result;
	}


	protected final TElProxyStream createProxyStream(final TElStream Stream, final long TotalBytes, final boolean UploadMode, final TSBDataStorageProgressFunc func)
	{
		// Wraps Stream in a proxy whose read or write events feed progress reports. The caller
		// frees the proxy.
		TElProxyStream result = null;
		TElProxyStream Proxy = null;
		TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
		// The callback is copied into a local first and then into FProxyProgressFunc, so the
		// handlers below use the storage's own copy.
		func.fpcDeepCopy(ProgressFunc);
		Proxy = new TElProxyStream(Stream);
		if (!(UploadMode))
		{
			// Handlers are bound by method name and parameter types, so renaming
			// handleProxyAfterWrite or handleProxyAfterRead, or changing their signatures, must be
			// matched here.
			Proxy.setOnAfterWrite(new TSBProxyStreamReadWriteEvent(this, "handleProxyAfterWrite", new Class[]{TObject.class, long.class}));
		}
		else
		{
			Proxy.setOnAfterRead(new TSBProxyStreamReadWriteEvent(this, "handleProxyAfterRead", new Class[]{TObject.class, long.class}));
		}

		result = Proxy;
		// The progress counters and callback live on the storage itself, so only one proxied
		// transfer reports progress at a time.
		FProxyProcessed = 0;
		// A TotalBytes of -1 marks an unknown total, which handleProxyAfterWrite fills in from
		// Content-Length.
		FProxyTotal = TotalBytes;
		ProgressFunc.fpcDeepCopy(FProxyProgressFunc);
		return result;
	}


	protected final boolean doProgressCancel(final TSBDataStorageProgressFunc func, final TSBDataStorageOperation Operation, final long Total, final long Current)
	{
		boolean result = false;
		// Res starts false, so the result is false unless the callback or the default handler sets
		// it.
		TSBBoolean Res = new TSBBoolean();
		TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TSBBoolean.assign(false).fpcDeepCopy(Res);
		// Without a callback, the default progress handler decides on cancellation.
		if (ProgressFunc.method.code == null)
			dsDefaultProgressFunc(Operation, Total, Current, null, Res);
		else
			ProgressFunc.invoke(Operation, Total, Current, null, Res);
		// The method returns the flag left in Res by the handler that ran.
		result = TSBBoolean.assign(Res);
		return result;
	}


	/**
	 * Adds the bytes of this read, then reports the count so far.
	 */
	protected final void handleProxyAfterRead(final TObject Sender, final long Count)
	{
		// Reads from the source stream feed an upload, which is why this reports a write
		// operation. Two reads of 1000 bytes report 1000 and then 2000.
		FProxyProcessed += Count;
		reportProgress(FProxyProgressFunc, TSBDataStorageOperation.dsoWrite, FProxyTotal, FProxyProcessed);
	}


	protected final void handleProxyAfterWrite(final TObject Sender, final long Count)
	{
		// A total of -1 counts as unknown. On the first write it is replaced by the response
		// Content-Length, and a zero-progress report is sent if nothing has been counted yet.
		if (FProxyTotal == -1)
		{
			// Content-Length is read on the first write of a download with an unknown total.
			FProxyTotal = FHttpClient.getContentLength();
			if (FProxyProcessed == 0)
				reportProgress(FProxyProgressFunc, TSBDataStorageOperation.dsoRead, FProxyTotal, 0);
		}

		// Example: with Content-Length 100000 and a first write of 8192 bytes, the reports are 0
		// of 100000, then 8192 of 100000.
		FProxyProcessed += Count;
		reportProgress(FProxyProgressFunc, TSBDataStorageOperation.dsoRead, FProxyTotal, FProxyProcessed);
	}

	/**
	 * Bytes moved so far in the current proxied transfer. createProxyStream resets it.
	 */
	protected long FProxyProcessed;
	/**
	 * Progress callback of the current proxied transfer, copied in by createProxyStream.
	 */
	protected TSBDataStorageProgressFunc FProxyProgressFunc = new TSBDataStorageProgressFunc();
	/**
	 * Expected size of the current proxied transfer, or -1 while it is unknown.
	 */
	protected long FProxyTotal;


	/**
	 * Always throws. It takes ownership of Response and frees it. An "error" object becomes
	 * EElGoogleDriveServerError, and anything else becomes a generic invalid-response error.
	 */
	protected final void raiseServerError(final int HTTPCode, TElJsonObject Response)
	{
		TElJsonEntity Entity = null;
		// A null Response cannot carry an error object, so a bad-JSON-object error is raised with
		// the status code.
		if (Response != null)
		{
			try
			{
				Entity = Response.getValueIfExists("error");
				// Only an "error" member that is itself an object becomes a server error. A string
				// or a missing member gives the generic error.
				if ((Entity != null) && (Entity instanceof TElJsonObject))
					throw new EElGoogleDriveServerError(SBDataStorage.SB_CLOUD_ERROR_SERVER_REPORTED_ERROR, HTTPCode, ((TElJsonObject) Entity));
				else
					throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_JSON_RESPONSE, HTTPCode, "Invalid server response received");
			}
			finally
			{
				// Response is freed on every path, because both branches of the try block throw.
				Object[] responseRef = new Object[1];
				responseRef[0] = Response;
				SBUtils.freeAndNil(responseRef);
				Response = (TElJsonObject) responseRef[0];
			}

		}
		else
		{
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_JSON_OBJ, HTTPCode, "Invalid server response received");
		}

	}


	/**
	 * Reads the whole captured body, empties FHttpOutput and returns the body as a JSON object
	 * that the caller owns. An empty body, unparsable text or a non-object value raises an error.
	 */
	protected final TElJsonObject parseServerResponse()
	{
		byte[] Buffer = new byte[0];
		TElJsonObject result = null;
		TElJsonEntity Entity = null;
		// The size is checked before allocating, so an empty capture goes straight to the
		// empty-response error.
		if (SBStreams.streamSize(FHttpOutput) != 0)
		{
			// The stream size is cast to int for the array length.
			Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[(int) SBStreams.streamSize(FHttpOutput)], false, true);
			try
			{
				((TElStream)(FHttpOutput)).setPosition(0);

				byte[][] bytesRef2 = new byte[1][];
				system.fpc_initialize_array_dynarr(bytesRef2, 0);
				byte[][] bytes2 = bytesRef2;
				bytes2[0] = Buffer;
				SBStreams.streamRead(FHttpOutput, bytes2, 0, Buffer != null ? Buffer.length : 0);
				Buffer = bytes2[0];
				// The buffer is emptied right after reading so the next request starts from a
				// clean capture.
				SBStreams.streamClear(FHttpOutput);
				try
				{
					// The whole buffer is parsed as a single JSON value of any kind. The type
					// check follows below.
					Entity = TElJsonEntity.read(TElJsonEntity.class, Buffer);
				}
				catch (Exception e)
				{
					// When defaultExceptionHandler returns false, the parse error is wrapped with
					// its message. Otherwise it propagates unchanged.
					if (!(SBUtils.defaultExceptionHandler(e)))
					{
						String[] messageRef1 = new String[1];
						system.fpc_initialize_array_unicodestring(messageRef1, 0);
						String[] message1 = messageRef1;
						message1[0] = SBStrUtils.EmptyString;
						system.fpc_unicodestr_concat(message1, "Invalid server response received\r\n", e.getMessage());
						throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, message1[0]);
					}
					else
					{
						throw e;
					}

				}

			}
			finally
			{
				// The raw buffer is released whether parsing succeeded or threw.
				byte[][] bytesRef3 = new byte[1][];
				system.fpc_initialize_array_dynarr(bytesRef3, 0);
				byte[][] bytes3 = bytesRef3;
				bytes3[0] = Buffer;
				SBUtils.releaseArray(bytes3);
				Buffer = bytes3[0];
			}

			if ((Entity == null) || !((Entity instanceof TElJsonObject)))
			{
				// A parsed array or scalar is freed before raising.
				Object[] entityRef = new Object[1];
				entityRef[0] = Entity;
				SBUtils.freeAndNil(entityRef);
				Entity = (TElJsonEntity) entityRef[0];
				throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response received");
			}
			else
			{
				// The caller takes ownership of the returned object and must free it.
				result = (TElJsonObject) Entity;
			}

		}
		else
		{
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response received");
		}

		return result;
	}


	protected final void reportProgress(final TSBDataStorageProgressFunc func, final TSBDataStorageOperation Operation, final long Total, final long Current)
	{
		// Unlike doProgressCancel, this does nothing without a callback, so an unset callback
		// never cancels.
		TSBBoolean Cancel = new TSBBoolean();
		TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		// Without a callback no report is made. A callback that sets Cancel aborts the operation
		// with an exception.
		if (ProgressFunc.method.code != null)
		{
			TSBBoolean.assign(false).fpcDeepCopy(Cancel);
			ProgressFunc.invoke(Operation, Total, Current, null, Cancel);
			if (TSBBoolean.assign(Cancel))
				throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INTERRUPTED_BY_USER, "Operation interrupted by user");
		}

	}


	/**
	 * Sends a DELETE and parses any body into Response[0], which the caller then owns. An empty
	 * body is accepted only when AllowEmptyResponse is set.
	 */
	protected final int performDelete(final String Url, final String ETag, final boolean AllowEmptyResponse, TElJsonObject[] Response)
	{
		int result = 0;
		// Response[0] is cleared before checkTransport, so a caller sees null when that check
		// raises.
		Response[0] = null;
		checkTransport();
		Response[0] = null;
		// Clearing the capture buffer first makes the size checks below reflect only this
		// response.
		SBStreams.streamClear(FHttpOutput);
		// If-Match is sent only when FUseETags is on. It is reset in the finally block so it
		// cannot carry over into the next request.
		if (FUseETags)
			FHttpClient.getRequestParameters().setIfMatch(ETag);
		try
		{
			// The status is returned unchecked. Each caller compares it with its own expected
			// code.
			result = FHttpClient.delete(Url);
		}
		finally
		{
			FHttpClient.getRequestParameters().setIfMatch(SBStrUtils.EmptyString);
		}

		// A body is parsed whatever the status, so callers can pass error bodies to
		// raiseServerError.
		if (SBStreams.streamSize(FHttpOutput) != 0)
			Response[0] = parseServerResponse();
		else if (!(AllowEmptyResponse))
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response received");

		return result;
	}


	/**
	 * No If-Match is sent here. ETag only decides whether a 304 reply may come without a body.
	 */
	protected final int performGet(final String Url, final String ETag, final boolean AllowEmptyResponse, TElJsonObject[] Response)
	{
		int result = 0;
		Response[0] = null;
		checkTransport();
		Response[0] = null;
		// The capture is cleared first, so the size check below sees only this reply.
		SBStreams.streamClear(FHttpOutput);
		// Trace of a conditional fetch: ETag "x" and a 304 leave Response null. fileGet then calls
		// raiseServerError with null, which raises, while aboutGet returns null without raising.
		result = FHttpClient.get(Url);
		// a 304 answer to a conditional request carries no body
		if (SBStrUtils.stringIsEmpty(ETag) || (result != 304))
		{
			if (SBStreams.streamSize(FHttpOutput) != 0)
				Response[0] = parseServerResponse();
			else if (!(AllowEmptyResponse))
				throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response received");
		}

		return result;
	}


	/**
	 * Unlike the other helpers, an empty reply is always an error here, since every PATCH caller
	 * expects the updated resource back.
	 */
	protected final int performPatch(final String Url, final String ETag, final TElJsonObject Changes, TElJsonObject[] Response)
	{
		int result = 0;
		TElMemoryStream Data = null;
		int Index = 0;
		Index = -1;
		Response[0] = null;
		checkTransport();
		Response[0] = null;
		SBStreams.streamClear(FHttpOutput);
		// Changes is serialized into this stream, which is freed in the finally block once the
		// request has been sent.
		Data = new TElMemoryStream();
		try
		{
			((TElJsonEntity)(Changes)).write(Data);
			SBStreams.setStreamPosition(Data, 0);
			// The JSON content type is set only for this request and cleared in the finally block.
			FHttpClient.getRequestParameters().setContentType(SBJSON.CJsonMimeType);
			if (FUseETags)
				FHttpClient.getRequestParameters().setIfMatch(ETag);
			// With FUsePatchMethod off, PATCH is sent as a POST carrying X-HTTP-Method-Override.
			if (!(FUsePatchMethod))
			{
				// The index of the added header is kept so that only this header is removed
				// afterwards.
				Index = FHttpClient.getRequestParameters().getCustomHeaders().add("X-HTTP-Method-Override: PATCH");
				result = FHttpClient.post(Url, Data, false);
			}
			else
			{
				// The false argument is the same as in the POST branch, so both paths send Data in
				// the same way.
				result = FHttpClient.customRequest(Url, "PATCH", Data, false);
			}

		}
		finally
		{
			FHttpClient.getRequestParameters().setContentType(SBStrUtils.EmptyString);
			FHttpClient.getRequestParameters().setIfMatch(SBStrUtils.EmptyString);
			// Only the override header added above is removed. Index stays -1 when PATCH was sent
			// directly.
			if (Index >= 0)
				FHttpClient.getRequestParameters().getCustomHeaders().removeAt(Index);
			Object[] dataRef = new Object[1];
			dataRef[0] = Data;
			SBUtils.freeAndNil(dataRef);
			Data = (TElMemoryStream) dataRef[0];
		}

		// Any reply body is parsed whatever the status, and callers such as filePatch check the
		// status afterwards.
		if (SBStreams.streamSize(FHttpOutput) != 0)
			Response[0] = parseServerResponse();
		else
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response received");
		return result;
	}


	protected final int performPost(final String Url, final String ETag, final boolean AllowEmptyResponse, TElJsonObject[] Response)
	{
		// Sends a POST with no body. fileTouch, fileTrash and fileUntrash use this overload.
		int result = 0;
		Response[0] = null;
		checkTransport();
		Response[0] = null;
		SBStreams.streamClear(FHttpOutput);
		if (FUseETags)
			FHttpClient.getRequestParameters().setIfMatch(ETag);
		try
		{
			// If-Match is reset in the finally block even when the POST throws.
			result = FHttpClient.post(Url);
		}
		finally
		{
			FHttpClient.getRequestParameters().setIfMatch(SBStrUtils.EmptyString);
		}

		// An empty reply is accepted only when AllowEmptyResponse is set. Otherwise it raises.
		if (SBStreams.streamSize(FHttpOutput) != 0)
			Response[0] = parseServerResponse();
		else if (!(AllowEmptyResponse))
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response received");

		return result;
	}


	/**
	 * Without Info this falls back to the bodyless POST overload.
	 */
	protected final int performPost(final String Url, final String ETag, final TElJsonObject Info, final boolean AllowEmptyResponse, TElJsonObject[] Response)
	{
		int result = 0;
		TElMemoryStream Stream = null;
		Response[0] = null;
		// A null Info falls through to the bodyless overload, which applies the same ETag and
		// empty-reply rules.
		if (Info != null)
		{
			checkTransport();
			Response[0] = null;
			SBStreams.streamClear(FHttpOutput);
			// Info is serialized into a memory stream, rewound, and sent as the JSON body.
			Stream = new TElMemoryStream();
			try
			{
				((TElJsonEntity)(Info)).write(Stream);
				SBStreams.setStreamPosition(Stream, 0);
				FHttpClient.getRequestParameters().setContentType(SBJSON.CJsonMimeType);
				if (FUseETags)
					FHttpClient.getRequestParameters().setIfMatch(ETag);
				// Content type and If-Match are set just before the POST and cleared in the
				// finally block.
				result = FHttpClient.post(Url, Stream, false);
			}
			finally
			{
				FHttpClient.getRequestParameters().setContentType(SBStrUtils.EmptyString);
				FHttpClient.getRequestParameters().setIfMatch(SBStrUtils.EmptyString);
				Object[] streamRef = new Object[1];
				streamRef[0] = Stream;
				SBUtils.freeAndNil(streamRef);
				Stream = (TElMemoryStream) streamRef[0];
			}

			// The reply is parsed only after the request settings have been reset.
			if (SBStreams.streamSize(FHttpOutput) != 0)
				Response[0] = parseServerResponse();
			else if (!(AllowEmptyResponse))
				throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response received");

		}
		else
		{
			result = performPost(Url, ETag, AllowEmptyResponse, Response);
		}

		return result;
	}


	/**
	 * Builds a multipart/related body: a JSON metadata part, then a part holding Data, closed by
	 * "--boundary--". Info must not be null.
	 */
	protected final int performPost(final String Url, final String ETag, final TElJsonObject Info, final byte[] Data, final boolean AllowEmptyResponse, TElJsonObject[] Response)
	{
		int result = 0;
		TElMemoryStream Stream = null;
		String Boundary = "";
		String MimeType = "";
		Response[0] = null;
		checkTransport();
		Response[0] = null;
		SBStreams.streamClear(FHttpOutput);
		Stream = new TElMemoryStream();
		try
		{
			// Each request derives its boundary string from a freshly generated GUID.
			Boundary = SBUtils.generateGUID();
			Boundary = SBStrUtils.stringSubstring(Boundary, 2, (Boundary == null ? 0 : Boundary.length()) - 2);
			// The body opens with an empty line before the first delimiter.
			SBStreams.streamWriteLn(Stream, SBStrUtils.EmptyString);

			String[] line1Ref1 = new String[1];
			system.fpc_initialize_array_unicodestring(line1Ref1, 0);
			String[] line11 = line1Ref1;
			line11[0] = SBStrUtils.EmptyString;
			system.fpc_unicodestr_concat(line11, "--", Boundary);
			// Each delimiter line is "--" followed by the boundary, and the closing one also ends
			// with "--".
			SBStreams.streamWriteLn(Stream, line11[0]);

			String[] line2Ref2 = new String[1];
			system.fpc_initialize_array_unicodestring(line2Ref2, 0);
			String[] line21 = line2Ref2;
			line21[0] = SBStrUtils.EmptyString;
			String[] parts2Ref3 = new String[3];
			system.fpc_initialize_array_unicodestring(parts2Ref3, 0);
			String[] parts21 = parts2Ref3;
			parts21[0] = "Content-Type: ";
			parts21[1] = SBJSON.CJsonMimeType;
			parts21[2] = "; charset=utf-8";
			system.fpc_unicodestr_concat_multi(line21, parts21);
			// The metadata part is declared as UTF-8 JSON.
			SBStreams.streamWriteLn(Stream, line21[0]);

			// The empty line separates the part's headers from its body.
			SBStreams.streamWriteLn(Stream, SBStrUtils.EmptyString);

			((TElJsonEntity)(Info)).write(Stream);
			// A line break follows the JSON so that the next delimiter starts on its own line.
			SBStreams.streamWriteLn(Stream, SBStrUtils.EmptyString);

			String[] line3Ref4 = new String[1];
			system.fpc_initialize_array_unicodestring(line3Ref4, 0);
			String[] line31 = line3Ref4;
			line31[0] = SBStrUtils.EmptyString;
			system.fpc_unicodestr_concat(line31, "--", Boundary);
			SBStreams.streamWriteLn(Stream, line31[0]);

			// The data part's type follows the metadata's mimeType and defaults to
			// application/octet-stream.
			MimeType = Info.getStringValue("mimeType", SBStrUtils.EmptyString);
			// A missing or empty mimeType in Info gives application/octet-stream for the data
			// part.
			if (SBStrUtils.stringIsEmpty(MimeType))
				MimeType = "application/octet-stream";

			String[] line4Ref5 = new String[1];
			system.fpc_initialize_array_unicodestring(line4Ref5, 0);
			String[] line41 = line4Ref5;
			line41[0] = SBStrUtils.EmptyString;
			system.fpc_unicodestr_concat(line41, "Content-Type: ", MimeType);
			SBStreams.streamWriteLn(Stream, line41[0]);

			SBStreams.streamWriteLn(Stream, SBStrUtils.EmptyString);

			// A null Data writes nothing, which leaves the data part with an empty body.
			SBStreams.streamWrite(Stream, Data, 0, Data != null ? Data.length : 0);
			SBStreams.streamWriteLn(Stream, SBStrUtils.EmptyString);

			String[] line5Ref6 = new String[1];
			system.fpc_initialize_array_unicodestring(line5Ref6, 0);
			String[] line51 = line5Ref6;
			line51[0] = SBStrUtils.EmptyString;
			String[] parts5Ref7 = new String[3];
			system.fpc_initialize_array_unicodestring(parts5Ref7, 0);
			String[] parts51 = parts5Ref7;
			parts51[0] = "--";
			parts51[1] = Boundary;
			parts51[2] = "--";
			system.fpc_unicodestr_concat_multi(line51, parts51);
			// The closing delimiter ends the multipart body.
			SBStreams.streamWriteLn(Stream, line51[0]);

			// The body is rewound so the client sends it from the start.
			SBStreams.setStreamPosition(Stream, 0);

			String[] typeRef1 = new String[1];
			system.fpc_initialize_array_unicodestring(typeRef1, 0);
			String[] type1 = typeRef1;
			type1[0] = SBStrUtils.EmptyString;
			String[] parts8Ref9 = new String[3];
			system.fpc_initialize_array_unicodestring(parts8Ref9, 0);
			String[] parts81 = parts8Ref9;
			parts81[0] = "multipart/related; boundary=\"";
			parts81[1] = Boundary;
			parts81[2] = "\"";
			system.fpc_unicodestr_concat_multi(type1, parts81);
			// The boundary in the Content-Type header is the same string used in the delimiter
			// lines, which the server needs to split the parts.
			FHttpClient.getRequestParameters().setContentType(type1[0]);
			if (FUseETags)
				FHttpClient.getRequestParameters().setIfMatch(ETag);
			// Content type and If-Match are reset in the finally block after the POST.
			result = FHttpClient.post(Url, Stream, false);
		}
		finally
		{
			FHttpClient.getRequestParameters().setContentType(SBStrUtils.EmptyString);
			FHttpClient.getRequestParameters().setIfMatch(SBStrUtils.EmptyString);
			Object[] streamRef = new Object[1];
			streamRef[0] = Stream;
			SBUtils.freeAndNil(streamRef);
			Stream = (TElMemoryStream) streamRef[0];
		}

		// As in the other perform helpers, a body is parsed whatever the status.
		if (SBStreams.streamSize(FHttpOutput) != 0)
			Response[0] = parseServerResponse();
		else if (!(AllowEmptyResponse))
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response received");
		return result;
	}


	/**
	 * Sends a PUT with an empty body.
	 */
	protected final int performPut(final String Url, final String ETag, final boolean AllowEmptyResponse, TElJsonObject[] Response)
	{
		int result = 0;
		Response[0] = null;
		checkTransport();
		Response[0] = null;
		SBStreams.streamClear(FHttpOutput);
		// If-Match carries ETag only when ETags are enabled, and it is cleared in the finally
		// block.
		if (FUseETags)
			FHttpClient.getRequestParameters().setIfMatch(ETag);
		try
		{
			// fileUpdate uses this empty PUT to open a resumable session for an existing file.
			result = FHttpClient.put(Url, SBUtils.emptyArray());
		}
		finally
		{
			FHttpClient.getRequestParameters().setIfMatch(SBStrUtils.EmptyString);
		}

		// AllowEmptyResponse decides whether a reply without a body is an error.
		if (SBStreams.streamSize(FHttpOutput) != 0)
			Response[0] = parseServerResponse();
		else if (!(AllowEmptyResponse))
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response received");

		return result;
	}


	/**
	 * Returns the about resource. When Info is given, the resource is loaded into Info instead and
	 * null is returned.
	 */
	protected final TElJsonObject aboutGet(final String Fields, final TElGoogleDriveAccountInfo Info)
	{
		String Url = "";
		String ETag = "";
		TElJsonObject result = null;
		Url = "https://www.googleapis.com/drive/v2/about";
		// The about URL has no query yet, so fields is appended after "?".
		if (!(SBStrUtils.stringIsEmpty(Fields)))
		{
			String[] urlRef10 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef10, 0);
			String[] url10 = urlRef10;
			url10[0] = Url;
			String[] partsRef11 = new String[5];
			system.fpc_initialize_array_unicodestring(partsRef11, 0);
			String[] parts10 = partsRef11;
			parts10[0] = Url;
			parts10[1] = "?";
			parts10[2] = "fields";
			parts10[3] = "=";
			parts10[4] = SBEncoding.urlEncode(Fields);
			system.fpc_unicodestr_concat_multi(url10, parts10);
			Url = url10[0];
		}

		// Info's ETag only lets a 304 reply come back without a body. No If-Match is sent for a
		// GET.
		if (Info != null)
			ETag = Info.getETag();
		else
			ETag = SBStrUtils.EmptyString;

		TElJsonObject[] resultRef12 = new TElJsonObject[1];
		int ServerRes = performGet(Url, ETag, false, resultRef12);
		result = resultRef12[0];
		// A non-200 reply is raised only when it carries a body.
		if ((ServerRes != 200) && (result != null))
			raiseServerError(ServerRes, result);
		if ((Info != null) && (result != null))
		{
			try
			{
				// true marks the load as coming from a field subset, which differs from
				// getAccountInfo's full load.
				Info.load(result, true);
			}
			finally
			{
				Object[] freeRef = new Object[1];
				freeRef[0] = result;
				SBUtils.freeAndNil(freeRef);
				result = (TElJsonObject) freeRef[0];
			}

		}

		// result is null when Info was given and loaded, or when a 304 arrived without a body.
		return result;
	}


	/**
	 * CommentID is URL-encoded, while AdditionalPath such as "/replies" is appended as it is.
	 */
	protected final String commentComposeUrl(final String FileID, final String CommentID, final String AdditionalPath, final String Fields)
	{
		String result = "";
		String[] pathRef1 = new String[1];
		system.fpc_initialize_array_unicodestring(pathRef1, 0);
		String[] path1 = pathRef1;
		path1[0] = SBStrUtils.EmptyString;
		String[] partsRef2 = new String[3];
		system.fpc_initialize_array_unicodestring(partsRef2, 0);
		String[] parts1 = partsRef2;
		parts1[0] = "/comments/";
		// Example: FileID "f", CommentID "c", AdditionalPath "/replies" and empty Fields give the
		// files/f/comments/c/replies path followed by "?".
		parts1[1] = SBEncoding.urlEncode(CommentID);
		parts1[2] = AdditionalPath;
		system.fpc_unicodestr_concat_multi(path1, parts1);
		// fileComposeUrl encodes the file ID and adds "?" and any fields parameter.
		result = fileComposeUrl(FileID, path1[0], Fields);
		return result;
	}


	protected final void commentDelete(final String FileID, final String CommentID)
	{
		String Url = "";
		TElJsonObject Response = null;
		Url = commentComposeUrl(FileID, CommentID, SBStrUtils.EmptyString, SBStrUtils.EmptyString);

		TElJsonObject[] resultRef13 = new TElJsonObject[1];
		// The empty ETag sends no If-Match. An empty reply is allowed, since a successful delete
		// has no body.
		int ServerRes = performDelete(Url, SBStrUtils.EmptyString, true, resultRef13);
		Response = resultRef13[0];
		// Only 204 counts as success. Any other status is raised, with or without a body.
		if (ServerRes != 204)
			raiseServerError(ServerRes, Response);
		String[] urlRef14 = new String[1];
		system.fpc_initialize_array_unicodestring(urlRef14, 0);
		String[] url11 = urlRef14;
		url11[0] = Url;
		SBUtils.releaseString(url11);
		Url = url11[0];
	}


	protected final TElJsonObject commentGet(final String FileID, final String CommentID, final boolean IncludeDeleted, final String Fields, final TElGoogleDriveComment Obj)
	{
		String Url = "";
		TElJsonObject result = null;
		Url = commentComposeUrl(FileID, CommentID, SBStrUtils.EmptyString, Fields);
		// The URL already ends in "?" or "&", so the parameter is appended directly as the last
		// one.
		if (IncludeDeleted)
		{
			String[] urlRef15 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef15, 0);
			String[] url12 = urlRef15;
			url12[0] = Url;
			String[] partsRef16 = new String[4];
			system.fpc_initialize_array_unicodestring(partsRef16, 0);
			String[] parts2 = partsRef16;
			parts2[0] = Url;
			parts2[1] = "includeDeleted";
			parts2[2] = "=";
			parts2[3] = "true";
			system.fpc_unicodestr_concat_multi(url12, parts2);
			Url = url12[0];
		}

		TElJsonObject[] resultRef17 = new TElJsonObject[1];
		int ServerRes = performGet(Url, SBStrUtils.EmptyString, false, resultRef17);
		result = resultRef17[0];
		// A non-200 reply is raised. With a 200, result holds the comment JSON.
		if (ServerRes != 200)
			raiseServerError(ServerRes, result);
		if (Obj != null)
		{
			try
			{
				// Comment objects are loaded as full resources, with false, even when Fields is
				// given.
				Obj.load(result, false);
			}
			finally
			{
				Object[] freeRef = new Object[1];
				freeRef[0] = result;
				SBUtils.freeAndNil(freeRef);
				result = (TElJsonObject) freeRef[0];
			}

		}

		return result;
	}


	protected final TElJsonObject commentInsert(final String FileID, final String Content, final String Fields)
	{
		String Url = "";
		TElJsonObject result = null;
		TElJsonObject Envelope = null;
		int ServerRes = 0;
		// Adds a comment to a file and returns the created comment JSON, which the caller owns.
		Url = fileComposeUrl(FileID, "/comments", Fields);
		Envelope = new TElJsonObject();
		try
		{
			Envelope.setStringValue("kind", "drive#comment");
			// The body holds only the kind and the text. The server fills in the rest.
			Envelope.setStringValue("content", Content);

			TElJsonObject[] resultRef18 = new TElJsonObject[1];
			ServerRes = performPost(Url, SBStrUtils.EmptyString, Envelope, false, resultRef18);
			result = resultRef18[0];
			if (ServerRes != 200)
				raiseServerError(ServerRes, result);
		}
		finally
		{
			Object[] envelopeRef = new Object[1];
			envelopeRef[0] = Envelope;
			SBUtils.freeAndNil(envelopeRef);
			Envelope = (TElJsonObject) envelopeRef[0];
		}

		return result;
	}


	protected final TElJsonObject commentList(final String FileID, final boolean IncludeDeleted, final Date UpdatedAfter, final int MaxResults, final String PageToken, final String Fields)
	{
		String Url = "";
		TElJsonObject result = null;
		// Lists one page of a file's comments. Each optional parameter ends with "&", so
		// IncludeDeleted true and MaxResults 20 give a query of
		// includeDeleted=true&maxResults=20&.
		Url = fileComposeUrl(FileID, "/comments", Fields);
		if (IncludeDeleted)
		{
			String[] urlRef19 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef19, 0);
			String[] url13 = urlRef19;
			url13[0] = Url;
			String[] partsRef20 = new String[5];
			system.fpc_initialize_array_unicodestring(partsRef20, 0);
			String[] parts3 = partsRef20;
			parts3[0] = Url;
			parts3[1] = "includeDeleted";
			parts3[2] = "=";
			parts3[3] = "true";
			parts3[4] = "&";
			system.fpc_unicodestr_concat_multi(url13, parts3);
			Url = url13[0];
		}

		// An empty date-time adds nothing. Otherwise the date is sent in RFC 3339 form as
		// updatedMin.
		if (!(SBUtils.isEmptyDateTime(UpdatedAfter)))
		{
			String[] urlRef21 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef21, 0);
			String[] url14 = urlRef21;
			url14[0] = Url;
			String[] partsRef22 = new String[5];
			system.fpc_initialize_array_unicodestring(partsRef22, 0);
			String[] parts4 = partsRef22;
			parts4[0] = Url;
			parts4[1] = "updatedMin";
			parts4[2] = "=";
			parts4[3] = SBUtils.dateTimeToRFC3339(UpdatedAfter, false);
			parts4[4] = "&";
			system.fpc_unicodestr_concat_multi(url14, parts4);
			Url = url14[0];
		}

		// Zero MaxResults leaves the page size to the server.
		if (MaxResults != 0)
		{
			String[] urlRef23 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef23, 0);
			String[] url15 = urlRef23;
			url15[0] = Url;
			String[] partsRef24 = new String[5];
			system.fpc_initialize_array_unicodestring(partsRef24, 0);
			String[] parts5 = partsRef24;
			parts5[0] = Url;
			parts5[1] = "maxResults";
			parts5[2] = "=";
			parts5[3] = SBStrUtils.intToStr(MaxResults);
			parts5[4] = "&";
			system.fpc_unicodestr_concat_multi(url15, parts5);
			Url = url15[0];
		}

		if (!(SBStrUtils.stringIsEmpty(PageToken)))
		{
			String[] urlRef25 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef25, 0);
			String[] url16 = urlRef25;
			url16[0] = Url;
			String[] partsRef26 = new String[5];
			system.fpc_initialize_array_unicodestring(partsRef26, 0);
			String[] parts6 = partsRef26;
			parts6[0] = Url;
			parts6[1] = "pageToken";
			parts6[2] = "=";
			// The page token is URL-encoded, since it is opaque text returned by an earlier page.
			parts6[3] = SBEncoding.urlEncode(PageToken);
			parts6[4] = "&";
			system.fpc_unicodestr_concat_multi(url16, parts6);
			Url = url16[0];
		}

		TElJsonObject[] resultRef27 = new TElJsonObject[1];
		int ServerRes = performGet(Url, SBStrUtils.EmptyString, false, resultRef27);
		result = resultRef27[0];
		// The caller owns the page JSON, including any nextPageToken it holds.
		if (ServerRes != 200)
			raiseServerError(ServerRes, result);
		String[] urlRef28 = new String[1];
		system.fpc_initialize_array_unicodestring(urlRef28, 0);
		String[] url17 = urlRef28;
		url17[0] = Url;
		SBUtils.releaseString(url17);
		Url = url17[0];
		return result;
	}


	protected final TElJsonObject commentUpdate(final String FileID, final String CommentID, final String NewContent, final String Fields, final TElGoogleDriveComment Comment)
	{
		String Url = "";
		TElJsonObject result = null;
		TElJsonObject Envelope = null;
		int ServerRes = 0;
		// Replaces a comment's text with a PATCH. When Comment is given it is reloaded and null is
		// returned.
		Url = commentComposeUrl(FileID, CommentID, SBStrUtils.EmptyString, Fields);
		Envelope = new TElJsonObject();
		try
		{
			// Only the content field is sent, so other comment fields stay as they are.
			Envelope.setStringValue("content", NewContent);

			TElJsonObject[] resultRef29 = new TElJsonObject[1];
			ServerRes = performPatch(Url, SBStrUtils.EmptyString, Envelope, resultRef29);
			result = resultRef29[0];
			if (ServerRes != 200)
				raiseServerError(ServerRes, result);
		}
		finally
		{
			Object[] envelopeRef = new Object[1];
			envelopeRef[0] = Envelope;
			SBUtils.freeAndNil(envelopeRef);
			Envelope = (TElJsonObject) envelopeRef[0];
		}

		if (Comment != null)
		{
			try
			{
				Comment.load(result, true);
			}
			finally
			{
				Object[] freeRef = new Object[1];
				freeRef[0] = result;
				SBUtils.freeAndNil(freeRef);
				result = (TElJsonObject) freeRef[0];
			}

		}

		return result;
	}


	/**
	 * Returns the file URL, which always ends in "?" or "&" so callers can append "name=value"
	 * directly. FileID "abc", AdditionalPath "/copy" and Fields "id" give
	 * ".../files/abc/copy?fields=id&". An empty FileID addresses files/root.
	 */
	protected final String fileComposeUrl(final String FileID, final String AdditionalPath, final String Fields)
	{
		String result = "";
		if (!(SBStrUtils.stringIsEmpty(FileID)))
		{
			String[] resultRef30 = new String[1];
			system.fpc_initialize_array_unicodestring(resultRef30, 0);
			String[] result1 = resultRef30;
			result1[0] = result;
			// The ID is URL-encoded, so characters such as '/' in it cannot change the path.
			system.fpc_unicodestr_concat(result1, "https://www.googleapis.com/drive/v2/files/", SBEncoding.urlEncode(FileID));
			result = result1[0];
		}
		else
		{
			// An empty FileID addresses the root folder instead of raising.
			result = "https://www.googleapis.com/drive/v2/files/root";
		}

		if (!(SBStrUtils.stringIsEmpty(AdditionalPath)))
		{
			String[] resultRef31 = new String[1];
			system.fpc_initialize_array_unicodestring(resultRef31, 0);
			String[] result2 = resultRef31;
			result2[0] = result;
			String[] partsRef32 = new String[3];
			system.fpc_initialize_array_unicodestring(partsRef32, 0);
			String[] parts7 = partsRef32;
			parts7[0] = result;
			parts7[1] = AdditionalPath;
			parts7[2] = "?";
			system.fpc_unicodestr_concat_multi(result2, parts7);
			result = result2[0];
		}
		else
		{
			String[] resultRef33 = new String[1];
			system.fpc_initialize_array_unicodestring(resultRef33, 0);
			String[] result3 = resultRef33;
			result3[0] = result;
			// With no extra path, "?" is appended directly, so parameters can always be added
			// next.
			system.fpc_unicodestr_concat(result3, result, "?");
			result = result3[0];
		}

		if (!(SBStrUtils.stringIsEmpty(Fields)))
		{
			String[] resultRef34 = new String[1];
			system.fpc_initialize_array_unicodestring(resultRef34, 0);
			String[] result4 = resultRef34;
			result4[0] = result;
			String[] partsRef35 = new String[5];
			system.fpc_initialize_array_unicodestring(partsRef35, 0);
			String[] parts8 = partsRef35;
			parts8[0] = result;
			parts8[1] = "fields";
			parts8[2] = "=";
			// The fields value is URL-encoded because it can contain commas and parentheses.
			parts8[3] = SBEncoding.urlEncode(Fields);
			parts8[4] = "&";
			system.fpc_unicodestr_concat_multi(result4, parts8);
			result = result4[0];
		}

		return result;
	}


	/**
	 * SourceETag becomes If-Match when ETags are enabled. An empty SourceID is refused.
	 */
	protected final TElJsonObject fileCopy(final String SourceID, final String SourceETag, final String CopyName, final String CopyDescription, final boolean CopyHidden, final boolean CopyRestricted, final boolean CopyStarred, final boolean CopyTrashed, final boolean CopyViewed, final String[] Destinations, final boolean CopyPinned, final String Fields)
	{
		String Url = "";
		TElJsonObject result = null;
		TElJsonObject Envelope = null;
		TElJsonObject Obj = null;
		TElJsonArray Arr = null;
		int I = 0;
		int ServerRes = 0;
		if (!(SBStrUtils.stringIsEmpty(SourceID)))
		{
			// The copy is requested as a POST on the source file's copy path.
			Url = fileComposeUrl(SourceID, "/copy", Fields);
			if (CopyPinned)
			{
				String[] urlRef36 = new String[1];
				system.fpc_initialize_array_unicodestring(urlRef36, 0);
				String[] url18 = urlRef36;
				url18[0] = Url;
				String[] partsRef37 = new String[4];
				system.fpc_initialize_array_unicodestring(partsRef37, 0);
				String[] parts9 = partsRef37;
				parts9[0] = Url;
				parts9[1] = "pinned";
				parts9[2] = "=";
				parts9[3] = "true";
				system.fpc_unicodestr_concat_multi(url18, parts9);
				Url = url18[0];
			}

			Envelope = new TElJsonObject();
			try
			{
				// An empty CopyName or CopyDescription is left out of the body, so no title or
				// description is sent.
				if (!(SBStrUtils.stringIsEmpty(CopyName)))
					Envelope.setStringValue("title", CopyName);
				if (!(SBStrUtils.stringIsEmpty(CopyDescription)))
					Envelope.setStringValue("description", CopyDescription);
				// Labels follow the same default rule as fileInsertPrepareInfo: all false with
				// viewed true sends no labels object.
				if (CopyHidden || CopyRestricted || CopyStarred || CopyTrashed || !(CopyViewed))
				{
					Obj = new TElJsonObject();
					Obj.setBooleanValue("hidden", CopyHidden);
					Obj.setBooleanValue("restricted", CopyRestricted);
					Obj.setBooleanValue("starred", CopyStarred);
					Obj.setBooleanValue("trashed", CopyTrashed);
					Obj.setBooleanValue("viewed", CopyViewed);
					Envelope.setValue("labels", Obj);
				}

				// Each destination becomes a parentReference. An empty list sends no parents.
				if ((Destinations != null ? Destinations.length : 0) != 0)
				{
					Arr = new TElJsonArray();
					try
					{
						for (I = 0; I <= (Destinations != null ? Destinations.length : 0) - 1; I++)
						{
							Obj = new TElJsonObject();
							Obj.setStringValue("kind", "drive#parentReference");
							Obj.setStringValue("id", Destinations[I]);
							Arr.append(Obj);
						}

					}
					catch (Throwable e)
					{
						// The half-built array is freed here because it is not yet attached to
						// Envelope.
						Object[] arrRef = new Object[1];
						arrRef[0] = Arr;
						SBUtils.freeAndNil(arrRef);
						Arr = (TElJsonArray) arrRef[0];
						throw e;
					}

					Envelope.setValue("parents", Arr);
				}

				TElJsonObject[] resultRef38 = new TElJsonObject[1];
				// The source ETag goes out as If-Match only when ETags are enabled.
				ServerRes = performPost(Url, SourceETag, Envelope, false, resultRef38);
				result = resultRef38[0];
				if (ServerRes != 200)
					raiseServerError(ServerRes, result);
			}
			finally
			{
				Object[] envelopeRef = new Object[1];
				envelopeRef[0] = Envelope;
				SBUtils.freeAndNil(envelopeRef);
				Envelope = (TElJsonObject) envelopeRef[0];
			}

		}
		else
		{
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
		}

		// The caller owns the returned JSON of the new copy.
		return result;
	}


	protected final void fileDelete(final String FileID, final String ETag)
	{
		int Status = 0;
		TElJsonObject Response = null;
		if (!(SBStrUtils.stringIsEmpty(FileID)))
		{

			// Empty extra path and fields give the plain file URL followed by "?".
			String S = fileComposeUrl(FileID, SBStrUtils.EmptyString, SBStrUtils.EmptyString);

			TElJsonObject[] resultRef39 = new TElJsonObject[1];
			// An empty reply is allowed, since a successful delete returns no body.
			Status = performDelete(S, ETag, true, resultRef39);
			Response = resultRef39[0];
			// Only 204 counts as success for a file delete.
			if (Status != 204)
				raiseServerError(Status, Response);
			// A body that came with the 204 is freed here.
			Object[] responseRef = new Object[1];
			responseRef[0] = Response;
			SBUtils.freeAndNil(responseRef);
			Response = (TElJsonObject) responseRef[0];
		}
		else
		{
			// An empty FileID is refused, because fileComposeUrl would otherwise address the root
			// folder.
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
		}

	}


	protected final TElJsonObject fileGet(final String FileID, final String ETag, final String Fields, final boolean UpdateViewedDate, final TElGoogleDriveDataStorageObject Obj)
	{
		String Url = "";
		TElJsonObject result = null;
		Url = fileComposeUrl(FileID, SBStrUtils.EmptyString, Fields);
		// Unlike filePatch, which adds updateViewedDate=false, this adds the flag only when it is
		// true.
		if (UpdateViewedDate)
		{
			String[] urlRef40 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef40, 0);
			String[] url19 = urlRef40;
			url19[0] = Url;
			String[] partsRef41 = new String[4];
			system.fpc_initialize_array_unicodestring(partsRef41, 0);
			String[] parts10 = partsRef41;
			parts10[0] = Url;
			parts10[1] = "updateViewedDate";
			parts10[2] = "=";
			parts10[3] = "true";
			system.fpc_unicodestr_concat_multi(url19, parts10);
			Url = url19[0];
		}

		TElJsonObject[] resultRef42 = new TElJsonObject[1];
		// ETag only affects whether a 304 may come back without a body. No If-Match is sent for a
		// GET.
		int ServerRes = performGet(Url, ETag, false, resultRef42);
		result = resultRef42[0];
		if (ServerRes != 200)
			raiseServerError(ServerRes, result);
		// When Obj is given, the response is loaded into it and freed, and null is returned.
		// Otherwise the caller owns the returned JSON. The same rule holds for the other get,
		// patch and touch helpers that take a target object.
		if (Obj != null)
		{
			try
			{
				// The second argument tells load whether only a field subset was requested.
				Obj.load(result, !(SBStrUtils.stringIsEmpty(Fields)));
			}
			finally
			{
				Object[] freeRef = new Object[1];
				freeRef[0] = result;
				SBUtils.freeAndNil(freeRef);
				result = (TElJsonObject) freeRef[0];
			}

		}

		return result;
	}


	protected final TElJsonObject fileInsertPrepareInfo(final String Name, final String Description, final String MimeType, final boolean Hidden, final boolean Restricted, final boolean Starred, final boolean Trashed, final boolean Viewed, final String[] Parents)
	{
		// Builds the metadata JSON for a new file. The caller owns the returned object.
		TElJsonObject result = null;
		TElJsonObject Obj = null;
		TElJsonArray Arr = null;
		int I = 0;
		result = new TElJsonObject();
		// The title is always sent, even when Name is empty.
		result.setStringValue("title", Name);
		if (!(SBStrUtils.stringIsEmpty(Description)))
			result.setStringValue("description", Description);
		// An empty MimeType sends none, leaving the type to the server.
		if (!(SBStrUtils.stringIsEmpty(MimeType)))
			result.setStringValue("mimeType", MimeType);
		// Parents become parentReference objects. An empty list omits "parents" entirely.
		if ((Parents != null ? Parents.length : 0) != 0)
		{
			Arr = new TElJsonArray();
			try
			{
				for (I = 0; I <= (Parents != null ? Parents.length : 0) - 1; I++)
				{
					Obj = new TElJsonObject();
					Obj.setStringValue("kind", "drive#parentReference");
					Obj.setStringValue("id", Parents[I]);
					Arr.append(Obj);
				}

			}
			catch (Throwable e)
			{
				// The array is freed if building it fails, because it is not yet attached to the
				// result.
				Object[] arrRef = new Object[1];
				arrRef[0] = Arr;
				SBUtils.freeAndNil(arrRef);
				Arr = (TElJsonArray) arrRef[0];
				throw e;
			}

			// The finished array is attached to the result, which then holds it.
			result.setValue("parents", Arr);
		}

		// Labels are sent only when one of them differs from the defaults, which are all false
		// except viewed, which is true.
		if (Hidden || Restricted || Starred || Trashed || !(Viewed))
		{
			Obj = new TElJsonObject();
			Obj.setBooleanValue("hidden", Hidden);
			Obj.setBooleanValue("restricted", Restricted);
			Obj.setBooleanValue("starred", Starred);
			Obj.setBooleanValue("trashed", Trashed);
			Obj.setBooleanValue("viewed", Viewed);
			result.setValue("labels", Obj);
		}

		// Example: Name "a.txt", one parent "root" and default labels give a title and a parents
		// list only.
		return result;
	}


	/**
	 * Opens a resumable upload session for a new file, sending metadata only, and returns the
	 * session URL from the Location header.
	 */
	protected final String fileInsert(final String Name, final String Description, final String MimeType, final boolean Hidden, final boolean Restricted, final boolean Starred, final boolean Trashed, final boolean Viewed, final String[] Parents)
	{
		String result = "";
		String Url = "";
		TElJsonObject Envelope = null;
		TElJsonObject Response = null;
		int ServerRes = 0;
		// This overload targets the upload endpoint in resumable mode. The 11-argument overload
		// targets the metadata endpoint.
		Url = "https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable";
		Response = null;

		Envelope = fileInsertPrepareInfo(Name, Description, MimeType, Hidden, Restricted, Starred, Trashed, Viewed, Parents);
		try
		{

			TElJsonObject[] resultRef43 = new TElJsonObject[1];
			// The reply that starts the session may have an empty body, hence AllowEmptyResponse.
			ServerRes = performPost(Url, SBStrUtils.EmptyString, Envelope, true, resultRef43);
			Response = resultRef43[0];
			// Only 200 starts a session. Any other status is raised with the reply body.
			if (ServerRes != 200)
				raiseServerError(ServerRes, Response);
		}
		finally
		{
			Object[] envelopeRef = new Object[1];
			envelopeRef[0] = Envelope;
			SBUtils.freeAndNil(envelopeRef);
			Envelope = (TElJsonObject) envelopeRef[0];
		}

		// The reply body is not needed, because the session URL comes from the header.
		Object[] responseRef = new Object[1];
		responseRef[0] = Response;
		SBUtils.freeAndNil(responseRef);
		Response = (TElJsonObject) responseRef[0];
		// The session URL is read from the client's last response headers, so no other request may
		// run in between.
		result = TElHTTPUtils.getHeaderByName(FHttpClient.getResponseHeaders(), "Location");
		if (!(SBStrUtils.stringIsEmpty(result)))
			return result;
		else
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_UPLOAD_NOT_STARTED, "Failed to start a resumable upload session: no session id returned");
	}


	/**
	 * Creates a metadata-only resource on the non-upload endpoint and returns the created file
	 * JSON, which the caller owns.
	 */
	protected final TElJsonObject fileInsert(final String Name, final String Description, final String MimeType, final boolean Hidden, final boolean Restricted, final boolean Starred, final boolean Trashed, final boolean Viewed, final String[] Parents, final boolean Pinned, final String Fields)
	{
		String Url = "";
		TElJsonObject result = null;
		TElJsonObject Envelope = null;
		int ServerRes = 0;
		// Parameters are appended after "?" and each ends with "&" except pinned, which comes
		// last.
		Url = "https://www.googleapis.com/drive/v2/files?";
		if (!(SBStrUtils.stringIsEmpty(Fields)))
		{
			String[] urlRef44 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef44, 0);
			String[] url20 = urlRef44;
			url20[0] = Url;
			String[] partsRef45 = new String[5];
			system.fpc_initialize_array_unicodestring(partsRef45, 0);
			String[] parts11 = partsRef45;
			parts11[0] = Url;
			parts11[1] = "fields";
			parts11[2] = "=";
			parts11[3] = SBEncoding.urlEncode(Fields);
			parts11[4] = "&";
			system.fpc_unicodestr_concat_multi(url20, parts11);
			Url = url20[0];
		}

		if (Pinned)
		{
			String[] urlRef46 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef46, 0);
			String[] url21 = urlRef46;
			url21[0] = Url;
			String[] partsRef47 = new String[4];
			system.fpc_initialize_array_unicodestring(partsRef47, 0);
			String[] parts12 = partsRef47;
			parts12[0] = Url;
			parts12[1] = "pinned";
			parts12[2] = "=";
			parts12[3] = "true";
			system.fpc_unicodestr_concat_multi(url21, parts12);
			Url = url21[0];
		}

		// The same metadata builder is used as in the resumable overload.
		Envelope = fileInsertPrepareInfo(Name, Description, MimeType, Hidden, Restricted, Starred, Trashed, Viewed, Parents);
		try
		{

			TElJsonObject[] resultRef48 = new TElJsonObject[1];
			ServerRes = performPost(Url, SBStrUtils.EmptyString, Envelope, false, resultRef48);
			result = resultRef48[0];
			// Only 200 counts as success. The caller owns the returned file JSON.
			if (ServerRes != 200)
				raiseServerError(ServerRes, result);
		}
		finally
		{
			Object[] envelopeRef = new Object[1];
			envelopeRef[0] = Envelope;
			SBUtils.freeAndNil(envelopeRef);
			Envelope = (TElJsonObject) envelopeRef[0];
		}

		return result;
	}


	protected final TElJsonObject fileList(final String Query, final String ETag, final int MaxResults, final String PageToken, final String Fields)
	{
		String Url = "";
		TElJsonObject result = null;
		// Fetches a single page of files. dsList builds the same URL but can loop over every page.
		Url = "https://www.googleapis.com/drive/v2/files?";
		if (!(SBStrUtils.stringIsEmpty(Query)))
		{
			String[] urlRef49 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef49, 0);
			String[] url22 = urlRef49;
			url22[0] = Url;
			String[] partsRef50 = new String[5];
			system.fpc_initialize_array_unicodestring(partsRef50, 0);
			String[] parts13 = partsRef50;
			parts13[0] = Url;
			parts13[1] = "q";
			parts13[2] = "=";
			// The query text is URL-encoded as one q value.
			parts13[3] = SBEncoding.urlEncode(Query);
			parts13[4] = "&";
			system.fpc_unicodestr_concat_multi(url22, parts13);
			Url = url22[0];
		}

		if (!(SBStrUtils.stringIsEmpty(PageToken)))
		{
			String[] urlRef51 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef51, 0);
			String[] url23 = urlRef51;
			url23[0] = Url;
			String[] partsRef52 = new String[5];
			system.fpc_initialize_array_unicodestring(partsRef52, 0);
			String[] parts14 = partsRef52;
			parts14[0] = Url;
			parts14[1] = "pageToken";
			parts14[2] = "=";
			parts14[3] = SBEncoding.urlEncode(PageToken);
			parts14[4] = "&";
			system.fpc_unicodestr_concat_multi(url23, parts14);
			Url = url23[0];
		}

		if (MaxResults != 0)
		{
			String[] urlRef53 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef53, 0);
			String[] url24 = urlRef53;
			url24[0] = Url;
			String[] partsRef54 = new String[5];
			system.fpc_initialize_array_unicodestring(partsRef54, 0);
			String[] parts15 = partsRef54;
			parts15[0] = Url;
			parts15[1] = "maxResults";
			parts15[2] = "=";
			parts15[3] = SBStrUtils.intToStr(MaxResults);
			parts15[4] = "&";
			system.fpc_unicodestr_concat_multi(url24, parts15);
			Url = url24[0];
		}

		if (!(SBStrUtils.stringIsEmpty(Fields)))
		{
			String[] urlRef55 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef55, 0);
			String[] url25 = urlRef55;
			url25[0] = Url;
			String[] partsRef56 = new String[4];
			system.fpc_initialize_array_unicodestring(partsRef56, 0);
			String[] parts16 = partsRef56;
			parts16[0] = Url;
			parts16[1] = "fields";
			parts16[2] = "=";
			parts16[3] = SBEncoding.urlEncode(Fields);
			// fields is appended last, without a trailing "&".
			system.fpc_unicodestr_concat_multi(url25, parts16);
			Url = url25[0];
		}

		TElJsonObject[] resultRef57 = new TElJsonObject[1];
		// An ETag given here only lets a 304 come back without a body, and such a reply is then
		// raised with a null response.
		int ServerRes = performGet(Url, ETag, false, resultRef57);
		result = resultRef57[0];
		if (ServerRes != 200)
			raiseServerError(ServerRes, result);
		return result;
	}


	protected final TElJsonObject filePatch(final String FileID, final String ETag, final boolean NewRevision, final boolean Pinned, final boolean SetModifiedDate, final boolean UpdateViewedDate, final TElJsonObject Info, final String Fields, final TElGoogleDriveDataStorageObject Obj)
	{
		String Url = "";
		TElJsonObject result = null;
		// Example: renameObject and moveObject pass NewRevision, Pinned, SetModifiedDate and
		// UpdateViewedDate all false, which gives the file path then
		// ?newRevision=false&updateViewedDate=false.
		Url = fileComposeUrl(FileID, SBStrUtils.EmptyString, Fields);
		// newRevision=false is added only when no new revision is wanted.
		if (!(NewRevision))
		{
			String[] urlRef58 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef58, 0);
			String[] url26 = urlRef58;
			url26[0] = Url;
			String[] partsRef59 = new String[5];
			system.fpc_initialize_array_unicodestring(partsRef59, 0);
			String[] parts17 = partsRef59;
			parts17[0] = Url;
			parts17[1] = "newRevision";
			parts17[2] = "=";
			parts17[3] = "false";
			parts17[4] = "&";
			system.fpc_unicodestr_concat_multi(url26, parts17);
			Url = url26[0];
		}

		if (Pinned)
		{
			String[] urlRef60 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef60, 0);
			String[] url27 = urlRef60;
			url27[0] = Url;
			String[] partsRef61 = new String[5];
			system.fpc_initialize_array_unicodestring(partsRef61, 0);
			String[] parts18 = partsRef61;
			parts18[0] = Url;
			parts18[1] = "pinned";
			parts18[2] = "=";
			parts18[3] = "true";
			parts18[4] = "&";
			system.fpc_unicodestr_concat_multi(url27, parts18);
			Url = url27[0];
		}

		if (SetModifiedDate)
		{
			String[] urlRef62 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef62, 0);
			String[] url28 = urlRef62;
			url28[0] = Url;
			String[] partsRef63 = new String[5];
			system.fpc_initialize_array_unicodestring(partsRef63, 0);
			String[] parts19 = partsRef63;
			parts19[0] = Url;
			parts19[1] = "setModifiedDate";
			parts19[2] = "=";
			parts19[3] = "true";
			parts19[4] = "&";
			system.fpc_unicodestr_concat_multi(url28, parts19);
			Url = url28[0];
		}

		// updateViewedDate=false is added only when the viewed date must stay unchanged.
		if (!(UpdateViewedDate))
		{
			String[] urlRef64 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef64, 0);
			String[] url29 = urlRef64;
			url29[0] = Url;
			String[] partsRef65 = new String[4];
			system.fpc_initialize_array_unicodestring(partsRef65, 0);
			String[] parts20 = partsRef65;
			parts20[0] = Url;
			parts20[1] = "updateViewedDate";
			parts20[2] = "=";
			parts20[3] = "false";
			system.fpc_unicodestr_concat_multi(url29, parts20);
			Url = url29[0];
		}

		TElJsonObject[] resultRef66 = new TElJsonObject[1];
		// ETag becomes If-Match only when ETags are enabled. performPatch raises on an empty
		// reply.
		int ServerRes = performPatch(Url, ETag, Info, resultRef66);
		result = resultRef66[0];
		if (ServerRes != 200)
			raiseServerError(ServerRes, result);
		if (Obj != null)
		{
			try
			{
				// The patched resource is loaded with true, as a field subset, even when no Fields
				// were requested.
				Obj.load(result, true);
			}
			finally
			{
				Object[] freeRef = new Object[1];
				freeRef[0] = result;
				SBUtils.freeAndNil(freeRef);
				result = (TElJsonObject) freeRef[0];
			}

		}

		return result;
	}


	protected final long fileResume(final String UploadUrl)
	{
		// Asks the server how much of a resumable upload it holds, and returns the offset from
		// which sending continues.
		long result = 0;
		TElJsonObject Response = null;
		String S = "";
		int ServerRes = 0;
		int I = 0;
		result = 0;
		// The capture is cleared so the size check below sees only this probe's reply.
		SBStreams.streamClear(FHttpOutput);
		// All three range values are zeroed so that no range from an earlier upload goes out with
		// the probe.
		FHttpClient.getRequestParameters().setContentRangeStart(0);
		FHttpClient.getRequestParameters().setContentRangeEnd(0);
		FHttpClient.getRequestParameters().setContentRangeFullSize(0);
		// Every custom header is removed before the probe header is added, so only the probe
		// header is sent.
		FHttpClient.getRequestParameters().getCustomHeaders().clear();
		FHttpClient.getRequestParameters().getCustomHeaders().add("Content-Range: bytes */*");
		ServerRes = FHttpClient.put(UploadUrl, SBUtils.emptyArray());
		// A 308 means the upload is incomplete. A 308 without a Range header leaves the result at
		// 0, so the upload starts from the beginning.
		if (ServerRes == 308)
		{
			S = TElHTTPUtils.getHeaderByName(FHttpClient.getResponseHeaders(), "Range");
			if (!(SBStrUtils.stringIsEmpty(S)))
			{
				// Range looks like "bytes=0-524287". The number after the last '-', or after the
				// last space, is the last byte stored.
				I = SBStrUtils.stringLastIndexOf(S, (char) 45);
				if (I < 1)
					I = SBStrUtils.stringLastIndexOf(S, (char) 32);
				if (I < 1)
					throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_RESUME_UPLOAD_FAILED, SBDataStorage.SB_CLOUD_ERROR_RESUME_INVALID_RANGE, "Cannot resume file upload\r\nReason:\r\ninvalid Range field format \"%s\"", S);
				// Only the text after the separator is parsed, so "bytes=0-524287" leaves
				// "524287".
				S = SBStrUtils.stringSubstring(S, I + 1);
				long[] resultRef67 = new long[1];
				boolean tryStrToInt64 = SBStrUtils.tryStrToInt64(S, resultRef67);
				result = resultRef67[0];
				if (!(tryStrToInt64))
					throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_RESUME_UPLOAD_FAILED, SBDataStorage.SB_CLOUD_ERROR_RESUME_INVALID_RANGE, "Cannot resume file upload\r\nReason:\r\ninvalid integer in Range field \"%s\"", S);
				// The end is inclusive, so "bytes=0-524287" gives 524288 as the next offset.
				result += 1;
			}

		}
		else
		{
			// Any other status is an error. A parsable JSON error body is raised as a server
			// error. Otherwise the status line is reported.
			if (SBStreams.streamSize(FHttpOutput) != 0)
			{
				try
				{
					Response = parseServerResponse();
				}
				catch (Exception e)
				{
					if (!(SBUtils.defaultExceptionHandler(e)))
					{
						// A reply that cannot be parsed is ignored, and the status-line error
						// below is raised instead.
						Response = null;
					}
					else
					{
						throw e;
					}

				}

				if (Response != null)
					raiseServerError(ServerRes, Response);
			}

			// The status code and reason phrase of the probe are put into the error message.
			I = FHttpClient.getServerStatusCode();
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_RESUME_UPLOAD_FAILED, SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, "Cannot resume file upload\r\nReason:\r\nHTTP request to Google Drive server failed\r\nStatus: %d; message: %s", I, FHttpClient.getServerReasonPhrase());
		}

		// Zero means the upload starts from the beginning.
		return result;
	}


	protected final TElJsonObject fileTouch(final String FileID, final String ETag, final String Fields, final TElGoogleDriveDataStorageObject Obj)
	{
		String Url = "";
		TElJsonObject result = null;
		// The touch path sends a bodyless POST, with If-Match when ETags are enabled.
		Url = fileComposeUrl(FileID, "/touch", Fields);

		TElJsonObject[] resultRef68 = new TElJsonObject[1];
		int ServerRes = performPost(Url, ETag, false, resultRef68);
		result = resultRef68[0];
		// Only 200 counts as success. A reloaded Obj is returned as null.
		if (ServerRes != 200)
			raiseServerError(ServerRes, result);
		if (Obj != null)
		{
			try
			{
				Obj.load(result, true);
			}
			finally
			{
				Object[] freeRef = new Object[1];
				freeRef[0] = result;
				SBUtils.freeAndNil(freeRef);
				result = (TElJsonObject) freeRef[0];
			}

		}

		return result;
	}


	protected final TElJsonObject fileTrash(final String FileID, final String ETag, final String Fields, final TElGoogleDriveDataStorageObject Obj)
	{
		String Url = "";
		TElJsonObject result = null;
		// The trash path sends a bodyless POST and expects the updated file resource back.
		Url = fileComposeUrl(FileID, "/trash", Fields);

		TElJsonObject[] resultRef69 = new TElJsonObject[1];
		int ServerRes = performPost(Url, ETag, false, resultRef69);
		result = resultRef69[0];
		if (ServerRes != 200)
			raiseServerError(ServerRes, result);
		if (Obj != null)
		{
			try
			{
				// Obj is refreshed from the reply, so its trashed label reflects the server state.
				Obj.load(result, true);
			}
			finally
			{
				Object[] freeRef = new Object[1];
				freeRef[0] = result;
				SBUtils.freeAndNil(freeRef);
				result = (TElJsonObject) freeRef[0];
			}

		}

		return result;
	}


	protected final TElJsonObject fileUntrash(final String FileID, final String ETag, final String Fields, final TElGoogleDriveDataStorageObject Obj)
	{
		String Url = "";
		TElJsonObject result = null;
		// The untrash path mirrors fileTrash and also expects the file resource back.
		Url = fileComposeUrl(FileID, "/untrash", Fields);

		TElJsonObject[] resultRef70 = new TElJsonObject[1];
		int ServerRes = performPost(Url, ETag, false, resultRef70);
		result = resultRef70[0];
		if (ServerRes != 200)
			raiseServerError(ServerRes, result);
		if (Obj != null)
		{
			try
			{
				Obj.load(result, true);
			}
			finally
			{
				Object[] freeRef = new Object[1];
				freeRef[0] = result;
				SBUtils.freeAndNil(freeRef);
				result = (TElJsonObject) freeRef[0];
			}

		}

		return result;
	}


	/**
	 * Opens a resumable session for new content of an existing file. The URL already holds
	 * "?uploadType=resumable", so further options are joined with "&".
	 */
	protected final String fileUpdate(final String FileID, final String ETag, final boolean NewRevision, final boolean Pinned, final boolean UpdateViewedDate)
	{
		String result = "";
		String Url = "";
		TElJsonObject Response = null;
		String[] urlRef71 = new String[1];
		system.fpc_initialize_array_unicodestring(urlRef71, 0);
		String[] url30 = urlRef71;
		url30[0] = Url;
		String[] partsRef72 = new String[6];
		system.fpc_initialize_array_unicodestring(partsRef72, 0);
		String[] parts21 = partsRef72;
		parts21[0] = "https://www.googleapis.com/upload/drive/v2/files/";
		// The file ID is URL-encoded. The session is opened on the upload endpoint, not on the
		// metadata one.
		parts21[1] = SBEncoding.urlEncode(FileID);
		parts21[2] = "?";
		parts21[3] = "uploadType";
		parts21[4] = "=";
		parts21[5] = "resumable";
		system.fpc_unicodestr_concat_multi(url30, parts21);
		Url = url30[0];
		// Example: dsRawWriteObject passes NewRevision true and Pinned false, so with
		// FUpdateViewedDateOnWrite false the query becomes
		// uploadType=resumable&updateViewedDate=false.
		if (!(NewRevision))
		{
			String[] urlRef73 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef73, 0);
			String[] url31 = urlRef73;
			url31[0] = Url;
			String[] partsRef74 = new String[5];
			system.fpc_initialize_array_unicodestring(partsRef74, 0);
			String[] parts22 = partsRef74;
			parts22[0] = Url;
			parts22[1] = "&";
			parts22[2] = "newRevision";
			parts22[3] = "=";
			parts22[4] = "false";
			system.fpc_unicodestr_concat_multi(url31, parts22);
			Url = url31[0];
		}

		if (Pinned)
		{
			String[] urlRef75 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef75, 0);
			String[] url32 = urlRef75;
			url32[0] = Url;
			String[] partsRef76 = new String[5];
			system.fpc_initialize_array_unicodestring(partsRef76, 0);
			String[] parts23 = partsRef76;
			parts23[0] = Url;
			parts23[1] = "&";
			parts23[2] = "pinned";
			parts23[3] = "=";
			parts23[4] = "true";
			system.fpc_unicodestr_concat_multi(url32, parts23);
			Url = url32[0];
		}

		if (!(UpdateViewedDate))
		{
			String[] urlRef77 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef77, 0);
			String[] url33 = urlRef77;
			url33[0] = Url;
			String[] partsRef78 = new String[5];
			system.fpc_initialize_array_unicodestring(partsRef78, 0);
			String[] parts24 = partsRef78;
			parts24[0] = Url;
			parts24[1] = "&";
			parts24[2] = "updateViewedDate";
			parts24[3] = "=";
			parts24[4] = "false";
			system.fpc_unicodestr_concat_multi(url33, parts24);
			Url = url33[0];
		}

		TElJsonObject[] resultRef79 = new TElJsonObject[1];
		// An empty PUT opens the session. The reply may have no body, so AllowEmptyResponse is
		// set.
		int ServerRes = performPut(Url, ETag, true, resultRef79);
		Response = resultRef79[0];
		if (ServerRes != 200)
			raiseServerError(ServerRes, Response);
		// Any body is freed, since only the Location header is used.
		Object[] responseRef = new Object[1];
		responseRef[0] = Response;
		SBUtils.freeAndNil(responseRef);
		Response = (TElJsonObject) responseRef[0];
		// The session URL arrives in Location. Without it no upload can follow, so its absence is
		// an error.
		result = TElHTTPUtils.getHeaderByName(FHttpClient.getResponseHeaders(), "Location");
		if (!(SBStrUtils.stringIsEmpty(result)))
			return result;
		else
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_NO_RESUME_ID, "Failed to start a resumable upload session: no session id returned");
	}


	protected final String permissionComposeUrl(final String FileID, final String PermissionID, final String Fields)
	{
		String result = "";
		String[] pathRef1 = new String[1];
		system.fpc_initialize_array_unicodestring(pathRef1, 0);
		String[] path1 = pathRef1;
		path1[0] = SBStrUtils.EmptyString;
		// The permission ID is URL-encoded and added under the file's permissions path.
		system.fpc_unicodestr_concat(path1, "/permissions/", SBEncoding.urlEncode(PermissionID));
		result = fileComposeUrl(FileID, path1[0], Fields);
		return result;
	}


	protected final void permissionDelete(final String FileID, final String PermissionID, final String ETag)
	{
		String Url = "";
		TElJsonObject Response = null;
		Url = permissionComposeUrl(FileID, PermissionID, SBStrUtils.EmptyString);

		TElJsonObject[] resultRef80 = new TElJsonObject[1];
		// Only 204 counts as success. A body sent with the 204 is freed below.
		int ServerRes = performDelete(Url, ETag, true, resultRef80);
		Response = resultRef80[0];
		if (ServerRes != 204)
			raiseServerError(ServerRes, Response);
		Object[] responseRef = new Object[1];
		responseRef[0] = Response;
		SBUtils.freeAndNil(responseRef);
		Response = (TElJsonObject) responseRef[0];
	}


	protected final TElJsonObject permissionGet(final String FileID, final String PermissionID, final String ETag, final String Fields, final TElGoogleDrivePermission Obj)
	{
		String Url = "";
		TElJsonObject result = null;
		Url = permissionComposeUrl(FileID, PermissionID, Fields);

		TElJsonObject[] resultRef81 = new TElJsonObject[1];
		int ServerRes = performGet(Url, ETag, false, resultRef81);
		result = resultRef81[0];
		// Only 200 counts as success. With Obj given, the permission is loaded into it and null is
		// returned.
		if (ServerRes != 200)
			raiseServerError(ServerRes, result);
		if (Obj != null)
		{
			try
			{
				Obj.load(result, true);
			}
			finally
			{
				Object[] freeRef = new Object[1];
				freeRef[0] = result;
				SBUtils.freeAndNil(freeRef);
				result = (TElJsonObject) freeRef[0];
			}

		}

		return result;
	}


	protected final TElJsonObject permissionInsert(final String FileID, final String ETag, final TSBGoogleDriveUserRole Role, final TSBGoogleDrivePermissionScope AccountType, final String Value, final String[] AdditionalRoles, final boolean WithLink, final String EMailMessage, final boolean SendNotificationEMails, final String Fields)
	{
		String Url = "";
		TElJsonObject result = null;
		TElJsonObject Envelope = null;
		int ServerRes = 0;
		// Adds a permission to a file. The caller owns the returned permission JSON.
		Url = fileComposeUrl(FileID, "/permissions", Fields);
		// With notifications off, no message can be sent, so EMailMessage is added only when
		// notifications are on.
		if (!(SendNotificationEMails))
		{
			String[] urlRef82 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef82, 0);
			String[] url34 = urlRef82;
			url34[0] = Url;
			String[] partsRef83 = new String[4];
			system.fpc_initialize_array_unicodestring(partsRef83, 0);
			String[] parts25 = partsRef83;
			parts25[0] = Url;
			parts25[1] = "sendNotificationEmails";
			parts25[2] = "=";
			parts25[3] = "false";
			// sendNotificationEmails=false is appended without a trailing "&", which is safe here
			// because nothing else follows.
			system.fpc_unicodestr_concat_multi(url34, parts25);
			Url = url34[0];
		}
		else if (!(SBStrUtils.stringIsEmpty(EMailMessage)))
		{
			String[] urlRef84 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef84, 0);
			String[] url35 = urlRef84;
			url35[0] = Url;
			String[] partsRef85 = new String[5];
			system.fpc_initialize_array_unicodestring(partsRef85, 0);
			String[] parts26 = partsRef85;
			parts26[0] = Url;
			parts26[1] = "emailMessage";
			parts26[2] = "=";
			parts26[3] = SBEncoding.urlEncode(EMailMessage);
			parts26[4] = "&";
			system.fpc_unicodestr_concat_multi(url35, parts26);
			Url = url35[0];
		}

		Envelope = new TElJsonObject();
		try
		{
			// Role and account type are turned into their wire strings by the
			// SBGoogleDriveDataStorage helpers.
			Envelope.setStringValue("role", SBGoogleDriveDataStorage.userRoleToStr(Role));
			Envelope.setStringValue("type", SBGoogleDriveDataStorage.accountTypeToStr(AccountType));
			if (!(SBStrUtils.stringIsEmpty(Value)))
				Envelope.setStringValue("value", Value);
			if ((AdditionalRoles != null ? AdditionalRoles.length : 0) != 0)
				Envelope.setValue("additionalRoles", SBGoogleDriveDataStorage.stringArrayToJsonArray(AdditionalRoles));
			// withLink is always sent, including when it is false.
			Envelope.setBooleanValue("withLink", WithLink);

			TElJsonObject[] resultRef86 = new TElJsonObject[1];
			ServerRes = performPost(Url, ETag, Envelope, false, resultRef86);
			result = resultRef86[0];
			// Only 200 counts as success.
			if (ServerRes != 200)
				raiseServerError(ServerRes, result);
		}
		finally
		{
			Object[] envelopeRef = new Object[1];
			envelopeRef[0] = Envelope;
			SBUtils.freeAndNil(envelopeRef);
			Envelope = (TElJsonObject) envelopeRef[0];
		}

		return result;
	}


	protected final TElJsonObject permissionList(final String FileID, final String ETag, final String Fields)
	{
		String Url = "";
		TElJsonObject result = null;
		// Returns all permissions of a file as one JSON object owned by the caller.
		Url = fileComposeUrl(FileID, "/permissions", Fields);

		TElJsonObject[] resultRef87 = new TElJsonObject[1];
		int ServerRes = performGet(Url, ETag, false, resultRef87);
		result = resultRef87[0];
		if (ServerRes != 200)
			raiseServerError(ServerRes, result);
		return result;
	}


	protected final TElJsonObject permissionSet(final String FileID, final String PermissionID, final String ETag, final TSBGoogleDriveUserRole Role, final String[] AdditionalRoles, final boolean UseRole, final boolean UseAdditionalRoles, final boolean TransferOwnership, final String Fields, final TElGoogleDrivePermission Obj)
	{
		String Url = "";
		TElJsonObject result = null;
		TElJsonObject Envelope = null;
		int ServerRes = 0;
		Url = permissionComposeUrl(FileID, PermissionID, Fields);
		// transferOwnership=true is added only on request, and it is the last parameter.
		if (TransferOwnership)
		{
			String[] urlRef88 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef88, 0);
			String[] url36 = urlRef88;
			url36[0] = Url;
			String[] partsRef89 = new String[4];
			system.fpc_initialize_array_unicodestring(partsRef89, 0);
			String[] parts27 = partsRef89;
			parts27[0] = Url;
			parts27[1] = "transferOwnership";
			parts27[2] = "=";
			parts27[3] = "true";
			system.fpc_unicodestr_concat_multi(url36, parts27);
			Url = url36[0];
		}

		// Example: UseRole and UseAdditionalRoles both false send an empty object, so only the URL
		// options take effect.
		Envelope = new TElJsonObject();
		try
		{
			// UseRole and UseAdditionalRoles choose which fields go into the PATCH body. Fields
			// that are not chosen are left out.
			if (UseRole)
				Envelope.setStringValue("role", SBGoogleDriveDataStorage.userRoleToStr(Role));
			if (UseAdditionalRoles)
				Envelope.setValue("additionalRoles", SBGoogleDriveDataStorage.stringArrayToJsonArray(AdditionalRoles));

			TElJsonObject[] resultRef90 = new TElJsonObject[1];
			ServerRes = performPatch(Url, ETag, Envelope, resultRef90);
			result = resultRef90[0];
			if (ServerRes != 200)
				raiseServerError(ServerRes, result);
		}
		finally
		{
			Object[] envelopeRef = new Object[1];
			envelopeRef[0] = Envelope;
			SBUtils.freeAndNil(envelopeRef);
			Envelope = (TElJsonObject) envelopeRef[0];
		}

		if (Obj != null)
		{
			try
			{
				// The reply is loaded as a field subset and then freed, and null is returned.
				Obj.load(result, true);
			}
			finally
			{
				Object[] freeRef = new Object[1];
				freeRef[0] = result;
				SBUtils.freeAndNil(freeRef);
				result = (TElJsonObject) freeRef[0];
			}

		}

		return result;
	}


	/**
	 * Appends the visibility query. Ordinal 0 gives "visibility=private&", and any other ordinal
	 * gives "visibility=public&".
	 */
	protected final String propertyComposeUrl(final String FileID, final String Key, final TSBGoogleDrivePropertyVisibility Visibility, final String Fields)
	{
		String result = "";
		String[] resultRef1 = new String[1];
		system.fpc_initialize_array_unicodestring(resultRef1, 0);
		String[] result1 = resultRef1;
		result1[0] = result;
		String[] partsRef2 = new String[3];
		system.fpc_initialize_array_unicodestring(partsRef2, 0);
		String[] parts1 = partsRef2;
		String[] keyRef3 = new String[1];
		system.fpc_initialize_array_unicodestring(keyRef3, 0);
		String[] key1 = keyRef3;
		key1[0] = SBStrUtils.EmptyString;
		// Example: FileID "f", Key "k" and ordinal 0 give the files/f/properties/k path followed
		// by ?visibility=private&.
		system.fpc_unicodestr_concat(key1, "/properties/", SBEncoding.urlEncode(Key));
		parts1[0] = fileComposeUrl(FileID, key1[0], Fields);
		parts1[1] = "visibility";
		parts1[2] = "=";
		system.fpc_unicodestr_concat_multi(result1, parts1);
		result = result1[0];
		if (Visibility.fpcOrdinal() != 0)
		{
			String[] resultRef4 = new String[1];
			system.fpc_initialize_array_unicodestring(resultRef4, 0);
			String[] result2 = resultRef4;
			result2[0] = result;
			String[] partsRef5 = new String[3];
			system.fpc_initialize_array_unicodestring(partsRef5, 0);
			String[] parts2 = partsRef5;
			parts2[0] = result;
			parts2[1] = "public";
			parts2[2] = "&";
			system.fpc_unicodestr_concat_multi(result2, parts2);
			result = result2[0];
		}
		else
		{
			String[] resultRef6 = new String[1];
			system.fpc_initialize_array_unicodestring(resultRef6, 0);
			String[] result3 = resultRef6;
			result3[0] = result;
			String[] partsRef7 = new String[3];
			system.fpc_initialize_array_unicodestring(partsRef7, 0);
			String[] parts3 = partsRef7;
			parts3[0] = result;
			parts3[1] = "private";
			parts3[2] = "&";
			system.fpc_unicodestr_concat_multi(result3, parts3);
			result = result3[0];
		}

		return result;
	}


	protected final void propertyDelete(final String FileID, final String Key, final TSBGoogleDrivePropertyVisibility Visibility, final String ETag)
	{
		String Url = "";
		TElJsonObject Response = null;
		Url = propertyComposeUrl(FileID, Key, Visibility, SBStrUtils.EmptyString);

		TElJsonObject[] resultRef91 = new TElJsonObject[1];
		// Only 204 counts as success. The key and visibility pick the property through the URL.
		int ServerRes = performDelete(Url, ETag, true, resultRef91);
		Response = resultRef91[0];
		if (ServerRes != 204)
			raiseServerError(ServerRes, Response);
		Object[] responseRef = new Object[1];
		responseRef[0] = Response;
		SBUtils.freeAndNil(responseRef);
		Response = (TElJsonObject) responseRef[0];
	}


	protected final TElJsonObject propertyGet(final String FileID, final String Key, final TSBGoogleDrivePropertyVisibility Visibility, final String ETag, final String Fields, final boolean RaiseError, final TElGoogleDriveProperty Prop)
	{
		String Url = "";
		TElJsonObject result = null;
		Url = propertyComposeUrl(FileID, Key, Visibility, Fields);

		TElJsonObject[] resultRef92 = new TElJsonObject[1];
		// A lookup that is not 200 raises unless RaiseError is off.
		int ServerRes = performGet(Url, ETag, false, resultRef92);
		result = resultRef92[0];
		if (ServerRes != 200)
		{
			// With RaiseError off, a failed lookup returns the error body, or null, without
			// throwing, and Prop is not loaded.
			if (!(RaiseError))
				return result;
			raiseServerError(ServerRes, result);
		}

		if (Prop != null)
		{
			try
			{
				// Properties are loaded as full resources, with false.
				Prop.load(result, false);
			}
			finally
			{
				Object[] freeRef = new Object[1];
				freeRef[0] = result;
				SBUtils.freeAndNil(freeRef);
				result = (TElJsonObject) freeRef[0];
			}

		}

		return result;
	}


	protected final TElJsonObject propertyList(final String FileID, final String ETag, final String Fields)
	{
		String Url = "";
		TElJsonObject result = null;
		// Returns every property of the file as one JSON object owned by the caller.
		Url = fileComposeUrl(FileID, "/properties", Fields);

		TElJsonObject[] resultRef93 = new TElJsonObject[1];
		int ServerRes = performGet(Url, ETag, false, resultRef93);
		result = resultRef93[0];
		if (ServerRes != 200)
			raiseServerError(ServerRes, result);
		return result;
	}


	protected final TElJsonObject propertySet(final String FileID, final String Key, final TSBGoogleDrivePropertyVisibility Visibility, final String Value, final String ETag, final String Fields, final TElGoogleDriveProperty Prop)
	{
		String Url = "";
		TElJsonObject result = null;
		TElJsonObject Envelope = null;
		int ServerRes = 0;
		// The property is posted to the properties collection, not to a per-key URL.
		Url = fileComposeUrl(FileID, "/properties", Fields);
		Envelope = new TElJsonObject();
		try
		{
			Envelope.setStringValue("kind", "drive#property");
			Envelope.setStringValue("key", Key);
			// Here only ordinal 1 is sent as public, and every other value is sent as private.
			if (Visibility.fpcOrdinal() != 1)
				Envelope.setStringValue("visibility", "private");
			else
				Envelope.setStringValue("visibility", "public");
			// The value is always sent, even when it is empty.
			Envelope.setStringValue("value", Value);

			TElJsonObject[] resultRef94 = new TElJsonObject[1];
			ServerRes = performPost(Url, ETag, Envelope, false, resultRef94);
			result = resultRef94[0];
			if (ServerRes != 200)
				raiseServerError(ServerRes, result);
		}
		finally
		{
			Object[] envelopeRef = new Object[1];
			envelopeRef[0] = Envelope;
			SBUtils.freeAndNil(envelopeRef);
			Envelope = (TElJsonObject) envelopeRef[0];
		}

		if (Prop != null)
		{
			try
			{
				// Prop is loaded from the reply, which is then freed, and null is returned.
				Prop.load(result, false);
			}
			finally
			{
				Object[] freeRef = new Object[1];
				freeRef[0] = result;
				SBUtils.freeAndNil(freeRef);
				result = (TElJsonObject) freeRef[0];
			}

		}

		return result;
	}


	protected final String replyComposeUrl(final String FileID, final String CommentID, final String ReplyID, final String Fields)
	{
		String result = "";
		String[] pathRef1 = new String[1];
		system.fpc_initialize_array_unicodestring(pathRef1, 0);
		String[] path1 = pathRef1;
		path1[0] = SBStrUtils.EmptyString;
		// Example: FileID "f", CommentID "c" and ReplyID "r" give the files/f/comments/c/replies/r
		// path followed by "?".
		system.fpc_unicodestr_concat(path1, "/replies/", SBEncoding.urlEncode(ReplyID));
		result = commentComposeUrl(FileID, CommentID, path1[0], Fields);
		return result;
	}


	protected final void replyDelete(final String FileID, final String CommentID, final String ReplyID)
	{
		String Url = "";
		TElJsonObject Response = null;
		Url = replyComposeUrl(FileID, CommentID, ReplyID, SBStrUtils.EmptyString);

		TElJsonObject[] resultRef95 = new TElJsonObject[1];
		// No If-Match is sent. Only 204 counts as success.
		int ServerRes = performDelete(Url, SBStrUtils.EmptyString, true, resultRef95);
		Response = resultRef95[0];
		if (ServerRes != 204)
			raiseServerError(ServerRes, Response);
		String[] urlRef96 = new String[1];
		system.fpc_initialize_array_unicodestring(urlRef96, 0);
		String[] url37 = urlRef96;
		url37[0] = Url;
		SBUtils.releaseString(url37);
		Url = url37[0];
	}


	protected final TElJsonObject replyInsert(final String FileID, final String CommentID, final String Content, final String Verb, final String Fields)
	{
		String Url = "";
		TElJsonObject result = null;
		TElJsonObject Envelope = null;
		int ServerRes = 0;
		Url = commentComposeUrl(FileID, CommentID, "/replies", Fields);
		Envelope = new TElJsonObject();
		try
		{
			Envelope.setStringValue("kind", "drive#comment");
			// Content and Verb are each sent only when non-empty.
			if (!(SBStrUtils.stringIsEmpty(Content)))
				Envelope.setStringValue("content", Content);
			if (!(SBStrUtils.stringIsEmpty(Verb)))
				Envelope.setStringValue("verb", Verb);

			TElJsonObject[] resultRef97 = new TElJsonObject[1];
			ServerRes = performPost(Url, SBStrUtils.EmptyString, Envelope, false, resultRef97);
			result = resultRef97[0];
			// Only 200 counts as success, and the caller owns the returned reply JSON.
			if (ServerRes != 200)
				raiseServerError(ServerRes, result);
		}
		finally
		{
			Object[] envelopeRef = new Object[1];
			envelopeRef[0] = Envelope;
			SBUtils.freeAndNil(envelopeRef);
			Envelope = (TElJsonObject) envelopeRef[0];

			String[] urlRef98 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef98, 0);
			String[] url38 = urlRef98;
			url38[0] = Url;
			SBUtils.releaseString(url38);
			Url = url38[0];
		}

		return result;
	}


	protected final TElJsonObject replyList(final String FileID, final String CommentID, final boolean IncludeDeleted, final int MaxResults, final String PageToken, final String Fields)
	{
		String Url = "";
		TElJsonObject result = null;
		// Lists one page of replies. Each optional parameter ends with "&", as in commentList.
		Url = commentComposeUrl(FileID, CommentID, "/replies", Fields);
		if (IncludeDeleted)
		{
			String[] urlRef99 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef99, 0);
			String[] url39 = urlRef99;
			url39[0] = Url;
			String[] partsRef100 = new String[5];
			system.fpc_initialize_array_unicodestring(partsRef100, 0);
			String[] parts28 = partsRef100;
			parts28[0] = Url;
			parts28[1] = "includeDeleted";
			parts28[2] = "=";
			parts28[3] = "true";
			parts28[4] = "&";
			system.fpc_unicodestr_concat_multi(url39, parts28);
			Url = url39[0];
		}

		if (MaxResults != 0)
		{
			String[] urlRef101 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef101, 0);
			String[] url40 = urlRef101;
			url40[0] = Url;
			String[] partsRef102 = new String[5];
			system.fpc_initialize_array_unicodestring(partsRef102, 0);
			String[] parts29 = partsRef102;
			parts29[0] = Url;
			parts29[1] = "maxResults";
			parts29[2] = "=";
			parts29[3] = SBStrUtils.intToStr(MaxResults);
			parts29[4] = "&";
			system.fpc_unicodestr_concat_multi(url40, parts29);
			Url = url40[0];
		}

		if (!(SBStrUtils.stringIsEmpty(PageToken)))
		{
			String[] urlRef103 = new String[1];
			system.fpc_initialize_array_unicodestring(urlRef103, 0);
			String[] url41 = urlRef103;
			url41[0] = Url;
			String[] partsRef104 = new String[5];
			system.fpc_initialize_array_unicodestring(partsRef104, 0);
			String[] parts30 = partsRef104;
			parts30[0] = Url;
			parts30[1] = "pageToken";
			parts30[2] = "=";
			parts30[3] = SBEncoding.urlEncode(PageToken);
			parts30[4] = "&";
			system.fpc_unicodestr_concat_multi(url41, parts30);
			Url = url41[0];
		}

		TElJsonObject[] resultRef105 = new TElJsonObject[1];
		int ServerRes = performGet(Url, SBStrUtils.EmptyString, false, resultRef105);
		result = resultRef105[0];
		// The caller owns the page JSON and reads any next page token from it.
		if (ServerRes != 200)
			raiseServerError(ServerRes, result);
		String[] urlRef106 = new String[1];
		system.fpc_initialize_array_unicodestring(urlRef106, 0);
		String[] url42 = urlRef106;
		url42[0] = Url;
		SBUtils.releaseString(url42);
		Url = url42[0];
		return result;
	}


	protected final TElJsonObject replyUpdate(final String FileID, final String CommentID, final String ReplyID, final String NewContent, final String Fields, final TElGoogleDriveReply Reply)
	{
		String Url = "";
		TElJsonObject result = null;
		TElJsonObject Envelope = null;
		int ServerRes = 0;
		// Replaces a reply's text with a PATCH that sends only the content field.
		Url = replyComposeUrl(FileID, CommentID, ReplyID, Fields);
		Envelope = new TElJsonObject();
		try
		{
			Envelope.setStringValue("content", NewContent);

			TElJsonObject[] resultRef107 = new TElJsonObject[1];
			ServerRes = performPatch(Url, SBStrUtils.EmptyString, Envelope, resultRef107);
			result = resultRef107[0];
			if (ServerRes != 200)
				raiseServerError(ServerRes, result);
		}
		finally
		{
			Object[] envelopeRef = new Object[1];
			envelopeRef[0] = Envelope;
			SBUtils.freeAndNil(envelopeRef);
			Envelope = (TElJsonObject) envelopeRef[0];
		}

		if (Reply != null)
		{
			try
			{
				// Reply is loaded as a field subset and the JSON is freed, so null is returned.
				Reply.load(result, true);
			}
			finally
			{
				Object[] freeRef = new Object[1];
				freeRef[0] = result;
				SBUtils.freeAndNil(freeRef);
				result = (TElJsonObject) freeRef[0];
			}

		}

		return result;
	}


	@Override
	protected TElCustomDataStorageObject dsAcquireObject(final TObject Params)
	{
		String ID = "";
		String ETag = "";
		String Fields = "";
		boolean UpdateViewedDate = false;
		TElCustomDataStorageObject result = null;
		TElGoogleDriveDataStorageObject Obj = null;
		// Null Params acquire the root, with the viewed-date flag taken from
		// FUpdateViewedDateOnAcquire.
		if (Params != null)
		{
			// Params of any other type are refused before any request is made.
			if (!((Params instanceof TElGoogleDriveAcquireParams)))
				throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
			ID = ((TElGoogleDriveAcquireParams) Params).getID();
			ETag = ((TElGoogleDriveAcquireParams) Params).getETag();
			Fields = ((TElGoogleDriveAcquireParams) Params).getFields();
			UpdateViewedDate = ((TElGoogleDriveAcquireParams) Params).getUpdateViewedDate();
		}
		else
		{
			ID = "root";
			ETag = SBStrUtils.EmptyString;
			Fields = SBStrUtils.EmptyString;
			UpdateViewedDate = FUpdateViewedDateOnAcquire;
		}

		dsStartOperation(TSBDataStorageOperation.dsoReadInfo);
		// Passing no target object makes fileGet return the JSON, which this method loads and
		// frees itself.
		TElJsonObject Response = fileGet(ID, ETag, Fields, UpdateViewedDate, null);
		dsFinishOperation(TSBDataStorageOperation.dsoReadInfo);

		try
		{
			// The class of the new object follows the mimeType of the fetched resource.
			Obj = createDataObject(Response);
			if (Obj != null)
			{
				try
				{
					// A load failure frees the new object and rethrows. The response is freed in
					// the finally block.
					Obj.load(Response, false);
				}
				catch (Throwable e)
				{
					Object[] objRef = new Object[1];
					objRef[0] = Obj;
					SBUtils.freeAndNil(objRef);
					Obj = (TElGoogleDriveDataStorageObject) objRef[0];
					throw e;
				}

			}
			else
				throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response received");
		}
		finally
		{
			Object[] responseRef = new Object[1];
			responseRef[0] = Response;
			SBUtils.freeAndNil(responseRef);
			Response = (TElJsonObject) responseRef[0];
		}

		// The caller owns the returned object.
		result = Obj;
		return result;
	}


	@Override
	protected void dsDeleteObject(final TElCustomDataStorageObject[] Obj, final TObject Params)
	{
		// A null object makes the call do nothing.
		if (Obj[0] != null)
		{
			if (!((Obj[0] instanceof TElGoogleDriveDataStorageObject)))
				throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
			dsStartOperation(TSBDataStorageOperation.dsoDelete);
			// The server delete runs before the base class releases the local object, so a failed
			// delete leaves Obj[0] in place.
			fileDelete(((TElGoogleDriveDataStorageObject) Obj[0]).getID(), ((TElGoogleDriveDataStorageObject) Obj[0]).getETag());
			dsFinishOperation(TSBDataStorageOperation.dsoDelete);
			TElCustomDataStorageObject[] objRef1 = new TElCustomDataStorageObject[1];
			objRef1[0] = Obj[0];
			// The base class receives the object through a fresh one-element array, and whatever
			// it leaves there is copied back into Obj[0].
			super.dsDeleteObject(objRef1, Params);
			Obj[0] = objRef1[0];
		}

	}


	@Override
	protected boolean dsGetSecMetadata(final TElCustomDataStorageObject Obj, final TObject Params, final byte[][] Metadata)
	{
		boolean result = false;
		// Always throws. Separate security metadata is never read by this storage.
		throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_UNSUPPORTED_OPERATION, "This operation must not be executed");
	}


	@Override
	protected boolean dsIsFeatureSupported(final TSBDSDataStorageFeature Feature)
	{
		boolean result = false;
		// Features are matched by ordinal: 0, 1 and 4 to 7 give true, and every other ordinal,
		// including 2 and 3, gives false.
		switch (Feature.fpcOrdinal())
		{
			case 0:
			case 1:
			case 4:
			case 5:
			case 6:
			case 7:
				result = true;
				break;

			default:
				result = false;
				break;

		}

		return result;
	}


	@Override
	protected void dsList(final TObject Params, final TElDataStorageObjectList Objects)
	{
		TElGoogleDriveListParams LP = null;
		String PageToken = "";
		String Url = "";
		TElJsonObject Response = null;
		TElJsonObject Entity = null;
		TElJsonArray Items = null;
		int I = 0;
		TElGoogleDriveDataStorageObject Obj = null;
		int ServerRes = 0;
		// A null Params lists everything that is not trashed, using a local params object that is
		// freed at the end.
		if (Params != null)
		{
			if (!((Params instanceof TElGoogleDriveListParams)))
				throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
			// Params passed in are used as they are and are not freed here.
			LP = ((TElGoogleDriveListParams) Params);
		}
		else
		{
			LP = new TElGoogleDriveListParams("trashed=false", SBStrUtils.EmptyString, SBStrUtils.EmptyString, 0);
		}

		try
		{
			// A page token in the params starts the listing from that page.
			PageToken = LP.getPageToken();
			dsStartOperation(TSBDataStorageOperation.dsoList);
			// with no page size given, all pages are fetched in turn
			do
			{
				// The URL is rebuilt for every page. Example: with page token t and a query, it
				// becomes files?pageToken=t&q= followed by the encoded query and "&".
				Url = "https://www.googleapis.com/drive/v2/files?";
				if (LP.getMaxResults() > 0)
				{
					String[] urlRef108 = new String[1];
					system.fpc_initialize_array_unicodestring(urlRef108, 0);
					String[] url43 = urlRef108;
					url43[0] = Url;
					String[] partsRef109 = new String[5];
					system.fpc_initialize_array_unicodestring(partsRef109, 0);
					String[] parts31 = partsRef109;
					parts31[0] = Url;
					parts31[1] = "maxResults";
					parts31[2] = "=";
					parts31[3] = SBStrUtils.intToStr(LP.getMaxResults());
					parts31[4] = "&";
					system.fpc_unicodestr_concat_multi(url43, parts31);
					Url = url43[0];
				}

				if (!(SBStrUtils.stringIsEmpty(PageToken)))
				{
					String[] urlRef110 = new String[1];
					system.fpc_initialize_array_unicodestring(urlRef110, 0);
					String[] url44 = urlRef110;
					url44[0] = Url;
					String[] partsRef111 = new String[5];
					system.fpc_initialize_array_unicodestring(partsRef111, 0);
					String[] parts32 = partsRef111;
					parts32[0] = Url;
					parts32[1] = "pageToken";
					parts32[2] = "=";
					parts32[3] = SBEncoding.urlEncode(PageToken);
					parts32[4] = "&";
					system.fpc_unicodestr_concat_multi(url44, parts32);
					Url = url44[0];
				}

				if (!(SBStrUtils.stringIsEmpty(LP.getQuery())))
				{
					String[] urlRef112 = new String[1];
					system.fpc_initialize_array_unicodestring(urlRef112, 0);
					String[] url45 = urlRef112;
					url45[0] = Url;
					String[] partsRef113 = new String[5];
					system.fpc_initialize_array_unicodestring(partsRef113, 0);
					String[] parts33 = partsRef113;
					parts33[0] = Url;
					parts33[1] = "q";
					parts33[2] = "=";
					parts33[3] = SBEncoding.urlEncode(LP.getQuery());
					parts33[4] = "&";
					system.fpc_unicodestr_concat_multi(url45, parts33);
					Url = url45[0];
				}

				if (!(SBStrUtils.stringIsEmpty(LP.getFields())))
				{
					String[] urlRef114 = new String[1];
					system.fpc_initialize_array_unicodestring(urlRef114, 0);
					String[] url46 = urlRef114;
					url46[0] = Url;
					String[] partsRef115 = new String[4];
					system.fpc_initialize_array_unicodestring(partsRef115, 0);
					String[] parts34 = partsRef115;
					parts34[0] = Url;
					parts34[1] = "fields";
					parts34[2] = "=";
					parts34[3] = SBEncoding.urlEncode(LP.getFields());
					system.fpc_unicodestr_concat_multi(url46, parts34);
					Url = url46[0];
				}

				TElJsonObject[] resultRef116 = new TElJsonObject[1];
				// No ETag is used when listing, so every page must come back as a 200 with a body.
				ServerRes = performGet(Url, SBStrUtils.EmptyString, false, resultRef116);
				Response = resultRef116[0];
				if (ServerRes != 200)
					raiseServerError(ServerRes, Response);
				try
				{
					// In single-page mode, the next token is stored in LP.FNextPageToken for the
					// caller to continue with. In all-pages mode it drives the loop.
					if (LP.getMaxResults() == 0)
						PageToken = Response.getStringValue("nextPageToken", SBStrUtils.EmptyString);
					else
						LP.FNextPageToken = Response.getStringValue("nextPageToken", SBStrUtils.EmptyString);
					Items = Response.getArrayIfExists("items");
					// A missing or empty items array ends the listing even if a token came back.
					if ((Items == null) || (Items.getLength() == 0))
						break;
					// Items that are not objects are skipped.
					for (I = 0; I <= Items.getLength() - 1; I++)
					{
						Entity = Items.getObjectIfExists(I);
						if (Entity != null)
						{
							Obj = createDataObject(Entity);
							if (Obj != null)
							{
								try
								{
									Obj.load(Entity, false);
									// addToList hands the loaded object to Objects.
									Obj.addToList(Objects);
								}
								catch (Exception e)
								{
									// When defaultExceptionHandler returns false, an item that
									// fails to load is freed and skipped, so one bad entry does
									// not stop the listing.
									if (!(SBUtils.defaultExceptionHandler(e)))
									{
										Object[] objRef = new Object[1];
										objRef[0] = Obj;
										SBUtils.freeAndNil(objRef);
										Obj = (TElGoogleDriveDataStorageObject) objRef[0];
									}
									else
									{
										throw e;
									}

								}

							}

						}

					}

				}
				finally
				{
					Object[] responseRef = new Object[1];
					responseRef[0] = Response;
					SBUtils.freeAndNil(responseRef);
					Response = (TElJsonObject) responseRef[0];
				}

			}
			while ((LP.getMaxResults() == 0) && !(SBStrUtils.stringIsEmpty(PageToken)));

			// This is skipped when a page raises. The local params are still freed by the finally
			// block.
			dsFinishOperation(TSBDataStorageOperation.dsoList);
		}
		finally
		{
			// Only the locally created params are freed. Params passed in stay with the caller.
			if (Params == null)
			{
				Object[] lpRef = new Object[1];
				lpRef[0] = LP;
				SBUtils.freeAndNil(lpRef);
				LP = (TElGoogleDriveListParams) lpRef[0];
			}
		}

	}


	@Override
	protected TElCustomDataStorageObject dsRawCopyObject(final TElCustomDataStorageObject Obj, final TObject Params, final byte[] Metadata, final boolean PreserveMetadata, final TSBDataStorageProgressFunc func)
	{
		TElCustomDataStorageObject result = null;
		TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		String CopyName = "";
		String CopyDesc = "";
		String[] Destinations = new String[0];
		system.fpc_initialize_array_unicodestring(Destinations, 0);
		boolean Hidden = false;
		boolean Restricted = false;
		boolean Starred = false;
		boolean Trashed = false;
		boolean Viewed = false;
		boolean Pinned = false;
		TElJsonObject Response = null;
		if ((Obj != null) && (Obj instanceof TElGoogleDriveDataStorageObject))
		{
			// Null params are allowed, while params of a wrong type are refused.
			if ((Params != null) && !((Params instanceof TElGoogleDriveCopyParams)))
				throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
			// Without params, the copy keeps the source's name, description and labels, and no
			// explicit parents are sent.
			if (Params != null)
			{
				CopyName = ((TElGoogleDriveCopyParams) Params).getName();
				CopyDesc = ((TElGoogleDriveCopyParams) Params).getDescription();
				Hidden = ((TElGoogleDriveCopyParams) Params).getHidden();
				Restricted = ((TElGoogleDriveCopyParams) Params).getRestricted();
				Starred = ((TElGoogleDriveCopyParams) Params).getStarred();
				Trashed = ((TElGoogleDriveCopyParams) Params).getTrashed();
				Viewed = ((TElGoogleDriveCopyParams) Params).getViewed();
				Pinned = ((TElGoogleDriveCopyParams) Params).getPinned();
				Destinations = ((TElGoogleDriveCopyParams) Params).getDestinations();
			}
			else
			{
				CopyName = ((TElGoogleDriveDataStorageObject) Obj).getName();
				CopyDesc = ((TElGoogleDriveDataStorageObject) Obj).getDescription();
				Hidden = ((TElGoogleDriveDataStorageObject) Obj).getHidden();
				Restricted = ((TElGoogleDriveDataStorageObject) Obj).getRestricted();
				Starred = ((TElGoogleDriveDataStorageObject) Obj).getStarred();
				Trashed = ((TElGoogleDriveDataStorageObject) Obj).getTrashed();
				Viewed = ((TElGoogleDriveDataStorageObject) Obj).getViewed();
				Pinned = false;
				String[] destinationsRef1 = new String[0];
				system.fpc_initialize_array_unicodestring(destinationsRef1, 0);
				String[] destinations1 = destinationsRef1;
				Destinations = destinations1;
			}

			dsStartOperation(TSBDataStorageOperation.dsoCopy);

			// The source ETag is sent as If-Match when ETags are enabled. Empty Fields asks for
			// the full resource.
			Response = fileCopy(((TElGoogleDriveDataStorageObject) Obj).getID(), ((TElGoogleDriveDataStorageObject) Obj).getETag(), CopyName, CopyDesc, Hidden, Restricted, Starred, Trashed, Viewed, Destinations, Pinned, SBStrUtils.EmptyString);
			try
			{
				// The copy's class follows the mimeType in the returned resource.
				result = createDataObject(Response);
				try
				{
					((TElGoogleDriveDataStorageObject) result).load(Response, false);
				}
				catch (Throwable e)
				{
					// A copy object that fails to load is freed and the error is rethrown.
					// Response is freed in the finally block.
					Object[] resultRef = new Object[1];
					resultRef[0] = result;
					SBUtils.freeAndNil(resultRef);
					result = (TElCustomDataStorageObject) resultRef[0];
					throw e;
				}
			}
			finally
			{
				Object[] responseRef = new Object[1];
				responseRef[0] = Response;
				SBUtils.freeAndNil(responseRef);
				Response = (TElJsonObject) responseRef[0];
			}

			dsFinishOperation(TSBDataStorageOperation.dsoCopy);
		}
		else
		{
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
		}

		// The caller owns the returned copy object.
		return result;
	}


	@Override
	protected void dsRawReadBlock(long Offset, long Size, final TElStream Stream, final long[] Read, final TElCustomDataStorageObject Obj, final TObject Params, final TSBDataStorageProgressFunc func)
	{
		TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		long StartPosition = 0;
		int Index = 0;
		String S = "";
		TElProxyStream Proxy = null;
		int Status = 0;
		StartPosition = 0;
		if ((Obj != null) && (Obj instanceof TElGoogleDriveDataStorageObject))
		{
			// Folders and Google documents have no downloadable content. A document has to be
			// exported instead.
			if ((Obj instanceof TElGoogleDriveFolder))
				throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_WRONG_OBJECT_TYPE, "Cannot read from a folder object");
			if (Obj instanceof TElGoogleDocument)
				throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_WRONG_OBJECT_TYPE, "Cannot read from a Google document object; use export instead");

			// The start position lets Read count only the bytes written by this call.
			StartPosition = SBStreams.streamPosition(Stream);

			Index = -1;
			// A Range header is sent only for a partial read. With both values at or below zero,
			// the whole file is fetched.
			if ((Size > 0) || (Offset > 0))
			{
				// A negative Offset is clamped to 0. Offset -5 with Size 10 gives "Range:
				// bytes=0-9".
				if (Offset < 0)
					Offset = 0;
				// A Size at or below zero with a positive Offset reads to the end. For example, a
				// 1000-byte file read from offset 400 gives Size 600.
				if (Size <= 0)
				{
					// A cast to TElGoogleDriveFile is used for the size, since folders and
					// documents were refused above.
					Size = ((TElGoogleDriveFile) Obj).getFileSize() - Offset;
					if (Size < 0)
						throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
				}

				String[] SRef1 = new String[1];
				system.fpc_initialize_array_unicodestring(SRef1, 0);
				String[] S1 = SRef1;
				S1[0] = S;
				String[] partsRef2 = new String[3];
				system.fpc_initialize_array_unicodestring(partsRef2, 0);
				String[] parts1 = partsRef2;
				// The range end is inclusive: Offset 100 and Size 50 give "Range: bytes=100-149".
				parts1[0] = "Range: bytes=";
				parts1[1] = SBStrUtils.intToStr(Offset);
				parts1[2] = "-";
				system.fpc_unicodestr_concat_multi(S1, parts1);
				S = S1[0];
				// When Size is 0, the range stays open-ended. A 1000-byte file read from offset
				// 1000 sends "Range: bytes=1000-".
				if (Size > 0)
				{
					String[] SRef3 = new String[1];
					system.fpc_initialize_array_unicodestring(SRef3, 0);
					String[] S2 = SRef3;
					S2[0] = S;
					system.fpc_unicodestr_concat(S2, S, SBStrUtils.intToStr((Offset + Size) - 1));
					S = S2[0];
				}

				// The header index is kept so that exactly this header is removed in the finally
				// block.
				Index = FHttpClient.getRequestParameters().getCustomHeaders().add(S);
			}
			else
				Size = ((TElGoogleDriveFile) Obj).getFileSize();

			// checkTransport runs before the output stream is swapped, so FHttpOutput exists and
			// can be restored afterwards.
			checkTransport();
			dsStartOperation(TSBDataStorageOperation.dsoRead);
			// The proxy forwards downloaded bytes to Stream and drives read progress.
			Proxy = createProxyStream(Stream, Size, false, ProgressFunc);

			FHttpClient.setOutputStream(Proxy);
			try
			{
				// The download URL comes from the loaded file object.
				Status = FHttpClient.get(((TElGoogleDriveFile) Obj).getDownloadURL());
			}
			finally
			{
				// The body went to the caller's stream. FHttpOutput is restored so later JSON
				// replies are captured again.
				FHttpClient.setOutputStream(FHttpOutput);
				Object[] proxyRef = new Object[1];
				proxyRef[0] = Proxy;
				SBUtils.freeAndNil(proxyRef);
				Proxy = (TElProxyStream) proxyRef[0];
				// Only the Range header added above is removed.
				if (Index >= 0)
					FHttpClient.getRequestParameters().getCustomHeaders().removeAt(Index);
			}

			switch (Status)
			{
				case 200:
				case 206:
					// Both 200 and 206 count as success. Read is the growth of Stream's position,
					// not the requested Size.
					Read[0] = SBStreams.streamPosition(Stream) - StartPosition;
					break;

				default:
					// Any status other than 200 or 206 is raised with the status code and reason
					// phrase.
					throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, Status, "HTTP request to Google Drive server failed\r\nStatus: %d; message: %s", Status, FHttpClient.getServerReasonPhrase());

			}

			// This is skipped when the read raises.
			dsFinishOperation(TSBDataStorageOperation.dsoRead);
		}
		else
		{
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
		}

	}


	@Override
	protected void dsRawReadObject(final TElStream Stream, final TElCustomDataStorageObject Obj, final TObject Params, final TSBDataStorageProgressFunc func)
	{
		TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		long Read = 0;
		Read = 0;

		long[] ReadRef1 = new long[1];
		ReadRef1[0] = Read;
		// Passing -1 for both offset and size selects the whole-file branch of dsRawReadBlock.
		dsRawReadBlock(-1, -1, Stream, ReadRef1, Obj, Params, ProgressFunc);
		Read = ReadRef1[0];
	}


	@Override
	protected void dsRawWriteBlock(final TElStream Stream, final long Count, final long Offset, final byte[] Metadata, final boolean OverwriteMetadata, final long[] Written, final TElCustomDataStorageObject Obj, final TObject Params, final TSBDataStorageProgressFunc func)
	{
		TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		// Block writes are unsupported here, so uploads go through dsRawWriteObject only.
		throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_UNSUPPORTED_OPERATION, "Unsupported operation");
	}


	@Override
	protected void dsRawWriteObject(final TElStream Stream, long Count, final byte[] Metadata, TElCustomDataStorageObject Obj, final TObject Params, final TSBDataStorageProgressFunc func)
	{
		TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		String UploadUrl = "";
		String S = "";
		TElJsonObject Response = null;
		TElProxyStream Proxy = null;
		TElProxyStream Chunk = null;
		long Total = 0;
		long Uploaded = 0;
		long Current = 0;
		long ToUpload = 0;
		int Status = 0;
		int I = 0;
		TElGoogleDriveCreateParams CP = null;
		// Any non-empty Metadata is rejected here.
		if ((Metadata != null ? Metadata.length : 0) == 0)
		{
			// CP stays null unless a new file is created.
			CP = null;
			Uploaded = 0;
			if (Obj != null)
			{
				if (!((Obj instanceof TElGoogleDriveDataStorageObject)))
					throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
				if ((Obj instanceof TElGoogleDriveFolder))
					throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_WRONG_OBJECT_TYPE, "Cannot write to a folder object");
				if (Obj instanceof TElGoogleDocument)
					throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_UNSUPPORTED_OPERATION, "Unsupported operation");

				// A file that still has a resumable session URL continues that session from the
				// offset the server reports. Otherwise a new update session is opened for the
				// existing file.
				if (!(SBStrUtils.stringIsEmpty(((TElGoogleDriveFile) Obj).getResumableUploadUrl())))
				{
					Uploaded = fileResume(((TElGoogleDriveFile) Obj).getResumableUploadUrl());
					// The upload continues on the session URL already stored in the file object.
					UploadUrl = ((TElGoogleDriveFile) Obj).getResumableUploadUrl();
				}
				else
					UploadUrl = fileUpdate(((TElGoogleDriveDataStorageObject) Obj).getID(), SBStrUtils.EmptyString, true, false, FUpdateViewedDateOnWrite);
			}
			else
			{
				// With no object, a new file is created, which needs TElGoogleDriveCreateParams.
				// The insert opens a resumable session, and the object is built locally from the
				// params.
				if ((Params == null) || !((Params instanceof TElGoogleDriveCreateParams)))
					throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
				CP = ((TElGoogleDriveCreateParams) Params);
				UploadUrl = fileInsert(CP.getName(), CP.getDescription(), CP.getMimeType(), CP.getHidden(), CP.getRestricted(), CP.getStarred(), CP.getTrashed(), CP.getViewed(), CP.getParents());
				// The new object is filled from the params. Its ID comes later from the server
				// reply that is loaded into it.
				Obj = new TElGoogleDriveFile(this);
				((TElGoogleDriveFile) Obj).FName = CP.getName();
				((TElGoogleDriveFile) Obj).FDescription = CP.getDescription();
				((TElGoogleDriveFile) Obj).FMimeType = CP.getMimeType();
				((TElGoogleDriveFile) Obj).FHidden = CP.getHidden();
				((TElGoogleDriveFile) Obj).FRestricted = CP.getRestricted();
				((TElGoogleDriveFile) Obj).FStarred = CP.getStarred();
				((TElGoogleDriveFile) Obj).FTrashed = CP.getTrashed();
				((TElGoogleDriveFile) Obj).FViewed = CP.getViewed();
				((TElGoogleDriveFile) Obj).FParents = SBUtils.cloneArray(CP.getParents());
				((TElGoogleDriveFile) Obj).FResumableUploadUrl = UploadUrl;
				// The new object is handed back through the params, which is where createObject
				// picks it up.
				CP.FObj = ((TElGoogleDriveFile) Obj);
			}

			// A null Stream uploads nothing, so a new file is left holding only its session URL.
			if (Stream != null)
			{
				Current = SBStreams.streamPosition(Stream);
				// When resuming, the source is moved to the first byte the server lacks. Count is
				// shifted by the opposite of the position's shift.
				if ((Uploaded != 0) && (Uploaded != Current))
				{
					// Example: position 0, 1000 bytes stored and Count 5000 give Count 4000 and a
					// new position of 1000. A Count of 0 stays 0 and means the rest of the stream.
					if (Count != 0)
						Count -= Uploaded - Current;
					SBStreams.setStreamPosition(Stream, Uploaded);
					Current = SBStreams.streamPosition(Stream);
				}

				// Total is what remains from the current position, capped by a positive Count.
				// With Count 0, the rest of the stream is sent.
				Total = SBStreams.streamSize(Stream) - Current;
				if ((Count > 0) && (Count < Total))
					Total = Count;
				// With nothing to send, no request is made. A newly created file then holds only
				// its upload session URL, which dsReleaseObject later completes.
				if (Total > 0)
				{
					dsStartOperation(TSBDataStorageOperation.dsoWrite);
					Proxy = createProxyStream(Stream, Total, true, ProgressFunc);
					try
					{
						// Uploads whose end offset stays below FChunkedUploadThreshold go out in
						// one PUT. A resumed upload counts the bytes already stored, so 100 stored
						// plus 200 remaining is compared as 300.
						if ((Uploaded + Total) < FChunkedUploadThreshold)
						{
							// The capture is cleared so that the final reply below is the only
							// content.
							SBStreams.streamClear(FHttpOutput);
							if (Uploaded != 0)
							{
								// When resuming, Content-Range covers only the remaining bytes,
								// while the full size is the whole source stream. For example,
								// 1000 of 5000 bytes stored gives start 1000, end 4999 and size
								// 5000.
								FHttpClient.getRequestParameters().setContentRangeStart(Uploaded);
								FHttpClient.getRequestParameters().setContentRangeEnd((Uploaded + Total) - 1);
								FHttpClient.getRequestParameters().setContentRangeFullSize(SBStreams.streamSize(Stream));
							}
							else
							{
								// Zero start, end and size clear any range left by an earlier
								// request, so a fresh upload sends no Content-Range.
								FHttpClient.getRequestParameters().setContentRangeStart(0);
								FHttpClient.getRequestParameters().setContentRangeEnd(0);
								FHttpClient.getRequestParameters().setContentRangeFullSize(0);
							}

							// The content type of every upload request is the object's MIME type.
							FHttpClient.getRequestParameters().setContentType(((TElGoogleDriveDataStorageObject) Obj).getMimeType());
							// Custom headers are cleared so that none left by earlier requests go
							// out with the upload.
							FHttpClient.getRequestParameters().getCustomHeaders().clear();
							// Only 200 completes a single-request upload. Any other status is
							// raised with the status code and reason phrase.
							if (FHttpClient.put(UploadUrl, Proxy, false) != 200)
								throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, FHttpClient.getServerStatusCode(), "HTTP request to Google Drive server failed\r\nStatus: %d; message: %s", FHttpClient.getServerStatusCode(), FHttpClient.getServerReasonPhrase());
						}
						else
						{
							// Protected upload streams are refused before any chunk is sent. Only
							// the single-request path above accepts them.
							if ((Stream instanceof TElProtectedObjectUploadStream))
								throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_UNSUPPORTED_OPERATION, "Cannot write protected objects in chunked mode.");

							// chunks are sent until the server answers 200; 308 reports how much it has stored
							do
							{
								// The capture is cleared for each chunk, so after a 200 it holds
								// only the final file resource.
								SBStreams.streamClear(FHttpOutput);
								// Each chunk is at most the configured chunk size. The last chunk
								// takes whatever remains of Total.
								if (getChunkedUploadChunkSize() <= Total)
									ToUpload = getChunkedUploadChunkSize();
								else
									ToUpload = Total;

								// The chunk is a window of ToUpload bytes starting at Current over
								// the progress proxy, so reads through it still report progress.
								Chunk = new TElProxyStream(Proxy, Current, ToUpload, true);
								// Example: Total 10000000 with 4194304-byte chunks gives two full
								// chunks, then a last one of 1611392 bytes, provided each 308
								// confirms the whole chunk.
								try
								{
									// A window shorter than requested means the source ran out
									// before Total bytes were read, which aborts the upload.
									if (SBStreams.streamSize(Chunk) != ToUpload)
										throw new EElGoogleDriveDataStorageError(129025, "Invalid operation parameter(s)");

									// Ranges are inclusive: a chunk of 4194304 bytes starting at
									// 4194304 ends at 8388607.
									FHttpClient.getRequestParameters().setContentRangeStart(Current);
									FHttpClient.getRequestParameters().setContentRangeEnd((Current + ToUpload) - 1);
									// The full size is the size of the whole source stream, not
									// the remaining Total, so every chunk announces the same final
									// length.
									FHttpClient.getRequestParameters().setContentRangeFullSize(SBStreams.streamSize(Stream));
									FHttpClient.getRequestParameters().setContentType(((TElGoogleDriveDataStorageObject) Obj).getMimeType());
									// Custom headers are cleared so that none are sent with the
									// chunk.
									FHttpClient.getRequestParameters().getCustomHeaders().clear();
									// The PUT reads the chunk through the progress proxy, so
									// upload progress advances chunk by chunk.
									Status = FHttpClient.put(UploadUrl, Chunk, false);
									// A 200 ends the loop with the file complete. A 308 means more
									// is expected, and its Range header tells how much was kept.
									// Any other status is raised from the response body.
									if (Status != 200)
									{
										if (Status != 308)
										{
											// A failing status with no body cannot be described,
											// so a generic upload error is raised.
											if (SBStreams.streamSize(FHttpOutput) == 0)
												throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_UPLOAD_NOT_COMPLETED, "Failed to complete the resumable upload\r\nStatus: %d; message: %s");
											Response = parseServerResponse();
											raiseServerError(Status, Response);
											continue;
										}
									}
									else
									{
										break;
									}

									// A 308 without a Range header is treated as a failure,
									// because the next offset cannot be known.
									S = TElHTTPUtils.getHeaderByName(FHttpClient.getResponseHeaders(), "Range");
									if (SBStrUtils.stringIsEmpty(S))
										throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_RESUME_UPLOAD_FAILED, SBDataStorage.SB_CLOUD_ERROR_RESUME_INVALID_RANGE, "Cannot resume file upload\r\nReason:\r\nno Range header field in server response");
									// The stored range ends after the last '-', or after the last
									// space if there is no '-'. For example, "bytes=0-4194303"
									// yields 4194303.
									I = SBStrUtils.stringLastIndexOf(S, (char) 45);
									if (I < 1)
										I = SBStrUtils.stringLastIndexOf(S, (char) 32);
									if (I < 1)
										throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_RESUME_UPLOAD_FAILED, SBDataStorage.SB_CLOUD_ERROR_RESUME_INVALID_RANGE, "invalid Range field format \"%s\"");
									// Only the text after the separator is parsed as the last
									// stored byte.
									S = SBStrUtils.stringSubstring(S, I + 1);
									long[] uploadedRef4 = new long[1];
									boolean tryStrToInt64 = SBStrUtils.tryStrToInt64(S, uploadedRef4);
									Uploaded = uploadedRef4[0];
									if (!(tryStrToInt64))
										throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_RESUME_UPLOAD_FAILED, SBDataStorage.SB_CLOUD_ERROR_RESUME_INVALID_RANGE, "invalid integer in Range field \"%s\"");
									// The range end is inclusive, so adding one gives the next
									// offset to send: 4194303 becomes 4194304.
									Uploaded += 1;
									// If the server kept fewer bytes than were sent, only those
									// count. Sending 4194304 bytes from 0 with a range end of
									// 2097151 sets ToUpload to 2097152, and the rest is sent again
									// in the next round.
									if ((Current + ToUpload) != Uploaded)
										ToUpload = Uploaded - Current;
									// The next chunk starts where the server's stored range ends.
									Current = Uploaded;
									// Total shrinks only by bytes the server confirmed, so the
									// loop keeps going until a 200 arrives.
									Total -= ToUpload;
								}
								finally
								{
									// Each chunk window is freed before the next one is built.
									Object[] chunkRef = new Object[1];
									chunkRef[0] = Chunk;
									SBUtils.freeAndNil(chunkRef);
									Chunk = (TElProxyStream) chunkRef[0];
								}


							}
							while (true);

						}

					}
					finally
					{
						// The proxy is freed and the range and content type are reset even when
						// the upload fails.
						Object[] proxyRef = new Object[1];
						proxyRef[0] = Proxy;
						SBUtils.freeAndNil(proxyRef);
						Proxy = (TElProxyStream) proxyRef[0];

						String[] uploadUrlRef5 = new String[1];
						system.fpc_initialize_array_unicodestring(uploadUrlRef5, 0);
						String[] uploadUrl1 = uploadUrlRef5;
						uploadUrl1[0] = UploadUrl;
						SBUtils.releaseString(uploadUrl1);
						UploadUrl = uploadUrl1[0];
						FHttpClient.getRequestParameters().setContentRangeStart(0);
						FHttpClient.getRequestParameters().setContentRangeEnd(0);
						FHttpClient.getRequestParameters().setContentRangeFullSize(0);
						FHttpClient.getRequestParameters().setContentType(SBStrUtils.EmptyString);
					}


					// Both upload paths leave the final file resource in FHttpOutput. It is loaded
					// into Obj so the object gets its ID and server-side fields.
					if (SBStreams.streamSize(FHttpOutput) == 0)
						throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response received");
					// The reply is parsed after all request settings have been reset.
					Response = parseServerResponse();
					try
					{
						((TElGoogleDriveFile) Obj).load(Response, false);
					}
					finally
					{
						Object[] responseRef = new Object[1];
						responseRef[0] = Response;
						SBUtils.freeAndNil(responseRef);
						Response = (TElJsonObject) responseRef[0];
					}

					// This is reached only after the reply has been loaded into Obj.
					dsFinishOperation(TSBDataStorageOperation.dsoWrite);
				}

			}

		}
		else
		{
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
		}

	}


	@Override
	protected void dsReleaseObject(final TElCustomDataStorageObject[] Obj, final TObject Params)
	{
		int Status = 0;
		TElJsonObject Response = null;
		// A null Obj[0] fails the instanceof test and raises.
		if (!(Obj[0] instanceof TElGoogleDriveDataStorageObject))
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");

		// a newly created file still has an open upload session that must be finished
		if ((Obj[0] instanceof TElGoogleDriveFile) && SBStrUtils.stringIsEmpty(((TElGoogleDriveFile) Obj[0]).getID()) && !(SBStrUtils.stringIsEmpty(((TElGoogleDriveFile) Obj[0]).getResumableUploadUrl())))
		{
			// The capture buffer is reattached, since an earlier transfer may have left another
			// output stream set.
			FHttpClient.setOutputStream(FHttpOutput);
			SBStreams.streamClear(FHttpOutput);
			FHttpClient.getRequestParameters().getCustomHeaders().clear();
			FHttpClient.getRequestParameters().setContentType(SBStrUtils.EmptyString);
			// Ranges and custom headers are reset so the finishing PUT carries nothing from an
			// earlier upload.
			FHttpClient.getRequestParameters().setContentRangeStart(0);
			FHttpClient.getRequestParameters().setContentRangeEnd(0);
			FHttpClient.getRequestParameters().setContentRangeFullSize(0);
			// An empty PUT to the session URL finishes the session. The reply carries the created
			// file, which gives the object its ID.
			Status = FHttpClient.put(((TElGoogleDriveFile) Obj[0]).getResumableUploadUrl(), SBUtils.emptyArray());
			// A reply without a body is raised together with the status code and reason phrase.
			if (SBStreams.streamSize(FHttpOutput) == 0)
				throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_UPLOAD_NOT_COMPLETED, FHttpClient.getServerStatusCode(), "Failed to complete the resumable upload\r\nStatus: %d; message: %s", FHttpClient.getServerStatusCode(), FHttpClient.getServerReasonPhrase());
			Response = parseServerResponse();
			// The body is parsed before the status is checked, so raiseServerError gets the error
			// JSON.
			if (Status != 200)
				raiseServerError(Status, Response);
			try
			{
				((TElGoogleDriveFile) Obj[0]).load(Response, false);
			}
			finally
			{
				Object[] responseRef = new Object[1];
				responseRef[0] = Response;
				SBUtils.freeAndNil(responseRef);
				Response = (TElJsonObject) responseRef[0];
			}

		}

		// The object is always freed, including when no upload was pending.
		Object[] objRef = new Object[1];
		// The object passes through freeAndNil, and whatever that leaves in the array is copied
		// back into Obj[0].
		objRef[0] = Obj[0];
		SBUtils.freeAndNil(objRef);
		Obj[0] = (TElCustomDataStorageObject) objRef[0];
	}


	@Override
	protected void dsSetSecMetadata(final byte[] Metadata, final TElCustomDataStorageObject Obj, final TObject Params)
	{
		// Always throws.
		throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OPERATION, "This operation must not be executed");
	}


	public TElGoogleDriveDataStorage()
	{
		// The base constructor runs first, and then every field of this class is set explicitly.
		super();
		FAccessToken = SBStrUtils.EmptyString;
		FAccessTokenExpiresAt = SBUtils.emptyDateTime();
		// The default threshold 157286400 is 150 × 1048576 bytes. The default chunk size 4194304
		// is 16 × 262144, which meets the chunk-size rule.
		FChunkedUploadThreshold = 157286400;
		// The chunk size is at or below the threshold, so the threshold setter accepts later
		// values that respect both rules.
		FChunkedUploadChunkSize = 4194304;
		FClientID = SBStrUtils.EmptyString;
		FClientSecret = SBStrUtils.EmptyString;
		// FEmbeddedMetadataMode and FOverwrite are inherited fields that this class sets to true.
		FEmbeddedMetadataMode = true;
		FHttpClient = null;
		FHttpOutput = null;
		FOAuth = null;
		FOverwrite = true;
		FReadOnly = false;
		FRedirectURL = SBStrUtils.EmptyString;
		FRefreshToken = SBStrUtils.EmptyString;
		FRoot = TSBGoogleDriveRoot.gdrDrive;
		FUpdateViewedDateOnAcquire = false;
		// Viewed dates are updated on write and not on acquire by default.
		FUpdateViewedDateOnWrite = true;
		// ETags and real PATCH requests are both on by default.
		FUseETags = true;
		FUsePatchMethod = true;
	}


	@Override
	public void Destroy()
	{
		// setHttpClient(null) detaches and frees the capture buffer before the client reference is
		// dropped.
		setHttpClient(null);
		// setHttpClient frees the buffer only when a client is set, so this second release covers
		// a storage that never had a client.
		Object[] outputRef = new Object[1];
		outputRef[0] = FHttpOutput;
		SBUtils.freeAndNil(outputRef);
		FHttpOutput = (TElMemoryStream) outputRef[0];
		// A pending authorization client is freed as well.
		Object[] oauthRef = new Object[1];
		oauthRef[0] = FOAuth;
		SBUtils.freeAndNil(oauthRef);
		FOAuth = (TElOAuth2Client) oauthRef[0];

		String[] accessTokenRef1 = new String[1];
		system.fpc_initialize_array_unicodestring(accessTokenRef1, 0);
		String[] accessToken1 = accessTokenRef1;
		accessToken1[0] = FAccessToken;
		// The credential strings pass through releaseString before the base destructor runs.
		SBUtils.releaseString(accessToken1);
		FAccessToken = accessToken1[0];

		String[] clientIDRef2 = new String[1];
		system.fpc_initialize_array_unicodestring(clientIDRef2, 0);
		String[] clientID1 = clientIDRef2;
		clientID1[0] = FClientID;
		SBUtils.releaseString(clientID1);
		FClientID = clientID1[0];

		String[] clientSecretRef3 = new String[1];
		system.fpc_initialize_array_unicodestring(clientSecretRef3, 0);
		String[] clientSecret1 = clientSecretRef3;
		clientSecret1[0] = FClientSecret;
		SBUtils.releaseString(clientSecret1);
		FClientSecret = clientSecret1[0];

		String[] refreshTokenRef4 = new String[1];
		system.fpc_initialize_array_unicodestring(refreshTokenRef4, 0);
		String[] refreshToken1 = refreshTokenRef4;
		refreshToken1[0] = FRefreshToken;
		SBUtils.releaseString(refreshToken1);
		FRefreshToken = refreshToken1[0];

		// The base destructor runs last, after every field owned by this class has been released.
		super.Destroy();
	}



}

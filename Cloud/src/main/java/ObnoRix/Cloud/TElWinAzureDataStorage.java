/*
 * Maps the generic data-storage primitives (read, block read, write, block write, security
 * metadata, acquire, delete, copy, list) onto HTTP requests to the Azure Blob service, and adds
 * public container, listing, object and ACL calls that funnel into those primitives. Requests run
 * in one order: prepareHTTPRequest resets the shared HTTP client and the response buffer,
 * composeURL builds the address, sendRequest sends and rewinds the output, and the status code is
 * checked, with raiseServerError turning a failure into an exception. Responses not streamed to a
 * caller land in FOutputStream, which the next prepareHTTPRequest empties, so any parsing must
 * happen before another request. The FProxy fields hold the progress state of the latest proxy
 * stream made.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBLong;
import ObnoRix.Base.TSBSeekOrigin;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPCommon.TSBHTTPHeadersEvent;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * A data storage over the Windows Azure Blob service (REST API version 2015-04-05). Requests go to
 * https://&lt;account&gt;.blob.core.windows.net/&lt;container&gt;/&lt;blob&gt; through the HTTP
 * client given to it, signed with the account key (Shared Key) or carrying a shared access
 * signature. Whole objects are block blobs (sent in blocks above 64 MB); an object created with an
 * initial size is a page blob, which takes block writes on 512-byte pages. The security metadata of
 * protected objects is kept in a metadata entry of the blob.
 */
public class TElWinAzureDataStorage extends TElCustomDataStorage
{
	/**
	 * Sent as x-ms-version on every request and signed into every shared access signature, so
	 * changing it changes what the service expects of both kinds of signature.
	 */
	protected static final String AZURE_VERSION = "2015-04-05";
	/**
	 * 64 * 1024 * 1024 = 67108864 bytes. A write whose size is known and at most this goes out as
	 * one Put Blob; a larger size, or an unknown size (-1), goes through putBlocks.
	 */
	protected static final long MAX_SINGLE_PUT_SIZE = 64L * 1024 * 1024;
	/**
	 * 4 * 1024 * 1024 = 4194304 bytes: the block size of putBlocks and the chunk size of putPages,
	 * and the size of the buffer each of them allocates.
	 */
	protected static final int BLOCK_SIZE = 4 * 1024 * 1024;
	/**
	 * Page unit of page blobs: initial sizes, page offsets, page counts and new allocated sizes
	 * must be multiples of it; 1536 passes, 1000 fails.
	 */
	protected static final int PAGE_SIZE = 512;
	/**
	 * Number of one-second polls dsRawCopyObject makes on a pending copy before it gives up, so
	 * about ten minutes in all.
	 */
	protected static final int COPY_TIMEOUT = 600;

	/**
	 * Supplied by the caller through setHTTPClient; prepareHTTPRequest throws while it is null.
	 * One client serves every request, and its request parameters, headers and output stream are
	 * reset for each.
	 */
	protected TElHTTPSClient FHTTPClient;
	/**
	 * Goes into the host name, the Shared Key Authorization header and every canonicalized
	 * resource; while it is empty, prepareHTTPRequest refuses to prepare any request.
	 */
	protected String FAccountName;
	/**
	 * Kept in base64; sign decodes it on every call to get the HMAC key bytes.
	 */
	protected String FAccessKey;
	protected boolean FUseSSL;
	/**
	 * Name of the metadata entry that carries the security metadata as base64. It is compared
	 * without case; a user entry with this name is dropped on write and read back as the security
	 * metadata.
	 */
	protected String FSecMetadataID;
	/**
	 * Owned by the storage and freed in Destroy. It receives every response not sent to a caller
	 * stream, and raiseServerError, processObjectList and getContainerACL parse it.
	 */
	protected TElMemoryStream FOutputStream;
	/**
	 * Invoked by prepareHTTPRequest when a handler is assigned; setOnBeforeRequestSigning copies
	 * into this holder rather than replacing it.
	 */
	protected TSBWinAzureBeforeRequestSigningEvent FOnBeforeRequestSigning;
	/**
	 * Copy of the progress handler of the current transfer, called by handleProxyReadWrite on each
	 * chunk that passes the proxy.
	 */
	protected TSBDataStorageProgressFunc FProxyCurrProgressFunc;
	/**
	 * Read or write, as chosen by the mode given to createProxyStream; passed on to each progress
	 * report.
	 */
	protected TSBDataStorageOperation FProxyOperation;
	/**
	 * Expected byte total of the current transfer; -1 means unknown until a download learns it
	 * from the content length.
	 */
	protected long FProxyTotal;
	/**
	 * Bytes counted through the proxy so far; reset to 0 by createProxyStream.
	 */
	protected long FProxyProcessed;

	public TElWinAzureDataStorage()
	{
		// Only the HTTP client stays unset; account name and key must be set before the first
		// request.
		super();
		FHTTPClient = null;
		FAccountName = "";
		FAccessKey = "";
		FUseSSL = true;
		// Default name of the security metadata entry, used unchanged in header names and in
		// listing metadata.
		FSecMetadataID = "dssecmetadata";
		// Created here and freed in Destroy, so it lives as long as the storage.
		FOutputStream = new TElMemoryStream();
		FOnBeforeRequestSigning = new TSBWinAzureBeforeRequestSigningEvent();
		FProxyCurrProgressFunc = new TSBDataStorageProgressFunc();
		// Initial value only; createProxyStream sets the real operation before any progress is
		// reported.
		FProxyOperation = TSBDataStorageOperation.dsoRead;
	}

	@Override
	public void Destroy()
	{
		// freeAndNil takes an array holder so it can clear the slot; reading the slot back leaves
		// the field null after the buffer is freed.
		Object[] Holder = new Object[] { FOutputStream };
		SBUtils.freeAndNil(Holder);
		FOutputStream = (TElMemoryStream)Holder[0];
		super.Destroy();
	}

	// ---- requests

	/**
	 * Sets up the HTTP client for one request: the date and version headers, the caller's headers,
	 * and the Shared Key signing of the final header list (none when the request carries a shared
	 * access signature). Responses go to OutputStream, or to the storage's own buffer.
	 */
	protected final void prepareHTTPRequest(String SharedAccessSignature, TElStringList Headers, TElStream OutputStream)
	{
		// The licence is checked before anything touches the network, and a licence without the
		// cloud type stops every request here.
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltCloud))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		// Both checks come before the client is touched, so a missing client or account fails with
		// a specific error instead of a failed request.
		if (FHTTPClient == null)
			throw new EElWinAzureDataStorageError(129039, SBWinAzureDataStorage.SHTTPClientNotFound);
		if (SBStrUtils.stringIsEmpty(FAccountName))
			throw new EElWinAzureDataStorageError(129030, SBWinAzureDataStorage.SEmptyAccountName);
		// The request parameters are reused across requests, so content type and authorization are
		// blanked here; callers that need a content type (the single Put Blob, setContainerACL)
		// set it after this call.
		TElHTTPCustomRequestParams Pars = FHTTPClient.getRequestParameters();
		FHTTPClient.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
		Pars.setContentType("");
		Pars.setAuthorization("");
		// Cleared so no header of the previous request carries over; each request gets only the
		// headers added below.
		Pars.getCustomHeaders().clear();
		// The current UTC time in HTTP date format. As an x-ms- header it takes part in the Shared
		// Key string-to-sign through the sorted x-ms- section.
		Pars.getCustomHeaders().add("x-ms-date: " + TElHTTPUtils.dateTimeToHTTPTime(SBUtils.utcNow()));
		Pars.getCustomHeaders().add("x-ms-version: " + AZURE_VERSION);
		// Caller headers are copied as given, one "Name: value" line each; a null list adds
		// nothing.
		if (Headers != null)
			for (int I = 0; I < Headers.getCount(); I++)
				Pars.getCustomHeaders().add(Headers.getString(I));
		// Runs after all headers are in place and before the client prepares the final header
		// list, so headers the handler adds are covered by the Shared Key signature.
		if (FOnBeforeRequestSigning.method.code != null)
			FOnBeforeRequestSigning.invoke(this, FHTTPClient);
		// With an empty signature the Shared Key hook signs the request. Otherwise an empty event
		// replaces the hook an earlier request may have left, so no Authorization header goes out
		// next to the shared access signature.
		if (SBStrUtils.stringIsEmpty(SharedAccessSignature))
			FHTTPClient.setOnPreparedHeaders(new TSBHTTPHeadersEvent(this, "handleHTTPClientPreparedHeaders", new Class[] { TObject.class, TElStringList.class }));
		else
			FHTTPClient.setOnPreparedHeaders(new TSBHTTPHeadersEvent());
		// The buffer is emptied even when a caller stream gets the body, so raiseServerError never
		// reads an error document left over from an earlier request.
		FOutputStream.setLength(0);
		// A null OutputStream sends the body to the storage's own buffer, which list, ACL and
		// error parsing rely on.
		FHTTPClient.setOutputStream(OutputStream != null ? OutputStream : FOutputStream);
	}

	protected final void finalizeHTTPRequest()
	{
		// Rewinds whichever stream got the response body, so parsers and callers read from offset
		// 0.
		if (FHTTPClient.getOutputStream() != null)
			FHTTPClient.getOutputStream().setPosition(0);
	}

	/**
	 * Sends the request and returns the status code; PUT and POST send Body (nothing when null).
	 */
	protected final int sendRequest(String Method, String URL, TElStream Body)
	{
		// The try/finally rewinds the output stream even when the client throws.
		try
		{
			if (Method.equals("GET"))
				return FHTTPClient.get(URL);
			if (Method.equals("HEAD"))
				return FHTTPClient.head(URL);
			if (Method.equals("DELETE"))
				return FHTTPClient.delete(URL);
			// A PUT or POST without a body sends an empty string, as for container creation or Set
			// Blob Metadata.
			if (Body == null)
				return Method.equals("PUT") ? FHTTPClient.put(URL, "") : FHTTPClient.post(URL, "");
			// Any method other than GET, HEAD, DELETE and PUT goes out as POST.
			return Method.equals("PUT") ? FHTTPClient.put(URL, Body, false) : FHTTPClient.post(URL, Body, false);
		}
		finally
		{
			// The rewind happens after the status is known; callers then either parse the body or
			// call raiseServerError.
			finalizeHTTPRequest();
		}
	}

	/**
	 * The URL of a container (Name empty) or a blob, with the query and the shared access
	 * signature appended.
	 */
	protected final String composeURL(String ContainerName, String Name, String Query, String SharedAccessSignature)
	{
		String Result = (FUseSSL ? "https://" : "http://") + FAccountName + ".blob.core.windows.net/" + ContainerName;
		if (!SBStrUtils.stringIsEmpty(Name))
			Result = Result + "/" + encodeBlobName(Name);
		// A null Query or signature counts as empty, so callers may pass either.
		String Q = (Query == null) ? "" : Query;
		String Sig = (SharedAccessSignature == null) ? "" : SharedAccessSignature;
		// A signature copied with its leading '?' works as well. Query "comp=block" with signature
		// "?sv=x&sig=y" gives "...?comp=block&sv=x&sig=y".
		if (Sig.startsWith("?"))
			Sig = Sig.substring(1);
		if (Sig.length() > 0)
			Q = (Q.length() == 0) ? Sig : Q + "&" + Sig;
		if (Q.length() > 0)
			Result = Result + "?" + Q;
		return Result;
	}

	/**
	 * Percent-encodes a blob name (UTF-8), keeping the '/' that separate its segments.
	 */
	protected static String encodeBlobName(String Name)
	{
		// The false flag is passed straight to urlEncode; composeURL relies on this call for every
		// blob name in a URL.
		return SBEncoding.urlEncode(Name, "utf-8", false);
	}

	/**
	 * Percent-encodes a query parameter value, '/' included.
	 */
	protected static String encodeQueryValue(String Value)
	{
		// Needed where a value such as a base64 block ID or signature can hold '/', which the
		// blob-name encoding keeps: "ab/c" ends up with "%2F" in place of the slash.
		return SBEncoding.urlEncode(Value, "utf-8", false).replace("/", "%2F");
	}

	/**
	 * Container names have 3 to 63 lowercase letters, digits and single dashes, starting with a
	 * letter or digit ("$root" names the root container).
	 */
	protected static void validateContainerName(String Name)
	{
		// The root container name would fail the character test on its '$', so it is accepted
		// before any check.
		if ("$root".equals(Name))
			return;
		// A null name counts as length 0 and fails; the && chain stops before charAt is reached.
		int Len = (Name == null) ? 0 : Name.length();
		// "my-container" passes; "ab" is too short, "-abc" and "abc-" have an edge dash, and
		// "a--b" has a double dash.
		boolean Valid = (Len >= 3) && (Len <= 63) && (Name.charAt(0) != '-') && (Name.charAt(Len - 1) != '-') && !Name.contains("--");
		for (int I = 0; Valid && (I < Len); I++)
		{
			char C = Name.charAt(I);
			// Any character outside a-z, 0-9 and '-' fails the name, so "Docs" is rejected for its
			// capital letter.
			Valid = ((C >= 'a') && (C <= 'z')) || ((C >= '0') && (C <= '9')) || (C == '-');
		}
		if (!Valid)
			throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_NAME, SBWinAzureDataStorage.SInvalidContainerName);
	}

	protected static void validateBlobName(String Name)
	{
		// A null or empty name fails, as does any name over 1024 characters; no characters are
		// checked.
		int Len = (Name == null) ? 0 : Name.length();
		if ((Len < 1) || (Len > 1024))
			throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_NAME, SBWinAzureDataStorage.SInvalidBlobName);
	}

	/**
	 * Raises the error of a failed request: the service's error code and message from the response
	 * body with the request ID when the body has them, else the status line.
	 */
	protected final void raiseServerError(int Code)
	{
		// Both strings start empty, so without a parsable Error document the status-line error
		// below is raised.
		String ErrCode = "";
		String ErrMessage = "";
		TElStream Out = FHTTPClient.getOutputStream();
		// Only a body that went to the storage's own buffer is parsed; dsRawReadBlock switches the
		// client back to that buffer before calling here.
		if ((Out == FOutputStream) && (FOutputStream.getLength() > 0))
		{
			TElXMLDOMDocument Doc = new TElXMLDOMDocument();
			try
			{
				// Loads from the buffer's current position, which sendRequest has rewound to 0.
				Doc.loadFromStream(FOutputStream);
				TElXMLDOMElement Root = Doc.getDocumentElement();
				// Only a root named Error is read; any other document keeps the codes empty.
				if ((Root != null) && (SBUtils.compareStr(Root.getLocalName(), "Error") == 0))
				{
					ErrCode = SBWinAzureDataStorage.getNodeText(Root.findNode("Code"));
					ErrMessage = SBWinAzureDataStorage.getNodeText(Root.findNode("Message"));
				}
			}
			catch (RuntimeException E)
			{
				// a body that isn't an error document leaves the status line as the message
				ErrCode = "";
			}
			finally
			{
				// Freed on every path, including a parse failure.
				Doc.Free();
			}
		}
		// A service error code gives an operation-failed error with the code, message and
		// x-ms-request-id of the response.
		if (ErrCode.length() > 0)
			throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_OPERATION_FAILED, SBStrUtils.format(SBWinAzureDataStorage.SOperationFailed,
				new Object[] { Code, ErrCode + ": " + ErrMessage, responseHeader("x-ms-request-id"), "" }));
		// Fallback: the HTTP status code and the server's reason phrase.
		throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, SBStrUtils.format(SBWinAzureDataStorage.SHTTPRequestFailed,
			new Object[] { Code, FHTTPClient.getServerReasonPhrase() }));
	}

	/**
	 * Reads from the headers of the last response the client received, so it must be called before
	 * the next request replaces them.
	 */
	protected final String responseHeader(String Name)
	{
		return FHTTPClient.getHeaderByName(FHTTPClient.getResponseHeaders(), Name);
	}

	// ---- Shared Key and shared access signatures

	protected final void handleHTTPClientPreparedHeaders(TObject Sender, TElStringList Headers)
	{
		// Runs as the client's OnPreparedHeaders hook, so Headers is the final request with the
		// request line first. The Authorization line is appended only after the signature is
		// computed, so it never signs itself.
		Headers.add("Authorization: SharedKey " + FAccountName + ":" + calculateSignature(Headers));
	}

	/**
	 * The Shared Key signature of a request whose request line and headers are Headers: HMAC-SHA256
	 * with the account key over the verb, the standard headers, the x-ms- headers (lowercased,
	 * sorted) and the canonicalized resource (account, path, sorted query parameters).
	 */
	protected final String calculateSignature(TElStringList Headers)
	{
		// The request line has the form "VERB target HTTP/1.1"; the target is its second word, "/"
		// when there is none.
		String[] Line = Headers.getString(0).split(" ");
		String Target = (Line.length > 1) ? Line[1] : "/";
		int P = Target.indexOf("://");
		if (P >= 0)
		{
			int S = Target.indexOf('/', P + 3);
			Target = (S >= 0) ? Target.substring(S) : "/";
		}
		String Path = Target;
		String Query = "";
		// The path keeps the percent-encoding it was sent with; only the query part is decoded,
		// below.
		P = Target.indexOf('?');
		if (P >= 0)
		{
			Path = Target.substring(0, P);
			Query = Target.substring(P + 1);
		}
		// Fixed order of the standard headers in the string-to-sign; each takes one line, empty
		// when the request lacks it.
		String[] Standard = { "content-encoding", "content-language", "content-length", "content-md5", "content-type", "date",
			"if-modified-since", "if-match", "if-none-match", "if-unmodified-since", "range" };
		// Every slot starts empty, so a missing header still yields its empty line and keeps the
		// line count fixed.
		String[] Values = new String[Standard.length];
		java.util.Arrays.fill(Values, "");
		TreeMap<String, String> MsHeaders = new TreeMap<String, String>();
		// Starts at 1 to skip the request line. Lines without a colon, or with the colon first,
		// are skipped, and names are lowercased for matching.
		for (int I = 1; I < Headers.getCount(); I++)
		{
			String H = Headers.getString(I);
			P = H.indexOf(':');
			if (P <= 0)
				continue;
			String Name = H.substring(0, P).trim().toLowerCase();
			String Value = H.substring(P + 1).trim();
			// Repeated x-ms- headers are joined with commas in arrival order, and each run of
			// whitespace in their values becomes one space. A repeated standard header keeps its
			// last value.
			if (Name.startsWith("x-ms-"))
				MsHeaders.merge(Name, Value.replaceAll("\\s+", " "), (A, B) -> A + "," + B);
			else
				for (int J = 0; J < Standard.length; J++)
					if (Standard[J].equals(Name))
						Values[J] = Value;
		}
		// a zero length is signed as empty (versions 2015-02-21 and later)
		if (Values[2].equals("0"))
			Values[2] = "";
		// The verb comes first, then the eleven standard header lines.
		StringBuilder ToSign = new StringBuilder(Line[0]).append('\n');
		for (String V : Values)
			ToSign.append(V).append('\n');
		// The TreeMap yields the x-ms- headers sorted by lowercase name, giving lines such as
		// "x-ms-date:..." before "x-ms-version:...".
		for (Map.Entry<String, String> E : MsHeaders.entrySet())
			ToSign.append(E.getKey()).append(':').append(E.getValue()).append('\n');
		// The canonicalized resource starts with "/" + account + path, e.g. "/acct/docs/a.txt".
		ToSign.append('/').append(FAccountName).append(Path);
		TreeMap<String, ArrayList<String>> Pars = new TreeMap<String, ArrayList<String>>();
		// Query parameters are URL-decoded, names lowercased and values grouped by name. Empty
		// pieces from "&&" or a trailing "&" are skipped, and a name without '=' gets an empty
		// value.
		for (String Par : Query.split("&"))
		{
			if (Par.length() == 0)
				continue;
			P = Par.indexOf('=');
			String Name = SBEncoding.urlDecode(P >= 0 ? Par.substring(0, P) : Par, false).toLowerCase();
			String Value = (P >= 0) ? SBEncoding.urlDecode(Par.substring(P + 1), false) : "";
			Pars.computeIfAbsent(Name, K -> new ArrayList<String>()).add(Value);
		}
		// Each parameter adds a line "name:v1,v2" with sorted values, names in sorted order:
		// "comp=block&blockid=QQ%3D%3D" adds "\nblockid:QQ==\ncomp:block".
		for (Map.Entry<String, ArrayList<String>> E : Pars.entrySet())
		{
			Collections.sort(E.getValue());
			ToSign.append('\n').append(E.getKey()).append(':').append(String.join(",", E.getValue()));
		}
		return sign(ToSign.toString());
	}

	/**
	 * Base64 of HMAC-SHA256 over the UTF-8 text, keyed with the (base64) account key.
	 */
	protected final String sign(String StringToSign)
	{
		// The HMAC key is the base64-decoded account key and the message is the UTF-8 bytes of the
		// text; the result is re-encoded as base64.
		return SBEncoding.base64EncodeArray(TElAWSS3DataStorage.hmac(SBConstants.getHMACAlgorithmByHashAlgorithm(28932),
			SBEncoding.base64DecodeArray(FAccessKey), SBStrUtils.strToUTF8(StringToSign)), false);
	}

	public final String createSharedAccessSignature(TElWinAzureDataStorageContainer Container, TElWinAzureSingleAccessPolicy Policy)
	{
		// Resource type "c" signs a whole container; the canonical form is "/blob/acct/docs" for
		// container "docs" of account "acct".
		return createSharedAccessSignature("c", "/blob/" + FAccountName + "/" + Container.getName(), Policy);
	}

	public final String createSharedAccessSignature(TElWinAzureDataStorageObject Obj, TElWinAzureSingleAccessPolicy Policy)
	{
		// Resource type "b" signs one blob, e.g. "/blob/acct/docs/a.txt"; names go in as stored,
		// not percent-encoded.
		return createSharedAccessSignature("b", "/blob/" + FAccountName + "/" + Obj.getContainerName() + "/" + Obj.getName(), Policy);
	}

	/**
	 * A service shared access signature (version 2015-04-05) for the resource: the query string
	 * with the policy's times, permissions and ID, signed with the account key. Times and
	 * permissions left out are taken from the stored policy the ID names; without an ID the
	 * signature needs an expiry time after its start.
	 */
	protected final String createSharedAccessSignature(String Resource, String CanonicalizedResource, TElWinAzureSingleAccessPolicy Policy)
	{
		// OA date 0 is the "not set" marker, the same one TElWinAzureAccessPolicy.saveToXml skips.
		Date Unset = SBUtils.dateTimeFromOADate(0.0);
		boolean HasStart = (Policy.getStartTime() != null) && !Policy.getStartTime().equals(Unset);
		boolean HasExpiry = (Policy.getExpiryTime() != null) && !Policy.getExpiryTime().equals(Unset);
		String St = HasStart ? SBUtils.dateTimeToISO8601Time(Policy.getStartTime(), false) : "";
		String Se = HasExpiry ? SBUtils.dateTimeToISO8601Time(Policy.getExpiryTime(), false) : "";
		// A null permission or ID string counts as empty, so it neither enters the query nor
		// breaks the concatenation.
		String Sp = (Policy.getPermissions() == null) ? "" : Policy.getPermissions();
		String Si = (Policy.getID() == null) ? "" : Policy.getID();
		// Without an ID nothing can supply an expiry, so a missing expiry fails here instead of at
		// the service.
		if ((Si.length() == 0) && !HasExpiry)
			throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, SBWinAzureDataStorage.SBadExpiryTime);
		// Equal start and expiry fail too, since after() is strict.
		if (HasStart && HasExpiry && !Policy.getExpiryTime().after(Policy.getStartTime()))
			throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, SBWinAzureDataStorage.SBadExpiryTime);
		// sp, st, se, resource, si, sip, spr, sv, rscc, rscd, rsce, rscl, rsct
		String Sig = sign(Sp + "\n" + St + "\n" + Se + "\n" + CanonicalizedResource + "\n" + Si + "\n\n\n" + AZURE_VERSION + "\n\n\n\n\n");
		// The string-to-sign above has one line per field, with empty lines for the unused IP,
		// protocol and response-header fields. The query repeats only the fields given, in the
		// order sv, sr, st, se, sp, si, sig, e.g. "sv=...&sr=b&se=...&sp=r&sig=...".
		StringBuilder Result = new StringBuilder("sv=").append(AZURE_VERSION).append("&sr=").append(Resource);
		if (HasStart)
			Result.append("&st=").append(encodeQueryValue(St));
		if (HasExpiry)
			Result.append("&se=").append(encodeQueryValue(Se));
		if (Sp.length() > 0)
			Result.append("&sp=").append(encodeQueryValue(Sp));
		if (Si.length() > 0)
			Result.append("&si=").append(encodeQueryValue(Si));
		return Result.append("&sig=").append(encodeQueryValue(Sig)).toString();
	}

	// ---- progress

	protected final TElProxyStream createProxyStream(TElStream BaseStream, long TotalBytes, boolean UploadMode, TSBDataStorageProgressFunc func)
	{
		// The proxy only wraps BaseStream; the caller frees the proxy and keeps BaseStream.
		TElProxyStream Result = new TElProxyStream(BaseStream);
		Class[] Types = new Class[] { TObject.class, long.class };
		// On upload the HTTP client reads the body from the proxy, so counting hooks after-read;
		// on download the client writes into it, so counting hooks after-write.
		if (UploadMode)
			Result.setOnAfterRead(new TSBProxyStreamReadWriteEvent(this, "handleProxyReadWrite", Types));
		else
			Result.setOnAfterWrite(new TSBProxyStreamReadWriteEvent(this, "handleProxyReadWrite", Types));
		// Progress state is stored in fields, so a later createProxyStream call replaces the state
		// of an earlier one.
		FProxyOperation = UploadMode ? TSBDataStorageOperation.dsoWrite : TSBDataStorageOperation.dsoRead;
		FProxyProcessed = 0;
		FProxyTotal = TotalBytes;
		((FpcBaseProcVarType)func).fpcDeepCopy(FProxyCurrProgressFunc);
		// The caller must free the proxy after the request.
		return Result;
	}

	/**
	 * A download of unknown size takes its total from the response's content length.
	 */
	protected final void handleProxyReadWrite(TObject Sender, long Count)
	{
		// A download started with total -1 learns the total from the response's content length on
		// the first callback.
		if ((FProxyTotal < 0) && (FProxyOperation == TSBDataStorageOperation.dsoRead))
			FProxyTotal = FHTTPClient.getContentLength();
		// Zero or negative counts still produce a report, with the processed total unchanged.
		if (Count > 0)
			FProxyProcessed += Count;
		reportProgress(FProxyCurrProgressFunc, FProxyOperation, FProxyTotal, FProxyProcessed);
	}

	/**
	 * A handler that sets Cancel interrupts the operation.
	 */
	protected final void reportProgress(TSBDataStorageProgressFunc func, TSBDataStorageOperation Operation, long Total, long Current)
	{
		// Without a handler there is no report and no way to cancel.
		if (func.method.code == null)
			return;
		// Cancel starts false; only a handler that sets it true stops the operation.
		TSBBoolean Cancel = new TSBBoolean();
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		func.invoke(Operation, Total, Current, null, Cancel);
		// The exception leaves the current request or block loop, so an upload or download stops
		// part way.
		if (TSBBoolean.assign(Cancel))
			throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INTERRUPTED_BY_USER, SBWinAzureDataStorage.SOperationInterruptedByUser);
	}

	// ---- headers

	/**
	 * The conditional headers of Condition; Prefix "x-ms-source-" gives those a copy puts on its
	 * source.
	 */
	protected static void addConditionHeaders(TElStringList Headers, String Prefix, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum)
	{
		// A null condition adds nothing, as does msoaNone through the default branch.
		if (Condition == null)
			return;
		switch (Condition)
		{
			// Date conditions format DateTime as an HTTP date; ETag conditions send the ETag as
			// given.
			case msoaIfModifiedSince:
				Headers.add(Prefix + "If-Modified-Since: " + TElHTTPUtils.dateTimeToHTTPTime(DateTime));
				break;
			case msoaIfUnmodifiedSince:
				Headers.add(Prefix + "If-Unmodified-Since: " + TElHTTPUtils.dateTimeToHTTPTime(DateTime));
				break;
			case msoaIfMatch:
				Headers.add(Prefix + "If-Match: " + ETag);
				break;
			case msoaIfNoneMatch:
				Headers.add(Prefix + "If-None-Match: " + ETag);
				break;
			// The sequence-number conditions always go out as x-ms-if-sequence-number-* headers
			// without Prefix, and ignore DateTime and ETag.
			case msoaIfSequenceNumberLessOrEqual:
				Headers.add("x-ms-if-sequence-number-le: " + SeqNum);
				break;
			case msoaIfSequenceNumberLess:
				Headers.add("x-ms-if-sequence-number-lt: " + SeqNum);
				break;
			case msoaIfSequenceNumberEqual:
				Headers.add("x-ms-if-sequence-number-eq: " + SeqNum);
				break;
			default:
				break;
		}
	}

	/**
	 * x-ms-meta- headers for the "name=value" entries of Metadata and for the security metadata
	 * (base64); entries named as the security metadata are left to the latter.
	 */
	protected final void addMetadataHeaders(TElStringList Headers, TElStringList Metadata, byte[] SecMetadata)
	{
		// A null Metadata list adds nothing. Entries that don't split into name and value are
		// skipped, and both parts are trimmed, so "Color = blue" becomes "x-ms-meta-Color: blue".
		for (int I = 0; (Metadata != null) && (I < Metadata.getCount()); I++)
		{
			String[] Name = new String[] { "" };
			String[] Value = new String[] { "" };
			if (SBStrUtils.stringSplitPV(Metadata.getString(I), Name, Value) && !Name[0].trim().equalsIgnoreCase(FSecMetadataID))
				Headers.add("x-ms-meta-" + Name[0].trim() + ": " + Value[0].trim());
		}
		// Null or empty security metadata adds no entry, so a Set Blob Metadata request built from
		// this drops any security entry the blob had.
		if ((SecMetadata != null) && (SecMetadata.length > 0))
			Headers.add("x-ms-meta-" + FSecMetadataID + ": " + SBEncoding.base64EncodeArray(SecMetadata, false));
	}

	/**
	 * Reads the x-ms-meta- headers of the last response: user entries go to Metadata as
	 * "name=value" (when given); the security metadata is returned decoded (empty when absent).
	 */
	protected final byte[] readMetadataHeaders(TElStringList Metadata)
	{
		// The result stays empty when the response has no security entry.
		byte[] Result = SBUtils.emptyArray();
		TElStringList Response = FHTTPClient.getResponseHeaders();
		for (int I = 0; I < Response.getCount(); I++)
		{
			String H = Response.getString(I);
			int P = H.indexOf(':');
			// "x-ms-meta-" is 10 characters, so a colon past index 10 means the name is non-empty:
			// "x-ms-meta-dssecmetadata: AAEC" gives name "dssecmetadata".
			if ((P <= 10) || !H.substring(0, 10).equalsIgnoreCase("x-ms-meta-"))
				continue;
			String Name = H.substring(10, P).trim();
			String Value = H.substring(P + 1).trim();
			// If the entry appears twice, the later value wins.
			if (Name.equalsIgnoreCase(FSecMetadataID))
				Result = SBEncoding.base64DecodeArray(Value);
			else if (Metadata != null)
				Metadata.add(Name + "=" + Value);
		}
		return Result;
	}

	/**
	 * Fills Obj from the headers of a Get Blob Properties response.
	 */
	protected final void readObjectProperties(TElWinAzureDataStorageObject Obj)
	{
		// Obj.init() runs before any field is filled from the response.
		Obj.init();
		String S = responseHeader("Last-Modified");
		if (S.length() > 0)
			Obj.FLastModified = TElHTTPUtils.httpTimeToDateTime(S);
		Obj.FETag = responseHeader("ETag");
		// A missing or non-numeric Content-Length gives -1.
		Obj.FSize = SBStrUtils.strToInt64Def(responseHeader("Content-Length"), -1L);
		// Only a page blob gets its allocated size set here, equal to its content length.
		if (responseHeader("x-ms-blob-type").equalsIgnoreCase("PageBlob"))
			Obj.FAllocatedSize = Obj.FSize;
		Obj.FContentType = responseHeader("Content-Type");
		Obj.FContentEncoding = responseHeader("Content-Encoding");
		Obj.FContentLanguage = responseHeader("Content-Language");
		Obj.FContentMD5 = responseHeader("Content-MD5");
		// A block blob has no sequence number header, so it gets 0.
		Obj.FSequenceNumber = SBStrUtils.strToInt64Def(responseHeader("x-ms-blob-sequence-number"), 0L);
		Obj.FCopyStatus = responseHeader("x-ms-copy-status");
		Obj.FLeaseStatus = responseHeader("x-ms-lease-status");
		// Locked follows only from lease status "locked", compared without case.
		Obj.FLocked = Obj.FLeaseStatus.equalsIgnoreCase("locked");
		// User entries are appended to the object's metadata list; a non-empty security entry
		// marks the object as secured.
		Obj.FPlainSecMetadata = readMetadataHeaders(Obj.FMetadata);
		((TElCustomDataStorageObject)Obj).FSecured = Obj.FPlainSecMetadata.length > 0;
		((TElCustomDataStorageObject)Obj).FRawSize = Obj.FSize;
	}

	/**
	 * Sends Get Blob Properties (HEAD) for the blob and returns the status code.
	 */
	protected final int getBlobProperties(String ContainerName, String Name, String SharedAccessSignature, TElStringList Headers)
	{
		// A null output stream means the HEAD response goes to the storage's buffer, and its
		// headers stay readable until the next request.
		prepareHTTPRequest(SharedAccessSignature, Headers, null);
		// The status code is returned unchecked, so each caller chooses whether 404 is an error.
		return sendRequest("HEAD", composeURL(ContainerName, Name, "", SharedAccessSignature), null);
	}

	// ---- the blob a raw operation is for

	protected static TElWinAzureBaseParams paramsOf(TElCustomDataStorageObject Obj, TObject Data)
	{
		// Explicit parameters win over the object.
		if (Data instanceof TElWinAzureBaseParams)
			return (TElWinAzureBaseParams)Data;
		// Built from the object with an empty signature, so the request is signed with the account
		// key; the object's custom header list is used by reference.
		if (Obj instanceof TElWinAzureDataStorageObject)
			return new TElWinAzureBaseParams(((TElWinAzureDataStorageObject)Obj).FContainerName, Obj.FName, "", ((TElWinAzureDataStorageObject)Obj).FCustomHeaders);
		// With neither parameters nor an Azure object there is no blob to address.
		throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, SBWinAzureDataStorage.SBadParameters);
	}

	protected static TElStringList copyHeaders(TElWinAzureBaseParams Pars)
	{
		// A copy, so headers added per request never change the caller's list; each caller frees
		// it.
		TElStringList Result = new TElStringList();
		if (Pars.getHeaders() != null)
			for (int I = 0; I < Pars.getHeaders().getCount(); I++)
				Result.add(Pars.getHeaders().getString(I));
		return Result;
	}

	// ---- data storage primitives

	@Override
	protected boolean dsIsFeatureSupported(TSBDSDataStorageFeature Feat)
	{
		return Feat.fpcOrdinal() <= 7;
	}

	/**
	 * Reads the blob, or Size bytes of it from Offset (-1 for both reads all), into Stream; read
	 * parameters get the blob's content properties and user metadata.
	 */
	@Override
	protected void dsRawReadBlock(long Offset, long Size, TElStream Stream, long[] Read, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc func)
	{
		// Offset -1 with Size -1 reads the whole blob with no range header.
		TElWinAzureBaseParams Pars = paramsOf(Obj, Data);
		dsStartOperation(TSBDataStorageOperation.dsoRead);
		TElStringList Headers = copyHeaders(Pars);
		// Size is the expected total; -1 lets handleProxyReadWrite take it from the content
		// length.
		TElProxyStream Proxy = createProxyStream(Stream, Size, false, func);
		try
		{
			// Any given offset or size makes a ranged read; a negative offset becomes 0.
			if ((Offset != -1) || (Size != -1))
			{
				if (Offset < 0)
					Offset = 0;
				// Offset 1000 with Size 500 gives "bytes=1000-1499"; Size -1 gives the open range
				// "bytes=1000-", which reads to the end of the blob.
				Headers.add("x-ms-range: bytes=" + Offset + "-" + ((Size >= 0) ? String.valueOf(Offset + Size - 1) : ""));
			}
			// Conditions exist only on read parameters; other parameter kinds read
			// unconditionally.
			if (Pars instanceof TElWinAzureObjectReadParams)
			{
				TElWinAzureObjectReadParams R = (TElWinAzureObjectReadParams)Pars;
				addConditionHeaders(Headers, "", R.getCondition(), R.getDateTime(), R.getETag(), R.getSeqNum());
			}
			// The body goes on to Stream only with a success status; an error document goes to the
			// storage's buffer, where raiseServerError reads it.
			TElStream Out = new TElStream()
			{
				// The router is write-only: reads yield nothing and seeks report position 0.
				@Override
				public int read(byte[] Buffer, int Offset, int Count)
				{
					return 0;
				}

				@Override
				public void write(byte[] Buffer, int Offset, int Count)
				{
					// The status is checked on each write: 200 (whole blob) and 206 (range) go to
					// the caller through the proxy, anything else to the storage's buffer.
					int C = FHTTPClient.getServerStatusCode();
					(((C == 200) || (C == 206)) ? Proxy : FOutputStream).write(Buffer, Offset, Count);
				}

				@Override
				public long seek(long Offset, TSBSeekOrigin Origin)
				{
					return 0;
				}
			};
			// The router becomes the client's output, while prepareHTTPRequest still empties the
			// storage's buffer for a possible error body.
			prepareHTTPRequest(Pars.getSharedAccessSignature(), Headers, Out);
			// Reports 0 processed before the request, with Size as the total (-1 when unknown).
			reportProgress(func, TSBDataStorageOperation.dsoRead, Size, 0);
			int Code = sendRequest("GET", composeURL(Pars.getContainerName(), Pars.getName(), "", Pars.getSharedAccessSignature()), null);
			if ((Code != 200) && (Code != 206))
			{
				// raiseServerError parses only when the client's output is the storage's buffer,
				// so output switches back and the buffer is rewound to read the error document
				// from its start.
				FHTTPClient.setOutputStream(FOutputStream);
				FOutputStream.setPosition(0);
				raiseServerError(Code);
			}
			// Counts only what reached the caller's stream through the proxy.
			Read[0] = Proxy.FTotalWritten;
		}
		finally
		{
			// Headers and proxy are freed on every path; the caller's Stream stays open.
			SBUtils.freeAndNil(new Object[] { Headers });
			Proxy.Free();
		}
		// Placed after the finally block, so read parameters are filled only after a successful
		// read, from the GET response headers still in the client.
		if (Pars instanceof TElWinAzureObjectReadParams)
		{
			TElWinAzureObjectReadParams R = (TElWinAzureObjectReadParams)Pars;
			R.setObjContentType(responseHeader("Content-Type"));
			R.setObjContentEncoding(responseHeader("Content-Encoding"));
			R.setObjContentLanguage(responseHeader("Content-Language"));
			// Prefers x-ms-blob-content-md5 and falls back to Content-MD5 when that header is
			// missing or empty.
			R.setObjContentMD5(responseHeader("x-ms-blob-content-md5").length() > 0 ? responseHeader("x-ms-blob-content-md5") : responseHeader("Content-MD5"));
			R.setObjETag(responseHeader("ETag"));
			// Old entries are cleared first, so Metadata ends up with only this blob's user
			// entries; the security entry is not added.
			if (R.getMetadata() != null)
				R.getMetadata().clear();
			readMetadataHeaders(R.getMetadata());
		}
		// Reached only when no exception was thrown above.
		dsFinishOperation(TSBDataStorageOperation.dsoRead);
	}

	@Override
	protected void dsRawReadObject(TElStream Stream, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc func)
	{
		// Offset -1 and Size -1 request the whole blob; the count read is discarded.
		dsRawReadBlock(-1, -1, Stream, new long[1], Obj, Data, func);
	}

	/**
	 * Writes Count bytes of Stream (0: up to its end) as the blob: a page blob when the write
	 * parameters give an initial size, else a block blob, sent in one request up to 64 MB and in
	 * blocks above.
	 */
	@Override
	protected void dsRawWriteObject(TElStream Stream, long Count, byte[] SecMetadata, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc func)
	{
		// In embedded metadata mode the security metadata can't travel as blob metadata, so giving
		// it is an error.
		if (FEmbeddedMetadataMode && (SecMetadata != null) && (SecMetadata.length > 0))
			throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_WRONG_METADATA_MODE, SBWinAzureDataStorage.SAttemptToAccessMetadataFilesInEmbMDMode);
		TElWinAzureBaseParams Pars = paramsOf(Obj, Data);
		String ContentType = "";
		String ContentEncoding = "";
		String ContentLanguage = "";
		String ContentMD5 = "";
		String LeaseID = "";
		long InitialSize = -1;
		TElStringList Metadata = null;
		// Write parameters supply all properties, including MD5, lease and initial size; an Azure
		// object supplies only content type, encoding, language and metadata.
		if (Pars instanceof TElWinAzureObjectWriteParams)
		{
			TElWinAzureObjectWriteParams W = (TElWinAzureObjectWriteParams)Pars;
			ContentType = W.getContentType();
			ContentEncoding = W.getContentEncoding();
			ContentLanguage = W.getContentLanguage();
			ContentMD5 = W.getContentMD5();
			LeaseID = W.getLeaseID();
			InitialSize = W.getInitialSize();
			Metadata = W.getMetadata();
		}
		else if (Obj instanceof TElWinAzureDataStorageObject)
		{
			TElWinAzureDataStorageObject O = (TElWinAzureDataStorageObject)Obj;
			ContentType = O.FContentType;
			ContentEncoding = O.FContentEncoding;
			ContentLanguage = O.FContentLanguage;
			Metadata = O.FMetadata;
		}
		dsStartOperation(TSBDataStorageOperation.dsoWrite);
		// Count 0 (or less) means "to the end of the stream"; tryGetRemainingSize gives -1 when
		// the stream can't report its length.
		long Total = (Count > 0) ? Count : tryGetRemainingSize(Stream);
		TElStringList Headers = copyHeaders(Pars);
		try
		{
			// Metadata and lease go into every request built from Headers, including each Put
			// Block.
			addMetadataHeaders(Headers, Metadata, SecMetadata);
			if (!SBStrUtils.stringIsEmpty(LeaseID))
				Headers.add("x-ms-lease-id: " + LeaseID);
			String URL = composeURL(Pars.getContainerName(), Pars.getName(), "", Pars.getSharedAccessSignature());
			// The route is chosen in this order: an initial size of 0 or more makes a page blob;
			// else a known size up to 67108864 goes in one Put Blob; else (larger, or -1) the data
			// goes in blocks.
			if (InitialSize >= 0)
			{
				// An initial size of 1024 passes; 1000 fails before anything is sent.
				if (InitialSize % PAGE_SIZE != 0)
					throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, SBWinAzureDataStorage.SBadDataLength);
				Headers.add("x-ms-blob-type: PageBlob");
				// Creates the page blob empty at its full size; the content properties go as
				// x-ms-blob- headers because this request has no body.
				Headers.add("x-ms-blob-content-length: " + InitialSize);
				addBlobContentHeaders(Headers, ContentType, ContentEncoding, ContentLanguage, ContentMD5);
				prepareHTTPRequest(Pars.getSharedAccessSignature(), Headers, null);
				// Put Blob answers 201 Created.
				int Code = sendRequest("PUT", URL, null);
				if (Code != 201)
					raiseServerError(Code);
				// Pages are written from offset 0, so Total must be a multiple of 512; a total of
				// 0 sends no pages.
				if (Total != 0)
					putPages(Pars, Stream, 0, Total, func);
			}
			else if ((Total >= 0) && (Total <= MAX_SINGLE_PUT_SIZE))
			{
				// Content type is set through the request parameters further down; the other
				// properties go as plain headers, which calculateSignature signs in their standard
				// slots.
				Headers.add("x-ms-blob-type: BlockBlob");
				if (!SBStrUtils.stringIsEmpty(ContentEncoding))
					Headers.add("Content-Encoding: " + ContentEncoding);
				if (!SBStrUtils.stringIsEmpty(ContentLanguage))
					Headers.add("Content-Language: " + ContentLanguage);
				if (!SBStrUtils.stringIsEmpty(ContentMD5))
					Headers.add("Content-MD5: " + ContentMD5);
				TSBBoolean Release = new TSBBoolean();
				// May return a temporary copy of the stream or the stream itself; Release says
				// whether it must be freed here.
				TElStream Body = createTemporaryStreamCopy(Stream, Count, Release);
				try
				{
					prepareHTTPRequest(Pars.getSharedAccessSignature(), Headers, null);
					// Must follow prepareHTTPRequest, which blanks the content type.
					FHTTPClient.getRequestParameters().setContentType(ContentType);
					// Progress counts the bytes the client reads from the body, against the body's
					// full length.
					TElProxyStream Proxy = createProxyStream(Body, Body.getLength(), true, func);
					try
					{
						// With a zero-length body the Content-Length 0 is signed as an empty line
						// by calculateSignature.
						int Code = sendRequest("PUT", URL, Proxy);
						if (Code != 201)
							raiseServerError(Code);
					}
					finally
					{
						Proxy.Free();
					}
				}
				finally
				{
					// Only a stream this method created is freed; the caller's stream is left
					// alone.
					if (TSBBoolean.assign(Release))
						Body.Free();
				}
			}
			else
				putBlocks(Pars, Stream, Count, Headers, ContentType, ContentEncoding, ContentLanguage, ContentMD5, func);
			// Takes the ETag of the last response: Put Blob, the final Put Page or Put Block List.
			if (Obj instanceof TElWinAzureDataStorageObject)
				((TElWinAzureDataStorageObject)Obj).FETag = responseHeader("ETag");
		}
		finally
		{
			// Headers are freed on every path, errors included.
			SBUtils.freeAndNil(new Object[] { Headers });
		}
		dsFinishOperation(TSBDataStorageOperation.dsoWrite);
	}

	protected static void addBlobContentHeaders(TElStringList Headers, String ContentType, String ContentEncoding, String ContentLanguage, String ContentMD5)
	{
		// Empty or null values add no header.
		if (!SBStrUtils.stringIsEmpty(ContentType))
			Headers.add("x-ms-blob-content-type: " + ContentType);
		if (!SBStrUtils.stringIsEmpty(ContentEncoding))
			Headers.add("x-ms-blob-content-encoding: " + ContentEncoding);
		if (!SBStrUtils.stringIsEmpty(ContentLanguage))
			Headers.add("x-ms-blob-content-language: " + ContentLanguage);
		if (!SBStrUtils.stringIsEmpty(ContentMD5))
			Headers.add("x-ms-blob-content-md5: " + ContentMD5);
	}

	/**
	 * Sends Stream (Count bytes, 0: to its end) as blocks of 4 MB (Put Block) and commits them in
	 * order with the blob's properties and metadata (Put Block List).
	 */
	protected final void putBlocks(TElWinAzureBaseParams Pars, TElStream Stream, long Count, TElStringList Headers,
		String ContentType, String ContentEncoding, String ContentLanguage, String ContentMD5, TSBDataStorageProgressFunc func)
	{
		// One signature serves every block request and the commit.
		String SAS = Pars.getSharedAccessSignature();
		StringBuilder List = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><BlockList>");
		// One buffer is reused for every block.
		byte[] Buf = new byte[BLOCK_SIZE];
		long Done = 0;
		// With Count 0 or less the loop runs until the stream runs dry; otherwise until Count
		// bytes are sent.
		for (int Index = 0; (Count <= 0) || (Done < Count); Index++)
		{
			// For Count = 10 MiB the blocks are 4, 4 and 2 MiB: the last reads Count - Done =
			// 2097152 bytes.
			int ToRead = (int)((Count <= 0) ? BLOCK_SIZE : Math.min(BLOCK_SIZE, Count - Done));
			int Len = 0;
			// Reads are repeated until the block is full or the stream ends, since one read may
			// return less.
			while (Len < ToRead)
			{
				int R = Stream.read(Buf, Len, ToRead - Len);
				if (R <= 0)
					break;
				Len += R;
			}
			// A stream with nothing left ends the loop; when that happens on the first block, an
			// empty block list is committed.
			if (Len == 0)
				break;
			// Index 3 gives the UTF-8 text "block-00000003" in base64. The fixed eight-digit field
			// keeps every ID of one blob the same length up to 10^8 blocks.
			String BlockID = SBEncoding.base64EncodeArray(SBStrUtils.strToUTF8(String.format("block-%08d", Index)), false);
			// Prepared again for each block, so each request gets a fresh date and signature.
			prepareHTTPRequest(SAS, Headers, null);
			int Code = sendRequest("PUT", composeURL(Pars.getContainerName(), Pars.getName(),
				"comp=block&blockid=" + encodeQueryValue(BlockID), SAS), new TElMemoryStream(Buf, 0, Len));
			if (Code != 201)
				raiseServerError(Code);
			// Blocks are listed in upload order, which becomes the order of the committed blob.
			List.append("<Latest>").append(BlockID).append("</Latest>");
			Done += Len;
			// Total reported is Count, which may be 0 or less when the size is unknown.
			reportProgress(func, TSBDataStorageOperation.dsoWrite, Count, Done);
			// A short block means the stream ended, so no further read is tried.
			if (Len < ToRead)
				break;
		}
		List.append("</BlockList>");
		// Content properties are added only now, so only the commit carries them and they become
		// the blob's properties.
		addBlobContentHeaders(Headers, ContentType, ContentEncoding, ContentLanguage, ContentMD5);
		prepareHTTPRequest(SAS, Headers, null);
		byte[] Body = SBStrUtils.strToUTF8(List.toString());
		// Put Block List takes the XML list as the body; a failure leaves the uploaded blocks
		// uncommitted.
		int Code = sendRequest("PUT", composeURL(Pars.getContainerName(), Pars.getName(), "comp=blocklist", SAS), new TElMemoryStream(Body, 0, Body.length));
		if (Code != 201)
			raiseServerError(Code);
	}

	/**
	 * Writes Count bytes of Stream to the pages of a page blob from Offset on (Put Page, 4 MB at a
	 * time); both must be multiples of 512.
	 */
	protected final void putPages(TElWinAzureBaseParams Pars, TElStream Stream, long Offset, long Count, TSBDataStorageProgressFunc func)
	{
		// Offset 512 with Count 1536 passes; Offset 100 or Count 1000 fails before any request.
		if ((Offset % PAGE_SIZE != 0) || (Count % PAGE_SIZE != 0))
			throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, SBWinAzureDataStorage.SBadDataLength);
		String SAS = Pars.getSharedAccessSignature();
		byte[] Buf = new byte[BLOCK_SIZE];
		long Done = 0;
		while (Done < Count)
		{
			// Each request carries at most 4194304 bytes; 10 MiB of pages take three requests.
			int ToRead = (int)Math.min(BLOCK_SIZE, Count - Done);
			int Len = 0;
			while (Len < ToRead)
			{
				int R = Stream.read(Buf, Len, ToRead - Len);
				// Unlike putBlocks, a stream that ends before Count bytes is an error, because
				// every range must be filled.
				if (R <= 0)
					throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, SBWinAzureDataStorage.SBadDataLength);
				Len += R;
			}
			// Fresh headers per chunk; they are freed right after prepareHTTPRequest has copied
			// them into the client's custom headers.
			TElStringList Headers = copyHeaders(Pars);
			try
			{
				Headers.add("x-ms-page-write: update");
				// A lease ID is taken only from write parameters.
				if ((Pars instanceof TElWinAzureObjectWriteParams) && !SBStrUtils.stringIsEmpty(((TElWinAzureObjectWriteParams)Pars).getLeaseID()))
					Headers.add("x-ms-lease-id: " + ((TElWinAzureObjectWriteParams)Pars).getLeaseID());
				// Offset 512 and a first chunk of 1536 bytes give "bytes=512-2047"; the next chunk
				// starts at Offset + Done.
				Headers.add("x-ms-range: bytes=" + (Offset + Done) + "-" + (Offset + Done + Len - 1));
				prepareHTTPRequest(SAS, Headers, null);
			}
			finally
			{
				SBUtils.freeAndNil(new Object[] { Headers });
			}
			// Put Page returns 201 Created for each chunk.
			int Code = sendRequest("PUT", composeURL(Pars.getContainerName(), Pars.getName(), "comp=page", SAS), new TElMemoryStream(Buf, 0, Len));
			if (Code != 201)
				raiseServerError(Code);
			Done += Len;
			// Progress is reported against Count after each chunk.
			reportProgress(func, TSBDataStorageOperation.dsoWrite, Count, Done);
		}
	}

	/**
	 * Writes pages of a page blob; with OverwriteMetadata the blob's security metadata is set to
	 * SecMetadata (or removed when it is empty).
	 */
	@Override
	protected void dsRawWriteBlock(TElStream Stream, long Count, long Offset, byte[] SecMetadata, boolean OverwriteMetadata, long[] Written, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc func)
	{
		TElWinAzureBaseParams Pars = paramsOf(Obj, Data);
		dsStartOperation(TSBDataStorageOperation.dsoWrite);
		// Count 0 or less means "to the end of the stream". An unknown length gives -1, which
		// fails the page check in putPages since -1 % 512 is -1.
		long Total = (Count > 0) ? Count : tryGetRemainingSize(Stream);
		putPages(Pars, Stream, Offset, Total, func);
		// Written is the requested total; putPages has thrown if the stream held less.
		Written[0] = Total;
		dsFinishOperation(TSBDataStorageOperation.dsoWrite);
		// The metadata request is sent after the write operation has finished.
		if (OverwriteMetadata)
			dsSetSecMetadata(SecMetadata, Obj, Data);
	}

	protected static long tryGetRemainingSize(TElStream Stream)
	{
		try
		{
			// The bytes from the current position to the end, e.g. 1000 when the length is 1500
			// and the position 500.
			return Stream.getLength() - Stream.getPosition();
		}
		catch (RuntimeException E)
		{
			// Streams that can't report length or position give -1, the "unknown" value the
			// callers check.
			return -1;
		}
	}

	/**
	 * The blob's security metadata; false when the blob doesn't exist.
	 */
	@Override
	protected boolean dsGetSecMetadata(TElCustomDataStorageObject Obj, TObject Data, byte[][] SecMetadata)
	{
		// In embedded metadata mode the security metadata isn't kept as blob metadata, so this
		// call is an error.
		if (FEmbeddedMetadataMode)
			throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_WRONG_METADATA_MODE, SBWinAzureDataStorage.SAttemptToAccessMetadataFilesInEmbMDMode);
		TElWinAzureBaseParams Pars = paramsOf(Obj, Data);
		dsStartOperation(TSBDataStorageOperation.dsoReadInfo);
		// One HEAD request; its response headers carry the metadata entries.
		int Code = getBlobProperties(Pars.getContainerName(), Pars.getName(), Pars.getSharedAccessSignature(), Pars.getHeaders());
		// 404 is not an error here; the method then returns false.
		if ((Code != 200) && (Code != 404))
			raiseServerError(Code);
		// Read from the HEAD response headers; user entries are skipped because no list is given.
		SecMetadata[0] = readMetadataHeaders(null);
		dsFinishOperation(TSBDataStorageOperation.dsoReadInfo);
		return Code == 200;
	}

	/**
	 * Set Blob Metadata replaces all the blob's metadata, so the user entries are read first and
	 * sent back with the new security metadata.
	 */
	@Override
	protected void dsSetSecMetadata(byte[] SecMetadata, TElCustomDataStorageObject Obj, TObject Data)
	{
		if (FEmbeddedMetadataMode)
			throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_WRONG_METADATA_MODE, SBWinAzureDataStorage.SAttemptToAccessMetadataFilesInEmbMDMode);
		// The Headers copy is built from the parameters' headers before any request is sent.
		TElWinAzureBaseParams Pars = paramsOf(Obj, Data);
		dsStartOperation(TSBDataStorageOperation.dsoWriteInfo);
		TElStringList Metadata = new TElStringList();
		TElStringList Headers = copyHeaders(Pars);
		try
		{
			// The HEAD must come before this method's own prepareHTTPRequest, since each request
			// resets the client's headers.
			int Code = getBlobProperties(Pars.getContainerName(), Pars.getName(), Pars.getSharedAccessSignature(), Pars.getHeaders());
			if (Code != 200)
				raiseServerError(Code);
			// readMetadataHeaders leaves out the current security entry, so only the new
			// SecMetadata is sent for it.
			readMetadataHeaders(Metadata);
			addMetadataHeaders(Headers, Metadata, SecMetadata);
			prepareHTTPRequest(Pars.getSharedAccessSignature(), Headers, null);
			// Set Blob Metadata answers 200.
			Code = sendRequest("PUT", composeURL(Pars.getContainerName(), Pars.getName(), "comp=metadata", Pars.getSharedAccessSignature()), null);
			if (Code != 200)
				raiseServerError(Code);
		}
		finally
		{
			// Both lists are freed on every path.
			SBUtils.freeAndNil(new Object[] { Metadata });
			SBUtils.freeAndNil(new Object[] { Headers });
		}
		dsFinishOperation(TSBDataStorageOperation.dsoWriteInfo);
	}

	/**
	 * The object with the blob's properties, or null when the blob doesn't exist.
	 */
	@Override
	protected TElCustomDataStorageObject dsAcquireObject(TObject Data)
	{
		// Without an object the Data must be parameters; anything else fails with bad parameters.
		TElWinAzureBaseParams Pars = paramsOf(null, Data);
		dsStartOperation(TSBDataStorageOperation.dsoReadInfo);
		int Code = getBlobProperties(Pars.getContainerName(), Pars.getName(), Pars.getSharedAccessSignature(), Pars.getHeaders());
		if ((Code != 200) && (Code != 404))
			raiseServerError(Code);
		TElWinAzureDataStorageObject Result = null;
		// Only a 200 response creates an object; on 404 null is returned.
		if (Code == 200)
		{
			Result = new TElWinAzureDataStorageObject(this, Pars.getContainerName(), Pars.getName());
			readObjectProperties(Result);
		}
		dsFinishOperation(TSBDataStorageOperation.dsoReadInfo);
		return Result;
	}

	/**
	 * Deletes the blob with its snapshots and frees the object.
	 */
	@Override
	protected void dsDeleteObject(TElCustomDataStorageObject[] Obj, TObject Data)
	{
		// The parameters come from Obj[0] when Data isn't parameters.
		TElWinAzureBaseParams Pars = paramsOf(Obj[0], Data);
		dsStartOperation(TSBDataStorageOperation.dsoDelete);
		TElStringList Headers = copyHeaders(Pars);
		try
		{
			// A blob that has snapshots can only be deleted together with them, so they are always
			// included.
			Headers.add("x-ms-delete-snapshots: include");
			prepareHTTPRequest(Pars.getSharedAccessSignature(), Headers, null);
		}
		finally
		{
			// Freed right after prepareHTTPRequest has copied the headers into the client.
			SBUtils.freeAndNil(new Object[] { Headers });
		}
		int Code = sendRequest("DELETE", composeURL(Pars.getContainerName(), Pars.getName(), "", Pars.getSharedAccessSignature()), null);
		// Delete Blob answers 202 Accepted.
		if (Code != 202)
			raiseServerError(Code);
		dsFinishOperation(TSBDataStorageOperation.dsoDelete);
		// A null slot is allowed; the public deleteObject passes an empty one.
		if (Obj[0] != null)
		{
			Object[] Holder = new Object[] { Obj[0] };
			SBUtils.freeAndNil(Holder);
			Obj[0] = (TElCustomDataStorageObject)Holder[0];
		}
	}

	/**
	 * Copy Blob. Without copy parameters the copy goes next to the source as "&lt;name&gt;.copy"
	 * (".copy.1", ... when taken). With new security metadata, or when the metadata isn't
	 * preserved, the copy gets the metadata given (the source's user metadata when preserved) and
	 * the security metadata. A pending copy is waited for when the parameters ask so.
	 */
	@Override
	protected TElCustomDataStorageObject dsRawCopyObject(TElCustomDataStorageObject Obj, TObject Data, byte[] SecMetadata, boolean PreserveMetadata, TSBDataStorageProgressFunc func)
	{
		if (FEmbeddedMetadataMode && (SecMetadata != null) && (SecMetadata.length > 0))
			throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_WRONG_METADATA_MODE, SBWinAzureDataStorage.SAttemptToAccessMetadataFilesInEmbMDMode);
		// The source comes from Data or Obj; the destination needs copy parameters or is derived
		// next to the source.
		TElWinAzureBaseParams Source = paramsOf(Obj, Data);
		TElWinAzureObjectCopyParams Pars = (Data instanceof TElWinAzureObjectCopyParams) ? (TElWinAzureObjectCopyParams)Data : null;
		String DestContainer = Source.getContainerName();
		String DestName = "";
		// Without copy parameters the destination also uses the source's signature.
		String DestSAS = Source.getSharedAccessSignature();
		if (Pars != null)
		{
			DestContainer = Pars.getDestContainerName();
			DestName = Pars.getDestName();
			// A null destination signature counts as empty, so the copy is signed with the account
			// key.
			DestSAS = (Pars.getDestSharedAccessSignature() == null) ? "" : Pars.getDestSharedAccessSignature();
		}
		else
			for (int I = 0; (DestName.length() == 0) || objectExists(DestContainer, DestName, DestSAS); I++)
				DestName = Source.getName() + ".copy" + ((I > 0) ? "." + I : "");
		// For source "a.txt" the loop above tries "a.txt.copy", then "a.txt.copy.1",
		// "a.txt.copy.2", ..., with one HEAD request per name until one is free. The chosen or
		// given name is then checked for length.
		validateBlobName(DestName);
		dsStartOperation(TSBDataStorageOperation.dsoCopy);
		TElStringList Headers = copyHeaders(Source);
		TElStringList Metadata = new TElStringList();
		try
		{
			// The source URL carries the source's signature so the service can read a source it
			// would not otherwise reach.
			Headers.add("x-ms-copy-source: " + composeURL(Source.getContainerName(), Source.getName(), "", Source.getSharedAccessSignature()));
			if (Pars != null)
			{
				// Source conditions get the "x-ms-source-" prefix and destination conditions none;
				// both pass 0 as the sequence number.
				addConditionHeaders(Headers, "x-ms-source-", Pars.getCondition(), Pars.getDateTime(), Pars.getETag(), 0);
				addConditionHeaders(Headers, "", Pars.getDestCondition(), Pars.getDestDateTime(), Pars.getDestETag(), 0);
				if (!SBStrUtils.stringIsEmpty(Pars.getLeaseID()))
					Headers.add("x-ms-lease-id: " + Pars.getLeaseID());
			}
			// Metadata headers are built only when new security metadata is given or metadata
			// isn't preserved; otherwise the copy keeps the source's metadata as the service
			// copies it.
			if (((SecMetadata != null) && (SecMetadata.length > 0)) || !PreserveMetadata)
			{
				if (PreserveMetadata)
				{
					// The source's metadata is read by a HEAD request before the copy's own
					// prepareHTTPRequest, which must come last.
					int Code = getBlobProperties(Source.getContainerName(), Source.getName(), Source.getSharedAccessSignature(), Source.getHeaders());
					if (Code != 200)
						raiseServerError(Code);
					readMetadataHeaders(Metadata);
				}
				else if ((Pars != null) && (Pars.getMetadata() != null))
					Metadata.assign(Pars.getMetadata());
				// With an empty Metadata list only the security entry is sent, if any.
				addMetadataHeaders(Headers, Metadata, SecMetadata);
			}
			// Prepared last, so the HEAD above can't reset these headers.
			prepareHTTPRequest(DestSAS, Headers, null);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[] { Metadata });
			SBUtils.freeAndNil(new Object[] { Headers });
		}
		// Copy Blob answers 202 Accepted, with the copy status in the response headers.
		int Code = sendRequest("PUT", composeURL(DestContainer, DestName, "", DestSAS), null);
		if (Code != 202)
			raiseServerError(Code);
		String Status = responseHeader("x-ms-copy-status");
		// Waiting happens only with copy parameters that ask for it, and only while the status is
		// "pending".
		for (int Waited = 0; (Pars != null) && Pars.getWait() && Status.equalsIgnoreCase("pending"); Waited++)
		{
			// After 600 polls the copy is given up on and an error raised.
			if (Waited >= COPY_TIMEOUT)
				throw new EElWinAzureDataStorageError(129045, SBWinAzureDataStorage.SCopyOperationTimedOut);
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException E)
			{
				// The thread's interrupt flag is restored before the interruption is raised as an
				// error.
				Thread.currentThread().interrupt();
				throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INTERRUPTED_BY_USER, SBWinAzureDataStorage.SOperationInterruptedByUser);
			}
			// Each poll is a HEAD on the destination with no extra headers.
			Code = getBlobProperties(DestContainer, DestName, DestSAS, null);
			if (Code != 200)
				raiseServerError(Code);
			Status = responseHeader("x-ms-copy-status");
		}
		// "success", or a still pending copy when not waiting, goes on to return the destination
		// object.
		if (Status.equalsIgnoreCase("aborted") || Status.equalsIgnoreCase("failed"))
			throw new EElWinAzureDataStorageError(129044, SBWinAzureDataStorage.SCopyOperationAbortedOrFailed);
		dsFinishOperation(TSBDataStorageOperation.dsoCopy);
		// One more HEAD request fills the returned object; null when the destination isn't found.
		return acquireObject(DestContainer, DestName, DestSAS);
	}

	/**
	 * List Blobs. Listing parameters made to list all go on while the service returns a marker
	 * (up to MaxKeys objects when that is above 0); the others take one page and keep its marker.
	 */
	@Override
	protected void dsList(TObject Data, TElDataStorageObjectList ObjList)
	{
		// Only listing parameters are accepted.
		if (!(Data instanceof TElWinAzureObjectListParams))
			throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, SBWinAzureDataStorage.SBadParameters);
		TElWinAzureObjectListParams Pars = (TElWinAzureObjectListParams)Data;
		dsStartOperation(TSBDataStorageOperation.dsoList);
		// A stored marker resumes a listing where the previous page stopped.
		String Marker = (Pars.FLastMarker == null) ? "" : Pars.FLastMarker;
		int Listed = 0;
		do
		{
			StringBuilder Query = new StringBuilder("restype=container&comp=list");
			if (!SBStrUtils.stringIsEmpty(Pars.getPrefix()))
				Query.append("&prefix=").append(encodeQueryValue(Pars.getPrefix()));
			if (!SBStrUtils.stringIsEmpty(Pars.getDelimiter()))
				Query.append("&delimiter=").append(encodeQueryValue(Pars.getDelimiter()));
			// The limit shrinks as pages come in: MaxKeys 100 with 60 listed asks for 40. MaxKeys
			// 0 or less sends no maxresults.
			if (Pars.getMaxKeys() > 0)
				Query.append("&maxresults=").append(Pars.getMaxKeys() - Listed);
			if (Marker.length() > 0)
				Query.append("&marker=").append(encodeQueryValue(Marker));
			// Include options are joined as "snapshots,metadata,uncommittedblobs" (those chosen)
			// and then encoded.
			ArrayList<String> Include = new ArrayList<String>();
			if (Pars.getIncludeSnapshots())
				Include.add("snapshots");
			if (Pars.getIncludeMetadata())
				Include.add("metadata");
			if (Pars.getIncludeUncommittedBlobs())
				Include.add("uncommittedblobs");
			if (Include.size() > 0)
				Query.append("&include=").append(encodeQueryValue(String.join(",", Include)));
			prepareHTTPRequest(Pars.getSharedAccessSignature(), Pars.getHeaders(), null);
			// An empty blob name makes composeURL address the container itself.
			int Code = sendRequest("GET", composeURL(Pars.getContainerName(), "", Query.toString(), Pars.getSharedAccessSignature()), null);
			if (Code != 200)
				raiseServerError(Code);
			// Counts the blobs this page added; prefixes don't count toward MaxKeys.
			int Before = ObjList.getCount();
			Marker = processObjectList(Pars.getContainerName(), ObjList, Pars.getPrefixes());
			Listed += ObjList.getCount() - Before;
		}
		while (Pars.FListAll && (Marker.length() > 0) && ((Pars.getMaxKeys() <= 0) || (Listed < Pars.getMaxKeys())));
		// Stored so the next call resumes; empty when the listing reached its end.
		Pars.FLastMarker = Marker;
		dsFinishOperation(TSBDataStorageOperation.dsoList);
	}

	/**
	 * Reads an EnumerationResults document: blobs into List, blob prefixes into Prefixes (when
	 * given); returns the next marker.
	 */
	protected final String processObjectList(String ContainerName, TElDataStorageObjectList List, TElStringList Prefixes)
	{
		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		try
		{
			// Parses the List Blobs response in the storage's buffer, so it must run before
			// another request empties it.
			Doc.loadFromStream(FOutputStream);
			TElXMLDOMElement Root = Doc.getDocumentElement();
			// A missing or other root element is an unexpected message, not an empty page.
			if ((Root == null) || (SBUtils.compareStr(Root.getLocalName(), "EnumerationResults") != 0))
				throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_UNEXPECTED_MESSAGE, SBWinAzureDataStorage.SUnexpectedMessage);
			TElXMLDOMNode Blobs = Root.findNode("Blobs");
			TElXMLDOMNodeList Nodes = (Blobs == null) ? null : Blobs.getChildNodes();
			for (int I = 0; (Nodes != null) && (I < Nodes.getLength()); I++)
			{
				TElXMLDOMNode Node = Nodes.getItem(I);
				// BlobPrefix elements name the groups a delimiter formed; they go to Prefixes only
				// when a list is given.
				if (SBUtils.compareStr(Node.getLocalName(), "BlobPrefix") == 0)
				{
					if (Prefixes != null)
						Prefixes.add(SBWinAzureDataStorage.getNodeText(Node.findNode("Name")));
				}
				else if (SBUtils.compareStr(Node.getLocalName(), "Blob") == 0)
				{
					// Each Blob element becomes a new object in this container, named by its Name
					// element.
					TElWinAzureDataStorageObject Obj = new TElWinAzureDataStorageObject(this, ContainerName, SBWinAzureDataStorage.getNodeText(Node.findNode("Name")));
					TElXMLDOMNode Props = Node.findNode("Properties");
					if (Props != null)
					{
						String S = SBWinAzureDataStorage.getNodeText(Props.findNode("Last-Modified"));
						if (S.length() > 0)
							Obj.FLastModified = TElHTTPUtils.httpTimeToDateTime(S);
						// Element names follow the listing format, which spells "Etag" where the
						// headers have "ETag".
						Obj.FETag = SBWinAzureDataStorage.getNodeText(Props.findNode("Etag"));
						// A missing or non-numeric length gives -1, as in readObjectProperties.
						Obj.FSize = SBStrUtils.strToInt64Def(SBWinAzureDataStorage.getNodeText(Props.findNode("Content-Length")), -1L);
						if (SBWinAzureDataStorage.getNodeText(Props.findNode("BlobType")).equalsIgnoreCase("PageBlob"))
							Obj.FAllocatedSize = Obj.FSize;
						Obj.FContentType = SBWinAzureDataStorage.getNodeText(Props.findNode("Content-Type"));
						Obj.FContentEncoding = SBWinAzureDataStorage.getNodeText(Props.findNode("Content-Encoding"));
						Obj.FContentLanguage = SBWinAzureDataStorage.getNodeText(Props.findNode("Content-Language"));
						Obj.FContentMD5 = SBWinAzureDataStorage.getNodeText(Props.findNode("Content-MD5"));
						Obj.FSequenceNumber = SBStrUtils.strToInt64Def(SBWinAzureDataStorage.getNodeText(Props.findNode("x-ms-blob-sequence-number")), 0L);
						Obj.FLeaseStatus = SBWinAzureDataStorage.getNodeText(Props.findNode("LeaseStatus"));
						Obj.FLocked = Obj.FLeaseStatus.equalsIgnoreCase("locked");
						Obj.FCopyStatus = SBWinAzureDataStorage.getNodeText(Props.findNode("CopyStatus"));
						((TElCustomDataStorageObject)Obj).FRawSize = Obj.FSize;
					}
					// Metadata appears only when the listing included it; each child element is
					// one entry.
					TElXMLDOMNode Meta = Node.findNode("Metadata");
					TElXMLDOMNodeList Entries = (Meta == null) ? null : Meta.getChildNodes();
					for (int J = 0; (Entries != null) && (J < Entries.getLength()); J++)
					{
						TElXMLDOMNode Entry = Entries.getItem(J);
						// Text and other non-element nodes are skipped.
						if (!(Entry instanceof TElXMLDOMElement))
							continue;
						String Value = SBWinAzureDataStorage.getNodeText(Entry);
						// The security entry is matched without case and decoded from base64;
						// others are added as "name=value".
						if (Entry.getLocalName().equalsIgnoreCase(FSecMetadataID))
							Obj.FPlainSecMetadata = SBEncoding.base64DecodeArray(Value);
						else
							Obj.FMetadata.add(Entry.getLocalName() + "=" + Value);
					}
					((TElCustomDataStorageObject)Obj).FSecured = Obj.FPlainSecMetadata.length > 0;
					((TElCustomDataStorageObject)Obj).addToList(List);
				}
			}
			// An empty NextMarker ends the listing.
			return SBWinAzureDataStorage.getNodeText(Root.findNode("NextMarker"));
		}
		finally
		{
			// Freed on every path, including parse errors.
			Doc.Free();
		}
	}

	// ---- containers

	/**
	 * Creates the container (private) and returns its object.
	 */
	public final TElWinAzureDataStorageContainer createContainer(String ContainerName)
	{
		// The name is checked locally before any request.
		validateContainerName(ContainerName);
		prepareHTTPRequest("", null, null);
		// Always signed with the account key; Create Container answers 201 Created.
		int Code = sendRequest("PUT", composeURL(ContainerName, "", "restype=container", ""), null);
		if (Code != 201)
			raiseServerError(Code);
		// A second request fetches the new container's properties.
		return acquireContainer(ContainerName);
	}

	/**
	 * The object of an existing container, with its properties and metadata; null when there is
	 * no such container.
	 */
	public final TElWinAzureDataStorageContainer acquireContainer(String ContainerName)
	{
		// Always signed with the account key.
		prepareHTTPRequest("", null, null);
		int Code = sendRequest("HEAD", composeURL(ContainerName, "", "restype=container", ""), null);
		// 404 means no such container and gives null instead of an error.
		if (Code == 404)
			return null;
		if (Code != 200)
			raiseServerError(Code);
		TElWinAzureDataStorageContainer Result = new TElWinAzureDataStorageContainer(this);
		Result.FName = ContainerName;
		// The address never includes a signature.
		Result.FAddress = composeURL(ContainerName, "", "", "");
		Result.FETag = responseHeader("ETag");
		String S = responseHeader("Last-Modified");
		if (S.length() > 0)
			Result.FLastModified = TElHTTPUtils.httpTimeToDateTime(S);
		// User metadata entries go to the container; a security entry is returned by
		// readMetadataHeaders and dropped.
		readMetadataHeaders(Result.FMetadata);
		return Result;
	}

	public final boolean containerExists(String ContainerName)
	{
		// An empty signature means the account key is used.
		return containerExists(ContainerName, "");
	}

	public final boolean containerExists(String ContainerName, String SharedAccessSignature)
	{
		prepareHTTPRequest(SharedAccessSignature, null, null);
		int Code = sendRequest("HEAD", composeURL(ContainerName, "", "restype=container", SharedAccessSignature), null);
		// 404 means false; any other status except 200 raises an error.
		if ((Code != 200) && (Code != 404))
			raiseServerError(Code);
		return Code == 200;
	}

	public final void deleteContainer(String ContainerName)
	{
		// Forwards with an empty signature, so the account key is used.
		deleteContainer(ContainerName, "");
	}

	public final void deleteContainer(String ContainerName, String SharedAccessSignature)
	{
		// Checked locally before any request.
		validateContainerName(ContainerName);
		prepareHTTPRequest(SharedAccessSignature, null, null);
		int Code = sendRequest("DELETE", composeURL(ContainerName, "", "restype=container", SharedAccessSignature), null);
		// Delete Container answers 202 Accepted.
		if (Code != 202)
			raiseServerError(Code);
	}

	public final TSBWinAzureContainerAccessLevel getContainerACL(String ContainerName, TElWinAzureAccessPolicy Policy)
	{
		// Forwards with an empty signature, so the account key is used.
		return getContainerACL(ContainerName, "", Policy);
	}

	/**
	 * The container's public access level; Policy (when given) gets its stored access policies.
	 */
	public final TSBWinAzureContainerAccessLevel getContainerACL(String ContainerName, String SharedAccessSignature, TElWinAzureAccessPolicy Policy)
	{
		prepareHTTPRequest(SharedAccessSignature, null, null);
		int Code = sendRequest("GET", composeURL(ContainerName, "", "restype=container&comp=acl", SharedAccessSignature), null);
		if (Code != 200)
			raiseServerError(Code);
		// The body is parsed only when a policy object is given and the response has content.
		if ((Policy != null) && (FOutputStream.getLength() > 0))
		{
			TElXMLDOMDocument Doc = new TElXMLDOMDocument();
			try
			{
				Doc.loadFromStream(FOutputStream);
				// loadFromXml clears the policy object first and raises an error if the root isn't
				// SignedIdentifiers.
				Policy.loadFromXml(Doc.getDocumentElement());
			}
			finally
			{
				Doc.Free();
			}
		}
		// The header is read from the response of the ACL request; "container", "blob", or
		// anything else (usually none) for private.
		String Access = responseHeader("x-ms-blob-public-access");
		if (Access.equalsIgnoreCase("container"))
			return TSBWinAzureContainerAccessLevel.calContainer;
		if (Access.equalsIgnoreCase("blob"))
			return TSBWinAzureContainerAccessLevel.calBlob;
		return TSBWinAzureContainerAccessLevel.calPrivate;
	}

	public final void setContainerACL(String ContainerName, TSBWinAzureContainerAccessLevel Level, TElWinAzureAccessPolicy Policy)
	{
		// Forwards with an empty signature, so the account key is used.
		setContainerACL(ContainerName, "", Level, Policy);
	}

	/**
	 * Sets the public access level and the stored access policies (none when Policy is null).
	 */
	public final void setContainerACL(String ContainerName, String SharedAccessSignature, TSBWinAzureContainerAccessLevel Level, TElWinAzureAccessPolicy Policy)
	{
		// A null or unknown level is rejected before any request.
		if ((Level == null) || (Level == TSBWinAzureContainerAccessLevel.calUnknown))
			throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, SBWinAzureDataStorage.SInvalidContainerAccessLevel);
		TElStringList Headers = new TElStringList();
		try
		{
			// Private sends no access header, since a request without it leaves the container
			// private.
			if (Level == TSBWinAzureContainerAccessLevel.calBlob)
				Headers.add("x-ms-blob-public-access: blob");
			else if (Level == TSBWinAzureContainerAccessLevel.calContainer)
				Headers.add("x-ms-blob-public-access: container");
			prepareHTTPRequest(SharedAccessSignature, Headers, null);
		}
		finally
		{
			// Freed once prepareHTTPRequest has copied the headers into the client.
			SBUtils.freeAndNil(new Object[] { Headers });
		}
		// Set after prepareHTTPRequest, which blanks the content type.
		FHTTPClient.getRequestParameters().setContentType("application/xml");
		// A null Policy sends an empty SignedIdentifiers list, which sets the container to have no
		// stored policies.
		byte[] Body = SBStrUtils.strToUTF8((Policy == null) ? "<?xml version=\"1.0\" encoding=\"utf-8\"?><SignedIdentifiers></SignedIdentifiers>" : Policy.saveToXml());
		int Code = sendRequest("PUT", composeURL(ContainerName, "", "restype=container&comp=acl", SharedAccessSignature), new TElMemoryStream(Body, 0, Body.length));
		// Set Container ACL answers 200.
		if (Code != 200)
			raiseServerError(Code);
	}

	// ---- listing

	public final String[] list(String ContainerName)
	{
		// MaxCount -1 sends no maxresults limit.
		return list(ContainerName, "", "", -1, false, false, false, null);
	}

	public final String[] list(String ContainerName, String SharedAccessSignature)
	{
		return list(ContainerName, SharedAccessSignature, "", -1, false, false, false, null);
	}

	public final String[] list(String ContainerName, String Prefix, int MaxCount)
	{
		return list(ContainerName, "", Prefix, MaxCount, false, false, false, null);
	}

	public final String[] list(String ContainerName, String Prefix, int MaxCount, boolean IncludeSnapshots, boolean IncludeMetadata, boolean IncludeUncommittedBlobs, TElStringList Headers)
	{
		return list(ContainerName, "", Prefix, MaxCount, IncludeSnapshots, IncludeMetadata, IncludeUncommittedBlobs, Headers);
	}

	/**
	 * The names of the blobs.
	 */
	public final String[] list(String ContainerName, String SharedAccessSignature, String Prefix, int MaxCount, boolean IncludeSnapshots, boolean IncludeMetadata, boolean IncludeUncommittedBlobs, TElStringList Headers)
	{
		// The temporary list is freed with its objects once the names are taken.
		TElDataStorageObjectList Objects = new TElDataStorageObjectList();
		try
		{
			list(ContainerName, SharedAccessSignature, Objects, Prefix, "", MaxCount, null, IncludeSnapshots, IncludeMetadata, IncludeUncommittedBlobs, Headers);
			return namesOf(Objects);
		}
		finally
		{
			Objects.Free();
		}
	}

	protected static String[] namesOf(TElDataStorageObjectList Objects)
	{
		// Names follow the order of the list, which is the order of the response.
		String[] Result = new String[Objects.getCount()];
		for (int I = 0; I < Result.length; I++)
			Result[I] = Objects.getObject(I).getName();
		return Result;
	}

	public final void list(String ContainerName, TElDataStorageObjectList Objects)
	{
		// No prefix, no delimiter, no limit and no prefix list.
		list(ContainerName, "", Objects, "", "", -1, null, false, false, false, null);
	}

	public final void list(String ContainerName, TElDataStorageObjectList Objects, String Prefix, String Delimiter, int MaxCount, TElStringList Prefixes, TElStringList Headers)
	{
		list(ContainerName, "", Objects, Prefix, Delimiter, MaxCount, Prefixes, false, false, false, Headers);
	}

	public final void list(String ContainerName, TElDataStorageObjectList Objects, String Prefix, String Delimiter, int MaxCount, TElStringList Prefixes, boolean IncludeSnapshots, boolean IncludeMetadata, boolean IncludeUncommittedBlobs, TElStringList Headers)
	{
		list(ContainerName, "", Objects, Prefix, Delimiter, MaxCount, Prefixes, IncludeSnapshots, IncludeMetadata, IncludeUncommittedBlobs, Headers);
	}

	public final void list(String ContainerName, String SharedAccessSignature, TElDataStorageObjectList Objects, TElStringList Headers)
	{
		list(ContainerName, SharedAccessSignature, Objects, "", "", -1, null, false, false, false, Headers);
	}

	public final void list(String ContainerName, String SharedAccessSignature, TElDataStorageObjectList Objects, String Prefix, String Delimiter, int MaxCount, TElStringList Prefixes, TElStringList Headers)
	{
		list(ContainerName, SharedAccessSignature, Objects, Prefix, Delimiter, MaxCount, Prefixes, false, false, false, Headers);
	}

	public final void list(String ContainerName, String SharedAccessSignature, TElDataStorageObjectList Objects, String Prefix, String Delimiter, int MaxCount, TElStringList Prefixes, boolean IncludeSnapshots, boolean IncludeMetadata, boolean IncludeUncommittedBlobs, TElStringList Headers)
	{
		// Parameters live only for this call; Objects and Prefixes belong to the caller.
		TElWinAzureObjectListParams Pars = new TElWinAzureObjectListParams(ContainerName, "", SharedAccessSignature, Prefix, Delimiter,
			MaxCount, Prefixes, IncludeSnapshots, IncludeMetadata, IncludeUncommittedBlobs, Headers);
		try
		{
			dsList(Pars, Objects);
		}
		finally
		{
			Pars.Free();
		}
	}

	public final TElWinAzureDataStorageListState listInit(String ContainerName)
	{
		return listInit(ContainerName, "", "", "", null, false, false, false, null);
	}

	public final TElWinAzureDataStorageListState listInit(String ContainerName, String Prefix, String Delimiter, TElStringList Prefixes, TElStringList Headers)
	{
		return listInit(ContainerName, "", Prefix, Delimiter, Prefixes, false, false, false, Headers);
	}

	public final TElWinAzureDataStorageListState listInit(String ContainerName, String SharedAccessSignature, String Prefix, String Delimiter, TElStringList Prefixes, boolean IncludeSnapshots, boolean IncludeMetadata, boolean IncludeUncommittedBlobs, TElStringList Headers)
	{
		// Only records the settings; no request is sent until listNext.
		return new TElWinAzureDataStorageListState(ContainerName, SharedAccessSignature, Prefix, Delimiter, Prefixes, IncludeSnapshots, IncludeMetadata, IncludeUncommittedBlobs, Headers);
	}

	public final void listNext(TElWinAzureDataStorageListState State, TElDataStorageObjectList Objects)
	{
		listNext(State, Objects, -1);
	}

	/**
	 * The next page of the listing; the blob prefixes found go to the prefix list of the state.
	 */
	public final void listNext(TElWinAzureDataStorageListState State, TElDataStorageObjectList Objects, int MaxCount)
	{
		// A listing whose state reports completion can't be continued.
		if (State.completed())
			throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_LISTING_COMPLETED, SBWinAzureDataStorage.SListingHasBeenCompleted);
		// The state's marker, or "" at the start, goes into the parameters so dsList resumes
		// there.
		TElWinAzureObjectListParams Pars = new TElWinAzureObjectListParams(State.FContainerName, "", State.FSharedAccessSignature, State.FPrefix,
			State.FDelimiter, MaxCount, State.FPrefixes, State.FIncludeSnapshots, State.FIncludeMetadata, State.FIncludeUncommittedBlobs,
			State.FHeaders, (State.FLastMarker == null) ? "" : State.FLastMarker);
		try
		{
			dsList(Pars, Objects);
			// Marker and executed flag are updated only after dsList succeeds.
			State.FLastMarker = Pars.FLastMarker;
			State.FExecuted = true;
		}
		finally
		{
			Pars.Free();
		}
	}

	public final String[] listNext(TElWinAzureDataStorageListState State)
	{
		return listNext(State, -1);
	}

	public final String[] listNext(TElWinAzureDataStorageListState State, int MaxCount)
	{
		// The temporary list is freed once its names are taken.
		TElDataStorageObjectList Objects = new TElDataStorageObjectList();
		try
		{
			listNext(State, Objects, MaxCount);
			return namesOf(Objects);
		}
		finally
		{
			Objects.Free();
		}
	}

	public final void listFinal(TElWinAzureDataStorageListState State)
	{
		// Frees the state; it must not be used afterwards.
		State.Free();
	}

	// ---- objects

	public final TElWinAzureDataStorageObject acquireObject(String ContainerName, String Name)
	{
		return acquireObject(ContainerName, Name, "");
	}

	/**
	 * The object with the blob's properties, or null when there is no such blob.
	 */
	public final TElWinAzureDataStorageObject acquireObject(String ContainerName, String Name, String SharedAccessSignature)
	{
		// The parameters carry no headers and are freed once the object is made.
		TElWinAzureBaseParams Pars = new TElWinAzureBaseParams(ContainerName, Name, SharedAccessSignature, null);
		try
		{
			return (TElWinAzureDataStorageObject)dsAcquireObject(Pars);
		}
		finally
		{
			Pars.Free();
		}
	}

	public final void refreshObject(TElWinAzureDataStorageObject Obj)
	{
		refreshObject(Obj, "");
	}

	public final void refreshObject(TElWinAzureDataStorageObject Obj, String SharedAccessSignature)
	{
		// Uses the object's own custom headers; the object keeps its old values if the request
		// fails.
		int Code = getBlobProperties(Obj.getContainerName(), Obj.getName(), SharedAccessSignature, Obj.getCustomHeaders());
		if (Code != 200)
			raiseServerError(Code);
		readObjectProperties(Obj);
	}

	public final boolean objectExists(String ContainerName, String Name)
	{
		return objectExists(ContainerName, Name, "");
	}

	public final boolean objectExists(String ContainerName, String Name, String SharedAccessSignature)
	{
		// Sent without extra headers; 404 gives false.
		int Code = getBlobProperties(ContainerName, Name, SharedAccessSignature, null);
		if ((Code != 200) && (Code != 404))
			raiseServerError(Code);
		return Code == 200;
	}

	public final void deleteObject(String ContainerName, String Name)
	{
		deleteObject(ContainerName, Name, "");
	}

	public final void deleteObject(String ContainerName, String Name, String SharedAccessSignature)
	{
		TElWinAzureBaseParams Pars = new TElWinAzureBaseParams(ContainerName, Name, SharedAccessSignature, null);
		try
		{
			// An empty slot, so there is no object to free after the delete.
			dsDeleteObject(new TElCustomDataStorageObject[1], Pars);
		}
		finally
		{
			Pars.Free();
		}
	}

	/**
	 * The blob's Content-MD5 as the service keeps it, the tag that getLocalETag makes of the same
	 * data (the ETag header is an opaque version tag that no local data matches).
	 */
	public final String getRemoteETag(String ContainerName, String Name)
	{
		// Always signed with the account key.
		int Code = getBlobProperties(ContainerName, Name, "", null);
		if (Code != 200)
			raiseServerError(Code);
		// Empty when the service keeps no Content-MD5 for the blob.
		return responseHeader("Content-MD5");
	}

	public final String getRemoteETag(TElWinAzureDataStorageObject Obj)
	{
		return getRemoteETag(Obj.getContainerName(), Obj.getName());
	}

	/**
	 * The MD5 of the data from the stream's position on, in base64: the form of the Content-MD5
	 * that the service keeps for a blob sent whole.
	 */
	public final String getLocalETag(TElStream Stream)
	{
		// No crypto provider is given, so the hash function uses its default.
		TElHashFunction HF = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
		try
		{
			byte[] Buf = new byte[65536];
			int Len;
			// Reads until read returns 0 or less, leaving the stream at its end.
			while ((Len = Stream.read(Buf, 0, Buf.length)) > 0)
				HF.update(Buf, 0, Len);
			return SBEncoding.base64EncodeArray(HF.finish(), false);
		}
		finally
		{
			HF.Free();
		}
	}

	public final String getLocalETag(String Filename)
	{
		// Opened for reading only and closed on every path.
		TElFileStream Stream = new TElFileStream(Filename, "r", false);
		try
		{
			return getLocalETag(Stream);
		}
		finally
		{
			Stream.Free();
		}
	}

	/**
	 * Blobs have no access control lists of their own (access is set per container).
	 */
	public final String getObjectACL(String ContainerName, String Name)
	{
		// Throws in every case; the object overload below only forwards here.
		throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_NOT_IMPLEMENTED, SBWinAzureDataStorage.SNotImplemented);
	}

	public final String getObjectACL(TElWinAzureDataStorageObject Obj)
	{
		return getObjectACL(Obj.getContainerName(), Obj.getName());
	}

	public final void setObjectACL(String ContainerName, String Name, String ACL)
	{
		// Throws in every case; the object overload below only forwards here.
		throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_NOT_IMPLEMENTED, SBWinAzureDataStorage.SNotImplemented);
	}

	public final void setObjectACL(TElWinAzureDataStorageObject Obj, String ACL)
	{
		setObjectACL(Obj.getContainerName(), Obj.getName(), ACL);
	}

	/**
	 * Resizes a page blob (a multiple of 512 bytes).
	 */
	public final void setObjectAllocatedSize(String ContainerName, String Name, long NewSize)
	{
		// Negative sizes and sizes off the page grid are rejected: 4096 passes, 4000 fails.
		if ((NewSize < 0) || (NewSize % PAGE_SIZE != 0))
			throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, SBWinAzureDataStorage.SBadDataLength);
		TElStringList Headers = new TElStringList();
		try
		{
			// The new size is passed in a header; the request itself has no body.
			Headers.add("x-ms-blob-content-length: " + NewSize);
			prepareHTTPRequest("", Headers, null);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[] { Headers });
		}
		// Set Blob Properties answers 200. The request is always signed with the account key.
		int Code = sendRequest("PUT", composeURL(ContainerName, Name, "comp=properties", ""), null);
		if (Code != 200)
			raiseServerError(Code);
	}

	// ---- creating and writing

	public final TElWinAzureDataStorageObject createObject(String ContainerName, String Name)
	{
		// These overloads all pass InitialSize -1, which gives a block blob.
		return createObject(ContainerName, Name, "", "", "", "", null, null, "", null, -1L);
	}

	public final TElWinAzureDataStorageObject createObject(String ContainerName, String Name, TElCustomDataStorageSecurityHandler Handler)
	{
		return createObject(ContainerName, Name, "", "", "", "", null, null, "", Handler, -1L);
	}

	public final TElWinAzureDataStorageObject createObject(String ContainerName, String Name, long InitialSize)
	{
		return createObject(ContainerName, Name, "", "", "", "", null, null, "", null, InitialSize);
	}

	public final TElWinAzureDataStorageObject createObject(String ContainerName, String Name, TElCustomDataStorageSecurityHandler Handler, long InitialSize)
	{
		return createObject(ContainerName, Name, "", "", "", "", null, null, "", Handler, InitialSize);
	}

	public final TElWinAzureDataStorageObject createObject(String ContainerName, String Name, String SharedAccessSignature)
	{
		return createObject(ContainerName, Name, "", "", "", "", null, null, SharedAccessSignature, null, -1L);
	}

	public final TElWinAzureDataStorageObject createObject(String ContainerName, String Name, String SharedAccessSignature, TElCustomDataStorageSecurityHandler Handler)
	{
		return createObject(ContainerName, Name, "", "", "", "", null, null, SharedAccessSignature, Handler, -1L);
	}

	public final TElWinAzureDataStorageObject createObject(String ContainerName, String Name, long InitialSize, String SharedAccessSignature)
	{
		return createObject(ContainerName, Name, "", "", "", "", null, null, SharedAccessSignature, null, InitialSize);
	}

	public final TElWinAzureDataStorageObject createObject(String ContainerName, String Name, String ContentType, String ContentEncoding, String ContentLanguage, TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler, long InitialSize)
	{
		return createObject(ContainerName, Name, ContentType, ContentEncoding, ContentLanguage, "", Metadata, Headers, "", Handler, InitialSize);
	}

	public final TElWinAzureDataStorageObject createObject(String ContainerName, String Name, String ContentType, String ContentEncoding, String ContentLanguage, String ContentMD5, TElStringList Metadata, TElStringList Headers, long InitialSize)
	{
		return createObject(ContainerName, Name, ContentType, ContentEncoding, ContentLanguage, ContentMD5, Metadata, Headers, "", null, InitialSize);
	}

	public final TElWinAzureDataStorageObject createObject(String ContainerName, String Name, String ContentType, String ContentEncoding, String ContentLanguage, TElStringList Metadata, TElStringList Headers, String SharedAccessSignature, TElCustomDataStorageSecurityHandler Handler, long InitialSize)
	{
		return createObject(ContainerName, Name, ContentType, ContentEncoding, ContentLanguage, "", Metadata, Headers, SharedAccessSignature, Handler, InitialSize);
	}

	public final TElWinAzureDataStorageObject createObject(String ContainerName, String Name, String ContentType, String ContentEncoding, String ContentLanguage, String ContentMD5, TElStringList Metadata, TElStringList Headers, String SharedAccessSignature, long InitialSize)
	{
		return createObject(ContainerName, Name, ContentType, ContentEncoding, ContentLanguage, ContentMD5, Metadata, Headers, SharedAccessSignature, null, InitialSize);
	}

	/**
	 * Creates an empty blob (a page blob of InitialSize bytes when that is 0 or more) and returns
	 * its object; without Overwrite an existing blob is an error.
	 */
	protected final TElWinAzureDataStorageObject createObject(String ContainerName, String Name, String ContentType, String ContentEncoding, String ContentLanguage, String ContentMD5, TElStringList Metadata, TElStringList Headers, String SharedAccessSignature, TElCustomDataStorageSecurityHandler Handler, long InitialSize)
	{
		// Without overwrite an extra HEAD request checks the name first; with overwrite, any
		// existing blob is replaced.
		if (!FOverwrite && objectExists(ContainerName, Name, SharedAccessSignature))
			throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_OBJECT_EXISTS, SBWinAzureDataStorage.SObjectAlreadyExists);
		// An empty stream gives a total of 0, so a block blob is created by a single empty Put
		// Blob and a page blob without page writes.
		TElMemoryStream Empty = new TElMemoryStream();
		try
		{
			writeObject(ContainerName, Name, SharedAccessSignature, Empty, ContentType, ContentEncoding, ContentLanguage, ContentMD5, Metadata, Headers, Handler, InitialSize);
		}
		finally
		{
			Empty.Free();
		}
		// The returned object comes from a separate HEAD request after the write.
		return acquireObject(ContainerName, Name, SharedAccessSignature);
	}

	public final void writeObject(String ContainerName, String Name, TElStream Data, TElCustomDataStorageSecurityHandler Handler)
	{
		writeObject(ContainerName, Name, "", Data, "", "", "", "", null, null, Handler, -1L);
	}

	public final void writeObject(String ContainerName, String Name, TElStream Data, String ContentType, String ContentEncoding, String ContentLanguage, TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler)
	{
		writeObject(ContainerName, Name, "", Data, ContentType, ContentEncoding, ContentLanguage, "", Metadata, Headers, Handler, -1L);
	}

	public final void writeObject(String ContainerName, String Name, TElStream Data, String ContentType, String ContentEncoding, String ContentLanguage, String ContentMD5, TElStringList Metadata, TElStringList Headers)
	{
		writeObject(ContainerName, Name, "", Data, ContentType, ContentEncoding, ContentLanguage, ContentMD5, Metadata, Headers, null, -1L);
	}

	public final void writeObject(String ContainerName, String Name, String SharedAccessSignature, TElStream Data, TElCustomDataStorageSecurityHandler Handler)
	{
		writeObject(ContainerName, Name, SharedAccessSignature, Data, "", "", "", "", null, null, Handler, -1L);
	}

	public final void writeObject(String ContainerName, String Name, String SharedAccessSignature, TElStream Data, String ContentType, String ContentEncoding, String ContentLanguage, TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler)
	{
		writeObject(ContainerName, Name, SharedAccessSignature, Data, ContentType, ContentEncoding, ContentLanguage, "", Metadata, Headers, Handler, -1L);
	}

	public final void writeObject(String ContainerName, String Name, String SharedAccessSignature, TElStream Data, String ContentType, String ContentEncoding, String ContentLanguage, String ContentMD5, TElStringList Metadata, TElStringList Headers)
	{
		writeObject(ContainerName, Name, SharedAccessSignature, Data, ContentType, ContentEncoding, ContentLanguage, ContentMD5, Metadata, Headers, null, -1L);
	}

	public final void writeObject(TElWinAzureDataStorageObject Obj, TElStream Data, String ContentType, String ContentEncoding, String ContentLanguage, TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler)
	{
		TElWinAzureObjectWriteParams Pars = new TElWinAzureObjectWriteParams(Obj.getContainerName(), Obj.getName(), "", ContentType, ContentEncoding,
			ContentLanguage, "", Metadata, Headers, -1L);
		try
		{
			// Count 0 writes from the stream's position to its end; the object is passed so its
			// ETag gets updated.
			dsWriteObject(Data, 0, Obj, Pars, Handler);
		}
		finally
		{
			Pars.Free();
		}
	}

	/**
	 * Writes Data (from its position to its end) as the blob, through Handler when given.
	 */
	protected final void writeObject(String ContainerName, String Name, String SharedAccessSignature, TElStream Data, String ContentType, String ContentEncoding, String ContentLanguage, String ContentMD5, TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler, long InitialSize)
	{
		// Names are checked locally before any request.
		validateContainerName(ContainerName);
		validateBlobName(Name);
		TElWinAzureObjectWriteParams Pars = new TElWinAzureObjectWriteParams(ContainerName, Name, SharedAccessSignature, ContentType, ContentEncoding,
			ContentLanguage, ContentMD5, Metadata, Headers, InitialSize);
		try
		{
			// No object is passed, so the write works from the parameters alone.
			dsWriteObject(Data, 0, null, Pars, Handler);
		}
		finally
		{
			Pars.Free();
		}
	}

	// ---- reading

	public final void readObject(String ContainerName, String Name, TElStream Strm)
	{
		// msoaNone with no date, ETag or sequence number sends no condition headers.
		readObject(ContainerName, Name, "", Strm, TSBWinAzureObjectAccessCondition.msoaNone, null, "", 0, null, null, null, null, null, null, null);
	}

	public final void readObject(String ContainerName, String Name, TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum)
	{
		readObject(ContainerName, Name, "", Strm, Condition, DateTime, ETag, SeqNum, null, null, null, null, null, null, null);
	}

	public final void readObject(String ContainerName, String Name, TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TElStringList Headers, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjETag)
	{
		readObject(ContainerName, Name, "", Strm, Condition, DateTime, ETag, SeqNum, Metadata, Headers, ObjContentType, ObjContentEncoding, ObjContentLanguage, null, ObjETag);
	}

	public final void readObject(String ContainerName, String Name, TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TElStringList Headers, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjContentMD5, TSBString ObjETag)
	{
		readObject(ContainerName, Name, "", Strm, Condition, DateTime, ETag, SeqNum, Metadata, Headers, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjContentMD5, ObjETag);
	}

	public final void readObject(String ContainerName, String Name, String SharedAccessSignature, TElStream Strm)
	{
		readObject(ContainerName, Name, SharedAccessSignature, Strm, TSBWinAzureObjectAccessCondition.msoaNone, null, "", 0, null, null, null, null, null, null, null);
	}

	public final void readObject(String ContainerName, String Name, String SharedAccessSignature, TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum)
	{
		readObject(ContainerName, Name, SharedAccessSignature, Strm, Condition, DateTime, ETag, SeqNum, null, null, null, null, null, null, null);
	}

	public final void readObject(String ContainerName, String Name, String SharedAccessSignature, TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TElStringList Headers, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjETag)
	{
		readObject(ContainerName, Name, SharedAccessSignature, Strm, Condition, DateTime, ETag, SeqNum, Metadata, Headers, ObjContentType, ObjContentEncoding, ObjContentLanguage, null, ObjETag);
	}

	/**
	 * Reads the blob into Strm; the TSBString holders given get its content properties and
	 * Metadata its user metadata.
	 */
	public final void readObject(String ContainerName, String Name, String SharedAccessSignature, TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TElStringList Headers, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjContentMD5, TSBString ObjETag)
	{
		// The parameters collect the response properties that returnProperties hands back after
		// the read.
		TElWinAzureObjectReadParams Pars = new TElWinAzureObjectReadParams(ContainerName, Name, SharedAccessSignature, Condition, DateTime, ETag, SeqNum, Headers, Metadata);
		try
		{
			TElCustomDataStorageSecurityHandler[] Handler = new TElCustomDataStorageSecurityHandler[1];
			// The read may settle on a security handler; with no object to keep it, it is freed
			// right away.
			dsReadObject(Strm, null, Pars, Handler);
			if (Handler[0] != null)
				Handler[0].Free();
			// Reached only after a successful read, so the holders never get values from a failed
			// one.
			returnProperties(Pars, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjContentMD5, ObjETag);
		}
		finally
		{
			Pars.Free();
		}
	}

	public final void readObject(TElWinAzureDataStorageObject Obj, TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum)
	{
		readObject(Obj, "", Strm, Condition, DateTime, ETag, SeqNum, null, null, null, null, null, null, null);
	}

	public final void readObject(TElWinAzureDataStorageObject Obj, String SharedAccessSignature, TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum)
	{
		readObject(Obj, SharedAccessSignature, Strm, Condition, DateTime, ETag, SeqNum, null, null, null, null, null, null, null);
	}

	public final void readObject(TElWinAzureDataStorageObject Obj, TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TElStringList Headers, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjETag)
	{
		readObject(Obj, "", Strm, Condition, DateTime, ETag, SeqNum, Metadata, Headers, ObjContentType, ObjContentEncoding, ObjContentLanguage, null, ObjETag);
	}

	public final void readObject(TElWinAzureDataStorageObject Obj, TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TElStringList Headers, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjContentMD5, TSBString ObjETag)
	{
		readObject(Obj, "", Strm, Condition, DateTime, ETag, SeqNum, Metadata, Headers, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjContentMD5, ObjETag);
	}

	/**
	 * Reads through the object, which keeps the security handler the read settles on.
	 */
	protected final void readObject(TElWinAzureDataStorageObject Obj, String SharedAccessSignature, TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TElStringList Headers, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjContentMD5, TSBString ObjETag)
	{
		TElWinAzureObjectReadParams Pars = new TElWinAzureObjectReadParams(Obj.getContainerName(), Obj.getName(), SharedAccessSignature, Condition, DateTime, ETag, SeqNum, Headers, Metadata);
		try
		{
			// The object's current handler goes in and whichever handler the read settles on is
			// kept by the object.
			TElCustomDataStorageSecurityHandler[] Handler = new TElCustomDataStorageSecurityHandler[] { Obj.FHandler };
			dsReadObject(Strm, Obj, Pars, Handler);
			adoptHandler(Obj, Handler[0]);
			returnProperties(Pars, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjContentMD5, ObjETag);
		}
		finally
		{
			Pars.Free();
		}
	}

	protected static void adoptHandler(TElCustomDataStorageObject Obj, TElCustomDataStorageSecurityHandler Handler)
	{
		// A handler different from the current one replaces it and the old one is freed; a null
		// result keeps the current handler.
		if ((Handler != null) && (Handler != Obj.FHandler))
		{
			if (Obj.FHandler != null)
				Obj.FHandler.Free();
			Obj.FHandler = Handler;
		}
	}

	protected static void returnProperties(TElWinAzureObjectReadParams Pars, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjContentMD5, TSBString ObjETag)
	{
		// Holders that are null are skipped, so callers pick which properties they want back.
		if (ObjContentType != null)
			TSBString.assign(Pars.getObjContentType()).fpcDeepCopy(ObjContentType);
		if (ObjContentEncoding != null)
			TSBString.assign(Pars.getObjContentEncoding()).fpcDeepCopy(ObjContentEncoding);
		if (ObjContentLanguage != null)
			TSBString.assign(Pars.getObjContentLanguage()).fpcDeepCopy(ObjContentLanguage);
		if (ObjContentMD5 != null)
			TSBString.assign(Pars.getObjContentMD5()).fpcDeepCopy(ObjContentMD5);
		if (ObjETag != null)
			TSBString.assign(Pars.getObjETag()).fpcDeepCopy(ObjETag);
	}

	public final void readBlock(String ContainerName, String Name, TElStream Strm, long Offset, long Size, TSBLong Read)
	{
		readBlock(ContainerName, Name, "", Strm, Offset, Size, Read, TSBWinAzureObjectAccessCondition.msoaNone, null, "", 0, null, null, null, null, null, null, null);
	}

	public final void readBlock(String ContainerName, String Name, TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum)
	{
		readBlock(ContainerName, Name, "", Strm, Offset, Size, Read, Condition, DateTime, ETag, SeqNum, null, null, null, null, null, null, null);
	}

	public final void readBlock(String ContainerName, String Name, TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TElStringList Headers, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjETag)
	{
		readBlock(ContainerName, Name, "", Strm, Offset, Size, Read, Condition, DateTime, ETag, SeqNum, Metadata, Headers, ObjContentType, ObjContentEncoding, ObjContentLanguage, null, ObjETag);
	}

	public final void readBlock(String ContainerName, String Name, TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TElStringList Headers, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjContentMD5, TSBString ObjETag)
	{
		readBlock(ContainerName, Name, "", Strm, Offset, Size, Read, Condition, DateTime, ETag, SeqNum, Metadata, Headers, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjContentMD5, ObjETag);
	}

	public final void readBlock(String ContainerName, String Name, String SharedAccessSignature, TElStream Strm, long Offset, long Size, TSBLong Read)
	{
		readBlock(ContainerName, Name, SharedAccessSignature, Strm, Offset, Size, Read, TSBWinAzureObjectAccessCondition.msoaNone, null, "", 0, null, null, null, null, null, null, null);
	}

	public final void readBlock(String ContainerName, String Name, String SharedAccessSignature, TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum)
	{
		readBlock(ContainerName, Name, SharedAccessSignature, Strm, Offset, Size, Read, Condition, DateTime, ETag, SeqNum, null, null, null, null, null, null, null);
	}

	public final void readBlock(String ContainerName, String Name, String SharedAccessSignature, TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TElStringList Headers, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjETag)
	{
		readBlock(ContainerName, Name, SharedAccessSignature, Strm, Offset, Size, Read, Condition, DateTime, ETag, SeqNum, Metadata, Headers, ObjContentType, ObjContentEncoding, ObjContentLanguage, null, ObjETag);
	}

	/**
	 * Reads Size bytes of the blob from Offset into Strm; Read gets the count read.
	 */
	public final void readBlock(String ContainerName, String Name, String SharedAccessSignature, TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TElStringList Headers, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjContentMD5, TSBString ObjETag)
	{
		TElWinAzureObjectReadParams Pars = new TElWinAzureObjectReadParams(ContainerName, Name, SharedAccessSignature, Condition, DateTime, ETag, SeqNum, Headers, Metadata);
		try
		{
			TElCustomDataStorageSecurityHandler[] Handler = new TElCustomDataStorageSecurityHandler[1];
			// The count travels in an array so dsReadBlock can set it, and is copied back into
			// Read.
			long[] ReadCount = new long[] { Read.value };
			dsReadBlock(Offset, Size, Strm, ReadCount, null, Pars, Handler);
			Read.value = ReadCount[0];
			// With no object to keep it, the handler is freed once the read is done.
			if (Handler[0] != null)
				Handler[0].Free();
			returnProperties(Pars, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjContentMD5, ObjETag);
		}
		finally
		{
			Pars.Free();
		}
	}

	public final void readBlock(TElWinAzureDataStorageObject Obj, TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum)
	{
		readBlock(Obj, Strm, Offset, Size, Read, Condition, DateTime, ETag, SeqNum, null, null, null, null, null, null, null);
	}

	public final void readBlock(TElWinAzureDataStorageObject Obj, TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TElStringList Headers, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjETag)
	{
		readBlock(Obj, Strm, Offset, Size, Read, Condition, DateTime, ETag, SeqNum, Metadata, Headers, ObjContentType, ObjContentEncoding, ObjContentLanguage, null, ObjETag);
	}

	public final void readBlock(TElWinAzureDataStorageObject Obj, TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TElStringList Headers, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjContentMD5, TSBString ObjETag)
	{
		TElWinAzureObjectReadParams Pars = new TElWinAzureObjectReadParams(Obj.getContainerName(), Obj.getName(), "", Condition, DateTime, ETag, SeqNum, Headers, Metadata);
		try
		{
			TElCustomDataStorageSecurityHandler[] Handler = new TElCustomDataStorageSecurityHandler[] { Obj.FHandler };
			long[] ReadCount = new long[] { Read.value };
			dsReadBlock(Offset, Size, Strm, ReadCount, Obj, Pars, Handler);
			Read.value = ReadCount[0];
			adoptHandler(Obj, Handler[0]);
			returnProperties(Pars, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjContentMD5, ObjETag);
		}
		finally
		{
			Pars.Free();
		}
	}

	// ---- copying

	public final TElCustomDataStorageObject copyObject(String ContainerName, String Name, String DestContainerName, String DestName, TElCustomDataStorageSecurityHandler NewHandler)
	{
		// Both signatures are empty, so source and destination use the account key.
		return copyObject(ContainerName, Name, "", DestContainerName, DestName, "", NewHandler);
	}

	/**
	 * Copies the blob; a protected one is re-encrypted for NewHandler (see dsCopyObject).
	 */
	public final TElCustomDataStorageObject copyObject(String ContainerName, String Name, String SharedAccessSignature, String DestContainerName, String DestName, String DestSharedAccessSignature, TElCustomDataStorageSecurityHandler NewHandler)
	{
		// The constructor takes the destination before the source, with no conditions, headers or
		// metadata.
		TElWinAzureObjectCopyParams Pars = new TElWinAzureObjectCopyParams(DestContainerName, DestName, DestSharedAccessSignature, ContainerName, Name,
			SharedAccessSignature, TSBWinAzureObjectAccessCondition.msoaNone, null, "", TSBWinAzureObjectAccessCondition.msoaNone, null, "", null, null);
		try
		{
			TElCustomDataStorageSecurityHandler[] Handler = new TElCustomDataStorageSecurityHandler[1];
			TElCustomDataStorageObject Result = dsCopyObject(null, Pars, Handler, NewHandler);
			// The handler used to read the source is freed here; NewHandler stays with the caller.
			if (Handler[0] != null)
				Handler[0].Free();
			return Result;
		}
		finally
		{
			Pars.Free();
		}
	}

	public final TElCustomDataStorageObject copyObject(TElWinAzureDataStorageObject Obj, String DestContainerName, String DestName, TElCustomDataStorageSecurityHandler NewHandler)
	{
		TElWinAzureObjectCopyParams Pars = new TElWinAzureObjectCopyParams(DestContainerName, DestName, "", Obj.getContainerName(), Obj.getName(),
			"", TSBWinAzureObjectAccessCondition.msoaNone, null, "", TSBWinAzureObjectAccessCondition.msoaNone, null, "", null, null);
		try
		{
			TElCustomDataStorageSecurityHandler[] Handler = new TElCustomDataStorageSecurityHandler[1];
			// The object's handler is passed only when it can decrypt the source.
			if ((Obj.FHandler != null) && Obj.FHandler.canDecrypt())
				Handler[0] = Obj.FHandler;
			TElCustomDataStorageObject Result = dsCopyObject(Obj, Pars, Handler, NewHandler);
			// Any new handler the copy settled on replaces the object's, as in the reading
			// overloads.
			adoptHandler(Obj, Handler[0]);
			return Result;
		}
		finally
		{
			Pars.Free();
		}
	}

	public final TElCustomDataStorageObject copyObject(String ContainerName, String Name, String DestContainerName, String DestName, boolean PreserveMetadata, TElStringList Metadata)
	{
		return copyObject(ContainerName, Name, "", DestContainerName, DestName, "", TSBWinAzureObjectAccessCondition.msoaNone, null, "",
			TSBWinAzureObjectAccessCondition.msoaNone, null, "", PreserveMetadata, Metadata, null);
	}

	public final TElCustomDataStorageObject copyObject(String ContainerName, String Name, String DestContainerName, String DestName, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, TSBWinAzureObjectAccessCondition DestCondition, Date DestDateTime, String DestETag, boolean PreserveMetadata, TElStringList Metadata, TElStringList Headers)
	{
		return copyObject(ContainerName, Name, "", DestContainerName, DestName, "", Condition, DateTime, ETag, DestCondition, DestDateTime, DestETag, PreserveMetadata, Metadata, Headers);
	}

	public final TElCustomDataStorageObject copyObject(String ContainerName, String Name, String SharedAccessSignature, String DestContainerName, String DestName, String DestSharedAccessSignature, boolean PreserveMetadata, TElStringList Metadata)
	{
		return copyObject(ContainerName, Name, SharedAccessSignature, DestContainerName, DestName, DestSharedAccessSignature, TSBWinAzureObjectAccessCondition.msoaNone,
			null, "", TSBWinAzureObjectAccessCondition.msoaNone, null, "", PreserveMetadata, Metadata, null);
	}

	/**
	 * Copies the blob as it is stored (a protected blob stays protected with the same key); the
	 * copy gets the source's metadata, or Metadata when that isn't preserved.
	 */
	public final TElCustomDataStorageObject copyObject(String ContainerName, String Name, String SharedAccessSignature, String DestContainerName, String DestName, String DestSharedAccessSignature, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, TSBWinAzureObjectAccessCondition DestCondition, Date DestDateTime, String DestETag, boolean PreserveMetadata, TElStringList Metadata, TElStringList Headers)
	{
		// Only the destination container is checked locally; the source is checked by the service.
		validateContainerName(DestContainerName);
		TElWinAzureObjectCopyParams Pars = new TElWinAzureObjectCopyParams(DestContainerName, DestName, DestSharedAccessSignature, ContainerName, Name,
			SharedAccessSignature, Condition, DateTime, ETag, DestCondition, DestDateTime, DestETag, Headers, Metadata);
		try
		{
			// An empty array means no new security metadata, so a protected source stays protected
			// as stored; progress goes to the default handler.
			return dsRawCopyObject(null, Pars, SBUtils.emptyArray(), PreserveMetadata,
				new TSBDataStorageProgressFunc(this, "dsDefaultProgressFunc", new Class[] { TSBDataStorageOperation.class, long.class, long.class, TObject.class, TSBBoolean.class }));
		}
		finally
		{
			Pars.Free();
		}
	}

	// ---- properties

	public TElHTTPSClient getHTTPClient()
	{
		return FHTTPClient;
	}

	public void setHTTPClient(TElHTTPSClient Value)
	{
		// The client is used as set; the storage doesn't free it.
		FHTTPClient = Value;
	}

	public void setAccountName(String Value)
	{
		FAccountName = Value;
	}

	/**
	 * The account key, base64 as the portal shows it.
	 */
	public String getAccessKey()
	{
		return FAccessKey;
	}

	public void setAccessKey(String Value)
	{
		FAccessKey = Value;
	}

	public boolean getUseSSL()
	{
		return FUseSSL;
	}

	public void setUseSSL(boolean Value)
	{
		FUseSSL = Value;
	}

	public void setOnBeforeRequestSigning(TSBWinAzureBeforeRequestSigningEvent Value)
	{
		// The handler is copied into the existing holder, so the holder made in the constructor
		// stays in place.
		Value.fpcDeepCopy(FOnBeforeRequestSigning);
	}
}

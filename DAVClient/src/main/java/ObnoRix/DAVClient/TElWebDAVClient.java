/*
 * Performs WebDAV, WebDAV ACL and CardDAV operations by issuing requests through one assigned
 * TElHTTPSWebDAVClient and turning its replies into property lists, storage objects, principals,
 * locks and vCards. Most public methods follow the same sequence: require FHTTPSWebDAVClient,
 * point its output stream at a fresh memory stream (or at the caller's stream for downloads), send
 * one request with a URL passed through urlEncodeInt, check the status, then parse the multistatus
 * XML. setBaseURL is the setup step: it builds FBaseURL and FServerURL, sends OPTIONS to detect
 * DAV classes and extensions, and may resolve the current user principal and its address book
 * collections. Content ranges, custom headers, If-Match and content type live on the shared HTTP
 * client, so the methods that change them reset them in finally blocks. Multi-response REPORT
 * results are walked through matching First, Next and Close calls that share one
 * TElCardDavReportContext.
 */
package ObnoRix.DAVClient;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElDiskFileSystemAdapter;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TElVFSOutputFileStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBFileTransferMode;
import ObnoRix.Base.TSBFileType;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBSeekOrigin;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.EElWebDAVClientError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElCardDavFilter;
import ObnoRix.DAVCommon.TElVCard;
import ObnoRix.DAVCommon.TElWebDAVACL;
import ObnoRix.DAVCommon.TElWebDAVACLRestrictions;
import ObnoRix.DAVCommon.TElWebDAVLock;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfo;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfoList;
import ObnoRix.DAVCommon.TSBWebDAVDepth;
import ObnoRix.DAVCommon.TSBWebDAVLockScope;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPClient.TSBHTTPRedirectionEvent;

import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Instance state is shared by the request methods. FBaseURL is the default target for list and for
 * the file-name upload overload. FServerURL prefixes relative hrefs in getFullURL. The feature
 * flags are written only by detectServerFeatures. All requests go through one FHTTPSWebDAVClient
 * whose output stream and request parameters each call reassigns, so a call relies on the previous
 * one having restored what it changed.
 */
public class TElWebDAVClient extends TSBBaseObject
{
/**
 * Every public request method checks this first and throws with
 * SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT when it is null. It is assigned through
 * setHTTPSWebDAVClient, which also hooks doRedirection onto it, so redirects can rewrite FBaseURL.
 */
protected TElHTTPSWebDAVClient FHTTPSWebDAVClient;
	// Base URL of the server
protected String FBaseURL = SBStrUtils.EmptyString;
/**
 * Holds scheme, "://", host and optional port, with no path, as built by setBaseURL. getFullURL
 * prefixes relative hrefs returned by the server with it. For scheme https with no port in the
 * address, ":443" is appended. For http with no port, nothing is appended.
 */
protected String FServerURL;
	// Owner of the resources being accessed
protected String FOwner = SBStrUtils.EmptyString;
	// Last listed URL
protected String FLastListedURL = SBStrUtils.EmptyString;
/**
 * When false, list frees and drops every parsed object whose getBackLink is true instead of adding
 * it to the caller's list. readCurrentUserPrincipal filters back links itself, so its address book
 * collection is not affected by this flag.
 */
protected boolean FIncludeBackLinks = true;
/**
 * When true, urlEncodeInt runs URLs through SBWebDAVCommon.urlEncodeEx before they go into a
 * request. Callers pass URLs in readable form either way. Turning it off sends them unchanged.
 */
protected boolean FEncodeURL = true;
	// WebDAV classes supported by the server
protected short FSupportedClasses;
/**
 * Set true by detectServerFeatures when a DAV header lists "access-control". Nothing in this class
 * sets it back to false. setBaseURL uses it to decide whether to read the current user principal.
 */
protected boolean FSupportsACL;
/**
 * Set true by detectServerFeatures when a DAV header lists "addressbook". Like the other feature
 * flags, it is only ever raised, never cleared, for the life of the instance.
 */
protected boolean FSupportsAddressBook;
/**
 * Set true by detectServerFeatures when a DAV header lists "extended-mkcol". It is only raised,
 * never reset, by the shown code.
 */
protected boolean FSupportsExtendedMkCol;
/**
 * Disk adapter returned by currentFSAdapter whenever no FFileSystemAdapter has been assigned.
 * downloadFile and uploadFile open local files through it. It is freed in Destroy.
 */
protected TElCustomFileSystemAdapter FDefaultFSAdapter = new TElDiskFileSystemAdapter();
	// File system adapter, if set
protected TElCustomFileSystemAdapter FFileSystemAdapter;
	// Current user principal
protected TElWebDAVPrincipal FCurrentUserPrincipal;
/**
 * Set true only when readCurrentUserPrincipal resolves exactly one principal for the
 * current-user-principal href. No code here resets it, so once a setBaseURL call succeeds in that
 * step it stays true.
 */
protected boolean FAuthenticated = false;
/**
 * Records that the DAV header of some response has been parsed. readBaseParameters sets it after a
 * successful OPTIONS. readCurrentUserPrincipal parses the header from its own last PROPFIND only
 * when this is still false, which happens when OPTIONS failed.
 */
protected boolean FServerFeaturesDetected;
	// Address book URLs
protected TElStringList FAddressBookURLs;


/**
 * Sends OPTIONS to FBaseURL and reads the DAV classes from that reply. A failing status throws
 * before FServerFeaturesDetected is set. setBaseURL catches that failure and falls back to
 * principal discovery.
 */
protected final void readBaseParameters()
{
	TElMemoryStream MS = null;
	int Res = 0;

	// Cleared before the request so the class bits reflect only this server's reply, even when
	// setBaseURL is called again for another address. The boolean feature flags are not cleared
	// here.
	FSupportedClasses = (short)(0);
	MS = new TElMemoryStream();
	try
	{
		((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
		// FBaseURL goes out as stored, without urlEncodeInt, unlike the URLs of the other requests
		// in this class.
		Res = ((TElHTTPSClient)(FHTTPSWebDAVClient)).options(FBaseURL);

		if (!(SBWebDAVClient.httpSuccess(Res)))
			throw new EElWebDAVClientError("HTTP error", Res);

		// Must run right after options, while the client's response headers still belong to the
		// OPTIONS reply. Any request in between would replace the headers that
		// detectServerFeatures reads.
		detectServerFeatures();
		FServerFeaturesDetected = true;
	}
	finally
	{
		{
			// SBUtils.freeAndNil receives the object in a one-element array so it can release it
			// through the slot. Copying the slot back keeps the local in step with what the helper
			// leaves there. The same pattern is used for every freed object below.
			Object[] tempObject__0 = new Object[1];
			tempObject__0[0] = MS;
			SBUtils.freeAndNil(tempObject__0);
			MS = (TElMemoryStream)tempObject__0[0];
		}
	}
}


/**
 * Resolves the logged-in principal in three steps. It reads current-user-principal at FBaseURL. It
 * lists that principal with depth zero. Then it lists each of the principal's address book home
 * sets with depth one and appends every collection that is not a back link to FAddressBookURLs.
 * Errors from these requests propagate to setBaseURL's caller.
 */
protected final void readCurrentUserPrincipal()
{
	String FullURL = "";
	String URL = "";
	TElWebDAVPropertyInfo Prop = null;
	TElWebDAVPrincipalList List = null;
	TElWebDAVObjectList Objs = null;
	TElWebDAVStorageObject O = null;
	int i = 0;
	int j = 0;

	// readProperty asks for the property in the DAV: namespace and throws on a non-207 reply. A
	// property the server reports with an error status still comes back, with its status and any
	// leftover value.
	Prop = readProperty(FBaseURL, "current-user-principal");
	// stringIndexOf counts positions from 1, so a result below 1 means "unauthenticated" does not
	// occur in the value. Exactly one href is required. A missing or ambiguous principal skips all
	// further steps, and FAuthenticated stays false.
	if ((Prop != null) &&  ((SBStrUtils.stringIndexOf(Prop.getValue(), "unauthenticated") < 1) && (Prop.getHrefs().getCount() == 1)))
	{
		List = new TElWebDAVPrincipalList();
		try
		{
			// Hrefs in the reply may be server-relative, so getFullURL prefixes them with
			// FServerURL before they are requested.
			URL = getFullURL(Prop.getHrefs().getString(0));
			listPrincipals(URL, List, TSBWebDAVDepth.wddZero);
			// Any count other than one, including zero when readFromXML rejected the response,
			// leaves the principal unset and skips the address book scan.
			if (List.getCount() == 1)
			{
				// Cloned because List and the principals it holds are freed in the finally block
				// below. The stored copy must outlive them.
				FCurrentUserPrincipal = List.getObject(0).clone_2();
				FAuthenticated = true;
				int lastHomeSet = FCurrentUserPrincipal.getAddressbookHomeSet().getCount() - 1;
				// The index starts one below zero and is incremented at the top of the do-while,
				// so the loop visits 0 through lastHomeSet. The guard skips it when there are no
				// home sets. The inner loop over listed objects uses the same shape.
				i = 0;
				if (lastHomeSet >= i)
				{
					i--;
					do
					{
						i++;
						Objs = new TElWebDAVObjectList();
						try
						{
							FullURL = getFullURL(FCurrentUserPrincipal.getAddressbookHomeSet().getString(i));
							// SaveLastURL is false, so this background listing does not change
							// FLastListedURL, which list(Objects) uses to re-list what the caller
							// last asked for.
							list(FullURL, Objs, TSBWebDAVDepth.wddOne, false);
							{
								String[] tempvar__0 = new String[1];
								system.fpc_initialize_array_unicodestring(tempvar__0, 0);
								String[] vFullURL__0 = tempvar__0;
								vFullURL__0[0] = FullURL;
								// Releases FullURL's string once it has been used for the listing
								// request.
								SBUtils.releaseString(vFullURL__0);
								FullURL = vFullURL__0[0];	
							}
							int lastObject = Objs.getCount() - 1;
							j = 0;
							if (lastObject >= j)
							{
								j--;
								do
								{
									j++;
									O = Objs.getObject(j);
									// Only collections whose getBackLink is false are recorded,
									// and their full URLs are appended without removing URLs
									// already in the list.
									if (O.getCollection() &&  !O.getBackLink())
										FAddressBookURLs.add(O.getFullURL());
								}while(!(lastObject <= j));
							}
						}
						finally
						{
							{
								Object[] tempObject__1 = new Object[1];
								tempObject__1[0] = Objs;
								SBUtils.freeAndNil(tempObject__1);
								Objs = (TElWebDAVObjectList)tempObject__1[0];
							}
						}
					}while(!(lastHomeSet <= i));
				}
			}
		}
		finally
		{
			{
				Object[] tempObject__2 = new Object[1];
				tempObject__2[0] = List;
				SBUtils.freeAndNil(tempObject__2);
				List = (TElWebDAVPrincipalList)tempObject__2[0];
			}
		}
		// Reached only when the principal property was usable. The client's response headers now
		// come from whichever PROPFIND ran last here, and their DAV header fills in the server
		// features when OPTIONS did not.
		if (!FServerFeaturesDetected)
		{
			detectServerFeatures();
			FServerFeaturesDetected = true;
		}
	}
}


// Reads the DAV response headers and records the compliance classes and extensions the server reports
protected final void detectServerFeatures()
{
	TElStringTokenizer Tok = null;
	TElStringList ClassList = null;
	TElStringList Headers = null;
	int i = 0;
	int j = 0;

	// Holds every DAV header of the client's latest response, since a server may send the list
	// split over several headers.
	Headers = new TElStringList();
	try
	{
		((TElHTTPSClient)(FHTTPSWebDAVClient)).getHeadersByName(((TElHTTPSClient)(FHTTPSWebDAVClient)).getResponseHeaders(), "DAV", Headers);
		if (Headers.getCount() > 0)
		{
			int lastHeader = Headers.getCount() - 1;
			j = 0;
			if (lastHeader >= j)
			{
				j--;
				do
				{
					j++;
					// Each header gets its own tokenizer, and tokenizer and token list are freed
					// per header in the finally block below.
					Tok = new TElStringTokenizer();
					try
					{
						// Comma-separated, trimmed, with empty tokens dropped. For example, a
						// header "1, 2, access-control" yields tokens "1", "2" and
						// "access-control", so FSupportedClasses becomes 1|2 = 3 and FSupportsACL
						// becomes true.
						Tok.setSourceString(Headers.getString(j));
						Tok.setReturnEmptyTokens(false);
						Tok.setTrimSpaces(true);
						Tok.setDelimiters(",");
						ClassList = Tok.getAll();
						int lastClass = ClassList.getCount() - 1;
						i = 0;
						if (lastClass >= i)
						{
							i--;
							do
							{
								i++;
								// A compare result of 0 means the token equals the literal.
								// Classes "1", "2" and "3" map to bits 1, 2 and 4. Tokens not
								// listed here are ignored. Bits are only OR-ed in, so values from
								// several headers accumulate.
								if (system.fpc_unicodestr_compare_equal(ClassList.getString(i), "1") == 0)
									FSupportedClasses = (short)(FSupportedClasses | 1);
								else
									if (system.fpc_unicodestr_compare_equal(ClassList.getString(i), "2") == 0)
										FSupportedClasses = (short)(FSupportedClasses | 2);
									else
										if (system.fpc_unicodestr_compare_equal(ClassList.getString(i), "3") == 0)
											FSupportedClasses = (short)(FSupportedClasses | 4);
										else
											if (system.fpc_unicodestr_compare_equal(ClassList.getString(i), "addressbook") == 0)
												FSupportsAddressBook = true;
											else
												if (system.fpc_unicodestr_compare_equal(ClassList.getString(i), "extended-mkcol") == 0)
													FSupportsExtendedMkCol = true;
												else
													if (system.fpc_unicodestr_compare_equal(ClassList.getString(i), "access-control") == 0)
														FSupportsACL = true;
							}while(!(lastClass <= i));
						}
					}
					finally
					{
						{
							// The list returned by getAll is freed here together with its
							// tokenizer.
							Object[] tempObject__0 = new Object[1];
							tempObject__0[0] = ClassList;
							SBUtils.freeAndNil(tempObject__0);
							ClassList = (TElStringList)tempObject__0[0];
							Object[] tempObject__1 = new Object[1];
							tempObject__1[0] = Tok;
							SBUtils.freeAndNil(tempObject__1);
							Tok = (TElStringTokenizer)tempObject__1[0];
						}
					}
				}while(!(lastHeader <= j));
			}
		}
	}
	finally
	{
		{
			Object[] tempObject__2 = new Object[1];
			tempObject__2[0] = Headers;
			SBUtils.freeAndNil(tempObject__2);
			Headers = (TElStringList)tempObject__2[0];
		}
	}
}


/**
 * Request methods pass their URL through this, so FEncodeURL decides for all of them whether
 * urlEncodeEx is applied. With FEncodeURL false the input comes back unchanged.
 */
protected final String urlEncodeInt(String S)
{
	String result = "";

	if (!FEncodeURL)
		result = S;
	else
		result = SBWebDAVCommon.urlEncodeEx(S);

	return result;
}


/**
 * Fallback size lookup used by getFileSize. It sends HEAD and parses Content-Length. A failing
 * status throws. A missing header, or a header strToInt64 cannot parse, yields -1 unless
 * defaultExceptionHandler asks for the exception to propagate.
 */
protected final long getFileSize2(String URL)
{
	String SLength = "";
	long result = 0;
	TElMemoryStream MS = null;
	int Res = 0;

	// -1 is the "size unknown" value that getFileSize, downloadStream and uploadStream compare
	// against.
	result = -1;
	MS = new TElMemoryStream();
	try
	{
		((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
		// HEAD produces no body, but the client still needs an output stream, so a throwaway
		// memory stream is assigned.
		Res = ((TElHTTPSClient)(FHTTPSWebDAVClient)).head(urlEncodeInt(URL));
		if (!(SBWebDAVClient.httpSuccess(Res)))
			throw new EElWebDAVClientError("HTTP error", Res);

		SLength = ((TElHTTPSClient)(FHTTPSWebDAVClient)).getHeaderByName(((TElHTTPSClient)(FHTTPSWebDAVClient)).getResponseHeaders(), "Content-Length");
		if (!SBStrUtils.stringIsEmpty(SLength))
		{
			try
			{
				// A Content-Length of "1024" gives 1024. An unparsable value such as "12a" raises
				// inside strToInt64 and is handled by the catch below.
				result = SBStrUtils.strToInt64(SLength);
			}
			catch (Exception e)
			{
				// When defaultExceptionHandler returns true the exception is rethrown. Otherwise
				// it is swallowed and the size stays -1.
				if (SBUtils.defaultExceptionHandler(e))
				{
				throw e;
				}
				else
				result = -1;
			}
		}
	}
	finally
	{
		{
			Object[] tempObject__0 = new Object[1];
			tempObject__0[0] = MS;
			SBUtils.freeAndNil(tempObject__0);
			MS = (TElMemoryStream)tempObject__0[0];
			SLength = "";
		}
	}

	return result;
}


/**
 * Picks the caller-assigned adapter when there is one, otherwise the disk adapter created with the
 * instance. downloadFile and uploadFile open their local files through the result.
 */
protected final TElCustomFileSystemAdapter currentFSAdapter()
{
	TElCustomFileSystemAdapter result = null;

	if (FFileSystemAdapter != null)
		result = FFileSystemAdapter;
	else
		result = FDefaultFSAdapter;

	return result;
}


/**
 * Registered by setHTTPSWebDAVClient as the client's redirection handler. It moves FBaseURL to the
 * redirect target and always allows the redirect.
 */
protected final void doRedirection(TObject Sender, String OldURL, TSBString NewURL, TSBBoolean AllowRedirection)
{
	// TSBString.assign reads the new URL out of its holder, and addSlash gives FBaseURL the same
	// form setBaseURL stores.
	FBaseURL = SBWebDAVClient.addSlash(TSBString.assign(NewURL));
	// Writes true into the caller-supplied holder by deep-copying a fresh boolean holder into it,
	// which is how the result reaches the HTTP client.
	TSBBoolean.assign(true).fpcDeepCopy(AllowRedirection);
}


/**
 * Core listing routine behind every list overload. It sends PROPFIND with the first ten standard
 * DAV properties at the given depth, then turns each multistatus response into a
 * TElWebDAVStorageObject. Objects that fail to parse, or back links when FIncludeBackLinks is
 * false, are freed rather than added.
 */
protected final void list(String URL, TElWebDAVObjectList Objects, TSBWebDAVDepth Depth, boolean SaveLastURL)
{
	TElMemoryStream MS = null;
	TElWebDAVMultistatusResponse Resp = null;
	TElWebDAVStorageObject Obj = null;
	TElWebDAVPropertyInfoList Properties = null;
	int Res = 0;
	int i = 0;

	if (FHTTPSWebDAVClient != null)
	{
		MS = new TElMemoryStream();
		Resp = new TElWebDAVMultistatusResponse();
		Properties = new TElWebDAVPropertyInfoList();
		try
		{
			// Records the listed URL so that list(Objects) can list the same location again.
			// readCurrentUserPrincipal passes false to leave this untouched.
			if (SaveLastURL)
				FLastListedURL = SBWebDAVClient.addSlash(URL);
			
			// Adds WebDAVStandardProperties[0] through [9], ten entries. The loop exits after i
			// reaches 10, so the array must hold at least ten names.
			for(i = 1; true; i++)
			{
				Properties.add(new TElWebDAVPropertyInfo("DAV:", SBWebDAVCommon.WebDAVStandardProperties[i - 1], ""));
				if (i >= 10)
					break;
			}
			((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
			Res = FHTTPSWebDAVClient.propFind(urlEncodeInt(URL), Properties, false, Depth);
			if (SBWebDAVClient.httpSuccess(Res))
			{
				((TElStream)(MS)).setPosition((long)(0));
				Resp.loadFromStream(MS);
				int lastResponse = Resp.getCount() - 1;
				i = 0;
				if (lastResponse >= i)
				{
					i--;
					do
					{
						i++;
						// Each object is created with the URL that was listed, not the href of its
						// own response.
						Obj = new TElWebDAVStorageObject(this, URL);
						// Objects that parse and pass the back-link filter go to the caller's
						// list. Every other object is freed in the else branch, so none is left
						// unreferenced.
						if (Obj.readFromXML(Resp.getResponse(i)) &&  (FIncludeBackLinks || !(Obj.getBackLink())))
							Objects.add(Obj);
						else
						{
							{
								Object[] tempObject__0 = new Object[1];
								tempObject__0[0] = Obj;
								SBUtils.freeAndNil(tempObject__0);
								Obj = (TElWebDAVStorageObject)tempObject__0[0];
							}
						}
					}while(!(lastResponse <= i));
				}
			}
			else
				throw new EElWebDAVClientError("HTTP error", Res);
		}
		finally
		{
			{
				Object[] tempObject__1 = new Object[1];
				tempObject__1[0] = MS;
				SBUtils.freeAndNil(tempObject__1);
				MS = (TElMemoryStream)tempObject__1[0];
				Object[] tempObject__2 = new Object[1];
				tempObject__2[0] = Resp;
				SBUtils.freeAndNil(tempObject__2);
				Resp = (TElWebDAVMultistatusResponse)tempObject__2[0];
				Object[] tempObject__3 = new Object[1];
				tempObject__3[0] = Properties;
				SBUtils.freeAndNil(tempObject__3);
				Properties = (TElWebDAVPropertyInfoList)tempObject__3[0];
			}
		}
	}
	else
		throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
}


/**
 * Setup call that makes the instance usable. It normalises the address, derives FServerURL, probes
 * server features with OPTIONS and may resolve the current user principal. A missing HTTP client
 * throws. A failing OPTIONS is tolerated, but a failing principal lookup propagates.
 */
public final void setBaseURL(String Address)
{
	String Protocol = "";
	String Username = "";
	String Password = "";
	String Host = "";
	String Path = "";
	String Anch = "";
	String Params = "";
	int Port = 0;
	boolean OptionsFailed = false;

	if (FHTTPSWebDAVClient != null)
	{
		Address = SBStrUtils.stringTrim(Address);
		if (!(SBStrUtils.stringStartsWith(Address, "http", true)))
		{
			if (!(((TElHTTPSClient)(FHTTPSWebDAVClient)).getSSLEnabled()))
			{
				{
					String[] tempvar__0 = new String[1];
					system.fpc_initialize_array_unicodestring(tempvar__0, 0);
					String[] vAddress__0 = tempvar__0;
					vAddress__0[0] = Address;
					system.fpc_unicodestr_concat(vAddress__0, "http://", Address);
					Address = vAddress__0[0];	
				}
			}
			else
			{
				{
					String[] tempvar__0 = new String[1];
					system.fpc_initialize_array_unicodestring(tempvar__0, 0);
					String[] vAddress__0 = tempvar__0;
					vAddress__0[0] = Address;
					system.fpc_unicodestr_concat(vAddress__0, "https://", Address);
					Address = vAddress__0[0];	
				}
			}
		}
		// Stored after SBWebDAVClient.addSlash. upload(FilePath, Locks, Errors) appends a bare
		// file name to FBaseURL, so the stored form is what it builds on.
		FBaseURL = SBWebDAVClient.addSlash(Address);
		{
			String[] tpstr0={FBaseURL};
			String[] tpstr1={Protocol};
			String[] tpstr2={Username};
			String[] tpstr3={Password};
			String[] tpstr4={Host};
			short[] tpint0={(short)(Port)};
			String[] tpstr5={Path};
			String[] tpstr6={Anch};
			String[] tpstr7={Params};
			// parseURL returns its parts through one-element holders. The port arrives as a short,
			// and the & 0xffff below keeps ports above 32767 positive. For example, port 40000
			// comes back as -25536 and is restored to 40000.
			SBStrUtils.parseURL(tpstr0[0],true,tpstr1,tpstr2,tpstr3,tpstr4,tpint0,tpstr5,tpstr6,tpstr7);
			Protocol=tpstr1[0];
			Username=tpstr2[0];
			Password=tpstr3[0];
			Host=tpstr4[0];
			Port=tpint0[0] & 0xffff;
			Path=tpstr5[0];
			Anch=tpstr6[0];
			Params=tpstr7[0];
		};
		{
			String[] tempvar__1 = new String[1];
			system.fpc_initialize_array_unicodestring(tempvar__1, 0);
			String[] vFServerURL__0 = tempvar__1;
			vFServerURL__0[0] = FServerURL;
			String[] tempArr__0 = new String[3];
			system.fpc_initialize_array_unicodestring(tempArr__0, 0);
			String[] vtemp0__0 = tempArr__0;
			vtemp0__0[0] = Protocol;
			vtemp0__0[1] = "://";
			vtemp0__0[2] = Host;
			// FServerURL starts as protocol, "://" and host. The path, user information and
			// parameters are deliberately not included.
			system.fpc_unicodestr_concat_multi(vFServerURL__0, tempArr__0);
			FServerURL = vFServerURL__0[0];	
		}
		// Port 0 means the address named none. Only https then gets an explicit ":443", and http
		// keeps the bare host. An explicit port, for example 8080, is appended as ":8080" whatever
		// the scheme.
		if (Port == 0)
		{
			if (SBStrUtils.stringEquals(SBStrUtils.stringToLower(Protocol), "https"))
			{
				{
					String[] tempvar__2 = new String[1];
					system.fpc_initialize_array_unicodestring(tempvar__2, 0);
					String[] vFServerURL__1 = tempvar__2;
					vFServerURL__1[0] = FServerURL;
					system.fpc_unicodestr_concat(vFServerURL__1, FServerURL, ":443");
					FServerURL = vFServerURL__1[0];	
				}
			}
		}
		else
		{
			{
				String[] tempvar__2 = new String[1];
				system.fpc_initialize_array_unicodestring(tempvar__2, 0);
				String[] vFServerURL__1 = tempvar__2;
				vFServerURL__1[0] = FServerURL;
				String[] tempArr__0 = new String[3];
				system.fpc_initialize_array_unicodestring(tempArr__0, 0);
				String[] vtemp0__0 = tempArr__0;
				vtemp0__0[0] = FServerURL;
				vtemp0__0[1] = ":";
				vtemp0__0[2] = SBStrUtils.intToStr(Port);
				system.fpc_unicodestr_concat_multi(vFServerURL__1, tempArr__0);
				FServerURL = vFServerURL__1[0];	
			}
		}
		// A failed OPTIONS probe does not stop setup unless defaultExceptionHandler asks for the
		// exception to propagate. OptionsFailed records the failure so the principal lookup runs
		// as a second way to learn the server's features.
		try
		{
			readBaseParameters();
			OptionsFailed = false;
		}
		catch (Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e))
			{
			throw e;
			}
			else
			OptionsFailed = true;
		}
		// The principal is read when OPTIONS failed or the server advertises access-control. With
		// OPTIONS working and no ACL support the step is skipped, leaving FAuthenticated false.
		// Exceptions from readCurrentUserPrincipal are not caught here.
		if (OptionsFailed || FSupportsACL)
			readCurrentUserPrincipal();
		
	}
	else
		throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
}


/**
 * Assigning a client also installs doRedirection as its redirection handler. The handler is looked
 * up by method name and parameter types, so renaming doRedirection or changing its signature
 * breaks redirect handling. A null value only clears the field.
 */
public final void setHTTPSWebDAVClient(TElHTTPSWebDAVClient Value)
{
	FHTTPSWebDAVClient = Value;
	if (FHTTPSWebDAVClient != null)
	{
		((TElHTTPSClient)(FHTTPSWebDAVClient)).setOnRedirection(new TSBHTTPRedirectionEvent(this, "doRedirection", new Class[]{TObject.class, String.class, TSBString.class, TSBBoolean.class}));
	}
}


/**
 * Null is allowed and makes currentFSAdapter fall back to the default disk adapter.
 */
public final void setFileSystemAdapter(TElCustomFileSystemAdapter Value)
{
	FFileSystemAdapter = Value;
}


/**
 * FAddressBookURLs is allocated here because readCurrentUserPrincipal appends to it without
 * checking for null. Server features count as undetected until setBaseURL runs.
 */
public TElWebDAVClient()
{
	FCurrentUserPrincipal = null;
	FServerFeaturesDetected = false;
	FAddressBookURLs = new TElStringList();
}


/**
 * Releases the default adapter, the assigned file system adapter, the string fields and the
 * address book URL list before the base destructor. An adapter handed to setFileSystemAdapter is
 * released here too.
 */
@Override
public void Destroy()
{
	{
		Object[] tempObject__3 = new Object[1];
		tempObject__3[0] = FDefaultFSAdapter;
		SBUtils.freeAndNil(tempObject__3);
		FDefaultFSAdapter = (TElCustomFileSystemAdapter)tempObject__3[0];
	}
	{
		Object[] tempObject__4 = new Object[1];
		tempObject__4[0] = FFileSystemAdapter;
		SBUtils.freeAndNil(tempObject__4);
		FFileSystemAdapter = (TElCustomFileSystemAdapter)tempObject__4[0];
	}
	{
		String[] tempvar__0 = new String[1];
		system.fpc_initialize_array_unicodestring(tempvar__0, 0);
		String[] v__0 = tempvar__0;
		v__0[0] = FBaseURL;
		SBUtils.releaseString(v__0);
		FBaseURL = v__0[0];	
	}
	{
		String[] tempvar__1 = new String[1];
		system.fpc_initialize_array_unicodestring(tempvar__1, 0);
		String[] v__0 = tempvar__1;
		v__0[0] = FOwner;
		SBUtils.releaseString(v__0);
		FOwner = v__0[0];	
	}
	{
		String[] tempvar__2 = new String[1];
		system.fpc_initialize_array_unicodestring(tempvar__2, 0);
		String[] v__0 = tempvar__2;
		v__0[0] = FLastListedURL;
		SBUtils.releaseString(v__0);
		FLastListedURL = v__0[0];	
	}
	{
		Object[] tempObject__5 = new Object[1];
		tempObject__5[0] = FAddressBookURLs;
		SBUtils.freeAndNil(tempObject__5);
		FAddressBookURLs = (TElStringList)tempObject__5[0];
	}
	// Runs last, after this class's own fields have been released.
	super.Destroy();
}

    

    /**
     * Sends MKCOL for URL. When Locks is given, its tokens go in the If header. Otherwise the
     * header stays empty. Any failing status throws EElWebDAVClientError carrying that status as
     * its code.
     */
    public final void createCollection(String URL, TElWebDAVLockList Locks)
    {
	int Res = 0;
	String IfHeader = "";
	TElMemoryStream MS = null;
	if (FHTTPSWebDAVClient  !=  null)
	{
		if (Locks  !=  null)
		{
			// getToIfHeader renders all locks of the list into one If header value.
			IfHeader = Locks.getToIfHeader();
		}
		MS = new TElMemoryStream();
		try
		{
			FHTTPSWebDAVClient.setOutputStream(MS);
			// The reply body, if any, lands in MS and is discarded. Only the status code is
			// examined.
			Res = FHTTPSWebDAVClient.mkCol(urlEncodeInt(URL), IfHeader);
			if (!SBWebDAVClient.httpSuccess(Res))
				throw  new EElWebDAVClientError("HTTP error", Res);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{MS});
			SBUtils.releaseString(new String[]{IfHeader});
		}
	}
	else
	{
		throw  new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}
    }

    /**
     * Rejects non-collection parents with SB_WEBDAV_CLIENT_ERROR_COLLECTION_EXPECTED. The new URL
     * is Parent.getFullURL() followed directly by Name, with nothing inserted between, and the
     * parent's locks are sent with the request.
     */
    public final void createCollection(TElWebDAVStorageObject Parent, String Name)
    {
	if (!Parent.getCollection())
		throw  new EElWebDAVClientError("Collection object or URL is expected as a parameter", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_COLLECTION_EXPECTED);
	String[] tempVar = new String[1];
	system.fpc_initialize_array_unicodestring(tempVar,0);
	system.fpc_unicodestr_concat(tempVar,Parent.getFullURL(),Name);
	String URL = tempVar[0];
	createCollection(URL, Parent.getLocks());
    }

    /**
     * Re-lists the location of the last list call that saved its URL, falling back to FBaseURL
     * when nothing has been listed yet. In both cases the depth is one and the URL is saved again.
     */
    public final void list(TElWebDAVObjectList Objects)
    {
	if (!SBStrUtils.stringIsEmpty(FLastListedURL))
		list(FLastListedURL, Objects);
	else
		list(FBaseURL, Objects);
	
    }

    /**
     * Depth one returns the collection and its direct members.
     */
    public final void list(String URL, TElWebDAVObjectList Objects)
    {
	list(URL, Objects, TSBWebDAVDepth.wddOne);
    }

    /**
     * Passes SaveLastURL true, so every public list call updates FLastListedURL.
     */
    public final void list(String URL, TElWebDAVObjectList Objects, TSBWebDAVDepth Depth)
    {
	list(URL, Objects, Depth, true);
    }
    

    /**
     * Only collections can be listed. For a back-link object the parent URL is listed instead of
     * the object's own URL.
     */
    public final void list(TElWebDAVStorageObject Obj, TElWebDAVObjectList Objects)
    {
	if (!Obj.getCollection())
		throw  new EElWebDAVClientError("Collection object or URL is expected as a parameter", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_COLLECTION_EXPECTED);
	if (!Obj.getBackLink())
		list(Obj.getFullURL(), Objects);
	else
		list(Obj.getParentURL(), Objects);
    }

    /**
     * Sends DELETE with an optional If header built from Locks. On a 207 reply and a non-null
     * Errors, each multistatus response becomes a TElWebDAVErrorResponse appended to Errors. The
     * status check comes after that parsing, so Errors is filled even when the call then throws.
     */
    public final void deleteObject(String URL, TElWebDAVLockList Locks, 
    		TElWebDAVErrorList Errors)
    {
	int Res = 0;
	int i = 0;
	String IfHeader = "";
	TElMemoryStream MS = null;
	TElWebDAVMultistatusResponse Resp = null;
	TElWebDAVErrorResponse Err = null;
	if (FHTTPSWebDAVClient  !=  null)
	{
		if (Locks  !=  null)
		{
			IfHeader = Locks.getToIfHeader();
		}
		MS = new TElMemoryStream();
		try
		{
			FHTTPSWebDAVClient.setOutputStream(MS);
			Res = FHTTPSWebDAVClient.delete(urlEncodeInt(URL), IfHeader);
			// Rewound before any parsing, since the HTTP client wrote the body from the start and
			// left the position at the end.
			MS.setPosition(0L);
			// With Errors null a 207 body is ignored entirely and only the status decides the
			// outcome.
			if (Res == 207 && Errors  !=  null)
			{
				Resp = new TElWebDAVMultistatusResponse();
				Resp.loadFromStream(MS);
				try
				{
					int stop = Resp.getCount() - 1;
					for (i = 0; i <= stop; i++)
					{
						Err = new TElWebDAVErrorResponse(Resp.getResponse(i));
						Errors.add(Err);
					}
				}
				finally
				{
					SBUtils.freeAndNil(new Object[]{Resp});
				}
			}
			if (!SBWebDAVClient.httpSuccess(Res))
				throw  new EElWebDAVClientError("HTTP error", Res);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{MS});
			IfHeader = "";
		}
	}
	else
	{
		throw  new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}
    }

    /**
     * Sends the object's own locks so a locked resource can be deleted by its lock holder.
     */
    public final void deleteObject(TElWebDAVStorageObject Obj, TElWebDAVErrorList Errors)
    {
	deleteObject(Obj.getFullURL(), Obj.getLocks(), Errors);
    }

    /**
     * Sends COPY with depth infinity, so collections are copied with all members. Overwrite and
     * the optional If header go with the request. Per-resource failures from a 207 reply are
     * appended to Errors before the status check.
     */
    public final void copyObject(String SrcURL, String DestURL, boolean Overwrite, 
    		TElWebDAVLockList Locks, TElWebDAVErrorList Errors)
    {
	int Res = 0;
	int i = 0;
	String IfHeader = "";
	TElMemoryStream MS = null;
	TElWebDAVMultistatusResponse Resp = null;
	TElWebDAVErrorResponse Err = null;
	if (FHTTPSWebDAVClient  !=  null)
	{
		if (Locks  !=  null)
		{
			IfHeader = Locks.getToIfHeader();
		}
		MS = new TElMemoryStream();
		try
		{
			FHTTPSWebDAVClient.setOutputStream(MS);
			Res = FHTTPSWebDAVClient.copy(urlEncodeInt(SrcURL), urlEncodeInt(DestURL), 
				TSBWebDAVDepth.wddInfinity, Overwrite, IfHeader);
			MS.setPosition(0L);
			if (Res == 207 && Errors  !=  null)
			{
				Resp = new TElWebDAVMultistatusResponse();
				Resp.loadFromStream(MS);
				try
				{
					int stop = Resp.getCount() - 1;
					for (i = 0; i <= stop; i++)
					{
						Err = new TElWebDAVErrorResponse(Resp.getResponse(i));
						Errors.add(Err);
					}
				}
				finally
				{
					SBUtils.freeAndNil(new Object[]{Resp});
				}
			}
			if (!SBWebDAVClient.httpSuccess(Res))
				throw  new EElWebDAVClientError("HTTP error", Res);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{MS});
			IfHeader = "";
		}
	}
	else
	{
		throw  new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}
    }

    /**
     * Only the destination's locks are sent. The source's locks are not included in the If header.
     */
    public final void copyObject(TElWebDAVStorageObject Src, TElWebDAVStorageObject Dest, 
    		boolean Overwrite,TElWebDAVErrorList Errors)
    {
	copyObject(Src.getFullURL(), Dest.getFullURL(), Overwrite, Dest.getLocks(), Errors);
    }

    /**
     * Sends MOVE with depth infinity and the given Overwrite flag. Multistatus errors are
     * collected into Errors before the status check, as in copyObject.
     */
    public final void moveObject(String SrcURL, String DestURL, boolean Overwrite, 
    		TElWebDAVLockList Locks, TElWebDAVErrorList Errors)
    {
	int Res = 0;
	int i = 0;
	String IfHeader = "";
	TElMemoryStream MS = null;
	TElWebDAVMultistatusResponse Resp = null;
	TElWebDAVErrorResponse Err = null;
	if (FHTTPSWebDAVClient  !=  null)
	{
		if (Locks  !=  null)
		{
			IfHeader = Locks.getToIfHeader();
		}
		MS = new TElMemoryStream();
		try
		{
			FHTTPSWebDAVClient.setOutputStream(MS);
			Res = FHTTPSWebDAVClient.move(urlEncodeInt(SrcURL), urlEncodeInt(DestURL), 
				TSBWebDAVDepth.wddInfinity, Overwrite, IfHeader);
			MS.setPosition(0L);
			if (Res == 207 && Errors  !=  null)
			{
				Resp = new TElWebDAVMultistatusResponse();
				Resp.loadFromStream(MS);
				try
				{
					int stop = Resp.getCount() - 1;
					for (i = 0; i <= stop; i++)
					{
						Err = new TElWebDAVErrorResponse(Resp.getResponse(i));
						Errors.add(Err);
					}
				}
				finally
				{
					SBUtils.freeAndNil(new Object[]{Resp});
				}
			}
			if (!SBWebDAVClient.httpSuccess(Res))
				throw  new EElWebDAVClientError("HTTP error", Res);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{MS});
			IfHeader = "";
		}
	}
	else
	{
		throw  new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}
    }

    /**
     * Sends the locks of both source and destination. They are merged into a clone so the source
     * object's own lock list is not changed, and the clone is freed after the request.
     */
    public final void moveObject(TElWebDAVStorageObject Src, TElWebDAVStorageObject Dest, 
    		boolean Overwrite, TElWebDAVErrorList Errors)
    {
	TElWebDAVLockList Locks = null;
	Locks = Src.getLocks().clone_2();
	Locks.merge(Dest.getLocks());
	try
	{
		moveObject(Src.getFullURL(), Dest.getFullURL(), Overwrite, Locks, Errors);
	}
	finally
	{
		SBUtils.freeAndNil(new Object[]{Locks});
	}
    }

    /**
     * Renames either by setting the DAV:displayname property or by moving the resource within its
     * parent. The move path falls back to the displayname path only on a 403 error.
     */
    public final void rename(String URL, String NewName, boolean MoveToRename, TElWebDAVLockList Locks)
    {
	if (FHTTPSWebDAVClient  !=  null)
	{
		if (!MoveToRename)
			//set displayname property
			setProperty(URL, new TElWebDAVPropertyInfo("DAV:", "displayname", NewName), Locks);
		else
		{
			//try to transform it into a move operation
			try
			{
				String[] tempVar = new String[1];
				system.fpc_initialize_array_unicodestring(tempVar,0);
				// The target is NewName appended to urlExtractParent(URL).
				system.fpc_unicodestr_concat(tempVar,SBWebDAVCommon.urlExtractParent(URL),NewName);
				String dest = tempVar[0];
				// Overwrite is false, so the request does not ask to replace an existing resource
				// with the new name. Errors is null, so a multistatus body is not parsed.
				moveObject(URL, dest, false, Locks, null);
			}
			catch (EElWebDAVClientError E)
			{
				// a forbidden move falls back to setting the displayname property
				if (E.getErrorCode() != 403)
					throw  E;
				setProperty(URL, new TElWebDAVPropertyInfo("DAV:", "displayname", NewName), Locks);
			}
		}
	}
	else
	{
		throw  new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}
    }

    /**
     * Passes the object's full URL and its locks to the URL-based overload.
     */
    public final void rename(TElWebDAVStorageObject Obj, String NewName, boolean MoveToRename)
    {
	rename(Obj.getFullURL(), NewName, MoveToRename, Obj.getLocks());
    }

    /**
     * Sets and removes properties in one PROPPATCH request. Either list may be null, as
     * setProperty and removeProperty show by passing null for the side they do not use. Only the
     * overall status is checked, so a per-property failure inside a 207 body is not reported.
     */
    public final void changeProperties(String URL, TElWebDAVPropertyInfoList SetProperties, 
    		TElWebDAVPropertyInfoList RemoveProperties, TElWebDAVLockList Locks)
    {
	int Res = 0;
	String IfHeader = "";
	TElMemoryStream MS = null;
	if (FHTTPSWebDAVClient  !=  null)
	{
		if (Locks  !=  null)
		{
			IfHeader = Locks.getToIfHeader();
		}
		MS = new TElMemoryStream();
		try
		{
			FHTTPSWebDAVClient.setOutputStream(MS);
			Res = FHTTPSWebDAVClient.propPatch(urlEncodeInt(URL), SetProperties, RemoveProperties, 
				IfHeader);
			if (!SBWebDAVClient.httpSuccess(Res))
				throw  new EElWebDAVClientError("HTTP error", Res);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{MS});
			IfHeader = "";
		}
	}
	else
	{
		throw  new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}
    }

    /**
     * Forwards the object's locks so properties of a locked resource can be changed.
     */
    public final void changeProperties(TElWebDAVStorageObject Obj, 
    		TElWebDAVPropertyInfoList SetProperties, TElWebDAVPropertyInfoList RemoveProperties)
    {
	changeProperties(Obj.getFullURL(), SetProperties, RemoveProperties, Obj.getLocks());
    }

    /**
     * Sends PROPPATCH setting one property, built by wrapping PropInfo in a temporary list. The
     * wrapper list is freed after the request.
     */
    public final void setProperty(String URL, TElWebDAVPropertyInfo PropInfo, 
    		TElWebDAVLockList Locks)
    {
	int Res = 0;
	String IfHeader = "";
	TElMemoryStream MS = null;
	TElWebDAVPropertyInfoList SetList = null;
	if (FHTTPSWebDAVClient  !=  null)
	{
		if (Locks  !=  null)
		{
			IfHeader = Locks.getToIfHeader();
		}
		MS = new TElMemoryStream();
		SetList = new TElWebDAVPropertyInfoList();
		try
		{
			SetList.add(PropInfo);
			FHTTPSWebDAVClient.setOutputStream(MS);
			Res = FHTTPSWebDAVClient.propPatch(urlEncodeInt(URL), SetList, null, IfHeader);
			if (!SBWebDAVClient.httpSuccess(Res))
				throw  new EElWebDAVClientError("HTTP error", Res);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{MS});
			SBUtils.freeAndNil(new Object[]{SetList});
			IfHeader = "";
		}
	}
	else
	{
		throw  new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}
    }

    /**
     * Uses the object's full URL and locks.
     */
    public final void setProperty(TElWebDAVStorageObject Obj, TElWebDAVPropertyInfo PropInfo)
    {
	setProperty(Obj.getFullURL(), PropInfo, Obj.getLocks());
    }

    /**
     * Sends PROPPATCH that removes one property, wrapping PropInfo in a temporary list passed as
     * the removal side with a null set side.
     */
    public final void removeProperty(String URL, TElWebDAVPropertyInfo PropInfo, 
    		TElWebDAVLockList Locks)
    {
	int Res = 0;
	String IfHeader = "";
	TElMemoryStream MS = null;
	TElWebDAVPropertyInfoList RemoveList = null;
	if (FHTTPSWebDAVClient  !=  null)
	{
		if (Locks  !=  null)
		{
			IfHeader = Locks.getToIfHeader();
		}
		MS = new TElMemoryStream();
		RemoveList = new TElWebDAVPropertyInfoList();
		try
		{
			RemoveList.add(PropInfo);
			FHTTPSWebDAVClient.setOutputStream(MS);
			Res = FHTTPSWebDAVClient.propPatch(urlEncodeInt(URL), null, RemoveList, IfHeader);
			if (!SBWebDAVClient.httpSuccess(Res))
				throw  new EElWebDAVClientError("HTTP error", Res);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{MS});
			SBUtils.freeAndNil(new Object[]{RemoveList});
			IfHeader = "";
		}
	}
	else
	{
		throw  new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}
    }

    /**
     * Uses the object's full URL and locks.
     */
    public final void removeProperty(TElWebDAVStorageObject Obj, TElWebDAVPropertyInfo PropInfo)
    {
	removeProperty(Obj.getFullURL(), PropInfo, Obj.getLocks());
    }

    /**
     * Fills the caller's property entries with values and statuses from a depth-zero PROPFIND for
     * those names. Only a 207 reply is accepted, stricter than the httpSuccess check used
     * elsewhere. Every shape error throws "Invalid XML structure".
     */
    public final void readProperties(String URL, TElWebDAVPropertyInfoList Properties)
    {
	int Res = 0;
	String Status = "";
	TElMemoryStream MS = null;
	TElWebDAVMultistatusResponse Resp = null;
	TElWebDAVPropertyInfo PropInfo = null;
	TElXMLDOMNode Node = null, SubNode = null;
	TElXMLDOMElement Elem = null, Href = null;
	if (FHTTPSWebDAVClient  !=  null)
	{
		MS = new TElMemoryStream();
		Resp = new TElWebDAVMultistatusResponse();
		try
		{
			FHTTPSWebDAVClient.setOutputStream(MS);
			Res = FHTTPSWebDAVClient.propFind(urlEncodeInt(URL), Properties, false, TSBWebDAVDepth.wddZero);
			// A 200 or any other non-207 success status throws "HTTP error" here.
			if (Res == 207)
			{
				MS.setPosition(0L);
				Resp.loadFromStream(MS);
				if (Resp.getCount() != 0)
				{
					// Depth zero asks about URL alone, so only the first response is examined.
					Node = Resp.getResponse(0).getFirstChild();
					while (Node  !=  null)
					{
						// Children other than propstat, such as href or status at response level,
						// are skipped.
						if (system.fpc_unicodestr_compare_equal(Node.getLocalName(),"propstat") == 0)
						{
							Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)),"status");
							if (Elem  !=  null)
							{
								// The propstat status line applies to every property inside that
								// propstat. For example, one propstat with a 404 status marks all
								// its properties as not found.
								Status = Elem.getTextContent();
								Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)),"prop");
								if (Elem  !=  null)
								{
									SubNode = Elem.getFirstChild();
									while (SubNode  !=  null)
									{
										// Properties the server returns but the caller did not ask
										// for are ignored. Requested properties missing from the
										// reply keep their previous status and value.
										PropInfo = Properties.find(SubNode.getNamespaceURI(),SubNode.getLocalName());
										if (PropInfo  !=  null)
										{
											PropInfo.setStatus(Status);
											//keep the outer XML unless the element holds a single text node
											if ((((TElXMLDOMElement)(SubNode)).getChildNodes().getLength() != 1) || (((TElXMLDOMElement)(SubNode)).getChildNodes().getItem(0).getNodeType() != 3))
												PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getOuterXML());
											else
												PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
											// When the property holds href elements, their texts
											// are collected into the entry's href list, which
											// readCurrentUserPrincipal and principalCollectionSet
											// read.
											Href = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(SubNode)),"href");
											if (Href  !=  null)
												SBWebDAVClient.hrefsToList(((TElXMLDOMElement)(SubNode)), 
													PropInfo.getHrefs(), true);
										}
										SubNode = SubNode.getNextSibling();
									}
								}
								else
									throw  new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
							}
							else
								throw  new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
						}
						// Moves on to the next child of the response, so every propstat block is
						// processed.
						Node = Node.getNextSibling();
					}
				}
				else
					throw  new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
			}
			else
				throw  new EElWebDAVClientError("HTTP error", Res);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{MS});
			SBUtils.freeAndNil(new Object[]{Resp});
			Status = "";
		}
	}
	else
	{
		throw  new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}
    }

    public final void readProperties(TElWebDAVStorageObject Obj, TElWebDAVPropertyInfoList Properties)
    {
	readProperties(Obj.getFullURL(), Properties);
    }

    /**
     * Reads one property in the DAV: namespace and returns an independent copy of the entry. A
     * property with an error status is still returned, so callers check getStatus or the value
     * themselves.
     */
    public final TElWebDAVPropertyInfo readProperty(String URL, String PropName)
    {
	TElWebDAVPropertyInfo result = null;
	TElWebDAVPropertyInfoList List = null;
	if (FHTTPSWebDAVClient  !=  null)
	{
		List = new TElWebDAVPropertyInfoList();
		try
		{
			List.add(new TElWebDAVPropertyInfo("DAV:", 
				PropName, ""));
			readProperties(URL, List);
			// Cloned because List and its items are freed in the finally block.
			result = List.getItem(0).clone_2();
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{List});
		}
		return result;
	}
	else
	{
		throw  new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}
    }

/**
 * TElWebDAVClient is a WebDAV client class that works through an assigned
 * HTTPS WebDAV client instance.
 *
 * All the methods of this class expect the URLs in the "readable" form;
 * the client encodes them itself before sending the requests.
 */

	/**
	 * Reads the value of the given property for the given resource
	 * (defined by a storage object). The property is read from server.
	 */
	public final TElWebDAVPropertyInfo readProperty(TElWebDAVStorageObject Obj, String PropName)
	{
		TElWebDAVPropertyInfo result = null;

		result = readProperty(Obj.getFullURL(), PropName);

		return result;
	}

	/**
	 * Fetches the information on the properties that may be set for the given
	 * URL. Only property names are retrieved, their values are not worried about.
	 */
	public final void getSupportedProperties(String URL, TElWebDAVPropertyInfoList Properties)
	{
		// The property-list-free PROPFIND overload is used, and the reply is read for property
		// names only.
		TElMemoryStream MS = null;
		TElWebDAVMultistatusResponse Resp = null;
		int Res = 0;
		TElXMLDOMNode SubNode = null;
		TElXMLDOMElement Elem = null;
		TElWebDAVPropertyInfo PropInfo = null;

		if (FHTTPSWebDAVClient != null)
		{
			MS = new TElMemoryStream();
			Resp = new TElWebDAVMultistatusResponse();
			try
			{
				FHTTPSWebDAVClient.setOutputStream(MS);
				// Unlike readProperties, any success status is accepted here.
				Res = FHTTPSWebDAVClient.propFind(urlEncodeInt(URL), TSBWebDAVDepth.wddZero);
				if (!SBWebDAVClient.httpSuccess(Res))
					throw new EElWebDAVClientError("HTTP error", Res);
				MS.setPosition(0);
				// Exactly one response is required, and only the first propstat and its prop
				// element are read. A second propstat block is not examined.
				Resp.loadFromStream(MS);

				/* Parsing response and filling the Properties list */
				if (Resp.getCount() == 1)
				{
					/* The {propstat} element */
					Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)Resp.getResponse(0)), "propstat");
					if (Elem != null)
					{
						Elem = SBXMLUtils.findChildElementByLocalName(Elem, "prop");
						if (Elem != null)
						{
							SubNode = Elem.getFirstChild();
							while (SubNode != null)
							{
								// Each child of prop becomes a new entry with an empty value,
								// appended without checking for names already in the list.
								PropInfo = new TElWebDAVPropertyInfo(SubNode.getNamespaceURI(), SubNode.getLocalName(),  "");
								Properties.add(PropInfo);
								SubNode = SubNode.getNextSibling();
							}
						}
						else
							throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
					}
					else
						throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
				}
				else
					throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
			}
			finally
			{
				Object[] os = new Object[1];
				os[0] = MS;
				SBUtils.freeAndNil(os);
				MS = (TElMemoryStream) os[0];
				Object[] os1 = new Object[1];
				os1[0] = Resp;
				SBUtils.freeAndNil(os1);
				Resp = (TElWebDAVMultistatusResponse) os1[0];
			}
		}
		else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}

	/**
	 * Fetches the information on the properties that may be set for the
	 * given object. The values of properties are read as well.
	 */
	public final void getSupportedProperties(TElWebDAVStorageObject Obj, TElWebDAVPropertyInfoList Properties)
	{
		readSupportedProperties(Obj.getFullURL(), Properties);
	}

	/**
	 * Fetches the information on the properties that may be set for the
	 * given URL. The values of properties are read as well.
	 */
	public final void readSupportedProperties(String URL, TElWebDAVPropertyInfoList Properties)
	{

		// Names are gathered first so that readProperties, which only updates entries already
		// present, has entries to fill with values.
		getSupportedProperties(URL, Properties);
		readProperties(URL, Properties);

	}

	/**
	 * Fetches the information on the properties that may be set for the
	 * given object. The values of properties are read as well.
	 */
	public final void readSupportedProperties(TElWebDAVStorageObject Obj, TElWebDAVPropertyInfoList Properties)
	{
		readSupportedProperties(Obj.getFullURL(), Properties);
	}

	/**
	 * Fetches the information on all the properties that are available for the
	 * given URL.
	 */
	public final void readAllProperties(String URL, TElWebDAVPropertyInfoList Properties)
	{
		// Asks for all properties with depth one and stores every property of the first response,
		// adding entries that are not yet in Properties. Only 207 is accepted. Responses for
		// members of a collection are not read.
		String Status = "";
		TElMemoryStream MS = null;
		TElWebDAVMultistatusResponse Resp = null;
		TElWebDAVPropertyInfo PropInfo = null;
		TElXMLDOMNode Node = null;
		TElXMLDOMNode SubNode = null;
		TElXMLDOMElement Elem = null;
		TElXMLDOMElement Href = null;
		int Res = 0;

		if (FHTTPSWebDAVClient != null)
		{
			MS = new TElMemoryStream();
			Resp = new TElWebDAVMultistatusResponse();
			try
			{
				FHTTPSWebDAVClient.setOutputStream(MS);
				// The true flag is what the other propFind calls here pass as false, and depth one
				// is used even though only response 0 is read below.
				Res = FHTTPSWebDAVClient.propFind(urlEncodeInt(URL), Properties, true, TSBWebDAVDepth.wddOne);
				if (Res != 207)
					throw new EElWebDAVClientError("HTTP error", Res);
				MS.setPosition(0);
				Resp.loadFromStream(MS);

				/* Parsing response and filling the Properties list */
				if (Resp.getCount() != 0)
				{
					Node = Resp.getResponse(0).getFirstChild();
					while (Node != null)
					{
						if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "propstat") == 0)
						{
							Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)Node), "status");
							if (Elem != null)
							{
								Status = Elem.getTextContent();
								Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)Node), "prop");
								if (Elem != null)
								{
									SubNode = Elem.getFirstChild();
									while (SubNode != null)
									{
										PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
										// The caller may pre-seed entries. Existing ones are
										// updated in place, and unknown ones are appended.
										if (PropInfo == null)
										{
											PropInfo = new TElWebDAVPropertyInfo(SubNode.getNamespaceURI(), SubNode.getLocalName(), "");
											Properties.add(PropInfo);
										}
										PropInfo.setStatus(Status);
										// The text content is taken first. Properties whose value
										// is pure markup have empty text, so their inner XML is
										// stored instead. For example, a resourcetype holding only
										// a collection element stores that element's markup.
										PropInfo.setValue(((TElXMLDOMElement)SubNode).getTextContent());
										if ((PropInfo.getValue() == null) || (PropInfo.getValue().length() == 0))
											PropInfo.setValue(((TElXMLDOMElement)SubNode).getInnerXML());
										Href = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)SubNode), "href");
										if (Href != null)
											SBWebDAVClient.hrefsToList(((TElXMLDOMElement)SubNode), PropInfo.getHrefs(), true);
										SubNode = SubNode.getNextSibling();
									}
								}
								else
									throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
							}
							else
								throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
						}
						Node = Node.getNextSibling();
					}
				}
				else
					throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
			}
			finally
			{
				Object[] os = new Object[1];
				os[0] = MS;
				SBUtils.freeAndNil(os);
				MS = (TElMemoryStream) os[0];
				Object[] os1 = new Object[1];
				os1[0] = Resp;
				SBUtils.freeAndNil(os1);
				Resp = (TElWebDAVMultistatusResponse) os1[0];
				Status = "";
			}
		}
		else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}

	/**
	 * Fetches the information on all the properties that are available for the
	 * given object.
	 */
	public final void readAllProperties(TElWebDAVStorageObject Obj, TElWebDAVPropertyInfoList Properties)
	{
		readAllProperties(Obj.getFullURL(), Properties);
	}

	/**
	 * Uploads a local file to the base URL under its own file name.
	 * If locks are given, their tokens are sent in the If header.
	 * On a multistatus reply the per-resource errors are added to Errors.
	 */
	public final void upload(String FilePath, TElWebDAVLockList Locks, TElWebDAVErrorList Errors)
	{
		// The target is FBaseURL followed directly by the name part that sbExtractFileName takes
		// from FilePath. FBaseURL is stored after addSlash in setBaseURL.
		String empty = "";
		String[] destBox = new String[1];
		system.fpc_initialize_array_unicodestring(destBox, 0);
		String[] destBox1 = destBox;
		destBox1[0] = empty;
		system.fpc_unicodestr_concat(destBox1, FBaseURL, SBStrUtils.sbExtractFileName(FilePath));
		upload(FilePath, destBox1[0], Locks, Errors);
	}

	/**
	 * Uploads a local file to the URL of the given storage object, which
	 * must be a collection. The object's locks are sent in the If header.
	 * On a multistatus reply the per-resource errors are added to Errors.
	 */
	public final void upload(String FilePath, TElWebDAVStorageObject Dest, TElWebDAVErrorList Errors)
	{
		// The local file name is appended to the collection's full URL to form the target.
		if (Dest.getCollection())
			upload(FilePath, Dest.getFullURL() + SBStrUtils.sbExtractFileName(FilePath), Dest.getLocks(), Errors);
		else
			throw new EElWebDAVClientError("Collection object or URL is expected as a parameter", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_COLLECTION_EXPECTED);
	}

	/**
	 * Uploads a local file to the specified location. If locks are given,
	 * their tokens are sent in the If header.
	 * On a multistatus reply the per-resource errors are added to Errors.
	 */
	public final void upload(String FilePath, String DestURL, TElWebDAVLockList Locks, TElWebDAVErrorList Errors)
	{
		// Sends the whole local file with PUT. The file is opened before the request and freed in
		// the finally block together with the reply stream.
		String IfHeader = "";
		TElFileStream FS = null;
		TElMemoryStream MS = null;
		TElWebDAVMultistatusResponse Resp = null;
		TElWebDAVErrorResponse Err = null;
		int Res = 0;

		// Before any work the call needs a license key and a license containing the WebDAV client
		// or WebDAV server type, otherwise EElLicenseError is thrown. tickCounter then runs unless
		// getVersion returns 0 and the user name equals the company name. The same gate opens the
		// other transfer methods below.
		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVCli) || SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVSrv)))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
			SBWebDAVClient.tickCounter();
		if (FHTTPSWebDAVClient != null)
		{
			if (Locks != null)
				IfHeader = Locks.getToIfHeader();
			// Opened before the try block, so a file that cannot be opened throws before any
			// request is sent or any stream needs freeing.
			FS = new TElFileStream(FilePath, "r", false);
			MS = new TElMemoryStream();
			try
			{
				FHTTPSWebDAVClient.setOutputStream(MS);
				Res = FHTTPSWebDAVClient.put(urlEncodeInt(DestURL), FS, false, IfHeader);
				MS.setPosition(0);
				// The status check precedes error parsing, so a failing status throws without
				// reading the body, and Errors is only filled for a 207 counted as success.
				if (!SBWebDAVClient.httpSuccess(Res))
					throw new EElWebDAVClientError("HTTP error", Res);
				if ((Res == 207) && (Errors != null))
				{
					Resp = new TElWebDAVMultistatusResponse();
					Resp.loadFromStream(MS);
					try
					{
						for (int stop = (Resp.getCount() - 1), i = 0; i <= stop; i++)
						{
							Err = new TElWebDAVErrorResponse(Resp.getResponse(i));
							Errors.add(Err);
						}
					}
					finally
					{
						Object[] os = new Object[1];
						os[0] = Resp;
						SBUtils.freeAndNil(os);
						Resp = (TElWebDAVMultistatusResponse) os[0];
					}
				}
			}
			finally
			{
				Object[] os = new Object[1];
				os[0] = MS;
				SBUtils.freeAndNil(os);
				MS = (TElMemoryStream) os[0];
				Object[] os1 = new Object[1];
				os1[0] = FS;
				SBUtils.freeAndNil(os1);
				FS = (TElFileStream) os1[0];
				IfHeader = "";
			}
		}
		else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}

	/**
	 * Uploads a part of the buffer to the specified location. If locks are given,
	 * their tokens are sent in the If header. A RestartFrom greater than -1 sets
	 * the content range of the request.
	 * On a multistatus reply the per-resource errors are added to Errors.
	 */
	public final void upload(byte[] Buffer, int StartIndex, int Count, String DestURL, long RestartFrom, TElWebDAVLockList Locks, TElWebDAVErrorList Errors)
	{
		String IfHeader = "";
		TElMemoryStream MS = null;
		TElWebDAVMultistatusResponse Resp = null;
		TElWebDAVErrorResponse Err = null;
		int Res = 0;

		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVCli) || SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVSrv)))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
			SBWebDAVClient.tickCounter();
		if (FHTTPSWebDAVClient != null)
		{
			if (Locks != null)
				IfHeader = Locks.getToIfHeader();
			// RestartFrom -1 sends the buffer without a content range. Otherwise the range covers
			// RestartFrom through RestartFrom+Count-1. For example, RestartFrom 100 and Count 50
			// give 100 to 149.
			if (RestartFrom > -1)
			{
				((TElHTTPParams)FHTTPSWebDAVClient.getRequestParameters()).setContentRangeStart(RestartFrom);
				((TElHTTPParams)FHTTPSWebDAVClient.getRequestParameters()).setContentRangeEnd((RestartFrom + Count) - 1);
			}
			MS = new TElMemoryStream();
			// The finally block below sets both range ends back to -1 on the shared request
			// parameters so the next request carries no stale range.
			try
			{
				FHTTPSWebDAVClient.setOutputStream(MS);
				// Only Count bytes starting at StartIndex of Buffer are sent.
				Res = FHTTPSWebDAVClient.put(urlEncodeInt(DestURL), Buffer, StartIndex, Count, IfHeader);
				MS.setPosition(0);
				if (!SBWebDAVClient.httpSuccess(Res))
					throw new EElWebDAVClientError("HTTP error", Res);
				if ((Res == 207) && (Errors != null))
				{
					Resp = new TElWebDAVMultistatusResponse();
					Resp.loadFromStream(MS);
					try
					{
						for (int stop = (Resp.getCount() - 1), i = 0; i <= stop; i++)
						{
							Err = new TElWebDAVErrorResponse(Resp.getResponse(i));
							Errors.add(Err);
						}
					}
					finally
					{
						Object[] os = new Object[1];
						os[0] = Resp;
						SBUtils.freeAndNil(os);
						Resp = (TElWebDAVMultistatusResponse) os[0];
					}
				}
			}
			finally
			{
				((TElHTTPParams)FHTTPSWebDAVClient.getRequestParameters()).setContentRangeStart(-1);
				((TElHTTPParams)FHTTPSWebDAVClient.getRequestParameters()).setContentRangeEnd(-1);
				Object[] os = new Object[1];
				os[0] = MS;
				SBUtils.freeAndNil(os);
				MS = (TElMemoryStream) os[0];
				IfHeader = "";
			}
		}
		else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}

	/**
	 * Uploads a part of the buffer to the given storage object, which must be
	 * a document. The object's locks are sent in the If header.
	 * On a multistatus reply the per-resource errors are added to Errors.
	 */
	public final void upload(byte[] Buffer, int StartIndex, int Count, TElWebDAVStorageObject Dest, long RestartFrom, TElWebDAVErrorList Errors)
	{
		// Rejects collections with SB_WEBDAV_CLIENT_ERROR_DOCUMENT_EXPECTED, then forwards the
		// object's URL and locks.
		if (!Dest.getCollection())
			upload(Buffer, StartIndex, Count, Dest.getFullURL(), RestartFrom, Dest.getLocks(), Errors);
		else
			throw new EElWebDAVClientError("Document object or URL is expected as a parameter", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_DOCUMENT_EXPECTED);
	}

	/**
	 * Uploads a stream content to the specified location. If locks are given,
	 * their tokens are sent in the If header. A RestartFrom greater than -1
	 * positions the stream there and sets the content range of the request.
	 * On a multistatus reply the per-resource errors are added to Errors.
	 */
	public final void upload(TElStream Stream, String DestURL, long RestartFrom, TElWebDAVLockList Locks, TElWebDAVErrorList Errors)
	{
		String IfHeader = "";
		TElMemoryStream MS = null;
		TElWebDAVMultistatusResponse Resp = null;
		TElWebDAVErrorResponse Err = null;
		int Res = 0;

		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVCli) || SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVSrv)))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
			SBWebDAVClient.tickCounter();
		if (FHTTPSWebDAVClient != null)
		{
			if (Locks != null)
				IfHeader = Locks.getToIfHeader();
			// RestartFrom -1 always passes this check. A RestartFrom past the stream length throws
			// "Resume offset is too large" before any request.
			if (Stream.getLength() >= RestartFrom)
			{
				if (RestartFrom > -1)
				{
					// The stream is positioned at the resume point, and the range runs to the last
					// byte. For example, a length of 1000 and RestartFrom 400 give position 400
					// and range 400 to 999.
					Stream.setPosition(RestartFrom);
					((TElHTTPParams)FHTTPSWebDAVClient.getRequestParameters()).setContentRangeStart(RestartFrom);
					((TElHTTPParams)FHTTPSWebDAVClient.getRequestParameters()).setContentRangeEnd(Stream.getLength() - 1);
				}
				// The reply body goes to a separate memory stream so a multistatus error body can
				// be parsed without touching the caller's stream.
				MS = new TElMemoryStream();
				try
				{
					FHTTPSWebDAVClient.setOutputStream(MS);
					Res = FHTTPSWebDAVClient.put(urlEncodeInt(DestURL), Stream, false, IfHeader);
					MS.setPosition(0);
					if (!SBWebDAVClient.httpSuccess(Res))
						throw new EElWebDAVClientError("HTTP error", Res);
					if ((Res == 207) && (Errors != null))
					{
						Resp = new TElWebDAVMultistatusResponse();
						Resp.loadFromStream(MS);
						try
						{
							for (int stop = (Resp.getCount() - 1), i = 0; i <= stop; i++)
							{
								Err = new TElWebDAVErrorResponse(Resp.getResponse(i));
								Errors.add(Err);
							}
						}
						finally
						{
							Object[] os = new Object[1];
							os[0] = Resp;
							SBUtils.freeAndNil(os);
							Resp = (TElWebDAVMultistatusResponse) os[0];
						}
					}
				}
				finally
				{
					((TElHTTPParams)FHTTPSWebDAVClient.getRequestParameters()).setContentRangeStart(-1);
					((TElHTTPParams)FHTTPSWebDAVClient.getRequestParameters()).setContentRangeEnd(-1);
					Object[] os = new Object[1];
					os[0] = MS;
					SBUtils.freeAndNil(os);
					MS = (TElMemoryStream) os[0];
					IfHeader = "";
				}
			}
			else
				throw new EElWebDAVClientError("Resume offset is too large", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_OFFSET_TOO_LARGE);
		}
		else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}

	/**
	 * Uploads a stream content to the given storage object, which must be
	 * a document. The object's locks are sent in the If header.
	 * On a multistatus reply the per-resource errors are added to Errors.
	 */
	public final void upload(TElStream Stream, TElWebDAVStorageObject Dest, long RestartFrom, TElWebDAVErrorList Errors)
	{
		// Only documents can receive stream content. Collections throw
		// SB_WEBDAV_CLIENT_ERROR_DOCUMENT_EXPECTED.
		if (!Dest.getCollection())
			upload(Stream, Dest.getFullURL(), RestartFrom, Dest.getLocks(), Errors);
		else
			throw new EElWebDAVClientError("Document object or URL is expected as a parameter", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_DOCUMENT_EXPECTED);
	}

	/**
	 * Downloads the resource at the given URL into a local file.
	 */
	public final void download(String URL, String FilePath, boolean Overwrite)
	{
		// Downloads with GET straight into a local file stream, which is released in the finally
		// block whether or not the request succeeded.
		TElFileStream FS = null;
		int Res = 0;

		FS = null;
		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVCli) || SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVSrv)))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
			SBWebDAVClient.tickCounter();
		if (FHTTPSWebDAVClient != null)
		{
			try
			{
				// Without Overwrite an existing file is kept and the download refused; with it the
				// file is made anew, so no bytes of an older, longer file stay behind.
				if (!Overwrite)
				{
					// Checked before the stream is opened, so no existing file is opened when
					// Overwrite is false.
					if (SBUtils.fileExists(FilePath))
						SBCustomFSAdapter.raiseVFSAdapterError(SBCustomFSAdapter.SB_VFS_ERROR_FILE_EXISTS, FilePath);
					FS = new TElFileStream(FilePath, "rw", false);
				}
				else
					FS = new TElFileStream(FilePath, 1);
				// The file stream is the output stream, so the body is written to disk as it
				// arrives instead of being buffered.
				FHTTPSWebDAVClient.setOutputStream(FS);
				Res = FHTTPSWebDAVClient.get(urlEncodeInt(URL));
				if (!SBWebDAVClient.httpSuccess(Res))
					throw new EElWebDAVClientError("HTTP error", Res);
			}
			finally
			{
				Object[] os = new Object[1];
				os[0] = FS;
				SBUtils.freeAndNil(os);
				FS = (TElFileStream) os[0];
			}
		}
		else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}


    /**
     * Collections cannot be downloaded and throw SB_WEBDAV_CLIENT_ERROR_DOCUMENT_EXPECTED.
     */
    public final void download(TElWebDAVStorageObject Obj, String FilePath, boolean Overwrite) {
        if (!Obj.getCollection()) {
            download(Obj.getFullURL(), FilePath, Overwrite);
        } else {
            throw new EElWebDAVClientError("Document object or URL is expected as a parameter", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_DOCUMENT_EXPECTED);
        }
    }

    /**
     * Sends no lock tokens.
     */
    public final void download(String URL, TElStream Stream, int Count, long RestartFrom) {
        this.download(URL, Stream, Count, RestartFrom, (TElWebDAVLockList) null);
    }

    /**
     * Rejects collections, then downloads without lock tokens.
     */
    public final void download(TElWebDAVStorageObject Obj, TElStream Stream, int Count, long RestartFrom) {
        if (!Obj.getCollection()) {
            download(Obj.getFullURL(), Stream, Count, RestartFrom, (TElWebDAVLockList) null);
        } else {
            throw new EElWebDAVClientError("Document object or URL is expected as a parameter", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_DOCUMENT_EXPECTED);
        }
    }

    /**
     * Downloads into the caller's stream with an optional byte range and an optional If header.
     * Both are added as custom headers on the shared request parameters and removed again in the
     * finally block.
     */
    public final void download(String URL, TElStream Stream, int Count, long RestartFrom, TElWebDAVLockList Locks) {
        SBUtils.checkLicenseKey();
    	if (SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVCli) || SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVSrv)) {
        } else {
          throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        } 
    	if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
            SBWebDAVClient.tickCounter(); 
        String IfHeader = SBStrUtils.EmptyString;
        if (this.FHTTPSWebDAVClient != null) {
            if (Locks == null) {
                IfHeader = SBStrUtils.EmptyString;
            } else {
                IfHeader = Locks.getToIfHeader();
            } 
            // RestartFrom -1 requests the whole resource. With Count at or below 0 the range is
            // open-ended, for example "bytes=200-". Otherwise it is closed, so RestartFrom 200 and
            // Count 100 give "bytes=200-299".
            if (RestartFrom > -1L)
                if (Count <= 0) {
                    ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).getCustomHeaders().add("Range: bytes=" + SBStrUtils.intToStr(RestartFrom) + "-");
                } else {
                    ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).getCustomHeaders().add("Range: bytes=" + SBStrUtils.intToStr(RestartFrom) + "-" + SBStrUtils.intToStr(RestartFrom + Count - 1L));
                } 
            try {
                ((TElHTTPSClient)this.FHTTPSWebDAVClient).setOutputStream(Stream);
                // The If header is only added when some lock produced tokens.
                if (!SBStrUtils.stringIsEmpty(IfHeader))
                    ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).getCustomHeaders().add("If: " + IfHeader); 
                int Res = ((TElHTTPSClient)this.FHTTPSWebDAVClient).get(urlEncodeInt(URL));
                if (!SBWebDAVClient.httpSuccess(Res))
                    throw new EElWebDAVClientError("HTTP error", Res); 
            } finally {
                ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).getCustomHeaders().clear();
                IfHeader = "";
            } 
            // Reached only after a successful GET. The throw below runs only when no HTTP client
            // is set.
            return;
        } 
        throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
    }

    /**
     * Rejects collections, then forwards the object's URL with the given stream, range and locks.
     */
    public final void download(TElWebDAVStorageObject Obj, TElStream Stream, int Count, long RestartFrom, TElWebDAVLockList Locks) {
        if (!Obj.getCollection()) {
          download(Obj.getFullURL(), Stream, Count, RestartFrom, Locks);
        } else {
          throw new EElWebDAVClientError("Document object or URL is expected as a parameter", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_DOCUMENT_EXPECTED);
        } 
    }

    /**
     * Uses ftmOverwrite with no explicit resume offset.
     */
    public final void downloadFile(String URL, String LocalFileName) {
        this.downloadFile(URL, LocalFileName, TSBFileTransferMode.ftmOverwrite);
    }

    /**
     * RestartFrom -1 means no explicit offset, and downloadStream then resumes from the local
     * stream's end for the resume mode.
     */
    public final void downloadFile(String URL, String LocalFileName, TSBFileTransferMode Mode) {
        this.downloadFile(URL, LocalFileName, Mode, -1L);
    }

    /**
     * Opens or creates the local file through the current file system adapter according to Mode,
     * then delegates the transfer to downloadStream. Mode ordinal 1 with an existing file returns
     * without any request.
     */
    public final void downloadFile(String URL, String LocalFileName, TSBFileTransferMode Mode, long RestartFrom) {
        TElStream Stream = null;
        TElCustomFileSystemAdapter FSAdapter = null;
        int errcode = 0;
        TElVFSOutputFileStream Ref = null;
        FSAdapter = currentFSAdapter();
        // Holder through which getFileStream hands back the opened stream.
        Ref = new TElVFSOutputFileStream();
        if (Mode.fpcOrdinal() == 1 && FSAdapter.fileExists(LocalFileName))
          return; 
        // 4 creates the file, 10 opens an existing one for writing
        if ((Mode.fpcOrdinal() != 2 && Mode.fpcOrdinal() != 3) || !FSAdapter.fileExists(LocalFileName)) {
          // The stream is read from the holder before the error check. A non-zero code raises a
          // VFS adapter error naming the file.
          errcode = FSAdapter.getFileStream(LocalFileName, 4, TSBFileShareMode.ssmDenyWrite, Ref);
          Stream = Ref.Stream;
          if (errcode != 0)
            SBCustomFSAdapter.raiseVFSAdapterError(errcode, LocalFileName); 
        } else if (Mode.fpcOrdinal() == 3) {
          errcode = FSAdapter.getFileStream(LocalFileName, 10, TSBFileShareMode.ssmDenyWrite, Ref);
          Stream = Ref.Stream;
          if (errcode != 0)
            SBCustomFSAdapter.raiseVFSAdapterError(errcode, LocalFileName); 
          // Applies only when a RestartFrom was given. For example, a 500-byte local file with
          // RestartFrom 800 is closed and rejected, while RestartFrom 300 proceeds.
          if (RestartFrom != -1L && FSAdapter.fileGetSize(Stream) < RestartFrom) {
            Object[] arrayOfObject = new Object[1];
            arrayOfObject[0] = Stream;
            // Freed here because the try/finally that normally releases the stream has not been
            // entered yet.
            SBUtils.freeAndNil(arrayOfObject);
            Stream = (TElStream)arrayOfObject[0];
            throw new EElWebDAVClientError("Resume offset is too large", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_OFFSET_TOO_LARGE);
          }
        } else {
          errcode = FSAdapter.getFileStream(LocalFileName, 10, TSBFileShareMode.ssmDenyWrite, Ref);
          Stream = Ref.Stream;
          if (errcode != 0)
            SBCustomFSAdapter.raiseVFSAdapterError(errcode, LocalFileName); 
        } 
        try {
          // downloadStream performs the positioning and range logic for Mode, and the stream is
          // released afterwards whatever the outcome.
          downloadStream(URL, Stream, Mode, RestartFrom);
        } finally {
          Object[] arrayOfObject = new Object[1];
          arrayOfObject[0] = Stream;
          SBUtils.freeAndNil(arrayOfObject);
          Stream = (TElStream)arrayOfObject[0];
        } 
    }

    /**
     * Uses no explicit resume offset.
     */
    public final void downloadStream(String URL, TElStream LocalStream, TSBFileTransferMode Mode) {
        downloadStream(URL, LocalStream, Mode, -1L);
    }

    /**
     * Positions LocalStream according to Mode and sends GET into it. Ordinal 2 appends at the
     * stream's end. Ordinal 3 resumes from a computed offset using the remote size. Other modes do
     * no positioning.
     */
    public final void downloadStream(String URL, TElStream LocalStream, TSBFileTransferMode Mode, long RestartFrom) {
        SBUtils.checkLicenseKey();
    	if (SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVCli) || SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVSrv)) {
        } else {
          throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        } 
        if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
          SBWebDAVClient.tickCounter(); 
        if (this.FHTTPSWebDAVClient != null) {
          long Offset = 0L;
          long FileSize = 0L;
          int Res = 0;
          switch (Mode.fpcOrdinal()) {
            case 2:
              LocalStream.seek(0L, TSBSeekOrigin.soFromEnd);
              break;
            case 3:
              // Runs before LocalStream becomes the output stream. getFileSize issues its own
              // PROPFIND or HEAD with its own output streams, so their bodies never reach the
              // local stream.
              FileSize = getFileSize(URL);
              if (FileSize == -1L)
                throw new EElWebDAVClientError("Can not read file size", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_FILESIZE); 
              // The offset is the local length unless RestartFrom was given. For example, 600
              // bytes held locally with RestartFrom -1 gives offset 600.
              if (RestartFrom == -1L) {
                Offset = LocalStream.getLength();
              } else {
                Offset = RestartFrom;
              } 
              // The offset may not exceed what is held locally, otherwise the resumed data would
              // leave a gap.
              if (LocalStream.getLength() < Offset)
                throw new EElWebDAVClientError("Resume offset is too large", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_OFFSET_TOO_LARGE); 
              if (RestartFrom == -1L) {
                LocalStream.seek(0L, TSBSeekOrigin.soFromEnd);
              } else {
                LocalStream.seek(RestartFrom, TSBSeekOrigin.soFromBeginning);
              } 
              break;
          } 
          ((TElHTTPSClient)this.FHTTPSWebDAVClient).setOutputStream(LocalStream);
          // With remote size 1000 and offset 600 the header is "bytes=600-999". An offset of 0
          // sends no Range, so the whole resource is fetched.
          if (Mode.fpcOrdinal() == 3 && Offset > 0L) {
            ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).getCustomHeaders().add("Range: bytes=" + SBStrUtils.intToStr(Offset) + "-" + SBStrUtils.intToStr(FileSize - 1L));
          } 
          // The custom headers are cleared before the status is examined, so a failing GET still
          // leaves no Range header behind.
          try {
            Res = ((TElHTTPSClient)this.FHTTPSWebDAVClient).get(urlEncodeInt(URL));
          } finally {
            ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).getCustomHeaders().clear();
          } 
          if (!SBWebDAVClient.httpSuccess(Res))
            throw new EElWebDAVClientError("HTTP error", Res); 
        } else {
          throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
        } 
      }

    /**
     * Uses ftmOverwrite and no resume offset.
     */
    public final void uploadFile(String LocalFileName, String URL, TElWebDAVLockList Locks, TElWebDAVErrorList Errors) {
        uploadFile(LocalFileName, URL, TSBFileTransferMode.ftmOverwrite, -1L, Locks, Errors);
    }

    /**
     * Uses no explicit resume offset.
     */
    public final void uploadFile(String LocalFileName, String URL, TSBFileTransferMode Mode, TElWebDAVLockList Locks, TElWebDAVErrorList Errors) {
        uploadFile(LocalFileName, URL, Mode, -1L, Locks, Errors);
    }

    /**
     * Opens the local file for reading through the current adapter, delegates to uploadStream, and
     * releases the stream afterwards. Opening errors raise a VFS adapter error before any request
     * is made.
     */
    public final void uploadFile(String LocalFileName, String URL, TSBFileTransferMode Mode, long RestartFrom, TElWebDAVLockList Locks, TElWebDAVErrorList Errors) {
        TElStream Stream = null;
        int errcode = 0;
        TElCustomFileSystemAdapter FSAdapter = null;
        TElVFSOutputFileStream Ref = null;
        FSAdapter = currentFSAdapter();
        Ref = new TElVFSOutputFileStream();
        // 1 opens the file for reading
        errcode = FSAdapter.getFileStream(LocalFileName, 1, TSBFileShareMode.ssmDenyWrite, Ref);
        Stream = Ref.Stream;
        if (errcode != 0)
          SBCustomFSAdapter.raiseVFSAdapterError(errcode, LocalFileName); 
        try {
          uploadStream(Stream, URL, Mode, RestartFrom, Locks, Errors);
        } finally {
          Object[] arrayOfObject = new Object[1];
          arrayOfObject[0] = Stream;
          SBUtils.freeAndNil(arrayOfObject);
          Stream = (TElStream)arrayOfObject[0];
        } 
    }

    public final void uploadStream(TElStream LocalStream, String URL, TSBFileTransferMode Mode, TElWebDAVLockList Locks, TElWebDAVErrorList Errors) {
    	uploadStream(LocalStream, URL, Mode, -1L, Locks, Errors);
    }

    /**
     * Uploads LocalStream with PUT. For mode ordinals 1, 2 and 3 it first asks for the remote size
     * to decide whether and from where to send. Ordinal 1 skips existing resources, ordinal 2
     * appends after them and ordinal 3 resumes a partial copy.
     */
    public final void uploadStream(TElStream LocalStream, String URL, TSBFileTransferMode Mode, long RestartFrom, TElWebDAVLockList Locks, TElWebDAVErrorList Errors) {
        String IfHeader = "";
        TElMemoryStream MS = null;
        TElWebDAVMultistatusResponse Resp = null;
        TElWebDAVErrorResponse Err = null;
        long FileSize = 0L;
        boolean Process = false;
        long Offset = 0L;
        int Res = 0;
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVCli) && !SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVSrv)) {
          throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        } 
        if (SBUtils.getVersion() != 0 || 
          system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
          SBWebDAVClient.tickCounter(); 
        if (this.FHTTPSWebDAVClient != null) {
          if (Locks != null)
            IfHeader = Locks.getToIfHeader(); 
          Process = true;
          Offset = 0L;
          if (Mode.fpcOrdinal() == 1 || 
            Mode.fpcOrdinal() == 2 || 
            Mode.fpcOrdinal() == 3) {
            try {
              // A failed size lookup is treated as "remote size unknown" unless
              // defaultExceptionHandler asks for the exception to propagate.
              FileSize = getFileSize(URL);
            } catch (Exception exception) {
              if (SBUtils.defaultExceptionHandler(exception))
                throw exception; 
              FileSize = -1L;
            } 
            // With the size unknown, Process stays true and Offset stays 0, so the whole stream is
            // uploaded.
            if (FileSize != -1L)
              switch (Mode.fpcOrdinal()) {
                case 1:
                  // The resource exists, so nothing is sent and the call returns without an error.
                  Process = false;
                  break;
                case 2:
                  // Append mode: the data is placed after the existing remote bytes.
                  Offset = FileSize;
                  Process = true;
                  break;
                case 3:
                  // Resume happens only when the local stream is longer. For example, remote 400
                  // and local 1000 proceed, while remote 1000 and local 1000 send nothing.
                  if (LocalStream.getLength() > FileSize) {
                    Process = true;
                  } else {
                    Process = false;
                  } 
                  if (RestartFrom != -1L) {
                    Offset = RestartFrom;
                  } else {
                    Offset = FileSize;
                  } 
                  // This check runs even when Process is false, so an offset beyond the remote
                  // size throws rather than skipping.
                  if (FileSize < Offset)
                    throw new EElWebDAVClientError("Resume offset is too large", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_OFFSET_TOO_LARGE); 
                  // The local stream moves to the resume point. With offset 0 it is left where it
                  // was.
                  if (Offset != 0L)
                    LocalStream.setPosition(Offset); 
                  break;
              }  
          } 
        } else {
          throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
        } 
        if (Process) {
          // Offset 0 sends no content range.
          if (Offset > 0L) {
            switch (Mode.fpcOrdinal()) {
              case 2:
                ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).setContentRangeStart(Offset);
                ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).setContentRangeEnd(Offset + LocalStream.getLength() - 1L);
                break;
              case 3:
                ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).setContentRangeStart(Offset);
                ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).setContentRangeEnd(Offset + LocalStream.getLength() - LocalStream.getPosition() - 1L);
                break;
            } 
          } 
          MS = new TElMemoryStream();
          try {
            ((TElHTTPSClient)this.FHTTPSWebDAVClient).setOutputStream(MS);
            Res = this.FHTTPSWebDAVClient.put(urlEncodeInt(URL), LocalStream, false, IfHeader);
            MS.setPosition(0L);
            if (!SBWebDAVClient.httpSuccess(Res))
              throw new EElWebDAVClientError("HTTP error", Res); 
            if (Res == 207 && Errors != null) {
              Resp = new TElWebDAVMultistatusResponse();
              try {
                Resp.loadFromStream(MS);
                int last = Resp.getCount() - 1;
                for (int k = 0; k <= last; k++) {
                  Err = new TElWebDAVErrorResponse(Resp.getResponse(k));
                  Errors.add(Err);
                } 
              } finally {
                Object[] arrayOfObject = new Object[1];
                arrayOfObject[0] = Resp;
                SBUtils.freeAndNil(arrayOfObject);
                Resp = (TElWebDAVMultistatusResponse)arrayOfObject[0];
              } 
            } 
          } finally {
            // Besides the range start and end, the full-size value is also reset so the next
            // request on the shared client carries no range information.
            Object[] arrayOfObject = new Object[1];
            arrayOfObject[0] = MS;
            SBUtils.freeAndNil(arrayOfObject);
            MS = (TElMemoryStream)arrayOfObject[0];
            ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).setContentRangeStart(-1L);
            ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).setContentRangeEnd(-1L);
            ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).setContentRangeFullSize(-1L);
            IfHeader = "";
          } 
        } 
      }

    /**
     * Forwards the cancel request to the HTTP client. Errors raised while cancelling are swallowed
     * unless defaultExceptionHandler asks for them to propagate.
     */
    public final void cancelRequest() {
        if (FHTTPSWebDAVClient != null) {
            try {
              ((TElHTTPSClient) FHTTPSWebDAVClient).cancelRequest();
            } catch (Exception e) {
            	if (SBUtils.defaultExceptionHandler(e)) throw e; 
            }
        } else {
        	throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);	
        }
    }

    /**
     * Returns URL unchanged when its first four characters equal "http" in any case, which covers
     * https too. Otherwise FServerURL is prefixed with no slash inserted. For example, "/dav/a"
     * becomes FServerURL followed by "/dav/a".
     */
    public final String getFullURL(String URL) {
        String result = "";
        // stringSubstring counts from 1 here, taking characters 1 to 4.
        String Tmp = SBStrUtils.stringToLower(SBStrUtils.stringSubstring(URL, 1, 4));
        if (!SBStrUtils.stringEquals(Tmp, "http")) {
            // relative URL: prefix it with the server URL
            String[] ss = new String[1];
            ss[0] = result;
            system.fpc_unicodestr_concat(ss, FServerURL, URL);
            result = ss[0];
        } else {
            result = URL;
        }
        return result;
    }

/**
 * 
 * A client for WebDAV access.
 * 
 * This class uses TElHTTPSWebDAVClient to perform WebDAV operations.
 */
	
	/**
	 * Obtains the file's size.
	 * 
	 * <i>URL</i> is the full file URL.
	 * <i>Returns</i> file size
	 */
	public final long getFileSize(String URL) {
		long result = 0;
		TElWebDAVPropertyInfoList List = null;
		TElWebDAVPropertyInfo Prop = null;
		if (FHTTPSWebDAVClient != null) {
			// -1 marks an unknown size and triggers the HEAD fallback below.
			result = -1;
			// try the getcontentlength property first
			List = new TElWebDAVPropertyInfoList();
			try {
				List.add(new TElWebDAVPropertyInfo("DAV:", "getcontentlength", ""));
				readProperties(URL, List);
				Prop = List.getItem(0);
				// An error status on getcontentlength throws at once without trying HEAD. Only a
				// value that cannot be parsed falls back.
				if (SBWebDAVCommon.checkStatusCode(Prop.getStatus())) {
					try {
						// For example, a value "2048" gives 2048. A value strToInt64 rejects
						// leaves -1 unless defaultExceptionHandler rethrows.
						result = SBStrUtils.strToInt64(Prop.getValue());
					} catch (Exception e) {
						if (SBUtils.defaultExceptionHandler(e))
							throw e;
						result = -1;
					}

				} else
					throw new EElWebDAVClientError(SBStrUtils.format("Status code error: %s", new Object[]{Prop.getStatus()}), SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_STATUSCODE);
			} finally {
				Object[] os = new Object[1];
				os[0] = List;
				SBUtils.freeAndNil(os);
				List = (TElWebDAVPropertyInfoList)os[0];
			}

			// getFileSize2 sends HEAD and may itself return -1 when Content-Length is absent.
			if (result == (-1))
				result = getFileSize2(URL);

			return result;
		} else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}
	
	/**
	 * Obtains the file's size.
	 * 
	 * <i>Obj</i> is a storage object to obtain file's size.
	 * <i>Returns</i> file size
	 */
	public final long getFileSize(TElWebDAVStorageObject Obj) {
		// Forwards the object's full URL.
		long result = 0;
		result = getFileSize(Obj.getFullURL());
		return result;
	}


	/**
	 * Obtains the resource type.
	 * 
	 * <i>URL</i> is the full resource URL.
	 * <i>Returns</i> the resource type
	 */
	public final TSBFileType getResourceType(String URL) {
		// Classifies the resource from its DAV:resourcetype property. An error status throws. A
		// readable value yields either a directory or a file, so sftUnknown is never returned by a
		// successful call.
		TSBFileType result = TSBFileType.sftUnknown;
		TElWebDAVPropertyInfoList List = null;
		TElWebDAVPropertyInfo Prop = null;
		if (FHTTPSWebDAVClient != null) {
			result = TSBFileType.sftUnknown;
			List = new TElWebDAVPropertyInfoList();
			try {
				List.add(new TElWebDAVPropertyInfo("DAV:", "resourcetype", ""));
				readProperties(URL, List);
				Prop = List.getItem(0);
				if (SBWebDAVCommon.checkStatusCode(Prop.getStatus())) {
					// readProperties stores markup for resourcetype, so a collection shows up as a
					// value containing "collection", found at position 1 or later. An empty
					// resourcetype lacks the word and is reported as a file.
					if (SBStrUtils.stringIndexOf(Prop.getValue(), "collection") < 1)
						result = TSBFileType.sftFile;
					else
						result = TSBFileType.sftDirectory;

				} else
					throw new EElWebDAVClientError(SBStrUtils.format("Status code error: %s", new Object[]{Prop.getStatus()}), SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_STATUSCODE);
			} finally {
				Object[] os = new Object[1];
				os[0] = List;
				SBUtils.freeAndNil(os);
				List = (TElWebDAVPropertyInfoList)os[0];
			}

			return result;
		} else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}
	
	/**
	 * Locks a resource or a set of resources.
	 * 
	 * <i>URL</i> is the URL to lock.
	 * <i>Owner</i> is the set lock owner's ID. If empty string, the client's Owner will be used.
	 * <i>Scope</i> is the lock scope.
	 * <i>Depth</i> sets the lock's depth.
	 * <i>Timeout</i> sets the lock timeout.
	 * <i>Returns</i> an instance of TElWebDAVLock describing the new lock
	 */
	public final TElWebDAVLock lock(String URL, String Owner, TSBWebDAVLockScope Scope, TSBWebDAVDepth Depth, int Timeout) {
		// Sends LOCK and builds the lock object from the token the server returned. An empty Owner
		// falls back to the client's Owner.
		String SOwner = "";
		String Token = "";
		TElWebDAVLock result = null;
		TElMemoryStream MS = null;
		int Res = 0;
		if (FHTTPSWebDAVClient != null) {
			result = null;
			if (!SBStrUtils.stringIsEmpty(Owner))
				SOwner = Owner;
			else
				SOwner = FOwner;
			MS = new TElMemoryStream();
			try {
				((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
				// The empty second argument means no If header is sent, so this request creates a
				// new lock rather than refreshing one.
				Res = FHTTPSWebDAVClient.lock(urlEncodeInt(URL), "", SOwner, Scope, Depth, Timeout);
				if (SBWebDAVClient.httpSuccess(Res)) {
					Token = ((TElHTTPSClient)(FHTTPSWebDAVClient)).getHeaderByName(((TElHTTPSClient)(FHTTPSWebDAVClient)).getResponseHeaders(), "Lock-Token");
					// no Lock-Token header: take the token from the response body
					if (SBStrUtils.stringIsEmpty(Token)) {
						MS.setPosition(0L);
						// The stream is rewound first because it was left at the end after the
						// reply was written.
						Token = TElWebDAVLock.readTokenFromXML(TElWebDAVLock.class, MS);
					}

					// Scope, depth and timeout come from this call's arguments, not from the
					// server's reply.
					result = new TElWebDAVLock(URL, SOwner, Scope, Depth, Timeout, Token);
				} else
					throw new EElWebDAVClientError("HTTP error", Res);

				
			} finally {
				Object[] os = new Object[1];
				os[0] = MS;
				SBUtils.freeAndNil(os);
				MS = (TElMemoryStream)os[0];
				SOwner = "";
				Token = "";
			}

			return result;
		} else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}
	
	/**
	 * Locks a resource.
	 * 
	 * <i>Obj</i> is the resource to lock.
	 * <i>Owner</i> is the lock owner's ID. If empty string, the client's Owner will be used.
	 * <i>Scope</i> is the lock scope.
	 * <i>Depth</i> sets the lock's depth.
	 * <i>Timeout</i> sets the lock timeout.
	 * <i>Returns</i> an instance of TElWebDAVLock, or null if the resource supports neither exclusive nor shared locks
	 */
	public final TElWebDAVLock lock(TElWebDAVStorageObject Obj, String Owner, TSBWebDAVLockScope Scope, TSBWebDAVDepth Depth, int Timeout) {
		TElWebDAVLock result = null;
		if (!Obj.getSupportsExclusiveLock() && !Obj.getSupportsSharedLock())
			result = null;
		else
			result = lock(Obj.getFullURL(), Owner, Scope, Depth, Timeout);
		return result;
	}
	
	/**
	 * Unlocks a resource or a set of resources.
	 * 
	 * <i>URL</i> is the URL to unlock.
	 * <i>Lock</i> is the lock to release.
	 */
	public final void unlock(String URL, TElWebDAVLock Lock) {
		// Sends UNLOCK with Lock.toString() as the token. The lock object is marked unlocked only
		// on 204. Another success code leaves its state unchanged, and a failure throws.
		TElMemoryStream MS = null;
		int Res = 0;
		if (FHTTPSWebDAVClient != null) {
			MS = new TElMemoryStream();
			try {
				((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
				Res = FHTTPSWebDAVClient.unlock(urlEncodeInt(URL), Lock.toString());
				if (SBWebDAVClient.httpSuccess(Res)) {
					if (Res == 204)
						Lock.unlock();

				} else
					throw new EElWebDAVClientError("HTTP error", Res);

			} finally {
				Object[] os = new Object[1];
				os[0] = MS;
				SBUtils.freeAndNil(os);
				MS = (TElMemoryStream)os[0];
			}

		} else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}
	
	/**
	 * Refreshes the lock.
	 * 
	 * <i>URL</i> is the URL to refresh locks on.
	 * <i>Lock</i> is a lock to refresh.
	 */
	public final void refreshLock(String URL, TElWebDAVLock Lock) {
		// Refreshes through LOCK carrying the lock's If header and an empty owner. The scope,
		// depth and zero timeout passed here are fixed values. The lock object itself is not
		// updated.
		TElMemoryStream MS = null;
		int Res = 0;
		if (FHTTPSWebDAVClient != null) {
			MS = new TElMemoryStream();
			try {
				((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
				Res = FHTTPSWebDAVClient.lock(
					urlEncodeInt(URL), 
					Lock.getToIfHeader(), 
					"", 
					TSBWebDAVLockScope.wlsExclusive, 
					TSBWebDAVDepth.wddInfinity, 
					0);
				if (!SBWebDAVClient.httpSuccess(Res))
					throw new EElWebDAVClientError("HTTP error", Res);

			} finally {
				Object[] os = new Object[1];
				os[0] = MS;
				SBUtils.freeAndNil(os);
				MS = (TElMemoryStream)os[0];
			}

		} else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}
	
	/**
	 * Obtains an array of URLs that specify the root collection(s) where information about principals is available.
	 * 
	 * <i>URL</i> the URL to read principal collection set off.
	 * <i>URLs</i> @returns list of URLs.
	 */
	public final void principalCollectionSet(String URL, TElStringList URLs) {
		// Appends the hrefs of DAV:principal-collection-set as the server sent them, without
		// making them absolute and without clearing URLs first. An error status on the property
		// throws.
		TElWebDAVPropertyInfoList List = null;
		TElWebDAVPropertyInfo Prop = null;
		int I = 0; 
		if (FHTTPSWebDAVClient != null) {
			List = new TElWebDAVPropertyInfoList();
			try {
				List.add(new TElWebDAVPropertyInfo("DAV:", "principal-collection-set", ""));
				readProperties(URL, List);
				Prop = List.getItem(0);
				if (SBWebDAVCommon.checkStatusCode(Prop.getStatus())) {
					// The loop runs zero times when the property carried no hrefs.
					for (I = 0 ; I <= Prop.getHrefs().getCount() - 1; I++)
						URLs.add(Prop.getHrefs().getString(I));

				} else
					throw new EElWebDAVClientError(SBStrUtils.format("Status code error: %s", new Object[]{Prop.getStatus()}), SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_STATUSCODE);
			} finally {
				Object[] os = new Object[1];
				os[0] = List;
				SBUtils.freeAndNil(os);
				List = (TElWebDAVPropertyInfoList)os[0];
			}

		} else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}
	

	/**
	 * Returns a list of principals within collections.
	 * 
	 * <i>URL</i> a collection to read off.
	 * <i>List</i> @returns read principals. 
	 * <i>Depth</i> the depth of the enumeration below the specified collection.
	 */
	public final void listPrincipals(String URL, TElWebDAVPrincipalList List, TSBWebDAVDepth Depth) {
		// Sends PROPFIND for six DAV: principal properties and two CardDAV ones at the given
		// depth, and appends one TElWebDAVPrincipal per response that readFromXML accepts.
		// readCurrentUserPrincipal depends on addressbook-home-set being in this request.
		TElMemoryStream MS = null;
		TElWebDAVMultistatusResponse Resp = null;
		TElWebDAVPrincipal Obj = null;
		TElWebDAVPropertyInfoList Properties = null;
		int Res = 0;
		int I = 0; 
		if (FHTTPSWebDAVClient != null) {
			MS = new TElMemoryStream();
			Resp = new TElWebDAVMultistatusResponse();
			Properties = new TElWebDAVPropertyInfoList();
			try {
				Properties.add(new TElWebDAVPropertyInfo("DAV:", "displayname", ""));
				Properties.add(new TElWebDAVPropertyInfo("DAV:", "resourcetype", ""));
				Properties.add(new TElWebDAVPropertyInfo("DAV:", "alternate-URI-set", ""));
				Properties.add(new TElWebDAVPropertyInfo("DAV:", "principal-URL", ""));
				Properties.add(new TElWebDAVPropertyInfo("DAV:", "group-member-set", ""));
				Properties.add(new TElWebDAVPropertyInfo("DAV:", "group-membership", ""));
				Properties.add(new TElWebDAVPropertyInfo("urn:ietf:params:xml:ns:carddav", "principal-address", ""));
				Properties.add(new TElWebDAVPropertyInfo("urn:ietf:params:xml:ns:carddav", "addressbook-home-set", ""));
				((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
				Res = FHTTPSWebDAVClient.propFind(urlEncodeInt(URL), Properties, false, Depth);
				if (SBWebDAVClient.httpSuccess(Res)) { 
					MS.setPosition(0L);
					Resp.loadFromStream(MS);
					for (I = 0 ; I <= Resp.getCount() - 1; I++) {
						Obj = new TElWebDAVPrincipal();
						// Responses that do not describe a principal are freed and skipped, so
						// List may receive fewer entries than the reply holds.
						if (!Obj.readFromXML(Resp.getResponse(I))) {
							Object[] os = new Object[1];
							os[0] = Obj;
							SBUtils.freeAndNil(os);
							Obj = (TElWebDAVPrincipal)os[0];
							continue;
						}
						
						List.add(Obj);
					}

				} else
					throw new EElWebDAVClientError("HTTP error", Res);

			} finally {
				Object[] os = new Object[1];
				os[0] = MS;
				SBUtils.freeAndNil(os);
				MS = (TElMemoryStream)os[0];
				Object[] os1 = new Object[1];
				os1[0] = Resp;
				SBUtils.freeAndNil(os1);
				Resp = (TElWebDAVMultistatusResponse)os1[0];
				Object[] os2 = new Object[1];
				os2[0] = Properties;
				SBUtils.freeAndNil(os2);
				Properties = (TElWebDAVPropertyInfoList)os2[0];
			}

		} else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
	}
	

	/**
	 * Returns a list of principals associated with a principal.
	 * 
	 * <i>URL</i> the URL to read principals one.
	 * <i>Properties</i> @returns read properties.
	 * <i>Ctx</i> The context should be later passed to aclPrincipalPropSetNext and aclPrincipalPropSetClose to iterate through result set. 
	 * <i>Returns</i> true if the result set is not empty; then aclPrincipalPropSetNext should be called until it returns false, after that aclPrincipalPropSetClose should be called.
	 */
	public final boolean aclPrincipalPropSetFirst(TSBObject Ctx, String URL, TElWebDAVPropertyInfoList Properties) {
		// Sends the ACL principal-property-set REPORT and reads the first response into
		// Properties. On a non-empty 207 reply a new context holding the parsed responses is
		// stored in Ctx. Only MS is freed here; the response list is kept for the Next calls.
		String Status = "";
		boolean result = false;
		TElMemoryStream MS = null;
		TElWebDAVMultistatusResponse Resp = null;
		TElWebDAVPropertyInfo PropInfo = null;
		TElXMLDOMNode Node = null;
		TElXMLDOMNode SubNode = null;
		TElXMLDOMElement Elem = null;
		TElXMLDOMElement Href = null;
		int Res = 0;
		result = false;
		if (FHTTPSWebDAVClient != null) {
			MS = new TElMemoryStream();
			Resp = new TElWebDAVMultistatusResponse();
			try {
				((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
				Res = FHTTPSWebDAVClient.aclPrincipalPropSetReport(urlEncodeInt(URL), Properties);
				if (Res == 207) { 
					MS.setPosition(0L);
					Resp.loadFromStream(MS);
					if (Resp.getCount() != 0) {
						// Deep-copying a fresh holder into Ctx is how the new context reaches the
						// caller's holder.
						TSBObject.assign(new TElCardDavReportContext()).fpcDeepCopy(Ctx);
						((TElCardDavReportContext)Ctx.value).Resp = Resp;
						// the first response is read here, Next continues with the second
						((TElCardDavReportContext)Ctx.value).P = 1;
						Node = Resp.getResponse(0).getFirstChild();
						while (Node != null) {
							if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "propstat") == 0) {
								Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "status");
								if (Elem != null) { 
									Status = Elem.getTextContent();
									Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "prop");
									if (Elem != null) {
										SubNode = Elem.getFirstChild();
										while (SubNode != null) {
											PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
											if (PropInfo != null) {
												PropInfo.setStatus(Status);
												// Only the text content is stored here, unlike
												// readProperties, which keeps markup for structured
												// values.
												PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
												Href = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(SubNode)), "href");
												if (Href != null)
													SBWebDAVClient.hrefsToList(((TElXMLDOMElement)(SubNode)), PropInfo.getHrefs(), true);

											} 
											SubNode = SubNode.getNextSibling();
										}

									} else
										throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
								} else
									throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);

							} 
							Node = Node.getNextSibling();
						}

						// Set only after the first response parsed without a structure error. An
						// empty reply returns false and creates no context.
						result = true;
					} 
				} else
					throw new EElWebDAVClientError("HTTP error", Res);

			} finally {
				Object[] os = new Object[1];
				os[0] = MS;
				SBUtils.freeAndNil(os);
				MS = (TElMemoryStream)os[0];
				Status = "";
			}

		} else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
		return result;
	}
	
	/**
	 * Returns a list of principals associated with a principal. Proceeds to next entry in result set.
	 * 
	 * <i>Properties</i> @returns read properties.
	 * <i>Ctx</i> should be the same context that was passed with aclPrincipalPropSetFirst function.
	 */
	public final boolean aclPrincipalPropSetNext(TObject Ctx, TElWebDAVPropertyInfoList Properties) {
		String Status = "";
		boolean result = false;
		TElCardDavReportContext ACtx = null;
		TElXMLDOMNode Node = null;
		TElXMLDOMNode SubNode = null;
		TElXMLDOMElement Elem = null;
		TElXMLDOMElement Href = null;
		TElWebDAVPropertyInfo PropInfo = null;
		// Ctx must be the context object that the First call stored in its holder, not the holder
		// itself.
		ACtx = (TElCardDavReportContext)Ctx;
		// For example, with three responses, First reads response 0 and sets P to 1. Next reads
		// responses 1 and 2, then returns false once P reaches 3.
		if ((ACtx.P < 0) || (ACtx.Resp.getCount() <= ACtx.P))
			result = false;
		else
			result = true;
		if (result) { 
			Node = ACtx.Resp.getResponse(ACtx.P).getFirstChild();
			// The index advances before parsing, so a structure error still moves past the faulty
			// response.
			ACtx.P++;
			while (Node != null) {
				if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "propstat") == 0) {
					Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "status");
					if (Elem != null) { 
						Status = Elem.getTextContent();
						Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "prop");
						if (Elem != null) {
							SubNode = Elem.getFirstChild();
							while (SubNode != null) {
								PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
								if (PropInfo != null) {
									PropInfo.setStatus(Status);
									PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
									Href = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(SubNode)), "href");
									if (Href != null)
										SBWebDAVClient.hrefsToList(((TElXMLDOMElement)(SubNode)), PropInfo.getHrefs(), true);

								} 
								SubNode = SubNode.getNextSibling();
							}

						} else
							throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
					} else
						throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);

				} 
				Node = Node.getNextSibling();
			}

		} 
		return result;
	}
	
	/**
	 * Releases the iteration context.
	 * 
	 * <i>Ctx</i> should be the same context that was passed with aclPrincipalPropSetFirst function.
	 */
	public final void aclPrincipalPropSetClose(TObject Ctx) {
		// Frees the response list the context holds and then the context. A null context is
		// ignored.
		TElWebDAVMultistatusResponse Resp = null;
		TElCardDavReportContext ACtx = null;
		if (Ctx != null) {
			ACtx = (TElCardDavReportContext)Ctx;
			Resp = ACtx.Resp;
			Object[] os = new Object[1];
			os[0] = Resp;
			SBUtils.freeAndNil(os);
			Resp = (TElWebDAVMultistatusResponse)os[0];
			Object[] os1 = new Object[1];
			os1[0] = ACtx;
			SBUtils.freeAndNil(os1);
			ACtx = (TElCardDavReportContext)os1[0];
		} 
	}

    /**
     * Sends the principal-property-search REPORT, stores a context with the parsed responses in
     * Ctx and reads the first response into Properties. Unlike aclPrincipalPropSetFirst, the
     * context is created even when the reply has no responses, and the result is then false.
     */
    public final boolean principalPropertySearchFirst(TSBObject Ctx, String URL,
            TElWebDAVPropertyInfoList MatchProperties, TElStringList Matches, TElWebDAVPropertyInfoList Properties,
            boolean ApplyToPrincipalCollectionSet) {
        boolean result;
        String Status;
        TElMemoryStream MS;
        TElWebDAVMultistatusResponse Resp;
        TElWebDAVPropertyInfo PropInfo;
        TElXMLDOMNode Node, SubNode;
        TElXMLDOMElement Elem, Href;
        int Res;

        result = false;
        Status = "";
        if (FHTTPSWebDAVClient != null) {
            MS = new TElMemoryStream();
            Resp = new TElWebDAVMultistatusResponse();
            try {
                Node = null;
                SubNode = null;
                Elem = null;
                ((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
                Res = FHTTPSWebDAVClient.principalPropertySearchReport(urlEncodeInt(URL), MatchProperties, Matches,
                        Properties, ApplyToPrincipalCollectionSet);
                // Any status other than 207 throws before a context is created.
                if (Res != 207) {
                    throw new EElWebDAVClientError(
                            "HTTP error",
                            Res
                    );
                }
                MS.setPosition(0);
                Resp.loadFromStream(MS);
                TSBObject.assign(new TElCardDavReportContext())
                        .fpcDeepCopy(Ctx);
                ((TElCardDavReportContext)(Ctx.value)).Resp = Resp;
                // the first response is read here, the next call continues with the second one
                ((TElCardDavReportContext)(Ctx.value)).P = 1;
                // With no responses the loop is skipped and result stays false, although Ctx
                // already holds a context.
                if (Resp.getCount() != 0) {
                    Node = Resp.getResponse(0).getFirstChild();
                    while (! (Node == null)) {
                        if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "propstat") == 0) {
                            Elem = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)(Node), "status");
                            if (Elem != null) {
                                Status = Elem.getTextContent();
                                Elem = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)(Node), "prop");
                                if (Elem != null) {
                                    SubNode = Elem.getFirstChild();
                                    while (! (SubNode == null)) {
                                        PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
                                        if (PropInfo != null) {
                                            PropInfo.setStatus(Status);
                                            PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
                                            Href = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)(SubNode), "href");
                                            if (Href != null) {
                                                SBWebDAVClient.hrefsToList((TElXMLDOMElement)(SubNode), PropInfo.getHrefs(),
                                                        true);
                                            }
                                        }
                                        SubNode = SubNode.getNextSibling();
                                    }
                                } else {
                                    throw new EElWebDAVClientError(
                                            "Invalid XML structure",
                                            SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML
                                    );
                                }
                            } else {
                                throw new EElWebDAVClientError(
                                        "Invalid XML structure",
                                        SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML
                                );
                            }
                        }
                        Node = Node.getNextSibling();
                    }
                    // True means Properties holds the first response's values, and
                    // principalPropertySearchNext walks the rest.
                    result = true;
                }
            } finally {
                Object[] holder = new Object[1];
                holder[0] = MS;
                SBUtils.freeAndNil(holder);
                MS = (TElMemoryStream)holder[0];
                String[] statusRef = new String[1];
                system.fpc_initialize_array_unicodestring(statusRef, 0);
                String[] statusRef1 = statusRef;
                statusRef1[0] = Status;
                SBUtils.releaseString(statusRef1);
                Status = statusRef1[0];
            }
        } else {
            throw new EElWebDAVClientError(
                    "You must set HTTPSWebDAVClient property first",
                    SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT
            );
        }
        return result;
    }

    /**
     * Same walk as aclPrincipalPropSetNext: it reads the response at P, advances P and fills the
     * matching Properties entries. It returns false once P is past the last response.
     */
    public final boolean principalPropertySearchNext(TObject Ctx, TElWebDAVPropertyInfoList Properties) {
        boolean result;
        TElCardDavReportContext ACtx;
        TElXMLDOMNode Node, SubNode;
        TElXMLDOMElement Elem, Href;
        TElWebDAVPropertyInfo PropInfo;
        String Status;

        ACtx = (TElCardDavReportContext)(Ctx);
        if (ACtx.P < 0 || ACtx.Resp.getCount() <= ACtx.P) {
            result = false;
        } else {
            result = true;
        }

        if (result) {
            Node = ACtx.Resp.getResponse(ACtx.P).getFirstChild();
            ACtx.P++;
            while (! (Node == null)) {
                if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "propstat") == 0) {
                    Elem = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)(Node), "status");
                    if (Elem != null) {
                        Status = Elem.getTextContent();
                        Elem = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)(Node), "prop");
                        if (Elem != null) {
                            SubNode = Elem.getFirstChild();
                            while (! (SubNode == null)) {
                                PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
                                if (PropInfo != null) {
                                    PropInfo.setStatus(Status);
                                    PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
                                    Href = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)(SubNode), "href");
                                    if (Href != null) {
                                        SBWebDAVClient.hrefsToList((TElXMLDOMElement)(SubNode), PropInfo.getHrefs(),
                                                true);
                                    }
                                }
                                SubNode = SubNode.getNextSibling();
                            }
                        } else {
                            throw new EElWebDAVClientError(
                                    "Invalid XML structure",
                                    SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML
                            );
                        }
                    } else {
                        throw new EElWebDAVClientError(
                                "Invalid XML structure",
                                SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML
                        );
                    }
                }
                Node = Node.getNextSibling();
            }
        }

        return result;
    }

    /**
     * Releases the response list and the context created by principalPropertySearchFirst. A null
     * context is ignored.
     */
    public final void principalPropertySearchClose(TObject Ctx) {
        TElWebDAVMultistatusResponse Resp;
        TElCardDavReportContext ACtx;

        if (! (Ctx == null)) {
            ACtx = (TElCardDavReportContext)(Ctx);
            Resp = ACtx.Resp;
            {
                Object[] holder = new Object[1];
                holder[0] = Resp;
                SBUtils.freeAndNil(holder);
                Resp = (TElWebDAVMultistatusResponse)holder[0];
            }
            {
                Object[] holder1 = new Object[1];
                holder1[0] = ACtx;
                SBUtils.freeAndNil(holder1);
                ACtx = (TElCardDavReportContext)holder1[0];
            }
        }
    }

    /**
     * Sends the ACL principal-match REPORT and appends one storage object per response that
     * readFromXML accepts. Each object is created with the request URL as its base. Only a 207
     * reply is accepted.
     */
    public final void principalMatch(String URL, TElWebDAVPropertyInfo PrincipalProperty,
            TElWebDAVPropertyInfoList Properties, TElWebDAVObjectList Objects) {
        TElMemoryStream MS;
        TElWebDAVMultistatusResponse Resp;
        TElWebDAVStorageObject Obj;
        int Res;

        Obj = null;
        if (FHTTPSWebDAVClient != null) {
            MS = new TElMemoryStream();
            Resp = new TElWebDAVMultistatusResponse();
            try {
                ((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
                Res = FHTTPSWebDAVClient.aclPrincipalMatchReport(urlEncodeInt(URL), PrincipalProperty,
                        Properties);
                if (Res != 207) {
                    throw new EElWebDAVClientError(
                            "HTTP error",
                            Res
                    );
                }
                MS.setPosition(0);
                Resp.loadFromStream(MS);
                for (int _for = 0, _end = Resp.getCount() - 1; _for <= _end; ++_for) {
                    Obj = new TElWebDAVStorageObject(this, URL, true);
                    if (!Obj.readFromXML(Resp.getResponse(_for))) {
                        {
                            Object[] holder2 = new Object[1];
                            holder2[0] = Obj;
                            SBUtils.freeAndNil(holder2);
                            Obj = (TElWebDAVStorageObject)holder2[0];
                        }
                    } else {
                        Objects.add(Obj);
                    }
                }
            } finally {
                Object[] holder = new Object[1];
                holder[0] = MS;
                SBUtils.freeAndNil(holder);
                MS = (TElMemoryStream)holder[0];
            }
        } else {
            throw new EElWebDAVClientError(
                    "You must set HTTPSWebDAVClient property first",
                    SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT
            );
        }
    }

    /**
     * Sends the principal-search-property-set REPORT and appends one property name with its
     * description per response. A 200 reply is expected here, not 207. Each response must hold a
     * DAV: prop element with exactly one child element and a DAV: description element, otherwise
     * it throws.
     */
    public final void principalSearchPropertySet(String URL, TElWebDAVPropertyInfoList Properties) {
        TElMemoryStream MS;
        TElWebDAVPrincipalSearchPropertySetResponse Resp;
        TElWebDAVPropertyInfo PropInfo;
        TElXMLDOMElement Elem, Desc;
        int Res;

        PropInfo = null;
        if (FHTTPSWebDAVClient != null) {
            MS = new TElMemoryStream();
            Resp = new TElWebDAVPrincipalSearchPropertySetResponse();
            try {
                ((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
                Res = FHTTPSWebDAVClient.principalSearchPropertySetReport(urlEncodeInt(URL));
                if (Res != 200) {
                    throw new EElWebDAVClientError(
                            "HTTP error",
                            Res
                    );
                }
                MS.setPosition(0);
                Resp.loadFromStream(MS);
                for (int _for = 0, _end = Resp.getCount() - 1; _for <= _end; ++_for) {
                    Elem = SBXMLUtils.findElementByName((TElXMLDOMElement)(Resp.getResponse(_for)), "prop", "DAV:");
                    if (Elem == null) {
                        throw new EElWebDAVClientError(
                                "Invalid XML structure",
                                SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML
                        );
                    }
                    // The single child element names the searchable property, and its namespace
                    // and local name form the new entry.
                    Elem = SBWebDAVCommon.singleChildElement(Elem);
                    if (Elem == null) {
                        throw new EElWebDAVClientError(
                                "Invalid XML structure",
                                SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML
                        );
                    }
                    Desc = SBXMLUtils.findElementByName((TElXMLDOMElement)(Resp.getResponse(_for)), "description", "DAV:");
                    if (Desc == null) {
                        throw new EElWebDAVClientError(
                                "Invalid XML structure",
                                SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML
                        );
                    }
                    PropInfo = new TElWebDAVPropertyInfo(Elem.getNamespaceURI(), Elem.getLocalName(),
                            "");
                    PropInfo.setDescription(Desc.getTextContent());
                    Properties.add(PropInfo);
                }
            } finally {
                Object[] holder = new Object[1];
                holder[0] = MS;
                SBUtils.freeAndNil(holder);
                MS = (TElMemoryStream)holder[0];
            }
        } else {
            throw new EElWebDAVClientError(
                    "You must set HTTPSWebDAVClient property first",
                    SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT
            );
        }
    }

    /**
     * Appends the hrefs of DAV:inherited-acl-set as sent. An error status on the property throws
     * before any URL is added.
     */
    public final void inheritedAclSet(String URL, TElStringList URLs) {
        TElWebDAVPropertyInfoList List;
        TElWebDAVPropertyInfo Prop;

        if (FHTTPSWebDAVClient != null) {
            List = new TElWebDAVPropertyInfoList();
            try {
                List.add(new TElWebDAVPropertyInfo("DAV:", "inherited-acl-set", ""));
                readProperties(URL, List);
                Prop = List.getItem(0);
                if (!SBWebDAVCommon.checkStatusCode(Prop.getStatus())) {
                    Object[] holder2 = new Object[1];
                    holder2[0] = Prop.getStatus();
                    throw new EElWebDAVClientError(
                            SBStrUtils.format("Status code error: %s", holder2),
                            SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_STATUSCODE
                    );
                }
                for (int _for = 0, _end = Prop.getHrefs().getCount() - 1; _for <= _end; ++_for) {
                    URLs.add(Prop.getHrefs().getString(_for));
                }
            } finally {
                Object[] holder = new Object[1];
                holder[0] = List;
                SBUtils.freeAndNil(holder);
                List = (TElWebDAVPropertyInfoList)holder[0];
            }
        } else {
            throw new EElWebDAVClientError(
                    "You must set HTTPSWebDAVClient property first",
                    SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT
            );
        }
    }

    /**
     * Reads DAV:acl-restrictions and loads it into Restrictions. readProperties kept the
     * structured value as markup text, so it is parsed back into a temporary document here.
     */
    public final void aclRestrictions(String URL, TElWebDAVACLRestrictions Restrictions) {
        TElWebDAVPropertyInfoList List;
        TElWebDAVPropertyInfo Prop;
        TElXMLDOMDocument Doc;
        TElXMLDOMElement Elem;

        if (FHTTPSWebDAVClient != null) {
            List = new TElWebDAVPropertyInfoList();
            try {
                List.add(new TElWebDAVPropertyInfo("DAV:", "acl-restrictions", ""));
                readProperties(URL, List);
                Prop = List.getItem(0);
                if (!SBWebDAVCommon.checkStatusCode(Prop.getStatus())) {
                    Object[] holder2 = new Object[1];
                    holder2[0] = Prop.getStatus();
                    throw new EElWebDAVClientError(
                            SBStrUtils.format("Status code error: %s", holder2),
                            SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_STATUSCODE
                    );
                }
                Doc = new TElXMLDOMDocument();
                try {
                    Elem = SBXMLUtils.parseElementFromXMLString(Prop.getValue(), Doc);
                    Restrictions.loadFromXML(Elem);
                } finally {
                    Object[] holder1 = new Object[1];
                    holder1[0] = Doc;
                    SBUtils.freeAndNil(holder1);
                    Doc = (TElXMLDOMDocument)holder1[0];
                }
            } finally {
                Object[] holder = new Object[1];
                holder[0] = List;
                SBUtils.freeAndNil(holder);
                List = (TElWebDAVPropertyInfoList)holder[0];
            }
        } else {
            throw new EElWebDAVClientError(
                    "You must set HTTPSWebDAVClient property first",
                    SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT
            );
        }
    }

    /**
     * Reads DAV:supported-privilege-set and loads it into PrivilegeSet, re-parsing the stored
     * markup value in a temporary document.
     */
    public final void supportedPrivilegeSet(String URL, TElWebDAVSupportedPrivilegeSet PrivilegeSet) {
        TElWebDAVPropertyInfoList List;
        TElWebDAVPropertyInfo Prop;
        TElXMLDOMDocument Doc;
        TElXMLDOMElement Elem;

        if (FHTTPSWebDAVClient != null) {
            List = new TElWebDAVPropertyInfoList();
            try {
                List.add(new TElWebDAVPropertyInfo("DAV:", "supported-privilege-set", ""));
                readProperties(URL, List);
                Prop = List.getItem(0);
                if (!SBWebDAVCommon.checkStatusCode(Prop.getStatus())) {
                    Object[] holder2 = new Object[1];
                    holder2[0] = Prop.getStatus();
                    throw new EElWebDAVClientError(
                            SBStrUtils.format("Status code error: %s", holder2),
                            SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_STATUSCODE
                    );
                }
                Doc = new TElXMLDOMDocument();
                try {
                    Elem = SBXMLUtils.parseElementFromXMLString(Prop.getValue(), Doc);
                    PrivilegeSet.loadFromXML(Elem);
                } finally {
                    Object[] holder1 = new Object[1];
                    holder1[0] = Doc;
                    SBUtils.freeAndNil(holder1);
                    Doc = (TElXMLDOMDocument)holder1[0];
                }
            } finally {
                Object[] holder = new Object[1];
                holder[0] = List;
                SBUtils.freeAndNil(holder);
                List = (TElWebDAVPropertyInfoList)holder[0];
            }
        } else {
            throw new EElWebDAVClientError(
                    "You must set HTTPSWebDAVClient property first",
                    SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT
            );
        }
    }

    /**
     * Reads DAV:current-user-privilege-set, parses it into a temporary TElWebDAVPrivilegeSet and
     * writes that set's integer value into the caller's Privileges holder.
     */
    public final void currentUserPrivilegeSet(String URL, TSBInteger Privileges) {
        TElWebDAVPropertyInfoList List;
        TElWebDAVPropertyInfo Prop;
        TElXMLDOMDocument Doc;
        TElXMLDOMElement Elem;
        TElWebDAVPrivilegeSet Resp;

        if (FHTTPSWebDAVClient != null) {
            List = new TElWebDAVPropertyInfoList();
            Resp = new TElWebDAVPrivilegeSet();
            try {
                List.add(new TElWebDAVPropertyInfo("DAV:", "current-user-privilege-set", ""));
                readProperties(URL, List);
                Prop = List.getItem(0);
                if (!SBWebDAVCommon.checkStatusCode(Prop.getStatus())) {
                    Object[] holder2 = new Object[1];
                    holder2[0] = Prop.getStatus();
                    throw new EElWebDAVClientError(
                            SBStrUtils.format("Status code error: %s", holder2),
                            SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_STATUSCODE
                    );
                }
                Doc = new TElXMLDOMDocument();
                try {
                    Elem = SBXMLUtils.parseElementFromXMLString(Prop.getValue(), Doc);
                    Resp.loadFromXML(Elem);
                    // Deep-copying a fresh integer holder into Privileges is how the value reaches
                    // the caller.
                    TSBInteger.assign(Resp.getValue()).fpcDeepCopy(Privileges);
                } finally {
                    Object[] holder1 = new Object[1];
                    holder1[0] = Doc;
                    SBUtils.freeAndNil(holder1);
                    Doc = (TElXMLDOMDocument)holder1[0];
                }
            } finally {
                Object[] holder = new Object[1];
                holder[0] = Resp;
                SBUtils.freeAndNil(holder);
                Resp = (TElWebDAVPrivilegeSet)holder[0];
                Object[] holder1 = new Object[1];
                holder1[0] = List;
                SBUtils.freeAndNil(holder1);
                List = (TElWebDAVPropertyInfoList)holder1[0];
            }
        } else {
            throw new EElWebDAVClientError(
                    "You must set HTTPSWebDAVClient property first",
                    SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT
            );
        }
    }

    /**
     * Reads the DAV:acl property and loads the parsed element into CurrentAcl. An error status on
     * the property throws before CurrentAcl is touched.
     */
    public final void getAcl(String URL, TElWebDAVACL CurrentAcl) {
        TElWebDAVPropertyInfoList List;
        TElWebDAVPropertyInfo Prop;
        TElXMLDOMDocument Doc;
        TElXMLDOMElement Elem;

        if (FHTTPSWebDAVClient != null) {
            List = new TElWebDAVPropertyInfoList();
            try {
                List.add(new TElWebDAVPropertyInfo("DAV:", "acl", ""));
                readProperties(URL, List);
                Prop = List.getItem(0);
                if (!SBWebDAVCommon.checkStatusCode(Prop.getStatus())) {
                    Object[] holder2 = new Object[1];
                    holder2[0] = Prop.getStatus();
                    throw new EElWebDAVClientError(
                            SBStrUtils.format("Status code error: %s", holder2),
                            SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_STATUSCODE
                    );
                }
                Doc = new TElXMLDOMDocument();
                try {
                    Elem = SBXMLUtils.parseElementFromXMLString(Prop.getValue(), Doc);
                    CurrentAcl.loadFromXML(Elem);
                } finally {
                    Object[] holder1 = new Object[1];
                    holder1[0] = Doc;
                    SBUtils.freeAndNil(holder1);
                    Doc = (TElXMLDOMDocument)holder1[0];
                }
            } finally {
                Object[] holder = new Object[1];
                holder[0] = List;
                SBUtils.freeAndNil(holder);
                List = (TElWebDAVPropertyInfoList)holder[0];
            }
        } else {
            throw new EElWebDAVClientError(
                    "You must set HTTPSWebDAVClient property first",
                    SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT
            );
        }
    }

    public final void setAcl(String URL, TElWebDAVACL NewAcl)
    {
        TElMemoryStream MS = null;
        TElWebDAVError Resp = null;
        TElXMLDOMDocument Doc = null;
        int Res  = 0;
        int i = 0;
        if (FHTTPSWebDAVClient != null)
        {
            // The whole ACL is checked before any request is sent. Protected or inherited entries
            // abort with code 8, and an empty ACL passes.
            for (i = 0; i <= (NewAcl.getCount() - 1); i++)
            {
                if (NewAcl.getACE(i).get_Protected() || NewAcl.getACE(i).get_Inherited())
                {
                    throw new EElWebDAVClientError("Protected and inherited ACEs can't be used in ACL change request", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_PROTECTED_OR_INHERITED_ACE);
                }

            }
            MS = new TElMemoryStream();
            Resp = new TElWebDAVError();
            try
            {
                FHTTPSWebDAVClient.setOutputStream(MS);
                // The ACL request replaces the resource's access control list with NewAcl as a
                // whole.
                Res = FHTTPSWebDAVClient.acl(urlEncodeInt(URL), NewAcl);
                // A non-200 status with a response body is reported as a precondition failure. A
                // non-success status with an empty body raises an HTTP error below.
                if ((Res != 200) && (MS.getLength() > 0))
                {
                    Doc = new TElXMLDOMDocument();
                    try
                    {
                        MS.setPosition(0);
                        Doc.loadFromStream(MS);
                        Resp.loadFromXML(Doc.getDocumentElement());
                    }
                    finally
                    {
                        {
                            Object[] temp = new Object[] { Doc };
                            SBUtils.freeAndNil(temp);
                            Doc = (TElXMLDOMDocument) temp[0];
                        }
                    }

                    // The message joins the namespace and name of the error element, for example
                    // "Precondition failed: NS:name", and uses the precondition error code rather
                    // than the HTTP status.
                    throw new EElWebDAVClientError("Precondition failed: " + Resp.getNS() + ":" + Resp.getValue(), SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_PRECONDITION_FAILED);
                }
                if (!SBWebDAVClient.httpSuccess(Res))
                    throw new EElWebDAVClientError("HTTP error", Res);

            }
            finally
            {
                {
                    Object[] temp = new Object[] { Resp };
                    SBUtils.freeAndNil(temp);
                    Resp = (TElWebDAVError) temp[0];
                }
                {
                    Object[] temp = new Object[] { MS };
                    SBUtils.freeAndNil(temp);
                    MS = (TElMemoryStream) temp[0];
                }
            }

        }
        else
        {
            throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
        }

    }

    /**
     * Creates an address book with the extended MKCOL request, sending display name, description
     * and language. After a success status, a non-empty body must contain mkcol-response, propstat
     * and status elements in the DAV: namespace, and the status must pass checkStatusCode,
     * otherwise it throws.
     */
    public final void createAddressBook(String URL, String DisplayName, String Description, String Lang, TElWebDAVLockList Locks)
    {
        String IfHeader = "";
        TElMemoryStream MS = null;
        int Res  = 0;
        TElXMLDOMDocument Doc = null;
        TElXMLDOMElement Elem = null;
        if (FHTTPSWebDAVClient != null)
        {
            if (Locks != null)
            {
                IfHeader = Locks.getToIfHeader();
            }

            MS = new TElMemoryStream();
            try
            {
                FHTTPSWebDAVClient.setOutputStream(MS);
                Res = FHTTPSWebDAVClient.mkColEx(urlEncodeInt(URL), DisplayName, Description, Lang, IfHeader);
                if (!SBWebDAVClient.httpSuccess(Res))
                {
                    throw new EElWebDAVClientError("HTTP error", Res);
                }

                if (MS.getLength() > 0)
                {
                    Doc = new TElXMLDOMDocument();
                    try
                    {
                        MS.setPosition(0);
                        Doc.loadFromStream(MS);
                        // Each missing element in the chain throws "Invalid XML structure" even
                        // though the HTTP status already reported success.
                        Elem = SBXMLUtils.findElementByName(Doc.getDocumentElement(), "mkcol-response", "DAV:");
                        if (Elem == null)
                        {
                            throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
                        }

                        Elem = SBXMLUtils.findElementByName(Elem, "propstat", "DAV:");
                        if (Elem == null)
                        {
                            throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
                        }

                        Elem = SBXMLUtils.findElementByName(Elem, "status", "DAV:");
                        if (Elem == null)
                        {
                            throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
                        }

                        if (!SBWebDAVCommon.checkStatusCode(Elem.getTextContent()))
                        {
                            // This error is raised without an error code, unlike the other errors
                            // in this class.
                            throw new EElWebDAVClientError("HTTP error: " + Elem.getTextContent());
                        }

                    }
                    finally
                    {
                        {
                            Object[] temp = new Object[] { Doc };
                            SBUtils.freeAndNil(temp);
                            Doc = (TElXMLDOMDocument) temp[0];
                        }
                    }

                }

            }
            finally
            {
                {
                    Object[] temp = new Object[] { MS };
                    SBUtils.freeAndNil(temp);
                    MS = (TElMemoryStream) temp[0];
                }
                IfHeader = "";
            }

        }
        else
        {
            throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
        }

    }

    /**
     * Rejects non-collection parents. The new URL is the parent's full URL followed directly by
     * Name, and the parent's locks are sent.
     */
    public final void createAddressBook(TElWebDAVStorageObject Parent, String Name, String DisplayName, String Description, String Lang)
    {
        if (!Parent.getCollection())
        {
            throw new EElWebDAVClientError("Collection object or URL is expected as a parameter", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_COLLECTION_EXPECTED);
        }

        createAddressBook(Parent.getFullURL() + Name, DisplayName, Description, Lang, Parent.getLocks());
    }

    /**
     * Uses "en" as the language of the display name and description.
     */
    public final void createAddressBook(String URL, String DisplayName, String Description, TElWebDAVLockList Locks)
    {
        createAddressBook(URL, DisplayName, Description, "en", Locks);
    }

    /**
     * Uses "en" as the language.
     */
    public final void createAddressBook(TElWebDAVStorageObject Parent, String Name, String DisplayName, String Description)
    {
        createAddressBook(Parent, Name, DisplayName, Description, "en");
    }

    /**
     * Uploads vCard data with PUT as text/vcard and writes the server's new ETag back into the
     * caller's holder. The If-Match, If-None-Match and content type set on the shared request
     * parameters are cleared again in the finally block.
     */
    public final void uploadVCard(String URL, TElStream Strm, TSBString ETag, TElWebDAVErrorList Errors, TElWebDAVLockList Locks)
    {
        String IfHeader = "";
        TElMemoryStream MS = null;
        int Res  = 0;
        int i = 0;
        TElWebDAVMultistatusResponse Resp = null;
        TElWebDAVErrorResponse Err = null;
        if (FHTTPSWebDAVClient != null)
        {
            MS = new TElMemoryStream();
            try
            {
                if (Locks != null)
                {
                    IfHeader = Locks.getToIfHeader();
                }

                FHTTPSWebDAVClient.setOutputStream(MS);
                FHTTPSWebDAVClient.getRequestParameters().setContentType("text/vcard");
                // a known ETag updates the existing card, otherwise the card must not exist yet
                if ((ETag.value != null) && (ETag.value.length() != 0))
                {
                    FHTTPSWebDAVClient.getRequestParameters().setIfMatch(TSBString.assign(ETag));
                }
                else
                {
                    FHTTPSWebDAVClient.getRequestParameters().setIfNoneMatch("*");
                }

                // The request carries the lock If header together with either If-Match or
                // If-None-Match: *, so a stale ETag or an already existing card makes the server
                // refuse the write.
                Res = FHTTPSWebDAVClient.put(urlEncodeInt(URL), Strm, false, IfHeader);
                MS.setPosition(0);
                // Multistatus errors are parsed before the status check, so Errors is filled even
                // when the call then throws.
                if ((Res == 207) && (Errors != null))
                {
                    Resp = new TElWebDAVMultistatusResponse();
                    Resp.loadFromStream(MS);
                    try
                    {
                        for (i = 0; i <= (Resp.getCount() - 1); i++)
                        {
                            Err = new TElWebDAVErrorResponse(Resp.getResponse(i));
                            Errors.add(Err);
                        }

                    }
                    finally
                    {
                        {
                            Object[] temp = new Object[] { Resp };
                            SBUtils.freeAndNil(temp);
                            Resp = (TElWebDAVMultistatusResponse) temp[0];
                        }
                    }

                }

                if (!SBWebDAVClient.httpSuccess(Res))
                {
                    throw new EElWebDAVClientError("HTTP error", Res);
                }

                // Runs only after a success status. The holder receives the reply's ETag header
                // value so the next upload of the same card can send it as If-Match.
                TSBString.assign(FHTTPSWebDAVClient.getHeaderByName(FHTTPSWebDAVClient.getResponseHeaders(), "ETag")).fpcDeepCopy(ETag);
            }
            finally
            {
                {
                    Object[] temp = new Object[] { MS };
                    SBUtils.freeAndNil(temp);
                    MS = (TElMemoryStream) temp[0];
                }
                FHTTPSWebDAVClient.getRequestParameters().setIfNoneMatch("");
                FHTTPSWebDAVClient.getRequestParameters().setIfMatch("");
                FHTTPSWebDAVClient.getRequestParameters().setContentType("");
                IfHeader = "";
            }

        }
        else
        {
            throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
        }

    }

    /**
     * Serialises VCard into memory, rewinds it so the upload starts at byte 0, and delegates to
     * the stream overload. ETag is read and updated the same way.
     */
    public final void uploadVCard(String URL, TElVCard VCard, TSBString ETag, TElWebDAVErrorList Errors, TElWebDAVLockList Locks)
    {
        TElMemoryStream MS = null;
        MS = new TElMemoryStream();
        try
        {
            VCard.saveToStream(MS);
            MS.setPosition(0);
            uploadVCard(URL, MS, ETag, Errors, Locks);
        }
        finally
        {
            {
                Object[] temp = new Object[] { MS };
                SBUtils.freeAndNil(temp);
                MS = (TElMemoryStream) temp[0];
            }
        }

    }

    /**
     * Downloads the whole card, since Count 0 and RestartFrom -1 send no Range, parses it into a
     * new TElVCard and hands it to the caller through VCard.Value.
     */
    public final void downloadVCard(String URL, TSBVCardReference VCard, TElWebDAVLockList Locks)
    {
        TElMemoryStream MS = null;
        TElVCard TV = null;
        MS = new TElMemoryStream();
        try
        {
            download(URL, MS, 0, -1L, Locks);
            MS.setPosition(0);
            TV = new TElVCard();
            TV.loadFromStream(MS);
            VCard.Value = TV;
        }
        finally
        {
            {
                Object[] temp = new Object[] { MS };
                SBUtils.freeAndNil(temp);
                MS = (TElMemoryStream) temp[0];
            }
        }

    }

    /**
     * Reads three CardDAV properties in one request and copies each into Info only when its status
     * passes checkStatusCode, so properties the server does not report leave the matching fields
     * of Info untouched.
     */
    public final void getAddressBookInfo(String URL, TElCardDavAddressBookInfo Info)
    {
        TElWebDAVPropertyInfoList Properties = null;
        TElWebDAVPropertyInfo Prop = null;
        TElCardDavSupportedAddressData SuppData = null;
        TElXMLDOMDocument Doc = null;
        TElXMLDOMNodeList Nodes = null;
        int i = 0;
        if (FHTTPSWebDAVClient != null)
        {
            Properties = new TElWebDAVPropertyInfoList();
            try
            {
                Properties.add(new TElWebDAVPropertyInfo("urn:ietf:params:xml:ns:carddav", "addressbook-description", ""));
                Properties.add(new TElWebDAVPropertyInfo("urn:ietf:params:xml:ns:carddav", "supported-address-data", ""));
                Properties.add(new TElWebDAVPropertyInfo("urn:ietf:params:xml:ns:carddav", "max-resource-size", ""));
                readProperties(URL, Properties);
                Prop = Properties.find("urn:ietf:params:xml:ns:carddav", "addressbook-description");
                if (SBWebDAVCommon.checkStatusCode(Prop.getStatus()))
                {
                    Info.FDescription = Prop.getValue();
                }

                Prop = Properties.find("urn:ietf:params:xml:ns:carddav", "max-resource-size");
                if (SBWebDAVCommon.checkStatusCode(Prop.getStatus()))
                {
                    // strToInt parses the text of max-resource-size. For example, "102400" gives
                    // 102400.
                    Info.FMaxResourceSize = SBStrUtils.strToInt(Prop.getValue());
                }

                Prop = Properties.find("urn:ietf:params:xml:ns:carddav", "supported-address-data");
                if (SBWebDAVCommon.checkStatusCode(Prop.getStatus()))
                {
                    Doc = new TElXMLDOMDocument();
                    try
                    {
                        // The supported-address-data value is markup, parsed back into a node list
                        // whose address-data-type elements each give one entry.
                        Nodes = SBXMLUtils.parseNodeListFromXMLString(Prop.getValue(), Doc);
                        if (Nodes != null)
                        {
                            for (i = 0; i <= (Nodes.getLength() - 1); i++)
                            {
                                // node type 1 is an element node
                                if ((Nodes.getItem(i).getNodeType() == 1) && SBStrUtils.stringEquals(Nodes.getItem(i).getLocalName(), "address-data-type"))
                                {
                                    SuppData = new TElCardDavSupportedAddressData();
                                    // Content type and version are read as attributes in the
                                    // CardDAV namespace. An element without them still produces an
                                    // entry.
                                    SuppData.FContentType = ((TElXMLDOMElement)Nodes.getItem(i)).getAttributeNS("urn:ietf:params:xml:ns:carddav", "content-type");
                                    SuppData.FVersion = ((TElXMLDOMElement)Nodes.getItem(i)).getAttributeNS("urn:ietf:params:xml:ns:carddav", "version");
                                    Info.FSupportedAddressData.add(SuppData);
                                }

                            }

                        }

                    }
                    finally
                    {
                        {
                            Object[] temp = new Object[] { Doc };
                            SBUtils.freeAndNil(temp);
                            Doc = (TElXMLDOMDocument) temp[0];
                        }
                    }

                }

            }
            finally
            {
                {
                    Object[] temp = new Object[] { Properties };
                    SBUtils.freeAndNil(temp);
                    Properties = (TElWebDAVPropertyInfoList) temp[0];
                }
            }

        }
        else
        {
            throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
        }

    }

/**
 * CardDAV report results are read through First, Next and Close calls that share one
 * TElCardDavReportContext holding the parsed multistatus and the next response index.
 */
	// Sends the report, stores the response list in a new context in Ctx and
	// reads the properties of the first response; the rest are read by the Next call
	public final boolean addressBookQueryFirst(TSBObject Ctx, String URL, TElWebDAVPropertyInfoList Properties, 
	TElStringList AddressDataProps, TElCardDavFilter Filter, int Limit, 
	boolean All, TSBWebDAVDepth Depth)
	{
		String Status = "";
		boolean result = false;
		TElMemoryStream MS = null;
		TElWebDAVMultistatusResponse Resp = null;
		TElWebDAVPropertyInfo PropInfo = null;
		TElXMLDOMNode Node = null;
		TElXMLDOMNode SubNode = null;
		TElXMLDOMElement Elem = null;
		TElXMLDOMElement Href = null;
		int Res = 0;
		
		result = false;
		if ( FHTTPSWebDAVClient != null )
		{
			MS = new TElMemoryStream();
			try
			{
				Resp = new TElWebDAVMultistatusResponse();
				((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
				// Sends the addressbook-query REPORT with Filter and Limit. The null argument is
				// the href list that addressBookMultigetFirst fills instead.
				Res = FHTTPSWebDAVClient.addressBookReport(this.urlEncodeInt(URL), Properties, AddressDataProps, Filter, Limit, null, All, Depth);
				// Only 207 is accepted. Other statuses throw before any context is created.
				if ( Res == 207 )
				{
					((TElStream)(MS)).setPosition(((long)(0)));
					Resp.loadFromStream(MS);
					if ( Resp.getCount() != 0 )
					{
						TSBObject.assign(new TElCardDavReportContext()).fpcDeepCopy(Ctx);
						((TElCardDavReportContext)(Ctx.value)).Resp = Resp;
						((TElCardDavReportContext)(Ctx.value)).P = 1;
						Node = Resp.getResponse(0).getFirstChild();
						while (true) 
						{
							if ( Node == null )
							{
								// Result becomes true only when the walk over the first response
								// ends without a structure error, and an empty reply leaves it
								// false without a context.
								result = true;
								break;
							}
							if ( system.fpc_unicodestr_compare_equal(Node.getLocalName(), "propstat") == 0 )
							{
								Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "status");
								if ( Elem != null )
								{
									Status = Elem.getTextContent();
									Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "prop");
									if ( Elem != null )
									{
										SubNode = ((TElXMLDOMNode)(Elem)).getFirstChild();
										while (true) 
										{
											if ( SubNode == null )
												break;
											PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
											if ( PropInfo == null )
											{
												// A CardDAV address-data element that was not
												// requested is still captured. A new entry is
												// appended so the card text is available, and Next
												// then finds that entry.
												if ( SBStrUtils.stringEquals(SubNode.getNamespaceURI(), "urn:ietf:params:xml:ns:carddav") && SBStrUtils.stringEquals(SubNode.getLocalName(), "address-data") )
												{
													PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
													if ( PropInfo == null )
													{
														PropInfo = new TElWebDAVPropertyInfo("urn:ietf:params:xml:ns:carddav", "address-data", "");
														Properties.add(PropInfo);
													}
													PropInfo.setStatus(Status);
													PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
												}
											}
											else
											{
												PropInfo.setStatus(Status);
												PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
												// Hrefs are collected only for entries that were in
												// Properties before, not for the address-data entry
												// added here.
												Href = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(SubNode)), "href");
												if ( Href != null )
													SBWebDAVClient.hrefsToList(((TElXMLDOMElement)(SubNode)), PropInfo.getHrefs(), true);
											}
											SubNode = SubNode.getNextSibling();
										}
									}
									else
										throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
								}
								else
									throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
							}
							Node = Node.getNextSibling();
						}
					}
				}
				else
					throw new EElWebDAVClientError("HTTP error", Res);
			}
			finally
			{
				Object[] copy = new Object[1];
				copy[0] = MS;
				SBUtils.freeAndNil(copy);
				MS = (TElMemoryStream)(copy[0]);
			}
		}
		else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
		return result;
		
	}

	
	/**
	 * Reads the response at the context's index into Properties and advances the index, returning
	 * false once all responses are consumed. Unlike First it adds no entries, so address-data is
	 * updated only when First or the caller already put it into the list.
	 */
	public final boolean addressBookQueryNext(TObject Ctx, TElWebDAVPropertyInfoList Properties)
	{
		String Status = "";
		boolean result = false;
		TElCardDavReportContext ACtx = null;
		TElXMLDOMNode Node = null;
		TElXMLDOMNode SubNode = null;
		TElXMLDOMElement Elem = null;
		TElXMLDOMElement Href = null;
		TElWebDAVPropertyInfo PropInfo = null;
		
		ACtx = ((TElCardDavReportContext)(Ctx));
		// For example, with four responses First reads 0. Calls here read 1, 2 and 3 with P
		// reaching 4, and the next call returns false.
		if ( (ACtx.P >= 0) && (ACtx.Resp.getCount() > ACtx.P) )
			result = true;
		else
			result = false;
		if ( result )
		{
			Node = ACtx.Resp.getResponse(ACtx.P).getFirstChild();
			ACtx.P++;
			while (true) 
			{
				if ( Node == null )
					break;
				if ( system.fpc_unicodestr_compare_equal(Node.getLocalName(), "propstat") == 0 )
				{
					Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "status");
					if ( Elem != null )
					{
						Status = Elem.getTextContent();
						Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "prop");
						if ( Elem != null )
						{
							SubNode = ((TElXMLDOMNode)(Elem)).getFirstChild();
							while (true) 
							{
								if ( SubNode == null )
									break;
								PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
								if ( PropInfo != null )
								{
									PropInfo.setStatus(Status);
									PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
									Href = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(SubNode)), "href");
									if ( Href != null )
										SBWebDAVClient.hrefsToList(((TElXMLDOMElement)(SubNode)), PropInfo.getHrefs(), true);
								}
								SubNode = SubNode.getNextSibling();
							}
						}
						else
							throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
					}
					else
						throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
				}
				Node = Node.getNextSibling();
			}
		}
		return result;
		
	}

	
	/**
	 * Frees the response list held by the context and then the context. A null context is ignored.
	 */
	public final void addressBookQueryClose(TObject Ctx)
	{
		TElWebDAVMultistatusResponse Resp = null;
		TElCardDavReportContext ACtx = null;
		
		if ( Ctx != null )
		{
			ACtx = ((TElCardDavReportContext)(Ctx));
			Resp = ACtx.Resp;
			Object[] copy = new Object[1];
			copy[0] = Resp;
			SBUtils.freeAndNil(copy);
			Resp = (TElWebDAVMultistatusResponse)(copy[0]);
			Object[] copy1 = new Object[1];
			copy1[0] = ACtx;
			SBUtils.freeAndNil(copy1);
			ACtx = (TElCardDavReportContext)(copy1[0]);
		}
		
	}

	
	/**
	 * Sends the addressbook-multiget REPORT for the given Hrefs with no filter and a limit of 0,
	 * then reads the first response exactly as addressBookQueryFirst does, including capturing
	 * address-data that was not requested.
	 */
	public final boolean addressBookMultigetFirst(TSBObject Ctx, String URL, TElWebDAVPropertyInfoList Properties, 
	TElStringList AddressDataProps, TElStringList Hrefs, boolean All, 
	TSBWebDAVDepth Depth)
	{
		String Status = "";
		boolean result = false;
		TElMemoryStream MS = null;
		TElWebDAVMultistatusResponse Resp = null;
		TElWebDAVPropertyInfo PropInfo = null;
		TElXMLDOMNode Node = null;
		TElXMLDOMNode SubNode = null;
		TElXMLDOMElement Elem = null;
		TElXMLDOMElement Href = null;
		int Res = 0;
		
		result = false;
		if ( FHTTPSWebDAVClient != null )
		{
			MS = new TElMemoryStream();
			try
			{
				Resp = new TElWebDAVMultistatusResponse();
				((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
				// Passes null for the filter and 0 for the limit, and fills the href argument that
				// the query form leaves null.
				Res = FHTTPSWebDAVClient.addressBookReport(this.urlEncodeInt(URL), Properties, AddressDataProps, null, 0, Hrefs, All, Depth);
				if ( Res == 207 )
				{
					((TElStream)(MS)).setPosition(((long)(0)));
					Resp.loadFromStream(MS);
					if ( Resp.getCount() != 0 )
					{
						TSBObject.assign(new TElCardDavReportContext()).fpcDeepCopy(Ctx);
						((TElCardDavReportContext)(Ctx.value)).Resp = Resp;
						((TElCardDavReportContext)(Ctx.value)).P = 1;
						Node = Resp.getResponse(0).getFirstChild();
						while (true) 
						{
							if ( Node == null )
							{
								result = true;
								break;
							}
							if ( system.fpc_unicodestr_compare_equal(Node.getLocalName(), "propstat") == 0 )
							{
								Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "status");
								if ( Elem != null )
								{
									Status = Elem.getTextContent();
									Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "prop");
									if ( Elem != null )
									{
										SubNode = ((TElXMLDOMNode)(Elem)).getFirstChild();
										while (true) 
										{
											if ( SubNode == null )
												break;
											PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
											if ( PropInfo == null )
											{
												if ( SBStrUtils.stringEquals(SubNode.getNamespaceURI(), "urn:ietf:params:xml:ns:carddav") && SBStrUtils.stringEquals(SubNode.getLocalName(), "address-data") )
												{
													PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
													if ( PropInfo == null )
													{
														PropInfo = new TElWebDAVPropertyInfo("urn:ietf:params:xml:ns:carddav", "address-data", "");
														Properties.add(PropInfo);
													}
													PropInfo.setStatus(Status);
													PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
												}
											}
											else
											{
												PropInfo.setStatus(Status);
												PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
												Href = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(SubNode)), "href");
												if ( Href != null )
													SBWebDAVClient.hrefsToList(((TElXMLDOMElement)(SubNode)), PropInfo.getHrefs(), true);
											}
											SubNode = SubNode.getNextSibling();
										}
									}
									else
										throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
								}
								else
									throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
							}
							Node = Node.getNextSibling();
						}
					}
				}
				else
					throw new EElWebDAVClientError("HTTP error", Res);
			}
			finally
			{
				Object[] copy = new Object[1];
				copy[0] = MS;
				SBUtils.freeAndNil(copy);
				MS = (TElMemoryStream)(copy[0]);
			}
		}
		else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", SBWebDAVClient.SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT);
		return result;
		
	}

	
	/**
	 * Same walk as addressBookQueryNext for the multiget results: it reads the response at P,
	 * advances P and updates only entries already present in Properties.
	 */
	public final boolean addressBookMultigetNext(TObject Ctx, TElWebDAVPropertyInfoList Properties)
	{
		String Status = "";
		boolean result = false;
		TElCardDavReportContext ACtx = null;
		TElXMLDOMNode Node = null;
		TElXMLDOMNode SubNode = null;
		TElXMLDOMElement Elem = null;
		TElXMLDOMElement Href = null;
		TElWebDAVPropertyInfo PropInfo = null;
		
		ACtx = ((TElCardDavReportContext)(Ctx));
		if ( (ACtx.P >= 0) && (ACtx.Resp.getCount() > ACtx.P) )
			result = true;
		else
			result = false;
		if ( result )
		{
			Node = ACtx.Resp.getResponse(ACtx.P).getFirstChild();
			ACtx.P++;
			while (true) 
			{
				if ( Node == null )
					break;
				if ( system.fpc_unicodestr_compare_equal(Node.getLocalName(), "propstat") == 0 )
				{
					Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "status");
					if ( Elem != null )
					{
						Status = Elem.getTextContent();
						Elem = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(Node)), "prop");
						if ( Elem != null )
						{
							SubNode = ((TElXMLDOMNode)(Elem)).getFirstChild();
							while (true) 
							{
								if ( SubNode == null )
									break;
								PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
								if ( PropInfo != null )
								{
									PropInfo.setStatus(Status);
									PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
									Href = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)(SubNode)), "href");
									if ( Href != null )
										SBWebDAVClient.hrefsToList(((TElXMLDOMElement)(SubNode)), PropInfo.getHrefs(), true);
								}
								SubNode = SubNode.getNextSibling();
							}
						}
						else
							throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
					}
					else
						throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
				}
				Node = Node.getNextSibling();
			}
		}
		return result;
		
	}

	
	/**
	 * Releases the response list and the context created by addressBookMultigetFirst. A null
	 * context is ignored.
	 */
	public final void addressBookMultigetClose(TObject Ctx)
	{
		TElWebDAVMultistatusResponse Resp = null;
		TElCardDavReportContext ACtx = null;
		
		if ( Ctx != null )
		{
			ACtx = ((TElCardDavReportContext)(Ctx));
			Resp = ACtx.Resp;
			Object[] copy = new Object[1];
			copy[0] = Resp;
			SBUtils.freeAndNil(copy);
			Resp = (TElWebDAVMultistatusResponse)(copy[0]);
			Object[] copy1 = new Object[1];
			copy1[0] = ACtx;
			SBUtils.freeAndNil(copy1);
			ACtx = (TElCardDavReportContext)(copy1[0]);
		}
		
	}

	/**
	 * Null until readCurrentUserPrincipal resolves exactly one principal. The object returned is
	 * the instance's own clone.
	 */
	public TElWebDAVPrincipal getCurrentUserPrincipal() {
        TElWebDAVPrincipal result = null;
        
        result = FCurrentUserPrincipal;
        return result;
        
    }
    
    
    /**
     * Mirrors FAuthenticated, which setBaseURL sets through the principal lookup and nothing in
     * this class clears.
     */
    public  boolean getAuthenticated(){
        boolean result = false;
        
        result = FAuthenticated;
        
        return result;
    }
    
   
    /**
     * Returns the instance's own list, not a copy. readCurrentUserPrincipal appends to it, and
     * Destroy frees it.
     */
    public  TElStringList getAddressBookURLs(){
        TElStringList result = null;
        
        result = FAddressBookURLs;
        return result;
    }
	/**
	 * Returns the client assigned through setHTTPSWebDAVClient, or null when none is set.
	 */
	public  TElHTTPSWebDAVClient getHTTPSWebDAVClient(){
		TElHTTPSWebDAVClient result = null;
		
		result = FHTTPSWebDAVClient;
		return result;
	}
	/**
	 * Returns only a caller-assigned adapter. It is null while the default disk adapter is in use,
	 * unlike currentFSAdapter.
	 */
	public  TElCustomFileSystemAdapter getFileSystemAdapter(){
		TElCustomFileSystemAdapter result = null;
		
		result = FFileSystemAdapter;
		return result;
	}
	/**
	 * After setBaseURL the value includes the added scheme and the addSlash form. A redirect
	 * handled by doRedirection replaces it.
	 */
	public  String getBaseURL(){
		String result = "";
		
		result = FBaseURL;
		return result;
	}
	/**
	 * Used by lock when its Owner argument is empty.
	 */
	public  String getOwner(){
		String result = "";
		
		result = FOwner;
		return result;
	}
	/**
	 * The new owner applies to later lock calls that pass an empty Owner.
	 */
	public void setOwner(String Value){

		FOwner = Value;
	}
	/**
	 * Empty until a list call with SaveLastURL true has run. list(Objects) relists this location
	 * when it is set.
	 */
	public  String getLastListedURL(){
		String result = "";
		
		result = FLastListedURL;
		return result;
	}
	public  boolean getIncludeBackLinks(){
		boolean result = false;
		
		result = FIncludeBackLinks;
		return result;
	}
	/**
	 * Changes only affect list calls made afterwards. Objects already listed stay in the caller's
	 * list.
	 */
	public void setIncludeBackLinks(boolean Value){
		
		FIncludeBackLinks = Value;
	}
	public  boolean getEncodeURL(){
		boolean result = false;
		
		result = FEncodeURL;
		return result;
	}
	/**
	 * Applies to every request URL passed through urlEncodeInt after the change.
	 */
	public void setEncodeURL(boolean Value){
		
		FEncodeURL = Value;
	}
	/**
	 * Bits 1, 2 and 4 stand for DAV classes "1", "2" and "3". For example, a server reporting "1,
	 * 2" gives 3. The value is reset to 0 at each readBaseParameters call.
	 */
	public  short getSupportedClasses(){
		short result = 0;
		
		result = FSupportedClasses;
		return result;
	}

}

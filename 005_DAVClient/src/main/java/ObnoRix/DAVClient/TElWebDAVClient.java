package ObnoRix.DAVClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElDiskFileSystemAdapter;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.EElWebDAVClientError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfo;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfoList;
import ObnoRix.DAVCommon.TSBWebDAVDepth;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPClient.TSBHTTPRedirectionEvent;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElWebDAVClient extends TSBBaseObject
{
protected TElHTTPSWebDAVClient FHTTPSWebDAVClient;
protected String FBaseURL = SBStrUtils.EmptyString;
protected String FServerURL;
protected String FOwner = SBStrUtils.EmptyString;
protected String FLastListedURL = SBStrUtils.EmptyString;
protected boolean FIncludeBackLinks = true;
protected boolean FEncodeURL = true;
protected short FSupportedClasses;
protected boolean FSupportsACL;
protected boolean FSupportsAddressBook;
protected boolean FSupportsExtendedMkCol;
protected TElCustomFileSystemAdapter FDefaultFSAdapter = new TElDiskFileSystemAdapter();
protected TElCustomFileSystemAdapter FFileSystemAdapter;
protected TElWebDAVPrincipal FCurrentUserPrincipal;
protected boolean FAuthenticated = false;
protected boolean FServerFeaturesDetected;
protected TElStringList FAddressBookURLs;


protected final void readBaseParameters()
{
	TElMemoryStream MS = null;
	int Res = 0;

	// Class bits are cleared before OPTIONS, so a failed request leaves zero rather than bits from
	// an earlier server.
	FSupportedClasses = (short)(0);
	MS = new TElMemoryStream();
	try
	{
		((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
		Res = ((TElHTTPSClient)(FHTTPSWebDAVClient)).options(FBaseURL);

		if (!(SBWebDAVClient.httpSuccess(Res)))
			throw new EElWebDAVClientError("HTTP error", Res);

		// Must run straight after OPTIONS, before any other request replaces the response headers
		// it reads.
		detectServerFeatures();
		FServerFeaturesDetected = true;
	}
	finally
	{
		{
			Object[] tempObject__0 = new Object[1];
			tempObject__0[0] = MS;
			SBUtils.freeAndNil(tempObject__0);
			MS = (TElMemoryStream)tempObject__0[0];
		}
	}
}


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

	Prop = readProperty(FBaseURL, "current-user-principal");
	// Proceeds only when the value does not report "unauthenticated" (an index below 1 counts as
	// absent) and holds exactly one href.
	if ((Prop != null) &&  ((SBStrUtils.stringIndexOf(Prop.getValue(), "unauthenticated") < (int)(1)) && (Prop.getHrefs().getCount() == (int)(1))))
	{
		List = new TElWebDAVPrincipalList();
		try
		{
			URL = getFullURL(Prop.getHrefs().getString(0));
			listPrincipals(URL, List, TSBWebDAVDepth.wddZero);
			// With zero or several principals nothing is stored and FAuthenticated stays
			// unchanged.
			if (List.getCount() == (int)(1))
			{
				// Cloned because the list and its objects are freed in the finally block below.
				FCurrentUserPrincipal = List.getObject(0).clone_2();
				FAuthenticated = true;
				int stop10 = (int)(FCurrentUserPrincipal.getAddressbookHomeSet().getCount() - (int)(1));
				i = (int)(0);
				if (stop10 >= i)
				{
					// Starts one below because the loop increments before use; with an empty list
					// the loop is skipped entirely.
					i--;
					do
					{
						i++;
						Objs = new TElWebDAVObjectList();
						try
						{
							FullURL = getFullURL(FCurrentUserPrincipal.getAddressbookHomeSet().getString(i));
							list(FullURL, Objs, TSBWebDAVDepth.wddOne, false);
							{
								String[] tempvar__0 = new String[1];
								system.fpc_initialize_array_unicodestring(tempvar__0, 0);
								String[] vFullURL__0 = tempvar__0;
								vFullURL__0[0] = FullURL;
								SBUtils.releaseString(vFullURL__0);
								FullURL = vFullURL__0[0];	
							}
							int stop11 = (int)(Objs.getCount() - (int)(1));
							j = (int)(0);
							if (stop11 >= j)
							{
								j--;
								do
								{
									j++;
									O = Objs.getObject(j);
									// Only real collections are kept; back links to the listed URL
									// itself are skipped.
									if (O.getCollection() &&  !O.getBackLink())
										FAddressBookURLs.add(O.getFullURL());
								}while(!(stop11 <= j));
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
					}while(!(stop10 <= i));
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
		// When OPTIONS failed, features are detected from the DAV headers of the last PROPFIND
		// response sent above, since detectServerFeatures reads whatever response came last.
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

	Headers = new TElStringList();
	try
	{
		((TElHTTPSClient)(FHTTPSWebDAVClient)).getHeadersByName(((TElHTTPSClient)(FHTTPSWebDAVClient)).getResponseHeaders(), "DAV", Headers);
		if (Headers.getCount() > (int)(0))
		{
			int stop6 = (int)(Headers.getCount() - (int)(1));
			j = (int)(0);
			if (stop6 >= j)
			{
				j--;
				do
				{
					j++;
					Tok = new TElStringTokenizer();
					try
					{
						Tok.setSourceString(Headers.getString(j));
						Tok.setReturnEmptyTokens(false);
						Tok.setTrimSpaces(true);
						// Tokens are trimmed and empty ones dropped, so "1,,2 " yields "1" and
						// "2".
						Tok.setDelimiters(",");
						ClassList = Tok.getAll();
						int stop7 = (int)(ClassList.getCount() - (int)(1));
						i = (int)(0);
						if (stop7 >= i)
						{
							i--;
							do
							{
								i++;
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
							}while(!(stop7 <= i));
						}
					}
					finally
					{
						{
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
				}while(!(stop6 <= j));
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
 * With FEncodeURL off the URL is passed through unchanged.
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
 * Sends HEAD and returns Content-Length, or -1 when the header is absent or not a number; a
 * non-success status throws instead.
 */
protected final long getFileSize2(String URL)
{
	String SLength = "";
	long result = 0;
	TElMemoryStream MS = null;
	int Res = 0;

	result = -1;
	MS = new TElMemoryStream();
	try
	{
		((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
		Res = ((TElHTTPSClient)(FHTTPSWebDAVClient)).head(urlEncodeInt(URL));
		if (!(SBWebDAVClient.httpSuccess(Res)))
			throw new EElWebDAVClientError("HTTP error", Res);

		SLength = ((TElHTTPSClient)(FHTTPSWebDAVClient)).getHeaderByName(((TElHTTPSClient)(FHTTPSWebDAVClient)).getResponseHeaders(), "Content-Length");
		if (!SBStrUtils.stringIsEmpty(SLength))
		{
			try
			{
				result = SBStrUtils.strToInt64(SLength);
			}
			catch (Exception e)
			{
				// A parse error is rethrown only if defaultExceptionHandler asks for it; otherwise
				// the size is reported as unknown.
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
 * A user-set adapter takes precedence over the default disk adapter.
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
 * Follows every redirect and moves FBaseURL to the new target with a trailing slash.
 */
protected final void doRedirection(TObject Sender, String OldURL, TSBString NewURL, TSBBoolean AllowRedirection)
{
	FBaseURL = SBWebDAVClient.addSlash(TSBString.assign(NewURL));
	TSBBoolean.assign(true).fpcDeepCopy(AllowRedirection);
}


/**
 * Sends a PROPFIND for the first ten standard DAV properties and appends one storage object per
 * parsed response; Objects owns every object added.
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
			// Saved before the request, so a failed listing still updates FLastListedURL.
			if (SaveLastURL)
				FLastListedURL = SBWebDAVClient.addSlash(URL);
			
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
				int stop6 = (int)(Resp.getCount() - (int)(1));
				i = (int)(0);
				if (stop6 >= i)
				{
					i--;
					do
					{
						i++;
						Obj = new TElWebDAVStorageObject(this, URL);
						// Objects that fail to parse, or back links when FIncludeBackLinks is off,
						// are freed at once instead of being added.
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
					}while(!(stop6 <= i));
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
		throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
}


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
		// FBaseURL always ends with a slash.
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
			SBStrUtils.parseURL(tpstr0[0],true,tpstr1,tpstr2,tpstr3,tpstr4,tpint0,tpstr5,tpstr6,tpstr7);
			Protocol=tpstr1[0];
			Username=tpstr2[0];
			Password=tpstr3[0];
			Host=tpstr4[0];
			// parseURL returns the port as a signed short, so it is masked back to 0..65535; port
			// 65535 comes back as -1 and the mask restores 65535.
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
			system.fpc_unicodestr_concat_multi(vFServerURL__0, tempArr__0);
			FServerURL = vFServerURL__0[0];	
		}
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
		// An OPTIONS failure is swallowed unless defaultExceptionHandler asks to rethrow; the
		// principal lookup below then serves as a second way to learn about the server.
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
		// The principal lookup runs only when OPTIONS failed or the server advertised
		// access-control.
		if (OptionsFailed || FSupportsACL)
			readCurrentUserPrincipal();
		
	}
	else
		throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
}


public final void setHTTPSWebDAVClient(TElHTTPSWebDAVClient Value)
{
	FHTTPSWebDAVClient = Value;
	// Every request made through this client reports redirects to doRedirection, which rewrites
	// FBaseURL.
	if (FHTTPSWebDAVClient != null)
	{
		((TElHTTPSClient)(FHTTPSWebDAVClient)).setOnRedirection(new TSBHTTPRedirectionEvent(this, "doRedirection", new Class[]{TObject.class, String.class, TSBString.class, TSBBoolean.class}));
	}
}


public final void setFileSystemAdapter(TElCustomFileSystemAdapter Value)
{
	// The adapter set here is freed in Destroy, so this object takes ownership of it.
	FFileSystemAdapter = Value;
}


public TElWebDAVClient()
{
	// Stays null until readCurrentUserPrincipal finds exactly one principal.
	FCurrentUserPrincipal = null;
	FServerFeaturesDetected = false;
	FAddressBookURLs = new TElStringList();
}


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
		// Frees the adapter passed to setFileSystemAdapter as well as the default one.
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
	super.Destroy();
}


static
{
	fpc_init_typed_consts_helper();
}
}

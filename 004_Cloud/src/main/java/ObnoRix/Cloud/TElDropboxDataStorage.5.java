package ObnoRix.Cloud;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.HTTPClient.TElHTTPSClient;
import org.freepascal.rtl.system;

public class TElDropboxDataStorage extends TElCustomDataStorage
{
	protected TElMemoryStream FOutputStream;
	protected TElHTTPSClient FHTTPClient;
	protected String FAppKey;
	protected String FAuthToken;
	protected TSBDropboxMetadataLocation FMetadataLocation;
	protected String FMetadataExtension;
	protected String FMetadataDirName;
	protected String FDefaultLocale;
	
	/**
	 * Fills Metadata[0] and reports success. It is reset to an empty array first, so a swallowed
	 * failure leaves it empty.
	 */
	protected final boolean getObjectMetadata(String Path, byte[][] Metadata)
	{
		boolean result = false;
		String MDPath = "";
		TElDropboxObjectReadParams Pars = null;
		TElMemoryStream MDStream = null;
		Metadata[0] = new byte[0];
		try 
		{
			if (!super.FEmbeddedMetadataMode)
			{
				MDPath = constructMetadataPath(Path);
				MDStream = new TElMemoryStream();
				try
				{
					Pars = new TElDropboxObjectReadParams(MDPath, "", null, false);
					try
					{
						dsRawReadObject(MDStream, null, Pars, new TSBDataStorageProgressFunc());
					}
					finally
					{
						Object __TempObj0 = Pars;
						Pars = null;
						Object[] tempArrayOfObj_0 = {__TempObj0};
						SBUtils.freeAndNil(tempArrayOfObj_0);
						Pars = (TElDropboxObjectReadParams)(tempArrayOfObj_0[0]);
					}
					// In external mode an empty metadata object still counts as success, because
					// result is set to true regardless of the length.
					Metadata[0] = (byte[])system.fpc_setlength_dynarr_generic(Metadata[0], new byte[(int)MDStream.getLength()], false, true);
					MDStream.setPosition(0L);
					MDStream.read(Metadata[0], 0, Metadata[0] != null ? Metadata[0].length : 0);
					result = true;
				}
				finally
				{
					Object __TempObj1 = MDStream;
					MDStream = null;
					Object[] tempArrayOfObj_1 = {__TempObj1};
					SBUtils.freeAndNil(tempArrayOfObj_1);
					MDStream = (TElMemoryStream)(tempArrayOfObj_1[0]);
				}
			}
			else
			{
				Pars = new TElDropboxObjectReadParams(Path, "", null, false);
				try
				{
					byte[][] __refArg0 = {Metadata[0]};
					dsGetEmbSecMetadata(null, Pars, __refArg0);
					 Metadata[0] = __refArg0[0];
					// In embedded mode success means at least one metadata byte was returned.
					result = (Metadata[0] != null ? Metadata[0].length : 0) > 0;
				}
				finally
				{
					Object __TempObj2 = Pars;
					Pars = null;
					Object[] tempArrayOfObj_2 = {__TempObj2};
					SBUtils.freeAndNil(tempArrayOfObj_2);
					Pars = (TElDropboxObjectReadParams)(tempArrayOfObj_2[0]);
				}
			}

			return result;
		} catch(Exception __Ex) {
			// The default handler decides whether to rethrow. Otherwise the failure is reported as
			// false.
			if(SBUtils.defaultExceptionHandler(__Ex))
				throw __Ex;
			
			result = false;
			

		}

		return result;
	}
	
	/**
	 * Guarantees a trailing "/": "" gives "/", "a" gives "a/", and "a/" stays "a/".
	 */
	protected final String canonicalizeFolderPath(String P)
	{
		String result = "";
		if (!SBStrUtils.stringIsEmpty(P))
		{
			if (!SBStrUtils.stringEndsWith(P, "/"))
			{
				{
					final String[] __s1 = {""};
					String[] __s1Ref = __s1;
					__s1Ref[0] =result;
					system.fpc_unicodestr_concat(__s1Ref, P, "/");
					result = __s1Ref[0];
				}
			}
			else
			{
				result = P;
			}

		}
		else
		{
			result = "/";
		}

		return result;
	}
	
	/**
	 * Maps an object path to the path of its separate metadata object. In embedded mode there is
	 * no such object and the result is "".
	 */
	protected final String constructMetadataPath(String Path)
	{
		String result = "";
		if (!super.FEmbeddedMetadataMode)
		{
			// Location 0 puts metadata next to the object, location 1 uses FMetadataDirName within
			// the object's folder, and location 2 uses FMetadataDirName at the root. Any other
			// location throws 129063.
			switch ((int)FMetadataLocation.fpcOrdinal())
			{
				case 0 : 
				{
					result = Path;
					// A path ending in "/" is a folder, and folders have no sidecar object here,
					// so that case throws 129062. The "." is appended even when FMetadataExtension
					// is empty.
					if (!SBStrUtils.stringEndsWith(result, "/"))
					{
						{
							final String[] __s1 = {""};
							String[] __s1Ref = __s1;
							__s1Ref[0] =result;
							final String[] __s2 = {"", ".", ""};
							String[] __s2Ref = __s2;
							__s2Ref[0] = result;
							__s2Ref[1] = ".";
							__s2Ref[2] = FMetadataExtension;
							system.fpc_unicodestr_concat_multi(__s1Ref, __s2Ref);
							result = __s1Ref[0];
						}
					}
					else
					{
						throw new EElDropboxDataStorageError(129062, "Cannot construct metadata path for directory");
					}

					break;
				}
				case 1 : 
				{
					{
						final String[] __s1 = {""};
						String[] __s1Ref = __s1;
						__s1Ref[0] =result;
						final String[] __s2 = {"", "", ""};
						String[] __s2Ref = __s2;
						__s2Ref[0] = canonicalizeFolderPath(SBStrUtils.sbExtractFilePath(Path));
						__s2Ref[1] = FMetadataDirName;
						__s2Ref[2] = SBStrUtils.sbExtractFileName(Path);
						system.fpc_unicodestr_concat_multi(__s1Ref, __s2Ref);
						result = __s1Ref[0];
					}
					if ((FMetadataExtension == null ? 0 : FMetadataExtension.length()) > 0)
					{
						{
							final String[] __s1 = {""};
							String[] __s1Ref = __s1;
							__s1Ref[0] =result;
							final String[] __s2 = {"", ".", ""};
							String[] __s2Ref = __s2;
							__s2Ref[0] = result;
							__s2Ref[1] = ".";
							__s2Ref[2] = FMetadataExtension;
							system.fpc_unicodestr_concat_multi(__s1Ref, __s2Ref);
							result = __s1Ref[0];
						}
					}

					break;
				}
				case 2 : 
				{
					{
						final String[] __s1 = {""};
						String[] __s1Ref = __s1;
						__s1Ref[0] =result;
						system.fpc_unicodestr_concat(__s1Ref, "/", FMetadataDirName);
						result = __s1Ref[0];
					}
					if (!SBStrUtils.stringStartsWith(Path, "/"))
					{
						{
							final String[] __s1 = {""};
							String[] __s1Ref = __s1;
							__s1Ref[0] =result;
							system.fpc_unicodestr_concat(__s1Ref, result, "/");
							result = __s1Ref[0];
						}
					}

					{
						final String[] __s1 = {""};
						String[] __s1Ref = __s1;
						__s1Ref[0] =result;
						system.fpc_unicodestr_concat(__s1Ref, result, Path);
						result = __s1Ref[0];
					}
					if ((FMetadataExtension == null ? 0 : FMetadataExtension.length()) > 0)
					{
						{
							final String[] __s1 = {""};
							String[] __s1Ref = __s1;
							__s1Ref[0] =result;
							final String[] __s2 = {"", ".", ""};
							String[] __s2Ref = __s2;
							__s2Ref[0] = result;
							__s2Ref[1] = ".";
							__s2Ref[2] = FMetadataExtension;
							system.fpc_unicodestr_concat_multi(__s1Ref, __s2Ref);
							result = __s1Ref[0];
						}
					}

					break;
				}
				default : 
				{
					throw new EElDropboxDataStorageError(129063, "Unsupported metadata location");
				}
			}

		}
		else
		{
			result = "";
		}

		return result;
	}
	
	/**
	 * Unlike constructMetadataPath, this throws in embedded mode instead of returning "".
	 */
	protected final String constructMetadataFolder(String Folder)
	{
		String result = "";
		if (!super.FEmbeddedMetadataMode)
		{
			switch ((int)FMetadataLocation.fpcOrdinal())
			{
				case 0 : 
				{
					result = Folder;
					break;
				}
				case 1 : 
				{
					{
						final String[] __s1 = {""};
						String[] __s1Ref = __s1;
						__s1Ref[0] =result;
						system.fpc_unicodestr_concat(__s1Ref, canonicalizeFolderPath(Folder), FMetadataDirName);
						result = __s1Ref[0];
					}
					break;
				}
				case 2 : 
				{
					{
						final String[] __s1 = {""};
						String[] __s1Ref = __s1;
						__s1Ref[0] =result;
						system.fpc_unicodestr_concat(__s1Ref, "/", FMetadataDirName);
						result = __s1Ref[0];
					}
					if (!SBStrUtils.stringStartsWith(Folder, "/"))
					{
						{
							final String[] __s1 = {""};
							String[] __s1Ref = __s1;
							__s1Ref[0] =result;
							system.fpc_unicodestr_concat(__s1Ref, result, "/");
							result = __s1Ref[0];
						}
					}

					{
						final String[] __s1 = {""};
						String[] __s1Ref = __s1;
						__s1Ref[0] =result;
						system.fpc_unicodestr_concat(__s1Ref, result, Folder);
						result = __s1Ref[0];
					}
					break;
				}
				default : 
				{
					throw new EElDropboxDataStorageError(129063, "Unsupported metadata location");
				}
			}

		}
		else
		{
			throw new EElDropboxDataStorageError(129027, "An attempt to access external metadata objects was performed while in embedded metadata mode");
		}

		return result;
	}
	
	/**
	 * Adds the OAuth 1.0 parameters. oauth_token is added only when a token is set. Only the
	 * consumer key is URL-encoded; the token is added as it is.
	 */
	protected final void addDefaultQueryPars(TElStringList QueryPars)
	{
		{
			final String[] __s1 = {""};
			String[] __s1Ref = __s1;
			__s1Ref[0] =SBStrUtils.EmptyString;
			system.fpc_unicodestr_concat(__s1Ref, "oauth_timestamp=", generateOauthTimestamp());
			QueryPars.add(__s1Ref[0]);
		}

		{
			final String[] __s2 = {""};
			String[] __s2Ref = __s2;
			__s2Ref[0] =SBStrUtils.EmptyString;
			system.fpc_unicodestr_concat(__s2Ref, "oauth_nonce=", generateOauthNonce());
			QueryPars.add(__s2Ref[0]);
		}


		QueryPars.add("oauth_version=1.0");

		if (!SBStrUtils.stringIsEmpty(FAuthToken))
		{
			{
				final String[] __s3 = {""};
				String[] __s3Ref = __s3;
				__s3Ref[0] =SBStrUtils.EmptyString;
				system.fpc_unicodestr_concat(__s3Ref, "oauth_token=", FAuthToken);
				QueryPars.add(__s3Ref[0]);
			}

		}

		{
			final String[] __s4 = {""};
			String[] __s4Ref = __s4;
			__s4Ref[0] =SBStrUtils.EmptyString;
			system.fpc_unicodestr_concat(__s4Ref, "oauth_consumer_key=", SBEncoding.urlEncode(FAppKey));
			QueryPars.add(__s4Ref[0]);
		}

	}
	
	protected final String appendQueryPars(String Url, TElStringList QueryPars)
	{
		String result = "";
		int I = 0;
		StringBuilder SB = null;
		if ((QueryPars == null) || QueryPars.getCount() == 0)
		{
			result = Url;
			return result;
		}

		SB = new StringBuilder(Url);
		if (SBStrUtils.stringLastIndexOf(Url, '?') >= 1)
			{
				SB.append('&');
			}
		else
			{
				SB.append('?');
			}

		int LastIdx = QueryPars.getCount() - 1;
		for (I = 0; I <= LastIdx; I++)
		{
			if (I != 0)
				{
					SB.append('&');
				}

			SB.append(QueryPars.getString(I));
		}
		result = SB.toString();

		Object __TempObj0 = SB;
		SB = null;
		Object[] tempArrayOfObj_0 = {__TempObj0};
		SBUtils.freeAndNil(tempArrayOfObj_0);
		SB = (StringBuilder)(tempArrayOfObj_0[0]);

		return result;
	}
	
	/**
	 * With IgnoreError, any status is accepted. Without it, a non-200 status throws 129029.
	 */
	protected final void deleteDropboxObject(String Path, boolean IgnoreError)
	{
		String URL = "";
		int Status = 0;
		URL = composeResourceURL("https://api.dropbox.com/1/fileops/delete", SBStrUtils.EmptyString, SBStrUtils.EmptyString, null);
		TElStringList QueryPars = new TElStringList();
		try
		{
			{
				final String[] __s1 = {""};
				String[] __s1Ref = __s1;
				__s1Ref[0] =SBStrUtils.EmptyString;
				system.fpc_unicodestr_concat(__s1Ref, "path=", SBEncoding.urlEncode(Path));
				QueryPars.add(__s1Ref[0]);
			}

			QueryPars.add("root=auto");
			prepareHTTPRequest("POST", URL, QueryPars, null, null);
			// the request is prepared with the encoded path; the form itself is posted with the plain one
			{
				final String[] __s2 = {""};
				String[] __s2Ref = __s2;
				__s2Ref[0] =SBStrUtils.EmptyString;
				system.fpc_unicodestr_concat(__s2Ref, "path=", Path);
				// Index 0 holds the path entry only because it was added first, so keep that
				// order.
				QueryPars.setString(0, __s2Ref[0]);
			}

			Status = FHTTPClient.postWebForm(URL, QueryPars, SBStrUtils.EmptyString, SBStrUtils.EmptyString, null, SBStrUtils.EmptyString, false);
			if (Status == 200 || IgnoreError)
			{
			}
			else
			{
				throw new EElDropboxDataStorageError(129029, "HTTP request failed with code %d, message is %s", new Object[] { Status,FHTTPClient.getServerReasonPhrase() });
			}

		}
		finally
		{
			Object __TempObj0 = QueryPars;
			QueryPars = null;
			Object[] tempArrayOfObj_0 = {__TempObj0};
			SBUtils.freeAndNil(tempArrayOfObj_0);
			QueryPars = (TElStringList)(tempArrayOfObj_0[0]);
			{
				final String[] __s3 = {""};
				String[] __s3Ref = __s3;
				__s3Ref[0] =URL;
				SBUtils.releaseString(__s3Ref);
				URL = __s3Ref[0];
			}

		}

	}
	
	/**
	 * An empty SourcePath leaves from_path out entirely. FromIdx is then -1, so nothing is
	 * rewritten for it later.
	 */
	protected final void renameDropboxObject(String SourcePath, String DestPath, TElDropboxDataStorageObject Obj, boolean IgnoreFailure)
	{
		String URL = "";
		int FromIdx = 0;
		int ToIdx = 0;
		int Status = 0;
		URL = composeResourceURL("https://api.dropbox.com/1/fileops/move", SBStrUtils.EmptyString, SBStrUtils.EmptyString, null);
		TElStringList QueryPars = new TElStringList();
		try
		{
			if (!SBStrUtils.stringIsEmpty(SourcePath))
			{
				{
					final String[] __s1 = {""};
					String[] __s1Ref = __s1;
					__s1Ref[0] =SBStrUtils.EmptyString;
					system.fpc_unicodestr_concat(__s1Ref, "from_path=", SBEncoding.urlEncode(SourcePath));
					FromIdx = QueryPars.add(__s1Ref[0]);
				}

			}
			else
			{
				FromIdx = -1;
			}

			{
				final String[] __s2 = {""};
				String[] __s2Ref = __s2;
				__s2Ref[0] =SBStrUtils.EmptyString;
				system.fpc_unicodestr_concat(__s2Ref, "to_path=", SBEncoding.urlEncode(DestPath));
				ToIdx = QueryPars.add(__s2Ref[0]);
			}

			QueryPars.add("root=auto");
			// locale is sent only when FDefaultLocale is set.
			if (!SBStrUtils.stringIsEmpty(FDefaultLocale))
			{
				{
					final String[] __s3 = {""};
					String[] __s3Ref = __s3;
					__s3Ref[0] =SBStrUtils.EmptyString;
					system.fpc_unicodestr_concat(__s3Ref, "locale=", FDefaultLocale);
					QueryPars.add(__s3Ref[0]);
				}

			}

			prepareHTTPRequest("POST", URL, QueryPars, null, null);
			// the request is prepared with the encoded paths; the form itself is posted with the plain ones
			if (FromIdx >= 0)
				{
					{
						final String[] __s4 = {""};
						String[] __s4Ref = __s4;
						__s4Ref[0] =SBStrUtils.EmptyString;
						system.fpc_unicodestr_concat(__s4Ref, "from_path=", SourcePath);
						QueryPars.setString(FromIdx, __s4Ref[0]);
					}

				}

			{
				final String[] __s5 = {""};
				String[] __s5Ref = __s5;
				__s5Ref[0] =SBStrUtils.EmptyString;
				system.fpc_unicodestr_concat(__s5Ref, "to_path=", DestPath);
				QueryPars.setString(ToIdx, __s5Ref[0]);
			}

			Status = FHTTPClient.postWebForm(URL, QueryPars, SBStrUtils.EmptyString, SBStrUtils.EmptyString, null, SBStrUtils.EmptyString, false);
			// With IgnoreFailure, Obj is loaded from the response even after a non-200 status.
			if (Status == 200 || IgnoreFailure)
			{
				// The response stream is rewound so that loadFromStream reads it from the start.
				SBStreams.streamRewind(FOutputStream);
				if (Obj != null)
				{
					Obj.loadFromStream(FOutputStream);
				}

			}
			else
			{
				throw new EElDropboxDataStorageError(129029, "HTTP request failed with code %d, message is %s", new Object[] { Status,FHTTPClient.getServerReasonPhrase() });
			}

		}
		finally
		{
			Object __TempObj0 = QueryPars;
			QueryPars = null;
			Object[] tempArrayOfObj_0 = {__TempObj0};
			SBUtils.freeAndNil(tempArrayOfObj_0);
			QueryPars = (TElStringList)(tempArrayOfObj_0[0]);
			{
				final String[] __s6 = {""};
				String[] __s6Ref = __s6;
				__s6Ref[0] =URL;
				SBUtils.releaseString(__s6Ref);
				URL = __s6Ref[0];
			}

		}

	}
}

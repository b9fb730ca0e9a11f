package ObnoRix.DAVClient;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.DAVCommon.EElWebDAVClientError;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfo;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfoList;
import ObnoRix.DAVCommon.TSBWebDAVDepth;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import org.freepascal.rtl.system;

/**
 * TElWebDAVClient is a WebDAV client class that works through an assigned
 * HTTPS WebDAV client instance.
 *
 * All the methods of this class expect the URLs in the "readable" form;
 * the client encodes them itself before sending the requests.
 */
public class TElWebDAVClient extends TSBBaseObject
{
	/**
	 * Every request method needs this set first; otherwise it throws EElWebDAVClientError with
	 * code 3.
	 */
	protected TElHTTPSWebDAVClient FHTTPSWebDAVClient;

	/**
	 * This is used only by the upload overload that takes a local path and derives the target URL
	 * from it.
	 */
	protected String FBaseURL = SBStrUtils.EmptyString;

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
				// Every request writes its response body into the client's current output stream,
				// so each method assigns its own stream before sending.
				FHTTPSWebDAVClient.setOutputStream(MS);
				// A Depth 0 PROPFIND covers only the resource itself, so the reply is expected to
				// hold exactly one response element; zero or several are rejected below as invalid
				// structure.
				Res = FHTTPSWebDAVClient.propFind(urlEncodeInt(URL), TSBWebDAVDepth.wddZero);
				if (!SBWebDAVClient.httpSuccess(Res))
					throw new EElWebDAVClientError("HTTP error", Res);
				// Writing the response left the position at the end, so the stream is rewound
				// before parsing.
				MS.setPosition(0);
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
								// Only names are collected here and each value is left empty;
								// readSupportedProperties fills the values afterwards.
								PropInfo = new TElWebDAVPropertyInfo(SubNode.getNamespaceURI(), SubNode.getLocalName(),  "");
								Properties.add(PropInfo);
								SubNode = SubNode.getNextSibling();
							}
						}
						else
							throw new EElWebDAVClientError("Invalid XML structure", 0);
					}
					else
						throw new EElWebDAVClientError("Invalid XML structure", 0);
				}
				else
					throw new EElWebDAVClientError("Invalid XML structure", 0);
			}
			finally
			{
				// freeAndNil takes a one-element array so it can clear the reference, and the
				// local is then read back from that array. This runs on the error paths as well.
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
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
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

		// Order matters: the first call fills Properties with names, and the second reads values
		// for that same list.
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
				// This method accepts only status 207, where the other requests accept anything
				// httpSuccess allows. With Depth 1 the reply may also describe children, but only
				// the first response element is parsed.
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
						// Children other than propstat, such as href, are skipped. Each propstat's
						// status applies to every property inside it.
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
										// Properties already in the list are updated in place
										// rather than added again, so a caller-supplied list keeps
										// its entries and order.
										PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
										if (PropInfo == null)
										{
											PropInfo = new TElWebDAVPropertyInfo(SubNode.getNamespaceURI(), SubNode.getLocalName(), "");
											Properties.add(PropInfo);
										}
										PropInfo.setStatus(Status);
										PropInfo.setValue(((TElXMLDOMElement)SubNode).getTextContent());
										// When the property has no text content, its inner XML is
										// stored instead, so values made of nested elements are
										// not lost.
										if ((PropInfo.getValue() == null) || (PropInfo.getValue().length() == 0))
											PropInfo.setValue(((TElXMLDOMElement)SubNode).getInnerXML());
										Href = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement)SubNode), "href");
										// Hrefs are collected only when at least one href child
										// element exists.
										if (Href != null)
											SBWebDAVClient.hrefsToList(((TElXMLDOMElement)SubNode), PropInfo.getHrefs(), true);
										SubNode = SubNode.getNextSibling();
									}
								}
								else
									throw new EElWebDAVClientError("Invalid XML structure", 0);
							}
							else
								throw new EElWebDAVClientError("Invalid XML structure", 0);
						}
						Node = Node.getNextSibling();
					}
				}
				else
					throw new EElWebDAVClientError("Invalid XML structure", 0);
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
				// The status text is cleared on both normal and error exit.
				Status = "";
			}
		}
		else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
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
		String empty = "";
		String[] destBox = new String[1];
		// The concat helper writes its result into a one-element array, and destBox1 refers to the
		// same array.
		system.fpc_initialize_array_unicodestring(destBox, 0);
		String[] destBox1 = destBox;
		destBox1[0] = empty;
		// The base URL and the file name are joined with no separator, so FBaseURL must end with
		// "/". For example, "/dir/" and "a.txt" give "/dir/a.txt", while "/dir" would give
		// "/dira.txt". With the default empty base, the target is the bare file name.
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
		// The collection's own full URL is passed on as the target as it stands; no file name is
		// appended to it.
		if (Dest.getCollection())
			upload(FilePath, Dest.getFullURL(), Dest.getLocks(), Errors);
		else
			throw new EElWebDAVClientError("Collection object or URL is expected as a parameter", 1);
	}

	/**
	 * Uploads a local file to the specified location. If locks are given,
	 * their tokens are sent in the If header.
	 * On a multistatus reply the per-resource errors are added to Errors.
	 */
	public final void upload(String FilePath, String DestURL, TElWebDAVLockList Locks, TElWebDAVErrorList Errors)
	{
		String IfHeader = "";
		TElFileStream FS = null;
		TElMemoryStream MS = null;
		TElWebDAVMultistatusResponse Resp = null;
		TElWebDAVErrorResponse Err = null;
		int Res = 0;

		// License validation runs before any file or network access and throws EElLicenseError
		// when neither the WebDAV client nor the server license is present.
		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVCli) || SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVSrv)))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
			SBWebDAVClient.tickCounter();
		if (FHTTPSWebDAVClient != null)
		{
			if (Locks != null)
				IfHeader = Locks.getToIfHeader();
			// The file is opened before the try, so a failed open never reaches the finally and
			// nothing needs freeing yet.
			FS = new TElFileStream(FilePath, "r", false);
			MS = new TElMemoryStream();
			try
			{
				FHTTPSWebDAVClient.setOutputStream(MS);
				Res = FHTTPSWebDAVClient.put(urlEncodeInt(DestURL), FS, false, IfHeader);
				// The output stream is rewound before the status check, so a 207 body is parsed
				// from its start.
				MS.setPosition(0);
				if (!SBWebDAVClient.httpSuccess(Res))
					throw new EElWebDAVClientError("HTTP error", Res);
				// A 207 status passes httpSuccess above. Every response element in the multistatus
				// body becomes an error entry, whatever its own status. When Errors is null, the
				// body is discarded.
				if ((Res == 207) && (Errors != null))
				{
					Resp = new TElWebDAVMultistatusResponse();
					Resp.loadFromStream(MS);
					try
					{
						// stop is count minus 1, so an empty multistatus skips the loop.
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
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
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
			// The range covers exactly Count bytes. For example, RestartFrom 100 with Count 50
			// gives bytes 100 to 149. Any negative RestartFrom, such as -1, leaves the range
			// unset.
			if (RestartFrom > -1)
			{
				((TElHTTPParams)FHTTPSWebDAVClient.getRequestParameters()).setContentRangeStart(RestartFrom);
				((TElHTTPParams)FHTTPSWebDAVClient.getRequestParameters()).setContentRangeEnd((RestartFrom + Count) - 1);
			}
			// The content range set above is reset to -1 in the finally below, even on error, so
			// later requests through the shared client carry no stale range.
			MS = new TElMemoryStream();
			try
			{
				FHTTPSWebDAVClient.setOutputStream(MS);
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
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
	}

	/**
	 * Uploads a part of the buffer to the given storage object, which must be
	 * a document. The object's locks are sent in the If header.
	 * On a multistatus reply the per-resource errors are added to Errors.
	 */
	public final void upload(byte[] Buffer, int StartIndex, int Count, TElWebDAVStorageObject Dest, long RestartFrom, TElWebDAVErrorList Errors)
	{
		if (!Dest.getCollection())
			upload(Buffer, StartIndex, Count, Dest.getFullURL(), RestartFrom, Dest.getLocks(), Errors);
		else
			throw new EElWebDAVClientError("Document object or URL is expected as a parameter", 2);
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
			// A negative RestartFrom always passes this check. For a 1000-byte stream with
			// RestartFrom 400, the stream is positioned at 400 and the range is 400 to 999, so the
			// upload sends the remaining tail.
			if (Stream.getLength() >= RestartFrom)
			{
				if (RestartFrom > -1)
				{
					Stream.setPosition(RestartFrom);
					((TElHTTPParams)FHTTPSWebDAVClient.getRequestParameters()).setContentRangeStart(RestartFrom);
					((TElHTTPParams)FHTTPSWebDAVClient.getRequestParameters()).setContentRangeEnd(Stream.getLength() - 1);
				}
				// The range set above is reset to -1 in the finally below, even when the request
				// fails.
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
				throw new EElWebDAVClientError("Resume offset is too large", 6);
		}
		else
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
	}

	/**
	 * Uploads a stream content to the given storage object, which must be
	 * a document. The object's locks are sent in the If header.
	 * On a multistatus reply the per-resource errors are added to Errors.
	 */
	public final void upload(TElStream Stream, TElWebDAVStorageObject Dest, long RestartFrom, TElWebDAVErrorList Errors)
	{
		if (!Dest.getCollection())
			upload(Stream, Dest.getFullURL(), RestartFrom, Dest.getLocks(), Errors);
		else
			throw new EElWebDAVClientError("Document object or URL is expected as a parameter", 2);
	}

	/**
	 * Downloads the resource at the given URL into a local file.
	 */
	public final void download(String URL, String FilePath, boolean Overwrite)
	{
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
			// Unlike upload, the file is opened inside the try, so the finally also runs when
			// opening fails and then finds FS still null.
			try
			{
				if (!Overwrite)
					FS = new TElFileStream(FilePath, "rw", false);
				else
					FS = new TElFileStream(FilePath, "rw", false);
				// The response body goes directly into the file, and the status is checked only
				// after the transfer has finished.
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
			throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
	}

}

package ObnoRix.HTTPCommon;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;

/**
 * One part of a multipart body: its headers (Content-Disposition, Content-Type, Content-ID,
 * Content-Transfer-Encoding; empty ones aren't written) and the stream its content is read from,
 * from the stream's position on. With CloseStream the part frees the stream when it is freed.
 */
public class TElHTTPMultipartPart extends TSBBaseObject
{
	protected String FContentDisposition = "";
	protected String FContentID = "";
	protected String FContentType = "";
	protected String FContentTransferEncoding = "";
	protected TElStream FStream;
	protected boolean FCloseStream;

	public TElHTTPMultipartPart()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		if (FCloseStream && (FStream != null))
			FStream.Free();
		FStream = null;
		super.Destroy();
	}

	/** The header lines of the part, each ending with CRLF. */
	public String getHeaderText()
	{
		StringBuilder S = new StringBuilder();
		if (FContentDisposition.length() > 0)
			S.append("Content-Disposition: ").append(FContentDisposition).append("\r\n");
		if (FContentType.length() > 0)
			S.append("Content-Type: ").append(FContentType).append("\r\n");
		if (FContentTransferEncoding.length() > 0)
			S.append("Content-Transfer-Encoding: ").append(FContentTransferEncoding).append("\r\n");
		if (FContentID.length() > 0)
			S.append("Content-ID: ").append(bracketed(FContentID)).append("\r\n");
		return S.toString();
	}

	/** A message ID in angle brackets, as Content-ID and the start parameter take it. */
	public static String bracketed(String ID)
	{
		return ID.startsWith("<") ? ID : "<" + ID + ">";
	}

	public String getContentDisposition()
	{
		return FContentDisposition;
	}

	public void setContentDisposition(String Value)
	{
		FContentDisposition = Value == null ? "" : Value;
	}

	public String getContentID()
	{
		return FContentID;
	}

	public void setContentID(String Value)
	{
		FContentID = Value == null ? "" : Value;
	}

	public String getContentType()
	{
		return FContentType;
	}

	public void setContentType(String Value)
	{
		FContentType = Value == null ? "" : Value;
	}

	public String getContentTransferEncoding()
	{
		return FContentTransferEncoding;
	}

	public void setContentTransferEncoding(String Value)
	{
		FContentTransferEncoding = Value == null ? "" : Value;
	}

	public TElStream getStream()
	{
		return FStream;
	}

	public void setStream(TElStream Value)
	{
		FStream = Value;
	}

	public void setCloseStream(boolean Value)
	{
		FCloseStream = Value;
	}
}

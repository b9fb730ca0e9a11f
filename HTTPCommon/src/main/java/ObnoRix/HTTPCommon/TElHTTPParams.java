package ObnoRix.HTTPCommon;

import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import java.util.Date;
import org.freepascal.rtl.TObject;

/**
 * The header fields that requests and responses share: content type and length, content range,
 * date, cookies, and the headers that have no field of their own (CustomHeaders, "Name: Value"
 * lines). A length or range bound below 0 means "not given"; a date of Date(0) means "not set".
 */
public class TElHTTPParams extends TSBBaseObject
{
	protected String FContentType = "";
	protected long FContentLength = -1;
	protected long FContentRangeStart = -1;
	protected long FContentRangeEnd = -1;
	protected long FContentRangeFullSize = -1;
	protected Date FDate = new Date(0);
	protected TElStringList FCookies = new TElStringList();
	protected TElStringList FCustomHeaders = new TElStringList();

	public TElHTTPParams()
	{
		super();
	}

	/** Copies the shared fields (the lists by content) from another params object. */
	public void assign(TObject Source)
	{
		if (!(Source instanceof TElHTTPParams))
			return;
		TElHTTPParams Src = (TElHTTPParams) Source;
		FContentType = Src.FContentType;
		FContentLength = Src.FContentLength;
		FContentRangeStart = Src.FContentRangeStart;
		FContentRangeEnd = Src.FContentRangeEnd;
		FContentRangeFullSize = Src.FContentRangeFullSize;
		FDate = Src.FDate;
		FCookies.assign(Src.FCookies);
		FCustomHeaders.assign(Src.FCustomHeaders);
	}

	public String getContentType()
	{
		return FContentType;
	}

	public void setContentType(String Value)
	{
		FContentType = Value == null ? "" : Value;
	}

	public long getContentLength()
	{
		return FContentLength;
	}

	public void setContentLength(long Value)
	{
		FContentLength = Value;
	}

	public long getContentRangeStart()
	{
		return FContentRangeStart;
	}

	public void setContentRangeStart(long Value)
	{
		FContentRangeStart = Value;
	}

	public long getContentRangeEnd()
	{
		return FContentRangeEnd;
	}

	public void setContentRangeEnd(long Value)
	{
		FContentRangeEnd = Value;
	}

	public long getContentRangeFullSize()
	{
		return FContentRangeFullSize;
	}

	public void setContentRangeFullSize(long Value)
	{
		FContentRangeFullSize = Value;
	}

	public Date getDate()
	{
		return FDate;
	}

	public void setDate(Date Value)
	{
		FDate = Value;
	}

	/** The cookies, one "name=value" a line. */
	public TElStringList getCookies()
	{
		return FCookies;
	}

	public TElStringList getCustomHeaders()
	{
		return FCustomHeaders;
	}
}

package ObnoRix.HTTPCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;

/**
 * The parts of a multipart body (RFC 2046 5.1), which the list owns: a part is freed when it is
 * deleted and when the list is freed. saveToStream writes the body with a given boundary.
 */
public class TElHTTPMultipartList extends TSBBaseObject
{
	protected ArrayList FList = new ArrayList();

	public TElHTTPMultipartList()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		clear();
		super.Destroy();
	}

	public int getCount()
	{
		return FList.size();
	}

	public TElHTTPMultipartPart getPart(int Index)
	{
		return (TElHTTPMultipartPart) FList.get(Index);
	}

	public int add(TElHTTPMultipartPart Part)
	{
		FList.add(Part);
		return FList.size() - 1;
	}

	public void insert(int Index, TElHTTPMultipartPart Part)
	{
		FList.add(Index, Part);
	}

	/** Removes the part at Index and frees it. */
	public void delete(int Index)
	{
		((TElHTTPMultipartPart) FList.remove(Index)).Free();
	}

	public void clear()
	{
		while (FList.size() > 0)
			delete(FList.size() - 1);
	}

	/** Adds a part with the content of Stream; with CloseStream the part frees the stream. */
	public int addContentStream(String ContentID, String ContentType, TElStream Stream, boolean CloseStream)
	{
		TElHTTPMultipartPart Part = new TElHTTPMultipartPart();
		Part.setContentID(ContentID);
		Part.setContentType(ContentType);
		Part.setStream(Stream);
		Part.setCloseStream(CloseStream);
		return add(Part);
	}

	/**
	 * Writes the body: each part after "--Boundary", its headers, a blank line and its content, and
	 * "--Boundary--" at the end.
	 */
	public void saveToStream(TElStream Stream, String Boundary)
	{
		byte[] Buf = new byte[65536];
		for (int i = 0; i < getCount(); i++)
		{
			TElHTTPMultipartPart Part = getPart(i);
			byte[] Head = SBUtils.bytesOfString("--" + Boundary + "\r\n" + Part.getHeaderText() + "\r\n");
			Stream.write(Head, 0, Head.length);
			if (Part.getStream() != null)
			{
				int n;
				while ((n = Part.getStream().read(Buf, 0, Buf.length)) > 0)
					Stream.write(Buf, 0, n);
			}
			Stream.write(new byte[] { '\r', '\n' }, 0, 2);
		}
		byte[] Tail = SBUtils.bytesOfString("--" + Boundary + "--\r\n");
		Stream.write(Tail, 0, Tail.length);
	}
}

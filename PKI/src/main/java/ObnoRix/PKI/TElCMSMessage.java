package ObnoRix.PKI;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.TObject;

/**
 * A CMS message (RFC 5652) and the content it carries or, when detached, is made over. A new
 * message is started with createNew over its content; open reads an existing one (with its
 * detached content from a separate stream), save writes it.
 */
public abstract class TElCMSMessage extends TObject
{
	protected TElCMSContent FContent = new TElCMSContent();
	protected boolean FDetached;
	protected boolean FUseUndefSize = true;
	protected byte[] FContentType = TByteArrayConst.assign(SBConstants.SB_OID_PKCS7_DATA);

	public void Destroy()
	{
		Object[] Ref = new Object[] { FContent };
		SBUtils.freeAndNil(Ref);
		FContent = (TElCMSContent)Ref[0];
		super.Destroy();
	}

	/** Drops what the message holds besides its content (signatures, certificates...). */
	protected abstract void reset();

	/** Starts a new message over Size bytes of Buffer at StartIndex. */
	public void createNew(byte[] Buffer, int StartIndex, int Size)
	{
		reset();
		FContent.init(Buffer, StartIndex, Size);
	}

	/** Starts a new message over Size bytes of Stream at Offset. */
	public void createNew(TElStream Stream, long Offset, long Size)
	{
		reset();
		FContent.init(Stream, Offset, Size);
	}

	/**
	 * Reads the message from the rest of Stream. The content of a detached message is Size bytes of
	 * DataStream at Offset (the rest of it when Size is 0).
	 */
	public abstract void open(TElStream Stream, TElStream DataStream, long Offset, long Size);

	/** Writes the message to Stream. */
	public abstract void save(TElStream Stream);

	public TElCMSContent getContent()
	{
		return FContent;
	}

	public void setDetached(boolean Value)
	{
		FDetached = Value;
	}

	/** Whether constructed elements are written with indefinite lengths (BER). */
	public boolean getUseUndefSize()
	{
		return FUseUndefSize;
	}

	public void setUseUndefSize(boolean Value)
	{
		FUseUndefSize = Value;
	}

	/** The type (OID content bytes) of the content; id-data by default. */
	public byte[] getContentType()
	{
		return FContentType;
	}

	public void setContentType(byte[] Value)
	{
		FContentType = SBUtils.cloneArray(Value);
	}

	/** All the content bytes. */
	final byte[] readContent()
	{
		byte[] Result = new byte[(int)FContent.getSize()];
		int Done = 0;
		while (Done < Result.length)
		{
			int Read = FContent.read(Result, Done, Result.length - Done, Done);
			if (Read <= 0)
				throw new EElCMSError(9281, "Unexpected end of data");
			Done += Read;
		}
		return Result;
	}
}

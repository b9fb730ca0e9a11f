/*
 * Plain snapshot of a selected mailbox: its read-write mode, message counts, flag sets as short
 * bit masks, and UID values. The constructor calls clear, so a new instance starts in the same
 * state that clear produces. copyFrom copies all eight fields one by one, so the idle update's
 * snapshot is separate from the client's object and later changes to one do not reach the other.
 */
package ObnoRix.Mail;

import org.freepascal.rtl.TObject;

public class TElIMAPMailBoxState extends TObject
{
	protected boolean FReadWrite;

	protected int FTotalMessages;

	protected int FRecentMessages;

	protected int FUnseenMessages;

	protected short FFlags;

	protected short FPermanentFlags;

	protected int FNextUID;

	protected int FUIDValidity;

	public TElIMAPMailBoxState()
	{
		super();
		this.clear();

	}

	public final void clear()
	{
		// The default is read-write true, while every counter, flag set and UID value starts at
		// zero.
		FReadWrite = true;
		FTotalMessages = 0;
		FRecentMessages = 0;
		FUnseenMessages = 0;
		FFlags = 0;
		FPermanentFlags = 0;
		FNextUID = 0;
		FUIDValidity = 0;
		return;
	}

	/**
	 * Copies field by field through the source's getters rather than sharing the object. Any field
	 * added to this class must be added here and in clear as well.
	 */
	public final void copyFrom(TElIMAPMailBoxState Source)
	{
		FReadWrite = Source.getReadWrite();
		FTotalMessages = Source.getTotalMessages();
		FRecentMessages = Source.getRecentMessages();
		FUnseenMessages = Source.getUnseenMessages();
		FFlags = Source.getFlags();
		FPermanentFlags = Source.getPermanentFlags();
		FNextUID = Source.getNextUID();
		FUIDValidity = Source.getUIDValidity();
		return;
	}

	public boolean getReadWrite()
	{
		boolean result = false;
		result = FReadWrite;
		return result;
	}

	public void setReadWrite(boolean newValue)
	{
		FReadWrite = newValue;
		return;
	}

	public int getTotalMessages()
	{
		int result = 0;
		result = FTotalMessages;
		return result;
	}

	public void setTotalMessages(int newValue)
	{
		FTotalMessages = newValue;
		return;
	}

	public int getRecentMessages()
	{
		int result = 0;
		result = FRecentMessages;
		return result;
	}

	public void setRecentMessages(int newValue)
	{
		FRecentMessages = newValue;
		return;
	}

	public int getUnseenMessages()
	{
		int result = 0;
		result = FUnseenMessages;
		return result;
	}

	public void setUnseenMessages(int newValue)
	{
		FUnseenMessages = newValue;
		return;
	}

	public short getFlags()
	{
		short result = 0;
		result = FFlags;
		return result;
	}

	public void setFlags(short newValue)
	{
		FFlags = newValue;
		return;
	}

	public short getPermanentFlags()
	{
		short result = 0;
		result = FPermanentFlags;
		return result;
	}

	public void setPermanentFlags(short newValue)
	{
		FPermanentFlags = newValue;
		return;
	}

	public int getNextUID()
	{
		int result = 0;
		result = FNextUID;
		return result;
	}

	public void setNextUID(int newValue)
	{
		FNextUID = newValue;
		return;
	}

	public int getUIDValidity()
	{
		int result = 0;
		result = FUIDValidity;
		return result;
	}

	public void setUIDValidity(int newValue)
	{
		FUIDValidity = newValue;
		return;
	}
}

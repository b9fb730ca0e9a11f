package ObnoRix.Base;

import java.io.ByteArrayOutputStream;

/**
 * What travels between the two halves of an asynchronous signing: the messages (the requests,
 * and once the signing side has answered, its responses), the kind of state ("standard"), its
 * subtypes and the caller's additional data. saveToBuffer and loadFromBuffer carry it across.
 */
public class TElDCAsyncState extends TSBBaseObject
{
	static final String MAGIC = "DCAS1";

	protected String FStateType = "standard";
	protected final TElStringList FSubtypes = new TElStringList();
	protected TElDCMessageList FMessages = new TElDCMessageList();
	protected byte[] FAdditionalData = new byte[0];

	public TElDCAsyncState()
	{
		super();
	}

	public void Destroy()
	{
		FMessages.Free();
		super.Destroy();
	}

	public final TElDCMessageList getMessages()
	{
		return FMessages;
	}

	public final String getStateType()
	{
		return FStateType;
	}

	public final boolean subtypePresent(String Subtype)
	{
		return FSubtypes.indexOf(Subtype) >= 0;
	}

	/**
	 * The first message of the given class (or a subclass), or null.
	 */
	public final TElDCBaseMessage findMessageByType(Class<? extends TElDCBaseMessage> MessageClass)
	{
		for (int I = 0; I < FMessages.getCount(); I++)
			if (MessageClass.isInstance(FMessages.getMessage(I)))
				return FMessages.getMessage(I);
		return null;
	}

	public final byte[] saveToBuffer()
	{
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		SBDC.writeString(Out, MAGIC);
		SBDC.writeString(Out, FStateType);
		SBDC.writeInt(Out, FSubtypes.getCount());
		for (int I = 0; I < FSubtypes.getCount(); I++)
			SBDC.writeString(Out, FSubtypes.getString(I));
		SBDC.writeField(Out, FAdditionalData);
		SBDC.writeInt(Out, FMessages.getCount());
		for (int I = 0; I < FMessages.getCount(); I++)
			SBDC.writeField(Out, FMessages.getMessage(I).saveToBuffer());
		return Out.toByteArray();
	}

	/**
	 * Replaces the state's contents by those saved in Buffer.
	 */
	public final void loadFromBuffer(byte[] Buffer)
	{
		SBDC.TDCReader In = new SBDC.TDCReader(Buffer);
		if (!MAGIC.equals(In.string()))
			throw new EObnoRixError("Invalid distributed signing state");
		String StateType = In.string();
		TElStringList Subtypes = new TElStringList();
		for (int I = In.integer(); I > 0; I--)
			Subtypes.add(In.string());
		byte[] AdditionalData = In.field();
		TElDCMessageList Messages = new TElDCMessageList();
		for (int I = In.integer(); I > 0; I--)
			Messages.add(TElDCBaseMessage.loadFromBuffer(In.field()));
		FStateType = StateType;
		FSubtypes.assign(Subtypes);
		FAdditionalData = AdditionalData;
		FMessages.Free();
		FMessages = Messages;
	}
}

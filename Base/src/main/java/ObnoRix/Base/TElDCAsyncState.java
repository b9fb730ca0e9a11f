package ObnoRix.Base;

import java.io.ByteArrayOutputStream;

/**
 * What travels between the two halves of an asynchronous signing: the messages (the requests,
 * and once the signing side has answered, its responses), the kind of state ("standard"), its
 * subtypes and the caller's additional data. saveToBuffer and loadFromBuffer carry it across.
 * A request may be signed (TElDCRequestFactory.signRequest): the state then carries the name of
 * the signing side's handler that checks it, the hash algorithm, the signature over the hash of
 * the state without it (calculateHash) and the signature's parameters.
 */
public class TElDCAsyncState extends TSBBaseObject
{
	static final String MAGIC = "DCAS1";

	protected String FStateType = "standard";
	protected final TElStringList FSubtypes = new TElStringList();
	protected TElDCMessageList FMessages = new TElDCMessageList();
	protected byte[] FAdditionalData = new byte[0];
	protected String FSignatureHandlerName = "";
	protected int FSignatureHashAlgorithm;
	protected byte[] FSignature = new byte[0];
	protected final TElStringList FSignatureParams = new TElStringList();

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

	/**
	 * The name of the handler that checks the request's signature; empty when it is not signed.
	 */
	public final String getSignatureHandlerName()
	{
		return FSignatureHandlerName;
	}

	public final int getSignatureHashAlgorithm()
	{
		return FSignatureHashAlgorithm;
	}

	public final byte[] getSignature()
	{
		return FSignature;
	}

	public final TElStringList getSignatureParams()
	{
		return FSignatureParams;
	}

	/**
	 * The hash, made with HashAlgorithm, of the state saved without its signature: what a request
	 * signature signs.
	 */
	public final byte[] calculateHash(int HashAlgorithm)
	{
		byte[] Contents = saveContents().toByteArray();
		return TElHashFunction.hash(TElHashFunction.class, HashAlgorithm, Contents, 0, Contents.length);
	}

	final ByteArrayOutputStream saveContents()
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
		return Out;
	}

	public final byte[] saveToBuffer()
	{
		ByteArrayOutputStream Out = saveContents();
		SBDC.writeString(Out, FSignatureHandlerName);
		SBDC.writeInt(Out, FSignatureHashAlgorithm);
		SBDC.writeField(Out, FSignature);
		SBDC.writeInt(Out, FSignatureParams.getCount());
		for (int I = 0; I < FSignatureParams.getCount(); I++)
			SBDC.writeString(Out, FSignatureParams.getString(I));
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
		String SignatureHandlerName = In.string();
		int SignatureHashAlgorithm = In.integer();
		byte[] Signature = In.field();
		TElStringList SignatureParams = new TElStringList();
		for (int I = In.integer(); I > 0; I--)
			SignatureParams.add(In.string());
		FStateType = StateType;
		FSubtypes.assign(Subtypes);
		FAdditionalData = AdditionalData;
		FMessages.Free();
		FMessages = Messages;
		FSignatureHandlerName = SignatureHandlerName;
		FSignatureHashAlgorithm = SignatureHashAlgorithm;
		FSignature = Signature;
		FSignatureParams.assign(SignatureParams);
	}
}

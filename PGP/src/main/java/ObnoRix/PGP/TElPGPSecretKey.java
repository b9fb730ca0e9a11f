package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.TObject;

/**
 * An OpenPGP secret key as a transferable secret key (RFC 4880, 11.2): the secret key packet, the
 * user IDs and signatures of its public key (a TElPGPPublicKey kept in FPublicKey) and the secret
 * subkeys with their binding signatures.
 */
public class TElPGPSecretKey extends TElPGPCustomSecretKey
{
	protected ArrayList FSubkeys;
	/** As TElPGPPublicKey.FOnLastPacket: gets the first packet of the next key while reading. */
	protected TSBPGPPacketEvent FOnLastPacket = new TSBPGPPacketEvent();
	protected TSBPGPWriteEvent FOnWrite = new TSBPGPWriteEvent();
	/** As TElPGPPublicKey.FWriteFlags: 1 leaves out the signatures, 4 adds the trust packets. */
	protected byte FWriteFlags;
	protected boolean FKeyPacketRead;
	/** A subkey generated together with this key while the generation is pending; null otherwise. */
	TElPGPSecretSubkey FGeneratedSubkey;

	public TElPGPSecretKey()
	{
		super();
		FSubkeys = new ArrayList();
		FPublicKey = new TElPGPPublicKey();
		FPublicKey.FSecretKey = this;
	}

	@Override
	public void Destroy()
	{
		clearSubkeys();
		Object[] Ref = new Object[] { FSubkeys };
		SBUtils.freeAndNil(Ref);
		FSubkeys = (ArrayList) Ref[0];
		super.Destroy();
	}

	final void clearSubkeys()
	{
		int I;
		for (I = 0; I <= FSubkeys.getCount() - 1; I++)
			((TElPGPSecretSubkey) FSubkeys.getItem(I)).Free();
		FSubkeys.clear();
	}

	public final TElPGPPublicKey getPublicKey()
	{
		return (TElPGPPublicKey) FPublicKey;
	}

	public final int getSubkeyCount()
	{
		return FSubkeys.getCount();
	}

	public final TElPGPSecretSubkey getSubkey(int Index)
	{
		if ((Index < 0) || (Index >= FSubkeys.getCount()))
			throw new EElPGPInvalidArgException("Index out of bounds");
		return (TElPGPSecretSubkey) FSubkeys.getItem(Index);
	}

	public final byte getWriteFlags()
	{
		return FWriteFlags;
	}

	public final void setWriteFlags(byte Value)
	{
		FWriteFlags = Value;
	}

	/** Copies the key, its public key with users and signatures, and copies of the subkeys. */
	@Override
	public void assign(TElPGPCustomSecretKey Source)
	{
		int I;
		super.assign(Source);
		if (!(Source instanceof TElPGPSecretKey))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		clearSubkeys();
		for (I = 0; I <= ((TElPGPSecretKey) Source).getSubkeyCount() - 1; I++)
			FSubkeys.add(copySubkey(((TElPGPSecretKey) Source).getSubkey(I)));
	}

	@Override
	public void assignTo(TElPGPCustomSecretKey Dest)
	{
		if (!(Dest instanceof TElPGPSecretKey))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		Dest.assign(this);
	}

	final TElPGPSecretSubkey copySubkey(TElPGPSecretSubkey Source)
	{
		TElPGPSecretSubkey Sub = new TElPGPSecretSubkey();
		Sub.assign(Source);
		attachSubkey(Sub);
		return Sub;
	}

	final void attachSubkey(TElPGPSecretSubkey Sub)
	{
		Sub.FSupkey = this;
		Sub.getPublicKey().FSupkey = getPublicKey();
	}

	/** Merges Source, the same key read elsewhere, with its users, signatures and subkeys. */
	@Override
	protected void update(TElPGPCustomSecretKey Source)
	{
		int I;
		int J;
		super.update(Source);
		if (!(Source instanceof TElPGPSecretKey))
			return;
		for (I = 0; I <= ((TElPGPSecretKey) Source).getSubkeyCount() - 1; I++)
		{
			TElPGPSecretSubkey Sub = ((TElPGPSecretKey) Source).getSubkey(I);
			for (J = 0; J <= FSubkeys.getCount() - 1; J++)
				if (Sub.compare(getSubkey(J)))
					break;
			if (J <= FSubkeys.getCount() - 1)
				getSubkey(J).update(Sub);
			else
				FSubkeys.add(copySubkey(Sub));
		}
	}

	/**
	 * Makes this key from an X.509 certificate with its private key, as
	 * TElPGPPublicKey.assignFromX509 does for the public key.
	 */
	public final void assignFromX509(TElX509Certificate Certificate)
	{
		clearSubkeys();
		getPublicKey().clearLists();
		importKeyMaterial(Certificate.getKeyMaterial(), Certificate.getValidFrom(), -1, 0);
		FPublicKey.FKeyIDCalculated = false;
		getPublicKey().FUserIDs.add(TElPGPPublicKey.userIDFromX509(Certificate));
	}

	/**
	 * Packet handler while the key is read, as TElPGPPublicKey.onKeyPacket: the secret key packet
	 * fills this key, secret subkeys (tag 7) and the user and signature packets are added, and the
	 * next key's packet goes to FOnLastPacket. The public halves of the key and its subkeys are
	 * filled in onKeyPacketLoaded, once their packets are read.
	 */
	final void onKeyPacket(TObject Sender, byte PacketType, TElPGPEntity[] Entity, TSBBoolean Stop)
	{
		int Tag = PacketType & 0xff;
		TElPGPPublicKey Pub = getPublicKey();
		if (!FKeyPacketRead && (Tag == 5))
		{
			clearSubkeys();
			Pub.clearLists();
			((TElPGPStreamProcessor) Sender).setOnPacketProcessed(new TSBPGPPacketProcessedEvent(this, "onKeyPacketLoaded",
				new Class[] { TObject.class, TElPGPEntity.class, TSBBoolean.class }));
			Entity[0] = FKey;
			FKeyPacketRead = true;
			Pub.FLastItem = Pub;
			return;
		}
		if (FKeyPacketRead)
		{
			if (Tag == 7)
			{
				TElPGPSecretSubkey Sub = new TElPGPSecretSubkey();
				attachSubkey(Sub);
				FSubkeys.add(Sub);
				Pub.FLastItem = Sub.getPublicKey();
				Entity[0] = Sub.FKey;
				return;
			}
			if (Pub.readPart(Tag, Entity, false))
				return;
		}
		FKeyPacketRead = false;
		Pub.FLastItem = null;
		if (FOnLastPacket.method.code != null)
			FOnLastPacket.invoke(Sender, PacketType, Entity, Stop);
		else
			TSBBoolean.assign(true).fpcDeepCopy(Stop);
	}

	/**
	 * Fills the public half of the key or subkey whose secret key packet was just read. The
	 * processor may still report packets here after this key was handed on and freed (FSubkeys is
	 * then null); those are not this key's.
	 */
	final void onKeyPacketLoaded(TObject Sender, TElPGPEntity Entity, TSBBoolean Cont)
	{
		int I;
		if ((Entity == null) || (FSubkeys == null))
			return;
		if (Entity == FKey)
			secretKeyLoaded(this);
		else
			for (I = 0; I <= FSubkeys.getCount() - 1; I++)
				if (Entity == getSubkey(I).FKey)
					secretKeyLoaded(getSubkey(I));
	}

	static final void secretKeyLoaded(TElPGPCustomSecretKey Key)
	{
		Key.FPublicKey.FKey.assignFromSecret(Key.FKey);
		Key.FPublicKey.FKeyIDCalculated = false;
		Key.FPublicKey.FReadOnly = true;
		Key.FReadOnly = true;
	}

	/** Writes the key's packets to FOnWrite in the order of RFC 4880, 11.2. */
	public final void save()
	{
		int I;
		if (FOnWrite.method.code == null)
			return;
		FKey.setOnWrite(FOnWrite);
		FKey.save(null, null);
		getPublicKey().saveParts(FOnWrite, FWriteFlags);
		for (I = 0; I <= FSubkeys.getCount() - 1; I++)
		{
			TElPGPSecretSubkey Sub = getSubkey(I);
			Sub.FKey.setOnWrite(FOnWrite);
			Sub.FKey.save(null, null);
			TElPGPPublicKey.saveItem(Sub.FPublicKey.FTrust, Sub.FPublicKey.FSignatures, FOnWrite, FWriteFlags);
		}
	}
}

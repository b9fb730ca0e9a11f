package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBSeekOrigin;

import org.freepascal.rtl.TObject;

/**
 * An OpenPGP public key as a transferable public key (RFC 4880, 11.1): the primary key packet
 * with its direct and revocation signatures, the user IDs and user attributes with their
 * certifications, and the subkeys with their binding signatures. The public key of a secret key
 * (FSecretKey set to a TElPGPSecretKey) has no subkeys of its own: it shows the public halves of
 * the secret key's subkeys.
 */
public class TElPGPPublicKey extends TElPGPCustomPublicKey
{
	protected ArrayList FUserIDs;
	protected ArrayList FUserAttrs;
	protected ArrayList FSubkeys;
	/**
	 * Receives, while packets are read, the first packet that belongs to the next key; a keyring
	 * sets it to hand that packet back to itself.
	 */
	protected TSBPGPPacketEvent FOnLastPacket = new TSBPGPPacketEvent();
	/** Receives the packets save writes. */
	protected TSBPGPWriteEvent FOnWrite = new TSBPGPWriteEvent();
	/** What save writes: 1 leaves out the signatures, 4 adds the trust packets. */
	protected byte FWriteFlags;
	/** Whether the key packet was read, so that the next key packet starts another key. */
	protected boolean FKeyPacketRead;
	/** The key, user or subkey that the signature and trust packets read next belong to. */
	protected TObject FLastItem;

	public TElPGPPublicKey()
	{
		super();
		FUserIDs = new ArrayList();
		FUserAttrs = new ArrayList();
		FSubkeys = new ArrayList();
		FWriteFlags = 0;
	}

	@Override
	public void Destroy()
	{
		clearLists();
		Object[] Ref = new Object[] { FUserIDs };
		SBUtils.freeAndNil(Ref);
		FUserIDs = (ArrayList) Ref[0];
		Ref[0] = FUserAttrs;
		SBUtils.freeAndNil(Ref);
		FUserAttrs = (ArrayList) Ref[0];
		Ref[0] = FSubkeys;
		SBUtils.freeAndNil(Ref);
		FSubkeys = (ArrayList) Ref[0];
		FLastItem = null;
		super.Destroy();
	}

	@Override
	protected void clearLists()
	{
		int I;
		super.clearLists();
		for (I = 0; I <= FUserIDs.getCount() - 1; I++)
			((TElPGPUserID) FUserIDs.getItem(I)).Free();
		FUserIDs.clear();
		for (I = 0; I <= FUserAttrs.getCount() - 1; I++)
			((TElPGPUserAttr) FUserAttrs.getItem(I)).Free();
		FUserAttrs.clear();
		for (I = 0; I <= FSubkeys.getCount() - 1; I++)
			((TElPGPPublicSubkey) FSubkeys.getItem(I)).Free();
		FSubkeys.clear();
	}

	/** Whether the subkeys are those of the secret key this key is the public half of. */
	final boolean subkeysOfSecretKey()
	{
		return FSecretKey instanceof TElPGPSecretKey;
	}

	/** Copies the key packet and copies of all signatures, users and subkeys of Source. */
	@Override
	public void assign(TElPGPCustomPublicKey Source)
	{
		int I;
		super.assign(Source);
		if (!(Source instanceof TElPGPPublicKey))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		TElPGPPublicKey Src = (TElPGPPublicKey) Source;
		clearLists();
		for (I = 0; I <= Src.getSignatureCount() - 1; I++)
			addSignature(Src.getSignature(I));
		for (I = 0; I <= Src.FUserIDs.getCount() - 1; I++)
		{
			TElPGPUserID User = new TElPGPUserID();
			User.assign((TElPGPUserID) Src.FUserIDs.getItem(I));
			FUserIDs.add(User);
		}
		for (I = 0; I <= Src.FUserAttrs.getCount() - 1; I++)
		{
			TElPGPUserAttr Attr = new TElPGPUserAttr();
			Attr.assign((TElPGPUserAttr) Src.FUserAttrs.getItem(I));
			FUserAttrs.add(Attr);
		}
		if (!subkeysOfSecretKey())
			for (I = 0; I <= Src.getSubkeyCount() - 1; I++)
				FSubkeys.add(copySubkey(Src.getSubkey(I)));
	}

	@Override
	public void assignTo(TElPGPCustomPublicKey Dest)
	{
		if (!(Dest instanceof TElPGPPublicKey))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		Dest.assign(this);
	}

	final TElPGPPublicSubkey copySubkey(TElPGPPublicSubkey Source)
	{
		TElPGPPublicSubkey Sub = new TElPGPPublicSubkey();
		Sub.assign(Source);
		Sub.FSupkey = this;
		return Sub;
	}

	/**
	 * Merges Source, the same key read elsewhere: new signatures, users and subkeys are added, and
	 * those already present get the signatures they lack.
	 */
	@Override
	protected void update(TElPGPCustomPublicKey Source)
	{
		int I;
		int J;
		super.update(Source);
		if (!(Source instanceof TElPGPPublicKey))
			return;
		TElPGPPublicKey Src = (TElPGPPublicKey) Source;
		for (I = 0; I <= Src.FUserIDs.getCount() - 1; I++)
			mergeUser(FUserIDs, (TElPGPCustomUser) Src.FUserIDs.getItem(I), new TElPGPUserID());
		for (I = 0; I <= Src.FUserAttrs.getCount() - 1; I++)
			mergeUser(FUserAttrs, (TElPGPCustomUser) Src.FUserAttrs.getItem(I), new TElPGPUserAttr());
		if (subkeysOfSecretKey())
			return;
		for (I = 0; I <= Src.getSubkeyCount() - 1; I++)
		{
			TElPGPPublicSubkey Sub = Src.getSubkey(I);
			for (J = 0; J <= FSubkeys.getCount() - 1; J++)
				if (Sub.compare((TElPGPPublicSubkey) FSubkeys.getItem(J)))
					break;
			if (J <= FSubkeys.getCount() - 1)
				((TElPGPPublicSubkey) FSubkeys.getItem(J)).update(Sub);
			else
				FSubkeys.add(copySubkey(Sub));
		}
	}

	static final void mergeUser(ArrayList List, TElPGPCustomUser User, TElPGPCustomUser Empty)
	{
		int I;
		int J;
		for (I = 0; I <= List.getCount() - 1; I++)
		{
			TElPGPCustomUser Own = (TElPGPCustomUser) List.getItem(I);
			if (Own.compare(User))
			{
				Empty.Free();
				for (J = 0; J <= User.getSignatureCount() - 1; J++)
					if (!hasSignature(Own, User.getSignature(J)))
						Own.addSignature(User.getSignature(J));
				return;
			}
		}
		Empty.assign(User);
		List.add(Empty);
	}

	static final boolean hasSignature(TElPGPCustomUser User, TElPGPSignature Signature)
	{
		int I;
		for (I = 0; I <= User.getSignatureCount() - 1; I++)
			if (User.getSignature(I).compare(Signature))
				return true;
		return false;
	}

	public final int getUserIDCount()
	{
		return FUserIDs.getCount();
	}

	/**
	 * Adds User to the key and returns its index. A key with its secret half certifies the user
	 * itself first (a positive certification), as RFC 4880, 11.1 asks of a user ID.
	 */
	public final int addUserID(TElPGPUserID User)
	{
		if (FSecretKey != null)
		{
			TElPGPSignature Sig = new TElPGPSignature();
			FSecretKey.sign(this, User, Sig, 3);
			User.addSignature(Sig);
		}
		return FUserIDs.add(User);
	}

	public final TElPGPUserID getUserID(int Index)
	{
		if ((Index < 0) || (Index >= FUserIDs.getCount()))
			throw new EElPGPInvalidArgException("Index out of bounds");
		return (TElPGPUserID) FUserIDs.getItem(Index);
	}

	public final int getSubkeyCount()
	{
		if (subkeysOfSecretKey())
			return ((TElPGPSecretKey) FSecretKey).getSubkeyCount();
		return FSubkeys.getCount();
	}

	public final TElPGPPublicSubkey getSubkey(int Index)
	{
		if (subkeysOfSecretKey())
			return ((TElPGPSecretKey) FSecretKey).getSubkey(Index).getPublicKey();
		if ((Index < 0) || (Index >= FSubkeys.getCount()))
			throw new EElPGPInvalidArgException("Index out of bounds");
		return (TElPGPPublicSubkey) FSubkeys.getItem(Index);
	}

	/**
	 * Makes this key from an X.509 certificate: the certificate's key, one user ID from its
	 * subject (common name and e-mail address) certified by a signature that carries the
	 * certificate (RFC 4880 leaves such signatures to implementations; subpacket 100 is private).
	 */
	public final void assignFromX509(TElX509Certificate Certificate)
	{
		clearLists();
		importKeyMaterial(Certificate.getKeyMaterial(), Certificate.getValidFrom(), -1, 0);
		FKeyIDCalculated = false;
		FUserIDs.add(userIDFromX509(Certificate));
	}

	static final TElPGPUserID userIDFromX509(TElX509Certificate Certificate)
	{
		String Name = Certificate.getSubjectName().CommonName;
		String EMail = Certificate.getSubjectName().EMail;
		TElPGPUserID User = new TElPGPUserID();
		if ((EMail != null) && (EMail.length() > 0))
			Name = ((Name != null) && (Name.length() > 0)) ? Name + " <" + EMail + ">" : "<" + EMail + ">";
		User.setName(Name);
		TElPGPSignature Sig = new TElPGPSignature();
		Sig.assignFromX509(Certificate);
		User.FSignatures.add(Sig);
		User.FReadOnly = true;
		return User;
	}

	/**
	 * Packet handler while the key is read: the key packet fills this key, the packets after it
	 * (signatures, trust, user IDs, user attributes, subkeys) are added to it, and any other packet
	 * (the next key) goes to FOnLastPacket, or stops the reading when that is not set.
	 */
	final void onKeyPacket(TObject Sender, byte PacketType, TElPGPEntity[] Entity, TSBBoolean Stop)
	{
		int Tag = PacketType & 0xff;
		if (!FKeyPacketRead && (Tag == 6))
		{
			clearLists();
			Entity[0] = FKey;
			FReadOnly = true;
			FKeyIDCalculated = false;
			FKeyPacketRead = true;
			FLastItem = this;
			return;
		}
		if (FKeyPacketRead && (FLastItem != null) && readPart(Tag, Entity, true))
			return;
		handOver(Sender, PacketType, Entity, Stop);
	}

	final void handOver(TObject Sender, byte PacketType, TElPGPEntity[] Entity, TSBBoolean Stop)
	{
		FLastItem = null;
		if (FOnLastPacket.method.code != null)
			FOnLastPacket.invoke(Sender, PacketType, Entity, Stop);
		else
			TSBBoolean.assign(true).fpcDeepCopy(Stop);
	}

	/**
	 * Takes a packet that follows a key packet and returns the entity it is read into; false for a
	 * packet that does not belong to this key. Subkey packets (tag 14) are taken only when
	 * Subkeys is set.
	 */
	final boolean readPart(int Tag, TElPGPEntity[] Entity, boolean Subkeys)
	{
		switch (Tag)
		{
			case 2:
			{
				TElPGPSignature Sig = new TElPGPSignature();
				Sig.FReadOnly = true;
				if (FLastItem instanceof TElPGPCustomUser)
					((TElPGPCustomUser) FLastItem).FSignatures.add(Sig);
				else
					((TElPGPCustomPublicKey) FLastItem).FSignatures.add(Sig);
				Entity[0] = Sig.FSignature;
				return true;
			}
			case 12:
				if (FLastItem instanceof TElPGPCustomUser)
					Entity[0] = ((TElPGPCustomUser) FLastItem).FTrust.FTrust;
				else
					Entity[0] = ((TElPGPCustomPublicKey) FLastItem).FTrust.FTrust;
				return true;
			case 13:
			{
				TElPGPUserID User = new TElPGPUserID();
				User.FReadOnly = true;
				FUserIDs.add(User);
				FLastItem = User;
				Entity[0] = User.FPacket;
				return true;
			}
			case 17:
			{
				TElPGPUserAttr Attr = new TElPGPUserAttr();
				Attr.FReadOnly = true;
				FUserAttrs.add(Attr);
				FLastItem = Attr;
				Entity[0] = Attr.FPacket;
				return true;
			}
			case 14:
			{
				if (!Subkeys)
					return false;
				TElPGPPublicSubkey Sub = new TElPGPPublicSubkey();
				Sub.FSupkey = this;
				Sub.FReadOnly = true;
				FSubkeys.add(Sub);
				FLastItem = Sub;
				Entity[0] = Sub.FKey;
				return true;
			}
			default:
				return false;
		}
	}

	/** Writes the key's packets to FOnWrite in the order of RFC 4880, 11.1. */
	public final void save()
	{
		int I;
		if (FOnWrite.method.code == null)
			return;
		writePacket(FKey);
		saveParts(FOnWrite, FWriteFlags);
		for (I = 0; I <= getSubkeyCount() - 1; I++)
		{
			TElPGPPublicSubkey Sub = getSubkey(I);
			writePacket(Sub.FKey);
			saveItem(Sub.FTrust, Sub.FSignatures, FOnWrite, FWriteFlags);
		}
	}

	final void writePacket(TElPGPEntity Packet)
	{
		Packet.setOnWrite(FOnWrite);
		Packet.save(null, null);
	}

	/**
	 * Writes what follows a key packet up to the subkeys: the key's trust and signatures, then each
	 * user ID and user attribute with its trust and signatures.
	 */
	final void saveParts(TSBPGPWriteEvent OnWrite, int Flags)
	{
		int I;
		saveItem(FTrust, FSignatures, OnWrite, Flags);
		for (I = 0; I <= FUserIDs.getCount() - 1; I++)
		{
			TElPGPUserID User = (TElPGPUserID) FUserIDs.getItem(I);
			User.FPacket.setOnWrite(OnWrite);
			User.FPacket.save(null, null);
			saveItem(User.FTrust, User.FSignatures, OnWrite, Flags);
		}
		for (I = 0; I <= FUserAttrs.getCount() - 1; I++)
		{
			TElPGPUserAttr Attr = (TElPGPUserAttr) FUserAttrs.getItem(I);
			Attr.FPacket.setOnWrite(OnWrite);
			Attr.FPacket.save(null, null);
			saveItem(Attr.FTrust, Attr.FSignatures, OnWrite, Flags);
		}
	}

	static final void saveItem(TElPGPTrust Trust, ArrayList Signatures, TSBPGPWriteEvent OnWrite, int Flags)
	{
		int I;
		if ((Flags & 4) != 0)
		{
			Trust.FTrust.setOnWrite(OnWrite);
			Trust.FTrust.save(null, null);
		}
		if ((Flags & 1) != 0)
			return;
		for (I = 0; I <= Signatures.getCount() - 1; I++)
		{
			TElPGPSignature Sig = (TElPGPSignature) Signatures.getItem(I);
			Sig.setOnWrite(OnWrite);
			Sig.save();
		}
	}

	/**
	 * Reads the key from Stream, binary or ASCII-armored, up to the next key or the end of the
	 * stream.
	 */
	public final void loadFromStream(TElStream Stream)
	{
		TElStream Binary = dearmorIfArmored(Stream);
		TElPGPStreamProcessor Processor = new TElPGPStreamProcessor();
		try
		{
			FKeyPacketRead = false;
			Processor.setOnPacket(new TSBPGPPacketEvent(this, "onKeyPacket", new Class[] { TObject.class, byte.class, TElPGPEntity[].class, TSBBoolean.class }));
			Processor.processStream(Binary);
			if (!FKeyPacketRead)
				throw new EElPGPInvalidPacketException("No key found");
			FKeyPacketRead = false;
			FLastItem = null;
		}
		finally
		{
			Processor.Free();
			if (Binary != Stream)
				Binary.Free();
		}
	}

	/** Writes the key to Stream, ASCII-armored as a "PGP PUBLIC KEY BLOCK" when Armor is set. */
	public final void saveToStream(TElStream Stream, boolean Armor)
	{
		TElMemoryStream Buf = new TElMemoryStream();
		TSBPGPWriteEvent Old = FOnWrite;
		try
		{
			FOnWrite = new TSBPGPWriteEvent(new TElPGPStreamIO(Armor ? Buf : Stream), "write", new Class[] { TObject.class, TObject.class, byte[].class, int.class, int.class });
			save();
			if (Armor)
			{
				TElPGPArmoringStream Armoring = new TElPGPArmoringStream();
				try
				{
					Buf.setPosition(0);
					Armoring.setBoundary("PGP PUBLIC KEY BLOCK");
					Armoring.setOnRead(new TSBPGPReadEvent(new TElPGPStreamIO(Buf), "read", new Class[] { TObject.class, TObject.class, byte[][].class, int.class, int[].class, TSBBoolean.class }));
					Armoring.setOnWrite(new TSBPGPWriteEvent(new TElPGPStreamIO(Stream), "write", new Class[] { TObject.class, TObject.class, byte[].class, int.class, int.class }));
					Armoring.process(null, null);
					while (Armoring.FState != 255)
						Armoring.dataAvailable();
				}
				finally
				{
					Armoring.Free();
				}
			}
		}
		finally
		{
			FOnWrite = Old;
			Buf.Free();
		}
	}

	/**
	 * Returns Stream when its data (from the current position) is binary, or a memory stream with
	 * the dearmored data when it starts, after white space, with '-'.
	 */
	static final TElStream dearmorIfArmored(TElStream Stream)
	{
		long Start = Stream.getPosition();
		byte[] B = new byte[1];
		int Read;
		do
			Read = Stream.read(B, 0, 1);
		while ((Read == 1) && ((B[0] == ' ') || (B[0] == '\t') || (B[0] == '\r') || (B[0] == '\n')));
		Stream.seek(Start, TSBSeekOrigin.soFromBeginning);
		if ((Read != 1) || (B[0] != '-'))
			return Stream;
		TElMemoryStream Result = new TElMemoryStream();
		TElPGPDearmoringStream Dearmoring = new TElPGPDearmoringStream();
		try
		{
			Dearmoring.setOnRead(new TSBPGPReadEvent(new TElPGPStreamIO(Stream), "read", new Class[] { TObject.class, TObject.class, byte[][].class, int.class, int[].class, TSBBoolean.class }));
			Dearmoring.setOnWrite(new TSBPGPWriteEvent(new TElPGPStreamIO(Result), "write", new Class[] { TObject.class, TObject.class, byte[].class, int.class, int.class }));
			Dearmoring.process(null, null);
			while (Dearmoring.FState != 255)
				Dearmoring.dataAvailable();
		}
		finally
		{
			Dearmoring.Free();
		}
		Result.setPosition(0);
		return Result;
	}
}

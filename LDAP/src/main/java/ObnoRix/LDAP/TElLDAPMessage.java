/*
 * Represents a message envelope as an ASN.1 tree and carries its message ID and operation code. A
 * parsed message starts from the no-argument constructor. loadFromBuffer then fills FRootTag and
 * doLoad pulls out the ID and the operation tag. A message being built starts from the (MessageID,
 * Code) constructor, which tags the root itself as a SEQUENCE (48) and writes the ID. Subclasses
 * then append the operation tag into FOpTag. saveToBuffer serialises the root. Malformed content
 * raises EElLDAPSClientError with code 82. Other errors are rethrown as is when the default
 * handler accepts them, and are otherwise rewrapped with code 81.
 */
package ObnoRix.LDAP;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElLDAPMessage extends TObject
{

	protected int FMessageID;
	protected int FCode;
	protected TElASN1ConstrainedTag FRootTag;
	/**
	 * Operation element. After parsing it is the second child of the SEQUENCE; when building, a
	 * subclass appends it and stores it here.
	 */
	protected TElASN1CustomTag FOpTag;

	protected final void loadFromBuffer(byte [][]Buf, int StartIndex, int Size)
	{
		// Only Buf[0] is read. Any parse failure is reported as malformed content before doLoad
		// runs.
		if(!FRootTag.loadFromBuffer(Buf[0], StartIndex, Size))
			throw new EElLDAPSClientError("Wrong message content", 82);
		doLoad();
	}

	final void doLoad()
	{
		TElASN1ConstrainedTag CTag;
		TElASN1SimpleTag STag;
		CTag = null;
		STag = null;
		try
		{
			if((FRootTag.getCount() != 1) || !FRootTag.getField(0).checkType((byte)(48), true))
				throw new EElLDAPSClientError("Wrong message content", 82);
			CTag = (TElASN1ConstrainedTag) FRootTag.getField(0);
			// The SEQUENCE may hold two or three children: the ID, the operation, and an optional
			// third element that is not read.
			if((CTag.getCount() < 2) || (CTag.getCount() > 3))
				throw new EElLDAPSClientError("Wrong message content", 82);
			STag = (TElASN1SimpleTag) CTag.getField(0);
			FOpTag = CTag.getField(1);
			if((STag == null) || (FOpTag == null))
				throw new EElLDAPSClientError("Wrong message content", 82);
			FMessageID = SBASN1Tree.asn1ReadInteger(STag);
			// Masking keeps the low eight bits as a non-negative code; a tag id of 163 stored as
			// the byte -93 comes back as 163.
			FCode = (FOpTag.getTagId() & 255);
		}
		catch(java.lang.Exception e)
		{
			if(!SBUtils.defaultExceptionHandler(e))
				throw new EElLDAPSClientError(e.getMessage(), 81);
			else
				throw e;
		}
	}

	public TElLDAPMessage()
	{
		super();
		try
		{
			FMessageID = 0;
			// -1 means no operation is known yet; doLoad overwrites it.
			FCode = -1;
			FRootTag = TElASN1ConstrainedTag.createInstance();
		}
		catch(java.lang.Exception e)
		{
			if(!SBUtils.defaultExceptionHandler(e))
				throw new EElLDAPSClientError("" + "Internal error: " + e.getMessage(), 81);
			else
				throw e;
		}
	}

	public TElLDAPMessage(int MessageID, int Code)
	{
		super();
		TElASN1SimpleTag STag;
		STag = null;
		try
		{
			FRootTag = TElASN1ConstrainedTag.createInstance();
			((TElASN1CustomTag) FRootTag).setTagId((byte)(48));
			STag = (TElASN1SimpleTag) FRootTag.getField(FRootTag.addField(false));
			((TElASN1CustomTag) STag).setTagId((byte)(2));
			// The ID becomes the first child, an INTEGER (tag 2), so that subclasses append the
			// operation tag after it.
			SBASN1Tree.asn1WriteInteger(STag, MessageID);
			FMessageID = MessageID;
			FCode = Code;
		}
		catch(java.lang.Exception e)
		{
			if(!SBUtils.defaultExceptionHandler(e))
				throw new EElLDAPSClientError("" + "Internal error: " + e.getMessage(), 81);
			else
				throw e;
		}
	}

	@Override
	public void Destroy()
	{
		Object[] refs;
		refs = new Object[1];
		refs[0] = FRootTag;
		SBUtils.freeAndNil(refs);
		FRootTag = (TElASN1ConstrainedTag) refs[0];
		super.Destroy();
	}

	public final void saveToBuffer(byte [][]Buf, int StartIndex, int []Size)
	{
		try
		{
			TElASN1ConstrainedTag rootTag = (FRootTag);
			byte [][]bufRef = new byte[1][];
			system.fpc_initialize_array_dynarr(bufRef, 0);
			bufRef[0] = Buf[0];
			int[] sizeRef = new int[1];
			sizeRef[0] = Size[0];
			// Buf and Size are in/out: whatever buffer and size the root tag leaves in the
			// temporary slots are copied back to the caller.
			rootTag.saveToBuffer(bufRef, StartIndex, sizeRef);
			Buf[0] = bufRef[0];
			Size[0] = sizeRef[0];
		}
		catch(java.lang.Exception e)
		{
			if(!SBUtils.defaultExceptionHandler(e))
				throw new EElLDAPSClientError("" + "Internal error: " + e.getMessage(), 81);
			else
				throw e;
		}
	}

	public int getCode()
	{
		int result = 0;
		result = FCode;
		return result;
	}

	public int getID()
	{
		int result = 0;
		result = FMessageID;
		return result;
	}

}

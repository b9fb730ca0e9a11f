/*
 * Holds one attribute: a type name, an ordered list of byte values, a binary flag and a modify
 * operation. There are two ways to build one. The (Type_, Operation) constructor is followed by
 * add calls. The other parses a SEQUENCE of a type string and a SET of values. save writes into a
 * SEQUENCE the caller supplies. When the operation ordinal is non-zero, it writes an ENUMERATED
 * operation code and a nested SEQUENCE holding the type and values. Otherwise it writes the type
 * and values straight into the given tag. The static saveAttribute reaches the instance through a
 * SaveVars frame.
 */
package ObnoRix.LDAP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.TObject;

public class TElLDAPPartialAttribute extends TObject
{

	String FType;
	ArrayList FVals;
	/**
	 * Set only by the parsing constructor; the other constructors leave it false.
	 */
	boolean FBinary;
	TSBLDAPModifyOperation FOperation;

	// Frame shared between save and its nested saveAttribute routine
	static final class SaveVars
	{
		TElLDAPPartialAttribute self;
	}

	final int getValuesCount()
	{
		int result = 0;
		result = FVals.getCount();
		return result;
	}

	public final TElLDAPAttributeValue getValue(int Index)
	{
		TElLDAPAttributeValue result = null;
		result = (TElLDAPAttributeValue) FVals.getItem(Index);
		return result;
	}

	public TElLDAPPartialAttribute(String Type_, TSBLDAPModifyOperation Operation)
	{
		FType = Type_;
		FBinary = false;
		FOperation = Operation;
		FVals = new ArrayList();
	}

	public TElLDAPPartialAttribute(TElASN1ConstrainedTag [] Tag)
	{
		TElASN1ConstrainedTag CTag;
		TElASN1SimpleTag STag;
		int i;
		CTag = null;
		STag = null;
		i = 0;
		try
		{
			// Exactly two children are required, the type and a SET (tag 49) of values; any other
			// shape fails with code 82.
			if((Tag[0].getCount() != 2) || !((TElASN1CustomTag) Tag[0]).checkType((byte)(48), true))
				throw new EElLDAPSClientError("Wrong message content", 82);
			STag = (TElASN1SimpleTag) Tag[0].getField(0);
			CTag = (TElASN1ConstrainedTag) Tag[0].getField(1);
			if(!((TElASN1CustomTag) CTag).checkType((byte)(49), true))
				throw new EElLDAPSClientError("Wrong message content", 82);
			FType = SBUtils.stringOfBytes(STag.getContent());
			FVals = new ArrayList();
			// The ";binary" marker counts only when the index returned is greater than 1.
			if((SBStrUtils.stringIndexOf(FType, ";binary")) > 1)
				FBinary = true;
			else
				FBinary = false;
			int last = CTag.getCount() - 1;
			// Each SET element becomes one value, kept in wire order; an empty SET leaves the list
			// empty.
			for(i = 0; i <= last; ++i)
			{
				STag = (TElASN1SimpleTag) CTag.getField(i);
				FVals.add(new TElLDAPAttributeValue(STag.getContent()));
			}
		}
		catch(java.lang.Exception e)
		{
			if(!SBUtils.defaultExceptionHandler(e))
				throw new EElLDAPSClientError(e.getMessage(), 81);
			else
				throw e;
		}
	}

	@Override
	public void Destroy()
	{
		TElLDAPAttributeValue v;
		int i;
		Object[] refs;
		v = null;
		// Each value is freed before the list that holds it, so no value is still in use once the
		// list goes.
		int last = FVals.getCount() - 1;
		for(i = 0; i <= last; ++i)
		{
			v = (TElLDAPAttributeValue) FVals.getItem(i);
			refs = new Object[1];
			refs[0] = v;
			SBUtils.freeAndNil(refs);
			v = (TElLDAPAttributeValue) refs[0];
		}
		refs = new Object[1];
		refs[0] = FVals;
		SBUtils.freeAndNil(refs);
		FVals = (ArrayList) refs[0];
		super.Destroy();
	}

	public final void add(byte [] Value)
	{
		FVals.add(new TElLDAPAttributeValue(Value));
	}

	public final void add(TElLDAPAttributeValue Value)
	{
		FVals.add((Object)Value);
	}

	public final void add(String Value)
	{
		// String values are stored as their UTF-8 bytes.
		FVals.add(new TElLDAPAttributeValue(SBUtils.getBytesUTF8Str(Value)));
	}

	public final void save(TElASN1ConstrainedTag [] Tag)
	{
		SaveVars frame = new SaveVars();
		TElASN1ConstrainedTag CTag;
		TElASN1SimpleTag STag;
		frame.self = this;
		CTag = null;
		STag = null;
		try
		{
			// Ordinal 0 writes only the type and values. Ordinals 1 to 3 wrap them in a
			// modification record after an operation code.
			if(frame.self.FOperation.fpcOrdinal() != 0)
			{
				STag = (TElASN1SimpleTag) Tag[0].getField(Tag[0].addField(false));
				// modification operation code: ordinals 1..3 map to 0..2
				switch(frame.self.FOperation.fpcOrdinal())
				{
					case 1:
						SBASN1Tree.asn1WriteInteger(STag, 0);
						break;

					case 2:
						SBASN1Tree.asn1WriteInteger(STag, 1);
						break;

					case 3:
						SBASN1Tree.asn1WriteInteger(STag, 2);
						break;

				}
				((TElASN1CustomTag) STag).setTagId((byte)(10));
				// The type and values go into a nested SEQUENCE that follows the operation code.
				CTag = (TElASN1ConstrainedTag) Tag[0].getField(Tag[0].addField(true));
				((TElASN1CustomTag) CTag).setTagId((byte)(48));
				TElASN1ConstrainedTag[] tags = new TElASN1ConstrainedTag[1];
				tags[0] = CTag;
				saveAttribute(frame, tags);
				CTag = tags[0];
			}
			else
			{
				TElASN1ConstrainedTag[] tags = new TElASN1ConstrainedTag[1];
				tags[0] = Tag[0];
				saveAttribute(frame, tags);
				Tag[0] = tags[0];
			}
		}
		catch(java.lang.Exception e)
		{
			if(!SBUtils.defaultExceptionHandler(e))
				throw new EElLDAPSClientError(e.getMessage(), 81);
			else
				throw e;
		}
	}

	/**
	 * Appends an OCTET STRING with the type, converted by bytesOfString, and a SET of OCTET
	 * STRINGs, one per value in list order. An empty list yields an empty SET.
	 */
	public static final void saveAttribute(SaveVars frame, TElASN1ConstrainedTag [] Tag)
	{
		TElASN1ConstrainedTag CTag;
		TElASN1SimpleTag STag;
		TElASN1SimpleTag STag1;
		int i;
		CTag = null;
		STag = null;
		STag1 = null;
		i = 0;
		STag = (TElASN1SimpleTag) Tag[0].getField(Tag[0].addField(false));
		((TElASN1CustomTag) STag).setTagId((byte)(4));
		STag.setContent(SBUtils.bytesOfString(frame.self.FType));
		CTag = (TElASN1ConstrainedTag) Tag[0].getField(Tag[0].addField(true));
		((TElASN1CustomTag) CTag).setTagId((byte)(49));
		int last = frame.self.FVals.getCount() - 1;
		for(i = 0; i <= last; ++i)
		{
			STag1 = (TElASN1SimpleTag) CTag.getField(CTag.addField(false));
			((TElASN1CustomTag) STag1).setTagId((byte)(4));
			STag1.setContent(((TElLDAPAttributeValue) frame.self.FVals.getItem(i)).getValue());
		}
	}

	public TSBLDAPModifyOperation getOperation()
	{
		// The moNone default is replaced at once by FOperation.
		TSBLDAPModifyOperation result = TSBLDAPModifyOperation.moNone;
		result = FOperation;
		return result;
	}

	public boolean getBinary()
	{
		boolean result = false;
		result = FBinary;
		return result;
	}

	public String getType_()
	{
		String result = "";
		result = FType;
		return result;
	}

	public final int getCount()
	{
		int result = 0;
		result = getValuesCount();
		return result;
	}

    public TElLDAPPartialAttribute()
    {
    }

}

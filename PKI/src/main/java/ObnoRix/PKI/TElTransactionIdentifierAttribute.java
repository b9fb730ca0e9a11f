/*
 * Carries one integer transaction identifier as a control attribute whose OID comes from
 * SB_CMC_OID_TRANSACTION_ID. saveToBuffer writes the value as a single ASN.1 INTEGER tag.
 * loadFromBuffer parses the bytes as a constructed tag whose only element must be that INTEGER.
 * create builds an instance by name through the nested CreateProcVar.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElTransactionIdentifierAttribute extends TElControlAttribute 
{
	int FTransactionId;

	@Override
	public byte[] getOID()
	{
		byte[] result = new byte[0];
		try
		{
			result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_TRANSACTION_ID);
		}
		finally
		{
		}
		return result;
	}
	
	public final int getTransactionId()
	{
		int result = 0;
		try
		{
			result = FTransactionId;
		}
		finally
		{
		}
		return result;
	}
	
	public final void setTransactionId(int Value)
	{
		FTransactionId = Value;
	}
	
	@Override
	public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size)
	{
		boolean result = false;
		// The temporary tag is freed in finally, so it is released even when encoding or saving
		// throws. The result is whatever STag.saveToBuffer reports.
		TElASN1SimpleTag STag = null;
		STag = TElASN1SimpleTag.createInstance();
		try
		{
			SBASN1Tree.asn1WriteInteger(STag, FTransactionId);
			result = STag.saveToBuffer(Buffer, StartIndex, Size);
		}
		finally
		{
			Object[] FTmp0 = new Object[1];
			FTmp0[0] = STag;
			SBUtils.freeAndNil(FTmp0);
			STag = (TElASN1SimpleTag) FTmp0[0];
		}
		return result;
	}
	
	@Override
	public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
	{
		TElASN1ConstrainedTag CTag = null;
		TElASN1SimpleTag STag = null;
		CTag = TElASN1ConstrainedTag.createInstance();
		try
		{
			// Rejects input that does not parse, and also a container with zero or several
			// elements, for example two INTEGERs.
			if (!CTag.loadFromBuffer(Buffer, StartIndex, Size) || (CTag.getCount() != 1))
			{
				throw new EElCertificateRequestError("Control attribute values is corrupted");
			}
			// The single element must be primitive. A constructed element is rejected before the
			// cast.
			if (!(CTag.getField(0) instanceof TElASN1SimpleTag))
			{
				throw new EElCertificateRequestError("Control attribute values is corrupted");
			}
			STag = (TElASN1SimpleTag) CTag.getField(0);
			// Requires the universal ASN.1 INTEGER tag number 2.
			if (!((TElASN1CustomTag)STag).checkType((byte)(Byte.valueOf("2").intValue()), false))
			{
				throw new EElCertificateRequestError("Control attribute values is corrupted");
			}
			// FTransactionId stays unchanged if any earlier check throws.
			FTransactionId = SBASN1Tree.asn1ReadInteger(STag);
		}
		finally
		{
			// STag is an element of CTag, so only CTag is freed here.
			Object[] FTmp1 = new Object[1];
			FTmp1[0] = CTag;
			SBUtils.freeAndNil(FTmp1);
			CTag = (TElASN1ConstrainedTag) FTmp1[0];
		}
	}
	
	public static TElTransactionIdentifierAttribute create__fpcvirtualclassmethod__(Class c)
	{
		TElTransactionIdentifierAttribute result = null;
		result = new TElTransactionIdentifierAttribute();
		return result;
	}

	// Dispatches by name to create__fpcvirtualclassmethod__ of the given class
	static public TElTransactionIdentifierAttribute create(Class c){
		CreateProcVar pv = new CreateProcVar();
		TElTransactionIdentifierAttribute result = null;
		Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
		// Binds class c and the method name with one Class parameter, copies that binding into pv,
		// and returns what invoke produces.
		new CreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}
	public TElTransactionIdentifierAttribute()
	{
		super();
	}

	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}

		public CreateProcVar()
		{
		}

		public final TElTransactionIdentifierAttribute invoke()
		{
			TElTransactionIdentifierAttribute result = null;
			Object[] args = new Object[0];
			// The cast throws ClassCastException if the reflective call returns another type.
			result = (TElTransactionIdentifierAttribute) invokeObjectFunc(args);
			return result;
		}
	}
	
}

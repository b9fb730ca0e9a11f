/*
 * Encodes and decodes the value of a CMC GetCertificate control attribute as an ASN.1 SEQUENCE of
 * an issuer general name followed by an INTEGER serial number. saveToBuffer builds that two-field
 * tree and writes it into the caller's buffer. loadFromBuffer parses the buffer, checks its
 * structure, and fills the issuer name and serial number back in. Each method works on a temporary
 * tag tree that is freed in a finally block.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElGeneralName;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
* Represents the GetCertificate control attribute.
*/
public class TElGetCertificateAttribute extends TElControlAttribute
{
	TElGeneralName FIssuerName = null;
	/**
	 * Stored as an int and passed as such to asn1WriteInteger and asn1ReadInteger.
	 */
	int FSerialNumber = 0;

  /**
  * Returns the OID of the attribute.
  */
  @Override
  public byte[] getOID()
  {
  	byte[] result = new byte[0];
    result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_GET_CERT);
    return result;
  }

  /**
  * Returns the Issuer's name.
  */
  public final TElGeneralName getIssuerName()
  {
  	TElGeneralName result = null;
    result = FIssuerName;
    return result;
  }

  public final void setIssuerName(TElGeneralName Value)
  {
    FIssuerName = Value;
  }

  /**
  * The requested certificate's serial number.
  */
  public final int getSerialNumber()
  {
  	int result = 0;
    result = FSerialNumber;
    return result;
  }

  public final void setSerialNumber(int Value)
  {
    FSerialNumber = Value;
  }


  @Override
  public void Destroy()
  {
    // The issuer name object is not freed here, only unreferenced.
    FIssuerName = null;
    super.Destroy();
  }

  /**
  * Saves the attribute values to the buffer.
  */
  @Override
  public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size)
  {
    boolean result = false;
    TElASN1ConstrainedTag CTag = null;
    TElASN1SimpleTag STag = null;

    CTag = TElASN1ConstrainedTag.createInstance();
    try
    {
      ((TElASN1CustomTag)CTag/*as TElASN1CustomTag*/).setTagId((byte)48);
      STag = (TElASN1SimpleTag)CTag.getField(CTag.addField(false));
      // FIssuerName is dereferenced without a check, so it must be set before saving. The serial
      // number follows it as the second field.
      FIssuerName.saveToTag(STag);
      STag = (TElASN1SimpleTag)CTag.getField(CTag.addField(false));
      SBASN1Tree.asn1WriteInteger(STag, FSerialNumber);
      // Returns what the outer tag's write reports. The temporary tree is freed in finally even
      // when an exception escapes.
      result = CTag.saveToBuffer(Buffer, StartIndex, Size);
    }
    finally
    {
    	Object[] CTagRef = new Object[] { CTag };
    	SBUtils.freeAndNil(CTagRef);
    	CTag = (TElASN1ConstrainedTag)CTagRef[0];
    }
    return result;
  }

  /**
  * Loads the attribute values from the buffer.
  */
  @Override
  public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
  {
    TElASN1ConstrainedTag CTag = null;
    TElASN1ConstrainedTag SubCT = null;

    CTag = TElASN1ConstrainedTag.createInstance();
    try
    {
      if (!CTag.loadFromBuffer(Buffer, StartIndex, Size))
      {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      }

      // The buffer must decode to exactly one constructed element, and any other shape raises
      // EElCertificateRequestError.
      if ((CTag.getCount() != 1) || (!CTag.getField(0).getIsConstrained()))
      {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      }

      SubCT = (TElASN1ConstrainedTag)CTag.getField(0)/*as TElASN1ConstrainedTag*/;
      // That element must be a constructed SEQUENCE (tag 48) with exactly two children, the second
      // an INTEGER (tag 2). The first child is checked by TElGeneralName.loadFromTag below.
      if ((!((TElASN1CustomTag)SubCT/*as TElASN1CustomTag*/).checkType((byte)48, true)) || 
        (SubCT.getCount() != 2) || (!SubCT.getField(1).checkType((byte)2, false)))
      {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      }

      // A new general name object replaces the field on each load. A decode failure raises the
      // same error as a structural one.
      FIssuerName = new TElGeneralName();
      if (!FIssuerName.loadFromTag(SubCT.getField(0)))
      {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      }

      FSerialNumber = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag)SubCT.getField(1)/*as TElASN1SimpleTag*/);
    }
    finally
    {
    	Object[] CTagRef = new Object[] { CTag };
    	SBUtils.freeAndNil(CTagRef);
    	CTag = (TElASN1ConstrainedTag)CTagRef[0];
    }
  }


  public static TElGetCertificateAttribute create__fpcvirtualclassmethod__(Class c) 
  {
    TElGetCertificateAttribute result = null;
    result = new TElGetCertificateAttribute();
    return result;
  }

  public static TElGetCertificateAttribute create(Class c) 
  {
    CreateProcVar pv = new CreateProcVar();
    TElGetCertificateAttribute result = null;
    Class[] cs = new Class[1];
    cs[0] = Class.class;
    // Binds a procedure variable to create__fpcvirtualclassmethod__ on class c, deep-copies it
    // into pv, and invokes it to get the instance.
    new CreateProcVar(c,"create__fpcvirtualclassmethod__",cs).fpcDeepCopy(pv);
    result = pv.invoke();
    return result;
  }

  private static final class CreateProcVar extends FpcBaseProcVarType
  {
    public CreateProcVar(Object inst, String methodName, Class[] argTypes)
    {
      super(inst,methodName,argTypes);
    }

    public CreateProcVar(TMethod meth)
    {
      super(meth);
    }

    public CreateProcVar()
    {
    }

    public final TElGetCertificateAttribute invoke() 
    {
      TElGetCertificateAttribute result = null;
      Object[] args = new Object[0];
      result = (TElGetCertificateAttribute)invokeObjectFunc(args);
      return result;
    }

  }

}

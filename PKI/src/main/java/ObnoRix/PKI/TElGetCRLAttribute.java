/*
 * Encodes and decodes the value of a CMC GetCRL control attribute as an ASN.1 SEQUENCE: an issuer
 * name, then an optional CRL general name, an optional GeneralizedTime and optional revocation
 * reason flags. saveToBuffer builds the tag tree from the fields. It leaves out the time when it
 * equals the OLE-date-zero default and the reasons when they are zero. loadFromBuffer walks the
 * parsed children in order and fills the same fields back in, and Destroy frees both name objects.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElGeneralName;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TSBInteger;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
* Represents the GetCRL control attribute.
*/
public class TElGetCRLAttribute extends TElControlAttribute
{
	TElRelativeDistinguishedName FIssuerName = null;
	TElGeneralName FCRLName = null;
	/**
	 * OLE date 0 is the "no time" marker: saveToBuffer writes a time field only when FTime differs
	 * from it.
	 */
	Date FTime = SBUtils.dateTimeFromOADate(0);
	/**
	 * Zero means no reasons, and a zero value is left out of the encoding.
	 */
	int FReasonFlags = 0;

  /**
  * Returns the OID of the attribute.
  */
  @Override
  public byte[] getOID()
  {
  	byte[] result = new byte[0];
    result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_GET_CRL);
    return result;
  }

  /**
  * Returns the Issuer's DN.
  */
  public final TElRelativeDistinguishedName getIssuerName()
  {
  	TElRelativeDistinguishedName result = null;
    result = FIssuerName;
    return result;
  }

  public final void setIssuerName(TElRelativeDistinguishedName Value)
  {
    // The object is stored without copying, and Destroy frees it together with this attribute.
    FIssuerName = Value;
  }

  /**
  * The requested CRL name.
  */
  public final TElGeneralName getCRLName()
  {
  	TElGeneralName result = null;
    result = FCRLName;
    return result;
  }

  public final void setCRLName(TElGeneralName Value)
  {
    FCRLName = Value;
  }

  /**
  * The time for which a CRL is requested.
  */
  public final Date getTime()
  {
  	Date result = null;
    result = FTime;
    return result;
  }

  public final void setTime(Date Value)
  {
    FTime = Value;
  }

  /**
  * The combination of the revocation reason flags.
  */
  public final int getReasons()
  {
  	int result = 0;
    result = FReasonFlags;
    return result;
  }

  public final void setReasons(int Value)
  {
    FReasonFlags = Value;
  }


  @Override
  public void Destroy()
  {
  	if (FIssuerName != null)
  	{
  		Object[] IssuerNameRef = new Object[] { FIssuerName };
  		SBUtils.freeAndNil(IssuerNameRef);
  		FIssuerName = (TElRelativeDistinguishedName)IssuerNameRef[0];
  	}
  	if (FCRLName != null)
  	{
  		Object[] CRLNameRef = new Object[] { FCRLName };
  		SBUtils.freeAndNil(CRLNameRef);
  		FCRLName = (TElGeneralName)CRLNameRef[0];
  	}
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
    TElASN1ConstrainedTag CT = null;
    TElASN1SimpleTag STag = null;


    CTag = TElASN1ConstrainedTag.createInstance();
    try
    {
      ((TElASN1CustomTag)CTag/*as TElASN1CustomTag*/).setTagId((byte)48);
      CT = (TElASN1ConstrainedTag)CTag.getField(CTag.addField(true));
      // FIssuerName is dereferenced without a check, so it must be set before saving. Its RDN goes
      // into a constructed child of the outer SEQUENCE (tag 48).
      FIssuerName.saveToTag(CT);

      if (FCRLName != null)
      {
        STag = (TElASN1SimpleTag)CTag.getField(CTag.addField(false));
        FCRLName.saveToTag(STag);
      }

      if (!FTime.equals(SBUtils.dateTimeFromOADate(0)))
      {
        STag = (TElASN1SimpleTag)CTag.getField(CTag.addField(false));
        ((TElASN1CustomTag)STag/*as TElASN1CustomTag*/).setWriteHeader(false);
        // Header writing is turned off for this field, so its bytes come from the encoding
        // returned by writeGeneralizedTime.
        STag.setContent(SBASN1.writeGeneralizedTime(FTime));
      }

      if (FReasonFlags != 0)
      {
        STag = (TElASN1SimpleTag)CTag.getField(CTag.addField(false));
        ((TElASN1CustomTag)STag/*as TElASN1CustomTag*/).setWriteHeader(false);
        STag.setContent(SBCMC.writeReasonFlags(FReasonFlags));
      }

      // The outer tag is written into Buffer at StartIndex, and the result reports whether that
      // succeeded. CTag is freed in finally whatever the outcome.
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
    TElASN1ConstrainedTag CT = null;
    TElASN1CustomTag TTag = null;
    int N = 0;
    boolean Skip1 = false;

    CTag = TElASN1ConstrainedTag.createInstance();
    try
    {
      if (!CTag.loadFromBuffer(Buffer, StartIndex, Size))
      {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      }

      // The buffer must hold exactly one top-level constructed element, the SEQUENCE whose
      // children are read below.
      if ((CTag.getCount() != 1) || (!CTag.getField(0).getIsConstrained()))
      {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      }

      SubCT = (TElASN1ConstrainedTag)CTag.getField(0);
      // One to four children are accepted: the mandatory issuer name plus at most three optional
      // fields.
      if ((SubCT.getCount() < 1) || (SubCT.getCount() > 4))
      {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      }

      if (SubCT.getField(0).getIsConstrained()) 
        CT = (TElASN1ConstrainedTag)SubCT.getField(0);
      else
      {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      }

      FIssuerName = new TElRelativeDistinguishedName();
      if (!FIssuerName.loadFromTag(CT, false))
      {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      }

      // N indexes the optional fields. Skip1 records that field 1 did not load as a general name,
      // so the same field is tried again without the name attempt.
      N = 1;
      Skip1 = false;
      while (SubCT.getCount() > N)
      {
        TTag = SubCT.getField(N);
        if ((N == 1) && (!Skip1))
        {
          FCRLName = new TElGeneralName();
          if (!FCRLName.loadFromTag(TTag))
          {
            // not a CRL name: parse the same field again as time or reasons
          	Object[] CRLNameRef = new Object[] { FCRLName };
          	SBUtils.freeAndNil(CRLNameRef);
          	FCRLName = (TElGeneralName)CRLNameRef[0];
            Skip1 = true;
            // continue skips N++, so field 1 is examined again by the time and reason branches.
            // For example, a BIT STRING at field 1 that fails as a name is read as reason flags on
            // the second pass.
            continue;
          }
        }
        else
        if (((N == 1) || (N == 2)) && (TTag.checkType((byte)0x18, false)))
        {
          FTime = SBUtils.generalizedTimeToDateTime(SBUtils.stringOfBytes(((TElASN1SimpleTag)TTag/*as TElASN1SimpleTag*/).getContent()));
        }
        else
        {
          // Any other field must be a BIT STRING (tag 3), decoded by SBCMC.readReasonFlags. A
          // later BIT STRING overwrites flags read from an earlier one.
          if (!TTag.checkType((byte)3, false))
          {
            throw new EElCertificateRequestError("Control attribute values is corrupted");
          }

          FReasonFlags = SBCMC.readReasonFlags(((TElASN1SimpleTag)TTag/*as TElASN1SimpleTag*/).getContent());
        }

        N++;
      }
    }
    finally
    {
    	Object[] CTagRef = new Object[] { CTag };
    	SBUtils.freeAndNil(CTagRef);
    	CTag = (TElASN1ConstrainedTag)CTagRef[0];
    }
  }


  public static TElGetCRLAttribute create__fpcvirtualclassmethod__(Class c) 
  {
    TElGetCRLAttribute result = null;
    result = new TElGetCRLAttribute();
    return result;
  }

  public static TElGetCRLAttribute create(Class c) 
  {
    CreateProcVar pv = new CreateProcVar();
    TElGetCRLAttribute result = null;
    Class[] cs = new Class[1];
    cs[0] = Class.class;
    // Binds a procedure variable to create__fpcvirtualclassmethod__ on class c, deep-copies it
    // into pv, and invokes it to obtain the instance.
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

    public final TElGetCRLAttribute invoke() 
    {
      TElGetCRLAttribute result = null;
      Object[] args = new Object[0];
      result = (TElGetCRLAttribute)invokeObjectFunc(args);
      return result;
    }

  }

}

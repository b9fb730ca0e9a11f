/*
 * Pairs a body part ID with a certificate request and converts the pair to and from ASN.1.
 * loadFromTag expects an INTEGER followed by a constructed SEQUENCE; it re-encodes that SEQUENCE
 * and hands the bytes to the request's own parser. saveToTag does the reverse, serializing the
 * request and placing its encoding under a new child tag. The request object is created with the
 * instance and freed in Destroy.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;

public class TElTaggedCertificationRequest extends TSBBaseObject
{

  int FBodyPartId = 0;

  TElCertificateRequest FCertificationRequest = new TElCertificateRequest();

    public final int getBodyPartId()
  {
      int result = 0;
      result = FBodyPartId;
      return result;
  }

  public final void setBodyPartId(int Value)
  {
      FBodyPartId = Value;
  }

  public final TElCertificateRequest getCertificationRequest()
  {
      TElCertificateRequest result = null;
      result = FCertificationRequest;
      return result;
  }

  public final void setCertificationRequest(TElCertificateRequest Value)
  {
      // Replaces the reference without freeing the previous request. Whichever request is held
      // when Destroy runs is the one that gets freed.
      FCertificationRequest = Value;
  }

  protected final void loadFromTag(TElASN1ConstrainedTag Tag)
  {
      byte[] Buf = new byte[0];
      TElASN1ConstrainedTag Ct = null;
      int Sz = 0;
      // Only the field count and the two field types are checked; the outer tag id is not.
      if (!Tag.getIsConstrained() || (Tag.getCount() != 2) || !Tag.getField(0).checkType((byte)2, false) || !Tag.getField(1).checkType((byte)48, true))
      {
          throw new EElCertificateRequestError("Invalid full PKI request data");
      }
      try
      {
          // The body part ID is read inside the try, so the buffer is released on every path,
          // including a malformed INTEGER.
          FBodyPartId = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag)Tag.getField(0));
          Ct = (TElASN1ConstrainedTag)(Tag.getField(1));
          byte[][] BufRef = new byte[][] { Buf };
          SBUtils.setLength(BufRef, 0);
          Buf = BufRef[0];
          Sz = 0;
          // First pass obtains the required size, second pass fills the buffer
          BufRef = new byte[][] { Buf };
          int[] SzRef = new int[] { Sz };
          Ct.saveToBuffer(BufRef, 0, SzRef);
          Buf = BufRef[0];
          Sz = SzRef[0];
          BufRef = new byte[][] { Buf };
          SBUtils.setLength(BufRef, Sz);
          Buf = BufRef[0];
          BufRef = new byte[][] { Buf };
          SzRef = new int[] { Sz };
          Ct.saveToBuffer(BufRef, 0, SzRef);
          Buf = BufRef[0];
          Sz = SzRef[0];
          BufRef = new byte[][] { Buf };
          SBUtils.setLength(BufRef, Sz);
          Buf = BufRef[0];
          FCertificationRequest.loadFromBuffer(Buf);
      }
      finally
      {
          byte[][] BufRef = new byte[][] { Buf };
          SBUtils.releaseArray(BufRef);
          Buf = BufRef[0];
      }
  }

  protected final void saveToTag(TElASN1ConstrainedTag Tag)
  {
      TSBInteger Sz = new TSBInteger();
      byte[] Buf = new byte[0];
      TElASN1ConstrainedTag Ct = null;
      TElASN1SimpleTag St = null;
      ((TElASN1CustomTag)Tag).setTagId((byte)-96);
      St = (TElASN1SimpleTag)(Tag.getField(Tag.addField(false)));
      SBASN1Tree.asn1WriteInteger(St, FBodyPartId);
      byte[][] BufRef = new byte[][] { Buf };
      SBUtils.setLength(BufRef, 0);
      Buf = BufRef[0];
      // First pass obtains the required size, second pass fills the buffer
      TSBInteger.assign(0).fpcDeepCopy(Sz);
      FCertificationRequest.saveToBuffer(Buf, Sz);
      BufRef = new byte[][] { Buf };
      // Sz carries the size back from the first call, and the buffer is grown to that size before
      // the second call fills it.
      SBUtils.setLength(BufRef, TSBInteger.assign(Sz));
      Buf = BufRef[0];

      FCertificationRequest.saveToBuffer(Buf, Sz);

      BufRef = new byte[][] { Buf };
      // Trims the buffer to the length the second call reported.
      SBUtils.setLength(BufRef, TSBInteger.assign(Sz));
      Buf = BufRef[0];
      try
      {
          Ct = (TElASN1ConstrainedTag)(Tag.getField(Tag.addField(true)));
          ((TElASN1CustomTag)Ct).setWriteHeader(false);
          if (!Ct.loadFromBuffer(Buf, 0, Buf != null ? Buf.length : 0))
          {
              throw new EElCertificateRequestError("Wrong parameters set");
          }
      }
      finally
      {
          BufRef = new byte[][] { Buf };
          SBUtils.releaseArray(BufRef);
          Buf = BufRef[0];
      }
  }

  public void Destroy()
  {
      // Frees the request held at this point, including one supplied through
      // setCertificationRequest.
      Object[] os = new Object[] { FCertificationRequest };
      SBUtils.freeAndNil(os);
      FCertificationRequest = (TElCertificateRequest)(os[0]);
      super.Destroy();
  }

}

/*
 * Converts one tagged attribute between an ASN.1 structure and an object holding a body part ID,
 * an attribute type kept as raw OID content bytes, and a list of attribute values. loadFromTag
 * checks for a three-field structure of INTEGER, OBJECT IDENTIFIER and SET, and stores each SET
 * member as its own encoded bytes. saveToTag builds the same SEQUENCE back from those fields. The
 * object owns the TElAttributeValue entries in the list and frees them in Destroy.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TSBBaseObject;

public class TElTaggedAttribute extends TSBBaseObject
{
  int FBodyPartId = 0;
  byte[] FAttrType = SBUtils.emptyArray();
  ArrayList FAttrValues = new ArrayList();

  protected final void loadFromTag(TElASN1ConstrainedTag Tag)
  {
    byte[] Buf = new byte[0];
    TElASN1ConstrainedTag Ct = null;
    TElAttributeValue V = null;
    int Sz = 0;
    // Any other shape, such as a missing field or a first field that is not an INTEGER, raises
    // EElCertificateRequestError before any field is changed.
    if (!Tag.getIsConstrained() || (Tag.getCount() != 3) || 
        !Tag.getField(0).checkType((byte)2, false) || 
        !Tag.getField(1).checkType((byte)6, false) || 
        !Tag.getField(2).checkType((byte)49, true))
      {
        throw new EElCertificateRequestError("Invalid full PKI request data");
      };
    FBodyPartId = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag)Tag.getField(0));
    FAttrType = ((TElASN1SimpleTag)Tag.getField(1)).getContent();
    Ct = (TElASN1ConstrainedTag)(Tag.getField(2));
    {
      int stop = Ct.getCount() - 1;
      // Values are appended, so loading into an object that already holds values keeps the earlier
      // ones.
      for (int i = 0; i <= stop; i++)
      {
        byte[][] BufRef = new byte[][] { Buf };
        SBUtils.setLength(BufRef, 0);
        Buf = BufRef[0];
        try
        {
          {
            Sz = 0;
            // First pass obtains the required size, second pass fills the buffer
            BufRef = new byte[][] { Buf };
            int[] SzRef = new int[] { Sz };
            Ct.getField(i).saveToBuffer(BufRef, 0, SzRef);
            Buf = BufRef[0];
            Sz = SzRef[0];
            BufRef = new byte[][] { Buf };
            SBUtils.setLength(BufRef, Sz);
            Buf = BufRef[0];
            BufRef = new byte[][] { Buf };
            SzRef = new int[] { Sz };
            Ct.getField(i).saveToBuffer(BufRef, 0, SzRef);
            Buf = BufRef[0];
            Sz = SzRef[0];
            BufRef = new byte[][] { Buf };
            // Trims the buffer to the size the second pass reported.
            SBUtils.setLength(BufRef, Sz);
            Buf = BufRef[0];
            V = new TElAttributeValue();
            V.setValue(Buf);
            FAttrValues.add(V);
          }
        }
        finally
        {
          // Runs on every iteration, so each element's buffer is released even when encoding
          // fails.
          BufRef = new byte[][] { Buf };
          SBUtils.releaseArray(BufRef);
          Buf = BufRef[0];
        }
      }
    }
  }

  protected final void saveToTag(TElASN1ConstrainedTag Tag)
  {
    TElASN1ConstrainedTag Ct = null;
    TElASN1ConstrainedTag ValueTag = null;
    TElASN1SimpleTag St = null;
    TElAttributeValue V = null;
    ((TElASN1CustomTag)Tag).setTagId((byte)48);
    // Fields are added in the order loadFromTag expects: body part ID, then type, then the value
    // set.
    St = (TElASN1SimpleTag)(Tag.getField(Tag.addField(false)));
    SBASN1Tree.asn1WriteInteger(St, FBodyPartId);
    St = (TElASN1SimpleTag)(Tag.getField(Tag.addField(false)));
    ((TElASN1CustomTag)St).setTagId((byte)6);
    St.setContent(FAttrType);
    Ct = (TElASN1ConstrainedTag)(Tag.getField(Tag.addField(true)));
    ((TElASN1CustomTag)Ct).setTagId((byte)49);
    {
      int stop = FAttrValues.getCount() - 1;
      for (int i = 0; i <= stop; i++)
      {
        V = (TElAttributeValue)(FAttrValues.getItem(i));
        ValueTag = (TElASN1ConstrainedTag)(Ct.getField(Ct.addField(true)));
        ((TElASN1CustomTag)ValueTag).setWriteHeader(false);
        byte[] Value = V.getValue();
        if (!ValueTag.loadFromBuffer(Value, 0, Value != null ? Value.length : 0))
        {
          throw new EElCertificateRequestError("Wrong parameters set");
        }
      }
    }
  }

  public final void setAttrType(byte[] V)
  {
    FAttrType = SBUtils.cloneArray(V);
  }

    @Override
  public void Destroy()
  {
    // Frees every value in the list before freeing the list itself, because the list owns its
    // entries.
    TElAttributeValue V = null;
    {
      int stop = FAttrValues.getCount() - 1;
      for (int i = 0; i <= stop; i++)
      {
        V = (TElAttributeValue)(FAttrValues.getItem(i));
        Object[] os = new Object[] { V };
        SBUtils.freeAndNil(os);
        V = (TElAttributeValue)(os[0]);
      }
    }
    Object[] os = new Object[] { FAttrValues };
    SBUtils.freeAndNil(os);
    FAttrValues = (ArrayList)(os[0]);
    super.Destroy();
  }

    public int getBodyPartId() {
        int result = 0;
        result = FBodyPartId;
        return result;
    }

    public void setBodyPartId(int value) {
        FBodyPartId = value;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made by the caller reach this
     * object.
     */
    public byte[] getAttrType() {
        byte[] result = new byte[0];
        result = FAttrType;
        return result;
    }

    public ArrayList getAttrValues() {
        ArrayList result = null;
        result = FAttrValues;
        return result;
    }

}

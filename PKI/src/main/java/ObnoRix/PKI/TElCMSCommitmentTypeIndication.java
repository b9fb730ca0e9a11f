/*
 * Represents a CMS commitment-type-indication property as six boolean flags for well-known
 * commitment OIDs, plus a list of other OID byte strings. setValues parses a list of encoded
 * values: it clears the state first, then sorts each extracted OID into a flag or the custom list.
 * getValues does the reverse, encoding each set flag and then each custom OID through
 * formatCommitmentType. The single-value getValue and setValue throw, so the property is usable
 * only through the list-based pair, and every mutator sets the inherited FRecalculateValue flag.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElByteArrayList;

public class TElCMSCommitmentTypeIndication extends TElCMSProperty
{
  /**
   * Each flag stands for one well-known commitment OID; when true, getValues emits an encoded
   * value for it.
   */
  protected boolean FProofOfOrigin;
  protected boolean FProofOfReceipt;
  protected boolean FProofOfDelivery;
  protected boolean FProofOfSender;
  protected boolean FProofOfApproval;
  protected boolean FProofOfCreation;
  /**
   * Holds raw OID content bytes, without tag or length, for commitment types that match none of
   * the six flags; the list is owned by this object and freed in Destroy.
   */
  protected TElByteArrayList FCustomIdentifiers = new TElByteArrayList();

  @Override
  protected byte[] getObjectID()
  {
    byte[] result = new byte[0];
    // Identifies the attribute itself by the commitment-type OID, which is separate from the
    // per-value commitment OIDs used below.
    result = TByteArrayConst.assign(SBConstants.SB_OID_COMMITMENT_TYPE);
    return result;
  }
  
  @Override
  protected byte[] getValue()
  {
    byte[] result = new byte[0];
    // Always throws, because the property holds a list of values rather than one; callers read
    // through getValues instead.
    throw new EElCMSError("This method is not implemented. Use GetValues instead.");
  }
  
  @Override
  protected void setValue(byte[] Value)
  {
    // Always throws; decoded input has to arrive through setValues.
    throw new EElCMSError("This method is not implemented. Use SetValues instead.");
  }
  
  /**
   * Appends to Values without clearing it, in a fixed order: origin, receipt, delivery, sender,
   * approval, creation, then custom identifiers in list order. Values read by setValues in another
   * order therefore come back reordered, e.g. [creation, origin] becomes [origin, creation].
   */
  protected final void getValues(TElByteArrayList Values)
  {
    int i = 0;
    if (FProofOfOrigin)
    {
      Values.add(formatCommitmentType(TByteArrayConst.assign(SBCMS.SB_OID_CTI_PROOF_OF_ORIGIN)));
    }
    if (FProofOfReceipt)
    {
      Values.add(formatCommitmentType(TByteArrayConst.assign(SBCMS.SB_OID_CTI_PROOF_OF_RECEIPT)));
    }
    if (FProofOfDelivery)
    {
      Values.add(formatCommitmentType(TByteArrayConst.assign(SBCMS.SB_OID_CTI_PROOF_OF_DELIVERY)));
    }
    if (FProofOfSender)
    {
      Values.add(formatCommitmentType(TByteArrayConst.assign(SBCMS.SB_OID_CTI_PROOF_OF_SENDER)));
    }
    if (FProofOfApproval)
    {
      Values.add(formatCommitmentType(TByteArrayConst.assign(SBCMS.SB_OID_CTI_PROOF_OF_APPROVAL)));
    }
    if (FProofOfCreation)
    {
      Values.add(formatCommitmentType(TByteArrayConst.assign(SBCMS.SB_OID_CTI_PROOF_OF_CREATION)));
    }
    for (i = 0; i <= FCustomIdentifiers.getCount()-1; i++)
    {
      Values.add(formatCommitmentType(FCustomIdentifiers.getItem(i)));
    }
  }

  /**
   * Wraps an OID in a DER SEQUENCE holding one OBJECT IDENTIFIER, that is tag 48 (0x30) around tag
   * 6 with OID as its content, and returns the encoded bytes; the tag tree is freed in the finally
   * block even if encoding throws.
   */
  public static final byte[] formatCommitmentType(byte[] OID)
  {
    byte[] result = new byte[0];
    TElASN1ConstrainedTag Tag = null;
    TElASN1SimpleTag STag = null;
    int Size = 0;
    Tag = TElASN1ConstrainedTag.createInstance();
    try
    {
      Tag.setTagId((byte)48);
      // addField(false) adds a primitive child, which is why it can be cast to a simple tag to
      // carry the OID.
      STag = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
      STag.setTagId((byte)6);
      STag.setContent(OID);
      Size = 0;
      // first pass obtains the required size, second pass writes the data
      {
        byte[][] resultRef = new byte[1][];
        resultRef[0] = result;
        int[] sizeRef = new int[1];
        sizeRef[0] = Size;
        // With an empty buffer this call only reports the needed length in Size, and the buffer is
        // then grown to that length.
        Tag.saveToBuffer(resultRef, sizeRef);
        result = resultRef[0];
        Size = sizeRef[0];
      }
      {
        byte[][] resultRef = new byte[1][];
        resultRef[0] = result;
        SBUtils.setLength(resultRef, Size);
        result = resultRef[0];
      }
      {
        byte[][] resultRef = new byte[1][];
        resultRef[0] = result;
        int[] sizeRef = new int[1];
        sizeRef[0] = Size;
        Tag.saveToBuffer(resultRef, sizeRef);
        result = resultRef[0];
        Size = sizeRef[0];
      }
      {
        byte[][] resultRef = new byte[1][];
        resultRef[0] = result;
        // Trims the result to the byte count the second save reported as written.
        SBUtils.setLength(resultRef, Size);
        result = resultRef[0];
      }
    }
    finally
    {
      {
        Object[] tagRef = new Object[1];
        tagRef[0] = Tag;
        SBUtils.freeAndNil(tagRef);
        Tag = (TElASN1ConstrainedTag) tagRef[0];
      }
    }
    return result;
  }
  
  /**
   * Replaces the whole state: clear() runs first, so flags and custom identifiers reflect only the
   * entries in Values.
   */
  protected final void setValues(TElByteArrayList Values)
  {
    byte[] B = new byte[0];
    int i = 0;
    clear();
    for (i = 0; i <= Values.getCount()-1; i++)
    {
      B = unformatCommitmentType(Values.getItem(i));
      // Entries that fail to parse yield an empty array and are skipped without error.
      if ((B!= null ? B.length : 0) != 0)
      {
        // Known OIDs only set their flag, so repeats collapse into one; any other OID is copied
        // into the custom list, where a repeat is added again.
        if (SBUtils.compareContent(B, TByteArrayConst.assign(SBCMS.SB_OID_CTI_PROOF_OF_ORIGIN)))
        {
          FProofOfOrigin = true;
        }
        else
        {
          if (SBUtils.compareContent(B, TByteArrayConst.assign(SBCMS.SB_OID_CTI_PROOF_OF_RECEIPT)))
          {
            FProofOfReceipt = true;
          }
          else
          {
            if (SBUtils.compareContent(B, TByteArrayConst.assign(SBCMS.SB_OID_CTI_PROOF_OF_DELIVERY)))
            {
              FProofOfDelivery = true;
            }
            else
            {
              if (SBUtils.compareContent(B, TByteArrayConst.assign(SBCMS.SB_OID_CTI_PROOF_OF_SENDER)))
              {
                FProofOfSender = true;
              }
              else
              {
                if (SBUtils.compareContent(B, TByteArrayConst.assign(SBCMS.SB_OID_CTI_PROOF_OF_APPROVAL)))
                {
                  FProofOfApproval = true;
                }
                else
                {
                  if (SBUtils.compareContent(B, TByteArrayConst.assign(SBCMS.SB_OID_CTI_PROOF_OF_CREATION)))
                  {
                    FProofOfCreation = true;
                  }
                  else
                  {
                    // A copy is stored because B is released right after this branch.
                    FCustomIdentifiers.add(SBUtils.cloneArray(B));
                  }
                }
              }
            }
          }
        }
        {
          byte[][] bRef = new byte[1][];
          bRef[0] = B;
          SBUtils.releaseArray(bRef);
          B = bRef[0];
        }
      }
    }
  }

  /**
   * Returns the OID content of the first field, or an empty array unless the buffer parses as
   * exactly one top-level constructed SEQUENCE whose first field is a primitive OBJECT IDENTIFIER.
   * Any later fields in the sequence, such as qualifiers, are ignored.
   */
  public static final byte[] unformatCommitmentType(byte[] Value)
  {
    byte[] result = new byte[0];
    TElASN1ConstrainedTag Tag = null;
    TElASN1ConstrainedTag Seq = null;
    result = SBUtils.emptyArray();
    Tag = TElASN1ConstrainedTag.createInstance();
    try
    {
      if ((Tag.loadFromBuffer(Value) && (Tag.getCount() == 1)) && Tag.getField(0).checkType((byte)48, true))
      {
        Seq = (TElASN1ConstrainedTag) Tag.getField(0);
        if (Seq.getCount() > 0)
        {
          if (Seq.getField(0).checkType((byte)6, false))
          {
            result = ((TElASN1SimpleTag) Seq.getField(0)).getContent();
          }
        }
      }
    }
    finally
    {
      {
        Object[] tagRef = new Object[1];
        tagRef[0] = Tag;
        SBUtils.freeAndNil(tagRef);
        Tag = (TElASN1ConstrainedTag) tagRef[0];
      }
    }
    return result;
  }
  
  /**
   * Each setter stores its flag and sets FRecalculateValue to record that the property changed.
   */
  public final void setProofOfOrigin(boolean Value)
  {
    FProofOfOrigin = Value;
    FRecalculateValue = true;
  }

  public final void setProofOfReceipt(boolean Value)
  {
    FProofOfReceipt = Value;
    FRecalculateValue = true;
  }

  public final void setProofOfDelivery(boolean Value)
  {
    FProofOfDelivery = Value;
    FRecalculateValue = true;
  }

  public final void setProofOfSender(boolean Value)
  {
    FProofOfSender = Value;
    FRecalculateValue = true;
  }

  public final void setProofOfApproval(boolean Value)
  {
    FProofOfApproval = Value;
    FRecalculateValue = true;
  }

  public final void setProofOfCreation(boolean Value)
  {
    FProofOfCreation = Value;
    FRecalculateValue = true;
  }

  @Override
  public void Destroy()
  {
    {
      // Frees the custom identifier list before the inherited teardown runs.
      Object[] customIdentifiersRef = new Object[1];
      customIdentifiersRef[0] = FCustomIdentifiers;
      SBUtils.freeAndNil(customIdentifiersRef);
      FCustomIdentifiers = (TElByteArrayList) customIdentifiersRef[0];
    }
    super.Destroy();
  }
  
  /**
   * Resets all six flags and empties the custom list, marking the property as changed.
   */
  public final void clear()
  {
    FCustomIdentifiers.clear();
    FProofOfOrigin = false;
    FProofOfReceipt = false;
    FProofOfDelivery = false;
    FProofOfSender = false;
    FProofOfApproval = false;
    FProofOfCreation = false;
    FRecalculateValue = true;
  }
  
  public boolean getProofOfOrigin()
  {
    boolean result = false;
    result = FProofOfOrigin;
    return result;
  }

  public boolean getProofOfReceipt()
  {
    boolean result = false;
    result = FProofOfReceipt;
    return result;
  }

  public boolean getProofOfDelivery()
  {
    boolean result = false;
    result = FProofOfDelivery;
    return result;
  }

  public boolean getProofOfSender()
  {
    boolean result = false;
    result = FProofOfSender;
    return result;
  }

  public boolean getProofOfApproval()
  {
    boolean result = false;
    result = FProofOfApproval;
    return result;
  }

  public boolean getProofOfCreation()
  {
    boolean result = false;
    result = FProofOfCreation;
    return result;
  }

  /**
   * Returns the live list, not a copy; adding to it directly does not set FRecalculateValue.
   */
  public TElByteArrayList getCustomIdentifiers()
  {
    TElByteArrayList result = null;
    result = FCustomIdentifiers;
    return result;
  }

}

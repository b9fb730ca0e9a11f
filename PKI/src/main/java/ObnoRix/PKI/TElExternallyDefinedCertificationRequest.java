package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.TObject;

/**
* Represents an externally defined certification request: a body part id, a message type OID and a message value.
*/
public class TElExternallyDefinedCertificationRequest extends TObject
{
	/**
	 * The order here (body part id, message type, message value) is the field order loadFromTag
	 * reads and saveToTag writes.
	 */
	int FBodyPartId = 0;
	byte[] FMessageType = SBUtils.emptyArray();
	byte[] FMessageValue = SBUtils.emptyArray();

  /**
  * The Id of the part.
  */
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

  /**
  * The type of the external message.
  */
  public final byte[] getMessageType()
  {
  	byte[] result = new byte[0];
    result = FMessageType;
    return result;
  }

  public final void setMessageType(byte[] Value)
  {
    FMessageType = SBUtils.cloneArray((Value));
  }

  /**
  * The value of the external message.
  */
  public final byte[] getMessageValue()
  {
  	byte[] result = new byte[0];
    result = FMessageValue;
    return result;
  }

  public final void setMessageValue(byte[] Value)
  {
    FMessageValue = SBUtils.cloneArray((Value));
  }

  /**
  * Loads the certification request from the ASN.1 Tag.
  * Throws <b>EElCertificateRequestError</b> in case of an error.
  */
  protected final void loadFromTag(TElASN1ConstrainedTag Tag)
  {
    TElASN1CustomTag Ct = null;
    int Sz = 0;

    // expects INTEGER (body part id), OBJECT IDENTIFIER (message type) and the message value
    if (!Tag.getIsConstrained() || (Tag.getCount() != 3) || (!Tag.getField(0).checkType((byte)2, false)) || 
      (!Tag.getField(1).checkType((byte)6, false)))
    {
      // Reached when the tag is not constructed, has other than three fields, or field 0 is not an
      // INTEGER or field 1 not an OBJECT IDENTIFIER; field 2 may be of any type.
      throw new EElCertificateRequestError("Invalid full PKI request data");
    }

    FBodyPartId = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag)Tag.getField(0)/*as TElASN1SimpleTag*/);

    // Stores the raw content bytes of the OID, not a dotted text form.
    FMessageType = ((TElASN1SimpleTag)Tag.getField(1)/*as TElASN1SimpleTag*/).getContent();

    Ct = Tag.getField(2);

    // The first saveToBuffer call gets an empty buffer and size 0; only the size it reports back
    // in SzRef is used.
    byte[][] MessageValueRef = new byte[][] { FMessageValue };
    SBUtils.setLength(MessageValueRef, 0);
    FMessageValue = MessageValueRef[0];
    Sz = 0;
    int[] SzRef = new int[] { Sz };
    MessageValueRef[0] = FMessageValue;
    Ct.saveToBuffer(MessageValueRef, 0, SzRef);
    FMessageValue = MessageValueRef[0];
    Sz = SzRef[0];

    MessageValueRef[0] = FMessageValue;
    // Allocates the reported size, then encodes field 2 again into it, header included.
    SBUtils.setLength(MessageValueRef, Sz);
    FMessageValue = MessageValueRef[0];
    SzRef[0] = Sz;
    MessageValueRef[0] = FMessageValue;
    Ct.saveToBuffer(MessageValueRef, 0, SzRef);
    FMessageValue = MessageValueRef[0];
    Sz = SzRef[0];

    MessageValueRef[0] = FMessageValue;
    // Trims the buffer to the size the second call reports.
    SBUtils.setLength(MessageValueRef, Sz);
    FMessageValue = MessageValueRef[0];
  }

  /**
  * Writes the certification request to the ASN.1 tag.
  * Throws <b>EElCertificateRequestError</b> in case of an error.
  */
  protected final void saveToTag(TElASN1ConstrainedTag Tag)
  {
    TElASN1ConstrainedTag Ct = null;
    TElASN1SimpleTag St = null;

    ((TElASN1CustomTag)Tag/*as TElASN1CustomTag*/).setTagId((byte)0xA2/* -94 */);
    // The fields are added in the order loadFromTag expects. loadFromTag does not check the 0xA2
    // tag id set on Tag.
    St = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
    SBASN1Tree.asn1WriteInteger(St, FBodyPartId);
    St = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
    ((TElASN1CustomTag)St/*as TElASN1CustomTag*/).setTagId((byte)6);
    St.setContent(FMessageType);

    Ct = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
    ((TElASN1CustomTag)Ct/*as TElASN1CustomTag*/).setWriteHeader(false);
    if (!Ct.loadFromBuffer(FMessageValue, 0, (FMessageValue == null) ? 0 : FMessageValue.length))
    {
      throw new EElCertificateRequestError("Wrong parameters set");
    }

  }

  @Override
  public void Destroy()
  {
    super.Destroy();
  }
}

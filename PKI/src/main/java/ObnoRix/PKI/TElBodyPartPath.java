/*
 * Holds a body part path as a list of integers. saveToTag writes the path into a caller-supplied
 * ASN.1 tag as a SEQUENCE of INTEGERs, and loadFromTag reads it back from such a tag. Both methods
 * require a constrained tag, and the caller owns the tag in both cases.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.system;

public class TElBodyPartPath extends TElBodyPartReference
{

  int[] FBodyPartPath;

  protected void saveToTag(TElASN1CustomTag Tag) {
    TElASN1ConstrainedTag CTag = null;
    TElASN1SimpleTag STag = null;
    int i = 0;
    // An empty path is refused before the tag is checked or changed, so a failed save leaves Tag
    // untouched.
    if ((FBodyPartPath != null ? FBodyPartPath.length : (0)) == 0) {
      throw new EElCertificateRequestError("BodyPartPath property should contain at least one value");
    }
    if (!(Tag instanceof TElASN1ConstrainedTag)) {
      throw new EElCertificateRequestError("Wrong ASN.1 tag type");
    }
    CTag = (TElASN1ConstrainedTag)Tag;
    CTag.setTagId((byte)48);
    for (i = 0; i <= (FBodyPartPath != null ? FBodyPartPath.length : (0)) - 1; i++) {
      STag = (TElASN1SimpleTag)CTag.getField(CTag.addField(false));
      SBASN1Tree.asn1WriteInteger(STag, FBodyPartPath[i]);
    }
  }

  protected void loadFromTag(TElASN1CustomTag Tag) {
    TElASN1ConstrainedTag CTag = null;
    TElASN1SimpleTag STag = null;
    int i = 0;
    if (!(Tag instanceof TElASN1ConstrainedTag)) {
      throw new EElCertificateRequestError("Wrong ASN.1 tag type");
    }
    CTag = (TElASN1ConstrainedTag)Tag;
    int[][] tempVar = new int[1][];
    system.fpc_initialize_array_dynarr(tempVar, 0);
    tempVar[0] = FBodyPartPath;
    // The path takes the tag's child count, so an empty tag gives an empty path even though
    // saveToTag refuses to write one.
    SBUtils.setLength(tempVar, CTag.getCount());
    FBodyPartPath = tempVar[0];
    for (i = 0; i <= CTag.getCount() - 1; i++) {
      STag = (TElASN1SimpleTag)CTag.getField(i);
      FBodyPartPath[i] = SBASN1Tree.asn1ReadInteger(STag);
    }
  }

  public TElBodyPartPath() {
    super();
    int[][] tempVar = new int[1][];
    system.fpc_initialize_array_dynarr(tempVar, 0);
    tempVar[0] = FBodyPartPath;
    SBUtils.setLength(tempVar, 0);
    FBodyPartPath = tempVar[0];
  }

  public TElBodyPartPath(int[] Value) {
    super();
    // Keeps the caller's array reference, whereas setBodyPartPath stores what SBUtils.cloneArray
    // returns, so later edits to Value show through here.
    FBodyPartPath = Value;
  }

  public void Destroy() {
    int[][] tempVar = new int[1][];
    system.fpc_initialize_array_dynarr(tempVar, 0);
    tempVar[0] = FBodyPartPath;
    SBUtils.releaseArray(tempVar);
    FBodyPartPath = tempVar[0];
    super.Destroy();
  }

  public final int[] getBodyPartPath() {
    int[] result = new int[0];
    // Returns the field itself, not a copy.
    result = FBodyPartPath;
    return result;
    
  }

  public final void setBodyPartPath(int[] Value) {
    FBodyPartPath = SBUtils.cloneArray(Value);
  }

  
}

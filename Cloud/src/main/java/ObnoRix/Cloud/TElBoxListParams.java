/*
 * Holds list-request parameters: an id, a fields string, an offset and a limit. The constructor
 * stores them as given, with no range checks, and getters read them back; Destroy releases the two
 * strings.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

class TElBoxListParams extends TSBBaseObject {
  protected String FID;
  protected String FFields;
  protected int FOffset;
  protected int FLimit;

  public TElBoxListParams(String AID, String AFields, int AOffset, int ALimit) {
    super();
    FID = AID;
    FFields = AFields;
    FOffset = AOffset;
    FLimit = ALimit;
  }

  /**
   * Leaves both strings null and both numbers zero.
   */
  public TElBoxListParams() {
  }

  @Override
  public void Destroy() {
    String[] ss = new String[] { FID };
    SBUtils.releaseString(ss);
    FID = ss[0];
    ss = new String[] { FFields };
    SBUtils.releaseString(ss);
    FFields = ss[0];
    super.Destroy();
  }

  public String getFields() {
    String result = "";
    result = FFields;

    return result;
  }

  public String getID() {
    String result = "";
    result = FID;

    return result;
  }

  public int getLimit() {
    int result = 0;
    result = FLimit;

    return result;
  }

  public int getOffset() {
    int result = 0;
    result = FOffset;

    return result;
  }
}

/*
 * Holds the inputs of one Drive list request: query, requested fields, page token and page size.
 * It also holds a next-page token that starts empty and is only read in this class.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TSBBaseObject;

class TElGoogleDriveListParams extends TSBBaseObject
{
  protected String FFields;
  protected int FMaxResults;
  protected String FNextPageToken;
  protected String FPageToken;
  protected String FQuery;

  /**
   * Each parameter maps onto its own field; FNextPageToken is not taken from the caller.
   */
  public TElGoogleDriveListParams(String AQuery, String AFields, String APageToken, int AMaxResults)
  {
    FFields = AFields;
    FMaxResults = AMaxResults;
    FNextPageToken = SBStrUtils.EmptyString;
    FPageToken = APageToken;
    FQuery = AQuery;
  }

  public String getFields()
  {
    String result = "";
    result = FFields;
    return result;
  }

  public int getMaxResults()
  {
    int result = 0;
    result = FMaxResults;
    return result;
  }

  public String getNextPageToken()
  {
    String result = "";
    result = FNextPageToken;
    return result;
  }

  public String getPageToken()
  {
    String result = "";
    result = FPageToken;
    return result;
  }

  public String getQuery()
  {
    String result = "";
    result = FQuery;
    return result;
  }

  /**
   * Leaves all string fields null and FMaxResults zero.
   */
  public TElGoogleDriveListParams()
  {
    super();
  }
  
}

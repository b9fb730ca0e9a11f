/*
 * Holds one request parameter's name and value, which TElOauthReqParamsComparer reads directly.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.TObject;

class TElOauthReqParam extends TObject 
{
   protected String FParName;

   protected String FParValue;

   public TElOauthReqParam(String ParName, String ParValue)
   {
      super();
      FParName = ParName;
      FParValue = ParValue;
   }

   public TElOauthReqParam()
   {
      super();
   }

}

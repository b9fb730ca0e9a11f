/*
 * Collects revocation data (certificates, CRLs and OCSP responses) in memory. The OCSP list owns
 * its entries: addOCSPResponse stores a new copy made with assign, and clear, removeOCSPResponse
 * and Destroy free entries before dropping them. Callers therefore keep ownership of the responses
 * they pass in. Certificates and CRLs sit in storage objects that the getters expose directly.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TSBBaseObject;

/* --------------------------------------------------------------------------
   TElCAdESRevocationInfo class.
   Represents revocation data to include into a CAdES.
   -------------------------------------------------------------------------- */
public class TElCAdESRevocationInfo extends TSBBaseObject
{

  protected TElMemoryCertStorage FCertificates = new TElMemoryCertStorage();

  protected TElMemoryCRLStorage FCRLs = new TElMemoryCRLStorage();

  protected ArrayList FOCSPResponses;

  public TElCAdESRevocationInfo() {
    super();
    FOCSPResponses = new ArrayList();
  }

  public void Destroy() {
    int i = 0;
    Object[] tempObj = new Object[1];
    tempObj[0] = FCertificates;
    SBUtils.freeAndNil(tempObj);
    FCertificates = (TElMemoryCertStorage)tempObj[0];
    Object[] tempObj1 = new Object[1];
    tempObj1[0] = FCRLs;
    SBUtils.freeAndNil(tempObj1);
    FCRLs = (TElMemoryCRLStorage)tempObj1[0];
    for (i = 0; i <= FOCSPResponses.getCount() - 1; i++) {
      ((TElOCSPResponse)FOCSPResponses.getItem(i)).Free();
    }
    Object[] tempObj2 = new Object[1];
    tempObj2[0] = FOCSPResponses;
    SBUtils.freeAndNil(tempObj2);
    FOCSPResponses = (ArrayList)tempObj2[0];
    super.Destroy();
  }

  public final void assign(TElCAdESRevocationInfo Source, boolean Clear) {
    int i = 0;
    // Without Clear, the source's data is added to what is already held.
    if (Clear) {
      clear();
    }
    (Source.FCertificates).exportTo(FCertificates);
    (Source.FCRLs).exportTo(FCRLs);
    // Count is read once, so assigning from this same object copies only the responses present at
    // the start, instead of looping over the copies it adds.
    int Count = Source.getOCSPResponseCount();
    for (i = 0; i <= Count - 1; i++) {
      addOCSPResponse(Source.getOCSPResponse(i));
    }
  }

  public final void clear() {
    int i = 0;
    (FCertificates).clear();
    (FCRLs).clear();
    for (i = 0; i <= FOCSPResponses.getCount() - 1; i++) {
      ((TElOCSPResponse)FOCSPResponses.getItem(i)).Free();
    }
    (FOCSPResponses).clear();
  }

  public final int addOCSPResponse(TElOCSPResponse Resp) {
    int result = 0;
    TElOCSPResponse NewResp = null;
    NewResp = new TElOCSPResponse();
    NewResp.assign(Resp);
    result = FOCSPResponses.add(NewResp);
    return result;
    
  }

  public final void removeOCSPResponse(int Index) {
    TElOCSPResponse R = null;
    // Frees the owned response first, then removes its slot; Index must be valid for getItem.
    R = (TElOCSPResponse)FOCSPResponses.getItem(Index);
    Object[] tempObj = new Object[1];
    tempObj[0] = R;
    SBUtils.freeAndNil(tempObj);
    R = (TElOCSPResponse)tempObj[0];
    FOCSPResponses.removeAt(Index);
  }

  public final TElOCSPResponse getOCSPResponse(int Index) {
    TElOCSPResponse result = null;
    // The returned object stays owned by this list and is freed by clear, removal or Destroy.
    result = (TElOCSPResponse)FOCSPResponses.getItem(Index);
    return result;
    
  }

  public final int getOCSPResponseCount() {
    int result = 0;
    result = FOCSPResponses.getCount();
    return result;
    
  }

  public TElMemoryCertStorage getCertificates() {
    TElMemoryCertStorage result = null;
    // Returns the live storage, so certificates added through it become part of this revocation
    // data.
    result = FCertificates;
    return result;
    
  }

  public TElMemoryCRLStorage getCRLs() {
    TElMemoryCRLStorage result = null;
    result = FCRLs;
    return result;
    
  }

  
}

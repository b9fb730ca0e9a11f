package ObnoRix.DAVServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

/**
* Settings to configure WebDAV ACL.
*/
public class TElWebDAVACLOptions extends TSBBaseObject {


   protected boolean FUseACL;
   protected TElWebDAVPrincipalBackend FPrincipalBackend;
   protected short[] FAbstractPrivileges;
   protected int FMatchingPrincipalsLimit;
   protected TSBWebDAVReadPrivilegesEvent FOnReadCurrentUserPrivileges;
   protected TSBWebDAVReadSupportedPrivilegesEvent FOnReadSupportedPrivileges;
   protected TSBWebDAVReadOwnerEvent FOnReadOwner;
   protected TSBWebDAVGetPrivilegeDescriptionEvent FOnGetPrivilegeDescription;
   protected TSBWebDAVGetACLRestrictionsEvent FOnGetACLRestrictions;
   protected TSBWebDAVGetACLEvent FOnGetACL;
   protected TSBWebDAVSetACLEvent FOnSetACL;
   protected TSBWebDAVGetURLSetEvent FOnGetInheritedACLSet;


   /**
   * Use this property to enable or disable the ACL support (default is false).
   */
   public boolean getUseACL() {
     boolean result = false;
     result = FUseACL;
     return result;
   }

   public void setUseACL(boolean value) {
     FUseACL = value;
   }


   /**
   * Use this property to specify the back-end to map principal URLs to principal properties and get principal IDs.
   */
   public TElWebDAVPrincipalBackend getPrincipalBackend() {
     TElWebDAVPrincipalBackend result = null;
     result = FPrincipalBackend;
     return result;
   }

   public void setPrincipalBackend(TElWebDAVPrincipalBackend value) {
     // Only the reference is stored. Destroy does not release the backend.
     FPrincipalBackend = value;
   }


   /**
   * Use this property to specify a list of abstract privileges allowed for use.
   * Clients are allowed to use the units only from the specified list in the ACL requests.
   * By default, four units are allowed: wdpAll, wdpReadACL, wdpReadCurrUserPrivilegeSet, and wdpWriteACL.
   */
   public short[] getAbstractPrivileges() {
       // The empty array is discarded. The stored array itself is returned, so a caller's changes
       // to it also change these options.
       short[] result = new short[0];
     result = FAbstractPrivileges;
     return result;
   }

   public void setAbstractPrivileges(short[] value) {
     // Keeps the caller's array as given, without copying it.
     FAbstractPrivileges = value;
   }


   /**
   * If this property is greater than 0, it restricts the maximal length the PRINCIPAL_MATCH report is allowed to return.
   * If this property is set to -1, then no limit is established.
   */
   public int getMatchingPrincipalsLimit() {
     int result = 0;
     result = FMatchingPrincipalsLimit;
     return result;
   }

   public void setMatchingPrincipalsLimit(int value) {
     FMatchingPrincipalsLimit = value;
   }


   /**
   * An event handler to be called to pull the current user privileges for the given request and location.
   */
   public TSBWebDAVReadPrivilegesEvent getOnReadCurrentUserPrivileges() {
     // Returns a new copy, so changing the returned object leaves the stored handler unchanged.
     TSBWebDAVReadPrivilegesEvent result = new TSBWebDAVReadPrivilegesEvent();
     FOnReadCurrentUserPrivileges.fpcDeepCopy(result);
     return result;
   }

   public void setOnReadCurrentUserPrivileges(TSBWebDAVReadPrivilegesEvent value) {
     // value must not be null, because fpcDeepCopy is called on it. Its contents are copied into
     // the existing holder.
     value.fpcDeepCopy(FOnReadCurrentUserPrivileges);
   }


   /**
   * An event handler to be called to pull the supported privileges for the given request and location.
   */
   public TSBWebDAVReadSupportedPrivilegesEvent getOnReadSupportedPrivileges() {
     TSBWebDAVReadSupportedPrivilegesEvent result = new TSBWebDAVReadSupportedPrivilegesEvent();
     FOnReadSupportedPrivileges.fpcDeepCopy(result);
     return result;
   }

   public void setOnReadSupportedPrivileges(TSBWebDAVReadSupportedPrivilegesEvent value) {
     value.fpcDeepCopy(FOnReadSupportedPrivileges);
   }


   /**
   * An event handler to be called to fetch the location ID to map to its owner.
   */
   public TSBWebDAVReadOwnerEvent getOnReadOwner() {
     TSBWebDAVReadOwnerEvent result = new TSBWebDAVReadOwnerEvent();
     FOnReadOwner.fpcDeepCopy(result);
     return result;
   }

   public void setOnReadOwner(TSBWebDAVReadOwnerEvent value) {
     value.fpcDeepCopy(FOnReadOwner);
   }


   /**
   * An event handler to be called to get a free-form human-readable description for the given privilege.
   */
   public TSBWebDAVGetPrivilegeDescriptionEvent getOnGetPrivilegeDescription() {
     TSBWebDAVGetPrivilegeDescriptionEvent result = new TSBWebDAVGetPrivilegeDescriptionEvent();
     FOnGetPrivilegeDescription.fpcDeepCopy(result);
     return result;
   }

   public void setOnGetPrivilegeDescription(TSBWebDAVGetPrivilegeDescriptionEvent value) {
     value.fpcDeepCopy(FOnGetPrivilegeDescription);
   }


   /**
   * An event handler to be called to get the ACL restrictions for the given resource.
   */
   public TSBWebDAVGetACLRestrictionsEvent getOnGetACLRestrictions() {
     TSBWebDAVGetACLRestrictionsEvent result = new TSBWebDAVGetACLRestrictionsEvent();
     FOnGetACLRestrictions.fpcDeepCopy(result);
     return result;
   }

   public void setOnGetACLRestrictions(TSBWebDAVGetACLRestrictionsEvent value) {
     value.fpcDeepCopy(FOnGetACLRestrictions);
   }


   /**
   * An event handler to be called to get the ACL associated with the given resource.
   */
   public TSBWebDAVGetACLEvent getOnGetACL() {
     TSBWebDAVGetACLEvent result = new TSBWebDAVGetACLEvent();
     FOnGetACL.fpcDeepCopy(result);
     return result;
   }

   public void setOnGetACL(TSBWebDAVGetACLEvent value) {
     value.fpcDeepCopy(FOnGetACL);
   }


   /**
   * An event handler to be called to set the ACL associated with the given resource.
   */
   public TSBWebDAVSetACLEvent getOnSetACL() {
     TSBWebDAVSetACLEvent result = new TSBWebDAVSetACLEvent();
     FOnSetACL.fpcDeepCopy(result);
     return result;
   }

   public void setOnSetACL(TSBWebDAVSetACLEvent value) {
     value.fpcDeepCopy(FOnSetACL);
   }


   /**
   * An event handler to be called to get a list of inherited ACL locations as defined by the given ACL sources.
   * If this event handler is not provided, inheriting ACLs from parent collections is forbidden.
   */
   public TSBWebDAVGetURLSetEvent getOnGetInheritedACLSet() {
     // An empty handler here means ACLs cannot be inherited from parent collections.
     TSBWebDAVGetURLSetEvent result = new TSBWebDAVGetURLSetEvent();
     FOnGetInheritedACLSet.fpcDeepCopy(result);
     return result;
   }

   public void setOnGetInheritedACLSet(TSBWebDAVGetURLSetEvent value) {
     value.fpcDeepCopy(FOnGetInheritedACLSet);
   }

   /**
    * Every event holder is allocated here because the getters and setters copy into and out of
    * these objects and never replace them; they must never be null.
    */
   public TElWebDAVACLOptions()
   {
   FOnReadCurrentUserPrivileges = new TSBWebDAVReadPrivilegesEvent();
   FOnReadSupportedPrivileges = new TSBWebDAVReadSupportedPrivilegesEvent();
   FOnReadOwner = new TSBWebDAVReadOwnerEvent();
   FOnGetPrivilegeDescription = new TSBWebDAVGetPrivilegeDescriptionEvent();
   FOnGetACLRestrictions = new TSBWebDAVGetACLRestrictionsEvent();
   FOnGetACL = new TSBWebDAVGetACLEvent();
   FOnSetACL = new TSBWebDAVSetACLEvent();
   FOnGetInheritedACLSet = new TSBWebDAVGetURLSetEvent();
   FUseACL = false;
   // -1 means the PRINCIPAL_MATCH report has no length limit.
   FMatchingPrincipalsLimit = -1;

   // setLength may replace the array, so it works through a one-element holder and the result is
   // copied back into the field.
   short[][] privilegesHolder = new short[1][];
   system.fpc_initialize_array_dynarr(privilegesHolder, 0);
   short[][] privilegesRef = privilegesHolder;
   privilegesRef[0] = FAbstractPrivileges;
   // Grows the list to exactly four slots, which are filled in the lines below.
   SBUtils.setLength(privilegesRef, 4, false);
   FAbstractPrivileges = privilegesRef[0];
   FAbstractPrivileges[0] = SBWebDAVServer.wdpAll;
   FAbstractPrivileges[1] = SBWebDAVServer.wdpReadACL;
   FAbstractPrivileges[2] = SBWebDAVServer.wdpReadCurrUserPrivilegeSet;
   FAbstractPrivileges[3] = SBWebDAVServer.wdpWriteACL;
   }


   public void Destroy()
   {
   super.Destroy();
   }

}

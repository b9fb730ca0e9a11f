/*
 * Holds the access-control settings for a WebDAV server: an on/off flag, a principal backend, an
 * array of abstract privilege codes, a limit on matching principals, and eight event holders.
 * Plain fields are read and written directly. Each event getter returns a new holder filled from
 * the stored one by fpcDeepCopy, and each setter copies into the stored holder, so setters never
 * replace the stored object. The constructor must create every holder first, because these getters
 * and setters dereference them.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

public class TElWebDAVACLOptions extends TSBBaseObject 
{
	  protected boolean FUseACL;
	  protected TElWebDAVPrincipalBackend FPrincipalBackend;
	  /**
	   * Privilege codes taken from the SBWebDAVServer constants. The getter and setter pass the
	   * array reference itself, so writing into the returned array changes these options.
	   */
	  protected short[] FAbstractPrivileges;
	  /**
	   * The constructor sets this to -1. Any value is stored unchecked.
	   */
	  protected int FMatchingPrincipalsLimit;
	  protected TSBWebDAVReadPrivilegesEvent FOnReadCurrentUserPrivileges ;
	  protected TSBWebDAVReadSupportedPrivilegesEvent FOnReadSupportedPrivileges ;
	  protected TSBWebDAVReadOwnerEvent FOnReadOwner ;
	  protected TSBWebDAVGetPrivilegeDescriptionEvent FOnGetPrivilegeDescription ;
	  protected TSBWebDAVGetACLRestrictionsEvent FOnGetACLRestrictions;
	  protected TSBWebDAVGetACLEvent FOnGetACL ;
	  protected TSBWebDAVSetACLEvent FOnSetACL ;
	  protected TSBWebDAVGetURLSetEvent FOnGetInheritedACLSet ;
	  public boolean getUseACL() {
		    boolean result = false;
		    result = FUseACL;
		    return result;
	  }
	  public void setUseACL(boolean value) {
		    FUseACL = value;
	  }

	  public TElWebDAVPrincipalBackend getPrincipalBackend() {
		    TElWebDAVPrincipalBackend result = null;
		    result = FPrincipalBackend;
		    return result;
	  }
	  public void setPrincipalBackend(TElWebDAVPrincipalBackend value) {
		    FPrincipalBackend = value;
	  }

	  public short[] getAbstractPrivileges() {
		    short[] result = new short[0];
		    result = FAbstractPrivileges;
		    return result;
	  }
	  public void setAbstractPrivileges(short[] value) {
		    FAbstractPrivileges = value;
	  }

	  public int getMatchingPrincipalsLimit() {
		    int result = 0;
		    result = FMatchingPrincipalsLimit;
		    return result;
	  }
	  public void setMatchingPrincipalsLimit(int value) {
		    FMatchingPrincipalsLimit = value;
	  }

	  /**
	   * The result is always a new instance, distinct from the field, so swapping the returned
	   * holder for another does not touch the stored handler.
	   */
	  public TSBWebDAVReadPrivilegesEvent getOnReadCurrentUserPrivileges() {
		    TSBWebDAVReadPrivilegesEvent result = new TSBWebDAVReadPrivilegesEvent();
		    FOnReadCurrentUserPrivileges.fpcDeepCopy(result);
		    return result;
	  }
	  public void setOnReadCurrentUserPrivileges(TSBWebDAVReadPrivilegesEvent value) {
		    // Copies into the existing field rather than assigning it. A null value throws
		    // NullPointerException here.
		    value.fpcDeepCopy(FOnReadCurrentUserPrivileges);
	  }

	  public TSBWebDAVReadSupportedPrivilegesEvent getOnReadSupportedPrivileges() {
		    TSBWebDAVReadSupportedPrivilegesEvent result = new TSBWebDAVReadSupportedPrivilegesEvent();
		    FOnReadSupportedPrivileges.fpcDeepCopy(result);
		    return result;
	  }
	  public void setOnReadSupportedPrivileges(TSBWebDAVReadSupportedPrivilegesEvent value) {
		    value.fpcDeepCopy(FOnReadSupportedPrivileges);
	  }

	  public TSBWebDAVReadOwnerEvent getOnReadOwner() {
		    TSBWebDAVReadOwnerEvent result = new TSBWebDAVReadOwnerEvent();
		    FOnReadOwner.fpcDeepCopy(result);
		    return result;
	  }
	  public void setOnReadOwner(TSBWebDAVReadOwnerEvent value) {
		    value.fpcDeepCopy(FOnReadOwner);
	  }

	  public TSBWebDAVGetPrivilegeDescriptionEvent getOnGetPrivilegeDescription() {
		    TSBWebDAVGetPrivilegeDescriptionEvent result = new TSBWebDAVGetPrivilegeDescriptionEvent();
		    FOnGetPrivilegeDescription.fpcDeepCopy(result);
		    return result;
	  }
	  public void setOnGetPrivilegeDescription(TSBWebDAVGetPrivilegeDescriptionEvent value) {
		    value.fpcDeepCopy(FOnGetPrivilegeDescription);
	  }

	  public TSBWebDAVGetACLRestrictionsEvent getOnGetACLRestrictions() {
		    TSBWebDAVGetACLRestrictionsEvent result = new TSBWebDAVGetACLRestrictionsEvent();
		    FOnGetACLRestrictions.fpcDeepCopy(result);
		    return result;
		  }
		  public void setOnGetACLRestrictions(TSBWebDAVGetACLRestrictionsEvent value) {
			    value.fpcDeepCopy(FOnGetACLRestrictions);
		  }
	  public TSBWebDAVGetACLEvent getOnGetACL() {
		    TSBWebDAVGetACLEvent result = new TSBWebDAVGetACLEvent();
		    FOnGetACL.fpcDeepCopy(result);
		    return result;
	  }
	  public void setOnGetACL(TSBWebDAVGetACLEvent value) {
		    value.fpcDeepCopy(FOnGetACL);
	  }

	  public TSBWebDAVSetACLEvent getOnSetACL() {
		    TSBWebDAVSetACLEvent result = new TSBWebDAVSetACLEvent();
		    FOnSetACL.fpcDeepCopy(result);
		    return result;
	  }
	  public void setOnSetACL(TSBWebDAVSetACLEvent value) {
		    value.fpcDeepCopy(FOnSetACL);
	  }

	  public TSBWebDAVGetURLSetEvent getOnGetInheritedACLSet() {
		   TSBWebDAVGetURLSetEvent result = new TSBWebDAVGetURLSetEvent();
		   FOnGetInheritedACLSet.fpcDeepCopy(result);
		   return result;
	  }
	  public void setOnGetInheritedACLSet(TSBWebDAVGetURLSetEvent value) {
		    value.fpcDeepCopy(FOnGetInheritedACLSet);
	  }
	  

	  public TElWebDAVACLOptions() 
	  {
		super();
		// These holders must exist before any getter or setter runs. Each of those calls
		// fpcDeepCopy on the field or into it, and a null field would throw.
		FOnReadCurrentUserPrivileges  = new TSBWebDAVReadPrivilegesEvent();
		  FOnReadSupportedPrivileges = new TSBWebDAVReadSupportedPrivilegesEvent();
		  FOnReadOwner  = new TSBWebDAVReadOwnerEvent();
		  FOnGetPrivilegeDescription  = new TSBWebDAVGetPrivilegeDescriptionEvent();
		  FOnGetACLRestrictions = new TSBWebDAVGetACLRestrictionsEvent();
		  FOnGetACL = new TSBWebDAVGetACLEvent();
		  FOnSetACL  = new TSBWebDAVSetACLEvent();
		  FOnGetInheritedACLSet  = new TSBWebDAVGetURLSetEvent();
		  
		FUseACL  = false;
	    FMatchingPrincipalsLimit = -1;	    
	    // Makes FAbstractPrivileges a four-element array, which the next four lines fill. Indexes
	    // 0 to 3 must exist before those writes.
	    FAbstractPrivileges =(short[]) system.fpc_setlength_dynarr_generic(FAbstractPrivileges, new short[4], false,true);
	    FAbstractPrivileges[0] = SBWebDAVServer.wdpAll;
	    FAbstractPrivileges[1] = SBWebDAVServer.wdpReadACL;
	    FAbstractPrivileges[2] = SBWebDAVServer.wdpReadCurrUserPrivilegeSet;
	    FAbstractPrivileges[3] = SBWebDAVServer.wdpWriteACL;
	  }
	  
	  static
		{
			fpc_init_typed_consts_helper();
		}
		
	  public static void fpc_init_typed_consts_helper()
	  {
		
	  }
	  
	  /**
	   * Calls only the base Destroy; no field is released here.
	   */
	  public void Destroy()  {
		super.Destroy();
	}

}

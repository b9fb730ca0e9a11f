/*
 * Holds the CardDAV settings: an on/off flag, a list of address book URLs that these options own,
 * a maximum resource size, a match limit, an extended MKCOL flag, and three event holders. Event
 * getters return a new holder filled by fpcDeepCopy, and setters copy into the stored holder. The
 * constructor creates those holders and the list before anything else can use them. Destroy frees
 * the list before the base cleanup.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;

public class TElCardDAVOptions extends TSBBaseObject 
{
	  protected boolean FUseCardDAV;
	  protected TElStringList FAddressBookURLs;
	  protected int FMaxResourceSize;
	  protected int FNumberOfMatchesLimit;
	  protected boolean FAllowExtendedMkCol;
	  protected TSBWebDAVCheckIfAddressBookEvent FOnCheckIfAddressBook;
	  protected TSBWebDAVSetAsAddressBookEvent FOnSetAsAddressBook;
	  protected TSBCheckUIDUniquenessEvent FOnCheckUIDUniqueness;
	  public boolean getUseCardDAV() {
	    boolean result = false;
	    result = FUseCardDAV;
	    return result;
	  }
	  public void setUseCardDAV(boolean value) {
	    FUseCardDAV = value;
	  }

	  /**
	   * There is no setter. Callers edit this owned list in place. After Destroy the field holds
	   * whatever freeAndNil left, so it must not be used then.
	   */
	  public TElStringList getAddressBookURLs() {
	    TElStringList result = null;
	    result = FAddressBookURLs;
	    return result;
	  }
	  public int getMaxResourceSize() {
	    int result = 0;
	    result = FMaxResourceSize;
	    return result;
	  }
	  public void setMaxResourceSize(int value) {
	    FMaxResourceSize = value;
	  }

	  public int getNumberOfMatchesLimit() {
	    int result = 0;
	    result = FNumberOfMatchesLimit;
	    return result;
	  }
	  public void setNumberOfMatchesLimit(int value) {
	    FNumberOfMatchesLimit = value;
	  }

	  public boolean getAllowExtendedMkCol() {
	    boolean result = false;
	    result = FAllowExtendedMkCol;
	    return result;
	  }
	  public void setAllowExtendedMkCol(boolean value) {
	    FAllowExtendedMkCol = value;
	  }

	  public TSBWebDAVCheckIfAddressBookEvent getOnCheckIfAddressBook() {
	    TSBWebDAVCheckIfAddressBookEvent result = new TSBWebDAVCheckIfAddressBookEvent();
	    FOnCheckIfAddressBook.fpcDeepCopy(result);
	    return result;
	  }
	  public void setOnCheckIfAddressBook(TSBWebDAVCheckIfAddressBookEvent value) {
	    value.fpcDeepCopy(FOnCheckIfAddressBook);
	  }

	  public TSBWebDAVSetAsAddressBookEvent getOnSetAsAddressBook() {
	    TSBWebDAVSetAsAddressBookEvent result = new TSBWebDAVSetAsAddressBookEvent();
	    FOnSetAsAddressBook.fpcDeepCopy(result);
	    return result;
	  }
	  /**
	   * Copies into the existing holder; a null value throws NullPointerException.
	   */
	  public void setOnSetAsAddressBook(TSBWebDAVSetAsAddressBookEvent value) {
	    value.fpcDeepCopy(FOnSetAsAddressBook);
	  }

	  public TSBCheckUIDUniquenessEvent getOnCheckUIDUniqueness() {
	    TSBCheckUIDUniquenessEvent result = new TSBCheckUIDUniquenessEvent();
	    FOnCheckUIDUniqueness.fpcDeepCopy(result);
	    return result;
	  }
	  public void setOnCheckUIDUniqueness(TSBCheckUIDUniquenessEvent value) {
	    value.fpcDeepCopy(FOnCheckUIDUniqueness);
	  }
	  

	  public void Destroy() {
		// freeAndNil takes an Object[] so that it can write to the slot. Reading args[0] back puts
		// its result into the field.
		Object[] args = new Object[1];
		args[0] = FAddressBookURLs;
	    SBUtils.freeAndNil(args);
		FAddressBookURLs = (TElStringList) args[0];
	    super.Destroy();
	  }

	  public TElCardDAVOptions() 
	  {
		super();
		// These holders are created first because every event getter and setter calls fpcDeepCopy
		// on them or into them.
		FOnCheckIfAddressBook = new TSBWebDAVCheckIfAddressBookEvent();
		FOnSetAsAddressBook = new TSBWebDAVSetAsAddressBookEvent();
		FOnCheckUIDUniqueness = new TSBCheckUIDUniquenessEvent();
	    FUseCardDAV = false;
	    FAddressBookURLs = new TElStringList();
	    FMaxResourceSize = 0;
	    // Defaults: CardDAV off, an empty URL list, size 0, at most 1000 matches, and extended
	    // MKCOL allowed.
	    FNumberOfMatchesLimit = 1000;
	    FAllowExtendedMkCol = true;
	  }

}

/*
 * Wraps a handler that receives a sender and an array of TElSftpFileInfo entries, built from an
 * object with a method name, a TMethod, or a Callback.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public final class TSBSftpDirectoryListingEvent extends FpcBaseProcVarType
{
  public interface Callback 
  {
	void tsbSftpDirectoryListingEventCallback(TObject Sender, TElSftpFileInfo[] Listing);
  }

  public void invoke(TObject Sender, /*const*/ TElSftpFileInfo[] Listing)
  {
    // The handler gets a fresh array of the same length instead of the caller's, so a null Listing
    // arrives as an empty array. A null Listing gives length 0; three entries give a new
    // three-element array filled by fpc_copy_shallow_array.
    TElSftpFileInfo[] var_listing = new TElSftpFileInfo[Listing != null ? Listing.length : 0];
    system.fpc_copy_shallow_array(Listing, var_listing, -1, -1);
    Listing = var_listing;
    invokeObjectFunc(new Object[]{Sender, Listing});
  }

  public TSBSftpDirectoryListingEvent(Object instance, String method, Class[] paramTypes) 
  {
	super(instance, method, paramTypes);
  }

  public TSBSftpDirectoryListingEvent(TMethod meth) 
  {
	super(meth);
  }

  public TSBSftpDirectoryListingEvent() 
  {
	super();
  }

  public TSBSftpDirectoryListingEvent(Callback callback) 
  {
	super(callback, "tsbSftpDirectoryListingEventCallback", new Class[]{TObject.class, TElSftpFileInfo[].class});
  }
}

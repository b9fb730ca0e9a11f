/*
 * Wraps a handler that receives a sender and a TElSftpFileAttributes object, built from an object
 * with a method name, a TMethod, or a Callback.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpFileAttributesEvent extends FpcBaseProcVarType 
{
  public interface Callback 
  {
	void tsbSftpFileAttributesEventCallback(TObject Sender, TElSftpFileAttributes Attributes);
  }

  public void invoke(TObject Sender, TElSftpFileAttributes Attributes)
  {
    // The attributes object is passed on as is, without the copy that the directory listing event
    // makes of its array.
    invokeObjectFunc(new Object[]{Sender, Attributes});
  }

  public TSBSftpFileAttributesEvent(Object instance, String method, Class[] paramTypes) 
  {
	super(instance, method, paramTypes);
  }

  public TSBSftpFileAttributesEvent(TMethod meth) 
  {
	super(meth);
  }

  public TSBSftpFileAttributesEvent() 
  {
	super();
  }

  public TSBSftpFileAttributesEvent(Callback callback) 
  {
	super(callback, "tsbSftpFileAttributesEventCallback", new Class[]{TObject.class, TElSftpFileAttributes.class});
  }
}

/*
 * Wraps a handler for a sender and a path string. The handler can be built from an object with a
 * method name, a TMethod, or a Callback, and it is raised through invoke.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpAbsolutePathEvent extends FpcBaseProcVarType
{
  public interface Callback 
  {
	void tsbSftpAbsolutePathEventCallback(TObject Sender, /*const*/ String Path);
  }

  public void invoke(TObject Sender, /*const*/ String Path)
  {
    invokeObjectFunc(new Object[]{Sender, Path});
  }

  public TSBSftpAbsolutePathEvent(Object instance, String method, Class[] paramTypes) 
  {
	super(instance, method, paramTypes);
  }

  public TSBSftpAbsolutePathEvent(TMethod meth) 
  {
	super(meth);
  }

  public TSBSftpAbsolutePathEvent() 
  {
	super();
  }

  public TSBSftpAbsolutePathEvent(Callback callback) 
  {
	// The name string and class list repeat the Callback method's signature, so any change to that
	// method needs the same change here.
	super(callback, "tsbSftpAbsolutePathEventCallback", new Class[]{TObject.class, String.class});
  }
}

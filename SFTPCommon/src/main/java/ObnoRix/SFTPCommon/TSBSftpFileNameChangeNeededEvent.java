/*
 * Wraps a handler that receives a sender, a String array named FileName and a TSBBoolean named
 * Force, built from an object with a method name, a TMethod, or a Callback.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpFileNameChangeNeededEvent extends FpcBaseProcVarType 
{
  public interface Callback 
  {
	void tsbSftpFileNameChangeNeededEventCallback(TObject Sender, String[] FileName, 
					   TSBBoolean Force);
  }

  public void invoke(TObject Sender, String[] FileName, TSBBoolean Force)
  {
    // FileName goes into the argument array as the caller's own array reference; unlike the
    // listing event, no copy is made first.
    invokeObjectFunc(new Object[]{Sender, FileName, Force});
  }

  public TSBSftpFileNameChangeNeededEvent(Object instance, String method, Class[] paramTypes) 
  {
	super(instance, method, paramTypes);
  }

  public TSBSftpFileNameChangeNeededEvent(TMethod meth) 
  {
	super(meth);
  }

  public TSBSftpFileNameChangeNeededEvent() 
  {
	super();
  }

  public TSBSftpFileNameChangeNeededEvent(Callback callback) 
  {
	super(callback, "tsbSftpFileNameChangeNeededEventCallback", new Class[]{TObject.class, String[].class, TSBBoolean.class});
  }
}

/*
 * Wraps a handler that receives a sender, an int error code and a comment string, built from an
 * object with a method name, a TMethod, or a Callback.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpErrorEvent extends FpcBaseProcVarType 
{
  public interface Callback 
  {
	void tsbSftpErrorEventCallback(TObject Sender, int ErrorCode, /*const*/ String Comment);
  }

  public void invoke(TObject Sender, int ErrorCode, /*const*/ String Comment) 
  {
    invokeObjectFunc(new Object[]{Sender, ErrorCode, Comment});
  }

  public TSBSftpErrorEvent(Object instance, String method, Class[] paramTypes) 
  {
	super(instance, method, paramTypes);
  }

  public TSBSftpErrorEvent(TMethod meth) 
  {
	super(meth);
  }

  public TSBSftpErrorEvent() 
  {
	super();
  }

  public TSBSftpErrorEvent(Callback callback) 
  {
	// Integer.TYPE matches the primitive int parameter of the Callback method; invoke boxes
	// ErrorCode to Integer when it builds the argument array.
	super(callback, "tsbSftpErrorEventCallback", new Class[]{TObject.class, Integer.TYPE, String.class});
  }
}

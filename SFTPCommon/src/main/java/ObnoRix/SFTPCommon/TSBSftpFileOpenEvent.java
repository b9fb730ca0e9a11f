/*
 * Wraps a handler that receives a sender and a byte array named Handle, built from an object with
 * a method name, a TMethod, or a Callback; invoke forwards both in that order.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpFileOpenEvent extends FpcBaseProcVarType
{
  public interface Callback 
  {
	void tsbSftpFileOpenEventCallback(TObject Sender, byte[] Handle);
  }

  public void invoke(TObject Sender, byte[] Handle) 
  {
    invokeObjectFunc(new Object[]{Sender, Handle});
  }

  public TSBSftpFileOpenEvent(Object instance, String method, Class[] paramTypes) 
  {
	super(instance, method, paramTypes);
  }

  public TSBSftpFileOpenEvent(TMethod meth) 
  {
	super(meth);
  }

  public TSBSftpFileOpenEvent() 
  {
	super();
  }

  public TSBSftpFileOpenEvent(Callback callback) 
  {
	// byte[].class must match the Callback's second parameter type.
	super(callback, "tsbSftpFileOpenEventCallback", new Class[]{TObject.class, byte[].class});
  }
}

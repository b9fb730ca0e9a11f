/*
 * Wraps a handler that receives a sender and a byte buffer, built from an object with a method
 * name, a TMethod, or a Callback; invoke passes the caller's buffer array itself as the second
 * argument.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpDataEvent extends FpcBaseProcVarType
{
  public interface Callback 
  {
	void tsbSftpDataEventCallback(TObject Sender, byte[] Buffer);
  }

  public void invoke(TObject Sender, byte[] Buffer) 
  {
    invokeObjectFunc(new Object[]{Sender, Buffer});
  }

  public TSBSftpDataEvent(Object instance, String method, Class[] paramTypes) 
  {
	super(instance, method, paramTypes);
  }

  public TSBSftpDataEvent(TMethod meth) 
  {
	super(meth);
  }

  public TSBSftpDataEvent() 
  {
	super();
  }

  public TSBSftpDataEvent(Callback callback) 
  {
	super(callback, "tsbSftpDataEventCallback", new Class[]{TObject.class, byte[].class});
  }
}

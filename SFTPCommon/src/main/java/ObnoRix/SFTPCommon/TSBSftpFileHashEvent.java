/*
 * Wraps a handler that receives a sender, a TElSftpCheckFileReply and a TSBBoolean named Cont,
 * built from an object with a method name, a TMethod, or a Callback.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpFileHashEvent extends FpcBaseProcVarType
{
  public interface Callback 
  {
	void tsbSftpFileHashEventCallback(TObject Sender, TElSftpCheckFileReply Reply, TSBBoolean Cont);
  }

  public void invoke(TObject Sender, TElSftpCheckFileReply Reply, TSBBoolean Cont) 
  {
    invokeObjectFunc(new Object[]{Sender, Reply, Cont});
  }

  public TSBSftpFileHashEvent(Object instance, String method, Class[] paramTypes) 
  {
	super(instance, method, paramTypes);
  }

  public TSBSftpFileHashEvent(TMethod meth) 
  {
	super(meth);
  }

  public TSBSftpFileHashEvent() 
  {
	super();
  }

  public TSBSftpFileHashEvent(Callback callback) 
  {
	// The class list names TSBBoolean, not Boolean.TYPE, so the Callback's third parameter has
	// that type.
	super(callback, "tsbSftpFileHashEventCallback", new Class[]{TObject.class, TElSftpCheckFileReply.class, TSBBoolean.class});
  }
}

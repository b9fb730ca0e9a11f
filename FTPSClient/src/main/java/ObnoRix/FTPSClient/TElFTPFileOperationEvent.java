package ObnoRix.FTPSClient;

import ObnoRix.Base.TElFileOperationEventParams;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElFTPFileOperationEvent extends FpcBaseProcVarType
{
  // Method pointer wrapper; the Callback constructor binds an interface
  // implementation to the callback method by name.
  
  /** Creates a new instance of TElFTPFileOperationEvent */
  public TElFTPFileOperationEvent(Object inst, String methodName,
                                   Class<?>[] argTypes)
  {
    super(inst, methodName, argTypes);
  }
  
  public TElFTPFileOperationEvent(TMethod meth)    
  {    
    super(meth);    
  }

  public TElFTPFileOperationEvent()    
  {    
    super();    
  }
  
  /**
   * The array order must match the Callback parameter order below, because the arguments are
   * passed by position.
   */
  public final void invoke(TObject Sender, TSBFtpFileOperation Operation, String RemotePath, String LocalPath, TElFileOperationEventParams Params)
  {
    Object[] argsCopy;
    // Initializing with Sender, Operation, RemotePath, LocalPath, Params
    Object[] args = new Object[5];
    argsCopy = args;
    argsCopy[0] = Sender;
    argsCopy[1] = Operation;
    argsCopy[2] = RemotePath;
    argsCopy[3] = LocalPath;
    argsCopy[4] = Params;
    
    invokeObjectFunc(args);
  } 
  
  /**
   *  Interface implemented by callback handlers.
   */
  public interface Callback 
  {
    void tElFTPFileOperationEventCallback(TObject Sender, TSBFtpFileOperation Operation, String RemotePath, String LocalPath, TElFileOperationEventParams Params);
  } 
  
  /**
   *  Constructor, which creates an instance of the wrapper.
   */
  public TElFTPFileOperationEvent(Callback intf)    
  {    
    Class[] types;
    Class[] typesCopy;
    // Initializing with Sender, Operation, RemotePath, LocalPath, Params
    types = new Class[5];
    // These types must match the Callback method signature exactly and in order, or the method is
    // not found.
    typesCopy = types;
    typesCopy[0] = TObject.class;
    typesCopy[1] = TSBFtpFileOperation.class;
    typesCopy[2] = String.class;
    typesCopy[3] = String.class;
    typesCopy[4] = TElFileOperationEventParams.class;
    
    // The method is bound by name. Renaming the Callback method without changing this string
    // breaks binding at runtime, not at compile time.
    new FpcBaseProcVarType(intf, "tElFTPFileOperationEventCallback", types).method.fpcDeepCopy(method);
  }
}

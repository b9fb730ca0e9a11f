package ObnoRix.FTPSClient;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElFTPFileOperationResultEvent extends FpcBaseProcVarType
{
  // Method pointer wrapper; the Callback constructor binds an interface
  // implementation to the callback method by name.
  
  /** Creates a new instance of TElFTPFileOperationResultEvent */
  public TElFTPFileOperationResultEvent(Object inst, String methodName, 
                                   Class<?>[] argTypes)
  {
    super(inst, methodName, argTypes);
  }
  
  public TElFTPFileOperationResultEvent(TMethod meth)    
  {    
    super(meth);    
  }

  public TElFTPFileOperationResultEvent()    
  {    
    super();    
  }
  
  public final void invoke(TObject Sender, TSBFtpFileOperation Operation, String RemotePath, 
    String LocalPath, int ErrorCode, String Comment, TSBBoolean Cancel)
  {
    Object[] argsCopy;
    // Initializing with Sender, Operation, RemotePath, LocalPath, ErrorCode, Comment, Cancel
    Object[] args = new Object[7];
    argsCopy = args;
    argsCopy[0] = Sender;
    argsCopy[1] = Operation;
    argsCopy[2] = RemotePath;
    argsCopy[3] = LocalPath;
    // ErrorCode is boxed to Integer here to fit the Object array.
    argsCopy[4] = ErrorCode;
    argsCopy[5] = Comment;
    argsCopy[6] = Cancel;
    
    invokeObjectFunc(args);
  } 
  
  /**
   *  Interface implemented by callback handlers.
   */
  public interface Callback 
  {
    void tElFTPFileOperationResultEventCallback(TObject Sender, TSBFtpFileOperation Operation,
      String RemotePath, String LocalPath, int ErrorCode, String Comment, TSBBoolean Cancel);
  } 
  
  /**
   *  Constructor, which creates an instance of the wrapper.
   */
  public TElFTPFileOperationResultEvent(Callback intf)    
  {    
    Class[] types;
    Class[] typesCopy;
    // Initializing with Sender, Operation, RemotePath, LocalPath, ErrorCode, Comment, Cancel
    types = new Class[7];
    typesCopy = types;
    typesCopy[0] = TObject.class;
    typesCopy[1] = TSBFtpFileOperation.class;
    typesCopy[2] = String.class;
    typesCopy[3] = String.class;
    // Integer.TYPE is the primitive int, matching the callback's int parameter. Integer.class
    // would not match.
    typesCopy[4] = Integer.TYPE;
    typesCopy[5] = String.class;
    typesCopy[6] = TSBBoolean.class;
    
    // The method is bound by name. This string must equal the Callback method's name.
    new FpcBaseProcVarType(intf, "tElFTPFileOperationResultEventCallback", types).method.fpcDeepCopy(method);
  }
}

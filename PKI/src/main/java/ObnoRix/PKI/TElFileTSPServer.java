/*
 * Connects a TSP server's request handling and reply building to streams. loadRequestFromStream
 * reads the bytes from the stream's current position to its length and passes them to
 * processRequest. saveReplyToStream asks createReply for an encoded reply and writes it only when
 * that call reports success. Both methods pass their byte arrays through one-element holders, so
 * the called routine can replace the array, and both release the buffer before returning.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElFileTSPServer extends TElCustomTSPServer
{
  ////////////////////////////////////////////////////////////////////////////////
  // Public members
  /**
  * Creates a TSP server reply from the ServerResult and FailureInfo and saves it to a stream.
  * Returns whether the reply has been successfully created.
  */
  public final boolean saveReplyToStream(int ServerResult, int FailureInfo, TElStream Stream)
  {
    boolean result = false;
    byte[] Reply = new byte[0];

    byte[][] ReplyRef = new byte[][] { Reply };
    // createReply puts the encoded reply into ReplyRef[0], and it is copied back so the write and
    // the release below see that array.
    result = createReply(ServerResult, FailureInfo, ReplyRef);
    Reply = ReplyRef[0];
    // On failure nothing is written to Stream, but the holder is still released and false is
    // returned.
    if (result)
    {
      Stream.write(Reply, 0, (Reply == null) ? 0 : Reply.length);
    }
    ReplyRef[0] = Reply;
    SBUtils.releaseArray(ReplyRef);
    Reply = ReplyRef[0];
    return result;
  }

  /**
  * Loads TSP request bytes from the Stream, starting at its current position, and processes them.
  * Returns the result of the request processing.
  */
  public final int loadRequestFromStream(TElStream Stream)
  {
    byte[] Request = new byte[0];
    int result = 0;
    long Pos = 0;

    byte[][] RequestRef = new byte[][] { Request };
    Pos = Stream.getPosition();
    // The buffer is sized to the bytes left after the current position; for example, length 500 at
    // position 120 gives 380 bytes. The long difference is cast to int.
    SBUtils.setLength(RequestRef, (int)(Stream.getLength() - Pos));
    Request = RequestRef[0];
    Stream.read(Request, 0, (Request == null) ? 0 : Request.length);
    result = processRequest(Request);
    RequestRef[0] = Request;
    SBUtils.releaseArray(RequestRef);
    Request = RequestRef[0];
    return result;
  }


  public TElFileTSPServer(TSBBaseObject AOwner) 
  {
    super(AOwner);
  }

  public TElFileTSPServer() 
  {
  }

  public static TElFileTSPServer create__fpcvirtualclassmethod__(Class c) 
  {
    TElFileTSPServer result = null;
    result = new TElFileTSPServer();
    return result;
  }

  public static TElFileTSPServer create(Class c) 
  {
    CreateProcVar pv = new CreateProcVar();
    TElFileTSPServer result = null;
    Class[] cs = new Class[1];
    cs[0] = Class.class;
    // The procedure variable is bound to the method of this name on class c, deep-copied into pv,
    // and invoked to produce the instance.
    new CreateProcVar(c,"create__fpcvirtualclassmethod__",cs).fpcDeepCopy(pv);
    result = pv.invoke();
    return result;
  }

  private static final class CreateProcVar extends FpcBaseProcVarType
  {
    public CreateProcVar(Object inst, String methodName, Class[] argTypes)
    {
      super(inst,methodName,argTypes);
    }

    public CreateProcVar(TMethod meth)
    {
      super(meth);
    }

    public CreateProcVar()
    {
    }

    public final TElFileTSPServer invoke() 
    {
      TElFileTSPServer result = null;
      Object[] args = new Object[0];
      result = (TElFileTSPServer)invokeObjectFunc(args);
      return result;
    }

  }

}

/*
 * Extends the file-based TSP client with processReplyExt, which calls processReply and hands its
 * outputs back through the caller's one-element arrays. It also adds a create factory that reaches
 * a class method through a reflective proc-var. That class method builds the instance with the
 * no-argument constructor.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElFileTSPClient;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

class TElFileTSPClientExt extends TElFileTSPClient
{
    
    public final int processReplyExt(byte[] Reply, int[] ServerResult, int[] FailureInfo, 
        byte[][] ReplyCMS)
    {
        // The outputs are reset to null and 0 first, so they hold those values if processReply
        // throws.
        ReplyCMS[0] = null;
        ServerResult[0] = 0;
        FailureInfo[0] = 0;
        int result = 0;
        int[] serverResultBox = new int[1];
        int[] failureBox = new int[1];
        byte[][] cmsBox = new byte[1][];
        system.fpc_initialize_array_dynarr(cmsBox, 0);
        // Results go into local boxes and are copied to the caller's arrays only after
        // processReply returns. Its return value is passed through unchanged.
        int processReply = processReply(Reply, serverResultBox, failureBox, cmsBox);
        ServerResult[0] = serverResultBox[0];
        FailureInfo[0] = failureBox[0];
        ReplyCMS[0] = cmsBox[0];
        result = processReply;
        return result;
    }
    
    public TElFileTSPClientExt(TSBBaseObject Owner)
    {
        super(Owner);
    }
    
    public TElFileTSPClientExt()
    {
        super();
    }
    
    public static TElFileTSPClientExt create__fpcvirtualclassmethod__(Class<? extends 
        TElFileTSPClientExt> c)
    {
        TElFileTSPClientExt result = null;
        // The class argument is ignored, and a plain TElFileTSPClientExt is created every time.
        result = new TElFileTSPClientExt();
        return result;
    }
    
    public static TElFileTSPClientExt create(Class<? extends 
        TElFileTSPClientExt> c)
    {
        CreateProcVar pv = new CreateProcVar();
        TElFileTSPClientExt result = null;
        // Binds the method name with c as the instance and copies that proc-var into pv. Calling
        // pv.invoke then runs the bound method.
        new CreateProcVar(c, "create__fpcvirtualclassmethod__", 
            new Class[]{Class.class}).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }
    
    private static final class CreateProcVar extends 
        FpcBaseProcVarType
    {
        public CreateProcVar(Object inst, String methodName, 
            Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }
        
        public CreateProcVar(TMethod meth)
        {
            super(meth);
        }
        
        public CreateProcVar()
        {
            super();
        }
        
        public final TElFileTSPClientExt invoke()
        {
            TElFileTSPClientExt result = null;
            // The method is called with an empty argument array, and its result is cast to
            // TElFileTSPClientExt.
            result = (TElFileTSPClientExt)invokeObjectFunc(new Object[]{});
            return result;
        }
        
    }
    
}

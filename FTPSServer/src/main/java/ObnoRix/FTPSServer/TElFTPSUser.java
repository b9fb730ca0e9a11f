/*
 * Holds an FTPS user's base path and two speed limits on top of the inherited name and password,
 * and turns all five into a byte record and back. getData writes the record with writeStr and
 * writeInt, moving one offset forward field by field. setData reads the same fields in the same
 * order, so the two methods must change together. The setters and the static addUser overloads
 * fill these fields. create builds an instance through a reflective call to the
 * create__fpcvirtualclassmethod__ of the class it is given.
 */
package ObnoRix.FTPSServer;

import ObnoRix.Base.TElCustomUser;
import ObnoRix.Base.TElUsers;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElFTPSUser extends TElCustomUser 
{

    /**
     * May be null; getData then counts it as zero characters.
     */
    protected String FBasePath;
    /**
     * Both limits stay 0 until a setter, setData or the longest addUser overload assigns them.
     */
    protected int FOutgoingSpeedLimit;
    protected int FIncomingSpeedLimit;

    /**
     * Fills the buffer only when it holds at least Size[0] bytes; otherwise only the size is reported,
     * so a null or short buffer can be passed first to learn the size. Fields go out in order:
     * name, password, base path, incoming limit, outgoing limit.
     */
    public void getData(byte[][] Buffer, int[] Size)
    {
        int Offset = 0;

        /* serialized size: three strings of two bytes per char plus fixed overhead */
        Size[0] = (12 + 8 + 
            (FBasePath == null ? 0 : FBasePath.length()) * 2 + 
            (FPassword == null ? 0 : FPassword.length()) * 2 + (FName == null ? 0 : FName.length()) * 2);
        // A null buffer counts as length 0, which is always below the minimum size of 20, so a
        // null buffer is never written.
        if ((Buffer[0] == null ? 0 : Buffer[0].length) >= Size[0])
        {
            Offset = 0;

            {
                // Each block wraps Buffer[0] and Offset in one-element arrays so writeStr can move
                // the offset and hand back the array if it replaces it. Both are copied out before
                // the next field is written.
                byte[][] holder = new byte[1][];
                system.fpc_initialize_array_dynarr(holder, 0);
                byte[][] bufferRef = holder;
                bufferRef[0] = Buffer[0];
                int[] offsetRef = new int[1];
                offsetRef[0] = Offset;
                writeStr(bufferRef, offsetRef, FName);
                Buffer[0] = bufferRef[0];
                Offset = offsetRef[0];
            }

            {
                byte[][] holder = new byte[1][];
                system.fpc_initialize_array_dynarr(holder, 0);
                byte[][] bufferRef = holder;
                bufferRef[0] = Buffer[0];
                int[] offsetRef = new int[1];
                offsetRef[0] = Offset;
                writeStr(bufferRef, offsetRef, FPassword);
                Buffer[0] = bufferRef[0];
                Offset = offsetRef[0];
            }

            {
                byte[][] holder = new byte[1][];
                system.fpc_initialize_array_dynarr(holder, 0);
                byte[][] bufferRef = holder;
                bufferRef[0] = Buffer[0];
                int[] offsetRef = new int[1];
                offsetRef[0] = Offset;
                writeStr(bufferRef, offsetRef, FBasePath);
                Buffer[0] = bufferRef[0];
                Offset = offsetRef[0];
            }

            {
                byte[][] holder = new byte[1][];
                system.fpc_initialize_array_dynarr(holder, 0);
                byte[][] bufferRef = holder;
                bufferRef[0] = Buffer[0];
                int[] offsetRef = new int[1];
                offsetRef[0] = Offset;
                // The integers follow the three strings, incoming before outgoing, which is the
                // order setData reads them back.
                writeInt(bufferRef, offsetRef, getIncomingSpeedLimit());
                Buffer[0] = bufferRef[0];
                Offset = offsetRef[0];
            }

            {
                byte[][] holder = new byte[1][];
                system.fpc_initialize_array_dynarr(holder, 0);
                byte[][] bufferRef = holder;
                bufferRef[0] = Buffer[0];
                int[] offsetRef = new int[1];
                offsetRef[0] = Offset;
                writeInt(bufferRef, offsetRef, getOutgoingSpeedLimit());
                Buffer[0] = bufferRef[0];
                Offset = offsetRef[0];
            }

        }
    }

    /**
     * Reads the record getData writes: three strings, then two integers, each starting where
     * offsetRef says the previous one ended. The fields are assigned directly, without the
     * checkLocked call the setters make.
     */
    public void setData(byte[] Value, int Size)
    {
        int Offset = 0;

        Offset = 0;

        {
            int[] offsetRef = new int[1];
            offsetRef[0] = Offset;
            String text;
            text = readStr(Value, offsetRef);
            Offset = offsetRef[0];
            FName = text;
        }

        {
            int[] offsetRef = new int[1];
            offsetRef[0] = Offset;
            String text;
            text = readStr(Value, offsetRef);
            Offset = offsetRef[0];
            FPassword = text;
        }

        {
            int[] offsetRef = new int[1];
            offsetRef[0] = Offset;
            String text;
            text = readStr(Value, offsetRef);
            Offset = offsetRef[0];
            FBasePath = text;
        }

        {
            int[] offsetRef = new int[1];
            offsetRef[0] = Offset;
            int number;
            number = readInt(Value, offsetRef);
            Offset = offsetRef[0];
            FIncomingSpeedLimit = number;
        }

        {
            int[] offsetRef = new int[1];
            offsetRef[0] = Offset;
            int number;
            number = readInt(Value, offsetRef);
            Offset = offsetRef[0];
            FOutgoingSpeedLimit = number;
        }

    }

    /**
     * checkLocked runs before the assignment, here and in both speed-limit setters, so if it
     * throws the stored value is left unchanged.
     */
    public final void setBasePath(String Value)
    {
        checkLocked();
        FBasePath = Value;
    }

    public final void setOutgoingSpeedLimit(int Value)
    {
        checkLocked();
        FOutgoingSpeedLimit = Value;
    }

    public final void setIncomingSpeedLimit(int Value)
    {
        checkLocked();
        FIncomingSpeedLimit = Value;
    }

    /**
     * Always constructs a plain TElFTPSUser, whatever SelfClass names. The base path stays null
     * and both limits stay 0 when the user is handed to Users.
     */
    public static void addUser(Class<? extends TElFTPSUser> SelfClass, TElUsers Users, String UserName, String Password)
    {
        TElFTPSUser User;
        User = null;
        User = new TElFTPSUser(UserName);
        User.setPassword(Password);
        Users.addUser(User);
    }
    public static void addUser(Class<? extends TElFTPSUser> SelfClass, TElUsers Users, String UserName, String Password, String BasePath)
    {
        TElFTPSUser User;
        User = null;
        User = new TElFTPSUser(UserName);
        User.setPassword(Password);
        // The field is assigned directly on the new user, so checkLocked is not involved here.
        User.FBasePath = BasePath;
        Users.addUser(User);
    }

    public static void addUser(Class<? extends TElFTPSUser> SelfClass, TElUsers Users, String UserName, String Password, String BasePath, int OutgoingSpeedLimit, int IncomingSpeedLimit)
    {
        TElFTPSUser User;
        User = null;
        User = new TElFTPSUser(UserName);
        User.setPassword(Password);
        User.FBasePath = BasePath;
        User.FOutgoingSpeedLimit = OutgoingSpeedLimit;
        User.FIncomingSpeedLimit = IncomingSpeedLimit;
        Users.addUser(User);
    }

    public String getBasePath()
    {
        String result = "";
        result = FBasePath;
        return result;
    }

    public int getOutgoingSpeedLimit()
    {
        int result = 0;
        result = FOutgoingSpeedLimit;
        return result;
    }

    public int getIncomingSpeedLimit()
    {
        int result = 0;
        result = FIncomingSpeedLimit;
        return result;
    }

    public TElFTPSUser(String UserName)
    {
        super(UserName);
    }

    /**
     * Leaves the name to the base class's no-argument constructor.
     */
    public TElFTPSUser()
    {
    }

    /**
     * This is the method create looks up by name on SelfClass through reflection.
     */
    public static TElFTPSUser create__fpcvirtualclassmethod__(Class<? extends TElFTPSUser> SelfClass, String UserName)
    {
        TElFTPSUser result = null;
        result = new TElFTPSUser(UserName);
        return result;
    }

    public static TElFTPSUser create(Class<? extends TElFTPSUser> SelfClass, String UserName)
    {
        // pv starts empty and receives a deep copy of the bound proc var. invoke then passes
        // UserName as the sole argument and casts the returned object to TElFTPSUser.
        CreateProcVar pv = new CreateProcVar();
        TElFTPSUser result = null;
        Class[] argTypes = new Class[2];
        argTypes[0] = Class.class;
        argTypes[1] = String.class;
        /* dispatch to the virtual constructor of the given class by reflection */
        new CreateProcVar(SelfClass, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        result = pv.invoke(UserName);
        return result;
    }

    /**
     * Wraps a reflectively bound method so it can be called with one String and return a
     * TElFTPSUser. The constructors bind by target and method name, wrap an existing TMethod, or
     * leave it empty for a later deep copy.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType
    {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public CreateProcVar(TMethod meth)
        {
            super(meth);
        }

        public CreateProcVar()
        {
        }

        public final TElFTPSUser invoke(String UserName)
        {
            TElFTPSUser result = null;
            Object[] args = new Object[1];
            args[0] = UserName;
            result = (TElFTPSUser) invokeObjectFunc(args);
            return result;
        }
    }


}

/*
 * Wraps a bindable method reference for a banner handler. invoke packs the sender, user name, int
 * auth type, a TSBString banner and a byte array language tag into a five-element array for
 * invokeObjectFunc.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHAuthBannerEvent extends FpcBaseProcVarType
{
    public TSSHAuthBannerEvent(Object inst, String methodName, Class[] methodParams)
    {
        super(inst, methodName, methodParams);
    }

    public TSSHAuthBannerEvent(TMethod meth)
    {
        super(meth);
    }

    public TSSHAuthBannerEvent() {
    }

    public final void invoke(TObject Sender, String Username, int AuthType, TSBString Banner, byte[] LanguageTag)
    {
        Object args[] = new Object[5];
        args[0] = Sender;
        args[1] = Username;
        args[2] = AuthType;
        args[3] = Banner;
        args[4] = LanguageTag;
        invokeObjectFunc(args);

    }

    public interface Callback {
        void tsshAuthBannerEventCallback(TObject Sender, String Username, int AuthType, TSBString Banner, byte[] LanguageTag);
    }

    public TSSHAuthBannerEvent(Callback intf ) {
        // The method name and the five classes must stay identical to the Callback declaration
        // above, including Integer.TYPE for the int and byte[].class for the array.
        super(intf, "tsshAuthBannerEventCallback",
          new Class[] {
                TObject.class,
                String.class,
                Integer.TYPE,
                TSBString.class,
                byte[].class
          });
    }
}

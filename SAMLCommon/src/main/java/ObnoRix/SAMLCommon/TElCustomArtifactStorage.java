/*
 * Base class for artifact storage whose count, clear, add and get operations each throw a plain
 * Exception with the message Not implemented; the in-memory storage overrides all four. Each catch
 * block passes the exception out through rethrowUnchecked, which lets a checked exception leave
 * methods that declare no throws clause.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.TSBBaseObject;

public class TElCustomArtifactStorage extends TSBBaseObject {
    public int getCount() {
        try {
            int result = 0;
            throw new Exception("Not implemented");
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public TElCustomArtifactStorage() {
        super();
    }

    @Override
    public void Destroy() {
        super.Destroy();
    }

    public void clear() {
        try {
            throw new Exception("Not implemented");
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public boolean add(byte[] Handle, String Body) {
        try {
            boolean result = false;
            throw new Exception("Not implemented");
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public String get(byte[] Handle) {
        try {
            String result = "";
            throw new Exception("Not implemented");
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows any throwable without requiring it to be declared
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception object is thrown
        // unchanged; the RuntimeException return type only lets callers write throw in front of
        // the call.
        throw (T) thrown;
    }
}

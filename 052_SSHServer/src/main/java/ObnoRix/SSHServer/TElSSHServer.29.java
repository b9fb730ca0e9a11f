/*
 * Holds the server's SSH event handlers, one field per event such as opening a session, shell,
 * command, subsystem, client or server forwarding, or X11 forwarding, and exposes each through a
 * get/set pair built on FpcBaseProcVarType.fpcDeepCopy. Getters never hand out the stored field:
 * they allocate a new handler object and copy the stored one into it. Setters never replace the
 * field reference: they copy the argument's contents into the object the field already holds.
 * Neither path assigns a field, so every pair depends on its field already holding an object
 * before the first get or set.
 */
package ObnoRix.SSHServer;
import ObnoRix.SSHCommon.TElSSHClass;

import org.freepascal.rtl.FpcBaseProcVarType;

// Event handler properties: each getter returns a copy of the stored handler, each setter copies the new handler into the stored field.
public class TElSSHServer extends TElSSHClass {

    /**
     * The fourteen handler fields are protected, so subclasses reach them directly without the
     * copying that the public accessors do. Each field keeps one object identity for the life of
     * the server, because the setters only overwrite its contents.
     */
    protected TSSHBeforeOpenX11ForwardingEvent FOnBeforeOpenX11Forwarding;

    protected TSSHOpenSessionEvent FOnOpenSession;

    protected TSSHOpenShellEvent FOnOpenShell;

    protected TSSHOpenCommandEvent FOnOpenCommand;

    protected TSSHOpenSubsystemEvent FOnOpenSubsystem;

    protected TSSHOpenClientForwardingEvent FOnOpenClientForwarding;

    protected TSSHOpenServerForwardingEvent FOnOpenServerForwarding;

    protected TSSHOpenX11ForwardingEvent FOnOpenX11Forwarding;

    protected TSSHServerForwardingFailedEvent FOnServerForwardingFailed;

    protected TSSHServerForwardingRequestEvent FOnServerForwardingRequest;

    protected TSSHServerForwardingCancelEvent FOnServerForwardingCancel;

    protected TSSHX11ForwardingRequestEvent FOnX11ForwardingRequest;

    protected TSSHTerminalRequestEvent FOnTerminalRequest;

    protected TSSHSpecialMessageEvent FOnSpecialMessageReceived;

    public TSSHBeforeOpenX11ForwardingEvent getOnBeforeOpenX11Forwarding() {
        // A new instance is created on every call, so two calls return two distinct objects even
        // when the handler has not changed in between.
        TSSHBeforeOpenX11ForwardingEvent result = new TSSHBeforeOpenX11ForwardingEvent();
        ((FpcBaseProcVarType) FOnBeforeOpenX11Forwarding).fpcDeepCopy(result);
        // The caller owns this copy, and the stored handler is not reachable through it; changing
        // the returned object leaves the server's handler as it was.
        return result;
    }

    /**
     * Here the argument is the copy source and the field is the destination, the reverse of the
     * getter, so newValue must not be null. After the call the server keeps no reference to
     * newValue, and later changes to that object do not reach the stored handler.
     */
    public void setOnBeforeOpenX11Forwarding(TSSHBeforeOpenX11ForwardingEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnBeforeOpenX11Forwarding);
    }

    public TSSHOpenSessionEvent getOnOpenSession() {
        TSSHOpenSessionEvent result = new TSSHOpenSessionEvent();
        ((FpcBaseProcVarType) FOnOpenSession).fpcDeepCopy(result);
        return result;
    }

    /**
     * Passing in the object just returned by getOnOpenSession copies the same contents back, so
     * the stored handler ends up equal to what it was before.
     */
    public void setOnOpenSession(TSSHOpenSessionEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnOpenSession);
    }

    public TSSHOpenShellEvent getOnOpenShell() {
        TSSHOpenShellEvent result = new TSSHOpenShellEvent();
        ((FpcBaseProcVarType) FOnOpenShell).fpcDeepCopy(result);
        return result;
    }

    public void setOnOpenShell(TSSHOpenShellEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnOpenShell);
    }

    public TSSHOpenCommandEvent getOnOpenCommand() {
        TSSHOpenCommandEvent result = new TSSHOpenCommandEvent();
        ((FpcBaseProcVarType) FOnOpenCommand).fpcDeepCopy(result);
        return result;
    }

    public void setOnOpenCommand(TSSHOpenCommandEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnOpenCommand);
    }

    public TSSHOpenSubsystemEvent getOnOpenSubsystem() {
        TSSHOpenSubsystemEvent result = new TSSHOpenSubsystemEvent();
        ((FpcBaseProcVarType) FOnOpenSubsystem).fpcDeepCopy(result);
        return result;
    }

    public void setOnOpenSubsystem(TSSHOpenSubsystemEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnOpenSubsystem);
    }

    public TSSHOpenClientForwardingEvent getOnOpenClientForwarding() {
        TSSHOpenClientForwardingEvent result = new TSSHOpenClientForwardingEvent();
        ((FpcBaseProcVarType) FOnOpenClientForwarding).fpcDeepCopy(result);
        return result;
    }

    public void setOnOpenClientForwarding(TSSHOpenClientForwardingEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnOpenClientForwarding);
    }

    public TSSHOpenServerForwardingEvent getOnOpenServerForwarding() {
        TSSHOpenServerForwardingEvent result = new TSSHOpenServerForwardingEvent();
        ((FpcBaseProcVarType) FOnOpenServerForwarding).fpcDeepCopy(result);
        return result;
    }

    public void setOnOpenServerForwarding(TSSHOpenServerForwardingEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnOpenServerForwarding);
    }

    public TSSHOpenX11ForwardingEvent getOnOpenX11Forwarding() {
        TSSHOpenX11ForwardingEvent result = new TSSHOpenX11ForwardingEvent();
        ((FpcBaseProcVarType) FOnOpenX11Forwarding).fpcDeepCopy(result);
        return result;
    }

    public void setOnOpenX11Forwarding(TSSHOpenX11ForwardingEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnOpenX11Forwarding);
    }

    /**
     * Failed, request and cancel forwarding handlers are kept in three separate fields, so setting
     * one of them never alters the other two.
     */
    public TSSHServerForwardingFailedEvent getOnServerForwardingFailed() {
        TSSHServerForwardingFailedEvent result = new TSSHServerForwardingFailedEvent();
        ((FpcBaseProcVarType) FOnServerForwardingFailed).fpcDeepCopy(result);
        return result;
    }

    public void setOnServerForwardingFailed(TSSHServerForwardingFailedEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnServerForwardingFailed);
    }

    public TSSHServerForwardingRequestEvent getOnServerForwardingRequest() {
        TSSHServerForwardingRequestEvent result = new TSSHServerForwardingRequestEvent();
        ((FpcBaseProcVarType) FOnServerForwardingRequest).fpcDeepCopy(result);
        return result;
    }

    public void setOnServerForwardingRequest(TSSHServerForwardingRequestEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnServerForwardingRequest);
    }

    public TSSHServerForwardingCancelEvent getOnServerForwardingCancel() {
        TSSHServerForwardingCancelEvent result = new TSSHServerForwardingCancelEvent();
        ((FpcBaseProcVarType) FOnServerForwardingCancel).fpcDeepCopy(result);
        return result;
    }

    public void setOnServerForwardingCancel(TSSHServerForwardingCancelEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnServerForwardingCancel);
    }

    public TSSHX11ForwardingRequestEvent getOnX11ForwardingRequest() {
        TSSHX11ForwardingRequestEvent result = new TSSHX11ForwardingRequestEvent();
        ((FpcBaseProcVarType) FOnX11ForwardingRequest).fpcDeepCopy(result);
        return result;
    }

    public void setOnX11ForwardingRequest(TSSHX11ForwardingRequestEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnX11ForwardingRequest);
    }

    public TSSHTerminalRequestEvent getOnTerminalRequest() {
        TSSHTerminalRequestEvent result = new TSSHTerminalRequestEvent();
        ((FpcBaseProcVarType) FOnTerminalRequest).fpcDeepCopy(result);
        return result;
    }

    public void setOnTerminalRequest(TSSHTerminalRequestEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnTerminalRequest);
    }

    public TSSHSpecialMessageEvent getOnSpecialMessageReceived() {
        TSSHSpecialMessageEvent result = new TSSHSpecialMessageEvent();
        ((FpcBaseProcVarType) FOnSpecialMessageReceived).fpcDeepCopy(result);
        return result;
    }

    /**
     * Copying a handler from one server to another through these accessors moves only contents;
     * the two servers still hold separate handler objects afterwards.
     */
    public void setOnSpecialMessageReceived(TSSHSpecialMessageEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnSpecialMessageReceived);
    }

    /**
     * Static method with an empty body; calling it does nothing and touches none of the handler
     * fields.
     */
    public static void fpc_init_typed_consts_helper() {
    }

    /**
     * Lets any Throwable, including a checked exception, leave a method without a throws clause
     * for it. The declared RuntimeException return type never yields a value. It only allows a
     * caller to write throw rethrow$(e), so that Java's flow analysis treats the statement as
     * ending that path.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // T is erased, so this cast performs no runtime check and the original object is thrown
        // unchanged, without a ClassCastException for checked types.
        throw (T) thrown;
    }
}

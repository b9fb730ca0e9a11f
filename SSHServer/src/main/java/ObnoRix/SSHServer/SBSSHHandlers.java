/*
 * Holds a single package-level message stating that a handler must be synchronous.
 */
package ObnoRix.SSHServer;

public final class SBSSHHandlers {
  static final String SHandlerMustBeSynchronous = "Handler must be synchronous";
}

/*
 * A public final class with an empty body and no members.
 */
package ObnoRix.SSHServer;

public final class SBSSHForwardingHandlers {
}

/*
 * A public final class whose body is empty; it has no members.
 */
package ObnoRix.SSHServer;

public final class SBSSHConnectionHandler {
}

package ObnoRix.SSHServer;

public final class SSHBBoxSrvJava {
}

package ObnoRix.SSHClient;

/**
 * How a key that comes with an X.509 certificate is offered in public key authentication:
 * camAuto offers it under the algorithm its key blob names (x509v3-sign-rsa for a certificate
 * key, the plain key algorithm otherwise).
 */
public enum TSBSSHCertAuthMode {
	camAuto;

	public int fpcOrdinal() {
		return ordinal();
	}
}

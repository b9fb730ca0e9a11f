package ObnoRix.SSHCommon;

/**
 * The file format TElSSHKey loads and saves keys in:
 * kfOpenSSH - public keys as one "ssh-rsa AAAA... comment" line, private keys as PEM blocks
 *   ("-----BEGIN RSA PRIVATE KEY-----", optionally encrypted); openssh-key-v1 blocks are read too;
 * kfIETF - public keys as RFC 4716 blocks ("---- BEGIN SSH2 PUBLIC KEY ----"), private keys in the
 *   "---- BEGIN SSH2 ENCRYPTED PRIVATE KEY ----" format;
 * kfPuTTY - PuTTY key files (version 2), public keys as RFC 4716 blocks;
 * kfX509 - a key that comes with its X.509 certificate;
 * kfBinary - public keys as the SSH key blob, private keys as DER (PKCS#1 RSAPrivateKey, the DSA
 *   private key sequence, ECPrivateKey);
 * kfSSH1 - SSH version 1 RSA keys ("bits e n comment" lines, "SSH PRIVATE KEY FILE FORMAT 1.1");
 * kfPGP - keys taken from PGP keys (TElSSHPGPKey).
 */
public enum TSBSSHKeyFormat {
	kfOpenSSH,
	kfIETF,
	kfPuTTY,
	kfX509,
	kfBinary,
	kfSSH1,
	kfPGP;

	public int fpcOrdinal() {
		return ordinal();
	}
}

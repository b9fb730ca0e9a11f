/*
 * A package-private record of public fields: eight byte arrays, a TElSSHServer reference named
 * self and the PublicKeyAuth flag. The empty constructor assigns none of them.
 */
package ObnoRix.SSHServer;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBSSHServerSsh2ValidateUserauthSignatureVars extends FpcBaseRecordType {
  public TSBSSHServerSsh2ValidateUserauthSignatureVars() {
  }

  public byte[] Src;
  public TElSSHServer self;
  public byte[] Username;
  public byte[] ServiceName;
  public boolean PublicKeyAuth;
  public byte[] AlgName;
  public byte[] KeyBlob;
  public byte[] ClientHostname;
  public byte[] ClientUsername;
  public byte[] hiddenSrc;
}

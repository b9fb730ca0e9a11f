package ObnoRix.SSHServer;

import org.freepascal.rtl.FpcBaseRecordType;

final class AuthScope extends FpcBaseRecordType {
  public AuthScope() {
  }

  public byte[] Src;
  public TElSSHServer server;
  public byte[] Username;
  public byte[] ServiceName;
  public boolean PublicKeyAuth;
  public byte[] AlgName;
  public byte[] KeyBlob;
  public byte[] ClientHostname;
  public byte[] ClientUsername;
  public byte[] hiddenSrc;
}

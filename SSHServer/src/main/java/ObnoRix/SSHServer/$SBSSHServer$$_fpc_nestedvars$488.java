package ObnoRix.SSHServer;

import org.freepascal.rtl.FpcBaseRecordType;

final class $SBSSHServer$$_fpc_nestedvars$488 extends FpcBaseRecordType {
  public $SBSSHServer$$_fpc_nestedvars$488() {
  }

  public byte[] Src;
  public TElSSHServer $self;
  public byte[] Username;
  public byte[] ServiceName;
  public boolean PublicKeyAuth;
  public byte[] AlgName;
  public byte[] KeyBlob;
  public byte[] ClientHostname;
  public byte[] ClientUsername;
  public byte[] $hiddenSrc;
}

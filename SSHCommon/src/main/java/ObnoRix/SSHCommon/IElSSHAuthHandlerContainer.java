package ObnoRix.SSHCommon;

/**
* Manages the authentication handlers of an SSH component.
*/
public interface IElSSHAuthHandlerContainer
{
  TElSSHClass getControl();

  void addAuthHandler(TElSSHAuthHandler AHandler);

  void removeAuthHandler(TElSSHAuthHandler AHandler);

  /**
   * Idx is passed to implementations unchanged; range handling is up to them.
   */
  TElSSHAuthHandler getAuthHandler(int Idx);

}

/*
 * Holds proxy connection settings, namely host, port, proxy type code and credentials, as plain
 * fields with getters and setters, plus assign to copy all five from another instance.
 */
package ObnoRix.FTPSClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TSBBaseObject;

public class TElFTPProxySettings extends TSBBaseObject
{
  protected String            FHost;
  /**
   * The password is kept in a plain String and returned unchanged by getPassword.
   */
  protected String            FPassword;
  protected int               FPort;
  protected short             FProxyType;
  protected String            FUsername;

  /**
   * Host and credentials start as empty strings; port and proxy type keep Java's default of zero.
   */
  public TElFTPProxySettings()  
  {
    super();
    FHost = SBStrUtils.EmptyString;
    FUsername = SBStrUtils.EmptyString;
    FPassword = SBStrUtils.EmptyString;
  } 

  /**
   * Copies all five fields from Source, which must not be null because its fields are read
   * directly.
   */
  public void assign(TElFTPProxySettings Source)
  {
    FHost = Source.FHost;
    FPassword = Source.FPassword;
    FPort = Source.FPort;
    FProxyType = Source.FProxyType;
    FUsername = Source.FUsername;
  }

  public String getHost()
  {
    String result = "";
    result = FHost;	
    return result;
  }


  public void setHost(String value)
  {
    FHost = value;
  }

  public String getPassword()
  {
    String result = "";
    result = FPassword;	
    return result;
  }

  public void setPassword(String value)
  {
    FPassword = value;
  }


  public int getPort()
  {
    int result = 0;
    result = FPort;	
    return result;
  }


  public void setPort(int value)
  {
    FPort = value;
  }


  public short getProxyType()
  {
    short result = 0;
    result = FProxyType;	
    return result;
  }


  public void setProxyType(short value)
  {
    FProxyType = value;
  }


  public String getUsername()
  {
    String result = "";
    result = FUsername;	
    return result;
  }


  public void setUsername(String value)
  {
    FUsername = value;
  }
  
}

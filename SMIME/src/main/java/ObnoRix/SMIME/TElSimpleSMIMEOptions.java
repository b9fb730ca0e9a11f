/*
 * Holds signing and encryption settings as protected fields: whether to sign, to encrypt and in
 * which order, the MIC algorithm name, a symmetric algorithm identifier and key length,
 * issuer-certificate inclusion, signing time, key alignment and a crypto provider manager. The
 * constructor sets defaults. Getter and setter pairs read and write the fields with no checks.
 * assign copies settings from another instance, and Destroy drops the manager and releases the MIC
 * string before the base teardown.
 */
package ObnoRix.SMIME;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

public class TElSimpleSMIMEOptions extends TSBBaseObject
{
  protected boolean fSignBeforeCrypt;
  protected boolean FEncryptMessage;
  protected boolean FSignMessage;
  protected boolean FSignOnlyClearFormat;
  protected boolean FSignRootHeader;
  protected String FMicalg;
  protected int FEncryptAlgorithm;
  protected int FEncryptBitsInKey;
  protected boolean FIncludeIssuerCertificates;
  protected java.util.Date FSignTime;
  protected boolean FAlignEncryptedKey = (boolean) false;
  protected TElCustomCryptoProviderManager FCryptoProviderManager = (TElCustomCryptoProviderManager) null;
  protected boolean FIgnoreCertAddress;
  protected TElSimpleSMIMEMessage FMessage;
  public final void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
  {
    FCryptoProviderManager = Value;
  }

  
  
  
  /**
   * Copies the settings fields from Source, which must not be null. The crypto provider manager,
   * FIgnoreCertAddress and FMessage keep this instance's values.
   */
  public final void assign(TElSimpleSMIMEOptions Source)
  {
    fSignBeforeCrypt = Source.fSignBeforeCrypt;
    FEncryptMessage = Source.FEncryptMessage;
    FSignMessage = Source.FSignMessage;
    FSignOnlyClearFormat = Source.FSignOnlyClearFormat;
    FSignRootHeader = Source.FSignRootHeader;
    FMicalg = Source.FMicalg;
    FEncryptAlgorithm = Source.FEncryptAlgorithm;
    FEncryptBitsInKey = Source.FEncryptBitsInKey;
    FIncludeIssuerCertificates = Source.FIncludeIssuerCertificates;
    // Plain reference assignment, so both option objects share one Date instance; changing it
    // through one is seen by the other.
    FSignTime = Source.FSignTime;
    FAlignEncryptedKey = Source.FAlignEncryptedKey;
  }


  /**
   * Defaults: 128 key bits, "sha1" MIC, sign before encrypt. FEncryptMessage, FSignMessage,
   * FSignRootHeader and FIncludeIssuerCertificates stay false by Java defaults, and FSignTime
   * stays null.
   */
  public TElSimpleSMIMEOptions()  
  {
    super();
    // default symmetric algorithm identifier
    FEncryptAlgorithm = 28675;
    FEncryptBitsInKey = 128;
    FIgnoreCertAddress = false;
    FMicalg = "sha1";
    fSignBeforeCrypt = true;
    FSignOnlyClearFormat = false;
  }


  /**
   * Clears the manager reference through its setter, then releases the MIC string, and calls the
   * base Destroy last so teardown runs from subclass to base.
   */
  public void Destroy()
       
  {
    setCryptoProviderManager((TElCustomCryptoProviderManager) null);
    // The one-element array lets SBUtils.releaseString replace the string, since Java passes the
    // reference by value.
    String[] micAlgHolder = new String[1];
    system.fpc_initialize_array_unicodestring(micAlgHolder, 0);
    micAlgHolder[0] = FMicalg;
    SBUtils.releaseString(micAlgHolder);
    // Stores back whatever releaseString left in the holder, so FMicalg reflects the released
    // value.
    FMicalg = micAlgHolder[0];
    super.Destroy();
  }


  public TElCustomCryptoProviderManager getCryptoProviderManager()
  {
    TElCustomCryptoProviderManager result = null;
    result = FCryptoProviderManager;
    return result;
  }


  public boolean getEncryptMessage()
  {
    boolean result = false;
    result = FEncryptMessage;
    return result;
  }


  public void setEncryptMessage(boolean value)
  {
    FEncryptMessage = value;
  }


  public boolean getSignMessage()
  {
    boolean result = false;
    result = FSignMessage;
    return result;
  }


  public void setSignMessage(boolean value)
  {
    FSignMessage = value;
  }


  public boolean getSignBeforeCrypt()
  {
    boolean result = false;
    result = fSignBeforeCrypt;
    return result;
  }


  public void setSignBeforeCrypt(boolean value)
  {
    fSignBeforeCrypt = value;
  }


  public boolean getSignOnlyClearFormat()
  {
    boolean result = false;
    result = FSignOnlyClearFormat;
    return result;
  }


  public void setSignOnlyClearFormat(boolean value)
  {
    FSignOnlyClearFormat = value;
  }


  public String getMicAlg()
  {
    String result = "";
    result = FMicalg;
    return result;
  }


  /**
   * Stored as given with no check on the name; null or unknown names are passed on to whatever
   * later reads getMicAlg.
   */
  public void setMicAlg(String value)
  {
    FMicalg = value;
  }


  public int getEncryptAlgorithm()
  {
    int result = 0;
    result = FEncryptAlgorithm;
    return result;
  }


  public void setEncryptAlgorithm(int value)
  {
    FEncryptAlgorithm = value;
  }


  /**
   * Accessor pair for FEncryptBitsInKey, whose default is 128; setEnryptBitsInKey accepts any int,
   * including zero or negative values.
   */
  public int getEnryptBitsInKey()
  {
    int result = 0;
    result = FEncryptBitsInKey;
    return result;
  }


  public void setEnryptBitsInKey(int value)
  {
    FEncryptBitsInKey = value;
  }


  public boolean getIncludeIssuerCertificates()
  {
    boolean result = false;
    result = FIncludeIssuerCertificates;
    return result;
  }


  public void setIncludeIssuerCertificates(boolean value)
  {
    FIncludeIssuerCertificates = value;
  }


  public boolean getSignRootHeader()
  {
    boolean result = false;
    result = FSignRootHeader;
    return result;
  }


  public void setSignRootHeader(boolean value)
  {
    FSignRootHeader = value;
  }


  /**
   * Returns the stored Date itself, not a copy, so a caller mutating it changes this option; null
   * unless set.
   */
  public java.util.Date getSignTime()
  {
    java.util.Date result = null;
    result = FSignTime;
    return result;
  }


  public void setSignTime(java.util.Date value)
  {
    FSignTime = value;
  }


  public boolean getAlignEncryptedKey()
  {
    boolean result = false;
    result = FAlignEncryptedKey;
    return result;
  }


  public void setAlignEncryptedKey(boolean value)
  {
    FAlignEncryptedKey = value;
  }


  public boolean getIgnoreCertAddress()
  {
    boolean result = false;
    result = FIgnoreCertAddress;
    return result;
  }


  public void setIgnoreCertAddress(boolean value)
  {
    FIgnoreCertAddress = value;
  }

}

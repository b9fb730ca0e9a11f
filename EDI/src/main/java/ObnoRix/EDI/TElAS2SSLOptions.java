/*
 * Exposes the SSL settings of a TElHTTPSClient as a separate options object that holds no settings
 * of its own. Each accessor casts FClient to TElCustomSimpleSSLClient and forwards the call, so
 * reads reflect the client's current state and writes change the client directly. Several names
 * differ from the client's own: current cipher suite, current compression, server extensions and
 * options map to getCipherSuite, getCompressionAlgorithm, getPeerExtensions and getSSLOptions.
 * assign copies only part of another instance's settings.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TSBRenegotiationAttackPreventionMode;

import org.freepascal.rtl.system;

public class TElAS2SSLOptions extends TSBBaseObject {
  /**
   * The client that every accessor delegates to; only the constructor taking a client sets it.
   */
  TElHTTPSClient FClient;
  
  public final boolean getActive() {
    boolean result = false;
    result = ((TElCustomSimpleSSLClient)FClient).getActive();
    return result;
  }
  
  public final TElCustomCertStorage getCertStorage() {
    TElCustomCertStorage result = null;
    result = ((TElCustomSimpleSSLClient)FClient).getCertStorage();
    return result;
  }
  
  public final TElCustomCertStorage getClientCertStorage() {
    TElCustomCertStorage result = null;
    result = ((TElCustomSimpleSSLClient)FClient).getClientCertStorage();
    return result;
  }
  
  /**
   * Reads the client's parameterless getCipherSuite, not the per-index flag from
   * getCipherSuite(Index).
   */
  public final short getCurrentCipherSuite() {
    short result = 0;
    result = ((TElCustomSimpleSSLClient)FClient).getCipherSuite();
    return result;
  }
  
  /**
   * Maps to the parameterless getCompressionAlgorithm, unlike the indexed
   * getCompressionAlgorithm(Index).
   */
  public final short getCurrentCompression() {
    short result = 0;
    result = ((TElCustomSimpleSSLClient)FClient).getCompressionAlgorithm();
    return result;
  }
  
  public final short getCurrentVersion() {
    short result = 0;
    result = ((TElCustomSimpleSSLClient)FClient).getCurrentVersion();
    return result;
  }
  
  public final TElClientSSLExtensions getExtensions() {
    TElClientSSLExtensions result = null;
    result = ((TElCustomSimpleSSLClient)FClient).getExtensions();
    return result;
  }
  
  /**
   * The server's extensions are the client's peer extensions.
   */
  public final TElCustomSSLExtensions getServerExtensions() {
    TElCustomSSLExtensions result = null;
    result = ((TElCustomSimpleSSLClient)FClient).getPeerExtensions();
    return result;
  }
  
  public final short getVersions() {
    short result = 0;
    result = ((TElCustomSimpleSSLClient)FClient).getVersions();
    return result;
  }
  
  public final TSBRenegotiationAttackPreventionMode getRenegotiationAttackPreventionMode() {
    TSBRenegotiationAttackPreventionMode result = TSBRenegotiationAttackPreventionMode.rapmCompatible;
    result = ((TElCustomSimpleSSLClient)FClient).getRenegotiationAttackPreventionMode();
    return result;
  }
  
  public final void setCertStorage(TElCustomCertStorage Value) {
    ((TElCustomSimpleSSLClient)FClient).setCertStorage(Value);
  }
  
  public final void setClientCertStorage(TElCustomCertStorage Value) {
    ((TElCustomSimpleSSLClient)FClient).setClientCertStorage(Value);
  }
  
  /**
   * Calls assign on the client's existing extensions object instead of replacing it.
   */
  public final void setExtensions(TElClientSSLExtensions Value) {
    ((TElCustomSimpleSSLClient)FClient).getExtensions().assign(Value);
  }
  
  /**
   * Assigns into the client's existing peer-extensions object rather than replacing the reference.
   */
  public final void setServerExtensions(TElCustomSSLExtensions Value) {
    ((TElCustomSimpleSSLClient)FClient).getPeerExtensions().assign(Value);
  }
  
  public final void setVersions(short Value) {
    ((TElCustomSimpleSSLClient)FClient).setVersions(Value);
  }
  
  public final void setRenegotiationAttackPreventionMode(TSBRenegotiationAttackPreventionMode Value) {
    ((TElCustomSimpleSSLClient)FClient).setRenegotiationAttackPreventionMode(Value);
  }
  
  public final String getSRPPassword() {
    String result = "";
    result = ((TElCustomSimpleSSLClient)FClient).getSRPPassword();
    return result;
  }
  
  public final String getSRPUserName() {
    String result = "";
    result = ((TElCustomSimpleSSLClient)FClient).getSRPUserName();
    return result;
  }
  
  public final void setSRPPassword(String Value) {
    ((TElCustomSimpleSSLClient)FClient).setSRPPassword(Value);
  }
  
  public final void setSRPUserName(String Value) {
    ((TElCustomSimpleSSLClient)FClient).setSRPUserName(Value);
  }
  
  /**
   * Index selects one compression algorithm; the result is the client's on/off flag for it.
   */
  public final boolean getCompressionAlgorithm(short Index) {
    boolean result = false;
    result = ((TElCustomSimpleSSLClient)FClient).getCompressionAlgorithm(Index);
    return result;
  }
  
  public final void setCompressionAlgorithm(short Index, boolean Value) {
    ((TElCustomSimpleSSLClient)FClient).setCompressionAlgorithm(Index, Value);
  }
  
  /**
   * Per-suite enabled flag keyed by Index; the priority for the same Index is read separately
   * through getCipherSuitePriority.
   */
  public final boolean getCipherSuite(short Index) {
    boolean result = false;
    result = ((TElCustomSimpleSSLClient)FClient).getCipherSuite(Index);
    return result;
  }
  
  public final void setCipherSuite(short Index, boolean Value) {
    ((TElCustomSimpleSSLClient)FClient).setCipherSuite(Index, Value);
  }
  
  public final int getCipherSuitePriority(short Index) {
    int result = 0;
    result = ((TElCustomSimpleSSLClient)FClient)
      .getCipherSuitePriority(Index);
    return result;
  }
  
  public final void setCipherSuitePriority(short Index, int Value) {
    ((TElCustomSimpleSSLClient)FClient)
      .setCipherSuitePriority(Index, Value);
  }
  
  /**
   * Reads the client's SSLOptions value under a shorter name.
   */
  public final short getOptions() {
    short result = 0;
    result = ((TElCustomSimpleSSLClient)FClient).getSSLOptions();
    return result;
  }
  
  public final void setOptions(short Value) {
    ((TElCustomSimpleSSLClient)FClient).setSSLOptions(Value);
  }
  
  public TElAS2SSLOptions(TElHTTPSClient AClient) {
    super();
    FClient = AClient;
  }
  
  /**
   * Copies five settings from Source's client: cert storage, client cert storage, versions, SRP
   * password and SRP user name. Cipher suites, priorities, compression, extensions, options and
   * renegotiation mode stay as they are on this client. The storage objects are passed on as the
   * source holds them. Source must wrap a client, because each line reads from Source.FClient.
   */
  public final void assign(TElAS2SSLOptions Source) {
    ((TElCustomSimpleSSLClient)FClient)
      .setCertStorage(((TElCustomSimpleSSLClient)(Source.FClient))
      .getCertStorage());
    ((TElCustomSimpleSSLClient)FClient)
      .setClientCertStorage(((TElCustomSimpleSSLClient)(Source.FClient))
      .getClientCertStorage());
    ((TElCustomSimpleSSLClient)FClient)
      .setVersions(((TElCustomSimpleSSLClient)(Source.FClient))
      .getVersions());
    ((TElCustomSimpleSSLClient)FClient)
      .setSRPPassword(((TElCustomSimpleSSLClient)(Source.FClient))
      .getSRPPassword());
    ((TElCustomSimpleSSLClient)FClient)
      .setSRPUserName(((TElCustomSimpleSSLClient)(Source.FClient))
      .getSRPUserName());
  }
  
  /**
   * Validity and Reason are in/out parameters and need at least one element each. Their first
   * elements are copied into new one-element boxes, the client updates those boxes, and the
   * results are written back. The cvOk initial value is overwritten by Validity[0] before the
   * call.
   */
  public final void internalValidate(TSBCertificateValidity[] Validity, int[] Reason) {
    TElCustomSimpleSSLClient client = (TElCustomSimpleSSLClient)FClient;
    TSBCertificateValidity[] validityBox = new TSBCertificateValidity[1];
    system.fpc_initialize_array_object(validityBox, 0, TSBCertificateValidity.cvOk);
    TSBCertificateValidity[] validityArg = validityBox;
    validityArg[0]= Validity[0];
    int[] reasonBox = new int[1];
    reasonBox[0]= Reason[0];
    client.internalValidate(validityArg, reasonBox);
    Validity[0]= validityArg[0];
    Reason[0]= reasonBox[0];
  }
  
  /**
   * Forwards to the client, since this object keeps no state of its own.
   */
  public final void renegotiateCiphers() {
    ((TElCustomSimpleSSLClient)FClient).renegotiateCiphers();
  }
  
  /**
   * Leaves FClient null, and every accessor dereferences it, so only an instance built with a
   * client is usable.
   */
  public TElAS2SSLOptions() {
    super();
  }
}

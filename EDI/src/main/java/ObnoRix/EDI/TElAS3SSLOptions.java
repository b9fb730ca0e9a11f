/*
 * Exposes the TLS settings of a TElSimpleFTPSClient as an options object. Every getter and setter
 * forwards to the client in FClient, so this object keeps no TLS state of its own. Writes
 * therefore act on the shared client at once, and reads return the client's current values, such
 * as the cipher suite, compression and version in use. assign copies a fixed subset of settings
 * between the clients behind two option objects. internalValidate passes certificate validation
 * through to the client, using one-element arrays as in/out parameters.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.FTPSClient.TElSimpleFTPSClient;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TSBSSLMode;

public class TElAS3SSLOptions extends TSBBaseObject
{
	/**
	 * Client whose settings are read and written. Only the reference is stored, so other holders
	 * of the same client see every change made here.
	 */
	TElSimpleFTPSClient FClient;

    public final boolean getActive()
    {
        boolean result = false;
        result = FClient.getActive();
        return result;
    }

    public final TElCustomCertStorage getCertStorage()
    {
        TElCustomCertStorage result = null;
        result = FClient.getCertStorage();
        return result;
    }

    public final TElCustomCertStorage getClientCertStorage()
    {
        TElCustomCertStorage result = null;
        result = FClient.getClientCertStorage();
        return result;
    }

    /**
     * Reports the suite the client currently uses, unlike getCipherSuite(Index), which reports
     * whether one indexed suite is enabled.
     */
    public final short getCurrentCipherSuite()
    {
        short result = 0;
        result = FClient.getCipherSuite();
        return result;
    }

    public final short getCurrentCompression()
    {
        short result = 0;
        result = FClient.getCompressionAlgorithm();
        return result;
    }

    /**
     * Current version comes from the client's getVersion, while getVersions and setVersions work
     * on the client's separate Versions value.
     */
    public final short getCurrentVersion()
    {
        short result = 0;
        result = FClient.getVersion();
        return result;
    }

    /**
     * Enabled maps to the client's UseSSL flag; setEnabled writes the same flag.
     */
    public final boolean getEnabled()
    {
        boolean result = false;
        result = FClient.getUseSSL();
        return result;
    }

    public final TElClientSSLExtensions getExtensions()
    {
        TElClientSSLExtensions result = null;
        result = FClient.getExtensions();
        return result;
    }

    public final TSBSSLMode getMode()
    {
        TSBSSLMode result = TSBSSLMode.smImplicit;
        result = FClient.getSSLMode();
        return result;
    }

    /**
     * ResumeSessions maps to the client's session-resumption flag, read and written here under a
     * shorter name.
     */
    public final boolean getResumeSessions()
    {
        boolean result = false;
        result = FClient.getUseSSLSessionResumption();
        return result;
    }

    /**
     * Returns the extensions reported by the client as the peer's, kept apart from the client-side
     * set returned by getExtensions.
     */
    public final TElCustomSSLExtensions getServerExtensions()
    {
        TElCustomSSLExtensions result = null;
        result = FClient.getPeerExtensions();
        return result;
    }

    public final short getVersions()
    {
        short result = 0;
        result = FClient.getVersions();
        return result;
    }

    public final void setCertStorage(TElCustomCertStorage Value)
    {
        FClient.setCertStorage(Value);
    }

    public final void setClientCertStorage(TElCustomCertStorage Value)
    {
        FClient.setClientCertStorage(Value);
    }

    public final void setEnabled(boolean Value)
    {
        FClient.setUseSSL(Value);
    }

    public final void setMode(TSBSSLMode Value)
    {
        FClient.setSSLMode(Value);
    }

    public final void setResumeSessions(boolean Value)
    {
        FClient.setUseSSLSessionResumption(Value);
    }

    public final void setVersions(short Value)
    {
        FClient.setVersions(Value);
    }

    //*******data protection level******
    public final boolean getEncryptData()
    {
        boolean result = false;
        result = FClient.getEncryptDataChannel();
        return result;
    }

    /**
     * Writes the client's data-channel encryption flag, which is independent of Enabled and its
     * UseSSL flag.
     */
    public final void setEncryptData(boolean Value)
    {
        FClient.setEncryptDataChannel(Value);
    }

    /**
     * Index selects a cipher suite; the result is the client's enabled flag for that suite.
     */
    public final boolean getCipherSuite(short Index)
    {
        boolean result = false;
        result = FClient.getCipherSuite(Index);
        return result;
    }

    public final int getCipherSuitePriority(short Index)
    {
        int result = 0;
        result = FClient.getCipherSuitePriority(Index);
        return result;
    }

    public final boolean getCompressionAlgorithm(short Index)
    {
        boolean result = false;
        result = FClient.getCompressionAlgorithm(Index);
        return result;
    }

    /**
     * Changes the enabled flag of one suite on the client. assign does not copy these per-suite
     * flags.
     */
    public final void setCipherSuite(short Index, boolean Value)
    {
        FClient.setCipherSuite(Index, Value);
    }

    public final void setCipherSuitePriority(short Index, int Value)
    {
        FClient.setCipherSuitePriority(Index, Value);
    }

    public final void setCompressionAlgorithm(short Index, boolean Value)
    {
        FClient.setCompressionAlgorithm(Index, Value);
    }

    public TElAS3SSLOptions(TElSimpleFTPSClient AClient)
    {
        super();
        FClient = AClient;
    }

    /**
     * Copies seven settings from Source's client into this one: storages, data-channel encryption,
     * mode, UseSSL, resumption and versions. Cipher suites, their priorities, compression flags
     * and extensions are not copied, so they keep this client's values.
     */
    public final void assign(TElAS3SSLOptions Source)
    {
        FClient.setCertStorage(Source.FClient.getCertStorage());
        FClient.setClientCertStorage(Source.FClient.getClientCertStorage());
        FClient.setEncryptDataChannel(Source.FClient.getEncryptDataChannel());
        FClient.setSSLMode(Source.FClient.getSSLMode());
        FClient.setUseSSL(Source.FClient.getUseSSL());
        FClient.setUseSSLSessionResumption(Source.FClient.getUseSSLSessionResumption());
        FClient.setVersions(Source.FClient.getVersions());
    }

    /**
     * Copies the caller's first elements into fresh one-element arrays, lets the client update
     * them, then writes the results back. Both arrays therefore need at least one element; an
     * empty one throws ArrayIndexOutOfBoundsException.
     */
    public final void internalValidate(TSBCertificateValidity[] Validity, int[] Reason)
    {
        TSBCertificateValidity[] validityBuf = new TSBCertificateValidity[]{Validity[0]};
        int[] reasonBuf = new int[]{Reason[0]};
        FClient.internalValidate(validityBuf, reasonBuf);
        Validity[0] = validityBuf[0];
        Reason[0] = reasonBuf[0];
    }

    /**
     * Forwards directly to the client; whatever ciphers are enabled there at call time apply.
     */
    public final void renegotiateCiphers()
    {
        FClient.renegotiateCiphers();
    }

    /**
     * FClient stays null here, and every accessor dereferences it, so it has to be set before any
     * accessor is used.
     */
    public TElAS3SSLOptions()
    {
        super();
    }

}

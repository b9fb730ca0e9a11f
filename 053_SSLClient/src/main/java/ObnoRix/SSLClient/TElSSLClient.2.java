package ObnoRix.SSLClient;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBCryptoProvManager;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TZlibContext;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLCertificateType;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSBEncryptAlgorithm;
import ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm;
import ObnoRix.SSLCommon.TSBSignatureAlgorithm;

public class TElSSLClient extends TElSSLClass
{

    protected TElDHKeyMaterial FDHParams;
    protected TElRSAKeyMaterial FRSAParams;

    protected TElSymmetricCrypto FInputCrypto;
    protected TElSymmetricCrypto FOutputCrypto;
    protected TElSymmetricKeyMaterial FInputKeyMaterial;
    protected TElSymmetricKeyMaterial FOutputKeyMaterial;
    
    protected TElSymmetricCrypto FPrevInputCrypto;
    protected TElSymmetricKeyMaterial FPrevInputKeyMaterial;
    protected TElSymmetricCrypto FPrevOutputCrypto;
    protected TElSymmetricKeyMaterial FPrevOutputKeyMaterial;

	protected TZlibContext FTLS1ZlibInputCtx;
    protected TZlibContext FTLS1ZlibOutputCtx;
    protected boolean FZlibInputInitialized;
    protected boolean FZlibOutputInitialized;

    protected TElClientSSLExtensions FExtensions;

    protected byte[] FPSKIdentityHint;


    static TSBDigestAlgorithm[] isCipherSuiteSupportedByCryptoProvider$$250$SBSSLDigestAlgorithms;
    static int[] isCipherSuiteSupportedByCryptoProvider$$250$SBSBBDigestAlgorithms;

    static TSBEncryptAlgorithm[] isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms;
    static int[] isCipherSuiteSupportedByCryptoProvider$$250$SBSBBEncryptionAlgorithms;
    static int[] isCipherSuiteSupportedByCryptoProvider$$250$SBSBBEncryptionAlgorithmModes;

    static TSBKeyExchangeAlgorithm[] isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms;
    static int[] isCipherSuiteSupportedByCryptoProvider$$250$SBSBBKeyExchangeAlgorithms;

    static TSBSignatureAlgorithm[] isCipherSuiteSupportedByCryptoProvider$$250$SBSSLSignatureAlgorithms;
    static int[] isCipherSuiteSupportedByCryptoProvider$$250$SBSBBSignatureAlgorithms;
    
	protected final TElSSLCertificateType fGetClientCertType(int index)
	{
		 TElSSLCertificateType result = TElSSLCertificateType.ctX509;
		 FExtensions.getClientCertificateType().setEnabled(true);
		 result = FExtensions.getClientCertificateType().getCertType(index);
		 FExtensions.getClientCertificateType().setExtensionType(9);
		 return result;
	}

	protected final void fSetClientCertType(int index, TElSSLCertificateType Value)
	{
		 FExtensions.getClientCertificateType().setEnabled(true);
		 FExtensions.getClientCertificateType().setCertType(index, Value);
		 FExtensions.getClientCertificateType().setExtensionType(9);
	}
	
	protected final void resetCryptos()
	{
		if (FInputCrypto != null)
		{
			java.lang.Object[] os = new java.lang.Object[] { (Object)(FInputCrypto) };
			SBUtils.freeAndNil(os);
			FInputCrypto = (TElSymmetricCrypto)os[0];
		}
		if (FOutputCrypto != null)
		{
			java.lang.Object[] os = new java.lang.Object[] { (Object)(FOutputCrypto) };
			SBUtils.freeAndNil(os);
			FOutputCrypto = (TElSymmetricCrypto)os[0];
		}
	    if (FInputKeyMaterial != null)
	    {
            java.lang.Object[] os = new java.lang.Object[] { (Object)(FInputKeyMaterial) };
            SBUtils.freeAndNil(os);
            FInputKeyMaterial = (TElSymmetricKeyMaterial)os[0];
	    }
	    if (FOutputKeyMaterial != null)
	    {
            java.lang.Object[] os = new java.lang.Object[] { (Object)(FOutputKeyMaterial) };
            SBUtils.freeAndNil(os);
            FOutputKeyMaterial = (TElSymmetricKeyMaterial)os[0];
	    }
	    if (FPrevInputCrypto != null)
	    {
            java.lang.Object[] os = new java.lang.Object[] { (Object)(FPrevInputCrypto) };
            SBUtils.freeAndNil(os);
            FPrevInputCrypto = (TElSymmetricCrypto)os[0];
	    }
	    if (FPrevInputKeyMaterial != null)
	    {
            java.lang.Object[] os = new java.lang.Object[] { (Object)(FPrevInputKeyMaterial) };
            SBUtils.freeAndNil(os);
            FPrevInputKeyMaterial = (TElSymmetricKeyMaterial)os[0];
	    }
	    if (FPrevOutputCrypto != null)
	    {
            java.lang.Object[] os = new java.lang.Object[] { (Object)(FPrevOutputCrypto) };
            SBUtils.freeAndNil(os);
            FPrevOutputCrypto = (TElSymmetricCrypto)os[0];
	    }
	    if (FPrevOutputKeyMaterial != null)
	    {
            java.lang.Object[] os = new java.lang.Object[] { (Object)(FPrevOutputKeyMaterial) };
            SBUtils.freeAndNil(os);
            FPrevOutputKeyMaterial = (TElSymmetricKeyMaterial)os[0];
	    }
	}
	
	protected final void fSetECCurves(int index, boolean Value)
	{
	    ((TElCustomSSLExtensions)FExtensions).getECCurves().setCurves(index , Value);
	    ((TElCustomSSLExtensions)FExtensions).getECCurves().setExtensionType(10);
	    ((TElCustomSSLExtensions)FExtensions).getECCurves().setEnabled(true);
	}

	protected final void fSetECPoints(int index, boolean Value)
	{
	    ((TElCustomSSLExtensions)FExtensions).getECPoints().setPointType((byte)(index & 0xff) , Value);
	    ((TElCustomSSLExtensions)FExtensions).getECPoints().setExtensionType(11);
	    ((TElCustomSSLExtensions)FExtensions).getECPoints().setEnabled(true);
	}
	
	protected final boolean fGetECCurves(int index)
	{
		boolean result = false;
		if (((TElCustomSSLExtensions)FExtensions).getECCurves().getEnabled() == false)
			result = false;
		else
			result = (((TElCustomSSLExtensions)FExtensions).getECCurves().isCurveEnabled(index));
		return result;
	}

	protected final boolean fGetECPoints(int index)
	{
		boolean result = false;
		if (((TElCustomSSLExtensions)FExtensions).getECPoints().getEnabled() == false)
			result = false;
		else
			result = (((TElCustomSSLExtensions)FExtensions).getECPoints().getPointType((byte)(index & 0xff)));
		return result;
	}
	
	
	protected final void finalizeZlib() 
	{    
		byte[] OutBuf;
	    int OutLen;
	    OutBuf = new byte[0];
	 	OutLen = 0;
	  	try {
		    if (FZlibOutputInitialized) 
		    {
		      OutLen = 1024 * 64;
		      {
		    	  byte[][] localOutBuf = new byte[1][];
		    	  localOutBuf[0] = OutBuf; 
		    	  SBUtils.setLength(localOutBuf, OutLen);
		    	  OutBuf  = localOutBuf[0];
		      }
		      {
		    	  byte[][] localOutBuf = new byte[1][];
		    	  localOutBuf[0] = OutBuf; 
		    	  int [] out = new int[1];
		    	  out[0] = OutLen;
			      SBZlib.finalizeCompressionEx(FTLS1ZlibOutputCtx, localOutBuf, out);
			      OutBuf  = localOutBuf[0];
			      OutLen = out[0];
		      }

		    }
		    if (FZlibInputInitialized) {
		      SBZlib.finalizeDecompressionEx(FTLS1ZlibInputCtx);
		    }
		  }
		 finally {
		    FZlibOutputInitialized = false;
		    FZlibInputInitialized = false;
	  		{
	    		byte[][] localOutBuf = new byte[1][];
	    		localOutBuf[0] = OutBuf; 
		    	SBUtils.releaseArray(localOutBuf);
		    	OutBuf  = localOutBuf[0];
	    	}
		  }
	}

	
	protected final boolean isCipherSuiteSupportedByCryptoProvider( TSBEncryptAlgorithm EncAlg, TSBDigestAlgorithm DigAlg, TSBKeyExchangeAlgorithm KexAlg, TSBSignatureAlgorithm SigAlg)
	{
		boolean result = false;
		int  index = 0;
		int DigestAlgorithm = 0;
		int EncryptionAlgorithm = 0;
		int EncryptionAlgorithmMode = 0;
		int KexAlgorithm = 0;
		int SigAlgorithm = 0;
		DigestAlgorithm = 0x7fff;
		index = -1;
		 do 
		{
			index++;
			if (DigAlg.ordinal() == isCipherSuiteSupportedByCryptoProvider$$250$SBSSLDigestAlgorithms[index].ordinal()) 
			{
				DigestAlgorithm = isCipherSuiteSupportedByCryptoProvider$$250$SBSBBDigestAlgorithms[index];
				break;
			}
		} while(index < 5);
		EncryptionAlgorithm = 0x7fff;
		EncryptionAlgorithmMode = 0;
		index = -1;
		 do {
		  index++;
		  if (EncAlg.ordinal() == isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms[index].ordinal()) 
		  {
		    EncryptionAlgorithm = isCipherSuiteSupportedByCryptoProvider$$250$SBSBBEncryptionAlgorithms[index];
		    EncryptionAlgorithmMode = isCipherSuiteSupportedByCryptoProvider$$250$SBSBBEncryptionAlgorithmModes[index];
		    break;
		  }
		} while (index < 14);
		  KexAlgorithm = 0x7fff;
		  index = -1;
		   do {
			   index++;
		    if (KexAlg.ordinal() == isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms[index].ordinal()) 
		    {
		      KexAlgorithm = isCipherSuiteSupportedByCryptoProvider$$250$SBSBBKeyExchangeAlgorithms[index];
		      break;
		    }
		  } while (index < 14);
		    SigAlgorithm = 0x7fff;
		    index = -1;
			   do {
				   index++;
		      if (SigAlg.ordinal() == isCipherSuiteSupportedByCryptoProvider$$250$SBSSLSignatureAlgorithms[index].ordinal()) 
		      {
		        SigAlgorithm = isCipherSuiteSupportedByCryptoProvider$$250$SBSBBSignatureAlgorithms[index];
		        break;
		      }
		    } while (index < 4);
		      result = false;
		      if(((DigestAlgorithm == 0) || (((TElCustomCryptoProviderManager)(SBCryptoProvManager.defaultCryptoProviderManager())).isAlgorithmSupported(DigestAlgorithm, 0 ))) &&
		    		  ((EncryptionAlgorithm == 0) || (((TElCustomCryptoProviderManager)(SBCryptoProvManager.defaultCryptoProviderManager())).isAlgorithmSupported(EncryptionAlgorithm, EncryptionAlgorithmMode))) &&
		    		  ((KexAlgorithm == 0) || (((TElCustomCryptoProviderManager)(SBCryptoProvManager.defaultCryptoProviderManager())).isAlgorithmSupported(KexAlgorithm, 0)) || ((KexAlgorithm == 0x7408)  && (SBCryptoProvManager.defaultCryptoProviderManager().getEngineType().fpcOrdinal() != 1))) &&
		    		  ((SigAlgorithm == 0) || (((TElCustomCryptoProviderManager)(SBCryptoProvManager.defaultCryptoProviderManager())).isAlgorithmSupported(SigAlgorithm, 0))) )
		      {
		        result = true;
		      }
	
		return result;
	}
		
	private void failHandshake()
	{
		sslSendAlert( TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure );
		doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
		doCloseConnection( TSBCloseReason.crError );
	}

	protected final void sslParseDHEKeyExchange(byte[] Buffer)
	{
		 			byte[] P, G, Y;
		 	  		int PLen = 0;
		    		int GLen = 0;
		    		int YsLen = 0;
		    		int Len;
		    		int Offset = 0;
		  
				    P = new byte[0];
				    G = new byte[0];
				    Y = new byte[0];
				    try {
				    	Len = Buffer != null?Buffer.length:0;
				    	if (Len < 2)
				    	{
				    		failHandshake();
				    		return;
				    	}
				    	PLen = (int)(0xffff & ((int)(0xffff & Buffer[0] & 0xff) << 8 | (int)(0xffff & Buffer[0 + 1] & 0xff)));
				    	if (Len - 4 < PLen) 
				    	{
				    		failHandshake();
				    		return;
				    	} 
				    	else 
				    	{
				    		{
				    			byte[][] localP = new byte[1][];
				    			localP[0] = P; 
				      			SBUtils.setLength(localP, PLen);
				    			P  = localP[0];
				    		}
				    		SBUtils.sbMove(Buffer, 0 + 2, P, 0, PLen);
				    	}
				    	GLen = (int)(0xffff & ((int)(0xffff & Buffer[0 + PLen + 2] & 0xff) << 8 | (int)(0xffff & Buffer[0 + PLen + 2 + 1] & 0xff)));
				    	if (Len - 6 - PLen < GLen) 
				    	{
				    		failHandshake();
				    		return;
				    	} 
				    	else 
				    	{
				    		{
				    			byte[][] localG = new byte[1][];
				    			localG[0] = G; 
				      			SBUtils.setLength(localG, GLen);
				    			G  = localG[0];
				    		}
				    		SBUtils.sbMove(Buffer, 0 + PLen + 4, G, 0, GLen);
				    	}
				    	YsLen = (int)(0xffff & ((int)(0xffff & Buffer[0 + PLen + GLen + 4] & 0xff) << 8 | (int)(0xffff & Buffer[0 + PLen + GLen + 4 + 1] & 0xff)));
				    	if (Len - 6 - GLen - PLen < YsLen) 
				    	{
				    		failHandshake();
				    		return;
				    	} 
				    	else 
				    	{
				    		{
				    			byte[][] localY = new byte[1][];
				    			localY[0] = Y; 
				      			SBUtils.setLength(localY, YsLen);
				    			Y  = localY[0];
				    		}
				    		SBUtils.sbMove(Buffer, 0 + PLen + GLen + 6, Y, 0, YsLen);
				    	}
				    	FDHParams.loadPublic(P, 0, PLen, G, 0, GLen, Y, 0, YsLen);
				    	Offset = GLen + PLen + YsLen + 6;
				    	if (!ssl3ValidateKeyExchangeSignature(Buffer, 0, Offset, Buffer, 0 + Offset, Len - Offset)) 
				    	{
				    		
            				sslSendAlert( TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure );
            				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
            				doCloseConnection( TSBCloseReason.crError );
				    	}
				    	if (PLen < 48 || YsLen < 48) 
				    	{
				    		
            				sslSendAlert( TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure );
            				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
            				doCloseConnection( TSBCloseReason.crError );
				    	}
				    }
				    finally {
					    {
			    			byte[][] localP = new byte[1][];
			    			localP[0] = P; 
			      			SBUtils.releaseArray(localP);
			    			P  = localP[0];
			    		}
					    {
			    			byte[][] localG = new byte[1][];
			    			localG[0] = G; 
			      			SBUtils.releaseArray(localG);
			    			G  = localG[0];
			    		}
					       {
				    			byte[][] localY = new byte[1][];
				    			localY[0] = Y; 
				      			SBUtils.releaseArray(localY);
				    			Y  = localY[0];
				    		}

			            }
	}
					
				
					protected final void sslParseRSAKeyExchange(byte[] Buffer)
					{
    					byte[] Modulus, Exponent;
    				    int Len = 0;
    					int Offset = 0;
    					int ModulusSize = 0;
    					int ExponentSize = 0;
    					boolean B1 = false;
    						        
					    Modulus = new byte[0];
					    Exponent = new byte[0];
					    try {
					    	Len = Buffer != null?Buffer.length:0;
					    	if (Len < 2)
					    	{
					    		failHandshake();
					    		return;
					    	}
					    	ModulusSize = (int)(0xffff & ((int)(0xffff & Buffer[0] & 0xff) << 8 | (int)(0xffff & Buffer[0 + 1] & 0xff)));
					    	if (Len - 4 < ModulusSize) 
					    	{
					    		failHandshake();
					    		return;
					    	} 
					    	else 
					    	{
					    		{
					    			byte[][] localM = new byte[1][];
					    			localM[0] = Modulus; 
					      			SBUtils.setLength(localM, ModulusSize);
					    			Modulus  = localM[0];
					    		}
					    		SBUtils.sbMove(Buffer, 2, Modulus, 0, ModulusSize);
					    	}
					    	ExponentSize = (int)(0xffff & ((int)(0xffff & Buffer[0 + ModulusSize + 2] & 0xff) << 8 | (int)(0xffff & Buffer[0 + ModulusSize + 2 + 1] & 0xff)));
					    	if (Len - ModulusSize - 4 < ExponentSize) 
					    	{
					    		failHandshake();
					    		return;
					    	} 
					    	else 
					    	{
					    		{
					    			byte[][] localE = new byte[1][];
					    			localE[0] = Exponent; 
					      			SBUtils.setLength(localE, ExponentSize);
					    			Exponent  = localE[0];
					    		}
					    		SBUtils.sbMove(Buffer, 0 + ModulusSize + 4, Exponent, 0, ExponentSize);
					    	}
					    	Offset = ModulusSize + 4 + ExponentSize;
					    	try {
					    		// try to load RSA key here to raise an exception if key is not valid
					    		FRSAParams.loadPublic(Modulus, 0, ModulusSize, Exponent, 0, ExponentSize);
					    		B1 = ssl3ValidateKeyExchangeSignature(Buffer, 0, Offset, Buffer, 0 + Offset, Len - Offset);
					    		if (!B1) 
					    		{
					    			
					    			throw new EObnoRixError("");
					    		}
					    	}
					    	catch(Exception t)
					    	{
					    		if (SBUtils.defaultExceptionHandler(t))
								{
									throw t;
								}
	            				sslSendAlert( TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure );
	            			    doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
	            			    doCloseConnection( TSBCloseReason.crError );
					    		
					    	}
					    }
					    finally {
		    				{
		    					byte[][] localM = new byte[1][];
		    					localM[0] = Modulus; 
		      					SBUtils.releaseArray(localM);
		    					Modulus  = localM[0];
		    				}
		    				{
		    					byte[][] localE = new byte[1][];
		    					localE[0] = Exponent; 
		      					SBUtils.releaseArray(localE);
		      					Exponent  = localE[0];
		    				}
					    	
					    }
				   }

					 protected final void sslParsePSKKeyExchange(byte[] Buffer)
					 {
					 		int HintLen = 0;
					 		int Len = 0;
							boolean Success = false;
					 		Len = Buffer != null?Buffer.length:0;
					 		Success = false;
					 		if(Len >= 2) {
					 			HintLen = (int)(0xffff & ((int)(0xffff & Buffer[0] & 0xff) << 8 | (int)(0xffff & Buffer[0 + 1] & 0xff)));
								if(Len - 2 >= HintLen) {
					 				{
					 					byte[][] localHint = new byte[1][];
					 					localHint[0] = FPSKIdentityHint;
					 					SBUtils.setLength(localHint, HintLen);
					 					FPSKIdentityHint = localHint[0];
					 				}
									SBUtils.sbMove(Buffer, 2, FPSKIdentityHint, 0, FPSKIdentityHint!= null?FPSKIdentityHint.length:0 );
					 				Success = true;
					 			}
					 		}
							
					 		if (!Success) 
							{
								
            					sslSendAlert( TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure );
            					doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
            					doCloseConnection( TSBCloseReason.crError );
							}
					 }
				}

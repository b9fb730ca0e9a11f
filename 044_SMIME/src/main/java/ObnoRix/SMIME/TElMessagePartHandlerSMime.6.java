package ObnoRix.SMIME;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElMessageDecryptor;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBInteger;
import ObnoRix.MIME.SBMIME;
import ObnoRix.MIME.TAnsiStringMIMEStream;
import ObnoRix.MIME.TElBase64Stream;
import ObnoRix.MIME.TElCustomMIMEStream;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessagePart;
import ObnoRix.MIME.TElMessagePartHandler;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

public class TElMessagePartHandlerSMime extends TElMessagePartHandler
{
    protected TElCustomCertStorage fCertificatesStorage;	
    protected TElCustomCryptoProviderManager FCryptoProviderManager;
    
    protected TAnsiStringMIMEStream fDecryptedStream;
    
    protected boolean fDecoderCrypted;	
    protected boolean fDecoderSigned;	
    protected TElSMimeBoolState fDecoderSignIsCorrectly;
    
    protected TElMessagePart fDecoderDecodedPart;
    
    protected TElCustomCertStorage fDecoderSignCertStorage;
    protected TElCustomCertStorage fDecoderCryptCertStorage;
    
    protected final boolean decoderDecode(String HeaderCharset,
    	    String BodyCharset,
    	    short AOptions,
    	    boolean IgnoreHeaderNativeCharset,
    	    boolean IgnoreBodyNativeCharset,
    	    boolean bActivatePartHandlers,
    	    TElMessagePartHandlerSMime RootHandler
    	    ) 
    {
    	boolean decoderDecode;
    	$SBSMIMECore$$_fpc_nestedvars$96 dsDS = new $SBSMIMECore$$_fpc_nestedvars$96();        
    	
    	dsDS.$hiddenACharset = "";
    	dsDS.$hiddenTmp = new byte[0];
    	decoderDecode = false;
    	dsDS.$hiddenfElMessagePart = null;
    	dsDS.$hiddenmsgBody64 = null;
    	dsDS.$hiddenmsgBody = null;
    	dsDS.$hiddensmBase64Encoder = null;
    	dsDS.$hiddenbIsCertStorages = false;
    	
    	dsDS.bActivatePartHandlers = bActivatePartHandlers;
    	dsDS.IgnoreBodyNativeCharset = IgnoreBodyNativeCharset;
    	dsDS.BodyCharset = BodyCharset;
    	dsDS.AOptions = AOptions;
    	dsDS.IgnoreHeaderNativeCharset = IgnoreHeaderNativeCharset;
    	dsDS.HeaderCharset = HeaderCharset;
    	dsDS.RootHandler = RootHandler;
    	dsDS.$self = this;
    
    	decoderDecode = false;
    	
    	dsDS.fElMessagePart = this.fElMessagePart;
    	
    	// Results of an earlier call are freed before the flags are reset, so one handler can
    	// decode repeatedly.
    	Object[] os = new Object[1];
    	os[0] = this.fDecoderDecodedPart;
    	SBUtils.freeAndNil(os);
    	this.fDecoderDecodedPart = (TElMessagePart)os[0];
    	os[0] = this.fDecryptedStream;
    	SBUtils.freeAndNil(os);
    	this.fDecryptedStream = (TAnsiStringMIMEStream)os[0];
    		
    	os[0] = this.fDecoderSignCertStorage;
    	SBUtils.freeAndNil(os);
    	this.fDecoderSignCertStorage = (TElCustomCertStorage)os[0];
    	os[0] = this.fDecoderCryptCertStorage;
    	SBUtils.freeAndNil(os);
    	this.fDecoderCryptCertStorage = (TElCustomCertStorage)os[0];
    
    	
    	this.fDecoderSigned = false;
    	this.fDecoderCrypted = false;
    	this.fDecoderSignIsCorrectly = TElSMimeBoolState.smbsNull;    
    
    	if( (isSignedOnlyClearFormat(dsDS.fElMessagePart) ==true) )
    	{
    		this.fDecoderSigned = true;
    		decoderCheckSign(RootHandler);
    		// Only sign state ordinal 2 makes a clear-signed message decode as true.
    		if( this.fDecoderSignIsCorrectly.fpcOrdinal() != 2 )
    		{
    			decoderDecode = false;
    		}
    		else decoderDecode = true;
    	}
    	else
    	{
    		if( isApplicationPkcsData(dsDS.fElMessagePart) == true)
    		{        
    			// Storages are collected before the body loads but checked only on the decryption
    			// paths, so signed data decodes without any certificate.
    			dsDS.bIsCertStorages = $decoderDecode$477$assignCertStorages(dsDS);
    			dsDS.msgBody = null;
    			dsDS.smBase64Encoder = null;
    			dsDS.msgBody64 = null;
                
    			try
    			{
    				// Returning here still runs the finally block, which frees the buffers.
    				if( !$decoderDecode$477$loadMessagePartBody(dsDS) ) return false;
    				
    				if( isApplicationPkcsDataSMimeTypeSigned(dsDS.fElMessagePart) == true)
    				{
    					TElMessagePart[] parts = new TElMessagePart[]{fDecoderDecodedPart};
    					decoderDecode = $decoderDecode$477$unSignPart(dsDS, dsDS.fElMessagePart, parts);
    					fDecoderDecodedPart = parts[0];
    				}        
    				else
    				{            
    					if( isApplicationPkcsDataSMimeType(dsDS.fElMessagePart,"") )
    					{            
                            // For opaque PKCS data, unsigning is tried first. An exception that
                            // the default handler does not rethrow falls through to decryption.
                            try
                			{    
                				TElMessagePart[] parts = new TElMessagePart[]{fDecoderDecodedPart};
                				decoderDecode = $decoderDecode$477$unSignPart(dsDS, dsDS.fElMessagePart, parts);
                				fDecoderDecodedPart = parts[0];
                			}
                			catch( Exception e)
                			{
                				if( SBUtils.defaultExceptionHandler(e) )
                					throw e;
                				// Not a signed part: fall back to decryption
                				$decoderDecode$477$checkIsCertStorages(dsDS);
                				TElMessagePart[] parts = new TElMessagePart[]{fDecoderDecodedPart};
                				decoderDecode = $decoderDecode$477$decryptPart(dsDS, dsDS.fElMessagePart, parts);
                				fDecoderDecodedPart = parts[0];
                			}
    					}
    					else
    					{
       						$decoderDecode$477$checkIsCertStorages(dsDS);    
       						TElMessagePart[] parts = new TElMessagePart[]{fDecoderDecodedPart};
       						decoderDecode = $decoderDecode$477$decryptPart(dsDS, dsDS.fElMessagePart, parts);
       						fDecoderDecodedPart = parts[0];
    					}
    				}        
    				// Only the root handler moves the result into fDecodedPart. A nested handler
    				// leaves it in fDecoderDecodedPart for its caller to take.
    				if( (this.fDecoderDecodedPart != null) && (this == RootHandler) )
    				{            
    					this.fDecodedPart = this.fDecoderDecodedPart;
    					this.fDecoderDecodedPart = null;            
    				}
    			}        
    			finally
    			{            
    				Object[] fs = new Object[1];
    				// If the decoded part reads from msgBody64, the part takes ownership and
    				// disposes of it. Otherwise msgBody64 is freed here.
    				if( (this.fDecodedPart != null) && (this.fDecodedPart.getStream() == dsDS.msgBody64) )
    					this.fDecodedPart.setDisposeStream( true );
    				else 
    				{
    					fs[0] = dsDS.msgBody64;
    					SBUtils.freeAndNil(fs);
    					dsDS.msgBody64 = (TAnsiStringMIMEStream)fs[0];
    				}
                        
    				fs[0] = dsDS.msgBody;
    				SBUtils.freeAndNil(fs);
    				dsDS.msgBody = (TAnsiStringMIMEStream)fs[0];            
    				fs[0] = dsDS.smBase64Encoder;
    				SBUtils.freeAndNil(fs);
    				dsDS.smBase64Encoder = (TElBase64Stream)fs[0];
    			}
    		}
    	}
        
    	return decoderDecode;
    }
    
    public static final void $decoderDecode$477$checkIsCertStorages($SBSMIMECore$$_fpc_nestedvars$96 state)
    {
    	// Raised only on the decryption paths, when no non-empty storage was assigned.
    	if( state.bIsCertStorages == false )
    		throw new ElSMimeException("Certificate storage not specified or the storage is empty.");
    }
    
    public static final boolean $decoderDecode$477$loadMessagePartBody($SBSMIMECore$$_fpc_nestedvars$96 state)
    {
        boolean loadMessagePartBody;
    	
    	loadMessagePartBody = false;
    	// Returns false when the handled part has no body; the buffers are then never created.
    	if( state.$self.isBody() == false) return loadMessagePartBody;
    
    	state.fElMessagePart.setDataStream( null );
    	
    	state.msgBody = new TAnsiStringMIMEStream();
    	state.msgBody64 = new TAnsiStringMIMEStream();    
    	
    	// Data already present takes priority, and only DataSize is brought in line with it.
    	if( (state.fElMessagePart.getData() == null? 0: state.fElMessagePart.getData().length) > 0)
    	{
    	    state.fElMessagePart.setDataSize( (state.fElMessagePart.getData() == null? 0: state.fElMessagePart.getData().length) );									    
    	}
    	else
    	{
    		// Otherwise BodyLen bytes are read from StreamPosBegin. With neither data nor stream,
    		// the call still returns true and leaves both buffers empty.
    		if( (state.fElMessagePart.getStream() != null) && (state.fElMessagePart.getBodyLen() > 0) )
    		{
    			// Read the base64 body from the source stream and decode it into msgBody
    			state.msgBody64.setSize(state.fElMessagePart.getBodyLen() );
    			state.fElMessagePart.getStream().setPosition( state.fElMessagePart.getStreamPosBegin() );
    			state.Tmp = (byte[])system.fpc_setlength_dynarr_generic(state.Tmp, new byte[(int)(state.msgBody64.getSize())], false, true);
    			state.fElMessagePart.getStream().read( state.Tmp, 0, (int)state.msgBody64.getSize() );
    			state.msgBody64.setMemory( state.Tmp);
    			state.smBase64Encoder = new TElBase64Stream(state.msgBody64, -1, 0);            
    			// Base64 gives 3 bytes per 4 characters, so 400 encoded bytes reserve 300 decoded
    			// bytes.
    			state.msgBody.setCapacity((state.msgBody64.getSize() >>> 2) * 3);
    			state.smBase64Encoder._CopyTo( state.msgBody,0 );
    			state.msgBody.squeeze();
    			Object[] os = new Object[1];
    			os[0] = state.smBase64Encoder;
    			SBUtils.freeAndNil(os);
    			state.smBase64Encoder = (TElBase64Stream)os[0];            
    			// msgBody64 is emptied so it can receive the decrypted output later.
    			state.msgBody64.clear( 0 );
    			
    			state.fElMessagePart.setData( state.msgBody.getMemory());
    			state.fElMessagePart.setDataSize( (state.fElMessagePart.getData() == null? 0: state.fElMessagePart.getData().length) );
    			
    			// The decoded bytes now live in the part's Data, so the work buffer is cleared.
    			state.msgBody.clear( 0 );
    		}            
    	}
    	loadMessagePartBody = true;
    	return loadMessagePartBody;    
    }
    
    public static final boolean $decoderDecode$477$assignCertStorages($SBSMIMECore$$_fpc_nestedvars$96 state)
    {
        boolean assignCertStorages;
    	int i;
    
    	assignCertStorages = false;
    	
    	state.CertStorages[0] = null;
    	state.CertStorages[1] = null;
    
    	i = 0;
    	
    	// Only a storage holding at least one certificate counts. Slot 1 is never filled here.
    	if( (state.$self.fCertificatesStorage != null) && (state.$self.fCertificatesStorage.getCount() > 0) )
    	{
    		state.CertStorages[i] = state.$self.fCertificatesStorage;
    		i++;
    	}
        
    	// True exactly when at least one storage slot was filled.
    	if( i <= 0 ) assignCertStorages = false;
    	else assignCertStorages = true;
    	
    	return assignCertStorages;    
    }
    
    
    /*
    ' <summary>
    ' Decrypts the data of the handled message part and parses the decrypted content
    ' </summary>
    ' <param name="mp">Message part whose data is decrypted</param> 
    ' <param name="res_mp">Receives the parsed (and, if nested, further decoded) part</param>
    ' <returns>TRUE if the decrypted part was parsed successfully</returns>
    */
    public static final boolean $decoderDecode$477$decryptPart($SBSMIMECore$$_fpc_nestedvars$96 state, TElMessagePart mp, /*out*/ TElMessagePart[] resMp)
    {
        boolean decryptPart;
    	TSBInteger OutSize;
    	AnsistringClass Astr;
    	String Str;
    	String ACharset;
    	byte[] vBuff;
    	
    	boolean bBool;
    	int i;
    	int iErrCode;
    	int iPos; 
    	Object o;
    	TElMessageHeader h;
    	
    	TElMessagePartHandlerSMime sMime;
    	TElX509Certificate cer;
    
    	
    	decryptPart = false;     
    	
    	// Set on entry, so the message counts as encrypted even when decryption then throws.
    	state.$self.fDecoderCrypted = true;
    	
    	h = null;
    
        {
    		OutSize=new TSBInteger();
    		Astr=null;
    		Str="";
    		ACharset="";vBuff=new byte[0];
    		
    		bBool=false;
    		
    		i=0;iErrCode=0;iPos=0;
    		
    		o=null;
    		h= null;
    		sMime= null;
    		
    		cer = null;        
    	}
        {
    		TElMessageDecryptor smDecryptor = new TElMessageDecryptor(null);        
    		smDecryptor.setCryptoProviderManager( state.$self.FCryptoProviderManager);
            
    		try
    		{
                // Query the size of the decrypted data
    			TSBInteger.assign(0).fpcDeepCopy(OutSize);
    
    			vBuff = SBUtils.emptyArray();
                
    			iErrCode = smDecryptor.decrypt( state.fElMessagePart.getData(), vBuff, OutSize );            
    			// The size query passes an empty buffer, and only code 8196 with OutSize above
    			// zero lets decoding go on. Any other code is reported with its number, and a zero
    			// size gets its own message.
    			if( (iErrCode != 8196) || ((TSBInteger.greater(OutSize, 0)) == false) )
                {
    				if( iErrCode != 8196 )
    					throw new ElSMimeException(SBStrUtils.format("Decrypt message error code: %d", new Object[] { iErrCode }));
    				
    				if( (TSBInteger.lower_or_equal(OutSize,0)) == true )
    					throw new ElSMimeException("Decrypt message error: can not calculate destination buffer size.");
    			}

    			((TElCustomMIMEStream)state.msgBody64).setSize((TSBInteger.assign(OutSize)));            
    			// iPos keeps the queried size so each storage attempt starts with OutSize at the
    			// full buffer size, whatever an earlier failed call left in it.
    			iPos = TSBInteger.assign(OutSize);	  
    
    			bBool = false;
    			
    			iErrCode = 0;
    
    			// Tries both storage slots in order and stops at the first that returns 0. After a
    			// failed attempt msgBody64 is truncated to zero length. If no slot is filled,
    			// iErrCode stays 0 and the generic error is thrown with code 0.
    			for( i = 0; i <= 1; i++ )
    			{
    				if( state.CertStorages[i] != null )
    				{                
    					smDecryptor.setCertStorage( state.CertStorages[i]);                
    					TSBInteger.assign(iPos).fpcDeepCopy(OutSize);
    
    					vBuff = state.msgBody64.getMemory();
                        
    					// The loop decrypts mp's data, while the size query above used the handled
    					// part's data.
    					iErrCode = smDecryptor.decrypt( mp.getData(), vBuff, OutSize);                
    					state.msgBody64.setMemory( vBuff );
    					if( iErrCode == 0 )
    					{
    						bBool = true;                    
    						((TElCustomMIMEStream)state.msgBody64).setSize((TSBInteger.assign(OutSize)));
    						break;
    					}
    					((TElCustomMIMEStream)state.msgBody64).setSize(0);
    				}
                }
    
    			if( bBool == false )
    			{
    				// Code 8194 from the last attempt is reported as a missing certificate; any
    				// other code is reported with its number.
    				if( iErrCode != 8194 )
    					throw new ElSMimeException(SBStrUtils.format("Decrypt message error code: %d", new Object[] { iErrCode }));
    				else throw new ElSMimeException("Certificate needed to decode the message was not found.");
    			}

    			// A negative used-certificate index is treated as not found, even after decrypt
    			// returned 0.
    			if( smDecryptor.getUsedCertificate() >= 0 )
    			{                
    				// The used certificate is collected on the root handler, so nested handlers
    				// all add to one storage. The one-element array lets addCertificate replace
    				// the field's reference.
    				TElCustomCertStorage[] storages = new TElCustomCertStorage[]{state.RootHandler.fDecoderCryptCertStorage};
    				SBSMIMECore.addCertificate(storages, smDecryptor.getCertStorage(), smDecryptor.getUsedCertificate() );
    				state.RootHandler.fDecoderCryptCertStorage = storages[0];
    
    				if( (state.$self.getDecoderIncludeIssuerCertificates() == true) && (smDecryptor.getCertStorage() != null) )   
                    {
    					cer = smDecryptor.getCertStorage().getCertificate(smDecryptor.getUsedCertificate() );
    
    					i = smDecryptor.getCertStorage().getIssuerCertificate(cer );            
    					// Walks the issuer chain until getIssuerCertificate returns a negative
    					// index. The isPresent check keeps duplicates out of the root storage.
    					while( i >= 0 )
    					{
    						cer = smDecryptor.getCertStorage().getCertificate(i );
    						
    						if( state.RootHandler.fDecoderCryptCertStorage.isPresent(cer) == false)
    							state.RootHandler.fDecoderCryptCertStorage.add(cer,false );
    						
    						i = smDecryptor.getCertStorage().getIssuerCertificate(cer );
    					}
    				}            
                }
    			else throw new ElSMimeException("Certificate needed to decode the message was not found.");

    			Astr = SBMIME.getHeaderFromStream(state.msgBody64);            
    			h = new TElMessageHeader();                     
    			
    			ACharset = state.HeaderCharset;
    			
    			h.parse(Astr ,new String[]{ state.HeaderCharset},state.IgnoreHeaderNativeCharset);
    
    			SBUtils.releaseString(new AnsistringClass[]{Astr});
                
    			// Option bit 1 makes the header start at 0 and sets the body length to the stream
    			// position after the header was read.
    			if( (state.AOptions & 1) == 1 )
    			{                        
    				h.setStreamPosBegin( 0 );
    				h.setBodyLen( (int)state.msgBody64.getPosition() );                
    			}


    			resMp[0] = TElMessagePart.createPartForHeader(h, state.fElMessagePart.getParentMessage(), state.fElMessagePart.getParent());
    			Str = "";
    			// Parse returns 0 on success, and option bit 2 is always added for the decrypted
    			// content.
    			if( resMp[0].parse(h, state.msgBody64, Str, state.HeaderCharset, state.BodyCharset,(short)(state.AOptions | 2),state.IgnoreHeaderNativeCharset, state.IgnoreBodyNativeCharset,state.bActivatePartHandlers ) != 0 )
    				decryptPart = false;
    			else decryptPart = true;
    
    			h = null;
    			// Nested S/MIME content is handled only when part handlers are active.
    			if( (resMp[0].getMessagePartHandler() != null) && ((resMp[0].getMessagePartHandler() instanceof TElMessagePartHandlerSMime)) && (state.bActivatePartHandlers == true) )
    			{            
    				sMime = (TElMessagePartHandlerSMime)resMp[0].getMessagePartHandler();                        
    				// For inner content that is not PKCS data, only its signed-only state is
    				// merged. Ordinal 1 already on this handler is never overwritten, and only
    				// ordinal 2 yields true.
    				if( sMime.isApplicationPkcsData(resMp[0]) == false)
    				{                        
    					if( sMime.decoderIsSignedOnly() == true)
    					{  
    						state.$self.fDecoderSigned = true;
    						if( state.$self.fDecoderSignIsCorrectly.fpcOrdinal() != 1 )
    							state.$self.fDecoderSignIsCorrectly = sMime.fDecoderSignIsCorrectly;                    
    						if( state.$self.fDecoderSignIsCorrectly.fpcOrdinal() != 2 )
    							decryptPart = false;
    						else decryptPart = true;
    					}
    					else decryptPart = true;
    					return decryptPart;
    				}
    
    				// Recurses with options 7 and the same root handler, so certificates keep
    				// going to the root.
    				decryptPart = sMime.decoderDecode(state.HeaderCharset, state.BodyCharset,(short)7,state.IgnoreHeaderNativeCharset, state.IgnoreBodyNativeCharset,state.bActivatePartHandlers, state.RootHandler);                
    				if( sMime.getDecoderDecodedPart() == null )
    					return decryptPart;
                
    				if( sMime.fDecoderSigned == true)
    				{                    
    					state.$self.fDecoderSigned = sMime.fDecoderSigned;
    					if( state.$self.fDecoderSignIsCorrectly.fpcOrdinal() != 1 )
    						state.$self.fDecoderSignIsCorrectly = sMime.fDecoderSignIsCorrectly;
    				}
    				// The intermediate part is freed and the inner handler's result handed over.
    				// Clearing it on the inner handler leaves this call as its only owner.
    				mp = resMp[0];
    				resMp[0] = sMime.getDecoderDecodedPart();                                                
    				sMime.setDecoderDecodedPart( null );
    				
    				Object[] os = new Object[1];
    				os[0] = mp;
    				SBUtils.freeAndNil(os);
    				mp = (TElMessagePart)os[0];
    				return decryptPart;
                }            
            }        
    		finally
            {            
    			// The header and decryptor are freed on every exit, including the early returns
    			// and exceptions.
    			Object[] os = new Object[1];
    			os[0] = h;
    			SBUtils.freeAndNil(os);
    			h = (TElMessageHeader)os[0];
                
    			os[0] = smDecryptor;
    			SBUtils.freeAndNil(os);
    			smDecryptor = (TElMessageDecryptor)os[0];
            }
        }
        
    	return decryptPart;
    }
}

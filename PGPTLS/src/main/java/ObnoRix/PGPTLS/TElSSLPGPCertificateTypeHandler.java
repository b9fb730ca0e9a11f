/*
 * Provides the OpenPGP certificate type for the SSL layer, backed by a PGP keyring. FKeyIndex is
 * the shared selection state. setKeyring resets it to 0 for a non-empty ring, fSetKeyIndex accepts
 * only in-range values, and getDataForRemote moves it to the first key matching the key exchange.
 * getKeyMaterial, getPublicKeySize and getPublicKeyAlgorithm then read from that index. Remote
 * data is either a fingerprint looked up in the keyring, with OnKeyFind as fallback, or a
 * serialized key parsed from a memory stream. Acceptance is decided only by the OnKeyValidate
 * handler.
 */
package ObnoRix.PGPTLS;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElKeyMaterial;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBSeekOrigin;
import ObnoRix.PGP.TElPGPKeyring;
import ObnoRix.PGP.TElPGPPublicKey;
import ObnoRix.PGP.TSBPGPSignatureValidity;
import ObnoRix.SSLCommon.TElOpenPGPCertDescriptorType;
import ObnoRix.SSLCommon.TElSSLCertificateType;
import ObnoRix.SSLCommon.TElSSLCertificateTypeHandler;
import ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm;

public class TElSSLPGPCertificateTypeHandler extends TElSSLCertificateTypeHandler {
	
	protected TElPGPSSLKeyFindEvent FOnKeyFind;
	protected TElPGPSSLKeyValidateEvent FOnKeyValidate;
	protected TElPGPKeyring FKeyring;
	
	/**
	 * Out-of-range values are ignored and leave the current index as it was. For example, with 3
	 * public keys, 3 or -1 changes nothing.
	 */
	protected final void fSetKeyIndex(final int KeyIndex) {
		if ((FKeyring.getPublicCount() > KeyIndex) && (KeyIndex >= 0)){
			FKeyIndex = KeyIndex;
		}
	}	
	
	public int getKeyCount() {
		int result = 0;
		result = FKeyring.getPublicCount();
		return result;
	}
	
	/**
	 * Assigning the same keyring does nothing. An empty or null keyring keeps the previous index.
	 */
	public final void setKeyring(final TElPGPKeyring Value) {
		if(FKeyring != Value) {
			FKeyring = Value;
			if((FKeyring != null) && (FKeyring.getPublicCount() != 0)){
				FKeyIndex = 0;
			}
		}
	}

	public TElSSLPGPCertificateTypeHandler(){
		super();
		// Both handlers start with no method bound (method.code null), which the validation and
		// lookup paths treat as unassigned.
		this.FOnKeyFind = new TElPGPSSLKeyFindEvent();
		this.FOnKeyValidate = new TElPGPSSLKeyValidateEvent();
		// -1 means no key is selected, so the key getters return null or 0 until a keyring or
		// index is set.
		FKeyIndex = -1;
	}
	
	public TElSSLCertificateType getCertificateType() {
		TElSSLCertificateType result = TElSSLCertificateType.ctX509;
		result = TElSSLCertificateType.ctPGP;
		return result;
	}
	
	/**
	 * Returns true only when the final validity has ordinal 0. Without a validate handler, the
	 * result stays svNoKey and the certificate is rejected.
	 */
	public boolean validateRemoteCert(final byte[] Data, final int Optional) {
		
		TSBObject Ref = new TSBObject();
		byte[] FP = new byte[0];
		boolean result = false;
		TElPGPPublicKey FK = null;
		TElMemoryStream TM = null;
		TSBPGPSignatureValidity Res = TSBPGPSignatureValidity.svValid;
		TM = new TElMemoryStream();
		try{
			Res = TSBPGPSignatureValidity.svNoKey;
			// Optional chooses the descriptor type. Ordinal 0 treats Data as a fingerprint, and
			// every other type treats it as a serialized public key.
			switch(TElOpenPGPCertDescriptorType.fpcValueOf(Optional).fpcOrdinal()) {
				case 0 : {
					byte[][] FPRef = new byte[][] {FP};
					SBUtils.setLength(FPRef, Data != null ? Data.length : 0);
					FP = FPRef[0];
					SBUtils.sbMove(Data,0,FP,0,Data != null ? Data.length : 0);
					FK = (TElPGPPublicKey)FKeyring.findPublicKeyByFP(FP);
					// When the keyring lookup fails, the find handler is expected to store a key
					// in Ref.value. That value is cast to TElPGPPublicKey, so it must be that type
					// or null.
					if ((FK == null) && (FOnKeyFind.method.code != null)) {
						FOnKeyFind.invoke(this, FP,Ref);
						FK = (TElPGPPublicKey) Ref.value;
					}
					if (FK != null) {
						if (FOnKeyValidate.method.code == null) {
							Res = TSBPGPSignatureValidity.svNoKey;
						} else {
							Res = FOnKeyValidate.invoke(this, FK, Res);
						}
					}
					break;
				}
				
				// Only the key created in this branch is freed afterwards. Keys found by
				// fingerprint are not freed here.
				default : {
					TM.write(Data,0,Data != null ? Data.length : 0);
					FK = new TElPGPPublicKey();
					try {
						TM.seek(0L, TSBSeekOrigin.soFromBeginning);
						try{
							FK.loadFromStream(TM);
							if (FOnKeyValidate.method.code == null) {
								Res = TSBPGPSignatureValidity.svNoKey;
							} else {
								Res = FOnKeyValidate.invoke(this, FK, Res);
							}
						}
						catch (Exception E){
							// Load errors that the default handler does not rethrow are swallowed,
							// so Res stays svNoKey and the method returns false.
							if(SBUtils.defaultExceptionHandler(E)){
								throw E;
							}
						}
						
					} finally {
						Object[] FKRef = new Object[] {FK};
						SBUtils.freeAndNil(FKRef);
						FK = (TElPGPPublicKey)FKRef[0];
					}
				}
			}
			
		} finally {
			Object[] TMRef = new Object[] {TM};
			SBUtils.freeAndNil(TMRef);
			TM = (TElMemoryStream)TMRef[0];
		}
		if(!(Res.fpcOrdinal() == 0)) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * Outputs are returned through single-element arrays. KeyAlgorithm[0] is -1 and KeyMaterial[0]
	 * is null unless a key is found or parsed. PKType[0] is written only for algorithms 1–3 and 17
	 * and is left untouched otherwise.
	 */
	public void getRemoteKeyMaterial(final byte[] Data, int KeyType, final int[] PKType, final int[] KeyAlgorithm, final TElKeyMaterial[] KeyMaterial) {
		byte[] FP = new byte[0];
		TElPGPPublicKey FK = null;
		TElMemoryStream TM = null;
		KeyAlgorithm[0] = -1;
		KeyMaterial[0] = null;
		switch(TElOpenPGPCertDescriptorType.fpcValueOf(KeyType).fpcOrdinal()) {
		case 0:{
			byte[][] FPRef = new byte[][] {FP};
			SBUtils.setLength(FPRef,Data != null ? Data.length : 0);
			FP = FPRef[0];
			SBUtils.sbMove(Data,0,FP,0,Data != null ? Data.length : 0);
			// No OnKeyFind fallback is used here, so a fingerprint missing from the keyring leaves
			// the defaults in place.
			FK = (TElPGPPublicKey)FKeyring.findPublicKeyByFP(FP);
			if (FK != null) {
				KeyAlgorithm[0] = FK.getPublicKeyAlgorithm();
				KeyMaterial[0] = FK.exportKeyMaterial();
				// map the OpenPGP public key algorithm to the key type
				switch(FK.getPublicKeyAlgorithm()) {
				case 1:
				case 2:
				case 3:
					PKType[0] = 29697;
					break;
				case 17:
					PKType[0] = 29698;
					break;
				}
			}
			break;
		}
		default: {
			TM = new TElMemoryStream();
			try {
				FK = new TElPGPPublicKey();
				try {
					int status = 0;
					try {
						TM.write(Data,0, Data != null ? Data.length : 0);
						TM.seek(0L, TSBSeekOrigin.soFromBeginning);
						FK.loadFromStream(TM);
					}
					catch (Exception E) {
						if (SBUtils.defaultExceptionHandler(E)) {
							throw E;
						}
						// the key could not be loaded, leave the outputs unset
						status = 2;
					}
					// Outputs are filled only when parsing succeeded.
					if (status == 0) {
						KeyAlgorithm[0] = FK.getPublicKeyAlgorithm();
						KeyMaterial[0] = FK.exportKeyMaterial();
						switch(FK.getPublicKeyAlgorithm()) {
						case 1:
						case 2:
						case 3:
							PKType[0] = 29697;
							break;
						case 17:
							PKType[0] = 29698;
							break;
						}
					}
				}
				finally
				{
					Object[] FKRef = new Object[] {FK};
					SBUtils.freeAndNil(FKRef);
					FK = (TElPGPPublicKey)FKRef[0];
				}
			}
			finally
			{
				Object[] TMRef = new Object[] {TM};
				SBUtils.freeAndNil(TMRef);
				TM = (TElMemoryStream)TMRef[0];
			}
		}
		}
		
	}
	
	
	public TElKeyMaterial getKeyMaterial() {
		TElKeyMaterial result = null;
		result = null;
		// The index chosen among public keys is also used to index the secret keys, so both lists
		// must be in matching order.
		if ((FKeyring != null) && (FKeyIndex >= 0) && (FKeyring.getSecretCount() > FKeyIndex)) {
			result = FKeyring.getSecretKeys(FKeyIndex).exportKeyMaterial(false);
		}
		return result;		
	}

	public int getPublicKeySize() {
		int result = 0;
		result = 0;
		if ((FKeyring != null) && (FKeyIndex >= 0) && (FKeyring.getPublicCount() > FKeyIndex)) {
			// The unsigned shift by 3 converts bits to bytes, so a 2048-bit key gives 256.
			result = FKeyring.getPublicKeys(FKeyIndex).getBitsInKey() >>> 3;
		}
		return result;		
	}

	/**
	 * Clears Data[0] first. It then selects the first public key whose mapped algorithm matches
	 * the key exchange and returns that index. It returns -1, with the selection reset to -1, when
	 * there is no match, and also returns -1 when there is no keyring.
	 */
	public int getDataForRemote(int CipherSuite, final TSBKeyExchangeAlgorithm KeyExchange, final byte[][] Data, int Optional) {
		byte[] TB = new byte[0];
		int result = 0;
		int Count = 0;
		TElMemoryStream TM = null;
		int KE = 0;
		TB = SBUtils.emptyArray();
		byte[][] DataRef = new byte[][] {Data[0]};
		SBUtils.setLength(DataRef, 0);
		Data[0] = DataRef[0];
		if (FKeyring != null) {
			FKeyIndex = 0;
			// A key exchange ordinal other than 1–3 keeps 65535. getPublicKeyAlgorithm never
			// returns that value, so the scan runs to the end and no key is selected.
			KE = 65535;
			switch(KeyExchange.fpcOrdinal()) {
			case 1:
				KE = 0;
				break;
			case 2:
				KE = 6;
				break;
			case 3:
				KE = 4;
				break;
			}
			
			// For example, ordinal 3 gives KE 4, so the scan stops at the first key whose raw
			// algorithm is 17.
			while ((FKeyring.getPublicCount() > FKeyIndex) && (getPublicKeyAlgorithm() != KE)) {
				FKeyIndex++;
			}
			if (FKeyring.getPublicCount() != FKeyIndex) {
				TM = new TElMemoryStream();
				try {
					// A nonzero Optional sends only the key's fingerprint. Zero sends the key
					// serialized through saveToStream.
					if(Optional != 0) {
						TB = FKeyring.getPublicKeys(FKeyIndex).keyFP();
						Count = TB != null ? TB.length : 0;
						DataRef = new byte[][] {Data[0]};
						SBUtils.setLength(DataRef,Count);
						Data[0] = DataRef[0];
						SBUtils.sbMove(TB,0,Data[0],0,Count);
					}
					else {
						FKeyring.getPublicKeys(FKeyIndex).saveToStream(TM,false);
						Count = (int)TM.getLength();
						TM.seek(0L, TSBSeekOrigin.soFromBeginning);
						DataRef = new byte[][] {Data[0]};
						SBUtils.setLength(DataRef,Count);
						Data[0] = DataRef[0];
						TM.read(Data[0],0,Count);
					}
					result = FKeyIndex;
				} finally {
					Object[] TMRef = new Object[] {TM};
					SBUtils.freeAndNil(TMRef);
					TM = (TElMemoryStream)TMRef[0];
				}
			}
			else {
				result = -1;
				FKeyIndex = -1;
			}
		}
		else {
			result = -1;
		}
		return result;		
	}

	/**
	 * Maps algorithm 1–3 to 0, 17 to 4 and anything else to 6. Returns 0 when no key is selected
	 * (-1) or the index is past the end. FKeyring must be non-null.
	 */
	public int getPublicKeyAlgorithm() {
		int result = 0;
		result = 0;
		if ((FKeyIndex >= 0) && (FKeyring.getPublicCount() > FKeyIndex)) {
			result = FKeyring.getPublicKeys(FKeyIndex).getPublicKeyAlgorithm();
			switch(result) {
			case 1:
			case 2:
			case 3:
				result = 0;
				break;
			case 17:
				result = 4;
				break;
			default:				
				result = 6;
			}
		}
		return result;		
	}	

	public TElPGPKeyring getKeyring(){
		TElPGPKeyring result = null;
		result = FKeyring;
		return result;		
	}
	
	/**
	 * Returns a deep copy, so changing the returned event does not rebind the stored handler.
	 */
	public TElPGPSSLKeyFindEvent getOnKeyFind() {
		TElPGPSSLKeyFindEvent result = new TElPGPSSLKeyFindEvent();
		FOnKeyFind.fpcDeepCopy(result);
		return result;		
	}
	
	/**
	 * Copies the given event into the stored handler, which must be non-null.
	 */
	public void setOnKeyFind(final TElPGPSSLKeyFindEvent newValue) {
		newValue.fpcDeepCopy(FOnKeyFind);	
	}
	
	public TElPGPSSLKeyValidateEvent getOnKeyValidate() {
		TElPGPSSLKeyValidateEvent result = new TElPGPSSLKeyValidateEvent();
		FOnKeyValidate.fpcDeepCopy(result);
		return result;		
	}
	
	/**
	 * Copies into the existing field object, so earlier copies returned by the getter keep their
	 * old binding.
	 */
	public void setOnKeyValidate(final TElPGPSSLKeyValidateEvent newValue) {
		newValue.fpcDeepCopy(FOnKeyValidate);	
	}
		
}

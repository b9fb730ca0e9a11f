/*
 * Wraps a PGP signature entity held in FSignature, together with a trust record, and exposes the
 * signature's header fields and its subpackets as typed properties. Most subpacket getters branch
 * on the entity's version: versions 2 and 3 give fixed defaults or entity fields, version 4 reads
 * the first subpacket of the matching type, and any other version throws. Setters and
 * hashed-subpacket edits work only while FReadOnly is false. Loading, the entity constructor and
 * assignFromX509 set FReadOnly to true, after which only unhashed subpackets can be added or
 * removed. Saving goes through the entity, either to a stream or to the write handler in FOnWrite,
 * and writes nothing unless the signature is read-only.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

// 
//   This object incapsulates a Pretty Good Privacy (PGP) signature. It can
//   contain a standard signature consisting of a signature class, a signer
//   ID, timesteamp, a hashing and a public key algorithm. 
//   In addition, it can contain a number of PGP signature extensions 
//   or subpackets, each of which has a meaning. 
//   See the corresponding extensions for their description. 
//   

public class TElPGPSignature extends TObject 
{
	/**
	 * Mirrors the flag last passed to setUseOldPackets; only that setter writes it, and assign
	 * does not copy it.
	 */
	boolean FUseOldPackets;
	/**
	 * True once the signature has been loaded or finalized. While it is true, the property setters
	 * throw and only unhashed subpackets may be added or removed. getCreationTime and signerKeyID
	 * read the version-based fields only in this state.
	 */
	boolean FReadOnly;
	/**
	 * Trust record kept beside the signature; update copies it from another signature only when
	 * that signature's trust flags are non-zero.
	 */
	TElPGPTrust FTrust;
	/**
	 * Owns the version, class, algorithms, key ID, signature material and subpacket list; every
	 * property here reads or writes through it.
	 */
	TElPGPSignatureEntity FSignature;
	/**
	 * Counted as set only when its method code is non-null; load does nothing otherwise.
	 */
	TSBPGPReadEvent FOnRead;
	/**
	 * save and saveOnePass test this handler the same way; saveOnePassToStream replaces it for one
	 * call and then restores it.
	 */
	TSBPGPWriteEvent FOnWrite;
	/**
	 * Only stored and copied here; setValidated and assign are its writers, and the same holds for
	 * FStrictlyValid.
	 */
	boolean FValidated;
	boolean FStrictlyValid;

	//
	// X.509-specific properties
	//
	public final boolean getIsX509Certificate()
	{
		boolean result = false;
		TElPGPSignatureSubpacket Sbpkt = null;
		Sbpkt = null;
		result = false;
		// Both conditions are needed: public key algorithm 100, which assignFromX509 sets, and an
		// X.509 certificate subpacket. Either one alone gives false.
		if (FSignature.getPublicKeyAlgorithm() == (100))
		{
			Sbpkt = getExtensionByType(TSBPGPSignatureExtension.seX509Certificate, 0);
			if (Sbpkt != null)
			{
				result = true;
			}
			Sbpkt = null;
		}
		return result;
	}

	public final TElX509Certificate getX509Certificate()
	{
		TElX509Certificate result = null;
		TElPGPX509SignatureSubpacket Sbpkt = null;
		Sbpkt = null;
		result = null;
		// The cast below holds because getIsX509Certificate has already found a subpacket of the
		// X.509 type; otherwise null is returned.
		if (getIsX509Certificate())
		{
			Sbpkt = (TElPGPX509SignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seX509Certificate, 0);
			if (Sbpkt != null)
			{
				result = Sbpkt.getCertificate();
			}
			Sbpkt = null;
		}
		return result;
	}

	public final Date getCreationTime()
	{
		Date result = null;
		TElPGPCreationTimeSignatureSubpacket Subpacket = null;
		if (!FReadOnly)
		{
			// In editable mode the creation time comes only from the subpacket. When there is
			// none, the empty date is returned instead of an exception.
			if (getExtensionCount(TSBPGPSignatureExtension.seCreationTime) <= 0)
			{
				result = SBUtils.emptyDateTime();
			}
			else
			{
				Subpacket = (TElPGPCreationTimeSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seCreationTime, 0);
				result = Subpacket.getCreationTime();
				Subpacket = null;
			}
		}
		else
		if ((FSignature.getVersion() & 255) == 3 || (FSignature.getVersion() & 255) == 2)
		{
			// For versions 2 and 3 the creation time is a field of the entity itself, not a
			// subpacket.
			result = FSignature.getCreationTime();
		}
		else
		if ((FSignature.getVersion() & 255) == 4)
		{
			// A version 4 signature must carry a creation-time subpacket; when it is missing this
			// throws, unlike the editable branch, which returns the empty date.
			Subpacket = (TElPGPCreationTimeSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seCreationTime, 0);
			if (Subpacket == null)
			{
				throw new EElPGPInvalidSignatureException("Invalid signature subpackets");
			}
			result = Subpacket.getCreationTime();
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}

	public final int getExpirationTime()
	{
		int result = 0;
		TElPGPExpirationTimeSignatureSubpacket Subpacket = null;
		// Versions 2 and 3 have no subpackets and report 0; a version 4 signature without the
		// subpacket also reports 0.
		if ((FSignature.getVersion() & 255) == 3 || (FSignature.getVersion() & 255) == 2)
		{
			result = 0;
		}
		else
		if ((FSignature.getVersion() & 255) == 4)
		{
			Subpacket = (TElPGPExpirationTimeSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seExpirationTime, 0);
			if (Subpacket == null)
			{
				result = 0;
			}
			else
			{
				result = Subpacket.getExpirationTime();
				Subpacket = null;
			}
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}

	public final int getHashAlgorithm()
	{
		int result = 0;
		result = FSignature.getHashAlgorithm();
		return result;
	}

	public final int getKeyExpirationTime()
	{
		int result = 0;
		TElPGPKeyExpirationTimeSignatureSubpacket Subpacket = null;
		// Same version dispatch as getExpirationTime: 0 for versions 2 and 3 and for a missing
		// subpacket, and an exception for unknown versions.
		if ((FSignature.getVersion() & 255) == 3 || (FSignature.getVersion() & 255) == 2)
		{
			result = 0;
		}
		else
		if ((FSignature.getVersion() & 255) == 4)
		{
			Subpacket = (TElPGPKeyExpirationTimeSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seKeyExpirationTime, 0);
			if (Subpacket == null)
			{
				result = 0;
			}
			else
			{
				result = Subpacket.getExpires();
				Subpacket = null;
			}
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}

	public final void setCreationTime(Date Value)
	{
		TElPGPCreationTimeSignatureSubpacket Subpacket = null;
		if (!FReadOnly)
		{
			if (getExtensionCount(TSBPGPSignatureExtension.seCreationTime) == 0)
			{
				// Created hashed and non-critical on first use. Later calls reuse the first
				// subpacket of that type instead of adding another one.
				addExtension(TSBPGPSignatureExtension.seCreationTime, true, false);
			}
			Subpacket = (TElPGPCreationTimeSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seCreationTime, 0);
			Subpacket.setCreationTime(Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}

	public final void setExpirationTime(int Value)
	{
		TElPGPExpirationTimeSignatureSubpacket Subpacket = null;
		if (!FReadOnly)
		{
			if (getExtensionCount(TSBPGPSignatureExtension.seExpirationTime) == 0)
			{
				// Unlike the other setters, this one creates the expiration subpacket with the
				// critical flag set.
				addExtension(TSBPGPSignatureExtension.seExpirationTime, true, true);
			}
			Subpacket = (TElPGPExpirationTimeSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seExpirationTime, 0);
			Subpacket.setExpirationTime(Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}

	public final void setHashAlgorithm(int Value)
	{
		if (!FReadOnly)
		{
			// Writes straight to the entity field; no subpacket is involved.
			FSignature.setHashAlgorithm(Value);
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}

	public final void setKeyExpirationTime(int Value)
	{
		TElPGPKeyExpirationTimeSignatureSubpacket Subpacket = null;
		if (!FReadOnly)
		{
			if (getExtensionCount(TSBPGPSignatureExtension.seKeyExpirationTime) == 0)
			{
				addExtension(TSBPGPSignatureExtension.seKeyExpirationTime, true, false);
			}
			Subpacket = (TElPGPKeyExpirationTimeSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seKeyExpirationTime, 0);
			Subpacket.setExpires(Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}

	public final byte getVersion()
	{
		short result = 0;
		// Masked to 0..255 so that version bytes are compared as unsigned values everywhere in
		// this class.
		result = (short)(FSignature.getVersion() & 255);
		return (byte)result;
	}

	public final void setVersion(byte b)
	{
		short Value = (short)(b & 255);
		// Only 3 and 4 are accepted here, although the getters also read version 2. Unlike the
		// property setters, this method does not consult FReadOnly.
		if ((Value & 255) != (4 & 255) && (Value & 255) != (3 & 255))
		{
			throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		FSignature.setVersion((byte)Value);
	}

	public final boolean getExportable()
	{
		boolean result = false;
		TElPGPExportableCertificationSignatureSubpacket Subpacket = null;
		// Missing information means exportable, both for versions 2 and 3 and for a version 4
		// signature without the subpacket.
		if ((FSignature.getVersion() & 255) == 3 || (FSignature.getVersion() & 255) == 2)
		{
			result = true;
		}
		else
		if ((FSignature.getVersion() & 255) == 4)
		{
			Subpacket = (TElPGPExportableCertificationSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seExportable, 0);
			if (Subpacket == null)
			{
				result = true;
			}
			else
			{
				result = Subpacket.getExportable();
				Subpacket = null;
			}
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}

	public final void setExportable(boolean Value)
	{
		TElPGPExportableCertificationSignatureSubpacket Subpacket = null;
		if (!FReadOnly)
		{
			if (getExtensionCount(TSBPGPSignatureExtension.seExportable) == 0)
			{
				addExtension(TSBPGPSignatureExtension.seExportable, true, false);
			}
			Subpacket = (TElPGPExportableCertificationSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seExportable, 0);
			Subpacket.setExportable(Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}

	public final boolean getRevocable()
	{
		boolean result = false;
		TElPGPRevocableSignatureSubpacket Subpacket = null;
		// As with getExportable, the absence of the subpacket means revocable.
		if ((FSignature.getVersion() & 255) == 3 || (FSignature.getVersion() & 255) == 2)
		{
			result = true;
		}
		else
		if ((FSignature.getVersion() & 255) == 4)
		{
			Subpacket = (TElPGPRevocableSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seRevocable, 0);
			if (Subpacket == null)
			{
				result = true;
			}
			else
			{
				result = Subpacket.getRevocable();
				Subpacket = null;
			}
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}

	public final void setRevocable(boolean Value)
	{
		TElPGPRevocableSignatureSubpacket Subpacket = null;
		if (!FReadOnly)
		{
			if (getExtensionCount(TSBPGPSignatureExtension.seRevocable) == 0)
			{
				addExtension(TSBPGPSignatureExtension.seRevocable, true, false);
			}
			Subpacket = (TElPGPRevocableSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seRevocable, 0);
			Subpacket.setRevocable(Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}

	public final byte getTrustLevel()
	{
		short result = 0;
		TElPGPTrustSignatureSubpacket Subpacket = null;
		// Returns 0 for versions 2 and 3 and when no trust subpacket exists; otherwise the level
		// is masked to 0..255 before the byte cast.
		if ((FSignature.getVersion() & 255) == 3 || (FSignature.getVersion() & 255) == 2)
		{
			result = 0;
		}
		else
		if ((FSignature.getVersion() & 255) == 4)
		{
			Subpacket = (TElPGPTrustSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seTrust, 0);
			if (Subpacket == null)
			{
				result = 0;
			}
			else
			{
				result = (short)(Subpacket.getLevel() & 255);
				Subpacket = null;
			}
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return (byte)result;
	}

	public final void setTrustLevel(byte b)
	{
		short Value = (short)(b & 255);
		TElPGPTrustSignatureSubpacket Subpacket = null;
		if (!FReadOnly)
		{
			// Level and amount share one trust subpacket. Setting either one creates the subpacket
			// if needed and leaves the other field as the subpacket already holds it.
			if (getExtensionCount(TSBPGPSignatureExtension.seTrust) == 0)
			{
				addExtension(TSBPGPSignatureExtension.seTrust, true, false);
			}
			Subpacket = (TElPGPTrustSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seTrust, 0);
			Subpacket.setLevel((byte)Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}

	public final byte getTrustAmount()
	{
		short result = 0;
		TElPGPTrustSignatureSubpacket Subpacket = null;
		if ((FSignature.getVersion() & 255) == 3 || (FSignature.getVersion() & 255) == 2)
		{
			result = 0;
		}
		else
		if ((FSignature.getVersion() & 255) == 4)
		{
			Subpacket = (TElPGPTrustSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seTrust, 0);
			if (Subpacket == null)
			{
				result = 0;
			}
			else
			{
				result = (short)(Subpacket.getAmount() & 255);
				Subpacket = null;
			}
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return (byte)result;
	}

	public final void setTrustAmount(byte b)
	{
		short Value = (short)(b & 255);
		TElPGPTrustSignatureSubpacket Subpacket = null;
		if (!FReadOnly)
		{
			if (getExtensionCount(TSBPGPSignatureExtension.seTrust) == 0)
			{
				addExtension(TSBPGPSignatureExtension.seTrust, true, false);
			}
			Subpacket = (TElPGPTrustSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seTrust, 0);
			Subpacket.setAmount((byte)Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}

	public final boolean getPrimaryUserID()
	{
		boolean result = false;
		TElPGPPrimaryUserIDSignatureSubpacket Subpacket = null;
		// Defaults to not primary when there is no subpacket or the version is 2 or 3.
		if ((FSignature.getVersion() & 255) == 3 || (FSignature.getVersion() & 255) == 2)
		{
			result = false;
		}
		else
		if ((FSignature.getVersion() & 255) == 4)
		{
			Subpacket = (TElPGPPrimaryUserIDSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.sePrimaryUserID, 0);
			if (Subpacket == null)
			{
				result = false;
			}
			else
			{
				result = Subpacket.getPrimary();
				Subpacket = null;
			}
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}

	public final void setPrimaryUserID(boolean Value)
	{
		TElPGPPrimaryUserIDSignatureSubpacket Subpacket = null;
		if (!FReadOnly)
		{
			if (getExtensionCount(TSBPGPSignatureExtension.sePrimaryUserID) == 0)
			{
				addExtension(TSBPGPSignatureExtension.sePrimaryUserID, true, false);
			}
			Subpacket = (TElPGPPrimaryUserIDSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.sePrimaryUserID, 0);
			Subpacket.setPrimary(Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}

	public final String getPolicyURL()
	{
		String result = "";
		TElPGPPolicyURLSignatureSubpacket Subpacket = null;
		// An empty string is the default for versions 2 and 3 and for a missing subpacket; the
		// same pattern holds for the signer user ID and the revocation reason below.
		if ((FSignature.getVersion() & 255) == 3 || (FSignature.getVersion() & 255) == 2)
		{
			result = "";
		}
		else
		if ((FSignature.getVersion() & 255) == 4)
		{
			Subpacket = (TElPGPPolicyURLSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.sePolicyURL, 0);
			if (Subpacket == null)
			{
				result = "";
			}
			else
			{
				result = Subpacket.getURL();
				Subpacket = null;
			}
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}

	public final void setPolicyURL(String Value)
	{
		TElPGPPolicyURLSignatureSubpacket Subpacket = null;
		if (!FReadOnly)
		{
			if (getExtensionCount(TSBPGPSignatureExtension.sePolicyURL) == 0)
			{
				addExtension(TSBPGPSignatureExtension.sePolicyURL, true, false);
			}
			Subpacket = (TElPGPPolicyURLSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.sePolicyURL, 0);
			Subpacket.setURL(Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}

	public final String getSignerUserID()
	{
		String result = "";
		TElPGPSignersUserIDSignatureSubpacket Subpacket = null;
		if ((FSignature.getVersion() & 255) == 3 || (FSignature.getVersion() & 255) == 2)
		{
			result = "";
		}
		else
		if ((FSignature.getVersion() & 255) == 4)
		{
			Subpacket = (TElPGPSignersUserIDSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seSignerUserID, 0);
			if (Subpacket == null)
			{
				result = "";
			}
			else
			{
				result = Subpacket.getUserID();
				Subpacket = null;
			}
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}

	public final void setSignerUserID(String Value)
	{
		TElPGPSignersUserIDSignatureSubpacket Subpacket = null;
		if (!FReadOnly)
		{
			if (getExtensionCount(TSBPGPSignatureExtension.seSignerUserID) == 0)
			{
				addExtension(TSBPGPSignatureExtension.seSignerUserID, true, false);
			}
			Subpacket = (TElPGPSignersUserIDSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seSignerUserID, 0);
			Subpacket.setUserID(Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}

	public final String getReasonForRevocation()
	{
		String result = "";
		TElPGPReasonForRevocationSignatureSubpacket Subpacket = null;
		if ((FSignature.getVersion() & 255) == 3 || (FSignature.getVersion() & 255) == 2)
		{
			result = "";
		}
		else
		if ((FSignature.getVersion() & 255) == 4)
		{
			Subpacket = (TElPGPReasonForRevocationSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
			if (Subpacket == null)
			{
				result = "";
			}
			else
			{
				result = Subpacket.getComment();
				Subpacket = null;
			}
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}

	public final void setReasonForRevocation(String Value)
	{
		TElPGPReasonForRevocationSignatureSubpacket Subpacket = null;
		if (!FReadOnly)
		{
			if (getExtensionCount(TSBPGPSignatureExtension.seReasonForRevocation) == 0)
			{
				addExtension(TSBPGPSignatureExtension.seReasonForRevocation, true, false);
			}
			Subpacket = (TElPGPReasonForRevocationSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
			Subpacket.setComment(Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}

	public final int getRegularExpressionCount()
	{
		int result = 0;
		// Counts regular-expression subpackets whether or not they are hashed.
		result = getExtensionCount(TSBPGPSignatureExtension.seRegExp);
		return result;
	}

	public final void setRegularExpressionCount(int Value)
	{
		int Cnt = 0;
		Cnt = 0;
		if (!FReadOnly)
		{
			// Grows the list by appending hashed, non-critical regular-expression subpackets until
			// the count reaches Value; a negative Value adds nothing.
			while (getExtensionCount(TSBPGPSignatureExtension.seRegExp) < Value)
			{
				addExtension(TSBPGPSignatureExtension.seRegExp, true, false);
			}
			// Shrinks the list from the last regular-expression entry and recounts after each
			// removal. For example, 3 entries and Value 1 remove index 2 and then index 1, leaving
			// index 0. A negative Value removes all of them.
			Cnt = getExtensionCount(TSBPGPSignatureExtension.seRegExp);
			while (Value < Cnt)
			{
				removeExtension(TSBPGPSignatureExtension.seRegExp, Cnt - 1);
				Cnt = getExtensionCount(TSBPGPSignatureExtension.seRegExp);
			}
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}

	public final int getSignatureClass()
	{
		int result = 0;
		result = FSignature.getSignatureClass() & 255;
		return result;
	}

	public final int getCertificationType()
	{
		int result = 0;
		// Classes 16 to 19 map to 0 to 3. Any other class, including the default class 0, also
		// reports 0, which cannot be told apart from class 16.
		if ((FSignature.getSignatureClass() & 255) == 16)
		{
			result = 0;
		}
		else
		if ((FSignature.getSignatureClass() & 255) == 17)
		{
			result = 1;
		}
		else
		if ((FSignature.getSignatureClass() & 255) == 18)
		{
			result = 2;
		}
		else
		if ((FSignature.getSignatureClass() & 255) == 19)
		{
			result = 3;
		}
		else
		{
			result = 0;
		}
		return result;
	}

	public final void setCertificationType(int Value)
	{
		// Allowed only while the class is 0 or already in 16..19. A Value outside 0..3 passes this
		// check but leaves the class unchanged. FReadOnly is not consulted.
		if ((FSignature.getSignatureClass() & 255) != (0 & 255) && (FSignature.getSignatureClass() & 255) != (16 & 255) && (FSignature.getSignatureClass() & 255) != (17 & 255) && (FSignature.getSignatureClass() & 255) != (18 & 255) && (FSignature.getSignatureClass() & 255) != (19 & 255))
		{
			throw new EElPGPException("Invalid signature type");
		}
		switch (Value)
		{
			case 0: 
				FSignature.setSignatureClass((byte)16);
				break;
			case 1: 
				FSignature.setSignatureClass((byte)17);
				break;
			case 2: 
				FSignature.setSignatureClass((byte)18);
				break;
			case 3: 
				FSignature.setSignatureClass((byte)19);
				break;
		}
	}

	public final void setUseOldPackets(boolean Value)
	{
		// The flag is also passed to the entity so that later saves see it; the getter returns
		// only this field.
		FUseOldPackets = Value;
		((TElPGPEntity)FSignature).setOldPacket(Value);
	}

	public final TElPGPSignatureSubpacket getExtensions(int Index)
	{
		TElPGPSignatureSubpacket result = null;
		// Index is a position in the full subpacket list, regardless of type; an index out of
		// range gives null instead of an exception.
		if ((Index >= 0) && (((ArrayList)FSignature.getSubpackets()).getCount() > Index))
		{
			result = (TElPGPSignatureSubpacket)(((ArrayList)FSignature.getSubpackets()).getItem(Index));
		}
		else
		{
			result = null;
		}
		return result;
	}

	public final String getRegularExpression(int Index)
	{
		String result = "";
		TElPGPRegularExpressionSignatureSubpacket Subpacket = null;
		if ((FSignature.getVersion() & 255) == 3 || (FSignature.getVersion() & 255) == 2)
		{
			result = "";
		}
		else
		if ((FSignature.getVersion() & 255) == 4)
		{
			// Here Index counts only regular-expression subpackets, so Index 1 is the second one
			// of that type; a missing entry gives "".
			Subpacket = (TElPGPRegularExpressionSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seRegExp, Index);
			if (Subpacket == null)
			{
				result = "";
			}
			else
			{
				result = Subpacket.getExpression();
				Subpacket = null;
			}
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}

	public final void setRegularExpression(int Index, String Value)
	{
		TElPGPRegularExpressionSignatureSubpacket Subpacket = null;
		if (!FReadOnly)
		{
			// Pads with new regular-expression subpackets until Index exists. For example, Index 2
			// on a signature that has none adds three subpackets and sets the text of the third.
			while (getExtensionCount(TSBPGPSignatureExtension.seRegExp) <= Index)
			{
				addExtension(TSBPGPSignatureExtension.seRegExp, true, false);
			}
			Subpacket = (TElPGPRegularExpressionSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seRegExp, Index);
			Subpacket.setExpression(Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}

	/**
	 * Two signatures match when they have the same public key algorithm, the same signer key ID
	 * and byte-equal signature values; it returns false as soon as any of these differs.
	 */
	protected final boolean compare(TElPGPSignature Source)
	{
		byte[] TmpKeyID1 = new byte[8];
		byte[] TmpKeyID2 = new byte[8];
		byte[] SigValue = new byte[] {};
		byte[] SigValueSrc = new byte[] {};
		boolean result = false;
		int Index = 0;
		int MPINum = 0;
		int Len = 0;
		MPINum = 0;
		result = false;
		if (Source.FSignature.getPublicKeyAlgorithm() == FSignature.getPublicKeyAlgorithm())
		{
			// Both key IDs come from signerKeyID, so the result depends on each signature's
			// version and read-only state.
			system.fpc_copy_shallow_array(signerKeyID(), TmpKeyID1, -1, -1);
			system.fpc_copy_shallow_array(Source.signerKeyID(), TmpKeyID2, -1, -1);
			if (SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2))
			{
				// number of signature MPIs per public key algorithm
				switch (FSignature.getPublicKeyAlgorithm())
				{
					case 1: 
						MPINum = 1;
						break;
					case 3: 
						MPINum = 1;
						break;
					case 19: 
					case 20: 
						MPINum = 2;
						break;
					case 17: 
						MPINum = 2;
						break;
					case 100: 
						MPINum = 1;
						break;
				}
				// MPINum is the number of signature values compared for the algorithm. An
				// algorithm that is not listed leaves it at 0, so no value is compared and the
				// match rests on algorithm and key ID alone. Two-value algorithms compare Value0
				// and then Value1.
				Index = 0;
				for (int stmp2 = MPINum - 1; Index <= stmp2; Index++)
				{
					if (Index != 0)
					{
						TSBPGPSignatureMaterial material = new TSBPGPSignatureMaterial();
						// Each pass deep-copies both signature materials before taking one value
						// from each.
						FSignature.getSignatureMaterial().fpcDeepCopy(material);
						SigValue = material.Value1;
						TSBPGPSignatureMaterial materialSrc = new TSBPGPSignatureMaterial();
						Source.FSignature.getSignatureMaterial().fpcDeepCopy(materialSrc);
						SigValueSrc = materialSrc.Value1;
					}
					else
					{
						TSBPGPSignatureMaterial material = new TSBPGPSignatureMaterial();
						FSignature.getSignatureMaterial().fpcDeepCopy(material);
						SigValue = material.Value0;
						TSBPGPSignatureMaterial materialSrc = new TSBPGPSignatureMaterial();
						Source.FSignature.getSignatureMaterial().fpcDeepCopy(materialSrc);
						SigValueSrc = materialSrc.Value0;
					}
					Len = SigValue != null ? SigValue.length : 0;
					// Different lengths end the comparison with false, while two empty values
					// count as equal and the loop goes on.
					if ((SigValueSrc != null ? SigValueSrc.length : 0) == Len)
					{
						if ((Len > 0) && (!SBUtils.compareMem(SigValue, 0, SigValueSrc, 0, Len)))
						{
							return result;
						}
					}
					else
					{
						return result;
					}
				}
				result = true;
			}
		}
		return result;
	}

	protected final void update(TElPGPSignature Source)
	{
		// Source trust with zero flags is ignored, so update never clears the trust already held
		// here.
		if (Source.FTrust.FTrust.getFlags() != 0)
		{
			FTrust.assign(Source.FTrust);
		}
	}

	protected final void assignFromX509(TElX509Certificate Certificate)
	{
		TSBPGPSignatureMaterial SigMaterial = new TSBPGPSignatureMaterial();
		TElPGPX509SignatureSubpacket SbpX509 = null;
		TElPGPKeyFlagsSignatureSubpacket SbpKeyFlg = null;
		int Index = 0;
		SbpX509 = null;
		SbpKeyFlg = null;
		Index = 0;
		// The order matters: the setters called below throw in read-only state, so the signature
		// must be editable on entry, and FReadOnly is raised only at the end.
		FSignature.setSignatureClass((byte)16);
		setVersion((byte)4);
		setCreationTime(Certificate.getValidFrom());
		// Validity span in seconds from the two day-based date values. For example, a certificate
		// valid for 365 days gives 365 * 86400 = 31,536,000. A span longer than about 68 years
		// overflows the int cast.
		setExpirationTime((int)java.lang.Math.round((SBUtils.dateTimeToOADate(Certificate.getValidTo()) - SBUtils.dateTimeToOADate(Certificate.getValidFrom())) * 24 * 60 * 60.0));
		// Key flags are filled in only when bit value 4 is set in the certificate's
		// included-extension mask; only the certify-other-keys and encrypt-data flags are copied.
		if ((Certificate.getExtensions().getIncluded() & (4)) == (4))
		{
			if (getExtensionCount(TSBPGPSignatureExtension.seKeyFlags) == 0)
			{
				addExtension(TSBPGPSignatureExtension.seKeyFlags, true, false);
			}
			SbpKeyFlg = (TElPGPKeyFlagsSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seKeyFlags, 0);
			SbpKeyFlg.setCertifyOtherKeys(Certificate.getExtensions().getKeyUsage().getKeyCertSign());
			SbpKeyFlg.setEncryptData(Certificate.getExtensions().getKeyUsage().getDataEncipherment());
		}
		// The subpacket is fetched back by the list index that addExtension returns, so the cast
		// relies on that index pointing at the new X.509 subpacket.
		Index = addExtension(TSBPGPSignatureExtension.seX509Certificate, true, false);
		SbpX509 = (TElPGPX509SignatureSubpacket)getExtensions(Index);
		Certificate.clone(SbpX509.getCertificate(), true);
		FSignature.setHashAlgorithm(2);
		FSignature.setPublicKeyAlgorithm(100);
		FSignature.setLeftBits((short)(0));
		// The value is wrapped in a one-element array so that setLength can replace it; the
		// resized array is then written back to Value0 and filled with three fixed bytes.
		byte[][] bs = new byte[1][];
		system.fpc_initialize_array_dynarr(bs, 0);
		bs[0] = SigMaterial.Value0;
		SBUtils.setLength(bs, 3);
		SigMaterial.Value0 = bs[0];
		SigMaterial.Value0[0] = 0;
		SigMaterial.Value0[1] = 1;
		SigMaterial.Value0[2] = 1;
		FSignature.setSignatureMaterial(SigMaterial);
		// The signature is locked only after all fields and subpackets are set.
		FReadOnly = true;
	}

	protected final boolean getTextSignature()
	{
		boolean result = false;
		TElPGPSignature signature = this;
		// Reports a text signature only when an entity exists, the signature is read-only and the
		// class is 1; an editable class-1 signature reports false.
		if ((signature.FSignature == null) || (!signature.FReadOnly) || ((FSignature.getSignatureClass() & 255) != (1 & 255)))
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public final boolean getRevocation()
	{
		boolean result = false;
		// True for class 32, 40 or 48, as tested by the three methods below.
		if (isKeyRevocation() || isSubkeyRevocation() || isUserRevocation())
		{
			result = true;
		}
		else
		{
			result = false;
		}
		return result;
	}

	protected final void save()
	{
		// Writes nothing unless a write handler is set and the signature is read-only; the entity
		// then writes through that handler.
		if ((((TSBPGPWriteEvent)FOnWrite).method.code != null) && FReadOnly)
		{
			((TElPGPEntity)FSignature).setOnWrite(FOnWrite);
			((TElPGPEntity)FSignature).save(null, null);
		}
	}

	protected final void load()
	{
		if (((TSBPGPReadEvent)FOnRead).method.code != null)
		{
			// Read-only is lifted while the entity loads, and the subpacket list is cleared first
			// so that the loaded subpackets replace the old ones instead of adding to them.
			FReadOnly = false;
			FSignature.getSubpackets().clear();
			((TElPGPEntity)FSignature).setOnRead(FOnRead);
			((TElPGPEntity)FSignature).load(null, null);
			FReadOnly = true;
		}
	}

	protected TSBPGPReadEvent getOnRead()
	{
		// Returns a deep copy, so the stored handler cannot be changed through the result;
		// setOnRead likewise copies into the existing field object.
		TSBPGPReadEvent result = new TSBPGPReadEvent();
		((FpcBaseProcVarType)FOnRead).fpcDeepCopy(result);
		return result;
	}
	
	protected void setOnRead(TSBPGPReadEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(FOnRead);
	}
	
	protected TSBPGPWriteEvent getOnWrite()
	{
		TSBPGPWriteEvent result = new TSBPGPWriteEvent();
		((FpcBaseProcVarType)FOnWrite).fpcDeepCopy(result);
		return result;
	}
	
	protected void setOnWrite(TSBPGPWriteEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(FOnWrite);
	}

	public TElPGPSignature()
	{
		super();
		this.FOnRead = new TSBPGPReadEvent();
		this.FOnWrite = new TSBPGPWriteEvent();
		FSignature = new TElPGPSignatureEntity();
		FTrust = new TElPGPTrust();
		// Every new signature starts with hash algorithm 2, editable and not validated; the other
		// constructors repeat this before copying.
		FSignature.setHashAlgorithm(2);
		FReadOnly = false;
		FValidated = false;
		FStrictlyValid = false;
	}

	public TElPGPSignature(TElPGPSignatureEntity Entity)
	{
		super();
		this.FOnRead = new TSBPGPReadEvent();
		this.FOnWrite = new TSBPGPWriteEvent();
		FSignature = new TElPGPSignatureEntity();
		FTrust = new TElPGPTrust();
		FSignature.setHashAlgorithm(2);
		FReadOnly = false;
		FValidated = false;
		FStrictlyValid = false;
		// The given entity is copied into a fresh one rather than kept, and the result is
		// read-only.
		FSignature.assign(Entity);
		FReadOnly = true;
	}

	public TElPGPSignature(TElPGPSignature Source, boolean CopySigMaterial)
	{
		super();
		TSBPGPSignatureMaterial SigMaterial = new TSBPGPSignatureMaterial();
		this.FOnRead = new TSBPGPReadEvent();
		this.FOnWrite = new TSBPGPWriteEvent();
		FSignature = new TElPGPSignatureEntity();
		FTrust = new TElPGPTrust();
		FSignature.setHashAlgorithm(2);
		FReadOnly = false;
		FValidated = false;
		FStrictlyValid = false;
		// The trust record and the handlers are not taken from Source; only the entity is copied.
		FSignature.assign(Source.FSignature);
		// Without the material, both signature values are emptied and the copy stays editable so
		// that its properties can be changed. With the material, it becomes read-only whatever the
		// state of Source.
		if (!CopySigMaterial)
		{
			FReadOnly = false;
			byte[][] bs = new byte[1][];
			system.fpc_initialize_array_dynarr(bs, 0);
			bs[0] = SigMaterial.Value0;
			SBUtils.setLength(bs, 0);
			SigMaterial.Value0 = bs[0];
			byte[][] bs1 = new byte[1][];
			system.fpc_initialize_array_dynarr(bs1, 0);
			bs1[0] = SigMaterial.Value1;
			SBUtils.setLength(bs1, 0);
			SigMaterial.Value1 = bs1[0];
			FSignature.setSignatureMaterial(SigMaterial);
		}
		else
		{
			FReadOnly = true;
		}
	}

	@Override
	public void Destroy()
	{
		Object[] os;
			
		// freeAndNil works on a one-element array so that the field can be set to whatever it
		// leaves in the slot.
		os = new Object[] {(Object)(FSignature)};
		SBUtils.freeAndNil(os);
		FSignature = (TElPGPSignatureEntity)(os[0]);os = null;
		os = new Object[] {(Object)(FTrust)};
		SBUtils.freeAndNil(os);
		FTrust = (TElPGPTrust)(os[0]);os = null;
		super.Destroy();
	}

	public final void assign(TElPGPSignature Source)
	{
		// Source is already declared as this type, so the check fails only for null, which then
		// throws the cast exception.
		if (!(Source instanceof TElPGPSignature))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		FSignature.assign(Source.FSignature);
		FTrust.assign(Source.FTrust);
		// Read-only and validation flags are copied; FUseOldPackets and the event handlers are
		// not.
		FReadOnly = Source.FReadOnly;
		FValidated = Source.FValidated;
		FStrictlyValid = Source.FStrictlyValid;
	}

	public final void assignTo(TElPGPSignature Dest)
	{
		if (!(Dest instanceof TElPGPSignature))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		((TElPGPSignature)Dest).assign(this);
	}

	public final void loadFromStream(TElStream Stream)
	{
		// Same unlock, clear, load and lock sequence as load, reading from the stream instead of
		// the read handler.
		FReadOnly = false;
		FSignature.getSubpackets().clear();
		((TElPGPEntity)FSignature).loadFromStream(Stream);
		FReadOnly = true;
	}

	public final void saveToStream(TElStream Stream)
	{
		// An editable signature writes nothing and raises no error.
		if (FReadOnly)
		{
			((TElPGPEntity)FSignature).saveToStream(Stream);
		}
	}

	public final void saveOnePass(boolean Nested)
	{
		TElPGPOnePassSignatureEntity OnePassSig = null;
		OnePassSig = null;
		// The same gate as save applies: a write handler must be set and the signature must be
		// read-only.
		if ((((TSBPGPWriteEvent)FOnWrite).method.code != null) && FReadOnly)
		{
			OnePassSig = new TElPGPOnePassSignatureEntity();
			try
			{
				// The one-pass header is version 3 and copies the class, hash algorithm, public
				// key algorithm and signer key ID from this signature.
				OnePassSig.setVersion((byte)3);
				OnePassSig.setSignatureClass((byte)(FSignature.getSignatureClass() & 255));
				OnePassSig.setHashAlgorithm(FSignature.getHashAlgorithm());
				OnePassSig.setPublicKeyAlgorithm(FSignature.getPublicKeyAlgorithm());
				OnePassSig.setKeyID(signerKeyID());
				// The stored byte is the inverse of the argument: Nested false writes 1, Nested
				// true writes 0.
				if (!Nested)
				{
					OnePassSig.setNested((byte)1);
				}
				else
				{
					OnePassSig.setNested((byte)0);
				}
				((TElPGPEntity)OnePassSig).setOnWrite(FOnWrite);
				((TElPGPEntity)OnePassSig).save(null, null);
			}
			finally
			{
				// The temporary entity is freed in finally even when save throws.
				Object[] os;
				
				os = new Object[] {(Object)(OnePassSig)};
				SBUtils.freeAndNil(os);
				OnePassSig = (TElPGPOnePassSignatureEntity)(os[0]);os = null;
			}
		}
	}

	public final void saveOnePassToStream(TElStream Stream, boolean Nested)
	{
		try
		{
			// The caller's handler is saved and restored in finally, so it survives even when
			// writing fails.
			TSBPGPWriteEvent OldOnWrite = new TSBPGPWriteEvent();
			TElPGPStreamIO StreamIO = null;
			((FpcBaseProcVarType)FOnWrite).fpcDeepCopy(OldOnWrite);
			StreamIO = null;
			try
			{
				// The new handler is bound to the stream wrapper's write method, so saveOnePass
				// writes into Stream.
				StreamIO = new TElPGPStreamIO(Stream);
				try
				{
					((TSBPGPWriteEvent)(new TSBPGPWriteEvent(StreamIO, "write", new Class[]{TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}))).fpcDeepCopy(FOnWrite);
					// saveOnePass still requires read-only state, so an editable signature writes
					// nothing even to the stream.
					saveOnePass(Nested);
				}
				finally
				{
					((FpcBaseProcVarType)OldOnWrite).fpcDeepCopy(FOnWrite);
				}
			}
			finally
			{
				Object[] os;
				
				os = new Object[] {(Object)(StreamIO)};
				SBUtils.freeAndNil(os);
				StreamIO = (TElPGPStreamIO)(os[0]);os = null;
			}
		}
		catch (Throwable thrown)
		{
			// Class.forName can raise a checked exception; rethrow passes any throwable through
			// unchanged, without wrapping it.
			throw rethrow(thrown);
		}
	}

	public final boolean isKeyRevocation()
	{
		boolean result = false;
		if ((FSignature.getSignatureClass() & 255) != (32 & 255))
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public final boolean isSubkeyRevocation()
	{
		boolean result = false;
		if ((FSignature.getSignatureClass() & 255) != (40 & 255))
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public final boolean isUserRevocation()
	{
		boolean result = false;
		if ((FSignature.getSignatureClass() & 255) != (48 & 255))
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public final boolean isDocumentSignature()
	{
		boolean result = false;
		// For classes 0..255, class ^ 0x80000000 equals Integer.MIN_VALUE + class, so the test is
		// class >= 2 done as a signed compare. Only classes 0 and 1 count as document signatures.
		if (((FSignature.getSignatureClass() & 255) ^ 0x80000000) >= (-2147483646))
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public final boolean isStandalone()
	{
		boolean result = false;
		if ((FSignature.getSignatureClass() & 255) != (2 & 255))
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public final boolean isUserCertification()
	{
		boolean result = false;
		// The same unsigned trick on class - 16 is true only for classes 16..19. For example,
		// class 17 gives 1 and then -2147483647, which is below the bound; class 5 gives -11,
		// whose flipped sign bit makes it positive, so the result is false.
		if (((FSignature.getSignatureClass() & 255) - 16 ^ 0x80000000) >= (-2147483644))
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public final boolean isSubkeyBinding()
	{
		boolean result = false;
		if ((FSignature.getSignatureClass() & 255) != (24 & 255))
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public final boolean isDirectKeySignature()
	{
		boolean result = false;
		if ((FSignature.getSignatureClass() & 255) != (31 & 255))
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public final boolean isTimestampSignature()
	{
		boolean result = false;
		if ((FSignature.getSignatureClass() & 255) != (64 & 255))
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public final byte[] signerKeyID()
	{
		// The result always has 8 bytes.
		byte[] result = new byte[8];
		TElPGPIssuerKeyIDSignatureSubpacket Subpacket = null;
		// An editable signature reports a zero-filled ID; version 4 reads the issuer subpacket and
		// falls back to zeros when that subpacket is missing.
		if (!FReadOnly)
		{
			system.fillchar(result, 8, (byte)0);
		}
		else
		if ((FSignature.getVersion() & 255) == 3 || (FSignature.getVersion() & 255) == 2)
		{
			system.fpc_copy_shallow_array(FSignature.getKeyID(), result, -1, -1);
		}
		else
		if ((FSignature.getVersion() & 255) == 4)
		{
			Subpacket = (TElPGPIssuerKeyIDSignatureSubpacket)getExtensionByType(TSBPGPSignatureExtension.seIssuerKeyID, 0);
			if (Subpacket == null)
			{
				system.fillchar(result, 8, (byte)0);
			}
			else
			{
				system.fpc_copy_shallow_array(Subpacket.getKeyID(), result, -1, -1);
				Subpacket = null;
			}
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}

	public final int addExtension(TSBPGPSignatureExtension ExtType, boolean Hashed, boolean Critical)
	{
		int result = 0;
		TElPGPSignatureSubpacket Subpacket = null;
		// In read-only state only unhashed subpackets may be added. The result is -1 when the
		// extension ordinal is outside 1..24.
		if ((!FReadOnly) || (!Hashed))
		{
			result = -1;
			Subpacket = null;
			// Each ordinal from 1 to 24 creates one subpacket class; ordinal 0 or any other value
			// leaves Subpacket null and adds nothing.
			switch (ExtType.fpcOrdinal())
			{
				case 1: 
					Subpacket = new TElPGPCreationTimeSignatureSubpacket();
					break;
				case 2: 
					Subpacket = new TElPGPExpirationTimeSignatureSubpacket();
					break;
				case 3: 
					Subpacket = new TElPGPExportableCertificationSignatureSubpacket();
					break;
				case 4: 
					Subpacket = new TElPGPTrustSignatureSubpacket();
					break;
				case 5: 
					Subpacket = new TElPGPRegularExpressionSignatureSubpacket();
					break;
				case 6: 
					Subpacket = new TElPGPRevocableSignatureSubpacket();
					break;
				case 7: 
					Subpacket = new TElPGPKeyExpirationTimeSignatureSubpacket();
					break;
				case 8: 
					Subpacket = new TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket();
					break;
				case 9: 
					Subpacket = new TElPGPRevocationKeySignatureSubpacket();
					break;
				case 10: 
					Subpacket = new TElPGPIssuerKeyIDSignatureSubpacket();
					break;
				case 11: 
					Subpacket = new TElPGPNotationDataSignatureSubpacket();
					break;
				case 12: 
					Subpacket = new TElPGPPreferredHashAlgorithmsSignatureSubpacket();
					break;
				case 13: 
					Subpacket = new TElPGPPreferredCompressionAlgorithmsSignatureSubpacket();
					break;
				case 14: 
					Subpacket = new TElPGPKeyServerPreferencesSignatureSubpacket();
					break;
				case 15: 
					Subpacket = new TElPGPPreferredKeyServerSignatureSubpacket();
					break;
				case 16: 
					Subpacket = new TElPGPPrimaryUserIDSignatureSubpacket();
					break;
				case 17: 
					Subpacket = new TElPGPPolicyURLSignatureSubpacket();
					break;
				case 18: 
					Subpacket = new TElPGPKeyFlagsSignatureSubpacket();
					break;
				case 19: 
					Subpacket = new TElPGPSignersUserIDSignatureSubpacket();
					break;
				case 20: 
					Subpacket = new TElPGPReasonForRevocationSignatureSubpacket();
					break;
				case 21: 
					Subpacket = new TElPGPFeaturesSignatureSubpacket();
					break;
				case 22: 
					Subpacket = new TElPGPTargetSignatureSubpacket();
					break;
				case 23: 
					Subpacket = new TElPGPEmbeddedSignatureSignatureSubpacket();
					break;
				case 24: 
					Subpacket = new TElPGPX509SignatureSubpacket();
					break;
			}
			if (Subpacket != null)
			{
				Subpacket.setHashed(Hashed);
				Subpacket.setCritical(Critical);
				// The returned value is the position in the full subpacket list, not an index
				// within the type.
				result = FSignature.getSubpackets().add(Subpacket);
				Subpacket = null;
			}
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
		return result;
	}

	public final boolean removeExtension(TSBPGPSignatureExtension ExtType, int Index)
	{
		boolean result = false;
		short SbpktType = 0;
		TElPGPSignatureSubpacket Subpacket = null;
		Subpacket = getExtensionByType(ExtType, Index);
		// Removal is allowed when no such subpacket exists, when the signature is editable, or
		// when the target is unhashed.
		if ((Subpacket == null) || (!FReadOnly) || (!Subpacket.getHashed()))
		{
			SbpktType = (short)(SBPGPUtils.getSigSubpktTypeByExtension(ExtType) & 255);
			// A zero subpacket type means the extension has no wire type, so nothing is removed.
			if ((SbpktType & 255) <= 0)
			{
				result = false;
			}
			else
			{
				result = FSignature.getSubpackets().removeSubpacket((byte)SbpktType, Index);
			}
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
		return result;
	}

	public final boolean removeExtension(int Index)
	{
		boolean result = false;
		TElPGPSignatureSubpacket Subpacket = null;
		Subpacket = getExtensions(Index);
		// Same rule as removal by type, but Index is a position in the full list.
		if ((Subpacket == null) || (!FReadOnly) || (!Subpacket.getHashed()))
		{
			result = FSignature.getSubpackets().removeSubpacketByIndex(Index);
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
		return result;
	}

	public final TElPGPSignatureSubpacket getExtensionByType(TSBPGPSignatureExtension ExtType, int Index)
	{
		TElPGPSignatureSubpacket result = null;
		short SbpktType = 0;
		// The extension is mapped to its subpacket type byte; Index then picks the Index-th
		// subpacket of that type. The getters above treat a null result as a missing subpacket.
		SbpktType = (short)(SBPGPUtils.getSigSubpktTypeByExtension(ExtType) & 255);
		result = FSignature.getSubpackets().getSubpacket((byte)SbpktType, Index);
		return result;
	}

	public final int getExtensionCount(TSBPGPSignatureExtension ExtType)
	{
		int result = 0;
		int Index = 0;
		short SbpktType = 0;
		// Ordinal 0 counts every entry, including null ones; a count by type skips null entries.
		if (ExtType.fpcOrdinal() != 0)
		{
			SbpktType = (short)(SBPGPUtils.getSigSubpktTypeByExtension(ExtType) & 255);
			result = 0;
			int stmp1 = ((ArrayList)FSignature.getSubpackets()).getCount() - 1;
			for (Index = 0; Index <= stmp1; Index++)
			{
				if ((((ArrayList)FSignature.getSubpackets()).getItem(Index) == null))
				{
					continue;
				}
				if (((((TElPGPSignatureSubpacket)((ArrayList)FSignature.getSubpackets()).getItem(Index)).getSubpacketType() & 255) == (SbpktType & 255)))
				{
					result++;
				}
			}
		}
		else
		{
			result = ((ArrayList)FSignature.getSubpackets()).getCount();
		}
		return result;
	}

	public final void clearExtensions()
	{
		// FReadOnly is not checked, so hashed subpackets of a loaded signature are dropped as
		// well.
		FSignature.getSubpackets().clear();
	}

	public boolean getUseOldPackets()
	{
		boolean result = false;
		result = FUseOldPackets;
		return result;
	}
	
	public boolean getValidated()
	{
		boolean result = false;
		result = FValidated;
		return result;
	}
	
	public void setValidated(boolean value)
	{
		FValidated = value;
	}
	
	public boolean getStrictlyValid()
	{
		boolean result = false;
		result = FStrictlyValid;
		return result;
	}
	
	public void setStrictlyValid(boolean value)
	{
		FStrictlyValid = value;
	}
	
	public TElPGPTrust getTrust()
	{
		TElPGPTrust result = null;
		// Returns the live trust object, not a copy.
		result = FTrust;
		return result;
	}
	
	public final boolean getIsTextSignature()
	{
		boolean result = false;
		result = getTextSignature();
		return result;
	}

	/**
	 * The class argument is ignored; a plain default instance is returned.
	 */
	public static TElPGPSignature create__fpcvirtualclassmethod__(java.lang.Class<? extends TElPGPSignature> c)
	{
		TElPGPSignature result = null;
		result = new TElPGPSignature();
		return result;
	}

	/**
	 * Builds a proc var that names the factory above on class c and returns whatever invoking it
	 * yields.
	 */
	public static TElPGPSignature create(java.lang.Class<? extends TElPGPSignature> c)
	{
		CreateProcVar pv = new CreateProcVar();
		TElPGPSignature result = null;
		((CreateProcVar)(new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{java.lang.Class.class}))).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}

	public static TElPGPSignature create__fpcvirtualclassmethod__(java.lang.Class<? extends TElPGPSignature> c, TElPGPSignatureEntity Entity)
	{
		TElPGPSignature result = null;
		result = new TElPGPSignature(Entity);
		return result;
	}

	/**
	 * Same dispatch as the one-argument create, with Entity passed on to the entity factory.
	 */
	public static TElPGPSignature create(java.lang.Class<? extends TElPGPSignature> c, TElPGPSignatureEntity Entity)
	{
		CreateEntityProcVar pv = new CreateEntityProcVar();
		TElPGPSignature result = null;
		((CreateEntityProcVar)(new CreateEntityProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{java.lang.Class.class, TElPGPSignatureEntity.class}))).fpcDeepCopy(pv);
		result = pv.invoke(Entity);
		return result;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// At the call site T is taken as RuntimeException, so the unchecked cast lets any
		// throwable escape without a throws clause. The method never returns normally; its return
		// type lets callers write throw rethrow(...).
		throw (T)thrown;
	}
	
	/**
	 * Typed wrapper over a method reference to a factory that takes no arguments; invoke casts the
	 * result to this class.
	 */
	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public final TElPGPSignature invoke()
		{
			TElPGPSignature result = null;
			Object [] args = new Object[] {};
			result = (TElPGPSignature)this.invokeObjectFunc(args);
			return result;
		}
		
		public CreateProcVar(Object inst, String methodName, Class [] argTypes)
		{
			super(inst, methodName, argTypes);
		}
			
		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}
			
		public CreateProcVar()
		{
			super();
		}
			
	}
	
	/**
	 * Same wrapper for the factory that takes an entity, which is passed as the only argument.
	 */
	private static final class CreateEntityProcVar extends FpcBaseProcVarType
	{
		public final TElPGPSignature invoke(TElPGPSignatureEntity Entity)
		{
			TElPGPSignature result = null;
			Object [] args = new Object[] {Entity};
			result = (TElPGPSignature)this.invokeObjectFunc(args);
			return result;
		}
		
		public CreateEntityProcVar(Object inst, String methodName, Class [] argTypes)
		{
			super(inst, methodName, argTypes);
		}
			
		public CreateEntityProcVar(TMethod meth)
		{
			super(meth);
		}
			
		public CreateEntityProcVar()
		{
			super();
		}
			
	}
	
}

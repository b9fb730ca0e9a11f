package ObnoRix.PGP;

public final class SBPGPEntities
 {
	// Revocation reason codes
	public final static short rrNoReason = 0;
	public final static short rrKeySuperseded = 1;
	public final static short rrKeyCompromised = 2;
	public final static short rrKeyRetired = 3;
	public final static short rrUserIDNotValid = 4;
	/// <summary>
	/// Packet block size (internal buffer), in bytes
	/// </summary>
	public final static int SB_PGP_BLOCK_SIZE = 65536;
	/// <summary>
	/// Minimum size for the packet block
	/// </summary>
	public final static byte SB_PGP_PACKET_BLOCK_BASE_SIZE = 13;
	public final static short SB_PGP_PACKET_BLOCK_SIZE = 8192;

// Creates a PGP entity by its packet type.
public final static TElPGPEntity createEntity(byte Pkt)
{
	TElPGPEntity result = null;
	result = null;
	// Only the low 8 bits of Pkt are used. Any value without a case, such as 10 or 15, returns
	// null, so callers must check the result.
	switch (Pkt & 0xff)
	{
		case 1: // public-key encrypted session key
		{
			result = new TElPGPPublicKeyEncryptedSessionKeyEntity();
			return result;
		}
		
		case 2: // signature
		{
			result = new TElPGPSignatureEntity();
			return result;
		}
		
		case 3: // symmetric-key encrypted session key
		{
			result = new TElPGPSymmetricKeyEncryptedSessionKeyEntity();
			return result;
		}
		
		case 4: // one-pass signature
		{
			result = new TElPGPOnePassSignatureEntity();
			return result;
		}
		
		case 5: // secret key
		{
			result = new TElPGPSecretKeyEntity();
			return result;
		}
		
		case 6: // public key
		{
			result = new TElPGPPublicKeyEntity();
			return result;
		}
		
		// Secret key and secret subkey share one class, as do public key and subkey (6, 14) and
		// the two encrypted data packets (9, 18).
		case 7: // secret subkey
		{
			result = new TElPGPSecretKeyEntity();
			return result;
		}
		
		case 8: // compressed data
		{
			result = new TElPGPCompressed();
			return result;
		}
		
		case 9: // symmetrically encrypted data
		{
			result = new TElPGPSymmetricallyEncrypted();
			return result;
		}
		
		case 11: // literal data
		{
			result = new TElPGPLiteral();
			return result;
		}
		
		case 12: // trust
		{
			result = new TElPGPTrustEntity();
			return result;
		}
		
		case 13: // user ID
		{
			result = new TElPGPUserIDEntity();
			return result;
		}
		
		case 14: // public subkey
		{
			result = new TElPGPPublicKeyEntity();
			return result;
		}
		
		case 17: // user attribute
		{
			result = new TElPGPUserAttrEntity();
			return result;
		}
		
		case 18: // symmetrically encrypted integrity protected data
		{
			result = new TElPGPSymmetricallyEncrypted();
			return result;
		}
		
		default:
		{
			result = null;
			return result;
		}
	
	}
}

// Clones an entity.
public final static TElPGPEntity cloneEntity(TElPGPEntity src)
{
	TElPGPEntity result = null;
	// The copy has whatever class createEntity picks for the source's packet type, and assign then
	// fills it from src.
	result = createEntity((byte) (src.FPacketType & 0xff));
	result.assign(src);
	return result;
}

}

package ObnoRix.SSHCommon;

public final class SBSSHConstants
{
	/**
	 * Maps an SSH message code to a readable name for logs; any unlisted code, including zero or
	 * negatives, yields "SSH2_MSG_<UNKNOWN>".
	 */
	final static public String getSSHPacketNameByCode(int code)
	{
		String temp;

		// Always overwritten, since the final else covers every remaining code.
		temp = "";
		// Codes 30 to 34 and 60 to 61 are reused by different key exchange and authentication
		// methods, so the code alone cannot pick one name and every candidate is returned joined
		// by "/".
		if (code == 1)
			temp = "SSH2_MSG_DISCONNECT";
		else if (code == 2)
			temp = "SSH2_MSG_IGNORE";
		else if (code == 3)
			temp = "SSH2_MSG_UNIMPLEMENTED";
		else if (code == 4)
			temp = "SSH2_MSG_DEBUG";
		else if (code == 5)
			temp = "SSH2_MSG_SERVICE_REQUEST";
		else if (code == 6)
			temp = "SSH2_MSG_SERVICE_ACCEPT";
		else if (code == 20)
			temp = "SSH2_MSG_KEXINIT";
		else if (code == 21)
			temp = "SSH2_MSG_NEWKEYS";
		else if (code == 30)
			temp = "SSH2_MSG_KEXDH_INIT/SSH2_MSG_KEXRSA_PUBKEY/SSH2_MSG_KEX_ECDH_INIT/SSH_MSG_KEXGSS_INIT";
		else if (code == 31)
			temp = "SSH2_MSG_KEXDH_REPLY/SSH2_MSG_KEXRSA_SECRET/SSH2_MSG_KEX_ECDH_REPLY/SSH2_MSG_KEX_DH_GEX_GROUP/SSH_MSG_KEXGSS_CONTINUE";
		else if (code == 32)
			temp = "SSH2_MSG_KEX_DH_GEX_INIT/SSH2_MSG_KEXRSA_DONE/SSH_MSG_KEXGSS_COMPLETE";
		else if (code == 33)
			temp = "SSH2_MSG_KEX_DH_GEX_REPLY/SSH_MSG_KEXGSS_HOSTKEY";
		else if (code == 34)
			temp = "SSH2_MSG_KEX_DH_GEX_REQUEST/SSH_MSG_KEXGSS_ERROR";
		else if (code == 50)
			temp = "SSH2_MSG_USERAUTH_REQUEST";
		else if (code == 51)
			temp = "SSH2_MSG_USERAUTH_FAILURE";
		else if (code == 52)
			temp = "SSH2_MSG_USERAUTH_SUCCESS";
		else if (code == 53)
			temp = "SSH2_MSG_USERAUTH_BANNER";
		else if (code == 60)
			temp = "SSH2_MSG_USERAUTH_PK_OK/SSH2_MSG_USERAUTH_INFO_REQUEST/SSH2_MSG_USERAUTH_PASSWD_CHANGEREQ/SSH_MSG_USERAUTH_GSSAPI_RESPONSE";
		else if (code == 61)
			temp = "SSH2_MSG_USERAUTH_INFO_RESPONSE/SSH_MSG_USERAUTH_GSSAPI_TOKEN";
		else if (code == 80)
			temp = "SSH2_MSG_GLOBAL_REQUEST";
		else if (code == 81)
			temp = "SSH2_MSG_REQUEST_SUCCESS";
		else if (code == 82)
			temp = "SSH2_MSG_REQUEST_FAILURE";
		else if (code == 90)
			temp = "SSH2_MSG_CHANNEL_OPEN";
		else if (code == 91)
			temp = "SSH2_MSG_CHANNEL_OPEN_CONFIRMATION";
		else if (code == 92)
			temp = "SSH2_MSG_CHANNEL_OPEN_FAILURE";
		else if (code == 93)
			temp = "SSH2_MSG_CHANNEL_WINDOW_ADJUST";
		else if (code == 94)
			temp = "SSH2_MSG_CHANNEL_DATA";
		else if (code == 95)
			temp = "SSH2_MSG_CHANNEL_EXTENDED_DATA";
		else if (code == 96)
			temp = "SSH2_MSG_CHANNEL_EOF";
		else if (code == 97)
			temp = "SSH2_MSG_CHANNEL_CLOSE";
		else if (code == 98)
			temp = "SSH2_MSG_CHANNEL_REQUEST";
		else if (code == 99)
			temp = "SSH2_MSG_CHANNEL_SUCCESS";
		else if (code == 100)
			temp = "SSH2_MSG_CHANNEL_FAILURE";
		else
			temp = "SSH2_MSG_<UNKNOWN>";
		// Never null, because every path assigns a name.
		return temp;
	}

	// Unit finalization hook; there is nothing to release.
	private static final void SBSSHCONSTANTS_$$_finalize_implicit()
	{
	}

}

/*
 * Holds the identity provider's shared text constants and a URL path helper. The constants include
 * error messages, a server name and an HTML login form template, and are read from other classes
 * such as the password memory auth source. urlExtractPath turns either a bare path or a full URL
 * into a path. Full URLs are split by SBStrUtils.parseURL, which writes every URL component back
 * through one-element arrays used as out-parameters.
 */
package ObnoRix.SAMLIDP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public final class SBSAMLIdentityProvider
	{
	final static String SServerName = "Example SAML IDP";
	final static String SNoSessionManager = "SessionManager property is not assigned";
	final static String SWrongBinding = "Wrong binding type";
	final static String SNoEndpointToSendResponse = "Can't find endpoint to send response to";
	final static String SNoArtifactStorage = "ArtifactStorage property is not assigned";
	final static String SNoAuthSource = "AuthSource property is not assigned";
	/**
	 * Raised by the password memory auth source when setIdentifier receives a format not in its
	 * supported list.
	 */
	final static String SIdentTypeNotSupported = "Identifier type if not supported by the storage";
	final static String SInternalError = "Internal error";
	final static String SAuthnContextClassRefIsNotPassive = "This AuthnContextClassRef value is not for passive authentication";
	final static String SSPNotFound = "Failed to find SP in known list";
	/**
	 * Contains the literal token %URL% as the form action, and posts the fields named login and
	 * password.
	 */
	final static String SAuthFormTemplate = "<html><head><title>Example SAML Login</title></head><body><center><h1>Enter login credentials</h2><form action=\"%URL%\" method=\"post\">Login:<br/><input type=\"text\" name=\"login\"/><br/>Password:<br/><input type=\"password\" name=\"password\"/><br/><input type=\"submit\" value=\"Login\"/></form></center></body></html>";

	/**
	 * Returns the path part of URL. Input whose first character is '/' is returned unchanged, so
	 * "/sso/login" comes back as "/sso/login". Anything else, including an empty string or null,
	 * goes to SBStrUtils.parseURL, and the path it extracts is returned.
	 */
	final static String urlExtractPath(String URL)
		{
		String result = "";
		String Protocol = "";
		String Username = "";
		String Password = "";
		String Host = "";
		String Path = "";
		String Anch = "";
		String Params = "";
		int Port = 0;
		if (!(((URL==null)?0:URL.length())>0) || URL.charAt(0) != ((char)47))
		{
			//not a bare path starting with '/': parse it as a full URL
			String[] Protocolbox = new String[1];
			system.fpc_initialize_array_unicodestring(Protocolbox, 0);
			String[] ProtocolbitRef = Protocolbox;
			ProtocolbitRef[0] = Protocol;
			String[] Usernamebox = new String[1];
			system.fpc_initialize_array_unicodestring(Usernamebox, 0);
			String[] UsernamebitRef = Usernamebox;
			UsernamebitRef[0] = Username;
			String[] Passwordbox = new String[1];
			system.fpc_initialize_array_unicodestring(Passwordbox, 0);
			String[] PasswordbitRef = Passwordbox;
			PasswordbitRef[0] = Password;
			String[] Hostbox = new String[1];
			system.fpc_initialize_array_unicodestring(Hostbox, 0);
			String[] HostbitRef = Hostbox;
			HostbitRef[0] = Host;
			short[] Portbox = new short[1];
			Portbox[0] = ((short)Port);
			short[] PortbitRef = Portbox;

			String[] Pathbox = new String[1];
			system.fpc_initialize_array_unicodestring(Pathbox, 0);
			String[] PathbitRef = Pathbox;
			PathbitRef[0] = Path;
			String[] Anchbox = new String[1];
			system.fpc_initialize_array_unicodestring(Anchbox, 0);
			String[] AnchbitRef = Anchbox;
			AnchbitRef[0] = Anch;
			String[] Paramsbox = new String[1];
			system.fpc_initialize_array_unicodestring(Paramsbox, 0);
			String[] ParamsbitRef = Paramsbox;
			ParamsbitRef[0] = Params;
			SBStrUtils.parseURL(URL, true, ProtocolbitRef, UsernamebitRef, PasswordbitRef, HostbitRef, PortbitRef, PathbitRef, AnchbitRef, ParamsbitRef);
			Protocol = ProtocolbitRef[0];
			Username = UsernamebitRef[0];
			Password = PasswordbitRef[0];
			Host = HostbitRef[0];
			// The port comes back as a signed short, so masking with 65535 reads it as unsigned: a
			// short of -1 becomes 65535.
			Port = PortbitRef[0] & 65535;
			Path = PathbitRef[0];
			Anch = AnchbitRef[0];
			Params = ParamsbitRef[0];
			result = Path;
			
		}
		else
		{
			result = URL;
			
		}
		// Every component is handed to SBUtils.releaseString through the same box pattern before
		// returning. result was assigned earlier, so these steps do not change the returned path.
		String[] Protocolbox = new String[1];
		system.fpc_initialize_array_unicodestring(Protocolbox, 0);
		String[] ProtocolbitRef = Protocolbox;
		ProtocolbitRef[0] = Protocol;
		SBUtils.releaseString(ProtocolbitRef);
		Protocol = ProtocolbitRef[0];
		String[] Usernamebox = new String[1];
		system.fpc_initialize_array_unicodestring(Usernamebox, 0);
		String[] UsernamebitRef = Usernamebox;
		UsernamebitRef[0] = Username;
		SBUtils.releaseString(UsernamebitRef);
		Username = UsernamebitRef[0];
		String[] Passwordbox = new String[1];
		system.fpc_initialize_array_unicodestring(Passwordbox, 0);
		String[] PasswordbitRef = Passwordbox;
		PasswordbitRef[0] = Password;
		SBUtils.releaseString(PasswordbitRef);
		Password = PasswordbitRef[0];
		String[] Hostbox = new String[1];
		system.fpc_initialize_array_unicodestring(Hostbox, 0);
		String[] HostbitRef = Hostbox;
		HostbitRef[0] = Host;
		SBUtils.releaseString(HostbitRef);
		Host = HostbitRef[0];
		String[] Pathbox = new String[1];
		system.fpc_initialize_array_unicodestring(Pathbox, 0);
		String[] PathbitRef = Pathbox;
		PathbitRef[0] = Path;
		SBUtils.releaseString(PathbitRef);
		Path = PathbitRef[0];
		String[] Anchbox = new String[1];
		system.fpc_initialize_array_unicodestring(Anchbox, 0);
		String[] AnchbitRef = Anchbox;
		AnchbitRef[0] = Anch;
		SBUtils.releaseString(AnchbitRef);
		Anch = AnchbitRef[0];
		String[] Paramsbox = new String[1];
		system.fpc_initialize_array_unicodestring(Paramsbox, 0);
		String[] ParamsbitRef = Paramsbox;
		ParamsbitRef[0] = Params;
		SBUtils.releaseString(ParamsbitRef);
		Params = ParamsbitRef[0];
		return result;
	}
}

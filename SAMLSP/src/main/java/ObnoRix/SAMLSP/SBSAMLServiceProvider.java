/*
 * Holds package-private text constants and a helper that reduces a URL to its path. urlExtractPath
 * returns a URL that already begins with a slash unchanged. Any other URL goes to
 * SBStrUtils.parseURL, and only the path it reports is kept. The other parts parseURL fills in are
 * read back and then released before the method returns.
 */
package ObnoRix.SAMLSP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public final class SBSAMLServiceProvider {

	/**
	 * Constant texts, visible to other classes of this package.
	 */
	static final String SServerName = "Acme SAML SP";
	static final String SNoSessionManager = "SessionManager property is not assigned";
	static final String SNoArtifactStorage = "ArtifactStorage property is not assigned";
	static final String SWrongBinding = "Wrong binding type";
	static final String SInternalError = "Internal error";

	static final String urlExtractPath(String URL) {
		String result = "";
		String Protocol = "";
		String Username = "";
		String Password = "";
		String Host = "";
		String Path = "";
		String Anch = "";
		String Params = "";
		int Port = 0;
		int i = 0;
		if (URL == null) {
			i = 0;
		} else {
			i = URL.length();
		}
		// A URL starting with '/' is already a path
		if ((i > 0) && (URL.charAt(0) == 47)) {
			result = URL;
		} else {
			// Each part gets a one-element array so that parseURL can write its output into slot
			// 0, in the manner of an out parameter. The value is copied back into the local after
			// the call.
			String[] ProtocolArray = new String[1];
			system.fpc_initialize_array_unicodestring(ProtocolArray, 0);
			String[] ProtocolReference = ProtocolArray;
			ProtocolReference[0] = Protocol;
			String[] UsernameArray = new String[1];
			system.fpc_initialize_array_unicodestring(UsernameArray, 0);
			String[] UsernameReference = UsernameArray;
			UsernameReference[0] = Username;
			String[] PasswordArray = new String[1];
			system.fpc_initialize_array_unicodestring(PasswordArray, 0);
			String[] PasswordReference = PasswordArray;
			PasswordReference[0] = Password;
			String[] HostArray = new String[1];
			system.fpc_initialize_array_unicodestring(HostArray, 0);
			String[] HostReference = HostArray;
			HostReference[0] = Host;
			short[] PortReference = new short[1];
			PortReference[0] = (short) (Port);
			String[] PathArray = new String[1];
			system.fpc_initialize_array_unicodestring(PathArray, 0);
			String[] PathReference = PathArray;
			PathReference[0] = Path;
			String[] AnchArray = new String[1];
			system.fpc_initialize_array_unicodestring(AnchArray, 0);
			String[] AnchReference = AnchArray;
			AnchReference[0] = Anch;
			String[] ParamsArray = new String[1];
			system.fpc_initialize_array_unicodestring(ParamsArray, 0);
			String[] ParamsReference = ParamsArray;
			ParamsReference[0] = Params;
			SBStrUtils.parseURL(URL, true, ProtocolReference, UsernameReference, PasswordReference, HostReference,
					PortReference, PathReference, AnchReference, ParamsReference);
			Protocol = ProtocolReference[0];
			Username = UsernameReference[0];
			Password = PasswordReference[0];
			Host = HostReference[0];
			// parseURL reports the port as a short. Masking with 0xffff reads it as unsigned, so a
			// stored -1 becomes 65535 rather than a negative port.
			Port = PortReference[0] & 0xffff;
			Path = PathReference[0];
			Anch = AnchReference[0];
			Params = ParamsReference[0];
			result = Path;
		}

		// Every local string, Path included, goes through SBUtils.releaseString by the same
		// one-element array pattern. result holds its own reference to the path string, so
		// releasing Path does not alter what is returned.
		String[] ProtocolArray = new String[1];
		system.fpc_initialize_array_unicodestring(ProtocolArray, 0);
		String[] ProtocolReference = ProtocolArray;
		ProtocolReference[0] = Protocol;
		SBUtils.releaseString(ProtocolReference);
		Protocol = ProtocolReference[0];
		String[] UsernameArray = new String[1];
		system.fpc_initialize_array_unicodestring(UsernameArray, 0);
		String[] UsernameReference = UsernameArray;
		UsernameReference[0] = Username;
		SBUtils.releaseString(UsernameReference);
		Username = UsernameReference[0];
		String[] PasswordArray = new String[1];
		system.fpc_initialize_array_unicodestring(PasswordArray, 0);
		String[] PasswordReference = PasswordArray;
		PasswordReference[0] = Password;
		SBUtils.releaseString(PasswordReference);
		Password = PasswordReference[0];
		String[] HostArray = new String[1];
		system.fpc_initialize_array_unicodestring(HostArray, 0);
		String[] HostReference = HostArray;
		HostReference[0] = Host;
		SBUtils.releaseString(HostReference);
		Host = HostReference[0];
		String[] PathArray = new String[1];
		system.fpc_initialize_array_unicodestring(PathArray, 0);
		String[] PathReference = PathArray;
		PathReference[0] = Path;
		SBUtils.releaseString(PathReference);
		Path = PathReference[0];
		String[] AnchArray = new String[1];
		system.fpc_initialize_array_unicodestring(AnchArray, 0);
		String[] AnchReference = AnchArray;
		AnchReference[0] = Anch;
		SBUtils.releaseString(AnchReference);
		Anch = AnchReference[0];
		String[] ParamsArray = new String[1];
		system.fpc_initialize_array_unicodestring(ParamsArray, 0);
		String[] ParamsReference = ParamsArray;
		ParamsReference[0] = Params;
		SBUtils.releaseString(ParamsReference);
		Params = ParamsReference[0];
		return result;
	}

	public SBSAMLServiceProvider() {
	}
}

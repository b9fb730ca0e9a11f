/*
 * Generates an RSA 1024 key, exports its public part armored, and stores it as the pgpKey value of
 * one entry in an in-memory LDAP server laid out as key servers lay it out, next to a second,
 * disabled entry with the same user ID. It then builds a key server search filter from two ANDed
 * conditions and checks its LDAP string form. It sends a subtree search with that filter through
 * LDAPExchange and loads the single returned pgpKey value back as a public key, whose key ID must
 * equal the generated one.
 */
package ObnoRix.PGPLDAP;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.LDAP.LDAPExchange;
import ObnoRix.LDAP.TElLDAPSearchEntryMessage;
import ObnoRix.LDAP.TElLDAPSearchMessage;
import ObnoRix.LDAP.TSBLDAPScope;
import ObnoRix.LDAP.TSBLDAPSEquality;
import ObnoRix.LDAP.TSBLDAPSLogicalOperator;
import ObnoRix.PGP.TElPGPPublicKey;
import ObnoRix.PGP.TElPGPSecretKey;

import org.junit.jupiter.api.Test;

class PGPLDAPJobsTest {
	@Test
	void fetchesKeyFromKeyServer() throws Exception {
		TElRSAKeyMaterial Material = new TElRSAKeyMaterial();
		Material.generate(1024);
		TElPGPSecretKey Secret = new TElPGPSecretKey();
		Secret.importKeyMaterial(Material, new Date(), -1, 0);
		TElMemoryStream Out = new TElMemoryStream();
		Secret.getPublicKey().saveToStream(Out, true);
		byte[] Armored = new byte[(int) Out.getLength()];
		Out.setPosition(0);
		Out.read(Armored, 0, Armored.length);

		// a key server as PGP key servers lay it out (no schema checking)
		InMemoryDirectoryServerConfig Config = new InMemoryDirectoryServerConfig("o=Keys");
		// Without a schema the server accepts the pgpServerInfo and pgpKeyInfo object classes and
		// their attributes with no definitions for them.
		Config.setSchema(null);
		InMemoryDirectoryServer Server = new InMemoryDirectoryServer(Config);
		Server.add("dn: o=Keys", "objectClass: organization", "o: Keys");
		Server.add("dn: cn=PGPServerInfo,o=Keys", "objectClass: pgpServerInfo", "cn: PGPServerInfo", "pgpBaseKeySpaceDN: ou=PGP Keys,o=Keys");
		Server.add("dn: ou=PGP Keys,o=Keys", "objectClass: organizationalUnit", "ou: PGP Keys");
		Server.add("dn: pgpCertID=0001,ou=PGP Keys,o=Keys", "objectClass: pgpKeyInfo", "pgpCertID: 0001",
			"pgpUserID: Alice <alice@example.com>", "pgpDisabled: 0", "pgpKey: " + new String(Armored, StandardCharsets.US_ASCII));
		// This entry matches the user ID substring too, so only the pgpDisabled condition keeps it
		// out; its pgpKey value is not a key and would fail to load if it were returned.
		Server.add("dn: pgpCertID=0002,ou=PGP Keys,o=Keys", "objectClass: pgpKeyInfo", "pgpCertID: 0002",
			"pgpUserID: Alice <alice@example.com>", "pgpDisabled: 1", "pgpKey: none");
		Server.startListening();
		try {
			// The constructor sets the first condition, and addCondition with loAnd joins the
			// second, so toString yields one (&...) group with kaUserID and kaDisabled written as
			// pgpUserID and pgpDisabled.
			TElLDAPSKeyserverSearchFilter Filter = new TElLDAPSKeyserverSearchFilter(TSBLDAPSLogicalOperator.loAnd,
				TSBLDAPSKeyserverAttribute.kaUserID, TSBLDAPSEquality.eqSubstring, "*alice@example.com*");
			Filter.addCondition(TSBLDAPSLogicalOperator.loAnd, TSBLDAPSKeyserverAttribute.kaDisabled, TSBLDAPSEquality.eqEqual, "0");
			assertEquals("(&(pgpUserID=*alice@example.com*)(pgpDisabled=0))", Filter.toString());

			// the search a key server client makes with the filter, through the LDAP messages
			try (LDAPExchange X = new LDAPExchange(Server.getListenPort())) {
				List<TElLDAPSearchEntryMessage> Entries = X.entries(new TElLDAPSearchMessage(X.nextID(), "ou=PGP Keys,o=Keys",
					TSBLDAPScope.scSubtree, Filter.toString(), new String[] { "pgpKey" }, false));
				// Both entries pass the substring test and only the pgpDisabled=0 test drops the
				// second, so one entry is left.
				assertEquals(1, Entries.size());
				// Only pgpKey was requested, so attribute 0 is that attribute and its value 0
				// holds the armored key bytes as stored.
				byte[] Value = Entries.get(0).getAttribute(0).getValue(0).getValue();
				TElPGPPublicKey Key = new TElPGPPublicKey();
				Key.loadFromStream(new TElMemoryStream(Value, 0, Value.length));
				assertArrayEquals(Secret.keyID(), Key.keyID());
			}
		} finally {
			// The finally block stops the server and closes open connections even when an
			// assertion above fails.
			Server.shutDown(true);
		}
	}
}

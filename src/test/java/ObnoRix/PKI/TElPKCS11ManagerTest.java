package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.jna.NativeLibrary;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.JNI$Pointer;

/**
 * PKCS#11 on a SoftHSM token that the tests make in a temporary folder, driven the way
 * TElPKCS11Manager drives the module, past the licence checks of TElPKCS11Manager.open and
 * TElPKCS11Module.openSessionEx (internalOpen, internalOpenSession).
 */
class TElPKCS11ManagerTest
{
	static final String LABEL = "ObnoRix test";
	static final String SO_PIN = "87654321";
	static final String USER_PIN = "1234";
	static String ModulePath;

	@TempDir
	static Path Dir;

	/** SoftHSM's module, where Debian puts it on any machine. */
	static String findModule() throws Exception
	{
		Path p = Paths.get("/usr/lib/softhsm/libsofthsm2.so");
		if (Files.exists(p))
			return p.toString();
		try (Stream<Path> dirs = Files.list(Paths.get("/usr/lib")))
		{
			return dirs.map(d -> d.resolve("softhsm/libsofthsm2.so")).filter(Files::exists).findFirst().orElseThrow().toString();
		}
	}

	/** A token store of its own in Dir, and on it a token initialised through the module with an SO PIN and a user PIN. */
	@BeforeAll
	static void makeToken() throws Exception
	{
		ModulePath = findModule();
		Path tokens = Files.createDirectory(Dir.resolve("tokens"));
		Path conf = Files.writeString(Dir.resolve("softhsm2.conf"), "directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n");
		// the module reads SOFTHSM2_CONF from the process environment in C_Initialize
		NativeLibrary.getInstance("c").getFunction("setenv").invokeInt(new Object[] { "SOFTHSM2_CONF", conf.toString(), 1 });
		TElPKCS11Manager manager = open();
		try
		{
			TElPKCS11Module m = manager.getModule();
			int slot = 0;
			while ((m.getSlot(slot).getTokenFlags() & 0x400) != 0) // CKF_TOKEN_INITIALIZED
				slot++;
			m.initToken(slot, SO_PIN, LABEL);
			TElPKCS11SessionInfo session = m.internalOpenSession(slot, false, null, false);
			check(SBPKCS11Base.c_Login(m.getHLib(), session.getHandle(), SBPKCS11Base.utSecurityOfficer, bytes(SO_PIN), SO_PIN.length()));
			check(SBPKCS11Base.c_InitPIN(m.getHLib(), session.getHandle(), bytes(USER_PIN), USER_PIN.length()));
			m.closeSession(session);
		}
		finally
		{
			manager.close();
		}
	}

	static TElPKCS11Manager open()
	{
		TElPKCS11Manager manager = new TElPKCS11Manager();
		manager.setDLLName(ModulePath);
		manager.internalOpen();
		return manager;
	}

	/** The index of the slot that holds the token. */
	static int tokenSlot(TElPKCS11Module m)
	{
		for (int i = 0; i < m.getSlotCount(); i++)
			if (m.getSlot(i).getTokenPresent() && LABEL.equals(m.getSlot(i).getTokenLabel()))
				return i;
		return -1;
	}

	/** TElPKCS11Manager.openSession past the module's licence check: a read-write session on the token, its objects listed. */
	static TElPKCS11Manager openSession()
	{
		TElPKCS11Manager manager = open();
		manager.FSession = manager.getModule().internalOpenSession(tokenSlot(manager.getModule()), false, manager.FPKCS11Consumer, true);
		manager.FSession.getSlot().addConsumer(manager.FPKCS11Consumer);
		manager.refreshObjects();
		return manager;
	}

	static long login(TElPKCS11Manager manager, String Pin)
	{
		return SBPKCS11Base.c_Login(manager.getModule().getHLib(), manager.FSession.getHandle(), SBPKCS11Base.utUser, bytes(Pin), Pin.length());
	}

	static JNI$Pointer bytes(String S)
	{
		return JNI$Pointer.getInstance(S.getBytes(StandardCharsets.UTF_8));
	}

	static void check(long Result)
	{
		SBPKCS11Base.pkcs11CheckError(0, 0, Result);
	}

	/** A template of (CKA_*, value) pairs; a Long value is a CK_ULONG, a Boolean a CK_BBOOL. */
	static TElAttributes template(TElPKCS11Module m, Object... Pairs)
	{
		TPKCS11Attribute[][] attributes = { new TPKCS11Attribute[0] };
		for (int i = 0; i < Pairs.length; i += 2)
		{
			Object v = Pairs[i + 1];
			byte[] value = v instanceof byte[] ? (byte[])v : v instanceof Boolean ? new byte[] { (byte)((Boolean)v ? 1 : 0) }
				: JNI$Pointer.getInstance(new long[] { (Long)v }).getContent();
			SBPKCS11Base.pkcs11AddAttribute(attributes, (Long)Pairs[i], JNI$Pointer.getInstance(value), value.length,
				m.getPlatformAlignment(), m.getPlatformPointerSize(), m.getPlatformLongIntSize());
		}
		return new TElAttributes(m.getPlatformAlignment(), m.getPlatformPointerSize(), m.getPlatformLongIntSize(), attributes[0]);
	}

	@Test
	void openingAStorageChecksTheLicence()
	{
		TElPKCS11Manager manager = new TElPKCS11Manager();
		manager.setDLLName(ModulePath);
		assertThrows(EElLicenseError.class, manager::open);
	}

	@Test
	void theTokenInitialisedWithItsPinsIsFoundInItsSlot()
	{
		TElPKCS11Manager manager = open();
		try
		{
			TElPKCS11Module m = manager.getModule();
			int slot = tokenSlot(m);
			assertTrue(slot >= 0);
			// CKF_LOGIN_REQUIRED, CKF_USER_PIN_INITIALIZED, CKF_TOKEN_INITIALIZED
			assertEquals(0x40C, m.getSlot(slot).getTokenFlags() & 0x40C);
			assertTrue(m.getSlot(slot).pinNeeded());
			assertEquals("SoftHSM project", m.getSlot(slot).getTokenManufacturerID());
			assertEquals("Implementation of PKCS11", m.getProviderDescription());
		}
		finally
		{
			manager.close();
		}
	}

	@Test
	void loadsAModuleOnceAndUnloadsItWithItsLastUse()
	{
		TElPKCS11ModuleList list = SBPKCS11Base.getPKCS11ModuleList();
		int count = list.getModuleCount();
		TElPKCS11Module m = list.loadModule(ModulePath, TSBPKCS11ProcAccess.ppaGetProcAddress, true, true, false, false, null, false, JNI$Pointer.getPlatformSize(), JNI$Pointer.getPlatformLongIntSize(), 1, false);
		assertSame(m, list.loadModule(ModulePath, TSBPKCS11ProcAccess.ppaAuto, true, true, false, false, null, false, JNI$Pointer.getPlatformSize(), JNI$Pointer.getPlatformLongIntSize(), 1, false));
		assertEquals(count + 1, list.getModuleCount());
		assertTrue(tokenSlot(m) >= 0);
		assertThrows(EElLicenseError.class, () -> m.openSession(tokenSlot(m), true, null));
		list.unloadModule(m);
		assertEquals(count + 1, list.getModuleCount());
		list.unloadModule(m);
		assertEquals(count, list.getModuleCount());
	}

	@Test
	void aModulePathThatDoesNotExistFailsToLoad()
	{
		int count = SBPKCS11Base.ModuleList.getModuleCount();
		TElPKCS11Manager manager = new TElPKCS11Manager();
		manager.setDLLName(Dir.resolve("libnone.so").toString());
		EElPKCS11ModuleError e = assertThrows(EElPKCS11ModuleError.class, manager::internalOpen);
		assertEquals(SBPKCS11Base.SPKCS11ProviderNotFound, e.getMessage());
		assertNull(manager.getModule());
		assertEquals(count, SBPKCS11Base.ModuleList.getModuleCount());
	}

	@Test
	void theUserPinLogsInAndAWrongPinIsRefused()
	{
		TElPKCS11Manager manager = openSession();
		try
		{
			TElPKCS11SessionInfo session = manager.FSession;
			EElPKCS11Error e = assertThrows(EElPKCS11Error.class, () -> session.login(SBPKCS11Base.utUser, "0000"));
			assertEquals(0xA0, e.getErrorCode()); // CKR_PIN_INCORRECT
			assertFalse(session.getSlot().getLoggedIn());
			session.login(SBPKCS11Base.utUser, USER_PIN);
			assertTrue(session.getSlot().getLoggedIn());
			TPKCS11SessionInfo info = new TPKCS11SessionInfo(1, JNI$Pointer.getPlatformSize(), JNI$Pointer.getPlatformLongIntSize());
			check(SBPKCS11Base.c_GetSessionInfo(manager.getModule().getHLib(), session.getHandle(), info.getPointer()));
			info.deserialize();
			assertEquals(SBPKCS11Base.stRWUserFunctions, info.state);
			session.logout();
			assertFalse(session.getSlot().getLoggedIn());
		}
		finally
		{
			manager.close();
		}
	}

	@Test
	void anRSAKeyPairGeneratedOnTheTokenSignsDataThatVerifiesWithItsPublicKey() throws Exception
	{
		TElPKCS11Manager manager = openSession();
		try
		{
			TElPKCS11Module m = manager.getModule();
			long h = m.getHLib(), s = manager.FSession.getHandle();
			check(login(manager, USER_PIN));
			SB_CK_MECHANISM mech = new SB_CK_MECHANISM(1, m.getPlatformPointerSize(), m.getPlatformLongIntSize());
			mech.mechanism = 0x0; // CKM_RSA_PKCS_KEY_PAIR_GEN
			// CKA_TOKEN, CKA_VERIFY, CKA_MODULUS_BITS, CKA_PUBLIC_EXPONENT; CKA_TOKEN, CKA_PRIVATE, CKA_SENSITIVE, CKA_SIGN
			TElAttributes pub = template(m, 1L, true, 0x10AL, true, 0x121L, 1024L, 0x122L, new byte[] { 1, 0, 1 });
			TElAttributes priv = template(m, 1L, true, 2L, true, 0x103L, true, 0x108L, true);
			long[] hPub = { 0 }, hPriv = { 0 };
			check(SBPKCS11Base.c_GenerateKeyPair(h, s, mech.getPointer(), pub.getPointer(), 4, priv.getPointer(), 4, hPub, hPriv));

			byte[] data = "data signed on the token".getBytes(StandardCharsets.UTF_8);
			mech.mechanism = 0x40; // CKM_SHA256_RSA_PKCS
			check(SBPKCS11Base.c_SignInit(h, s, mech.getPointer(), hPriv[0]));
			long[] len = { 0 };
			check(SBPKCS11Base.c_Sign(h, s, JNI$Pointer.getInstance(data), data.length, JNI$Pointer.getNull(), len));
			byte[] signature = new byte[(int)len[0]];
			check(SBPKCS11Base.c_Sign(h, s, JNI$Pointer.getInstance(data), data.length, JNI$Pointer.getInstance(signature), len));
			assertEquals(128, len[0]);

			manager.refreshObjects();
			TElPKCS11ManagerObject key = manager.getObject(manager.indexOfObject(hPub[0]));
			assertTrue(key instanceof TElPKCS11ManagerPublicKeyObject);
			assertTrue(manager.getObject(manager.indexOfObject(hPriv[0])) instanceof TElPKCS11ManagerPrivateKeyObject);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(new BigInteger(1, key.readAttribute(0x120L)), new BigInteger(1, key.readAttribute(0x122L))));
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(publicKey);
			verifier.update(data);
			assertTrue(verifier.verify(signature));
		}
		finally
		{
			manager.close();
		}
	}

	@Test
	void aCertificateStoredOnTheTokenIsListed() throws Exception
	{
		TElPKCS11Manager manager = openSession();
		try
		{
			TElPKCS11Module m = manager.getModule();
			check(login(manager, USER_PIN));
			byte[] der = PKITestCerts.SIGNER.getEncoded();
			// CKA_CLASS CKO_CERTIFICATE, CKA_TOKEN, CKA_CERTIFICATE_TYPE CKC_X_509, CKA_SUBJECT, CKA_ID, CKA_VALUE
			TElAttributes cert = template(m, 0L, 1L, 1L, true, 0x80L, 0L, 0x101L, PKITestCerts.SIGNER.getSubject().getEncoded(),
				0x102L, new byte[] { 7 }, 0x11L, der);
			long[] handle = { 0 };
			check(SBPKCS11Base.c_CreateObject(m.getHLib(), manager.FSession.getHandle(), cert.getPointer(), 6, handle));

			manager.refreshObjects();
			int index = manager.indexOfObject(handle[0]);
			assertTrue(index >= 0);
			assertTrue(manager.getObject(index) instanceof TElPKCS11ManagerCertificateObject);
			assertArrayEquals(der, manager.getObject(index).readAttribute(0x11L));
			assertEquals(handle[0], manager.getObjectByID(manager.FSession.getHandle(), 1L, new byte[] { 7 }));
		}
		finally
		{
			manager.close();
		}
	}

	@Test
	void aDataObjectAddedByTheManagerIsListedWithItsValue()
	{
		TElPKCS11Manager manager = openSession();
		try
		{
			check(login(manager, USER_PIN));
			TElPKCS11ManagerDataObject data = new TElPKCS11ManagerDataObject(manager);
			data.setLabel_("note");
			data.setApplication("ObnoRix");
			data.setValue(new byte[] { 1, 2, 3 });
			assertTrue(manager.addObject(data));
			manager.refreshObjects();
			TElPKCS11ManagerObject listed = manager.getObject(manager.indexOfObject(data.getHandle()));
			assertNotNull(listed);
			assertEquals("note", ((TElPKCS11ManagerDataObject)listed).getLabel_());
			assertEquals("ObnoRix", ((TElPKCS11ManagerDataObject)listed).getApplication());
			assertArrayEquals(new byte[] { 1, 2, 3 }, ((TElPKCS11ManagerDataObject)listed).getValue());
		}
		finally
		{
			manager.close();
		}
	}

	@Test
	void errorsNameTheCryptokiFunction()
	{
		EElPKCS11Error e = assertThrows(EElPKCS11Error.class, () -> SBPKCS11Base.pkcs11CheckError(0, 24, 4));
		assertTrue(e.getMessage().endsWith("#4 in function C_GetAttributeValue"), e.getMessage());
		assertEquals(4, e.getErrorCode());
	}
}

package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ObnoRix.Base.EElLicenseError;

class TElPKCS11ManagerTest
{
	@Test
	void openingAStorageChecksTheLicence()
	{
		TElPKCS11Manager manager = new TElPKCS11Manager();
		manager.setDLLName("libsofthsm2.so");
		assertThrows(EElLicenseError.class, manager::open);
	}

	@Test
	void loadsAModuleOnceAndUnloadsItWithItsLastUse()
	{
		// the PKCS#11 stand-in answers as a library without slots
		TElPKCS11ModuleList list = SBPKCS11Base.getPKCS11ModuleList();
		TElPKCS11Module m = list.loadModule("token.so", TSBPKCS11ProcAccess.ppaAuto, true, true, false, false, null, false, 8, 8, 1, false);
		assertSame(m, list.loadModule("token.so", TSBPKCS11ProcAccess.ppaAuto, true, true, false, false, null, false, 8, 8, 1, false));
		assertEquals(1, list.getModuleCount());
		assertEquals(0, m.getSlotCount());
		assertThrows(EElLicenseError.class, () -> m.openSession(0, true, null));
		list.unloadModule(m);
		assertEquals(1, list.getModuleCount());
		list.unloadModule(m);
		assertEquals(0, list.getModuleCount());
	}

	@Test
	void errorsNameTheCryptokiFunction()
	{
		EElPKCS11Error e = assertThrows(EElPKCS11Error.class, () -> SBPKCS11Base.pkcs11CheckError(0, 24, 4));
		assertTrue(e.getMessage().endsWith("#4 in function C_GetAttributeValue"), e.getMessage());
		assertEquals(4, e.getErrorCode());
	}
}

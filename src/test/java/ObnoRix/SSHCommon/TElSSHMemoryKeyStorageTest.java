package ObnoRix.SSHCommon;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryStream;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TElSSHMemoryKeyStorageTest {
	@Test
	void addingKeysNeedsALicence() {
		TElSSHMemoryKeyStorage Storage = new TElSSHMemoryKeyStorage();
		TElSSHKey Key = new TElSSHKey();
		byte[] Line = TElSSHKeyTest.EC_PUBLIC.getBytes(StandardCharsets.ISO_8859_1);
		assertEquals(0, Key.loadPublicKey(Line, Line.length));
		assertThrows(EElLicenseError.class, () -> Storage.add(Key));
		// loading parses each line, then stops at the same check
		TElMemoryStream S = new TElMemoryStream();
		S.write(Line, 0, Line.length);
		S.setPosition(0);
		assertThrows(EElLicenseError.class, () -> Storage.loadPublic(S, 0));
		assertEquals(0, Storage.getCount());
		assertEquals(-1, Storage.indexOf(Key));
	}

	@Test
	void savingReplacesTheWholeFile(@TempDir Path Dir) throws Exception {
		Path F = Dir.resolve("keys");
		Files.write(F, "old content".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(0, new TElSSHMemoryKeyStorage().savePublic(F.toString()));
		assertEquals(0, Files.size(F));
	}
}

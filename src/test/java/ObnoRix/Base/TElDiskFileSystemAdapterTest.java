/*
 * Drives TElDiskFileSystemAdapter over a temporary directory set as its base path. Paths passed to
 * it start with "/" and are resolved under that base. The tests create, write, list, move and
 * delete entries. They list symbolic links and check the numeric codes for a missing parent, a
 * missing file, and a path climbing above the base.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TElDiskFileSystemAdapterTest
{
	@TempDir
	Path Dir;

	@Test
	void createsListsRenamesAndDeletesUnderItsBasePath() throws Exception
	{
		TElDiskFileSystemAdapter FS = new TElDiskFileSystemAdapter();
		FS.setBasePath(Dir.toString());
		assertEquals(0, FS.directoryMake("/sub"));
		TElVFSOutputFileStream Out = new TElVFSOutputFileStream();
		// A return of 0 means success, and the opened stream is then in Out.Stream.
		assertEquals(0, FS.getFileStream("/sub/a.txt", 4, TSBFileShareMode.ssmExclusive, Out));
		Out.Stream.write("data".getBytes(), 0, 4);
		// The file's bytes are read from disk only after closeAllFiles closes the streams the
		// adapter opened.
		FS.closeAllFiles();
		assertArrayEquals("data".getBytes(), Files.readAllBytes(Dir.resolve("sub/a.txt")));

		TElVFSEntryInformationList List = new TElVFSEntryInformationList();
		// With recursion on, the sub directory is listed too, although its name does not match
		// *.txt. The file's full name is relative to the base and joined with getPathSeparator.
		assertEquals(0, FS.enumDirectoryEntries("/", "*.txt", true, List));
		assertEquals(2, List.getCount());
		assertEquals(TSBFileType.sftDirectory, List.getItem(0).getFileType());
		assertEquals("sub" + FS.getPathSeparator() + "a.txt", List.getItem(1).getFullName());
		assertEquals(4, List.getItem(1).getSize());

		assertEquals(0, FS.fileMove("/sub/a.txt", "/sub/b.txt"));
		assertTrue(FS.fileExists("/sub/b.txt"));
		assertFalse(FS.fileExists("/sub/a.txt"));
		// A directory that still holds a file is not removed; once the file is deleted the same
		// call returns 0.
		assertEquals(SBCustomFSAdapter.SB_VFS_ERROR_DIR_NOT_EMPTY, FS.directoryRemove("/sub"));
		assertEquals(0, FS.fileDelete("/sub/b.txt"));
		assertEquals(0, FS.directoryRemove("/sub"));
		assertFalse(FS.directoryExists("/sub"));
	}

	@Test
	void listsLinksToFilesAsFilesAndADanglingLinkAsALink() throws Exception
	{
		TElDiskFileSystemAdapter FS = new TElDiskFileSystemAdapter();
		FS.setBasePath(Dir.toString());
		Files.write(Dir.resolve("a.txt"), "data".getBytes());
		Files.createSymbolicLink(Dir.resolve("gone"), Dir.resolve("missing"));
		Files.createSymbolicLink(Dir.resolve("link.txt"), Dir.resolve("a.txt"));
		TElVFSEntryInformationList List = new TElVFSEntryInformationList();
		assertEquals(0, FS.enumDirectoryEntries("/", "*", false, List));
		assertEquals(3, List.getCount());
		// The link to a missing target is listed as a link, while the link to a.txt is listed as a
		// file with the target's 4 bytes.
		assertEquals(TSBFileType.sftSymblink, List.getItem(1).getFileType());
		assertEquals(TSBFileType.sftFile, List.getItem(2).getFileType());
		assertEquals(4, List.getItem(2).getSize());
	}

	@Test
	void reportsMissingParentsMissingFilesAndPathsOutsideTheBase()
	{
		TElDiskFileSystemAdapter FS = new TElDiskFileSystemAdapter();
		FS.setBasePath(Dir.toString());
		// WebDAV answers 409 to MKCOL on this code, the SFTP server "no such path"
		assertEquals(103427, FS.directoryMake("/no/such"));
		assertEquals(103426, FS.getFileStream("/missing.txt", 1, TSBFileShareMode.ssmDenyWrite, new TElVFSOutputFileStream()));
		// A path whose ".." climbs above the base gets its own code, 103429.
		assertEquals(103429, FS.directoryMake("/../outside"));
	}
}

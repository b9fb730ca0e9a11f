/*
 * Maps the adapter's file operations onto java.nio.file for the local disk. Each public operation
 * turns its name into a Path with toPath, does the work and answers 0 or an SB_VFS_ERROR code. A
 * failure on the way, whether an IOException, a RuntimeException or an EVFSCode thrown by a
 * helper, becomes that code through codeOf, or through tagError for file tags. Directory listings
 * and entry information share fillInformation. File tags are stored as user-defined attributes
 * named by tagAttribute.
 */
package ObnoRix.Base;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HexFormat;
import java.util.stream.Stream;

/**
 * The local disk as a file system adapter (java.nio.file). With a base path set, paths are taken
 * relative to it (a leading separator is ignored) and may not lead out of it. File tags are kept
 * as user-defined file attributes where the file system has them.
 */
public class TElDiskFileSystemAdapter extends TElCustomFileSystemAdapter
{
	public TElDiskFileSystemAdapter()
	{
		super();
	}

	/**
	 * A failure to be answered with an adapter error code.
	 */
	protected static final class EVFSCode extends RuntimeException
	{
		final int Code;

		EVFSCode(int Code)
		{
			// Built without a message, cause, suppression or stack trace, as it is only caught
			// again and read for its Code.
			super(null, null, false, false);
			this.Code = Code;
		}
	}

	protected final Path toPath(String Name)
	{
		try
		{
			// A null name is treated as an empty one; with no base path, an empty name means the
			// current directory.
			String P = Name == null ? "" : Name;
			if (SBStrUtils.stringIsEmpty(FBasePath))
				return Paths.get(P.isEmpty() ? "." : P);
			// Leading '/' and platform separators are skipped, so "/docs/a.txt" resolves inside
			// the base instead of as an absolute path.
			int I = 0;
			while ((I < P.length()) && ((P.charAt(I) == '/') || (P.charAt(I) == getPathSeparator())))
				I++;
			Path Base = Paths.get(FBasePath).toAbsolutePath().normalize();
			Path Result = Base.resolve(P.substring(I)).normalize();
			// After normalizing, a name such as "../x" can end outside the base; it is refused
			// with ACCESS_DENIED.
			if (!Result.startsWith(Base))
				throw new EVFSCode(SBCustomFSAdapter.SB_VFS_ERROR_ACCESS_DENIED);
			return Result;
		}
		catch (InvalidPathException E)
		{
			// Paths.get signals a malformed name with this unchecked exception.
			throw new EVFSCode(SBCustomFSAdapter.SB_VFS_ERROR_INVALID_PARAMETER);
		}
	}

	/**
	 * The adapter error code for a failed operation on P.
	 */
	protected static int codeOf(Exception E, Path P)
	{
		// Order matters: an EVFSCode keeps its own code, an UncheckedIOException is judged by its
		// cause, and anything unmatched falls to GENERAL.
		if (E instanceof EVFSCode)
			return ((EVFSCode) E).Code;
		if (E instanceof UncheckedIOException)
			E = ((UncheckedIOException) E).getCause();
		// When the parent directory is missing too, the answer is PATH_NOT_FOUND, otherwise
		// FILE_NOT_FOUND; for example, a/b/c with no a/b gives PATH_NOT_FOUND.
		if (E instanceof NoSuchFileException)
			return (P != null) && (P.toAbsolutePath().getParent() != null) && !Files.isDirectory(P.toAbsolutePath().getParent())
				? SBCustomFSAdapter.SB_VFS_ERROR_PATH_NOT_FOUND : SBCustomFSAdapter.SB_VFS_ERROR_FILE_NOT_FOUND;
		if (E instanceof NotDirectoryException)
			return SBCustomFSAdapter.SB_VFS_ERROR_PATH_NOT_FOUND;
		if (E instanceof AccessDeniedException)
			return SBCustomFSAdapter.SB_VFS_ERROR_ACCESS_DENIED;
		if (E instanceof FileAlreadyExistsException)
			return SBCustomFSAdapter.SB_VFS_ERROR_FILE_EXISTS;
		if (E instanceof DirectoryNotEmptyException)
			return SBCustomFSAdapter.SB_VFS_ERROR_DIR_NOT_EMPTY;
		// Disk full has no exception type of its own, so the reason or message is searched for "No
		// space left".
		if ((E instanceof FileSystemException) && (((FileSystemException) E).getReason() != null)
			&& ((FileSystemException) E).getReason().contains("No space left"))
			return SBCustomFSAdapter.SB_VFS_ERROR_DISK_FULL;
		if ((E instanceof IOException) && (E.getMessage() != null) && E.getMessage().contains("No space left"))
			return SBCustomFSAdapter.SB_VFS_ERROR_DISK_FULL;
		return SBCustomFSAdapter.SB_VFS_ERROR_GENERAL;
	}

	@Override
	protected int errorOf(RuntimeException E)
	{
		// With no path known, a NoSuchFileException here always gives FILE_NOT_FOUND.
		return codeOf(E, null);
	}

	@Override
	public char getPathSeparator()
	{
		return File.separatorChar;
	}

	@Override
	public char getPathSeparator2()
	{
		return '/';
	}

	@Override
	public boolean fileExists(String Path)
	{
		try
		{
			// A name refused by toPath counts as not existing instead of raising.
			return Files.isRegularFile(toPath(Path));
		}
		catch (EVFSCode E)
		{
			return false;
		}
	}

	@Override
	public boolean directoryExists(String Path)
	{
		try
		{
			return Files.isDirectory(toPath(Path));
		}
		catch (EVFSCode E)
		{
			return false;
		}
	}

	/**
	 * Makes the directory; its parent must exist (else SB_VFS_ERROR_PATH_NOT_FOUND).
	 */
	@Override
	public int directoryMake(String Path)
	{
		Path P = null;
		try
		{
			P = toPath(Path);
			// An existing entry gives FILE_EXISTS, and a missing parent gives PATH_NOT_FOUND,
			// through codeOf.
			Files.createDirectory(P);
			return 0;
		}
		catch (IOException | RuntimeException E)
		{
			return codeOf(E, P);
		}
	}

	/**
	 * Removes the directory, which must be empty.
	 */
	@Override
	public int directoryRemove(String Path)
	{
		Path P = null;
		try
		{
			P = toPath(Path);
			// A symbolic link to a directory is not a directory here, so it gets PATH_NOT_FOUND; a
			// non-empty directory fails in delete with DIR_NOT_EMPTY.
			if (!Files.isDirectory(P, LinkOption.NOFOLLOW_LINKS))
				return SBCustomFSAdapter.SB_VFS_ERROR_PATH_NOT_FOUND;
			Files.delete(P);
			return 0;
		}
		catch (IOException | RuntimeException E)
		{
			return codeOf(E, P);
		}
	}

	@Override
	public int fileDelete(String Path)
	{
		Path P = null;
		try
		{
			P = toPath(Path);
			// Directories are refused so that fileDelete can't remove an empty one; a link is
			// deleted as the link itself.
			if (Files.isDirectory(P, LinkOption.NOFOLLOW_LINKS))
				return SBCustomFSAdapter.SB_VFS_ERROR_ACCESS_DENIED;
			Files.delete(P);
			return 0;
		}
		catch (IOException | RuntimeException E)
		{
			return codeOf(E, P);
		}
	}

	/**
	 * Renames or moves a file or directory; NewPath must not exist.
	 */
	@Override
	public int fileMove(String OldPath, String NewPath)
	{
		Path P = null;
		try
		{
			P = toPath(OldPath);
			// Without REPLACE_EXISTING an existing target throws FileAlreadyExistsException, which
			// becomes FILE_EXISTS; a missing-path code is judged against OldPath.
			Files.move(P, toPath(NewPath));
			return 0;
		}
		catch (IOException | RuntimeException E)
		{
			return codeOf(E, P);
		}
	}

	/**
	 * Copies a file, replacing DestPath when it exists.
	 */
	@Override
	public int fileCopy(String SourcePath, String DestPath)
	{
		Path P = null;
		try
		{
			P = toPath(SourcePath);
			// As in fileMove, a not-found error is classified against the source path, not the
			// destination.
			Files.copy(P, toPath(DestPath), StandardCopyOption.REPLACE_EXISTING);
			return 0;
		}
		catch (IOException | RuntimeException E)
		{
			return codeOf(E, P);
		}
	}

	/**
	 * Lists directory Path by name. Entries whose names match Mask are listed; with Recursive all
	 * subdirectories are listed and entered too.
	 */
	@Override
	public int enumDirectoryEntries(String Path, String Mask, boolean Recursive, TElVFSEntryInformationList List)
	{
		Path Dir = null;
		try
		{
			Dir = toPath(Path);
			if (!Files.isDirectory(Dir))
				return SBCustomFSAdapter.SB_VFS_ERROR_PATH_NOT_FOUND;
			// Full names in the list are relative to Dir, so the top level gets an empty prefix.
			listDirectory(Dir, "", Mask, Recursive, List);
			return 0;
		}
		catch (IOException | RuntimeException E)
		{
			return codeOf(E, Dir);
		}
	}

	protected final void listDirectory(Path Dir, String Prefix, String Mask, boolean Recursive, TElVFSEntryInformationList List) throws IOException
	{
		Path[] Children;
		try (Stream<Path> S = Files.list(Dir))
		{
			// Sorted so the order doesn't depend on the file system; the listing stream is closed
			// before any recursion, so only one directory is held open at a time.
			Children = S.sorted().toArray(Path[]::new);
		}
		for (Path Child : Children)
		{
			String Name = Child.getFileName().toString();
			boolean IsDir = Files.isDirectory(Child);
			// With Recursive, each subdirectory is listed whether or not its name matches; with
			// mask *.txt, both sub and sub/a.txt are listed, but not sub/b.dat.
			if ((IsDir && Recursive) || nameMatchesMask(Name, Mask))
			{
				TElVFSEntryInformation Info = new TElVFSEntryInformation();
				fillInformation(Child, Info);
				Info.setFullName(Prefix + Name);
				List.add(Info);
			}
			if (IsDir && Recursive)
				listDirectory(Child, Prefix + Name + getPathSeparator(), Mask, true, List);
		}
	}

	@Override
	public int getEntryInformation(String Path, TElVFSEntryInformation Info)
	{
		Path P = null;
		try
		{
			P = toPath(Path);
			fillInformation(P, Info);
			// The full name is the name as passed in, not the resolved path.
			Info.setFullName(Path);
			return 0;
		}
		catch (IOException | RuntimeException E)
		{
			return codeOf(E, P);
		}
	}

	protected final void fillInformation(Path P, TElVFSEntryInformation Info) throws IOException
	{
		BasicFileAttributes A;
		try
		{
			A = Files.readAttributes(P, BasicFileAttributes.class);
		}
		catch (FileSystemException E)
		{
			// a link whose target is gone or can't be reached is reported as the link itself
			A = Files.readAttributes(P, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
		}
		Path Name = P.getFileName();
		// getFileName is null for a root, so the whole path is used as the name.
		Info.setName(Name == null ? P.toString() : Name.toString());
		Info.setFileType(A.isDirectory() ? TSBFileType.sftDirectory : A.isRegularFile() ? TSBFileType.sftFile
			: A.isSymbolicLink() ? TSBFileType.sftSymblink : TSBFileType.sftUnknown);
		Info.setSize(A.isDirectory() ? 0 : A.size());
		// Attribute bits: 1 for read-only, 2 for hidden and 0x10 for a directory.
		Info.setAttributes((Files.isWritable(P) ? 0 : 1) | (Files.isHidden(P) ? 2 : 0) | (A.isDirectory() ? 0x10 : 0));
		Info.setDateCreated(new Date(A.creationTime().toMillis()));
		Info.setDateModified(new Date(A.lastModifiedTime().toMillis()));
		Info.setDateAccessed(new Date(A.lastAccessTime().toMillis()));
		try
		{
			// The owner is left blank where the file system can't report one.
			Info.FOwnerName = Files.getOwner(P).getName();
		}
		catch (IOException | UnsupportedOperationException E)
		{
			Info.FOwnerName = "";
		}
	}

	/**
	 * Sets the times Flags name and, with VFS_INFO_ATTRIBUTES, the read-only attribute.
	 */
	@Override
	public int setEntryInformation(String Path, TElVFSEntryInformation Info, int Flags)
	{
		Path P = null;
		try
		{
			P = toPath(Path);
			if (!Files.exists(P))
				return SBCustomFSAdapter.SB_VFS_ERROR_FILE_NOT_FOUND;
			// A null time leaves that time unchanged, so only the times selected by Flags are
			// written.
			Files.getFileAttributeView(P, BasicFileAttributeView.class).setTimes(
				fileTime(Info.getDateModified(), Flags & VFS_INFO_DATE_MODIFIED),
				fileTime(Info.getDateAccessed(), Flags & VFS_INFO_DATE_ACCESSED),
				fileTime(Info.getDateCreated(), Flags & VFS_INFO_DATE_CREATED));
			// Only the read-only bit (1) of the attributes is applied, as the file's writable
			// flag.
			if (((Flags & VFS_INFO_ATTRIBUTES) != 0) && !P.toFile().setWritable((Info.getAttributes() & 1) == 0))
				return SBCustomFSAdapter.SB_VFS_ERROR_ACCESS_DENIED;
			return 0;
		}
		catch (IOException | RuntimeException E)
		{
			return codeOf(E, P);
		}
	}

	protected static FileTime fileTime(Date D, int Flag)
	{
		// Flag is the masked bit of Flags, non-zero only when that time was asked for.
		return (Flag == 0) || (D == null) ? null : FileTime.fromMillis(D.getTime());
	}

	/**
	 * Opens Path (see TElCustomFileSystemAdapter for the modes). A file opened for writing is
	 * locked against other writers until its stream is freed.
	 */
	@Override
	public int getFileStream(String Path, int Mode, TSBFileShareMode ShareMode, TElVFSOutputFileStream Stream)
	{
		// Cleared first, so the caller sees no stream after any failure.
		Stream.Stream = null;
		Path P = null;
		try
		{
			P = toPath(Path);
			boolean Create = (Mode & VFS_OPEN_CREATE) != 0;
			// Creating implies writing.
			boolean Write = Create || ((Mode & (VFS_OPEN_WRITE | VFS_OPEN_APPEND | VFS_OPEN_TRUNCATE)) != 0);
			// VFS_OPEN_CREATE alone empties an existing file, while VFS_OPEN_CREATE |
			// VFS_OPEN_WRITE keeps its contents.
			boolean Truncate = ((Mode & VFS_OPEN_TRUNCATE) != 0) || (Create && ((Mode & (VFS_OPEN_READ | VFS_OPEN_WRITE)) == 0));
			if (Files.isDirectory(P))
				return SBCustomFSAdapter.SB_VFS_ERROR_ACCESS_DENIED;
			// For a missing file, a missing parent gives PATH_NOT_FOUND and otherwise
			// FILE_NOT_FOUND, unless creation was asked for. An existing file must be readable,
			// and writable too when writing.
			if (!Files.exists(P))
			{
				Path Parent = P.toAbsolutePath().getParent();
				if ((Parent != null) && !Files.isDirectory(Parent))
					return SBCustomFSAdapter.SB_VFS_ERROR_PATH_NOT_FOUND;
				if (!Create)
					return SBCustomFSAdapter.SB_VFS_ERROR_FILE_NOT_FOUND;
			}
			else if (Write && !Files.isWritable(P) || !Files.isReadable(P))
				return SBCustomFSAdapter.SB_VFS_ERROR_ACCESS_DENIED;
			TElFileStream Result;
			try
			{
				Result = new TElFileStream(P.toString(), Write ? "rw" : "r", Write);
			}
			catch (UncheckedIOException E)
			{
				// A FileNotFoundException from opening is classified like a missing file; any
				// other opening failure is ACCESS_DENIED.
				return E.getCause() instanceof java.io.FileNotFoundException ? codeOf(new NoSuchFileException(P.toString()), P)
					: SBCustomFSAdapter.SB_VFS_ERROR_ACCESS_DENIED;
			}
			if (Truncate)
				Result.setLength(0);
			// Append moves to the end after any truncation, so writes go after the existing data.
			if ((Mode & VFS_OPEN_APPEND) != 0)
				Result.seek(0, TSBSeekOrigin.soFromEnd);
			trackFile(Result);
			Stream.Stream = Result;
			return 0;
		}
		catch (RuntimeException E)
		{
			return codeOf(E, P);
		}
	}

	@Override
	protected boolean isOpen(TElStream Stream)
	{
		// Streams other than TElFileStream always count as open; a file stream counts as open
		// while its FFile is set.
		return !(Stream instanceof TElFileStream) || (((TElFileStream) Stream).FFile != null);
	}

	// ---------------------------------------------------------------- file tags

	protected final UserDefinedFileAttributeView tagView(Path P)
	{
		// A missing file gives FILE_NOT_FOUND, and a file system without user-defined attributes
		// gives NOT_SUPPORTED.
		if (!Files.exists(P))
			throw new EVFSCode(SBCustomFSAdapter.SB_VFS_ERROR_FILE_NOT_FOUND);
		UserDefinedFileAttributeView View = Files.getFileAttributeView(P, UserDefinedFileAttributeView.class);
		if (View == null)
			throw new EVFSCode(SBCustomFSAdapter.SB_VFS_ERROR_NOT_SUPPORTED);
		return View;
	}

	/**
	 * The attribute a tag is kept in: its name's SHA-1, as tag names (XML) can be longer than
	 * attribute names may be.
	 */
	protected static String tagAttribute(String Name)
	{
		try
		{
			// The name is "sbtag." followed by 40 hex digits, the same length whatever the tag
			// name's length.
			return "sbtag." + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Name.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException E)
		{
			throw new EVFSCode(SBCustomFSAdapter.SB_VFS_ERROR_NOT_SUPPORTED);
		}
	}

	protected static int tagError(Exception E, Path P)
	{
		// A reason mentioning "not supported", in any case, is checked before the general codes of
		// codeOf.
		if ((E instanceof FileSystemException) && (((FileSystemException) E).getReason() != null)
			&& ((FileSystemException) E).getReason().toLowerCase().contains("not supported"))
			return SBCustomFSAdapter.SB_VFS_ERROR_NOT_SUPPORTED;
		if (E instanceof UnsupportedOperationException)
			return SBCustomFSAdapter.SB_VFS_ERROR_NOT_SUPPORTED;
		return codeOf(E, P);
	}

	@Override
	public int readFileTag(String Path, String Name, TSBString Value)
	{
		Path P = null;
		try
		{
			P = toPath(Path);
			UserDefinedFileAttributeView View = tagView(P);
			String Attr = tagAttribute(Name);
			// A tag that was never written gives GENERAL.
			if (!View.list().contains(Attr))
				return SBCustomFSAdapter.SB_VFS_ERROR_GENERAL;
			ByteBuffer Buf = ByteBuffer.allocate(View.size(Attr));
			View.read(Attr, Buf);
			// The text is taken from the bytes actually read, up to the buffer's position.
			Value.value = new String(Buf.array(), 0, Buf.position(), StandardCharsets.UTF_8);
			return 0;
		}
		catch (IOException | RuntimeException E)
		{
			return tagError(E, P);
		}
	}

	@Override
	public int writeFileTag(String Path, String Name, String Value)
	{
		Path P = null;
		try
		{
			P = toPath(Path);
			// A null value is stored as an empty tag; an existing tag is overwritten.
			tagView(P).write(tagAttribute(Name), ByteBuffer.wrap((Value == null ? "" : Value).getBytes(StandardCharsets.UTF_8)));
			return 0;
		}
		catch (IOException | RuntimeException E)
		{
			return tagError(E, P);
		}
	}

	@Override
	public int deleteFileTag(String Path, String Name)
	{
		Path P = null;
		try
		{
			P = toPath(Path);
			UserDefinedFileAttributeView View = tagView(P);
			String Attr = tagAttribute(Name);
			// Deleting a tag that isn't there still succeeds.
			if (View.list().contains(Attr))
				View.delete(Attr);
			return 0;
		}
		catch (IOException | RuntimeException E)
		{
			return tagError(E, P);
		}
	}
}

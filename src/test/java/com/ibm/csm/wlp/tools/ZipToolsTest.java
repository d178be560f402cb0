/*
 * Checks ZipTools on a tree t holding a.txt and sub/b.txt. It covers the entry names zipping
 * produces and unzipping from a path, from bytes and through an instance. It also covers refused
 * destinations and entries that would land outside the target, errors raised on close, and
 * cleanUnzip undoing only what an unzip added. entries reads names back from an archive, and zipOf
 * builds one in memory whose entries hold their own names as content.
 */
package com.ibm.csm.wlp.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;
	private File zip;

	@Before
	public void tree() throws IOException {
		// "t" also stands earlier in the path ("/tmp"), which must not change the entry names
		dir = tmp.newFolder("t");
		new File(dir, "sub").mkdir();
		Files.write(new File(dir, "a.txt").toPath(), "a".getBytes());
		Files.write(new File(dir, "sub/b.txt").toPath(), "b".getBytes());
		// The archive sits in the temporary root, outside t, so zipping t never meets its own
		// output.
		zip = new File(tmp.getRoot(), "t.zip");
	}

	private static Set<String> entries(File zip) throws IOException {
		Set<String> names = new TreeSet<String>();
		try (ZipFile zf = new ZipFile(zip)) {
			zf.stream().forEach(e -> names.add(e.getName()));
		}
		return names;
	}

	private static byte[] zipOf(String... names) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes());
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	@Test
	public void zipsDirectoryRelativeToItsParent() throws IOException {
		ZipTools.zipDirectory(dir.getPath(), zip.getPath());
		// Names start with the folder's own name t, taken relative to its parent. Since the set
		// must match exactly, no entries for the folders themselves may appear.
		assertEquals(Set.of("t/a.txt", "t/sub/b.txt"), entries(zip));
	}

	@Test
	public void zipsFilesUnderStartingDir() throws IOException {
		// The third argument is the base names are made relative to: dir/sub/b.txt becomes
		// sub/b.txt.
		ZipTools.zipFiles(new File[] { new File(dir, "sub/b.txt") }, zip.getPath(), dir.getPath());
		assertEquals(Set.of("sub/b.txt"), entries(zip));
	}

	@Test
	public void reportsAnArchiveThatCouldNotBeClosed() throws IOException {
		// with no entries, the first write to the full device is the one made on close
		File empty = tmp.newFolder("empty");
		// Needs a system with /dev/full, where every write fails. The error raised while closing
		// the archive must reach the caller.
		assertThrows(IOException.class, () -> ZipTools.zipDirectory(empty.getPath(), "/dev/full"));
		// zipFiles with an empty array is expected to fail the same way.
		assertThrows(IOException.class, () -> ZipTools.zipFiles(new File[0], "/dev/full", empty.getPath()));
	}

	@Test
	public void unzipsFromFileBytesAndInstance() throws IOException {
		ZipTools.zipDirectory(dir.getPath(), zip.getPath());
		File fromFile = tmp.newFolder("fromFile");
		// The t prefix of the entries is kept, so files land under fromFile/t.
		ZipTools.unzipDirectory(zip.getPath(), fromFile.getPath());
		assertArrayEquals("b".getBytes(), Files.readAllBytes(new File(fromFile, "t/sub/b.txt").toPath()));

		File fromBytes = tmp.newFolder("fromBytes");
		ZipTools.unzipDirectory(Files.readAllBytes(zip.toPath()), fromBytes.getPath());
		assertTrue(new File(fromBytes, "t/a.txt").isFile());

		File fromData = tmp.newFolder("fromData");
		// The constructor takes a path here and raw bytes in the tests below; either way
		// unzipDirectory needs only the destination.
		new ZipTools(zip.getPath()).unzipDirectory(fromData.getPath());
		assertTrue(new File(fromData, "t/sub/b.txt").isFile());
	}

	@Test
	public void refusesBadDestinationsAndEscapingEntries() throws IOException {
		// The archive's only entry, ../x, would resolve one level above the destination.
		ZipTools zt = new ZipTools(zipOf("../x"));
		// A missing destination and a plain file each get their own exception.
		assertThrows(FileNotFoundException.class, () -> zt.unzipDirectory(new File(dir, "missing").getPath()));
		assertThrows(NotDirectoryException.class, () -> zt.unzipDirectory(new File(dir, "a.txt").getPath()));
		// With a real folder the escaping entry is refused with an IOException, and the next line
		// checks that nothing was written at the temporary root.
		assertThrows(IOException.class, () -> zt.unzipDirectory(dir.getPath()));
		assertFalse(new File(tmp.getRoot(), "x").exists());
	}

	@Test
	public void cleanUnzipRemovesOnlyWhatTheUnzipCreated() throws IOException {
		// a.txt and sub/b.txt already exist in dir, while new/c.txt and its folder new do not.
		ZipTools zt = new ZipTools(zipOf("a.txt", "sub/b.txt", "new/c.txt"));
		zt.unzipDirectory(dir.getPath());
		assertTrue(new File(dir, "new/c.txt").isFile());
		// Only new/c.txt and the folder new, which the unzip created, are removed. a.txt and
		// sub/b.txt stay even though the archive also held them.
		zt.cleanUnzip();
		assertFalse(new File(dir, "new").exists());
		assertTrue(new File(dir, "a.txt").isFile());
		assertTrue(new File(dir, "sub/b.txt").isFile());
	}

}

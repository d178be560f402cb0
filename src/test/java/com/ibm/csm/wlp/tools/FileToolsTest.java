/*
 * Checks that secureFileAccess, given a File or a Path, clears every group and other permission
 * bit and reports true. The owner's bits, execute included, are kept as they were. The test needs
 * a POSIX file system, because it sets and reads permissions through Files.
 */
package com.ibm.csm.wlp.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void leavesOnlyOwnerPermissions() throws Exception {
		File file = tmp.newFile("server.xml");
		Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
		assertTrue(FileTools.secureFileAccess(file));
		// rw-r--r-- becomes rw-------: only the owner bits survive.
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));

		Path path = tmp.newFile("run.sh").toPath();
		Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwxrwxrwx"));
		assertTrue(FileTools.secureFileAccess(path));
		assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(path)));
	}

}

/*
 * Checks LicenseVerify against license folders built under a temporary directory. It covers which
 * names count as licenses, which are left out of the export list, when trial mode holds, and how
 * names are built from a feature code and a Version. Empty files are enough, since every assertion
 * here depends only on file names.
 */
package com.ibm.csm.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.csm.wlp.tools.version.Version;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests begin in trial mode: no test writes a full license file.
 */
public class LicenseVerifyTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * TemporaryFolder throws when lic already exists, so each test may call this only once.
	 */
	private String licDir(String... names) throws IOException {
		File dir = tmp.newFolder("lic");
		for (String name : names) {
			new File(dir, name).createNewFile();
		}
		return dir.getPath();
	}

	@Test
	public void listsOnlyLicenseNamesAndNullForMissingDirectory() throws IOException {
		// Only the first of the five is listed. The others have one digit too few, a lower-case
		// prefix, a .txt suffix or one digit too many.
		String dir = licDir("IWNAXE000000.sys", "IWNAXE00000.sys", "iwnAXE000000.sys", "IWNAXE000000.txt", "IWNAXE0000001.sys");
		File[] files = LicenseVerify.retrieveLicFiles(dir);
		assertEquals(1, files.length);
		assertEquals("IWNAXE000000.sys", files[0].getName());
		// A folder that does not exist gives null, not an empty array, from both listings.
		assertNull(LicenseVerify.retrieveLicFiles(dir + "/missing"));
		assertNull(LicenseVerify.retrieveExportLicFiles(dir + "/missing"));
	}

	@Test
	public void exportListLeavesOutTrialKey() throws IOException {
		// This is the 8.5 trial key: it counts as a license but is left out of the export list.
		String dir = licDir("IWNAXE080500.sys");
		assertEquals(1, LicenseVerify.retrieveLicFiles(dir).length);
		assertEquals(0, LicenseVerify.retrieveExportLicFiles(dir).length);
	}

	@Test
	public void trialModeWithNoKeyOrOnlyTheTrialKey() throws IOException {
		// With no names the folder is empty; trial mode holds there and also for a missing folder.
		String dir = licDir();
		assertTrue(LicenseVerify.getTryAndBuyMode(dir));
		assertFalse(LicenseVerify.getTryAndBuyKeyPresent(dir));
		assertTrue(LicenseVerify.getTryAndBuyMode(dir + "/missing"));
		assertNull(LicenseVerify.getTryAndBuyKey(dir + "/missing"));

		// With the trial key present the mode is still trial, and getTryAndBuyKey returns that
		// file.
		String key = LicenseVerify.tryAndBuyNameBuilder(new Version(8, 5));
		new File(dir, key).createNewFile();
		assertTrue(LicenseVerify.getTryAndBuyMode(dir));
		assertTrue(LicenseVerify.getTryAndBuyKeyPresent(dir));
		assertEquals(key, LicenseVerify.getTryAndBuyKey(dir).getName());
	}

	@Test
	public void buildsNamesForFeatureCodeAndVersion() {
		Version version = new Version(8, 5);
		// Code AB with Version(8, 5) gives IWN, AB, E, 08 and 05 padded to two digits, then 00 and
		// .sys.
		assertEquals("IWNABE080500.sys", LicenseVerify.licenseNameBuilder("AB", version));
		assertEquals("IWNAXE080500.sys", LicenseVerify.tryAndBuyNameBuilder(version));
		// The feature code AD is kept from the given name and the version digits are replaced:
		// 0000 becomes 0910 for Version(9, 10).
		assertEquals("IWNADE091000.sys", LicenseVerify.licenseNameUpdateFormat("IWNADE000000.sys", new Version(9, 10)));
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesFeatureCodeOfWrongLength() {
		// ABC has one letter too many for the name and is refused with IllegalArgumentException.
		LicenseVerify.licenseNameBuilder("ABC", new Version(8, 5));
	}

	@Test
	public void onlyADAndAXAreNotExportable() {
		// AX is the trial key's code, which matches the trial key being left out of the export
		// list.
		assertFalse(LicenseVerify.isExportableFeature("AD"));
		assertFalse(LicenseVerify.isExportableFeature("AX"));
		assertTrue(LicenseVerify.isExportableFeature("AB"));
	}

}

/*
 * An unchanging pair of ints for license file names. The tests expect new Version(8, 5) to appear
 * as 0805 in IWNAXE080500.sys.
 */
package com.ibm.csm.wlp.tools.version;

/**
 * A product version and release number, as used in license file names.
 */
public class Version {
	private int version;
	private int release;

	public Version(int version, int release) {
		this.version = version;
		this.release = release;
	}

	public int getVersion() {
		return version;
	}

	public int getRelease() {
		return release;
	}

}

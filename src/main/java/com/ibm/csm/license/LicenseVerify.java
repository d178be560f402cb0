package com.ibm.csm.license;

import com.ibm.csm.wlp.tools.version.Version;

import java.io.File;
import java.io.FilenameFilter;

/**
 * To tell if the license is correct, by feature code. This class does not get the license information.
 *
 */
public class LicenseVerify {

	/**
	 * The name parts are "IWN", then three word characters, then six digits, then ".sys". In names
	 * built here, the third word character is the "E" of VERSION_FILLER.
	 */
	private final static String PREFIX = "IWN";
	private final static String EXTENSION = ".sys";
	private final static String VERSION_FILLER = "E000000";
	private final static String TRY_AND_BUY_FILE_NAME = "IWNAXE000000.sys";

	// license expression will match license files (IWNZZZSSSSSS.sys)
	// Z can be any word character and S any digit; 'IWN' and the extension need to match exactly.
	// Note that this doesn't validate the file since we can't be sure that all file consumers will validate the file in the same way.
	private final static String LICENSE_EXPRESSION = PREFIX + "\\w{3}" + "\\d{6}" + "\\" + EXTENSION;
	/**
	 * A trial key has feature code "AX" plus one more word character. TRY_AND_BUY_FILE_NAME and
	 * its version-updated forms match this.
	 */
	private final static String TRY_AND_BUY_EXPRESSION = PREFIX + "AX" + "\\w" + "\\d{6}" + "\\" + EXTENSION;
	/**
	 * String.matches needs the whole string to match, so only exactly "AD" or "AX" are
	 * non-exportable.
	 */
	private final static String NON_EXPORTABLE_FEATURE_CODES = "A[DX]";

	/**
	 * Get an array of license files within the directory.
	 * 
	 * @param licensePath path to the jars directory
	 * @return the license files, or null if the directory does not exist
	 */
	public static File[] retrieveLicFiles(final String licensePath) {
		// new File(null) throws NullPointerException, so a null path leaves licDir null and the
		// method returns null.
		File licDir = null;
		try {
			licDir = new File(licensePath);
		}
		catch(NullPointerException npe) {
			// no file found
		}
		if (licDir != null && licDir.exists()) {
			FilenameFilter filter = new LicenseFilter();
			// listFiles also returns null when the path exists but is not a directory.
			File[] files = licDir.listFiles( filter );
			
			return files;
			}
		else return null;
	}

	/**
	 * Get an array of export license files within the directory.
	 * 
	 * @param licensePath path to the jars directory
	 * @return the exportable license files, or null if the directory does not exist
	 */
	public static File[] retrieveExportLicFiles(final String licensePath) {
		File licDir = null;
		try {
			licDir = new File(licensePath);
		}
		catch(NullPointerException npe) {
			// no file found
		}
		if (licDir != null && licDir.exists()) {
			FilenameFilter filter = new ExportLicenseFilter();
			File[] files = licDir.listFiles( filter );
			
			return files;
			}
		else return null;
	}

	/*
	 * If there are no license files or just a single trial license, the system is in trial mode.
	 */
	public static boolean getTryAndBuyMode(final String licensePath) {
		
		boolean tryAndBuy = true;
		File[] files = retrieveLicFiles(licensePath);
		if (files == null) {
			tryAndBuy = true; // no dir
		}
		else if (files.length == 0) {
			tryAndBuy = true;  // no files
		}
		else if (files.length == 1 && getTryAndBuyKeyPresent(licensePath)) { // only one file and it is a trial key
			tryAndBuy = true;
		}
		else if (files.length > 0) {
			tryAndBuy = false;
		}
		return tryAndBuy;
	}
	
	/*
	 * Returns true if we have a trial key, false if not
	 */
	public static boolean getTryAndBuyKeyPresent(final String licensePath) {
		if (getTryAndBuyKey(licensePath) != null) return true;
		else return false;
	}
	
	/*
	 *  Returns a file if we have a trial key, null if not
	 */
	public static File getTryAndBuyKey(final String licensePath) {
		File[] files = retrieveLicFiles(licensePath);
		if (files == null) {
			return null;
		}
		for (File file : files) {
			if(file.getName().matches(TRY_AND_BUY_EXPRESSION)) {
				return file;
			}
		}
		return null;
	}
	
	/*
	 * Updated the generic filename format to a more relevant one.
	 */
	public static String licenseNameUpdateFormat(String baseName, Version version) {
		// Example: version 8 and release 5 give "080500". Values above 99 print more than two
		// digits each.
		String ver = String.format("%02d%02d00", version.getVersion(), version.getRelease());
		// Only the first run of six digits is replaced. For "IWNADE000000.sys" this gives
		// "IWNADE080500.sys".
		String name = baseName.replaceFirst("\\d{6}", ver);
		return name;
	}

	/*
	 * Creates a license file name given a feature code and version information.
	 */
	public static String licenseNameBuilder(String featureCode, Version version) {
		// Two characters plus the "E" filler fill the three word-character slot of
		// LICENSE_EXPRESSION.
		if (featureCode.length() != 2)
			throw new IllegalArgumentException("Feature code must be two characters");
		String name = PREFIX + featureCode + VERSION_FILLER + EXTENSION; 
		name = licenseNameUpdateFormat(name, version);
		return name;
	}

	
	public static boolean isExportableFeature(String featureCode) {
		return !featureCode.matches(NON_EXPORTABLE_FEATURE_CODES);
	}


	public static String tryAndBuyNameBuilder( Version version) {
		String name = licenseNameUpdateFormat(TRY_AND_BUY_FILE_NAME, version);
		return name;
	}

	private static class LicenseFilter implements FilenameFilter { 
	    public boolean accept(File dir, String name) { 
	        String matchingExpression = LICENSE_EXPRESSION;
	        return(name.matches(matchingExpression)); 
	    } 
	} 

	private static class ExportLicenseFilter implements FilenameFilter { 
	    public boolean accept(File dir, String name) { 
	        String matchingExpression = LICENSE_EXPRESSION;
	        // This pattern rejects files whose two-character feature code is AD or AX, in any
	        // third character and version.
	        String dontmatchExpression = PREFIX + NON_EXPORTABLE_FEATURE_CODES + "\\w" + "\\d{6}" + "\\" + EXTENSION;
	        return(name.matches(matchingExpression) && !name.matches(dontmatchExpression)); 
	    } 
	} 

}

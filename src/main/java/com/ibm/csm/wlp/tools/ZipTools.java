package com.ibm.csm.wlp.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Stack;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zipping and unzipping utility to handle directory structure as well as files and archives.
 * Files can be found:
 * -	in the filesystem as a .zip file (zipfile format).
 * -	in the filesystem as specfied by a file or directory structure (plainfile format).
 * -	in memory as a byte array of a zipfile.
 * 
 * Do not use this in a routine that is called very frequently. This class is best for zipping and
 * unzipping archives on a single occasion in a startup routine, for example. It makes great effort
 * to preserve directory structure and creates files and directories that match the original files.
 * This approach is costly in time and memory requirements and not scalable.
 * 
 */
public class ZipTools {
	/**
	 * This stack records the paths created by the latest unzipDirectory call, so that cleanUnzip
	 * can remove them.
	 */
	private Stack<File> fileStack=null; // used in unzipping to ensure a clean uninstall if necessary
	private byte[] zipData = null;
	
	public ZipTools() {
		zipData = null;									// lazy loading
		fileStack = new Stack<File>();					// standard to allow multiple calls to zipfile with same object 
	}
	
	public ZipTools(byte[] data) {
		this();
		setData(data);
	}
	
	public ZipTools(String filename) throws IOException {
		this();
		Path path = Paths.get(filename);
		// The whole zip file is read into memory.
		byte[] data = Files.readAllBytes(path);
		setData(data);
	}
	
	
	/**
	 * All constructors that take data pass through here.
	 * @param data - zip data to place in memory
	 */
	private void setData(byte[] data) {
		zipData = data;
	}
	
	/**
	 * Zip a directory and subdirectories, files, etc. No dependency other than SE7, no extra jars needed.
	 * @param dirToZip - string representation of the absolute path of the directory you want to zip
	 * @param exportFileName - string representation of the absolute path of the file you want to be created
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public static void zipDirectory(String dirToZip, String exportFileName) throws IOException
	{
		File export = new File(exportFileName);
		ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(export));
		
		try {
			File f = new File(dirToZip);
			// Entries are named relative to the parent of dirToZip. Example: "/opt/data/conf" has name
			// "conf", so the base is "/opt/data" and entries look like "conf/a.txt".
			zipFile(f, zipStream, f.getAbsoluteFile().getParent());
		} finally {
			// A failure on close is thrown, as the archive is then incomplete.
			zipStream.close();
		}
	}

	/**
	 * Zip a list of files (directory structure is automatically preserved) into a destination zipfile
	 * @param files - a File[] of files to zip in the archive (pay attention to what the startingDir arguement should be)
	 * @param exportFileName - string representation of the absolute path of the file you want to be created
	 * @param startingDir - string representation of the absolute path of the common base directory for all the files. The structure of all subdirectories will be immitated
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public static void zipFiles(File[] files, String exportFileName, String startingDir) throws IOException
	{
		File export = new File(exportFileName);
		ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(export));
		
		try {
			zipFiles(files, zipStream, startingDir);
		} finally {
			zipStream.close();
		}
	}

	private static void zipFiles(File[] files, ZipOutputStream zStream, String startingDir) throws IOException {
		for (int i=0;i<files.length;i++) {
			zipFile(files[i], zStream, startingDir);
		}
	}
    
	/**
	 * Zip one file. Used recursively to by zipFiles and zipDirectory.
	 * Directory structure is automatically preserved.
	 * No dependency other than SE7, no extra jars needed.
	 * @param f - a File object of the file to zip in the archive
	 * @param zStream - the open ZipOutputStream to write to
	 * @param startingDir - string representation of the absolute path of the common base directory for all the files. The structure of all subdirectories will be immitated
	 * @throws IOException 
	 */
	private static void zipFile(File f, ZipOutputStream zStream, String startingDir)  throws IOException
	{
		// Only regular files create entries, so empty directories do not appear in the archive.
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			zipFiles(files, zStream, startingDir);
		}
		else {
			InputStream in = new FileInputStream(f);
			try {
				File startP = new File( startingDir );
				// the starting path is matched literally
				String startPattern = Pattern.quote(startP.getCanonicalPath());
				
				
				// Example: base "/opt/data" and file "/opt/data/conf/a.txt" give "/conf/a.txt", then
				// "conf/a.txt". Backslashes become '/' so Windows paths give zip separators.
				String entryName = f.getCanonicalPath().replaceFirst(startPattern, "");
				entryName=entryName.replace('\\', '/');
				if (entryName.startsWith("/")) {
					entryName = entryName.replaceFirst("/","");
				}
				ZipEntry entry = new ZipEntry(entryName);
				zStream.putNextEntry(entry);
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at the end of the stream.
				while ((len = in.read(buf)) > 0) {
					zStream.write(buf, 0, len);
				}
				zStream.closeEntry();
			} finally {
				in.close();
			}
		}
		
	}
	
	/**
	 * Unzip a zip structure from a memory.
	 * All the data should be loaded to memory before calling this.
	 * @param destDir - The destination directory where the data will be placed.
	 * @throws IOException 
	 */
	public void unzipDirectory(String destDir) throws IOException {
		// Resetting here means cleanUnzip undoes only this call.
		fileStack = new Stack<File>();
		File dest = new File(destDir);
		if (!dest.exists()) {
			throw new FileNotFoundException("Destination " + destDir + " not found");
		}
		if (!dest.isDirectory()) {
			throw new NotDirectoryException("Destination " + destDir + " not a directory");
		}
		
		// zipData must come from a constructor. The no-argument constructor leaves it null, and
		// then this line throws NullPointerException.
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zipData));
		ZipEntry entry;
		while ((entry = zin.getNextEntry()) != null) {
			unzipEntryFromStream(zin,entry,destDir);
		}
	}
	
	/**
	 * Unzip a zip structure from a filesystem.
	 * The whole zipfile is loaded to memory before unzipping.
	 * @param filename - the zipfile that you want to unzip
	 * @param destDir - The destination directory where the data will be placed.
	 * @throws IOException 
	 */
	public static void unzipDirectory(String filename, String destDir) throws FileNotFoundException, IOException {
		ZipTools zt = new ZipTools(filename);
		zt.unzipDirectory(destDir);
	}

	/**
	 * Unzip a zip structure from given data.
	 * @param data - the data that you want to unzip
	 * @param destDir - The destination directory where the data will be placed.
	 * @throws IOException 
	 */
	public static void unzipDirectory(byte[] data, String destDir) throws IOException {
		ZipTools zt = new ZipTools(data);
		zt.unzipDirectory(destDir);
	}

	
	public void cleanUnzip() throws IOException {
		// Paths are popped newest first, so children are deleted before their parent directories.
		// Failed deletions are ignored.
		while (!fileStack.empty()) {
			File rmfile = fileStack.pop();
			rmfile.delete();
		}
	}
	
	/**
	 * Based on entry and destination directory, create the output file. Mkdirs as necessary and transfer data.
	 * @param is - the ZipInputStream to read from. This is assumed to be positioned at the correct location to read 
	 * @param entry - The ZipEntry being read.
	 * @param destDir 
	 * @throws IOException 
	 */
	private void unzipEntryFromStream(InputStream is, ZipEntry entry,String destDir) throws IOException {

		String name = entry.getName();
		File newFile = new File(name);
		File destFile = new File(destDir);
		File outFile = new File(destDir + File.separator + name);
		// refuse entries that would be written outside of the destination directory
		String destPath = destFile.getCanonicalPath();
		String outPath = outFile.getCanonicalPath();
		// Canonical paths resolve "..", so entries such as "../x" are rejected. Appending the
		// separator stops "/dest2" from passing as being inside "/dest".
		if (!outPath.equals(destPath) && !outPath.startsWith(destPath + File.separator)) {
			throw new IOException("Entry " + name + " is outside of the destination directory");
		}
		// The paths are recorded before anything is written. Only paths that do not exist yet are
		// pushed, so cleanUnzip never deletes files or directories that were already there.
		pushfiles(destFile, newFile);		// used to keep records in case of error that will need rollback
		if (entry.isDirectory()) {
			outFile.mkdirs();
			return;
		}
		else {
			// The parent is never null because outFile is built as destDir plus a separator plus
			// the name.
			File dirs = outFile.getParentFile();		// get the base name and make the directories if necessary
			dirs.mkdirs();										// actually makes the necessary parent directories for an outfile
			// An existing file at this path is overwritten.
			FileOutputStream fOut = new FileOutputStream(outFile);
			try {
				byte[] buffer = new byte[1024];
				int len;
				while ((len = is.read(buffer)) > 0) {
					fOut.write(buffer, 0, len);
				}
			} finally {
				fOut.close();
			}
		}
	}

	/**
	 * Keep track of what you unzipped, if the unzip fails you'll need to delete files you've touched.
	 * The file stack (of files you've touched) is popped and cleanUnzip deletes them (if necessary).
	 * This will not recursively delete. It is assumed this is well used by the caller to ensure that the
	 * directories are empty. If an error occurs and files must be cleaned, they are cleaned in the files order.
	 * -i.e., base directory won't be deletable without clearing it's contents.
	 * @param destDir - The base installation directory. i.e., location where files are outputting to
	 * @param file - pushes each file starting at rootDir as we look to push one deeper...
	 */
	private void pushfiles(File destDir, File file) {
		// Parents are pushed before children. For "a/b/c.txt" the order is dest/a, dest/a/b,
		// dest/a/b/c.txt, skipping any that already exist.
		File rmfile = new File(destDir, file.getPath());
		if (file.getParentFile() != null) {
			pushfiles(destDir,file.getParentFile());
		}
		if (!rmfile.exists()) {
			fileStack.push(rmfile);
		}
	}

}

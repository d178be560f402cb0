/*
 * Chains the server tools end to end. The user gets an xor-encoded password, and the file is saved
 * and then restricted to its owner. It is parsed again to print the port and the trial license
 * state. Last, the folder holding the file is zipped.
 */
import com.ibm.csm.license.LicenseVerify;
import com.ibm.csm.wlp.tools.FileTools;
import com.ibm.csm.wlp.tools.WLPServerDocument;
import com.ibm.csm.wlp.tools.ZipTools;

import java.io.File;

/**
 * Adds a user to a server.xml and to one of its groups, then reads the file back.
 * Usage: java -cp target/classes example/Example.java SERVER_XML USER PASSWORD GROUP LICENSE_DIR
 */
public class Example {

	public static void main(String[] args) {
		try {
			// Made absolute so that getParentFile below gives a folder even for a bare file name,
			// where it would give null.
			File serverXml = new File(args[0]).getAbsoluteFile();
			WLPServerDocument doc = new WLPServerDocument(serverXml);
			doc.addRegistryUser(args[1], args[2], WLPServerDocument.XOR_ENCODING);
			doc.addGroupMember(args[3], args[1]);
			doc.save();
			FileTools.secureFileAccess(serverXml);

			// A fresh parse rather than reusing doc, so the printed values show what save actually
			// wrote to disk.
			WLPServerDocument saved = new WLPServerDocument(serverXml);
			System.out.println("users: " + saved.getRegistryUsers());
			System.out.println("members of " + args[3] + ": " + saved.getGroupMembers(args[3]));
			System.out.println("https port: " + saved.getHttpsPort());
			System.out.println("trial mode: " + LicenseVerify.getTryAndBuyMode(args[4]));

			File dir = serverXml.getParentFile();
			// For a folder /srv/app the archive is /srv/app.zip, beside the folder, so the zip is
			// not inside what it packs.
			String zip = dir.getPath() + ".zip";
			ZipTools.zipDirectory(dir.getPath(), zip);
			System.out.println("zipped to: " + zip);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}

}

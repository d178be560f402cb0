/*
 * Restricts a file so only its owner can use it, choosing the mechanism by the operating system
 * detected once when the class loads. On Windows it strips every ACL entry whose principal is
 * named BUILTIN\Users; elsewhere it drops every POSIX permission outside the owner's. Each path
 * writes back only when something was removed, and returns false when the file system offers no
 * matching attribute view.
 */
package com.ibm.csm.wlp.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class FileTools {
	
	static private final String BUILTIN_USERS = "BUILTIN\\Users";
	
	static private boolean isWin=false;

	static {
		String os = System.getProperty("os.name");
		isWin = os.startsWith("Win");
	}
	
	public static boolean isWindows() {
		return isWin;
	}
	
	/**
	 * Ensure properties on file (full path) so others cannot access it
	 * 
	 * @param file the file to secure
	 * @return true if the access rights were checked, false if the file system offers no suitable view
	 * @throws IOException
	 */
	public static boolean secureFileAccess(File file) throws IOException {
		return secureFileAccess( file.toPath() );
	}
	
	/**
	 * Only owner bits survive, so rwxr-x--- (750) becomes rwx------ (700), while 600 is left
	 * untouched.
	 */
	static private Set<PosixFilePermission> allowed = EnumSet.of(PosixFilePermission.OWNER_READ,
								PosixFilePermission.OWNER_WRITE,
								PosixFilePermission.OWNER_EXECUTE);

	public static boolean secureFileAccess(Path path) throws IOException {
		if( isWindows() ) {
			AclFileAttributeView view = java.nio.file.Files.getFileAttributeView(path, AclFileAttributeView.class);
			if(view == null) {
				return false;
			}
			
			boolean changed = false;
			List<AclEntry> acls = new ArrayList<AclEntry>();
			// Other entries are copied in their original order; only an exact, case-sensitive
			// principal name match is dropped.
			for (AclEntry acl: view.getAcl()) {
				String name = acl.principal().getName();
				if( name.equals(BUILTIN_USERS) ) {
					changed = true;
				} else {
					acls.add(acl);
				}			
			}
			// Skipping setAcl when nothing matched avoids rewriting an already restricted file.
			if( changed ) {
				view.setAcl(acls);
			}		
			return true;
		} else {
			PosixFileAttributeView view = java.nio.file.Files.getFileAttributeView(path, PosixFileAttributeView.class);
			if( view == null ) {
				return false;
			}
			
			Set<PosixFilePermission> currentPermissions = view.readAttributes().permissions();
			Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
			boolean changed = false;
			// Any group or others bit found marks the set as changed.
			for (PosixFilePermission p: currentPermissions) {
				if( allowed.contains(p) ) {
					permissions.add(p);
				} else {
					changed = true;
				}
			}
			if( changed ) {
				view.setPermissions(permissions);
			}
		}
		return true;
	}

	
}

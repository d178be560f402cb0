/*
 * Runs WLPServerDocument on small server.xml texts written to temporary files. It reads the basic
 * registry, groups, https port and keystore password, then edits them and checks that the edits
 * survive a save and a fresh parse. load writes the XML and stores the file in a field, and reload
 * saves and parses that same file. So a reload must follow the load that made the document.
 */
package com.ibm.csm.wlp.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WLPServerDocumentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One user, alice with password a, in two groups, with https port 9443 and keystore password
	 * ks. host="*" is there to show that setting the port keeps the other attributes.
	 */
	private static final String SERVER = "<server>\n"
			+ "\t<httpEndpoint id=\"defaultHttpEndpoint\" host=\"*\" httpsPort=\"9443\"/>\n"
			+ "\t<keyStore id=\"defaultKeyStore\" password=\"ks\"/>\n"
			+ "\t<basicRegistry>\n"
			+ "\t\t<user name=\"alice\" password=\"a\"/>\n"
			+ "\t\t<group name=\"admins\"><member name=\"alice\"/></group>\n"
			+ "\t\t<group name=\"ops\"><member name=\"alice\"/></group>\n"
			+ "\t</basicRegistry>\n"
			+ "</server>\n";

	private File file;

	private WLPServerDocument load(String xml) throws Exception {
		// Each call makes a new file and replaces the field, which reload then parses, so calling
		// load again switches the file reload reads.
		file = tmp.newFile();
		Files.write(file.toPath(), xml.getBytes());
		// Uses the String constructor while reload uses the File one, so both are covered.
		return new WLPServerDocument(file.getPath());
	}

	/** Saves the document and loads the file again. */
	private WLPServerDocument reload(WLPServerDocument doc) throws Exception {
		doc.save();
		return new WLPServerDocument(file);
	}

	@Test
	public void readsRegistryPortAndKeyStore() throws Exception {
		WLPServerDocument doc = load(SERVER);
		assertEquals(Map.of("alice", "a"), doc.getRegistryUsers());
		assertEquals(Set.of("admins", "ops"), doc.getGroupNames());
		assertEquals(Set.of("alice"), doc.getGroupMembers("admins"));
		// An unknown group gives null, not an empty set; a group that exists but has no members
		// gives an empty set.
		assertNull(doc.getGroupMembers("nobody"));
		assertEquals(9443, doc.getHttpsPort());
		assertEquals("ks", doc.getKeyStorePassword());
	}

	@Test
	public void serverWithoutRegistryOrKeyStore() throws Exception {
		// With no basicRegistry the getters give null, and a port value that is not a number gives
		// -1 rather than an exception.
		WLPServerDocument doc = load("<server><httpEndpoint httpsPort=\"x\"/></server>");
		assertNull(doc.getRegistryUsers());
		assertNull(doc.getGroupNames());
		assertEquals(-1, doc.getHttpsPort());
		// The keystore lookup and the registry writers do not create missing sections; they throw
		// instead.
		assertThrows(UnsupportedServerDefinitionException.class, () -> doc.getKeyStorePassword());
		assertThrows(UnsupportedServerDefinitionException.class, () -> doc.addRegistryUser("bob", "b"));
		assertThrows(UnsupportedServerDefinitionException.class, () -> doc.addGroupMember("admins", "alice"));
		assertThrows(UnsupportedServerDefinitionException.class, () -> doc.removeUser("alice"));
	}

	@Test
	public void setsHttpsPortInEachKindOfServer() throws Exception {
		WLPServerDocument doc = load(SERVER);
		// Changes 9443 to 9445 in the existing endpoint; the host check below shows the other
		// attributes stay.
		doc.setHttpsPort(9445);
		assertEquals(9445, reload(doc).getHttpsPort());
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("host=\"*\""));

		// An endpoint without httpsPort gets the attribute added.
		doc = load("<server><httpEndpoint id=\"e\"/></server>");
		doc.setHttpsPort(9445);
		assertEquals(9445, reload(doc).getHttpsPort());

		// With no httpEndpoint at all one is created, so unlike the registry writers, setHttpsPort
		// builds what is missing.
		doc = load("<server/>");
		doc.setHttpsPort(9445);
		assertEquals(9445, reload(doc).getHttpsPort());
	}

	@Test
	public void refusesPortOutOfRange() throws Exception {
		WLPServerDocument doc = load(SERVER);
		// -1 and 65536 are refused, the values just outside the 16-bit port range.
		assertThrows(IllegalArgumentException.class, () -> doc.setHttpsPort(-1));
		assertThrows(IllegalArgumentException.class, () -> doc.setHttpsPort(65536));
	}

	@Test
	public void addsUsersWithEncodedPasswords() throws Exception {
		WLPServerDocument doc = load(SERVER);
		// xor gives the same text on every run, so it is compared exactly. The two-argument form
		// hashes, and that value is checked only by its {hash} prefix. NO_ENCODING stores pa55 as
		// given.
		doc.addRegistryUser("xor", "pa55", WLPServerDocument.XOR_ENCODING);
		doc.addRegistryUser("hash", "pa55");
		doc.addRegistryUser("plain", "pa55", WLPServerDocument.NO_ENCODING);
		// With true, the already encoded text is stored as given and read back as alice's password
		// in place of a. The four users are alice plus the three new ones.
		doc.addRegistryUser("alice", "{xor}Lz5qag==", WLPServerDocument.XOR_ENCODING, true);
		Map<String, String> users = reload(doc).getRegistryUsers();
		assertEquals("{xor}Lz5qag==", users.get("xor"));
		assertTrue(users.get("hash").startsWith("{hash}"));
		assertEquals("pa55", users.get("plain"));
		assertEquals("{xor}Lz5qag==", users.get("alice"));
		assertEquals(4, users.size());
	}

	@Test
	public void addsGroupMemberOnce() throws Exception {
		WLPServerDocument doc = load(SERVER);
		doc.addRegistryUser("bob", "b", WLPServerDocument.NO_ENCODING);
		// Adding bob to admins twice must leave one member element. The set read back would hide a
		// duplicate, so the saved text is counted as well.
		doc.addGroupMember("admins", "bob");
		doc.addGroupMember("admins", "bob");
		assertEquals(Set.of("alice", "bob"), reload(doc).getGroupMembers("admins"));
		// Splitting on the element gives one piece more than there are occurrences, so length - 1
		// counts them.
		assertEquals(1, new String(Files.readAllBytes(file.toPath())).split("<member name=\"bob\"/>").length - 1);
	}

	@Test
	public void refusesUnknownUserOrGroup() throws Exception {
		WLPServerDocument doc = load(SERVER);
		// Both the user and the group must already exist, and each missing one has its own
		// exception.
		assertThrows(NoSuchUserException.class, () -> doc.addGroupMember("admins", "nobody"));
		assertThrows(NoSuchGroupException.class, () -> doc.addGroupMember("nogroup", "alice"));
	}

	@Test
	public void removesUserFromRegistryAndGroups() throws Exception {
		WLPServerDocument doc = load(SERVER);
		// Removing alice from ops leaves her in admins and leaves ops present but empty.
		doc.removeUserFomGroup("ops", "alice");
		doc = reload(doc);
		assertEquals(Set.of(), doc.getGroupMembers("ops"));
		assertEquals(Set.of("alice"), doc.getGroupMembers("admins"));

		// removeUser takes alice out of the registry and out of every group. An unknown name
		// passes without an exception.
		doc.removeUser("alice");
		doc.removeUser("nobody");
		doc = reload(doc);
		assertEquals(Map.of(), doc.getRegistryUsers());
		assertEquals(Set.of(), doc.getGroupMembers("admins"));
	}

}

package com.ibm.csm.wlp.tools;

import com.ibm.websphere.crypto.InvalidPasswordEncodingException;
import com.ibm.websphere.crypto.PasswordUtil;
import com.ibm.ws.crypto.util.UnsupportedCryptoAlgorithmException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WLPServerDocument extends WLPDocument {
	private final static String SERVER_XML_PORT_TAGNAME = "httpEndpoint";
	private final static String SERVER_XML_BASICREGISTRY_TAGNAME = "basicRegistry";
	private final static String SERVER_XML_USER_TAGNAME = "user";
	private final static String SERVER_XML_GROUP_TAGNAME = "group";
	private final static String SERVER_XML_MEMBER_TAGNAME = "member";
	private final static String SERVER_XML_KEYSTORE_TAGNAME = "keyStore";
	
	private final static String SERVER_XML_HTTPS_ATTRIBUTE = "httpsPort";
	private final static String SERVER_XML_NAME_ATTRIBUTE = "name";
	private final static String SERVER_XML_PASSWORD_ATTRIBUTE = "password";

	public final static String XOR_ENCODING = "xor";
	public final static String HASH_ENCODING = "hash";
	public final static String NO_ENCODING = "";
	/**
	 * The two-argument addRegistryUser passes this to PasswordUtil.encode.
	 */
	public final static String DEFAULT_ENCODING = HASH_ENCODING;

	public WLPServerDocument(String server_xml) throws ParserConfigurationException, SAXException, IOException {
		super(server_xml);
	}

	public WLPServerDocument(File server_xml) throws ParserConfigurationException, SAXException, IOException {
		super(server_xml);
	}

	/**
	 * Get a map of usernames to passwords that exist for this view of the document.
	 * An empty map will be returned if none exist, null if there is no basic registry.
	 * @return Map of usernames to passwords
	 */
	public Map<String, String> getRegistryUsers() {

		Map<String, String> users = new HashMap<String, String>();
		Node basicRegistry = getNodeByName(SERVER_XML_BASICREGISTRY_TAGNAME);
		// Null means there is no basic registry. An empty map means a registry with no users.
		if (basicRegistry == null) {
			return null;
		}

		NodeList children = basicRegistry.getChildNodes();
		for(int i=0; i<children.getLength(); i++) {
			Node child = children.item(i);
			if(SERVER_XML_USER_TAGNAME.equals(child.getNodeName())) {
				String username = getAttributeByName(child, SERVER_XML_NAME_ATTRIBUTE);
				String password = getAttributeByName(child, SERVER_XML_PASSWORD_ATTRIBUTE);
				// A user name that appears twice keeps only the password of the last element.
				users.put(username, password);
			}
		}

		return users;
	}

	/**
	 * Get the HTTPS port to which this server will bind to.
	 * -1 will be returned if no value is found.
	 *
	 * @return int - the port; or -1 for failure to find.
	 */
	public int getHttpsPort() {
		int port = -1;
		Node serverPortNode = getNodeByName(SERVER_XML_PORT_TAGNAME);
		if (serverPortNode == null) {
			return -1;
		}

		String portstr = getAttributeByName(serverPortNode, SERVER_XML_HTTPS_ATTRIBUTE);
		if(portstr == null) {
			return -1;
		}
		try {
			// The parsed value is not range-checked, so whatever number the file holds is
			// returned. Only non-numeric text gives -1.
			port = Integer.parseInt(portstr);
		} catch (NumberFormatException e) {
			port = -1;
		}
		return port;
	}


	/**
	 * Get the keyStore password for a WLP server.
	 *
	 * <keyStore ... password="fooBAR" ... >
	 *
	 * @return String - the password, which could be null if the entry exists and there is no value.
	 * @throws UnsupportedServerDefinitionException - no keyStore exists in server.xml
	 */
	public String getKeyStorePassword() throws UnsupportedServerDefinitionException {
		Node keyStore = getNodeByName(SERVER_XML_KEYSTORE_TAGNAME);
		if (keyStore==null) {
			throw new UnsupportedServerDefinitionException("No keyStore exists in server");
		}
		return getAttributeByName(keyStore, SERVER_XML_PASSWORD_ATTRIBUTE);
	}


	/**
	 * Set the HTTPS port to which this http endpoint will bind to.
	 *
	 * @return void
	 * @throws IllegalArgumentException
	 */
	public void setHttpsPort(int port) throws IllegalArgumentException {
		// The valid range is 0 to 65535 inclusive, so -1 from getHttpsPort never equals a valid
		// argument.
		if( port<0 || port >65535) {
			throw new IllegalArgumentException("Port not in range 0-65535");
		}

		int current = getHttpsPort();

		if(current == port) {
			// Setting the current value leaves the DOM untouched.
			return; // no need to change
		}

		Node serverPortNode = getNodeByName(SERVER_XML_PORT_TAGNAME);
		if (serverPortNode == null) {
			Element endpoint = serverDocument.createElement( SERVER_XML_PORT_TAGNAME );
			endpoint.setAttribute("id", "defaultHttpEndpoint");
			serverPortNode = serverDocument.getDocumentElement().appendChild(endpoint);
		} 

		NamedNodeMap attributes = serverPortNode.getAttributes();
		Node thisAttribute = attributes.getNamedItem(SERVER_XML_HTTPS_ATTRIBUTE);

		if( thisAttribute != null ) {
			// The attribute value is stored as a decimal string.
			thisAttribute.setTextContent(""+port);
		} else {
			((Element) serverPortNode).setAttribute(SERVER_XML_HTTPS_ATTRIBUTE, ""+port);
		}
		return;
	}


	/**
	 * Add a user to the registry with the given encoding.
	 *
	 * @param username
	 * @param password (clear text)
	 * @param encoding
	 * @throws UnsupportedServerDefinitionException 
	 * @throws UnsupportedCryptoAlgorithmException 
	 * @throws InvalidPasswordEncodingException 
	 * @throws DOMException 
	 */
	public void addRegistryUser(String username, String password, String encoding)
			throws DOMException, UnsupportedServerDefinitionException, InvalidPasswordEncodingException, UnsupportedCryptoAlgorithmException {
		addRegistryUser( username, password, encoding, false);
	}

	/**
	 * Add a user to the registry, encoding the password with the given encoding unless it is already encrypted.
	 *
	 * @param username
	 * @param password (clear text, or already encrypted)
	 * @param encoding
	 * @param encrypted true if the password is already encrypted
	 * @throws UnsupportedServerDefinitionException 
	 * @throws UnsupportedCryptoAlgorithmException 
	 * @throws InvalidPasswordEncodingException 
	 * @throws DOMException 
	 */
	public void addRegistryUser(String username, String password, String encoding, boolean encrypted)
			throws DOMException, UnsupportedServerDefinitionException, InvalidPasswordEncodingException, UnsupportedCryptoAlgorithmException {
		
		Node basicRegistry = getNodeByName(SERVER_XML_BASICREGISTRY_TAGNAME);
		// The registry must exist before any user element can be found or created.
		if( basicRegistry == null ) {
			throw new UnsupportedServerDefinitionException("Server has no basic registry defined");
		}
		
		// An existing user element is reused, so this call replaces the password rather than
		// adding a second user.
		Element user = (Element) getUserNode(username);
		if( user == null ) {
			user  = serverDocument.createElement( SERVER_XML_USER_TAGNAME );
			user.setAttribute(SERVER_XML_NAME_ATTRIBUTE, username);
			basicRegistry.appendChild(user);
		}
		// now its defined, overwrite the password if need be
		String encoded = password;
		// With encrypted set, the password is written exactly as given.
		if( ! encrypted ) { // then the clear text password has to be encoded
			encoded =  PasswordUtil.encode(password, encoding);
		}
		user.setAttribute(SERVER_XML_PASSWORD_ATTRIBUTE, encoded);
	}

	/**
	 * Add a user to the registry with the default encoding.
	 *
	 * @param username
	 * @param password (clear text)
	 * @throws UnsupportedServerDefinitionException 
	 * @throws UnsupportedCryptoAlgorithmException 
	 * @throws InvalidPasswordEncodingException 
	 * @throws DOMException 
	 */
	public void addRegistryUser(String username, String password)
			throws DOMException, UnsupportedServerDefinitionException, InvalidPasswordEncodingException, UnsupportedCryptoAlgorithmException {
		addRegistryUser( username, password, DEFAULT_ENCODING );
	}

	
	/**
	 * Get a Set of users in group. This could include an empty set.
	 * @param group 
	 *
	 * @return Set of users in group. This could include an empty set; null if the group does not exist.
	*/
	public Set<String> getGroupMembers(String group) {

		Set<String> members = new HashSet<String>();
		Node groupNode = getGroupNode(group);
		// Null means the group does not exist. An empty set means a group without members. Member
		// elements without a name are skipped.
		if (groupNode == null) {
			return null;
		}

		NodeList memberList = groupNode.getChildNodes();
		for(int j=0;  j<memberList.getLength(); j++) {
			Node member = memberList.item(j);
			if( SERVER_XML_MEMBER_TAGNAME.equals(member.getNodeName())) {
				String username = getAttributeByName(member, SERVER_XML_NAME_ATTRIBUTE);
				if(username != null) {
					members.add(username);
				}
			}
		}
		
		return members;
	}


	/**
	 * Add a user to an existing group
	 * @param group
	 * @param username
	 *
	 * @throws UnsupportedServerDefinitionException
	 * @throws NoSuchUserException
	 * @throws NoSuchGroupException
	 */
	public void addGroupMember(String group, String username) throws UnsupportedServerDefinitionException, NoSuchUserException, NoSuchGroupException {
		// verify user exists
		Map<String, String> users = getRegistryUsers();
		// The checks run in order: registry, then user, then group. Each failure has its own
		// exception type.
		if(users == null) {
			throw new UnsupportedServerDefinitionException("Server has no basic registry defined");
		}
		if( ! users.containsKey(username) ) {
			throw new NoSuchUserException("User " + username + " does not exist");
		}

		// verify group exists
		Node groupNode = getGroupNode(group);
		if(groupNode == null) {
			throw new NoSuchGroupException("Group " + group + " does not exist.");
		}
		
		// now process member list
		Set<String> memberSet = getGroupMembers(group);
		if( memberSet == null ) {
			// getGroupMembers returns null only when getGroupNode does, and that case was already
			// handled above.
			throw new RuntimeException("Group exists but cannot getGroupMembers return null!");
		}
		if( memberSet.contains(username)) {
			// This avoids a duplicate member element for the same user.
			return; // do nothing as user already in group
		}
		// add the new member to the group
		Element member = serverDocument.createElement( SERVER_XML_MEMBER_TAGNAME );
		member.setAttribute(SERVER_XML_NAME_ATTRIBUTE, username);
		groupNode.appendChild(member);
		
		return;

	}

	/*
	 * AKA, remove if exists...
	 */
	public void removeUser(String username) throws UnsupportedServerDefinitionException {
		// verify user exists
		Map<String, String> users = getRegistryUsers();
		if(users == null) {
			throw new UnsupportedServerDefinitionException("Server has no basic registry defined");
		}
		if( ! users.containsKey(username) ) {
			// An unknown user is ignored. Only a missing registry is an error.
			return;
		} 
		Node userNode = getUserNode(username);
		Node basicRegistry = getNodeByName(SERVER_XML_BASICREGISTRY_TAGNAME);
		if( userNode == null ) {
			throw new RuntimeException("Found user but unable to find user node");
		}
		if( basicRegistry == null ) {
			throw new RuntimeException("Found user but unable to find basicRegistry node");
		}		
		basicRegistry.removeChild(userNode);
		
		// Removing the user element does not touch memberships, so the user is also removed from
		// every group. The set is non-null because the registry was found above.
		Set<String> groups = getGroupNames();
		for (String group: groups) {
			removeUserFomGroup(group, username);
		}

		return;

	}

	/*
	 * Assumes group exists and ignores it if it does not.
	 */
	public void removeUserFomGroup(String group, String username) {
		Node groupNode = getGroupNode(group);
		if(groupNode == null) {
			return;
		}
		
		NodeList memberList = groupNode.getChildNodes();
		for(int i=0;  i<memberList.getLength(); i++) {
			Node member = memberList.item(i);
			if( SERVER_XML_MEMBER_TAGNAME.equals(member.getNodeName()) ) { // is the correct kind of node, now check if user name is correct...
				if(member.hasAttributes()) {
					String mname = getAttributeByName(member, SERVER_XML_NAME_ATTRIBUTE);
					if( mname.equals(username) ) {
						groupNode.removeChild(member);
					}
				}
			}
		}
		
		return;

	}

	/*
	 * Get the names of all groups
	 * @return Set<String> names of groups
	 */
	public Set<String> getGroupNames() {

		Set<String> groups = new HashSet<String>();
		Node basicRegistry = getNodeByName(SERVER_XML_BASICREGISTRY_TAGNAME);
		if (basicRegistry == null) {
			// Null means there is no basic registry. An empty set means a registry without groups.
			return null;
		}

		NodeList children = basicRegistry.getChildNodes();
		for(int i=0; i<children.getLength(); i++) {
			Node child = children.item(i);
			if(SERVER_XML_GROUP_TAGNAME.equals(child.getNodeName()) && child.hasAttributes() ) {
				String gname = getAttributeByName(child, SERVER_XML_NAME_ATTRIBUTE);
				groups.add(gname);
			}
		}
		
		return groups;
	}




	/*
	 * get Group Node, null of no such group
	 */
	private Node getGroupNode(String group) {
		Node basicRegistry = getNodeByName(SERVER_XML_BASICREGISTRY_TAGNAME);
		if (basicRegistry == null) {
			return null;
		}

		NodeList children = basicRegistry.getChildNodes();
		for(int i=0; i<children.getLength(); i++) {
			Node child = children.item(i);
			if(SERVER_XML_GROUP_TAGNAME.equals(child.getNodeName()) && child.hasAttributes() ) {
				String gname = getAttributeByName(child, SERVER_XML_NAME_ATTRIBUTE);
				if( gname.equals(group) ) {
					return child;
				}
			}
		}
		
		return null;
	}

	/**
	 * Returns the first user element whose name matches, or null when there is none or no registry
	 * exists.
	 */
	private Node getUserNode(String username) {
		Node basicRegistry = getNodeByName(SERVER_XML_BASICREGISTRY_TAGNAME);
		if( basicRegistry == null ) {
			return null;
		}

		NodeList children = basicRegistry.getChildNodes();
		for(int i=0; i<children.getLength(); i++) {
			Node child = children.item(i);
			if(SERVER_XML_USER_TAGNAME.equals(child.getNodeName())  ) {
				String uname = getAttributeByName(child, SERVER_XML_NAME_ATTRIBUTE);
				if( uname.equals(username) ) {
					return child;
				}
			}
		}
		return null;
	}
	
}

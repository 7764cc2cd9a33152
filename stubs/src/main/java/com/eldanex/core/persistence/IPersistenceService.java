/* Stand-in for the Eldanex platform interface com.eldanex.core.persistence.IPersistenceService, written from this project's calls. */
package com.eldanex.core.persistence;

import java.util.List;
import java.util.Map;

/**
 * The storage of the core engine: private-cloud members, contacts, spaces and the log of sent files.
 * Property maps hold Strings. Storage failures are thrown as unchecked exceptions.
 */
public interface IPersistenceService {
	/** Opens the storage (creating what is missing); the core calls it when it starts. */
	void open() throws Exception;

	/** Closes the storage; later calls fail until open() is called again. */
	void close();

	void addMember(String accountId, String userId, Map<String, String> props);

	void removeMember(String accountId, String userId);

	/** @param accountId the account, "" for members without account, null for all members */
	List<Map<String, String>> getMembers(String accountId);

	void saveContact(String userId, String deviceId, Map<String, String> props);

	/** @return the contact's properties, or null when unknown */
	Map<String, String> getContact(String userId, String deviceId);

	List<Map<String, String>> getContacts();

	/** @return SPACEID, TYPE and SUBJECT of each space of that type */
	List<Map<String, String>> getSpaces(byte type);

	/** @return SPACEID, TYPE and SUBJECT of the space, or null when unknown */
	Map<String, String> getSpace(String spaceId);

	/** @return the space's options (empty when unknown) */
	Map<String, String> getSpaceOptions(String spaceId);

	/** Sets one option of a space (a null value removes it), recording the space if it is new. */
	void setSpaceOption(String spaceId, String key, String value);

	void logSent(String spaceId, String fileId, String userId, String deviceId, String ip, long time);

	/** @return how many sends of the space match; a null argument (other than spaceId) matches any */
	long countSent(String spaceId, String fileId, String userId, String deviceId, String ip);
}

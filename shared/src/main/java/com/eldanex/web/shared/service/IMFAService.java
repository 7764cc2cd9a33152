package com.eldanex.web.shared.service;

public interface IMFAService {

	/**
	 * Creates a code for the user and returns it. The user id is the lookup key for the two
	 * calls below.
	 */
	public String createVerificationCode(String userId);

	public void removeVerificationCode(String userId);

	public String getVerificationCode(String userId);

	public boolean isMFAEnabled(long accountId);

	/**
	 * Can throw, unlike the read just above.
	 */
	public void setMFAEnabled(long accountId, boolean enabled) throws Exception;
}

package com.eldanex.web.shared.service;

public interface IMFAService {

	/**
	 * Creates a code for the user and returns it. The code is the lookup key for the two calls
	 * below.
	 */
	public String createVerificationCode(String userId);

	public void removeVerificationCode(String verificationCode);

	public String getVerificationCode(String verificationCode);

	public boolean isMFAEnabled(long accountId);

	/**
	 * Can throw, unlike the read just above.
	 */
	public void setMFAEnabled(long accountId, boolean enabled) throws Exception;
}

package com.eldanex.web.shared.service.impl;

import com.eldanex.base.service.LogService;
import com.eldanex.base.util.LRUAgeCache;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.IMFAService;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Implements the Eldanex MFA service. Sends a verification code to the
 * subject by email.
 */
public final class MfaServiceImpl implements IMFAService {

	private final LRUAgeCache<String, String> verificationCodes;

	/**
	 * Public constructor.
	 */
	public MfaServiceImpl() {
		verificationCodes = new LRUAgeCache<String, String>(250, 600000L);
	}

	@Override
	public final String createVerificationCode(String subject) {
		// Lowercasing here and in the other lookups keeps every entry under a single key per
		// address.
		String useEmail = subject.toLowerCase();
		String code = verificationCodes.get(useEmail);
		// An empty cached code counts as absent, so a new code is generated and sent.
		if ((code == null) || code.isEmpty()) {
			code = UUID.randomUUID().toString();
			// A random UUID string has the form 8-4-4-4-12 hex digits, so the code is its first 8
			// hex characters, e.g. "3f2a9c1e".
			code = code.substring(0, code.indexOf("-"));
			verificationCodes.put(useEmail, code);
			LogService.log("verfn code for:" + useEmail, Level.WARNING);
			StringBuilder mesg = new StringBuilder();
			mesg.append(code).append(" is the verification code for Eldanex account.");
			Set<String> to = new HashSet<String>();
			to.add(useEmail);
			// The email goes only to the lowercased subject, and only on this new-code path.
			EldanexServerService.getInstance().getCoreService().getMessageService().sendEmail(to,
					"Eldanex verification code", mesg.toString());
		} else {
			LogService.log("verfn code still active. email not sent:" + useEmail, Level.WARNING);
		}
		// The returned code is either the fresh one or the one still held by the cache.
		return (code);
	}

	@Override
	public final String getVerificationCode(String subject) {
		return (verificationCodes.get(subject.toLowerCase()));
	}

	@Override
	public final void removeVerificationCode(String subject) {
		verificationCodes.remove(subject.toLowerCase());
	}

	@Override
	public final boolean isMFAEnabled(long accountId) {
		// If the preference is missing, "false" is returned. parseBoolean treats anything other
		// than a case-insensitive "true" as false.
		String status = EldanexServerService.getInstance().getPreferencesService().get(accountId, "ALL",
				"IS_MFA_ENABLED", Boolean.FALSE.toString());
		return (Boolean.parseBoolean(status));
	}

	@Override
	public final void setMFAEnabled(long accountId, boolean enabled) throws Exception {
		EldanexServerService.getInstance().getPreferencesService().set(accountId, "ALL",
				"IS_MFA_ENABLED", Boolean.toString(enabled));
	}

}

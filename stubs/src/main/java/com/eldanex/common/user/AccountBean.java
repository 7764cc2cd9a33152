/* Stand-in for the Eldanex platform class com.eldanex.common.user.AccountBean, written from this project's calls. */
package com.eldanex.common.user;

/**
 * A repository user account.
 */
public class AccountBean {
	private final String userId;

	public AccountBean(String userId) {
		if (userId == null) {
			throw new IllegalArgumentException("user id is null");
		}
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	@Override
	public String toString() {
		return "AccountBean[" + userId + "]";
	}
}

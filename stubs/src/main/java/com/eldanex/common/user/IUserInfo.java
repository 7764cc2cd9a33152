/* Stand-in for the Eldanex platform interface com.eldanex.common.user.IUserInfo, written from this project's calls. */
package com.eldanex.common.user;

/**
 * Names of user properties.
 */
public interface IUserInfo {
	enum USERPROPS {
		ISINSTALLED, PAYPAL, REGISTEREDDATE, USER
	}
}

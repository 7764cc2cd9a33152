/*
 * Declares the VERIFICATIONCODE key, the same string as IAccount.VERIFICATIONCODE.
 */
package com.eldanex.web.shared.service;

public interface IMFA {
	String VERIFICATIONCODE = "VERIFICATIONCODE";
}

/*
 * Declares the VERIFICATIONCODE key; IMFA declares the same string.
 */
package com.eldanex.web.shared.service;

public interface IAccount {
	String VERIFICATIONCODE = "VERIFICATIONCODE";
}

/* Stand-in for the Eldanex platform class com.eldanex.base.service.IPreferences, written from this project's calls. */
package com.eldanex.base.service;

public interface IPreferences {
	String INSTALLTYPE = "INSTALLTYPE";
	String SYSTEMPATH = "SYSTEMPATH";
	String DOWNLOADPATH = "DOWNLOADPATH";
	String STARTSERVER = "STARTSERVER";
	String AUTOLOGIN = "AUTOLOGIN";
	String REMEMBER = "REMEMBER";
	String OPTION = "OPTION";
}

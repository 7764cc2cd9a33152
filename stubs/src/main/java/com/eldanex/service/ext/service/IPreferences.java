/* Stand-in for the Eldanex platform interface com.eldanex.service.ext.service.IPreferences, written from this project's calls. */
package com.eldanex.service.ext.service;

public interface IPreferences {
	/** Setting: the folder the program is installed in. */
	String INSTALLDIR = "INSTALLDIR";

	/** How a space's download limit is counted. */
	enum DOWNLOAD_LIMIT_TYPE {
		TOTAL, PER_IP, PER_USER
	}
}

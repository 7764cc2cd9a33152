/* Stand-in for the Eldanex platform class com.eldanex.base.service.IEldanex, written from this project's calls. */
package com.eldanex.base.service;

public interface IEldanex {
	/** Device id of the "Eldanex" system sender. */
	String eldanexSystemDeviceId = "4c8e2c11-23b6-4c94-a4e5-6ea7488c183e";

	/** Kind of installation, stored by name() in the INSTALLTYPE property. */
	enum INSTALL_TYPE {
		SERVER, SERVER_MANAGED, CLIENT, CLIENT_LITE, ENDPOINT
	}
}

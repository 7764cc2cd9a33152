/* Stand-in for the Eldanex platform class com.eldanex.base.service.ILicense, written from this project's calls. */
package com.eldanex.base.service;

/** Keys and names used in licence maps. */
public interface ILicense {
	enum PROPS {
		LICTYPE, AMOUNT, EXPIRESON, EXPIRESIN, MAXUNITS, USEDUNITS, APPLICATION, NAME, DESCRIPTION,
		ALLOWEDBANDWIDTH, CONSUMEDBANDWIDTH, CATEGORY, BANDWIDTHRESETDATE, ISPAID, LICENSE_NAME
	}

	enum LICENSETYPE {
		FREEPROMO, FEATURES, PAIDMONTHLY, PAIDFLEXI, DATA
	}

	enum APPS_LICENSE {
		Applications
	}

	enum CATEGORY {
		PC, USERS
	}

	enum FEATURES_LICENSE_PRIVATECLOUD {
		PrivateCloud_Clients, PrivateCloud_Clients_Used, Features_PrivateCloud_Server
	}

	enum FEATURES_LICENSE_USERS {
		Users_Count, Users_Count_Used
	}
}

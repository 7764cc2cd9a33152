/* Stand-in for the Eldanex platform class com.eldanex.base.service.IReport, written from this project's calls. */
package com.eldanex.base.service;

public interface IReport {
	/** Keys of the counts map of the report service. */
	enum COUNT_PROPS {
		COUNT_TOTAL, COUNT_IP, COUNT_VISITORID
	}
}

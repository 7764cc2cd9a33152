/* Stand-in for the Eldanex platform class com.eldanex.base.service.IEvent, written from this project's calls. */
package com.eldanex.base.service;

public interface IEvent {
	/** Event types of EventService. */
	enum EVENT {
		PROTOCOLERROR, CONTACTSTATUSCHANGED
	}
}

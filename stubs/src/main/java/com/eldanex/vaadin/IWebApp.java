/* Stand-in for the Eldanex platform interface com.eldanex.vaadin.IWebApp, written from this project's calls. */
package com.eldanex.vaadin;

/** The web UI's session, handed in by the UI. */
public interface IWebApp {
	void setSessionAttribute(String name, Object value);

	/** @return the attribute, or null when not set */
	Object getSessionAttribute(String name);

	/** Ends the session and sends the browser to that path. */
	void logout(String redirectPath);
}

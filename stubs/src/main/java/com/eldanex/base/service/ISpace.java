/* Stand-in for the Eldanex platform class com.eldanex.base.service.ISpace, written from this project's calls. */
package com.eldanex.base.service;

public interface ISpace {
	String DESCRIPTION = "DESCRIPTION";
	String OWNER = "OWNER";
	String PARENTSPACEID = "PARENTSPACEID";
	String SPACE = "SPACE";
	String SPACEID = "SPACEID";
	String SUBJECT = "SUBJECT";
	String TOTALFILESCOUNT = "TOTALFILESCOUNT";
	String TYPE = "TYPE";

	/** Space types. */
	byte SPACE_TYPE_SENT = (byte) 1;
	byte SPACE_TYPE_RECEIVED = (byte) 2;
	byte SPACE_TYPE_FILEUPLOAD = (byte) 3;
}

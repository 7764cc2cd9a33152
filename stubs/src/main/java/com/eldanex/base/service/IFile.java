/* Stand-in for the Eldanex platform class com.eldanex.base.service.IFile, written from this project's calls. */
package com.eldanex.base.service;

public interface IFile {
	String FILEID = "FILEID";
	String FILENAME = "FILENAME";
	String SIZE = "SIZE";
	String TOTALFILESSIZE = "TOTALFILESSIZE";
	String URI = "URI";
}

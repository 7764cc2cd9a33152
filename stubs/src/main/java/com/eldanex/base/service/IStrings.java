/* Stand-in for the Eldanex platform class com.eldanex.base.service.IStrings, written from this project's calls. */
package com.eldanex.base.service;

public interface IStrings {
	String STR_TRUE = "true";
	String STR_FALSE = "false";
}

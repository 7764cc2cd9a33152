/*
 * Names the JCR configuration keys, with defaults for the JNDI path ("jcr/eldanex") and the
 * workspace ("default").
 */
package com.eldanex.web.shared.service;

public interface IJCR {
	public static final String JCR_WORKSPACE = "JCR_WORKSPACE";
	public static final String JCR_ADMINID = "JCR_ADMINID";
	public static final String JCR_ADMINPASSWORD = "JCR_ADMINPASSWORD";
	public static final String JCR_STANDALONE = "JCR_STANDALONE";
	public static final String JCR_JNDIPATH = "JCR_JNDIPATH";
	
	public static final String JCR_JNDIPATH_DEFAULT = "jcr/eldanex";
	public static final String JCR_WORKSPACE_DEFAULT = "default";
}

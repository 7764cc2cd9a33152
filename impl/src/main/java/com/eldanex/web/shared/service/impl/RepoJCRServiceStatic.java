/*
 * JCRServiceStatic variant for the local repository, built from a persistence config file and a
 * directory; its init() does nothing.
 */
package com.eldanex.web.shared.service.impl;

import com.eldanex.jcr.JCRServiceStatic;

import java.io.File;

final class RepoJCRServiceStatic extends JCRServiceStatic {
	RepoJCRServiceStatic(String workspaceName, String username,
			String password, String persistenceConfig, File jcrDir) {
		super(workspaceName, username, password, persistenceConfig, jcrDir);
	}

	public final void init() {

	}
}

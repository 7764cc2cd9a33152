/*
 * JCRServiceStatic variant that reaches the repository through a JNDI path; its init() does
 * nothing.
 */
package com.eldanex.web.shared.service.impl;

import com.eldanex.jcr.JCRServiceStatic;

final class JndiJCRServiceStatic extends JCRServiceStatic {
	JndiJCRServiceStatic(String workspaceName, String username,
			String password, String jndiPath) {
		super(workspaceName, username, password, jndiPath);
	}

	public final void init() {

	}
}

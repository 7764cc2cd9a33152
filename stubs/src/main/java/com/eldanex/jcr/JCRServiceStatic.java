/* Stand-in for the Eldanex platform class com.eldanex.jcr.JCRServiceStatic, written from this project's calls. */
package com.eldanex.jcr;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jcr.LoginException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.naming.InitialContext;

import org.xml.sax.InputSource;

/**
 * Opens the content repository (Apache Jackrabbit) and an administrator session on the given
 * workspace, and hands out the IJCRService working on that session.
 * Embedded: a repository directory plus a repository configuration (a file, else a class path
 * resource) whose variables ${rep.home} and ${admin.id} are filled in. Or a repository bound in JNDI.
 * The constructors do all the setup; init() is a hook for subclasses and may be left empty.
 */
public class JCRServiceStatic {
	private static final Logger LOG = Logger.getLogger(JCRServiceStatic.class.getName());
	private static final String DEFAULT_ADMIN = "admin";

	/** The open service, whose repository and credentials JCRUserManager uses. */
	private static volatile JCRServiceStatic current;

	private final Repository repository;
	private final boolean embedded;
	private final String adminId;
	private final String adminPwd;
	private final JCRService service;

	/** A repository looked up in JNDI at jndiPath. */
	public JCRServiceStatic(String workspace, String adminId, String adminPwd, String jndiPath) {
		this.adminId = adminId == null || adminId.isEmpty() ? DEFAULT_ADMIN : adminId;
		this.adminPwd = adminPwd == null ? this.adminId : adminPwd;
		this.embedded = false;
		try {
			Object found = new InitialContext().lookup(jndiPath);
			if (!(found instanceof Repository)) {
				throw new IllegalStateException(jndiPath + " is not a JCR repository: " + found);
			}
			this.repository = (Repository) found;
			this.service = new JCRService(openAdminSession(workspace), this::closed);
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			throw new IllegalStateException("cannot open the repository at JNDI path " + jndiPath + ": " + e.getMessage(), e);
		}
		current = this;
		init();
	}

	/** An embedded repository in repoDir, configured by persistenceConfig (e.g. "config/h2_repo.xml"). */
	public JCRServiceStatic(String workspace, String adminId, String adminPwd, String persistenceConfig, File repoDir) {
		this.adminId = adminId == null || adminId.isEmpty() ? DEFAULT_ADMIN : adminId;
		this.adminPwd = adminPwd == null ? this.adminId : adminPwd;
		this.embedded = true;
		RepositoryImpl repo = null;
		try {
			File home = repoDir.getAbsoluteFile();
			if (!home.isDirectory() && !home.mkdirs()) {
				throw new IOException("cannot create " + home);
			}
			Properties vars = new Properties(System.getProperties());
			vars.setProperty("rep.home", home.getPath());
			vars.setProperty("admin.id", this.adminId);
			RepositoryConfig config;
			try (InputStream in = openConfig(persistenceConfig)) {
				config = RepositoryConfig.create(new InputSource(in), vars);
			}
			repo = RepositoryImpl.create(config);
			this.repository = repo;
			this.service = new JCRService(openAdminSession(workspace), this::closed);
		}
		catch (Exception e) {
			if (repo != null) {
				repo.shutdown();
			}
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new IllegalStateException("cannot open the repository in " + repoDir + ": " + e.getMessage(), e);
		}
		current = this;
		init();
	}

	/** Hook for subclasses, called at the end of the constructors; the service works without it. */
	public void init() {
	}

	public IJCRService getJCRService() {
		return service;
	}

	/** Properties the store maintains on every item. */
	public static Collection<String> getSystemProperties() {
		return new ArrayList<String>(Arrays.asList(JCRService.PATH, JCRService.CREATED, JCRService.LASTMODIFIED,
				"jcr:primaryType"));
	}

	/** Properties the store never takes from a bean. */
	public static Collection<String> getReadOnlyProperties() {
		return new ArrayList<String>(Arrays.asList(JCRService.PATH, JCRService.LASTMODIFIED, "jcr:primaryType",
				"jcr:mixinTypes"));
	}

	/** The open instance; JCRUserManager works through it. */
	static JCRServiceStatic getCurrent() {
		JCRServiceStatic c = current;
		if (c == null) {
			throw new IllegalStateException("no repository is open");
		}
		return c;
	}

	Repository getRepository() {
		return repository;
	}

	/** A new administrator session on the workspace (null = the default one). */
	Session loginAdmin(String workspace) throws RepositoryException {
		return repository.login(new SimpleCredentials(adminId, adminPwd.toCharArray()), workspace);
	}

	/**
	 * The service's administrator session. A new embedded repository's administrator has the
	 * password adminId; when the configured password differs it is set on the first start.
	 * A missing workspace is created.
	 */
	private Session openAdminSession(String workspace) throws RepositoryException {
		Session s;
		try {
			s = loginAdmin(null);
		}
		catch (LoginException e) {
			if (!embedded || adminPwd.equals(adminId)) {
				throw e;
			}
			s = repository.login(new SimpleCredentials(adminId, adminId.toCharArray()));
			UserManager um = ((JackrabbitSession) s).getUserManager();
			Authorizable admin = um.getAuthorizable(adminId);
			if (admin instanceof User) {
				((User) admin).changePassword(adminPwd);
				if (!um.isAutoSave()) {
					s.save();
				}
				LOG.info("administrator password of the new repository set");
			}
		}
		if (workspace == null || workspace.isEmpty() || workspace.equals(s.getWorkspace().getName())) {
			return s;
		}
		try {
			s.logout();
			return loginAdmin(workspace);
		}
		catch (NoSuchWorkspaceException e) {
			Session d = loginAdmin(null);
			try {
				d.getWorkspace().createWorkspace(workspace);
			}
			finally {
				d.logout();
			}
			return loginAdmin(workspace);
		}
	}

	private static InputStream openConfig(String persistenceConfig) throws IOException {
		File f = new File(persistenceConfig);
		if (f.isFile()) {
			return new FileInputStream(f);
		}
		String name = persistenceConfig.startsWith("/") ? persistenceConfig.substring(1) : persistenceConfig;
		URL url = null;
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl != null) {
			url = cl.getResource(name);
		}
		if (url == null) {
			url = JCRServiceStatic.class.getResource("/" + name);
		}
		if (url == null) {
			throw new IOException("repository configuration not found: " + persistenceConfig);
		}
		return url.openStream();
	}

	/** Called once by the service's shutdown(), after its session logged out. */
	private void closed() {
		if (current == this) {
			current = null;
		}
		if (embedded) {
			try {
				((RepositoryImpl) repository).shutdown();
			}
			catch (RuntimeException e) {
				LOG.log(Level.WARNING, "repository shutdown failed", e);
			}
		}
	}
}

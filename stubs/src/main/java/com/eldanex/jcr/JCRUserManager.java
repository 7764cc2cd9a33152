/* Stand-in for the Eldanex platform class com.eldanex.jcr.JCRUserManager, written from this project's calls. */
package com.eldanex.jcr;

import com.eldanex.common.user.AccountBean;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.util.Text;

import java.util.Map;

import javax.jcr.LoginException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.ValueFactory;

/**
 * Repository users of the open JCRServiceStatic, managed through the user manager of an
 * administrator session on the given workspace.
 */
public final class JCRUserManager {
	private JCRUserManager() {
	}

	/** One administrator session's user manager; the session is saved when it does not save itself. */
	private interface UserWork<T> {
		T run(UserManager um, Session s) throws RepositoryException;
	}

	private static <T> T withUserManager(String workspace, UserWork<T> work) throws RepositoryException {
		Session s = JCRServiceStatic.getCurrent().loginAdmin(workspace);
		try {
			UserManager um = ((JackrabbitSession) s).getUserManager();
			T result = work.run(um, s);
			if (!um.isAutoSave() && s.hasPendingChanges()) {
				s.save();
			}
			return result;
		}
		finally {
			s.logout();
		}
	}

	private static User findUser(UserManager um, String userId) throws RepositoryException {
		Authorizable a = userId == null ? null : um.getAuthorizable(userId);
		return a instanceof User ? (User) a : null;
	}

	/** True when the user can log in to the workspace with the password. */
	public static boolean authenticate(String userId, String password, String workspace) throws RepositoryException {
		if (userId == null || password == null) {
			return false;
		}
		try {
			Session s = JCRServiceStatic.getCurrent().getRepository()
					.login(new SimpleCredentials(userId, password.toCharArray()), workspace);
			s.logout();
			return true;
		}
		catch (LoginException e) {
			return false;
		}
	}

	/** The user, or null when there is none. */
	public static AccountBean getUser(String userId, String workspace) throws RepositoryException {
		return withUserManager(workspace, (um, s) -> findUser(um, userId) == null ? null : new AccountBean(userId));
	}

	/** Creates the user; the extra entries become properties of the user (values as text). */
	public static void createUser(String userId, String password, String workspace, Map<?, ?> extra) throws RepositoryException {
		withUserManager(workspace, (um, s) -> {
			User user = um.createUser(userId, password);
			if (extra != null) {
				ValueFactory vf = s.getValueFactory();
				for (Map.Entry<?, ?> e : extra.entrySet()) {
					if (e.getKey() != null && e.getValue() != null) {
						user.setProperty(Text.escapeIllegalJcrChars(e.getKey().toString()), vf.createValue(e.getValue().toString()));
					}
				}
			}
			return null;
		});
	}

	/** Removes the user; nothing happens when there is none. */
	public static void removeUser(String userId, String workspace) {
		try {
			withUserManager(workspace, (um, s) -> {
				User user = findUser(um, userId);
				if (user != null) {
					user.remove();
				}
				return null;
			});
		}
		catch (RepositoryException e) {
			throw new IllegalStateException("cannot remove user " + userId + ": " + e.getMessage(), e);
		}
	}

	/** Sets a new password; fails when the user does not exist. */
	public static void changePassword(String userId, String newPassword, String workspace) throws RepositoryException {
		withUserManager(workspace, (um, s) -> {
			User user = findUser(um, userId);
			if (user == null) {
				throw new RepositoryException("no such user: " + userId);
			}
			user.changePassword(newPassword);
			return null;
		});
	}
}

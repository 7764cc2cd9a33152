/* Part of the stand-in for the Eldanex platform package com.eldanex.jcr (the IJCRService implementation), written from this project's calls. */
package com.eldanex.jcr;

import com.eldanex.base.util.IPagedResult;
import com.eldanex.common.util.ItemBean;

import org.apache.jackrabbit.util.Text;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

/**
 * IJCRService on one administrator session. Items are nt:unstructured nodes; a bean's NAME is
 * the node name, its other properties (except PATH and jcr:*) are node properties.
 * Every method is synchronized and every write is saved at once.
 */
final class JCRService implements IJCRService {
	private static final Logger LOG = Logger.getLogger(JCRService.class.getName());
	static final String NODE_TYPE = "nt:unstructured";
	static final String PATH = "PATH";
	static final String NAME = "NAME";
	static final String CREATED = "CREATED";
	static final String LASTMODIFIED = "LASTMODIFIED";

	private final Session session;
	private final Runnable onShutdown;
	private boolean closed;

	JCRService(Session session, Runnable onShutdown) {
		this.session = session;
		this.onShutdown = onShutdown;
	}

	/** Absolute path with every segment escaped as a JCR name ("/" stays "/"). */
	static String toJcrPath(String path) {
		if (path == null || !path.startsWith("/")) {
			throw new IllegalArgumentException("not an absolute path: " + path);
		}
		StringBuilder sb = new StringBuilder();
		for (String seg : path.split("/")) {
			if (!seg.isEmpty()) {
				sb.append('/').append(Text.escapeIllegalJcrChars(seg));
			}
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}

	/** The path as callers see it: every segment unescaped. */
	private static String fromJcrPath(String jcrPath) {
		if (jcrPath.equals("/")) {
			return "/";
		}
		StringBuilder sb = new StringBuilder();
		for (String seg : jcrPath.split("/")) {
			if (!seg.isEmpty()) {
				sb.append('/').append(Text.unescapeIllegalJcrChars(seg));
			}
		}
		return sb.toString();
	}

	private Node nodeOrNull(String absPath) throws RepositoryException {
		String p = toJcrPath(absPath);
		return session.nodeExists(p) ? session.getNode(p) : null;
	}

	/** The node at absPath; missing nodes on the way are created (not saved). */
	private Node ensureNode(String absPath) throws RepositoryException {
		Node n = session.getRootNode();
		for (String seg : toJcrPath(absPath).split("/")) {
			if (seg.isEmpty()) {
				continue;
			}
			n = n.hasNode(seg) ? n.getNode(seg) : n.addNode(seg, NODE_TYPE);
		}
		return n;
	}

	/** Drops the unsaved changes of a failed write so that later saves do not carry them. */
	private void failed(String what, Exception e) {
		LOG.log(Level.FINE, what + " failed", e);
		try {
			session.refresh(false);
		}
		catch (RepositoryException re) {
			LOG.log(Level.WARNING, "refresh after failed " + what, re);
		}
	}

	private static RuntimeException wrap(String what, Exception e) {
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		return new IllegalStateException(what + " failed: " + e.getMessage(), e);
	}

	private static boolean isSystemName(String jcrName) {
		return jcrName.startsWith("jcr:") || jcrName.startsWith("rep:") || jcrName.startsWith("mix:") || jcrName.startsWith("nt:");
	}

	/**
	 * Replaces the node's properties with the bean's: properties the bean lacks are removed
	 * (CREATED is kept), LASTMODIFIED is set now, CREATED when absent.
	 */
	private void writeProperties(Node node, ItemBean bean) throws RepositoryException {
		ValueFactory vf = session.getValueFactory();
		Map<String, Object> props = bean.getProperties();
		Set<String> keep = new HashSet<String>();
		for (Map.Entry<String, Object> e : props.entrySet()) {
			String key = e.getKey();
			if (key == null || key.equals(PATH) || key.startsWith("jcr:") || e.getValue() == null) {
				continue;
			}
			keep.add(Text.escapeIllegalJcrChars(key));
		}
		keep.add(CREATED);
		keep.add(LASTMODIFIED);
		List<Property> stale = new ArrayList<Property>();
		for (PropertyIterator it = node.getProperties(); it.hasNext();) {
			Property p = it.nextProperty();
			if (!isSystemName(p.getName()) && !keep.contains(p.getName())) {
				stale.add(p);
			}
		}
		for (Property p : stale) {
			p.remove();
		}
		for (Map.Entry<String, Object> e : props.entrySet()) {
			String key = e.getKey();
			if (key == null || key.equals(PATH) || key.startsWith("jcr:") || e.getValue() == null
					|| key.equals(LASTMODIFIED)) {
				continue;
			}
			setValue(node, Text.escapeIllegalJcrChars(key), e.getValue(), vf);
		}
		Calendar now = Calendar.getInstance();
		if (!node.hasProperty(CREATED)) {
			node.setProperty(CREATED, now);
		}
		node.setProperty(LASTMODIFIED, now);
	}

	private static void setValue(Node node, String name, Object v, ValueFactory vf) throws RepositoryException {
		boolean multi = v instanceof Collection;
		if (node.hasProperty(name) && node.getProperty(name).isMultiple() != multi) {
			node.getProperty(name).remove();
		}
		if (multi) {
			List<Value> values = new ArrayList<Value>();
			for (Object o : (Collection<?>) v) {
				if (o != null) {
					values.add(vf.createValue(o.toString()));
				}
			}
			node.setProperty(name, values.toArray(new Value[0]), PropertyType.STRING);
		}
		else if (v instanceof String) {
			node.setProperty(name, (String) v);
		}
		else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
			node.setProperty(name, ((Number) v).longValue());
		}
		else if (v instanceof Boolean) {
			node.setProperty(name, ((Boolean) v).booleanValue());
		}
		else if (v instanceof Date) {
			Calendar c = Calendar.getInstance();
			c.setTime((Date) v);
			node.setProperty(name, c);
		}
		else if (v instanceof Calendar) {
			node.setProperty(name, (Calendar) v);
		}
		else if (v instanceof Double || v instanceof Float) {
			node.setProperty(name, ((Number) v).doubleValue());
		}
		else {
			node.setProperty(name, v.toString());
		}
	}

	private static Object readValue(Value v) throws RepositoryException {
		switch (v.getType()) {
			case PropertyType.LONG: return Long.valueOf(v.getLong());
			case PropertyType.BOOLEAN: return Boolean.valueOf(v.getBoolean());
			case PropertyType.DATE: return v.getDate().getTime();
			case PropertyType.DOUBLE: return Double.valueOf(v.getDouble());
			case PropertyType.DECIMAL: return v.getDecimal();
			default: return v.getString();
		}
	}

	/** The node as an ItemBean: all its properties, PATH, and NAME (stored, else the node name). */
	private static ItemBean toBean(Node node) throws RepositoryException {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (PropertyIterator it = node.getProperties(); it.hasNext();) {
			Property p = it.nextProperty();
			String key = Text.unescapeIllegalJcrChars(p.getName());
			if (p.isMultiple()) {
				LinkedList<String> list = new LinkedList<String>();
				for (Value v : p.getValues()) {
					list.add(v.getString());
				}
				map.put(key, list);
			}
			else {
				map.put(key, readValue(p.getValue()));
			}
		}
		map.put(PATH, fromJcrPath(node.getPath()));
		if (map.get(NAME) == null) {
			map.put(NAME, Text.unescapeIllegalJcrChars(node.getName()));
		}
		return new ItemBean(map);
	}

	@Override
	public synchronized ItemBean add(String parentPath, ItemBean bean) {
		try {
			checkOpen();
			String name = bean.getName();
			if (name == null || name.isEmpty()) {
				throw new IllegalArgumentException("bean has no NAME");
			}
			Node parent = ensureNode(parentPath);
			String jcrName = Text.escapeIllegalJcrChars(name);
			Node child = parent.hasNode(jcrName) ? parent.getNode(jcrName) : parent.addNode(jcrName, NODE_TYPE);
			writeProperties(child, bean);
			session.save();
			return toBean(child);
		}
		catch (Exception e) {
			failed("add", e);
			throw wrap("add " + bean.getName() + " to " + parentPath, e);
		}
	}

	@Override
	public synchronized ItemBean getItemByPath(String absPath) {
		try {
			checkOpen();
			Node n = nodeOrNull(absPath);
			return n == null ? null : toBean(n);
		}
		catch (Exception e) {
			LOG.log(Level.FINE, "getItemByPath " + absPath, e);
			return null;
		}
	}

	@Override
	public synchronized List<ItemBean> getItemsByPath(String absPath) {
		List<ItemBean> list = new ArrayList<ItemBean>();
		try {
			checkOpen();
			Node n = nodeOrNull(absPath);
			if (n != null) {
				for (NodeIterator it = n.getNodes(); it.hasNext();) {
					list.add(toBean(it.nextNode()));
				}
			}
		}
		catch (Exception e) {
			throw wrap("getItemsByPath " + absPath, e);
		}
		return list;
	}

	/** Runs a query text of {@link Queries}: strips the header, prepares the statement, binds the values. */
	private NodeIterator execute(String query) throws RepositoryException {
		checkOpen();
		Queries.Parsed parsed = Queries.parse(query);
		QueryManager qm = session.getWorkspace().getQueryManager();
		Query q = qm.createQuery(parsed.statement, Query.JCR_SQL2);
		ValueFactory vf = session.getValueFactory();
		for (Map.Entry<String, Object> e : parsed.values.entrySet()) {
			Object v = e.getValue();
			Value value;
			if (v instanceof Long) {
				value = vf.createValue(((Long) v).longValue());
			}
			else if (v instanceof Boolean) {
				value = vf.createValue(((Boolean) v).booleanValue());
			}
			else if (v instanceof Date) {
				Calendar c = Calendar.getInstance();
				c.setTime((Date) v);
				value = vf.createValue(c);
			}
			else if (v instanceof Double) {
				value = vf.createValue(((Double) v).doubleValue());
			}
			else {
				value = vf.createValue(v.toString());
			}
			q.bindValue(e.getKey(), value);
		}
		return q.execute().getNodes();
	}

	@Override
	public synchronized List<ItemBean> getItemsByQuery(String query) throws RepositoryException {
		List<ItemBean> list = new ArrayList<ItemBean>();
		for (NodeIterator it = execute(query); it.hasNext();) {
			list.add(toBean(it.nextNode()));
		}
		return list;
	}

	/** The paths (as stored) of the query's hits, in result order. */
	synchronized List<String> queryPaths(String query) throws RepositoryException {
		List<String> list = new ArrayList<String>();
		for (NodeIterator it = execute(query); it.hasNext();) {
			list.add(it.nextNode().getPath());
		}
		return list;
	}

	/** The bean at a stored (escaped) path, or null when it is gone. */
	synchronized ItemBean getItemByJcrPath(String jcrPath) throws RepositoryException {
		checkOpen();
		return session.nodeExists(jcrPath) ? toBean(session.getNode(jcrPath)) : null;
	}

	@Override
	public IPagedResult getPagedResult(String query, int pageSize) {
		return new PagedResult(this, query, pageSize);
	}

	@Override
	public synchronized void update(ItemBean bean) {
		String path = bean.getPath();
		try {
			checkOpen();
			if (path == null) {
				throw new IllegalArgumentException("bean has no PATH: " + bean.getName());
			}
			Node n = nodeOrNull(path);
			if (n == null) {
				throw new PathNotFoundException(path);
			}
			writeProperties(n, bean);
			session.save();
		}
		catch (Exception e) {
			failed("update", e);
			throw wrap("update " + path, e);
		}
	}

	@Override
	public synchronized void createPath(String absPath) {
		try {
			checkOpen();
			ensureNode(absPath);
			if (session.hasPendingChanges()) {
				session.save();
			}
		}
		catch (Exception e) {
			failed("createPath", e);
			throw wrap("createPath " + absPath, e);
		}
	}

	@Override
	public synchronized void delete(String absPath) {
		try {
			checkOpen();
			Node n = nodeOrNull(absPath);
			if (n == null) {
				return;
			}
			if (n.getDepth() == 0) {
				throw new IllegalArgumentException("the root cannot be deleted");
			}
			n.remove();
			session.save();
		}
		catch (Exception e) {
			failed("delete", e);
			throw wrap("delete " + absPath, e);
		}
	}

	@Override
	public synchronized void move(String srcAbsPath, String destFolder) {
		try {
			checkOpen();
			Node src = nodeOrNull(srcAbsPath);
			if (src == null) {
				LOG.warning("move: nothing at " + srcAbsPath);
				return;
			}
			Node folder = ensureNode(destFolder);
			String target = (folder.getDepth() == 0 ? "" : folder.getPath()) + "/" + src.getName();
			if (!target.equals(src.getPath())) {
				if (session.nodeExists(target)) {
					session.getNode(target).remove();
				}
				session.move(src.getPath(), target);
			}
			if (session.hasPendingChanges()) {
				session.save();
			}
		}
		catch (Exception e) {
			failed("move", e);
			throw wrap("move " + srcAbsPath + " into " + destFolder, e);
		}
	}

	@Override
	public synchronized void shutdown() {
		if (closed) {
			return;
		}
		closed = true;
		try {
			session.logout();
		}
		finally {
			onShutdown.run();
		}
	}

	private void checkOpen() {
		if (closed) {
			throw new IllegalStateException("the repository is shut down");
		}
	}
}

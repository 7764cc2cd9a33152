/* Stand-in for the Eldanex platform class com.eldanex.base.xml.Node, written from this project's calls. */
package com.eldanex.base.xml;

import org.w3c.dom.Element;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One element of an {@link XMLObject} document.
 */
public class Node {
	private final Element element;

	Node(Element element) {
		if (element == null) {
			throw new IllegalArgumentException("element is null");
		}
		this.element = element;
	}

	Element getElement() {
		return element;
	}

	/** The concatenated text of this element and its descendants. */
	public String getTextContent() {
		return element.getTextContent();
	}

	/** Text of the first direct child element with the given name, or null if there is none. */
	public String getProperty(String child) {
		for (org.w3c.dom.Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && n.getNodeName().equals(child)) {
				return n.getTextContent();
			}
		}
		return null;
	}

	/**
	 * A new mutable map of direct child element name to its text, in document order.
	 * A name that occurs more than once keeps its first value.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public Map getProperties() {
		return childMap(element);
	}

	static Map<String, String> childMap(Element parent) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
				map.putIfAbsent(n.getNodeName(), n.getTextContent());
			}
		}
		return map;
	}

	/**
	 * Absolute, indexed path of this element, e.g. /members/member[3]; the owning
	 * {@link XMLObject} resolves it back to exactly this element.
	 */
	public String getPath() {
		StringBuilder path = new StringBuilder();
		org.w3c.dom.Node cur = element;
		while (cur != null && cur.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
			org.w3c.dom.Node parent = cur.getParentNode();
			String step;
			if (parent != null && parent.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
				int index = 1;
				for (org.w3c.dom.Node s = cur.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
					if (s.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && s.getNodeName().equals(cur.getNodeName())) {
						index++;
					}
				}
				step = "/" + cur.getNodeName() + "[" + index + "]";
			} else {
				step = "/" + cur.getNodeName();
			}
			path.insert(0, step);
			cur = parent;
		}
		return path.toString();
	}
}

/*
 * Tree node for parsed XML holding a name, optional text, attributes by name, and children grouped
 * by tag name. Both maps are created on the first putAttribute or addChild, so a leaf keeps null
 * maps and the lookups treat that as empty. Mutators are protected, so trees are built within this
 * package, by XmlParser, and read through the public lookups.
 */
package com.lanrara.vsight.fileviewerapp.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlNode {
	private String name;
	/**
	 * Children grouped by tag name, each list in insertion order.
	 */
	private Map<String, List<XmlNode>> children;
	private Map<String, String> attributes;
	private String text;

	protected XmlNode(String name) {
		this.name = name;
	}

	public String getText() {
		return this.text;
	}

	public XmlNode getChild(String name) {
		if (children != null) {
			List<XmlNode> children = this.children.get(name);
			if (children != null && !children.isEmpty()) {
				return children.get(0);
			}
		}
		return null;
	}

	/**
	 * Returns the stored list itself when present, so changes to it change this node; otherwise a
	 * new empty list.
	 */
	public List<XmlNode> getChildren(String name) {
		if (children != null) {
			List<XmlNode> children = this.children.get(name);
			if (children != null) {
				return children;
			}
		}

		return new ArrayList<>();
	}

	/**
	 * Replaces any earlier text, so with several text runs only the last is kept.
	 */
	protected void setText(String text) {
		this.text = text;
	}

	public String getAttribute(String name) {
		if (attributes != null) { return attributes.get(name); }
		return null;
	}

	/**
	 * attributeValue must not be null; a child lacking the attribute never matches.
	 */
	public XmlNode findChild(String name, String attributeName, String attributeValue) {
		List<XmlNode> children = getChildren(name);
		if (children != null && !children.isEmpty()) {
			for (XmlNode child : children) {
				if (attributeValue.equals(child.getAttribute(attributeName))) {
					return child;
				}
			}
		}
		return null;
	}

	protected void putAttribute(String name, String attribute) {
		if (attributes == null) {
			attributes = new HashMap<>();
		}
		attributes.put(name, attribute);
	}

	protected void addChild(XmlNode child) {
		if (children == null) {
			children = new HashMap<>();
		}
		List<XmlNode> children = this.children.get(child.name);
		if (children == null) {
			children = new ArrayList<>();
			this.children.put(child.name, children);
		}
		children.add(child);
	}
}

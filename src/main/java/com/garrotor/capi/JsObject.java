/*
 * A named node in a tree built from a parsed script object. Each node keeps its parent and an
 * ordered list that mixes child nodes with key/value params. A parser uses the parent link to
 * climb back up when a nested object closes.
 */
package com.garrotor.capi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JsObject implements Serializable
{
	private static final long serialVersionUID = 6771202715169776178L;
	private String name;
	/**
	 * Multitype members list. Could contain {@link JsParam} type or {@link JsObject}
	 */
	private List<Serializable> members = new ArrayList<Serializable>();
	private JsObject parent;
	
	public JsObject(JsObject parent, String name)
	{
		super();
		this.parent = parent;
		this.name = name;
	}

	@Override
	public String toString()
	{
		// Shows only the parent's name instead of walking up the chain; a root node prints parent
		// = null.
		return "[JsObject] \"" + name + "\" (parent = " + (parent != null ? parent.name : "null") + ")";
	}

	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public List<Serializable> getMembers()
	{
		return members;
	}
	public void addMember(Serializable mbr)
	{
		members.add(mbr);
	}
	public JsObject getParent()
	{
		return parent;
	}
	public void setParent(JsObject parent)
	{
		this.parent = parent;
	}
}

/*
 * Holds one key/value pair from a parsed script object, with both parts kept as raw text; the
 * parser stores quoted and unquoted values alike, so 1 and '1' look the same.
 */
package com.garrotor.capi;

import java.io.Serializable;

public class JsParam implements Serializable
{
	private static final long serialVersionUID = 0x1L;
	private String key;
	private String value;
	
	public JsParam(String key, String value)
	{
		super();
		this.key = key;
		this.value = value;
	}
	
	@Override
	public String toString()
	{
		return "[JsParam] \"" + key + "\" : \"" + value + "\"";
	}
	
	public String getKey()
	{
		return key;
	}
	public void setKey(String key)
	{
		this.key = key;
	}
	public String getValue()
	{
		return value;
	}
	public void setValue(String value)
	{
		this.value = value;
	}
}

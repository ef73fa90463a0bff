package com.garrotor.capi;

import android.content.SharedPreferences;

/**
 * Represents locale. Objects of this class are used both in response to query
 * to get all supported locales and to hold locale descriptions.
 */
public class Locale
{
	private String name;
    private String key;
    private int displayOrder;
    private String iconUrl;
    
    public Locale()
    {
    }
    
    /**
     * Constructs object of this class
     *
     * @param key identifying string of the locale, non null
     * @param name displayable label, null allowable
     * @param displayOrder desired display order wrt other locales
     * @param iconUrl URL for the icon for the locale, null allowable
     */
    public Locale(String key, String name, int displayOrder, String iconUrl) 
    {
    	if (key == null)
    		throw new IllegalArgumentException("Key must be non-null");
    	this.name = name;
    	this.key = key;
    	this.displayOrder = displayOrder;
    	this.iconUrl = iconUrl;
    }

	public String getName()
	{
		return name;
	}
	
	public void setName(String displayValue)
	{
		this.name = displayValue;
	}
	
	public String getKey()
	{
		return key;
	}
	
	public void setKey(String key)
	{
		this.key = key;
	}
	
    public int getDisplayOrder()
	{
		return displayOrder;
	}
	
    public void setDisplayOrder(int displayOrder)
	{
		this.displayOrder = displayOrder;
	}
	
    public String getIconUrl()
	{
		return iconUrl;
	}
	
    public void setIconUrl(String iconUrl)
	{
		this.iconUrl = iconUrl;
	}

    /**
     * Returns locale name to be displayed
     *
     * @return locale name
     */
    @Override
	public String toString()
	{
		// May return null, since the name is optional.
		return name;
	}

	@Override
	public int hashCode()
	{
		// Equality and hashing use the key only. The no-argument constructor leaves it null, so
		// set a key before hashing or comparing an instance.
		return key.hashCode();
	}

	@Override
	public boolean equals(Object rhs)
	{
		if (!(rhs instanceof Locale))
			return false;
		Locale other = (Locale)rhs;
		return key.equals(other.key);
	}


	void saveToPreferences(SharedPreferences prefs)
	{
		// commit writes synchronously, and a failed write throws rather than being ignored.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("locale-key", getKey());
		editor.putString("locale-name", getName());
		editor.putInt("locale-displayOrder", getDisplayOrder());
		editor.putString("locale-iconUrl", getIconUrl());
		
		if (!editor.commit())
		{
			throw new IllegalStateException("Cannot comit to preferences");
		}
	}
}

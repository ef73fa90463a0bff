/*
 * Plain mutable bean with four string properties for a layer: id, style, name and display name. It
 * has no logic of its own, and every field stays null until its setter runs.
 */
package com.garrotor.droid.lockerroom.v2.wdt.model;

public class WDTLayer {

    private String id;
    private String layerStyle;
	private String layerName;
    private String displayName;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public String getLayerName() {
		return layerName;
	}
	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}
	public String getLayerStyle() {
		return layerStyle;
	}
	public void setLayerStyle(String layerStyle) {
		this.layerStyle = layerStyle;
	}


    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}

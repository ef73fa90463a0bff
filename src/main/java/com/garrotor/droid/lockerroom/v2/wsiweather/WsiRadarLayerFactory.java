package com.garrotor.droid.lockerroom.v2.wsiweather;

import android.content.Context;
import android.content.res.Resources;

import com.garrotor.droid.lockerroom.v2.VerveApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds the layers offered in the WSI radar and traffic settings. An app may customise them with
 * resources looked up by name: the string array "wsi_radar_layers" / "wsi_traffic_layers" lists
 * the layer names to offer, in order, its first entry being the default layer; the string
 * "wsi_layer_&lt;layer name&gt;" (lower case, non-alphanumerics as '_') gives a layer's display name.
 * Without them every available layer is offered under its own name.
 */
public class WsiRadarLayerFactory {

	private static final String RADAR_LAYERS_ARRAY = "wsi_radar_layers";
	private static final String TRAFFIC_LAYERS_ARRAY = "wsi_traffic_layers";
	private static final String DISPLAY_NAME_PREFIX = "wsi_layer_";

	public static WsiRadarLayer create(String name, boolean traffic) {
		Context context = VerveApplication.getInstance();
		String key = DISPLAY_NAME_PREFIX + name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "_");
		int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());
		return new WsiRadarLayer(name, resId != 0 ? context.getString(resId) : name);
	}

	public static WsiRadarLayer getCustomSelectedLayer(boolean traffic) {
		String[] customLayers = getCustomLayerNames(traffic);
		return customLayers != null && customLayers.length > 0 ? create(customLayers[0], traffic) : null;
	}

	public static boolean isLayerAvailable(String name, String[] availableLayers) {
		if (availableLayers != null) {
			for (String layer : availableLayers) {
				if (layer.equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	public static List<WsiRadarLayer> getCustomList(String[] availableLayers, boolean traffic) {
		List<WsiRadarLayer> layers = new ArrayList<WsiRadarLayer>();
		if (availableLayers == null) {
			return layers;
		}
		String[] customLayers = getCustomLayerNames(traffic);
		String[] names = customLayers != null ? customLayers : availableLayers;
		for (String name : names) {
			if (isLayerAvailable(name, availableLayers)) {
				layers.add(create(name, traffic));
			}
		}
		return layers;
	}

	private static String[] getCustomLayerNames(boolean traffic) {
		Context context = VerveApplication.getInstance();
		Resources resources = context.getResources();
		int resId = resources.getIdentifier(traffic ? TRAFFIC_LAYERS_ARRAY : RADAR_LAYERS_ARRAY, "array", context.getPackageName());
		return resId != 0 ? resources.getStringArray(resId) : null;
	}
}

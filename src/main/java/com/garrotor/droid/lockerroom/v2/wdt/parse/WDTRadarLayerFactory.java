/*
 * Builds the list of radar map layers from a property list in the app's assets. It opens the
 * asset, parses it with PListParser, and reads id, layerName and layerStyle from each dict in the
 * "products" array. The display name comes from a string resource named by the layer id, and falls
 * back to the id itself.
 */
package com.garrotor.droid.lockerroom.v2.wdt.parse;

import android.content.Context;
import android.content.res.Resources;

import com.garrotor.droid.lockerroom.v2.wdt.model.WDTLayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class WDTRadarLayerFactory
{
    private static final String MAP_OVERLAYS_PATH = "plist/WDTMapOverlays.plist";
    private static final String PRODUCTS_KEY = "products";
    private static final String ID_KEY = "id";
    private static final String LAYER_NAME_KEY = "layerName";
    private static final String LAYER_STYLE_KEY = "layerStyle";
    private static final String STRING_TYPE = "string";
    
    /**
     * Returns null after printing the stack trace when the asset can't be opened.
     */
    private static InputStream openOverlaysStream(Context c)
    {
        InputStream is = null;
        
        try 
        {
           is = c.getAssets().open(MAP_OVERLAYS_PATH);
        }  
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        
        return is;
    }
    
    public static ArrayList<WDTLayer> parseLayers(Context context)
    {
        InputStream is = openOverlaysStream(context);
        
        PListParser plparse = new PListParser(is);
        
        ArrayList<WDTLayer> layers = new ArrayList<WDTLayer>();
        
        // The size is read again on every pass; a missing "products" array gives -1, which yields
        // an empty list.
        for (int i = 0; i < plparse.getArraySize(PRODUCTS_KEY); i += 1)
        {            
            WDTLayer layer = new WDTLayer();
            
            layer.setId(plparse.getArrayString(PRODUCTS_KEY, i, ID_KEY));
            layer.setLayerName(plparse.getArrayString(PRODUCTS_KEY, i, LAYER_NAME_KEY));
            layer.setLayerStyle(plparse.getArrayString(PRODUCTS_KEY, i, LAYER_STYLE_KEY));
            
            try
            {
                // getIdentifier returns 0 when no string resource has that name, and getString(0)
                // then throws NotFoundException, which the catch below handles by showing the raw
                // id.
                int stringID = context.getResources().getIdentifier(layer.getId(), STRING_TYPE, context.getPackageName());
                
                layer.setDisplayName(context.getResources().getString(stringID));
            } catch (Resources.NotFoundException e)
            {
                layer.setDisplayName(layer.getId());
            }
            
            layers.add(layer);
        }
        
        return layers;
    }    
}

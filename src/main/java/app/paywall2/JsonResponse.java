/*
 * Base for response types that fill their fields from a JSONObject.
 */
package app.paywall2;

import org.json.JSONObject;

public abstract class JsonResponse
{
    public abstract void parse(JSONObject object);
}

/*
 * Fills a user profile from the JSON object the authenticate endpoint returns and exposes it
 * through getters. Each key is read in its own try block. A missing or mistyped key therefore
 * leaves that field at its default (null, 0 or an empty list) while the other keys still parse.
 * hasUserId is what callers test to tell a login that produced an id from an error reply carrying
 * a message.
 */
package app.paywall.request;

import app.paywall2.JsonResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends JsonResponse
{
    private String userId;
    private String screenName;
    private String avatarUrl;
    private String thumbnailUrl;
    private String message;
    private String status;
    private int code;
    /**
     * parse only appends to this list, so parsing twice into one instance repeats entries.
     */
    private ArrayList<String> services = new ArrayList<String>();

    @Override
    public void parse(JSONObject object)
    {
        try
        {
            userId = object.getString("id");
        }
        catch (JSONException e)
        {
        }

        try
        {
            screenName = object.getString("screen_name");
        }
        catch (JSONException e)
        {
        }

        try
        {
            avatarUrl = object.getString("avatar_url");
        }
        catch (JSONException e)
        {
        }

        try
        {
            thumbnailUrl = object.getString("avatar_url");
        }
        catch (JSONException e)
        {
        }

        try
        {
            message = object.getString("message");
        }
        catch (JSONException e)
        {
        }

        try
        {
            status = object.getString("status");
        }
        catch (JSONException e)
        {
        }

        try
        {
            // getInt also converts a numeric string such as "7"; any other value leaves code at 0.
            code = object.getInt("code");
        }
        catch (JSONException e)
        {
        }

        try
        {
            JSONArray servicesArray = object.getJSONArray("services");

            for (int i = 0; i < servicesArray.length(); i++)
            {
                // A failure at one index stops the loop but keeps the earlier entries, e.g.
                // failing at index 2 leaves entries 0 and 1.
                services.add(servicesArray.getString(i));
            }
        }
        catch (JSONException e)
        {
        }
    }

    /**
     * PaywallPresenter uses this to decide between checking authorization and showing the reply's
     * message.
     */
    public boolean hasUserId()
    {
        return userId != null;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getScreenName()
    {
        return screenName;
    }

    public String getAvatarUrl()
    {
        return avatarUrl;
    }

    public String getThumbnailUrl()
    {
        return thumbnailUrl;
    }

    public String getMessage()
    {
        return message;
    }

    public ArrayList<String> getServices()
    {
        return services;
    }

    public String getStatus()
    {
        return status;
    }

    public int getCode()
    {
        return code;
    }
}

/*
 * Carries only whether the authorization check granted access; the constructor sets the flag, and
 * parse ignores the JSON.
 */
package app.paywall.response;

import app.paywall2.JsonResponse;

import org.json.JSONObject;

public class AuthResponse extends JsonResponse
{
    private boolean authorized;

    public AuthResponse(boolean authorized)
    {
        this.authorized = authorized;
    }

    public boolean isAuthorized()
    {
        return authorized;
    }

    @Override
    public void parse(JSONObject object)
    {

    }
}

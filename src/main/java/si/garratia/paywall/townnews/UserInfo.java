/*
 * Holds the user record parsed from the authenticate reply. LoginRequest fills username from the
 * screenname key and screenName from screen_name; TownNewsClient reduces the record to one display
 * string.
 */
package si.garratia.paywall.townnews;

public class UserInfo extends ApiResult {

    private String id;
    private String screenName;
    private String username;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }
}

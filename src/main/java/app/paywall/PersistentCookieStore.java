/*
 * Keeps cookies in memory as lists per URI and mirrors them in private shared preferences, where
 * each URI string maps to a set of cookie strings. The constructor rebuilds the map from those
 * sets, and add, remove and removeAll update both copies, so cookies outlive the process. get,
 * getCookies and getURIs read only the in-memory map.
 */
package app.paywall;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrotor.droid.lockerroom.common.Logger;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersistentCookieStore implements CookieStore {

  private final SharedPreferences prefs;

  // the backing store.
  private Map<URI, List<HttpCookie>> cookies;

  public PersistentCookieStore(Context context) {
    cookies = new HashMap<URI, List<HttpCookie>>();
    prefs = context.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE);
    // Each preference value is treated as a string set, the form add writes.
    Map<String, HashSet<String>> entries = (Map<String, HashSet<String>>) prefs.getAll();

    for (Map.Entry<String, HashSet<String>> entry : entries.entrySet()) {

      for (String e : entry.getValue()) {

        // A key that is not a valid URI gives null here and then fails at new URI, so its cookies
        // are skipped. For two stored strings under one URI, the first creates the list and the
        // second is appended to it.
        if (!cookies.containsKey(toUri(entry.getKey()))) {
          List<HttpCookie> httpCookies = new ArrayList<HttpCookie>();
          httpCookies.addAll(HttpCookie.parse(e));
          try {
            cookies.put(new URI(entry.getKey()), httpCookies);
          } catch (URISyntaxException ex) {
            ex.printStackTrace();
          }
        } else {
          List<HttpCookie> httpCookies = cookies.get(toUri(entry.getKey()));
          httpCookies.addAll(HttpCookie.parse(e));
          try {
            cookies.put(new URI(entry.getKey()), httpCookies);
          } catch (URISyntaxException ex) {
            ex.printStackTrace();
          }
        }
        Logger.logDebug(entry.getKey() + ": " + e);
      }
    }
  }

  @Override
  public void add(URI uri, HttpCookie cookie) {
    Logger.logDebug("Adding: " + cookie.toString());

    List<HttpCookie> resultList = cookies.get(uri);
    if (resultList == null) {
      resultList = new ArrayList<HttpCookie>();

      cookies.put(uri, resultList);
    }

    resultList.add(cookie);
    SharedPreferences.Editor e = prefs.edit();
    // The set from getStringSet is copied before editing because Android forbids changing the
    // returned instance. Storing by string merges equal cookies, while the in-memory list may hold
    // duplicates.
    HashSet<String> set = new HashSet<String>(prefs.getStringSet(uri.toString(), new HashSet<String>()));
    set.add(cookie.toString());
    e.putStringSet(uri.toString(), set).apply();
  }

  private static URI toUri(String s) {
    try {
      return new URI(s);
    } catch (URISyntaxException ex) {
      return null;
    }
  }

  @Override
  public List<HttpCookie> get(URI uri) {
    // An unknown URI gets an empty list that is kept, so it then shows up in getURIs. The live
    // list is returned, so caller changes reach memory but not preferences.
    if (cookies.get(uri) == null) {
      cookies.put(uri, new ArrayList<HttpCookie>());
    }
    return cookies.get(uri);
  }

  @Override
  public List<HttpCookie> getCookies() {
    Collection<List<HttpCookie>> values = cookies.values();
    List<HttpCookie> result = new ArrayList<HttpCookie>();
    for (List<HttpCookie> list : values) {
      result.addAll(list);
    }
    return result;
  }

  @Override
  public List<URI> getURIs() {
    Set<java.net.URI> u = cookies.keySet();
    return new ArrayList<URI>(u);
  }

  @Override
  public boolean remove(URI uri, HttpCookie cookie) {
    List<HttpCookie> list = cookies.get(uri);

    if (list == null) {
      return false;
    } else {
      HashSet<String> stored = new HashSet<String>(prefs.getStringSet(uri.toString(), new HashSet<String>()));
      stored.remove(cookie.toString());
      prefs.edit().putStringSet(uri.toString(), stored).apply();
      // Preferences are rewritten even when the cookie is not in the list.
      return list.remove(cookie);
    }
  }

  @Override
  public boolean removeAll() {
    cookies.clear();
    prefs.edit().clear().apply();
    return true;
  }
}

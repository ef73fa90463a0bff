package si.garratia.inuit.android.ui.webvideo;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A collection of utilities for HTML5 video and WebView usage.
 */
public class WebVideoUtils {

    /**
     * Removes the inline HTML5 video audio focus listeners of a context.
     */
    public static void enableInlineVideo(Context context) {
        removeListenersOf(context, "android.webkit.HTML5VideoInline");
    }

    /**
     * Removes the fullscreen HTML5 video audio focus listeners of a context.
     */
    public static void enableFullscreenVideo(Context context) {
        removeListenersOf(context, "android.webkit.HTML5VideoFullScreen");
    }

    /**
     * Removes the audio focus listeners of the given class from the
     * {@link AudioManager} of a context, while all other audio focus
     * listeners remain intact.
     *
     * @param context the context whose audio service is cleaned
     * @param className class name of the listeners to remove
     */
    public static void removeListenersOf(Context context, String className) {

        // Any reflection failure, such as a missing field or wrong type, is swallowed. The call is
        // then a no-op where the hidden map does not exist.
        try {

            // removes a listener from the AUDIO system service of the context
            Field field = AudioManager.class.getDeclaredField("mAudioFocusIdListenerMap");
            field.setAccessible(true);

            // The map belongs to this context's AudioManager. Callers pass each context whose
            // manager may hold such listeners.
            AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            @SuppressWarnings("unchecked")
            HashMap<String, Object> keyValueMap = (HashMap<String, Object>) field.get(audiomanager);

            if (keyValueMap != null) {

                // Removal goes through the iterator, because removing from the map inside the loop
                // would throw ConcurrentModificationException.
                Iterator<Map.Entry<String, Object>> entries = keyValueMap.entrySet().iterator();

                while (entries.hasNext()) {

                    Map.Entry<String, Object> entry = entries.next();
                    Object value = entry.getValue();
                    // Matches the exact runtime class name, so subclasses and null values stay in
                    // the map.
                    if (value != null && value.getClass().getName().equals(className)) {
                        entries.remove();
                    }
                }
            }
        }
        catch(Exception ex) {
            // ignored: the hidden field is not available
        }
    }

    /**
     * Replaces the listener info of a particular {@link View} instance with
     * an empty one, dropping all listeners registered on the view.
     *
     * @param view the view whose listeners are removed
     */
    public static void resetListenerInfo(View view) {

        // Declared outside the try so the finally block can reset accessibility even when a later
        // step throws.
        Field listenerInfo = null;
        Constructor<?> constructor = null;

        try {

            // Get the mListenerInfo Field
            listenerInfo = View.class.getDeclaredField("mListenerInfo");

            // Allow the modification of the non-public field
            listenerInfo.setAccessible(true);

            // Access the inner class constructor
            Class<?> clazz = Class.forName("android.view.View$ListenerInfo");
            // Needs a no-argument constructor. The new instance replaces the view's whole listener
            // holder at once.
            constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);

            // Check if we have received the class
            if (clazz != null) {

                // Empty out the listeners (nullify)
                Object newListenerInfo = constructor.newInstance();

                // Insert the new mListenerInfo object
                listenerInfo.set(view, newListenerInfo);
            }
        }
        catch (Exception e) {
            // ignored
        }
        finally {

            // Disallow the modification of the non-public field
            if (listenerInfo != null) {
                // Accessibility is turned off again on every path, including after a failure.
                listenerInfo.setAccessible(false);
            }

            // Disallow the access to the inner class constructor
            if (constructor != null) {
                constructor.setAccessible(false);
            }
        }
    }
}

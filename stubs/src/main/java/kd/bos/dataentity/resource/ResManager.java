// Stand-in for the host platform's API.
package kd.bos.dataentity.resource;

public class ResManager {
    /** Gives back the text itself: the stand-in has one language. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}

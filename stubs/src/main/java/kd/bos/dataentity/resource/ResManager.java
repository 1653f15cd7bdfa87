// Stand-in for the platform: resource texts; the text given in the code is the only language here.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}

// Stand-in for the accounting platform: resource texts; gives the text itself, formatted with its args when there are any.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String system, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}

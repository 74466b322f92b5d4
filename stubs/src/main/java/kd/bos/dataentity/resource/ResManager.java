// Stand-in for the host platform: resource texts; the given text is the text, filled from the arguments.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        if (description == null || args == null || args.length == 0) {
            return description;
        }
        String text = description;
        if (text.matches("(?s).*\\{\\d+}.*")) {
            text = MessageFormat.format(text.replace("'", "''"), args);
        }
        if (text.contains("%")) {
            try {
                text = String.format(text, args);
            } catch (java.util.IllegalFormatException e) {
                return text;
            }
        }
        return text;
    }
}

package aqueue.aqueue.string;

import java.util.Map;

/**
 * Fills placeholders such as %POSITION% into configured messages.
 */
public class Placeholders {

    //Replaces each %KEY% in the message with the value mapped to KEY.
    public static String replaceStrPlaceholders(String message, Map<String, String> placeholders) {
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            message = message.replace("%" + placeholder.getKey() + "%", placeholder.getValue());
        }
        return message;
    }

}

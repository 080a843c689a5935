package co.com.quasato.chatplg.data.models;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * One chat message as stored in Firebase. received is 0 in the sender's copy and 1 in the
 * receiver's; type is 1 for text, 2 for an image and 3 for a PDF, whose URL is the message. key is
 * filled from the snapshot and is not stored.
 */
@IgnoreExtraProperties
public class ChatInfo extends BasePojo {
    public int received;
    public String message;
    public int type;
    public String key;

    public ChatInfo() {
    }

    public ChatInfo(int received, String message, int type) {
        this.received = received;
        this.message = message;
        this.type = type;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("received", received);
        map.put("message", message);
        map.put("type", type);
        return map;
    }
}

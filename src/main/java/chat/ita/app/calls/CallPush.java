/*
 * Turns the string map of an FCM data message, or the same keys carried in Intent extras, into an
 * immutable ring or end record. from is the gate: null data, an empty or absent call_id, or any
 * other kind yields null. Only after that does the private constructor run, turning every other
 * absent field into an empty string and an absent name into a fixed fallback. toBundle and
 * fromBundle move a push through intents to the call screen and the decline receiver. The
 * remaining helpers derive decline eligibility, expiry, avatar initials and notification ids.
 */
package chat.ita.app.calls;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Immutable view of a call push.
 */
public final class CallPush {
    public static final String KIND_RING = "call_ring";
    public static final String KIND_END = "call_end";

    /**
     * fromBundle copies only these keys, so a field that toBundle writes but that is missing here
     * is lost on the round trip.
     */
    static final String[] KEYS = {
            "kind", "call_id", "channel_id", "caller_id", "caller_name",
            "caller_avatar", "user_id", "device_id", "decline_exp",
            "decline_sig", "reason",
    };

    public final String kind;
    public final String callId;
    public final String channelId;
    public final String callerId;
    public final String callerName;
    public final String callerAvatar;
    public final String userId;
    public final String deviceId;
    public final String declineExp;
    public final String declineSig;
    public final String reason;

    /**
     * Reached only through from, so kind and callId are non-null and no other field is ever null.
     */
    private CallPush(Map<String, String> data) {
        kind = data.get("kind");
        callId = data.get("call_id");
        channelId = orEmpty(data.get("channel_id"));
        callerId = orEmpty(data.get("caller_id"));
        String name = data.get("caller_name");
        // An absent or empty name gets the fallback, so callerInitials always has text to work on.
        callerName = name == null || name.isEmpty() ? "ITA" : name;
        callerAvatar = orEmpty(data.get("caller_avatar"));
        userId = orEmpty(data.get("user_id"));
        deviceId = orEmpty(data.get("device_id"));
        declineExp = orEmpty(data.get("decline_exp"));
        declineSig = orEmpty(data.get("decline_sig"));
        reason = orEmpty(data.get("reason"));
    }

    /** Null when the push is not a call push or lacks the ids needed to act. */
    public static CallPush from(Map<String, String> data) {
        if (data == null) return null;
        String kind = data.get("kind");
        String callId = data.get("call_id");
        // For example, {"kind":"call_ring"} with no call_id returns null before the kind is
        // checked.
        if (callId == null || callId.isEmpty()) return null;
        if (!KIND_RING.equals(kind) && !KIND_END.equals(kind)) return null;
        return new CallPush(data);
    }

    public static CallPush fromBundle(Bundle extras) {
        if (extras == null) return null;
        Map<String, String> data = new HashMap<>();
        for (String key : KEYS) {
            // Absent keys or values that are not strings come back null and are skipped, and from
            // then validates the result.
            String value = extras.getString(key);
            if (value != null) data.put(key, value);
        }
        return from(data);
    }

    public Bundle toBundle() {
        Bundle extras = new Bundle();
        extras.putString("kind", kind);
        extras.putString("call_id", callId);
        extras.putString("channel_id", channelId);
        extras.putString("caller_id", callerId);
        extras.putString("caller_name", callerName);
        extras.putString("caller_avatar", callerAvatar);
        extras.putString("user_id", userId);
        extras.putString("device_id", deviceId);
        extras.putString("decline_exp", declineExp);
        extras.putString("decline_sig", declineSig);
        extras.putString("reason", reason);
        return extras;
    }

    /** Decline can run natively only when the push carries all signed decline fields. */
    public boolean canDeclineWithoutApp() {
        // These are the five non-id fields CallDecliner sends, so this passing means its request
        // body has no empty parts.
        return !declineSig.isEmpty() && !declineExp.isEmpty() && !channelId.isEmpty()
                && !userId.isEmpty() && !deviceId.isEmpty();
    }

    public boolean isStale() {
        try {
            // declineExp is read as Unix seconds: with exp "1000" and a clock at 1001 s the push
            // is stale, while an empty or non-numeric exp never is.
            return !declineExp.isEmpty()
                    && (System.currentTimeMillis() / 1000L) > Long.parseLong(declineExp);
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /** Up to two characters derived from the display name, rendered as the avatar. */
    public String callerInitials() {
        StringBuilder initials = new StringBuilder();
        // "  ada  lovelace king" gives "AL" and "bob" gives "B", while a name of only spaces
        // splits to [""] and yields "?". Whole code points are appended, so a surrogate pair is
        // never split.
        for (String word : callerName.trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            initials.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
            if (initials.codePointCount(0, initials.length()) >= 2) break;
        }
        return initials.length() == 0 ? "?" : initials.toString();
    }

    public int notificationId() {
        return notificationId(callId);
    }

    /** Stable per call id. */
    public static int notificationId(String callId) {
        // The same callId always maps to the same id, within 65536 values above a fixed base. For
        // example, "a" hashes to 97 and gives 0x017a0061, and any two ids whose hash low 16 bits
        // match share an id.
        return 0x017a0000 + (callId.hashCode() & 0xffff);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}

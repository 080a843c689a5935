package co.com.quasato.videocallplg.util;

import android.os.Bundle;
import android.os.PersistableBundle;

/**
 * Turns push extras into the PersistableBundle that a scheduled job carries.
 */
public class BundleUtil {

    /**
     * A push carries only strings, so every value is kept as its text; null stays null.
     */
    public static PersistableBundle toPersistableBundle(Bundle bundle) {
        PersistableBundle persistable = new PersistableBundle();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            persistable.putString(key, value == null ? null : String.valueOf(value));
        }
        return persistable;
    }
}

package co.com.quasato.videocallplg.data.models.pojo;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * The specialist's public data as stored in Firebase.
 */
@IgnoreExtraProperties
public class Especialista extends BasePojo {
    public String photo;
    public String firstName;
    public String lastName;

    public Especialista() {
    }
}

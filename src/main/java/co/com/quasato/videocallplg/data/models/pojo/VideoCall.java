/*
 * Video call record read from the realtime database. It carries the session token and id, integer
 * status codes for the call and each side's network, and a creation timestamp; properties in the
 * database with no matching field are ignored when mapping.
 */
package co.com.quasato.videocallplg.data.models.pojo;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class VideoCall extends BasePojo {
    public String token;
    public String sessionId;
    public Integer status;
    /**
     * Holds a StatusCall ordinal. The presenter turns it back into the enum with
     * values()[statusCall], so 0 is Timbrando and 4 is Sin_Respuesta.
     */
    public Integer statusCall;
    public Integer networkStatusDoctor;
    public Integer networkStatusPatient;
    public Long createDate;

    /**
     * The Firebase mapper needs a no-argument constructor to build instances from snapshots.
     */
    public VideoCall(){
    }
    /**
     * Stored by ordinal, so reordering or inserting constants changes what existing integers mean.
     */
    public enum StatusCall
    {
        Timbrando,
        Contestada,
        Colgada,
        Rechazada,
        Sin_Respuesta;
    }
    public VideoCall(String token, String sessionId, Integer status, Integer statusCall, Integer networkStatusDoctor, Integer networkStatusPatient) {
        this.token = token;
        this.sessionId = sessionId;
        this.status = status;
        this.statusCall = statusCall;
        this.networkStatusDoctor = networkStatusDoctor;
        this.networkStatusPatient = networkStatusPatient;
    }
}

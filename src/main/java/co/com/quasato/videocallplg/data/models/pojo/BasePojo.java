/*
 * Base for fetched data objects; estado records whether the fetch succeeded or how it failed.
 */
package co.com.quasato.videocallplg.data.models.pojo;

public class BasePojo {
        public enum States
        {
            Succesful,
            Error,
            FirebaseProblem,
            AccesDenied
        }
        public States estado;
}

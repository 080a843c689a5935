/*
 * Shared base for data objects, carrying an outcome state field.
 */
package co.com.quasato.chatplg.data.models;

public class BasePojo{
    public enum States {Succesful,Error,FirebaseProblem,AccesDenied}
    public States estado;
}

/*
 * The two user roles, Usuario and Especialista, as enum constants.
 */
package co.com.quasato.videocallplg.util;

public enum Roles {
    Usuario,
    Especialista
}

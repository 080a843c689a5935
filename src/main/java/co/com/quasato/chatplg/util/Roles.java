package co.com.quasato.chatplg.util;

/**
 * Constant names and order matter to any code using name() or ordinal().
 */
public enum Roles {
    Usuario,
    Especialista
}

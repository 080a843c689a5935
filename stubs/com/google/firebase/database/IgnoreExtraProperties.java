// Stand-in for the Firebase Realtime Database SDK (not served here): a small working replacement.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose stored fields it lacks are ignored when a snapshot is read into it (this
 * stand-in always ignores them).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}

/*
 * Stand-in for the IM client library's message tag (the maker's library is not served): the
 * object name of a message class.
 */
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
    /**
     * Only the object name here; the library's tag also has a flag member.
     */
    String value();
}

package com.googlecode.elvora.clues;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field is processed only when the named no-argument method of its class returns true.
 * It takes precedence over the SetCond... annotations.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SetCondition
{
    String methodName();
}

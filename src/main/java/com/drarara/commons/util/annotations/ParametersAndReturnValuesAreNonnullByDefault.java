package com.drarara.commons.util.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.Nonnull;
import javax.annotation.meta.TypeQualifierDefault;

/**
 * On a class or package: its method parameters and return values are non-null unless annotated
 * otherwise (e.g. {@link javax.annotation.Nullable}).
 */
@Documented
@Nonnull
@TypeQualifierDefault({ ElementType.PARAMETER, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ParametersAndReturnValuesAreNonnullByDefault {
}

/*
 * Runtime class annotation giving the patient slot status a list plugin needs; without it,
 * HolterPlugins reports ANY.
 */
package com.prinodex.h4j.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * PatientSlotRequirement
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PatientSlotRequirement {
    PatientSlotStatus value();
}

/*
 * Stand-in for Spring XD's @ModuleOption (its module SPI is served by no registry): marks a setter
 * of a module's options class as an option, with the option's description.
 */
package org.springframework.xd.module.options.spi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ModuleOption {

    /** The option's description. */
    String value();
}

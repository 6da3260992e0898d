package com.elverel.core.spring;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.context.annotation.Primary;

/**
 * This annotation is intended for use with annotating beans whose functionality should be overridden when
 * the app configuration dictates it. The annotated bean is made primary and is only enabled when the
 * "wgserver.sitelookup" app config key is set to "external".
 */
@Retention(RetentionPolicy.RUNTIME)
@Primary
@ConditionalOnAppConfiguration(key = "wgserver.sitelookup", value = "external")
public @interface MultiInstanceOverride {
}

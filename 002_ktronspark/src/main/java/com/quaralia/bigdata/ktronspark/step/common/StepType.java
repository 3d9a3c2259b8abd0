/*
 * A runtime-visible class annotation; its value is the code StepContainer lower-cases and
 * registers the class under.
 */
package com.quaralia.bigdata.ktronspark.step.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注册业务步骤
 */
@Target(ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface StepType {
	public String value();
}

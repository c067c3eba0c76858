/*
 * The values of a class's public static getters, as "name=value" lines.
 */
package net.daum.adam.common.report.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class EnvironmentInfo {

	private EnvironmentInfo() {
	}

	/**
	 * Scans public methods, inherited ones included, and calls each static method that takes no
	 * arguments and whose name starts with get; the lines come in whatever order getMethods
	 * returns.
	 */
	static String collect(Class<?> someClass) {
		StringBuilder result = new StringBuilder();
		for (Method method : someClass.getMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == 0 && method.getName().startsWith("get")) {
				Object value;
				try {
					value = method.invoke(null);
				} catch (Exception e) {
					// invoke wraps whatever the getter throws, so the cause is the getter's own
					// exception, and that is printed as the value.
					value = e.getCause() != null ? e.getCause() : e;
				}
				result.append(method.getName()).append('=').append(value).append('\n');
			}
		}
		return result.toString();
	}
}

/*
 * A crash report's fields, in the order they were put; a value may be null.
 */
package net.daum.adam.common.report.impl;

import java.util.LinkedHashMap;

public class ReportParams extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;
}

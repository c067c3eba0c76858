/*
 * Collects this process's memory use as dumpsys prints it.
 */
package net.daum.adam.common.report.impl;

import android.os.Process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

final class DumpSysCollector {

	private DumpSysCollector() {
	}

	// what dumpsys meminfo prints for this process, or the error's text where it can't run
	static String collectMemInfo() {
		StringBuilder meminfo = new StringBuilder();
		try {
			java.lang.Process dumpsys = Runtime.getRuntime().exec(new String[] { "dumpsys", "meminfo", Integer.toString(Process.myPid()) });
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(dumpsys.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					meminfo.append(line).append('\n');
				}
			}
		} catch (IOException e) {
			return e.toString();
		}
		return meminfo.toString();
	}
}

/*
 * The names of a crash report's fields on the wire.
 */
package net.daum.adam.common.report.impl;

/**
 * ReportConfig.send uses each value as a form field name, so changing one changes what the
 * report's receiver reads.
 */
public final class ReportKeys {
	public static final String SERVICE = "service";
	public static final String MA_REPORT_LIB_VERSION = "ma_report_lib_version";
	public static final String MA_PLATFORM = "ma_platform";
	/**
	 * Holds the error's kind, such as AND_JAVA_NULL_POINTER_ACCESS or AND_JAVA_WEBVIEW_ERROR; a
	 * report built without an error has none.
	 */
	public static final String KEY = "key";
	public static final String HOST = "host";
	public static final String REFERER = "referer";
	public static final String MA_STACK_TRACE = "ma_stack_trace";
	/**
	 * A report of an OutOfMemoryError leaves this field out.
	 */
	public static final String MA_DUMPSYS_MEMINFO = "ma_dumpsys_meminfo";
	public static final String MA_DEBUG_ENABLED = "ma_debug_enabled";
	public static final String MA_PACKAGE_NAME = "ma_package_name";
	public static final String MA_APP_VERSION_NAME = "ma_app_version_name";
	public static final String MA_USER_APP_START_DATE = "ma_user_app_start_date";
	public static final String MA_PHONE_MODEL = "ma_phone_model";
	public static final String MA_BRAND = "ma_brand";
	public static final String MA_SDK_VERSION = "ma_sdk_version";
	public static final String MA_CPU_ABI = "ma_cpu_abi";
	public static final String MA_CPU_ABI2 = "ma_cpu_abi2";
	public static final String MA_DISPLAY = "ma_display";
	public static final String MA_TOTAL_MEM_SIZE = "ma_total_mem_size";
	public static final String MA_AVAILABLE_MEM_SIZE = "ma_available_mem_size";
	public static final String MA_USER_CRASH_DATE = "ma_user_crash_date";
	/**
	 * Holds the 36-character UUID that InstallationId keeps in a file, so it is the same in every
	 * report from one installation.
	 */
	public static final String MA_INSTALLATION_ID = "ma_installation_id";
	public static final String MA_DEVICE_FEATURES = "ma_device_features";
	public static final String MA_ENVIRONMENT = "ma_environment";
	public static final String ADAM_PACKAGE_NAME = "adam_package_name";
	public static final String ADAM_APP_VERSION_NAME = "adam_app_version_name";
	public static final String MA_NETWORK = "ma_network";

	private ReportKeys() {
	}
}

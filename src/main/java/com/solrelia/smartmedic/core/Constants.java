/*
 * Holds application-wide constants and mutable static settings: an app name, day and week lengths
 * in milliseconds, integer result codes, flags, license and product strings, and server URLs. The
 * three primary server URLs can be overridden through JVM system properties. The backup URLs are
 * instance fields, so they are reachable only through a Constants object.
 */
package com.solrelia.smartmedic.core;

public final class Constants {
	public static final String APP_NAME 		= "SmartMedic";
	
	/**
	 * 1000*60*60*24 = 86,400,000 ms; this is computed in int arithmetic and fits below
	 * Integer.MAX_VALUE before widening to long.
	 */
	public static final long ONE_DAY 	= 1000 * 60 * 60 * 24;
	public static final long ONE_WEEK 	= ONE_DAY * 7;
	
	public static final int EMPTY_VIRUS = 1000;
	public static final int EXIST_VIRUS_CASE1 = 1010;
	public static final int SCAN_STOP = 1230;
	public static final int RT_EXIT_APP = 1200;
	/**
	 * Same value as RT_EXIT_APP (1200). RT_YES and ROOTING_YES share 1220, and RT_YES_OR_NO and
	 * ROOTING_YES_OR_NO share 1210, so a switch can list only one name of each pair.
	 */
	public static final int ROOTING_EXIT_APP = 1200;
	public static final int RT_YES 		= 1220;
	public static final int ROOTING_YES 		= 1220;
	public static final int RT_YES_OR_NO = 1210;
	public static final int ROOTING_YES_OR_NO = 1210;
	public static final int EXIST_VIRUS_CASE2 = 1100;
	public static final int V_DB_FAIL 	=1240;
	public static boolean isPremium;
	public static final int CK_REMOTE = 1250;
	public static boolean isUpdateEnabled;
	public static boolean isScanEnabled;
	public static boolean isNetworkEnabled;
    public static boolean IS_PRELOAD=false;
    public static boolean isAutoUpdate= false;
    public static int testDNS_join_time=15000;
    public static boolean DUALdebug=false;
    public static String productKey ="";
    public static String license_key ="";
    public static String dual_license ="";
    public static String product_version ="";
    public static String UPDATE_SERVER="tag";
    public static String UPDATE_PATH="tag";
    public static String site_id="";
    public static boolean enableRootCheck;
    static String licenseMode ="";
    /**
     * System.getProperty returns the second argument when the property is unset, so the built-in
     * address is only the default.
     */
    static String comServerUrl = System.getProperty("smartmedic.comServerUrl", "https://download.vendor.example/VACCINE/COM/");
	static String patchServerUrl = System.getProperty("smartmedic.patchServerUrl", "https://download.vendor.example/VACCINE/PAT/");
	static String engineServerUrl = System.getProperty("smartmedic.engineServerUrl", "https://download.vendor.example/VACCINE/ENG/");
	public static boolean enableDebugLog;
    public static boolean debug;
    
    public String comBackupUrl ="http://dn.mirror.example/VACCINE/COM/";
	public String patBackupUrl ="http://dn.mirror.example/VACCINE/PAT/";
	public String engBackupUrl ="http://dn.mirror.example/VACCINE/ENG/";
}

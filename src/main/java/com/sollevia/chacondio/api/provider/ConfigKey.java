package com.sollevia.chacondio.api.provider;

/**
 * Config entries by wire name. Keys built with true need ADMIN to read, the rest USER. LANG and
 * APPVER belong to no ConfigGroup.
 */
public enum ConfigKey {
	IRMODE1("irmode1"),
	IRMODE2("irmode2"),
	IRMODE3("irmode3"),
	IRMODE4("irmode4"),
	WGSERVER("wgserver"),
	WGAPIKEY("wgapikey"),
	WGAUTOIP("wgautoip"),
	WGCTRY("wgctry"),
	WGCITY("wgcity"),
	VSERVER("vserver"),
	VPORT("vport"),
	HEATING_ECO("h_eco"),
	HEATING_CONFORT("h_confort"),
	HEATING_HOLIDAY("h_holiday"),
	COOLING_ECO("c_eco"),
	COOLING_CONFORT("c_confort"),
	COOLING_HOLIDAY("c_holiday"),
	MAC("mac"),
	IPDHCP("ipdhcp"),
	IPMYADDR("ipmyaddr"),
	IPMASK("ipmask"),
	IPGATEWAY("ipgatewy"),
	IPDNS1("ipdns1"),
	IPDNS2("ipdns2"),
	HOSTNAME("hostname"),
	HTTPPORT("httpport"),
	HOMENAME("homename"),
	AUTOREFRESH("autorefresh"),
	BEEPLOWBAT("beeplowbat"),
	ENABLEBEEP("enablebeep"),
	ENABLEENOCEAN("enableenocean"),
	THERMAL_MODE("thermal_mode"),
	// treated in auth group as admin (not sure if stronger auth required when reading?)
	FRAUTH("frauth", true),
	USRPASS("usrpass", true),
	SETPASS("setpass", true),
	// treated in time group as admin (not sure if stronger auth required when reading?)
	TIMEZONE("timezone"),
	AUTO_UPDATE_TIME("auitime", true),
	LANG("lang"),
	APPVER("appver", true);

	private final String mValue;
	/**
	 * Set only in the constructor, so it is fixed per constant.
	 */
	private boolean mAuthTypeAdmin;

	ConfigKey(String value) {
		this(value, false);
	}
	ConfigKey(String value, boolean admin) {
		mValue = value;
		mAuthTypeAdmin = admin;
	}

	String getValue() {
		return mValue;
	}

	AuthType getReadAuthType() {
		return mAuthTypeAdmin ? AuthType.ADMIN : AuthType.USER;
	}
}

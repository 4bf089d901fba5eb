/*
 * Names sets of config keys that are read together, each with a wire value and the AuthType needed
 * to read the set. The varargs keys are stored as given, and getKeys returns that same array, so a
 * caller that writes into it changes the group for every user.
 */
package com.sollevia.chacondio.api.provider;

public enum ConfigGroup {
	IRMODE("irmode", AuthType.USER,
			ConfigKey.IRMODE1, ConfigKey.IRMODE2,
			ConfigKey.IRMODE3, ConfigKey.IRMODE4),
	WGCONFIG("wgconfig", AuthType.USER,
			ConfigKey.WGSERVER, ConfigKey.WGAPIKEY,
			ConfigKey.WGAUTOIP, ConfigKey.WGCTRY,
			ConfigKey.WGCITY),
	EASYIP("easyip", AuthType.USER,
			ConfigKey.VSERVER, ConfigKey.VPORT),
	HEATING("heating", AuthType.USER,
			ConfigKey.HEATING_ECO, ConfigKey.HEATING_CONFORT, ConfigKey.HEATING_HOLIDAY,
			ConfigKey.COOLING_ECO, ConfigKey.COOLING_CONFORT, ConfigKey.COOLING_HOLIDAY),
	NETWORK("network", AuthType.USER,
			ConfigKey.MAC, ConfigKey.IPDHCP, ConfigKey.IPMYADDR, ConfigKey.IPMASK,
			ConfigKey.IPGATEWAY, ConfigKey.IPDNS1, ConfigKey.IPDNS2,
			ConfigKey.HOSTNAME, ConfigKey.HTTPPORT, ConfigKey.HOMENAME),
	OPTIONS("options", AuthType.USER,
			ConfigKey.AUTOREFRESH, ConfigKey.BEEPLOWBAT,
			ConfigKey.ENABLEBEEP,
			ConfigKey.ENABLEENOCEAN,
			ConfigKey.THERMAL_MODE
	),
	AUTH("auth", AuthType.ADMIN,
			ConfigKey.FRAUTH, ConfigKey.USRPASS, ConfigKey.SETPASS),
	/**
	 * A group's level is set apart from its keys' own levels: TIMEZONE reads as USER on its own,
	 * yet the TIME group needs ADMIN.
	 */
	TIME("time", AuthType.ADMIN,
			ConfigKey.TIMEZONE, ConfigKey.AUTO_UPDATE_TIME);

	private final String mValue;
	private final AuthType mReadAuthType;

	private final ConfigKey[] mKeys;

	ConfigGroup(String value, AuthType readAuthType, ConfigKey ... keys) {
		mValue = value;
		mReadAuthType = readAuthType;
		mKeys = keys;
	}

	String getValue() {
		return mValue;
	}

	ConfigKey[] getKeys() {
		return mKeys;
	}

	AuthType getReadAuthType() {
		return mReadAuthType;
	}
}

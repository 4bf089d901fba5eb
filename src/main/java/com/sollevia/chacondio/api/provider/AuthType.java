/*
 * Defines the two access levels, user and admin, each with a wire value, a level string, the
 * config keys for its auth switch and password, and a password label resource. ADMIN has no auth
 * switch key, so getAuthConfigKey returns null for it. The constructor logs each constant's value
 * once, when the enum first loads.
 */
package com.sollevia.chacondio.api.provider;

import com.sollevia.chacondio.api.R;
import com.sollevia.common.util.DebugLog;

public enum AuthType {
	USER("user", "front", ConfigKey.FRAUTH, ConfigKey.USRPASS, R.string.auth_type_user),
	ADMIN("admin", "setup", null, ConfigKey.SETPASS, R.string.auth_type_admin);

	private final String mValue;
	private final String mLevel;
	private final ConfigKey mAuthConfigKey;  // might be null!
	private final ConfigKey mPasswordConfigKey;
	private final int mPasswordLabelResId;

	AuthType(String value, String level, ConfigKey authConfigKey, ConfigKey passwordConfigKey, int passwordResId) {
		DebugLog.d("AuthType " + value);
		this.mValue = value;
		this.mLevel = level;
		this.mAuthConfigKey = authConfigKey;
		this.mPasswordConfigKey = passwordConfigKey;
		this.mPasswordLabelResId = passwordResId;
	}

	String getValue() {
		return mValue;
	}

	String getLevel() {
		return mLevel;
	}

	ConfigKey getAuthConfigKey() {
		return mAuthConfigKey;
	}

	ConfigKey getPasswordConfigKey() {
		return mPasswordConfigKey;
	}

	public int getPasswordLabelResId() {
		return mPasswordLabelResId;
	}
}

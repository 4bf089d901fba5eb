/*
 * Specializes broadcast discovery by sending a fixed one-byte message to port 30303. It accepts
 * only replies that split into a name and a MAC address. The MAC must be upper-case,
 * dash-separated hex with one of two fixed prefixes, and every other reply is dropped.
 */
package com.sollevia.chacondio.api.provider;

import android.content.Context;

import com.sollevia.chacondio.api.model.LocalEasylink;

import java.util.regex.Pattern;

public class EasylinkDiscovery extends BroadcastDiscovery<LocalEasylink> {

	private static final int DISCOVERY_PORT = 30303;
	private static final byte[] DISCOVERY_MESSAGE = "D".getBytes();
	private static final String MAC_ADDRESS_PATTERN = "(00-04-A3|00-1E-C0)(-[A-F0-9]{2}){3}";
	
	private static final Pattern macPattern = Pattern.compile(MAC_ADDRESS_PATTERN);
	private static final Pattern splitPattern = Pattern.compile("\\s+");
	
	public EasylinkDiscovery(Context context) {
		super(context);
	}

	public EasylinkDiscovery(Context context, Listener<LocalEasylink> listener) {
		super(context, listener);
	}


	@Override
	protected int getPort() {
		return DISCOVERY_PORT;
	}

	@Override
	protected byte[] getMessage() {
		return DISCOVERY_MESSAGE;
	}

	@Override
	protected LocalEasylink processResponse(String hostAddress, int port, String response) {
		String[] info = splitPattern.split(response);
		
		// Example: "Box1 00-04-A3-12-AB-CD\n" splits into two tokens, since trailing empties are
		// dropped, and is accepted. A name with a space, or leading whitespace, yields three
		// tokens and is rejected.
		return (info.length == 2 && macPattern.matcher(info[1]).matches()) ? LocalEasylink.create(info[0], hostAddress, info[1]) : null;
	}
}

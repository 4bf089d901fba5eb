/*
 * A CookieStore that keeps cookies in an in-memory store taken from a new CookieManager and copies
 * them into SharedPreferences. Each URI string is a preference key, and its value is that URI's
 * cookie list as JSON. The constructor rebuilds the store from every entry in the preferences.
 * Reads go straight to memory, and each change rewrites the affected URI's entry or clears the
 * whole file.
 */
package com.sollevia.edisio.cloud;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

public class PersistentCookieStore implements CookieStore {

	private SharedPreferences mPrefs;
	private CookieStore mCookieStore;

	private Gson mGson = new Gson();

	public PersistentCookieStore(SharedPreferences prefs) {

		mPrefs = prefs;
		CookieManager cm = new CookieManager();
		mCookieStore = cm.getCookieStore();
		// Every key in these preferences is read as a cookie URI, so the preferences file has to
		// hold nothing but entries written by this class.
		Map<String, ?> map = prefs.getAll();
		for (String k : map.keySet()) {
			URI uri = null;
			try {
				uri = new URI(k);
			} catch (URISyntaxException e) {
				return;
			}
			// The cast expects each value to be a String; any other type throws
			// ClassCastException.
			String value = (String) map.get(k);
			List<HttpCookie> cookies = mGson.fromJson(value, new TypeToken<List<HttpCookie>>() {
			}.getType());
			for (HttpCookie cookie : cookies) {
				mCookieStore.add(uri, cookie);
			}
		}

	}

	@Override
	public void add(URI uri, HttpCookie cookie) {
		mCookieStore.add(uri, cookie);

		// Store in prefs
		mPrefs.edit().putString(uri.toString(), mGson.toJson(mCookieStore.get(uri))).apply();
	}

	@Override
	public List<HttpCookie> get(URI uri) {
		return mCookieStore.get(uri);
	}

	@Override
	public List<HttpCookie> getCookies() {
		return mCookieStore.getCookies();
	}

	@Override
	public List<URI> getURIs() {
		return mCookieStore.getURIs();
	}

	@Override
	public boolean remove(URI uri, HttpCookie cookie) {
		if (mCookieStore.remove(uri, cookie)) {

			// Store the URI's remaining cookies in prefs
			mPrefs.edit().putString(uri.toString(), mGson.toJson(mCookieStore.get(uri))).apply();
			return true;
		}
		return false;
	}

	@Override
	public boolean removeAll() {
		// Remove all from cookie store
		if (mCookieStore.removeAll()) {

			// Remove all from prefs
			mPrefs.edit().clear().apply();
			return true;
		}
		return false;
	}

}

/*
 * Stores the app's settings in the default shared preferences, each under a key read from a string
 * resource: a cloud token, a user login, an ordering of main-screen sections, and a raw string of
 * items hidden from the dashboard. Every setter commits with apply, so the in-memory value changes
 * at once and the disk write happens in the background. The token and login setters delete their
 * key on null or empty input, so their getters then return null.
 */
package com.sollevia.edisio.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.st.edisio.R;
import com.sollevia.edisio.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class PreferencesHelper {

    /**
     * True only for a non-empty stored token; an absent key reads as null and counts as no token.
     */
    public static boolean hasCloudToken(final Context context) {
        return !TextUtils.isEmpty(getCloudToken(context));
    }

    public static String getCloudToken(final Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(context.getString(R.string.pref_key_cloud_token), null);
    }

    public static void setCloudToken(final Context context, final String cloudToken) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String key = context.getString(R.string.pref_key_cloud_token);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removing rather than storing an empty string keeps the invariant that a present key
        // always holds a non-empty token.
        if(TextUtils.isEmpty(cloudToken)) {
            editor.remove(key);
        }
        else {
            editor.putString(key, cloudToken);
        }
        editor.apply();
    }

    /**
     * Returns null, not an empty list, when nothing or an empty string is stored. Each
     * comma-separated piece is a Section ordinal, so "2,0,1" yields values()[2], values()[0],
     * values()[1]. The stored order therefore depends on the enum's declaration order; reordering
     * the enum reinterprets saved preferences. A non-numeric piece throws NumberFormatException,
     * and an ordinal outside the enum throws ArrayIndexOutOfBoundsException.
     */
    public static List<MainActivity.Section> getOrderedSections(final Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String pref = sharedPreferences.getString(context.getString(R.string.pref_key_ordered_sections), null);
        List<MainActivity.Section> sections = null;
        if(!TextUtils.isEmpty(pref)) {
            final String[] ids = pref.split(",");
            sections = new ArrayList<>();
            for(final String id : ids) {
                sections.add(MainActivity.Section.values()[Integer.parseInt(id)]);
            }
        }
        return sections;
    }

    /**
     * Joins ordinals with commas and no trailing comma, e.g. sections with ordinals 2 and 0 become
     * "2,0". An empty list stores "", which getOrderedSections reads back as null.
     */
    public static void setOrderedSections(final Context context, final List<MainActivity.Section> sections) {
        final StringBuilder sectionPref = new StringBuilder();
        for(int i = 0 ; i < sections.size() ; ++i) {
            sectionPref.append(sections.get(i).ordinal());
            if(i < sections.size() - 1) {
                sectionPref.append(",");
            }
        }
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(context.getString(R.string.pref_key_ordered_sections), sectionPref.toString()).apply();
    }

    /**
     * Returned exactly as stored; this helper neither parses nor validates the string.
     */
    public static String getNotShownInDashboard(final Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(context.getString(R.string.pref_key_not_shown_in_dashboard), null);
    }

    public static void setNotShownInDashboard(final Context context, final String notShownInDashboard) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the token and login setters, an empty string is stored as is, while null passed
        // to putString removes the key.
        sharedPreferences.edit().putString(context.getString(R.string.pref_key_not_shown_in_dashboard), notShownInDashboard).apply();
    }

    public static void setLogin(final Context context, final String userLogin) {
        if(TextUtils.isEmpty(userLogin)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(context.getString(R.string.pref_key_login)).apply();
        }
        else {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.pref_key_login), userLogin).apply();
        }
    }

    public static String getLogin(final Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(context.getString(R.string.pref_key_login), null);
    }
}

/*
 * Static entry point to the cloud API. init must run first, because it sets the context and the
 * Retrofit service that every other method uses. auth stores the token in preferences, and
 * getRemoteBoxes reads it back from there. Errors come back as return values, not as exceptions.
 */
package com.sollevia.edisio.cloud;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.st.edisio.R;
import com.sollevia.edisio.cloud.model.AuthRequest;
import com.sollevia.edisio.cloud.model.AuthResponse;
import com.sollevia.edisio.cloud.model.GetDeviceResponse;
import com.sollevia.edisio.helper.PreferencesHelper;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class DataProvider {

	private static Context sApplicationContext = null;
	private static CloudService sService = null;

	public static void init(Context context, OkHttpClient client) {
		sApplicationContext = context.getApplicationContext();
		// Dates in responses are parsed with this pattern, for example a string such as 2000-01-31
		// 13:45:00.
		final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		final RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(sApplicationContext.getString(R.string.cloud_endpoit)).setClient(new OkClient(client))
		        .setConverter(new GsonConverter(gson)).build();
		sService = restAdapter.create(CloudService.class);
	}

	public static boolean hasToken() {
		return PreferencesHelper.hasCloudToken(sApplicationContext);
	}

	/**
	 * The token is written even when login fails; any exception or a reply without a token stores
	 * null. The result is true only when a token was received.
	 */
	public static boolean auth(String login, String password) {
		String token = null;
		AuthRequest request = new AuthRequest();
		request.username = login;
		request.password = password;
		try {
			AuthResponse res = sService.auth(request);
			if (res != null && res.token != null) {
				token = res.token;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		PreferencesHelper.setCloudToken(sApplicationContext, token);
		return (token != null);
	}

	public static GetDeviceResponse getRemoteBoxes() {
		GetDeviceResponse res = null;
		try {
			res = sService.getDevice(PreferencesHelper.getCloudToken(sApplicationContext));
		} catch (RetrofitError re) {
			re.printStackTrace();
			Response response = re.getResponse();
			res = new GetDeviceResponse();
			res.error = true;
			if (response != null) {
				res.code = response.getStatus();
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = new GetDeviceResponse();
			res.error = true;
		}
		return res;
	}

}

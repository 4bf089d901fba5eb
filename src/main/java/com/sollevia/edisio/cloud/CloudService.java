/*
 * Retrofit interface for the cloud: auth posts JSON credentials and returns a token, and getDevice
 * sends that token in the X-Auth-Token header to list the devices.
 */
package com.sollevia.edisio.cloud;

import com.sollevia.edisio.cloud.model.AuthRequest;
import com.sollevia.edisio.cloud.model.AuthResponse;
import com.sollevia.edisio.cloud.model.GetDeviceResponse;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;

public interface CloudService {

	@Headers("Content-Type: application/json")
	@POST("/auth")
	public AuthResponse auth(@Body AuthRequest sAuth);
	
	@GET("/api/get/device")
	@Headers("Content-Type: application/json")
	public GetDeviceResponse getDevice(@Header("X-Auth-Token") String token);

}

/*
 * Builds and sends the login request and interprets the server's replies. login gathers the
 * credentials plus device and app details into form fields, posts them to the current server, and
 * wraps the HTTP status and the parsed JSON body in a response object. translateServerErrorCode
 * maps numeric protocol error codes from the server to app error enum values. The protocol version
 * sent on login and the supported AM version ceiling are mutable static state, and their setters
 * ignore text that is not a number.
 */
package com.talvatra.einsteindesktop.comm;

import android.content.Context;
import android.os.Build;

import com.talvatra.einsteindesktop.ServerErrorsEnum;
import com.talvatra.einsteindesktop.database.DB_handler;
import com.talvatra.einsteindesktop.utils.Global;
import com.talvatra.einsteindesktop.utils.Prefs;
import com.talvatra.einsteindesktop.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ServerAPI
{
	/**
	 * Form field names for the login POST; the username and password fields are also read back
	 * from FormData by the two getters below.
	 */
	public static final String KEY_FORMDATA_PASSWORD = "password";
	private static final String KEY_LOGIN_FORMDATA_USER_NAME = "username";
	private static final String KEY_LOGIN_FORMDATA_APP_VERSION				= "app_version";
	private static final String KEY_LOGIN_FORMDATA_DEVICE_ID 				= "device_uid";
	private static final String KEY_LOGIN_FORMDATA_DEVICE_PLATFORM 			= "device_platform";
	private static final String KEY_LOGIN_FORMDATA_DEVICE_LANG 				= "device_lang";
	private static final String KEY_LOGIN_FORMDATA_DEVICE_MODEL				= "device_model";
	private static final String KEY_LOGIN_FORMDATA_DEVICE_OS_VERSION 		= "os_version";
	private static final String KEY_LOGIN_FORMDATA_PROTOCOL_VERSION 		= "protocol_version";
	
	private static final String TAG = "ServerAPI";
	/**
	 * Sent as protocol_version on every login; it is not final so that setProtocolVersion can
	 * replace it at runtime.
	 */
	private static String PROTOCOL_VERSION = "2.2";
	
	/**
	 * Server protocol error codes; 1003 and 1004 have no constant, so they fall to the default
	 * case of translateServerErrorCode.
	 */
	private static final int SERVER_ERROR_NONE						= 0;
	private static final int SERVER_ERROR_GENERIC					= 1001;
	private static final int SERVER_ERROR_AUTH_FAILED				= 1002;
	private static final int SERVER_ERROR_MALFORMED_REQ				= 1005;
	private static final int SERVER_ERROR_LOGIN_DENIED				= 1006;
	
	/**
	 * Highest AM version this client accepts, as compared by isAMVersionSupported.
	 */
	private static double SUPPORTED_AM_VERSION = 2.2;
	
	public static String getUserNameFromFormData(FormData data)
	{
		return data.get(KEY_LOGIN_FORMDATA_USER_NAME);
	}
	
	public static String getPasswordFromFormData(FormData data)
	{
		return data.get(KEY_FORMDATA_PASSWORD);
	}
	
	/**
	 * Returns a response carrying the HTTP code for any status, with JSON data set only on a 200
	 * reply, and returns null when a 200 body is not valid JSON.
	 */
	public static CodeAndDataResponse<JSONObject> login(Context appContext, String username, String password)
	{
		String url = Global.CURRENT_SERVER + "logins.json";

		Utils.Log_network_warning(appContext, "sending loggin request: url = " + url);
		
		List<NameValuePair> formData = new ArrayList<NameValuePair>();
		
		formData.add(new BasicNameValuePair(KEY_LOGIN_FORMDATA_USER_NAME, username));
		formData.add(new BasicNameValuePair(KEY_FORMDATA_PASSWORD, password));
		formData.add(new BasicNameValuePair(KEY_LOGIN_FORMDATA_APP_VERSION,	Utils.getAppVersionName(appContext)));
		
		// The device id is read from preferences, with a freshly computed device id passed as the
		// default.
		String deviceUniqueId = Prefs.getString(appContext, Prefs.KEY_DEVICE_UNIQUE_ID, Utils.getDeviceUniqueId());
		formData.add(new BasicNameValuePair(KEY_LOGIN_FORMDATA_DEVICE_ID, deviceUniqueId));
		formData.add(new BasicNameValuePair(KEY_LOGIN_FORMDATA_DEVICE_PLATFORM, "Android"));
		formData.add(new BasicNameValuePair(KEY_LOGIN_FORMDATA_DEVICE_LANG, Locale.getDefault().toString()));
		formData.add(new BasicNameValuePair(KEY_LOGIN_FORMDATA_DEVICE_MODEL, Build.MODEL));
		formData.add(new BasicNameValuePair(KEY_LOGIN_FORMDATA_DEVICE_OS_VERSION, String.valueOf(Build.VERSION.SDK_INT)));
		formData.add(new BasicNameValuePair(KEY_LOGIN_FORMDATA_PROTOCOL_VERSION, PROTOCOL_VERSION));
		
		// The last argument is the local user id that DB_handler looks up from these same
		// credentials.
		HttpCodeAndStream codeAndStream = HttpUtil.post(appContext, url, formData, DB_handler.getInstance().getUserId(username, password));

		// The response always carries the last-modified time from the HTTP result, whatever the
		// status.
		CodeAndDataResponse<JSONObject> response = new CodeAndDataResponse<JSONObject>(codeAndStream.lastModifiedTime);		
		response.code = codeAndStream.code;
		
		Utils.Log_network_warning(appContext, "server response: code = " + codeAndStream.code);
		if (codeAndStream.code == 200)
		{
			String data = Utils.streamToString(codeAndStream.inputStream);
			Utils.Log_network_warning(appContext, "server response: data = " + data);
			try
			{
				response.data = new JSONObject(data);
			}
			catch (Exception e)
			{
				// A 200 reply whose body fails to parse yields null rather than a response with a
				// code, so callers must check for null before reading the code.
				return null;
			}
		}
		return response;
	}
	
	public static ServerErrorsEnum translateServerErrorCode(int protocolErrorCode)
	{
		ServerErrorsEnum error;
		switch (protocolErrorCode)
		{
			case SERVER_ERROR_NONE:				error = ServerErrorsEnum.ERROR_OK; 						break;
			case SERVER_ERROR_GENERIC:			error = ServerErrorsEnum.GENERIC_SYSTEM; 				break;
			case SERVER_ERROR_AUTH_FAILED:		error = ServerErrorsEnum.AUTHENTICATION_FAILED; 		break;
			case SERVER_ERROR_LOGIN_DENIED:		error = ServerErrorsEnum.LOGIN_DENIED;					break;
			case SERVER_ERROR_MALFORMED_REQ:	error = ServerErrorsEnum.MALFORMED_REQUEST; 			break;
			// Any unlisted code falls here, so 1003 maps to SERVER_ERROR_NOT_HANDLED, while 1005
			// maps to MALFORMED_REQUEST.
			default:							error = ServerErrorsEnum.SERVER_ERROR_NOT_HANDLED;		break;
		}
		return error;
	}
	
	/**
	 * Get the server protocol version.
	 */
	public static String getProtocolVersion()
	{
		return PROTOCOL_VERSION;
	}
	
	public static void setProtocolVersion(String version)
	{
		try
		{
			// Parsing only checks that the text is a number, and the original string is stored
			// rather than the parsed value, so "2.20" is sent as "2.20". Non-numeric text leaves
			// the old version in place.
			Double.valueOf(version);
			PROTOCOL_VERSION = version;
		}
		catch (NumberFormatException e)
		{
			return;
		}

	}

	public static double getSupportedAmVersion() { return SUPPORTED_AM_VERSION; }

	public static void setSupportedAmVersion(String version)
	{
		try
		{
			// Unlike the protocol version, the parsed double itself is stored; non-numeric text
			// leaves the previous value.
			Double minSupported = Double.valueOf(version);
			SUPPORTED_AM_VERSION = minSupported;
		}
		catch (NumberFormatException e)
		{
			return;
		}

	}

	/**
	 * True when the given version is at or below the stored ceiling: with 2.2 stored, 2.0 and 2.2
	 * pass and 2.3 fails.
	 */
	public static boolean isAMVersionSupported(double version)
	{
		return SUPPORTED_AM_VERSION >= version;
	}
}

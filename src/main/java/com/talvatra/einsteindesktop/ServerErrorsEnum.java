package com.talvatra.einsteindesktop;

/**
 * Error codes. The comments give the HTTP status each value stands for.
 */
public enum ServerErrorsEnum {
	ERROR_OK,
	NOT_MODIFIED, //304
	BAD_REQUEST, //400
	UNAUTHORIZED, //401
	FORBIDDEN, //403
	NOT_FOUND, //404
	REQUEST_TIMEOUT, //408
	HTTP_ERROR_NOT_HANDLED, //any not specified HTTP error
	GENERIC_SYSTEM,
	AUTHENTICATION_FAILED,
	MALFORMED_REQUEST,
	LOGIN_DENIED,
	MALFORMED_RESPONSE,
	NO_DATA,
	SERVER_ERROR_NOT_HANDLED //any not specified Server error
}

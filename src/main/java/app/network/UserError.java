/*
 * Turns transport failures into one of six error classes, each mapped to a user message resource,
 * and records the HTTP status and a numeric error code along the way.
 */
package app.network;

import android.text.TextUtils;

import com.garratro.billet.commonlib.ResourceIds2;
import com.garratro.billet.commonlib.data.dto.AuditEvent;

import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public class UserError extends Exception {
	
	private enum ErrorClass {
		INVALID_PARAMETERS,
		NO_CONNECTION,
		NETWORK_TEMPORARY,
		INVALID_CREDENTIALS,
		ACCOUNT_BLOCKED,
		INVALID_RESPONSE,
	}
	
	private ErrorClass errorClass;
	private int errorCode = 0;
	private int httpStatus = 0;
	
	private UserError(Exception cause, ErrorClass errorClass) {
		// Falls back to "Transport error" when the cause has an empty message.
		super(TextUtils.isEmpty(cause.getMessage()) ? "Transport error" : cause.getMessage(), cause);
		this.errorClass = errorClass;
	}
	
	public static UserError ofInvalidParameters(Exception cause) {
		return new UserError(cause, ErrorClass.INVALID_PARAMETERS);
	}
	
	public static UserError fromTransportFailure(VolleyError cause) {
		UserError ue = new UserError(cause, null);
		final NetworkResponse rsp = cause.networkResponse;
		if (rsp != null) {
			ue.httpStatus = rsp.statusCode;
		}
		
		// The order of these checks matters: any response with code 500 or higher becomes
		// INVALID_RESPONSE before the HttpError branch, so a 503 body is never parsed.
		if (cause instanceof NoConnectionError) {
			ue.errorClass = ErrorClass.NO_CONNECTION;
		} else if (cause instanceof TimeoutError || cause instanceof NetworkError) {
			ue.errorClass = ErrorClass.NETWORK_TEMPORARY;
		} else if (cause instanceof AuthFailureError || (rsp != null && rsp.statusCode >= 500)) {
			ue.errorClass = ErrorClass.INVALID_RESPONSE;
		} else if (cause instanceof ServerError || cause instanceof ParseError) {
			try {
				JSONObject r;
				String responseBody = "";
				// An empty body leaves an empty string, which JSONObject rejects, so the catch
				// sets INVALID_RESPONSE.
				if ((rsp != null) && (rsp.data != null) && (rsp.data.length > 0)) {
					String charset = "UTF-8";
					responseBody = new String(rsp.data, charset);
				}
				r = new JSONObject(responseBody);
				String errType = r.optString("error");
				// Example: {"error":"invalid_grant","code":12} gives INVALID_CREDENTIALS with
				// errorCode 12. A missing "code" gives 0.
				if ("unauthorized".equals(errType)) {
					ue.errorClass = ErrorClass.ACCOUNT_BLOCKED;
				} else if ("invalid_grant".equals(errType)) {
					ue.errorClass = ErrorClass.INVALID_CREDENTIALS;
				} else {
					ue.errorClass = ErrorClass.INVALID_RESPONSE;
				}
				ue.errorCode = r.optInt("code");
			} catch (Exception exc) {
				ue.errorClass = ErrorClass.INVALID_RESPONSE;
				AuditEvent.logError(exc);
			}
		} else {
			ue.errorClass = ErrorClass.INVALID_RESPONSE;
		}
		return ue;
	}
	
	public static UserError fromTransportFailureWithCode(VolleyError cause, int errorCode) {
		// The given code replaces any code parsed from the response body.
		UserError ue = UserError.fromTransportFailure(cause);
		ue.errorCode = errorCode;
		return ue;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public int getMessageResId() {
		switch (errorClass) {
			case NO_CONNECTION:
				return ResourceIds2.NO_CONNECTION_MESSAGE;
			case NETWORK_TEMPORARY:
				return ResourceIds2.NETWORK_TEMPORARY_MESSAGE;
			case INVALID_PARAMETERS:
				return ResourceIds2.INVALID_PARAMETERS_MESSAGE;
			case INVALID_RESPONSE:
				return ResourceIds2.INVALID_RESPONSE_MESSAGE;
			case INVALID_CREDENTIALS:
				return ResourceIds2.INVALID_CREDENTIALS_MESSAGE;
			case ACCOUNT_BLOCKED:
				return ResourceIds2.ACCOUNT_BLOCKED_MESSAGE;
			default:
				throw new IllegalStateException("Unknown ErrorClass: " + errorClass.name());
		}
	}
	
}

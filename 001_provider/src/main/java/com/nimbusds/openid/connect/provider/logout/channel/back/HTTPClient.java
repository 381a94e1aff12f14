package com.nimbusds.openid.connect.provider.logout.channel.back;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.BackChannelLogoutRequest;
import com.nimbusds.tenants.manager.TID;

/**
 * Back-channel HTTP client.
 */
public interface HTTPClient {


	/**
	 * Callback for handling back-channel HTTP responses. Calls to the
	 * methods of this callback occur asynchronously and must not throw
	 * exceptions.
	 */
	interface Callback {


		/**
		 * Callback invoked for an HTTP 200 (success) response.
		 *
		 * @param tid The tenant ID.
		 * @param rp  The RP client ID.
		 * @param url The back-channel logout URL.
		 */
		void on200Success(TID tid, ClientID rp, String url);


		/**
		 * Callback invoked for an HTTP 501 (Not Implemented)
		 * response indicating logout failed, typically because no
		 * validated sessions.
		 *
		 * @param tid The tenant ID.
		 * @param rp  The RP client ID.
		 * @param url The back-channel logout URL.
		 */
		void on501LogoutFailed(TID tid, ClientID rp, String url);


		/**
		 * Callback invoked for an HTTP 504 (Gateway timeout)
		 * response indicating logout failed in some downstream OP
		 * with which this OP maintains a login session.
		 *
		 * @param tid The tenant ID.
		 * @param rp  The RP client ID.
		 * @param url The back-channel logout URL.
		 */
		void on504DownstreamLogoutFailed(TID tid, ClientID rp, String url);


		/**
		 * Callback invoked for an HTTP response with status code
		 * other than 200, 501 or 504.
		 *
		 * @param status The HTTP status code.
		 * @param tid    The tenant ID.
		 * @param rp     The RP client ID.
		 * @param url    The back-channel logout URL.
		 */
		void onOtherHTTPStatus(int status, TID tid, ClientID rp, String url);


		/**
		 * Callback invoked for an exception.
		 *
		 * @param exception The exception thrown.
		 * @param tid       The tenant ID.
		 * @param rp        The RP client ID.
		 * @param url       The back-channel logout URL.
		 */
		void onException(Throwable exception, TID tid, ClientID rp, String url);
	}
	
	
	/**
	 * Dispatches the specified back-channel logout request to the
	 * back-channel logout URI. The target back-channel logout URI is
	 * specified in the logout request object. Any HTTP connect and read
	 * timeouts must have been pre-configured into the back-channel HTTP
	 * client. The dispatch operation is asynchronous.
	 *
	 * @param logoutRequest The back-channel logout request. Must not be
	 *                      {@code null}.
	 * @param tid           The tenant ID.
	 * @param rp            The RP client ID.
	 * @param callback      The callback for handling successful and
	 *                      erroneous HTTP responses.
	 */
	void dispatch(BackChannelLogoutRequest logoutRequest,
		      TID tid, ClientID rp,
		      Callback callback);


	/**
	 * Shuts down the back-channel HTTP client. Does nothing by default.
	 */
	default void shutdown() {}
}

package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.openid.connect.sdk.OIDCResponseTypeValue;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Validator / adjuster for the response_type sub-parameters (response_types).
 */
@Immutable
class ResponseTypeValidator {


	/**
	 * Adjusts the user-provided response types to comply with the
	 * user-provided grant types, adding missing response types or
	 * clearing them if no grant type requires them.
	 *
	 * @param grantTypes    The grant types. Must not be {@code null}
	 *                      and must not include any unsupported
	 *                      type.
	 * @param responseTypes The response types. Must not be {@code null}
	 *                      and must not include any unsupported
	 *                      type.
	 *
	 * @return The compliant response types.
	 */
	public static Set<ResponseType> adjust(final Set<GrantType> grantTypes, final Set<ResponseType> responseTypes) {

		// Works on a copy, so the caller's set is not changed.
		Set<ResponseType> adjustedResponseTypes = new HashSet<>(responseTypes);

		// When both grants are present, each must be covered by at least one response type. Hybrid
		// types are added only when neither one was covered.
		if (grantTypes.contains(GrantType.AUTHORIZATION_CODE) && grantTypes.contains(GrantType.IMPLICIT)) {
			
			// we need at least one auth code or implicit response
			
			boolean codeSatisfied = false;
			for (ResponseType rt: adjustedResponseTypes) {
				if (rt.contains(ResponseType.Value.CODE))
					codeSatisfied = true;
			}
			
			// add code
			if (! codeSatisfied) {
				adjustedResponseTypes.add(new ResponseType(ResponseType.Value.CODE));
			}
			
			boolean implicitSatisfied = false;
			for (ResponseType rt: adjustedResponseTypes) {
				if (rt.contains(ResponseType.Value.TOKEN) || rt.contains(OIDCResponseTypeValue.ID_TOKEN))
					implicitSatisfied = true;
			}
			
			// add implicit
			if (! implicitSatisfied) {
				// The missing implicit type is covered by adding both "id_token" and "id_token
				// token".
				adjustedResponseTypes.add(new ResponseType(OIDCResponseTypeValue.ID_TOKEN));
				adjustedResponseTypes.add(new ResponseType(OIDCResponseTypeValue.ID_TOKEN, ResponseType.Value.TOKEN));
			}
			
			// add hybrid
			if (! codeSatisfied && ! implicitSatisfied) {
				// For an empty input with both grants, this gives seven types: code, the two
				// implicit types and three hybrids.
				adjustedResponseTypes.add(new ResponseType(ResponseType.Value.CODE, OIDCResponseTypeValue.ID_TOKEN));
				adjustedResponseTypes.add(new ResponseType(ResponseType.Value.CODE, ResponseType.Value.TOKEN));
				adjustedResponseTypes.add(new ResponseType(ResponseType.Value.CODE, ResponseType.Value.TOKEN, OIDCResponseTypeValue.ID_TOKEN));
			}
			
			
		} else if (grantTypes.contains(GrantType.AUTHORIZATION_CODE)) {
			
			// here we need code
			boolean codeSatisfied = false;
			for (ResponseType rt: adjustedResponseTypes) {
				if (rt.contains(ResponseType.Value.CODE))
					codeSatisfied = true;
			}
			
			// add code
			if (! codeSatisfied) {
				adjustedResponseTypes.add(new ResponseType(ResponseType.Value.CODE));
			}
			
			
		} else if (grantTypes.contains(GrantType.IMPLICIT)) {
			
			// here we need implicit
			boolean implicitSatisfied = false;
			for (ResponseType rt: adjustedResponseTypes) {
				if (rt.contains(ResponseType.Value.TOKEN) || rt.contains(OIDCResponseTypeValue.ID_TOKEN))
					implicitSatisfied = true;
			}
			
			// add implicit
			if (! implicitSatisfied) {
				adjustedResponseTypes.add(new ResponseType(OIDCResponseTypeValue.ID_TOKEN));
				adjustedResponseTypes.add(new ResponseType(OIDCResponseTypeValue.ID_TOKEN, ResponseType.Value.TOKEN));
			}
			
		} else {

			// Without code or implicit grants, no response type is valid, so the result is empty.
			adjustedResponseTypes.clear();
		}

		return adjustedResponseTypes;
	}


	/**
	 * Prevents public instantiation.
	 */
	private ResponseTypeValidator() { }
}

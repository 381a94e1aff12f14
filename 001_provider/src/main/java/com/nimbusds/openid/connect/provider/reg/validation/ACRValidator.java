package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.openid.connect.sdk.claims.ACR;

import java.util.LinkedList;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Authentication Context Class Reference (ACR) validator.
 */
@ThreadSafe
class ACRValidator {
	
	
	/**
	 * The supported ACRs by the OpenID provider.
	 */
	private final List<ACR> supportedACRs;
	
	
	/**
	 * Creates a new Authentication Context Class Reference (ACR)
	 * validator.
	 *
	 * @param supportedACRs The supported ACRs by the OpenID provider.
	 *                      If {@code null} or empty no ACRs will be
	 *                      allowed.
	 */
	public ACRValidator(final List<ACR> supportedACRs) {
		
		this.supportedACRs = supportedACRs;
	}
	

	/**
	 * Adjusts the specified ACR values by removing any not in the
	 * validator's list of supported ACRs. Returns {@code null} if
	 * the OpenID provider does not support any of the specified ACR
	 * values.
	 *
	 * @param acrValues The ACR values, possibly {@code null} or empty.
	 *
	 * @return The adjusted values, {@code null} if none remaining.
	 */
	public List<ACR> adjust(final List<ACR> acrValues) {
		
		// With no supported ACRs on the provider side, every requested value is discarded.
		if (CollectionUtils.isEmpty(supportedACRs)) {
			// No ACRs supported by OpenID provider
			return null;
		}
		
		if (CollectionUtils.isEmpty(acrValues)) {
			return null;
		}
		
		List<ACR> correctedACRs = new LinkedList<>();
		
		for (ACR acr: acrValues) {
			// Requested order is kept and duplicates in the input remain.
			if (supportedACRs.contains(acr)) {
				correctedACRs.add(acr);
			}
		}
		
		// Null is returned in place of an empty list, so callers treat no match the same as no
		// request.
		if (correctedACRs.isEmpty()) {
			return null;
		}
		
		return correctedACRs;
	}
}

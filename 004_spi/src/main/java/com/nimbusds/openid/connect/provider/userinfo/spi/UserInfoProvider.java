package com.nimbusds.openid.connect.provider.userinfo.spi;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;

import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Provider of user info for subjects.
 */
public interface UserInfoProvider {
	
	
	/**
	 * Initialises this user info provider.
	 *
	 * @param prop        Java properties with configuration parameters for
	 *                    the user info provider.
	 */
	public void init(final Properties prop)
		throws Exception;
	
	
	/**
	 * Gets the names of the supported claims.
	 *
	 * @return The claim names.
	 */
	public Set<String> supportedClaims();
	
	
	/**
	 * Returns the user info for the specified subject.
	 *
	 * @param authzSubject  The subject.
	 * @param claimNames    The names of the requested claims.
	 * @param claimLangTags The preferred natural language tags (RFC 5646)
	 *                      for the returned claims.
	 *
	 * @return The user info.
	 *
	 * @throws Exception If an error occurred while composing the user
	 *                   info.
	 */
	public UserInfo getUserInfo(final Subject authzSubject,
				    final Set<String> claimNames,
				    final List<LangTag> claimLangTags)
		throws Exception;
	
	
	/**
	 * Shuts down this user info provider.
	 */
	public void shutdown()
		throws Exception;
}

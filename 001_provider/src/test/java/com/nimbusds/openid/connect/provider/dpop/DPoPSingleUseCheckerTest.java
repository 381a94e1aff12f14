/*
 * Checks the Infinispan-backed single-use store for DPoP proofs. A jti is rejected on its second
 * use by the same issuer and accepted for another client's issuer. After the max age passes, it is
 * accepted again.
 */
package com.nimbusds.openid.connect.provider.dpop;


import org.infinispan.manager.DefaultCacheManager;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPIssuer;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPProofUse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.util.singleuse.AlreadyUsedException;


public class DPoPSingleUseCheckerTest {


	@Test
	public void jtiIsSingleUsePerIssuerForTheMaxAge()
		throws Exception {

		// try-with-resources stops the cache manager and its caches when the test ends.
		try (DefaultCacheManager cacheManager = new DefaultCacheManager()) {
			var checker = new InfinispanDPoPSingleUserChecker(cacheManager);
			DPoPIssuer a = DPoPUtils.createTenantAwareDPoPIssuer(new ClientID("a"), null);
			JWTID jti = new JWTID("jti-1");

			// The last argument is 1, and the test sleeps 1100 ms before reusing the jti, so the
			// entry is expected to expire after about one second.
			checker.markAsUsed(new DPoPProofUse(a, jti, 1));
			assertThrows(AlreadyUsedException.class, () -> checker.markAsUsed(new DPoPProofUse(a, jti, 1)));
			// Another client's proof with the same jti
			checker.markAsUsed(new DPoPProofUse(DPoPUtils.createTenantAwareDPoPIssuer(new ClientID("b"), null), jti, 1));

			// Sleeping just past the one-second max age lets the entry lapse, so the identical use
			// below must not throw.
			Thread.sleep(1100);
			checker.markAsUsed(new DPoPProofUse(a, jti, 1));
		}
	}
}

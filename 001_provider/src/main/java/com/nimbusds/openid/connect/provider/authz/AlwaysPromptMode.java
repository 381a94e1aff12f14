package com.nimbusds.openid.connect.provider.authz;

/**
 * Specification on how to handle always prompt subject
 * authentication (if enabled) in over-constrained cases.
 */
public enum AlwaysPromptMode {
        
        
        /**
         * Ignore and proceed to auth if missing or valid ID token hint.
         *
         * <p>Bad ID token hint not accepted.
         */
        LIMITED,


        /**
         * Immediate error. This is the default behaviour.
         */
        PROMPT_NONE,


        /**
         * Always present interaction errors:
         * {@link com.nimbusds.oauth2.sdk.OAuth2Error#LOGIN_REQUIRED},
         * {@link com.nimbusds.oauth2.sdk.OAuth2Error#CONSENT_REQUIRED},
         * {@link com.nimbusds.oauth2.sdk.OAuth2Error#ACCOUNT_SELECTION_REQUIRED}.
         */
        PROMPT_NONE_WITH_INTERACTION_ERRORS
}

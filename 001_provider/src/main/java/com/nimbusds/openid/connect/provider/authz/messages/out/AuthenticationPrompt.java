package com.nimbusds.openid.connect.provider.authz.messages.out;

import com.nimbusds.common.id.SID;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.Display;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.op.ACRRequest;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authentication prompt.
 */
@Immutable
public final class AuthenticationPrompt extends PromptMessage {


	/**
	 * Message type.
	 */
	public static final String TYPE = "auth";


	/**
	 * The OpenID Connect authentication request
	 * {@code claims".id_token.sub} member demanded subject. {@code null}
	 * if not specified.
	 */
	private final @Nullable Subject requiredSubject;


	/**
	 * The OpenID Connect authentication request {@code login_hint}
	 * parameter. {@code null} if not specified.
	 */
	private final @Nullable String loginHint;


	/**
	 * The OpenID Connect authentication request {@code acr} header claim
	 * parameter, or {@code acr_values} legacy parameter. {@code null} if
	 * not specified.
	 */
	private final @Nullable ACRRequest acrRequest;


	/**
	 * The OpenID Connect authentication request {@code prompt=select_account}
	 * parameter, {@code false} if not specified.
	 */
	private final boolean selectAccount;


	/**
	 * The OpenID Connect authentication request {@code prompt=create}
	 * parameter, {@code false} if not specified.
	 */
	private final boolean createAccount;


	/**
	 * Creates a new authentication prompt.
	 *
	 * @param sid                 The authorisation session id. Required.
	 * @param display             The OpenID Connect display to use.
	 *                            Required.
	 * @param uiLocales           The requested UI locales, {@code null}
	 *                            if not specified.
	 * @param impersonatedSubject The impersonated subject to be set in the
	 *                            token, {@code null} if not applicable /
	 *                            by default.
	 * @param subjectSessionEntry A subject session entry for a same-browser
	 *                            session of matching session ID
	 *                            ({@code sid} claim), {@code null} if not
	 *                            applicable.
	 * @param requiredSubject     The OpenID Connect demanded subject,
	 *                            {@code null} if not specified.
	 * @param loginHint           The OpenID Connect {@code login_hint}
	 *                            parameter, {@code null} if not
	 *                            specified.
	 * @param acrRequest          The OpenID Connect {@code acr_values}
	 *                            parameter, {@code null} if not
	 *                            specified.
	 * @param selectAccount       The OpenID Connect
	 *                            {@code prompt=select_account} parameter,
	 *                            {@code false} if not specified.
	 * @param createAccount       The OpenID Connect {@code prompt=create}
	 *                            parameter, {@code false} if not
	 *                            specified.
	 * @param clientInfo          The OpenID client information.
	 * @param paramSelection      The request parameter selection by the
	 *                            OP, used to hide / display certain
	 *                            parameters in templates. Required.
	 * @param data                Optional data. {@code null} if not
	 *                            specified.
	 */
	public AuthenticationPrompt(final SID sid,
				    final Display display,
				    @Nullable final List<LangTag> uiLocales,
				    @Nullable final Subject impersonatedSubject,
				    final Map.Entry<SID, SubjectSession> subjectSessionEntry,
				    @Nullable final Subject requiredSubject,
				    @Nullable final String loginHint,
				    @Nullable final ACRRequest acrRequest,
				    final boolean selectAccount,
				    final boolean createAccount,
				    @Nullable final OIDCClientInformation clientInfo,
				    final RequestParameterSelection paramSelection,
				    @Nullable final JSONObject data) {

		// The subject session entry is passed on without a null check here, unlike in the consent
		// prompt, where it is required.
		super(TYPE, sid, display, uiLocales, impersonatedSubject, subjectSessionEntry, clientInfo, paramSelection, data);
		this.requiredSubject = requiredSubject;
		this.loginHint = loginHint;
		this.acrRequest = acrRequest;
		this.selectAccount = selectAccount;
		this.createAccount = createAccount;
	}


	/**
	 * Returns the OpenID Connect authentication request
	 * {@code claims".id_token.sub} member demanded subject.
	 *
	 * @return The demanded subject, {@code null} if not specified.
	 */
	@Nullable
	public Subject getRequiredSubject() {
		return requiredSubject;
	}


	/**
	 * Returns the OpenID Connect authentication request {@code login_hint}
	 * parameter.
	 *
	 * @return The {@code login_hint}, {@code null} if not specified.
	 */
	@Nullable
	public String getLoginHint() {
		return loginHint;
	}


	/**
	 * Returns the OpenID Connect authentication request {@code acr_values}
	 * legacy parameter.
	 *
	 * @return The demanded authentication context class reference,
	 *         {@code null} if not specified.
	 */
	@Nullable
	public ACRRequest getACRRequest() {
		return acrRequest;
	}


	/**
	 * Returns the OpenID Connect authentication request
	 * {@code prompt=select_account} parameter. If {@code false} the
	 * account selection prompt must be omitted.
	 *
	 * @return {@code true} to display an account selection screen, else
	 *         {@code false}.
	 */
	public boolean selectAccount() {
		return selectAccount;
	}


	/**
	 * Extends the base prompt JSON; optional members are written only when set, while
	 * "select_account" is always present.
	 */
	@Override
	public JSONObject toJSONObject() {

		JSONObject o = super.toJSONObject();

		if (requiredSubject != null) {
			o.put("required_sub", requiredSubject.getValue());
		}
		
		if (loginHint != null) {
			o.put("login_hint", loginHint);
		}

		// An ACR request that is present but empty is left out entirely rather than written as an
		// empty object.
		if (acrRequest != null && ! acrRequest.isEmpty()) {
			// {"essential": ["foo", "bar"], "voluntary": ["baz", "qux"]}
			JSONObject acrParams = new JSONObject();
			// Each list is written only when its getter is non-null, so "acr" may hold only
			// "essential", only "voluntary", or both.
			if (acrRequest.getEssentialACRs() != null) {
				List<String> list = new ArrayList<>();
				for (ACR v : acrRequest.getEssentialACRs()) {
					list.add(v.getValue());
				}
				acrParams.put("essential", list);
			}
			if (acrRequest.getVoluntaryACRs() != null) {
				List<String> list = new ArrayList<>();
				for (ACR v : acrRequest.getVoluntaryACRs()) {
					list.add(v.getValue());
				}
				acrParams.put("voluntary", list);
			}
			o.put("acr", acrParams);
		}

		o.put("select_account", selectAccount);

		o.put("create_account", createAccount);

		return o;
	}
}

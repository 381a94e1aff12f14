package com.nimbusds.openid.connect.provider.reg.store.persistence.sql;

import com.nimbusds.infinispan.persistence.sql.transformers.SQLFieldTransformer;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.SoftwareID;
import com.nimbusds.oauth2.sdk.id.SoftwareVersion;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.rp.ApplicationType;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Record;
import org.jooq.SQLDialect;

/**
 * Provides methods to support the serialisation and deserialising of OAuth 2.0
 * and OpenID Connect SDK objects to / from SQL fields, in addition to the
 * standard data types supported by the {@link SQLFieldTransformer parent
 * SQLFieldTransformer}.
 */
@ThreadSafe
class ExtendedSQLFieldTransformer extends SQLFieldTransformer {


	/**
	 * Creates a new extended SQL field transformer.
	 *
	 * @param sqlDialect The SQL dialect.
	 */
	ExtendedSQLFieldTransformer(final SQLDialect sqlDialect) {
		super(sqlDialect);
	}


	/**
	 * Returns a string representation of the specified object.
	 *
	 * @param o The object, {@code null} returns an SQL NULL string.
	 *
	 * @return The string representation.
	 */
	static String toSQLString(final Object o) {
		return SQLFieldTransformer.toString(o);
	}


	/**
	 * Returns the SQL string of the specified OAuth 2.0 secret.
	 *
	 * @param secret A client secret, {@code null} returns an SQL NULL
	 *               string.
	 *
	 * @return The string representation.
	 */
	static String toSQLString(final Secret secret) {

		// A null secret maps to SQL NULL rather than throwing, so optional secret columns can be
		// written directly.
		if (secret == null) {
			return null;
		}

		return secret.getValue();
	}


	/**
	 * Returns the SQL timestamp extracted from the specified optional
	 * client secret expiration date.
	 *
	 * @param secret A client secret, {@code null} returns an SQL null.
	 *
	 * @return The SQL timestamp.
	 */
	static Timestamp extractExpirationTimestamp(final Secret secret) {

		if (secret == null) {
			return null;
		}

		// The expiration date may itself be null, which toTimestamp passes through as SQL NULL.
		return toTimestamp(secret.getExpirationDate());
	}


	/**
	 * Returns a SQL timestamp.
	 *
	 * @param date A date, {@code null} returns an SQL NULL.
	 *
	 * @return A SQL timestamp.
	 */
	static Timestamp toTimestamp(final Date date) {

		if (date == null) {
			return null;
		}

		// Only the millisecond epoch value is carried over, so the timestamp and the date describe
		// the same instant.
		return new Timestamp(date.getTime());
	}


	/**
	 * Returns a {@link Date} parsed from the specified SQL timestamp.
	 *
	 * @param ts An SQL timestamp, {@code null} returns {@code null}.
	 *
	 * @return A date.
	 */
	static Date parseTimestampIntoDate(final Timestamp ts) {

		if (ts == null) {
			return null;
		}

		return new Date(ts.getTime());
	}


	/**
	 * Parses a URI.
	 *
	 * @param uriString A URI string, {@code null} returns {@code null}.
	 *
	 * @return The URI or {@code null}.
	 */
	static URI parseURI(final String uriString) {

		if (uriString == null) {
			return null;
		}

		// URI.create throws an unchecked IllegalArgumentException on a malformed string, not a
		// PersistenceException.
		return URI.create(uriString);
	}


	/**
	 * Parses a bearer access token.
	 *
	 * @param tokenString The token string, {@code null} returns
	 *               {@code null}.
	 *
	 * @return The bearer access token, {@code null} if not specified.
	 */
	static BearerAccessToken parseBearerAccessToken(final String tokenString) {

		if (tokenString == null) {
			return null;
		}

		return new BearerAccessToken(tokenString);
	}


	/**
	 * Parses an expirable secret.
	 *
	 * @param secretString The string representation of the secret,
	 *                     {@code null} returns {@code null}.
	 * @param expTs        The expiration timestamp, {@code null} if
	 *                     none.
	 *
	 * @return The secret, {@code null} if not specified.
	 */
	static Secret parseSecret(final String secretString, final Timestamp expTs) {

		if (secretString == null) {
			return null;
		}

		// A null expiration timestamp yields a secret with no expiration date.
		return new Secret(secretString, parseTimestampIntoDate(expTs));
	}


	/**
	 * Returns the OAuth 2.0 grant types parsed from the specified SQL
	 * record field.
	 *
	 * @param fieldName The SQL record field name.
	 * @param sqlRecord The SQL record with the field.
	 *
	 * @return The OAuth 2.0 grant types, empty set if not specified.
	 *
	 * @throws PersistenceException On a JSON parsing or invalid grant
	 * 	                            type exception.
	 */
	Set<GrantType> parseGrantTypes(final String fieldName, final Record sqlRecord) {

		String[] params = parseSQLStringCollection(fieldName, sqlRecord);

		// A missing column yields an empty set rather than null, unlike parseURIs and parseScope.
		if (params == null) {
			return Collections.emptySet();
		}

		Set<GrantType> gts = new HashSet<>();

		for (String g: params) {
			try {
				gts.add(GrantType.parse(g));
			} catch (ParseException e) {
				// One unparseable entry fails the whole record instead of being skipped.
				throw new PersistenceException(e.getMessage(), e);
			}
		}

		return gts;
	}


	/**
	 * Returns the OAuth 2.0 response types parsed from the specified
	 * SQL record field.
	 *
	 * @param fieldName The SQL record field name.
	 * @param sqlRecord The SQL record with the field.
	 *
	 * @return The OAuth 2.0 response types, empty set if not
	 *         specified.
	 *
	 * @throws PersistenceException On a JSON parsing or invalid
	 * 	                            response type exception.
	 */
	Set<ResponseType> parseResponseTypes(final String fieldName, final Record sqlRecord) {

		String[] params = parseSQLStringCollection(fieldName, sqlRecord);

		if (params == null) {
			return Collections.emptySet();
		}

		Set<ResponseType> rts = new HashSet<>();

		for (String p: params) {
			try {
				rts.add(ResponseType.parse(p));
			} catch (ParseException e) {
				throw new PersistenceException(e.getMessage(), e);
			}
		}

		return rts;
	}


	/**
	 * Returns the URIs parsed from the specified SQL record field.
	 *
	 * @param fieldName The SQL record field name.
	 * @param sqlRecord The SQL record with the field.
	 *
	 * @return The URIs, {@code null} if not specified.
	 */
	Set<URI> parseURIs(final String fieldName, final Record sqlRecord) {

		String[] params = parseSQLStringCollection(fieldName, sqlRecord);

		// Null is returned here, not an empty set, so callers can tell an absent field from an
		// empty one.
		if (params == null) {
			return null;
		}

		Set<URI> uris = new HashSet<>();

		// Duplicate URI strings collapse into one entry because of the set.
		for (String p: params) {
			uris.add(parseURI(p));
		}

		return uris;
	}


	/**
	 * Returns the OAuth 2.0 scope parsed from the specified SQL
	 * record field.
	 *
	 * @param fieldName The SQL record field name.
	 * @param sqlRecord The SQL record with the field.
	 *
	 * @return The OAuth 2.0 scope, {@code null} if not specified.
	 */
	Scope parseScope(final String fieldName, final Record sqlRecord) {

		String[] params = parseSQLStringCollection(fieldName, sqlRecord);

		if (params == null) {
			return null;
		}

		return new Scope(params);
	}


	/**
	 * Returns the JWS algorithm parsed from the specified SQL record
	 * field.
	 *
	 * @param fieldName The SQL record field name.
	 * @param sqlRecord The SQL record with the field.
	 *
	 * @return The JWS algorithm, {@code null} if not specified.
	 */
	static JWSAlgorithm parseJWSAlg(final String fieldName, final Record sqlRecord) {

		String s  = sqlRecord.get(fieldName, String.class);

		if (s == null) {
			return null;
		}

		// Unlike the JWK set, unknown algorithm names are not rejected here; parse yields an
		// algorithm object for any name.
		return JWSAlgorithm.parse(s);
	}


	/**
	 * Returns the JWE algorithm parsed from the specified SQL record
	 * field.
	 *
	 * @param fieldName The SQL record field name.
	 * @param sqlRecord The SQL record with the field.
	 *
	 * @return The JWE algorithm, {@code null} if not specified.
	 */
	static JWEAlgorithm parseJWEAlg(final String fieldName, final Record sqlRecord) {

		String s  = sqlRecord.get(fieldName, String.class);

		if (s == null) {
			return null;
		}

		return JWEAlgorithm.parse(s);
	}


	/**
	 * Returns the JWE method parsed from the specified SQL record
	 * field.
	 *
	 * @param fieldName The SQL record field name.
	 * @param sqlRecord The SQL record with the field.
	 *
	 * @return The JWE method, {@code null} if not specified.
	 */
	static EncryptionMethod parseJWEEnc(final String fieldName, final Record sqlRecord) {

		String s  = sqlRecord.get(fieldName, String.class);

		if (s == null) {
			return null;
		}

		return EncryptionMethod.parse(s);
	}


	/**
	 * Returns the JWK set parsed from the specified SQL record field.
	 *
	 * @param fieldName The SQL record field name.
	 * @param sqlRecord The SQL record with the field.
	 *
	 * @return The JWK set, {@code null} if not specified.
	 */
	static JWKSet parseJWKSet(final String fieldName, final Record sqlRecord) {

		String s  = sqlRecord.get(fieldName, String.class);

		if (s == null) {
			return null;
		}

		// The JSON text parse exception is wrapped so stores see one PersistenceException type.
		try {
			return JWKSet.parse(s);
		} catch (java.text.ParseException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}


	/**
	 * Returns the Authentication Context Class Reference (ACR) list from
	 * the specified SQL record field.
	 *
	 * @param fieldName The SQL record field name.
	 * @param sqlRecord The SQL record with the field.
	 *
	 * @return The ACR list, {@code null} if not specified.
	 */
	List<ACR> parseACRList(final String fieldName, final Record sqlRecord) {

		String[] params = parseSQLStringCollection(fieldName, sqlRecord);

		if (params == null) {
			return null;
		}

		// A list is used so the stored order of ACR values is kept, and duplicates are kept too.
		List<ACR> acrList = new LinkedList<>();

		for (String p: params) {
			acrList.add(new ACR(p));
		}

		return acrList;
	}


	/**
	 * Returns the software ID object for the specified string.
	 *
	 * @param s The software ID string, {@code null} returns
	 *          {@code null}.
	 *
	 * @return The software ID object.
	 */
	static SoftwareID parseSoftwareID(final String s) {

		if (s == null) {
			return null;
		}

		return new SoftwareID(s);
	}


	/**
	 * Returns the software version object for the specified string.
	 *
	 * @param s The software version string, {@code null} returns
	 *          {@code null}.
	 *
	 * @return The software version object.
	 */
	static SoftwareVersion parseSoftwareVersion(final String s) {

		if (s == null) {
			return null;
		}

		return new SoftwareVersion(s);
	}


	/**
	 * Returns the application type object for the specified string.
	 *
	 * @param s The application type string, {@code null} returns the
	 *          default OIDC application type.
	 *
	 * @return The application type object.
	 */
	static ApplicationType parseApplicationType(final String s) {

		// A missing application type falls back to the default rather than null.
		if (s == null) {
			return ApplicationType.getDefault();
		}

		// The stored name is upper-cased to match the enum constant names; an unknown name throws
		// IllegalArgumentException.
		return ApplicationType.valueOf(s.toUpperCase());
	}


	/**
	 * Returns the subject type object for the specified type name.
	 *
	 * @param s The subject type, {@code null} returns {@code null}.
	 *
	 * @return The subject type object.
	 */
	static SubjectType parseSubjectType(final String s) {

		if (s == null) {
			return null;
		}

		// An unknown subject type name throws IllegalArgumentException from valueOf.
		return SubjectType.valueOf(s.toUpperCase());
	}
	
	
	/**
	 * Encodes the specified language-tagged strings to a JSON object
	 * string.
	 *
	 * @param taggedObjects The language-tag object. May be
	 *                      {@code null}.
	 *
	 * @return The JSON object string, {@code null} if no language tags
	 *         are specified.
	 */
	static String encodeLanguageTaggedObjects(final Map<LangTag, ?> taggedObjects) {

		// An empty map is stored as SQL NULL, and the parser turns NULL back into an empty map.
		if (taggedObjects == null || taggedObjects.isEmpty()) {
			return null;
		}

		JSONObject o = new JSONObject();

		taggedObjects.entrySet().forEach(entry -> {
			// A null language tag is stored under the empty-string key, which
			// parseLangTaggedStrings maps back to null.
			if (entry.getKey() == null) {
				o.put("", toString(entry.getValue()));
			} else {
				o.put(entry.getKey().toString(), toString(entry.getValue()));
			}
		});

		return o.toJSONString();
	}
	
	
	/**
	 * Decodes a JSON object string of language-tagged strings.
	 *
	 * @param json The JSON object string, {@code null} or empty
	 *             returns an empty map.
	 *
	 * @return The language-tagged strings map.
	 */
	static Map<LangTag, String> parseLangTaggedStrings(final String json) {

		// A fresh mutable map is returned even for null or empty input, never null.
		Map<LangTag, String> taggedStrings = new HashMap<>();

		if (json == null || json.isEmpty()) {
			return taggedStrings;
		}

		JSONObject jsonObject;
		try {
			jsonObject = JSONObjectUtils.parse(json);
		} catch (ParseException e) {
			throw new PersistenceException(e.getMessage(), e);
		}

		jsonObject.entrySet().forEach(entry -> {

			// The empty key is the marker for the untagged value written by
			// encodeLanguageTaggedObjects.
			if ("".equals(entry.getKey())) {
				taggedStrings.put(null, toString(entry.getValue()));
			} else {
				try {
					taggedStrings.put(LangTag.parse(entry.getKey()), toString(entry.getValue()));
				} catch (LangTagException e) {
					throw new PersistenceException(e.getMessage(), e);
				}
			}
		});

		return taggedStrings;
	}


	/**
	 * Decodes a JSON object string of language-tagged URIs.
	 *
	 * @param json The JSON object string, {@code null} or empty
	 *             returns an empty map.
	 *
	 * @return The language-tagged URIs.
	 *
	 * @throws PersistenceException On parse related errors.
	 */
	static Map<LangTag, URI> parseLangTaggedURIs(final String json) {

		// Parsing goes through the string map first, so JSON and language tag errors surface
		// before any URI check.
		Map<LangTag, String> taggedStrings = parseLangTaggedStrings(json);

		Map<LangTag, URI> taggedURIs = new HashMap<>();

		taggedStrings.entrySet().forEach(entry -> {
			try {
				// Unlike parseURI, this uses the checked URI constructor so a bad URI becomes a
				// PersistenceException.
				taggedURIs.put(entry.getKey(), new URI(entry.getValue()));
			} catch (URISyntaxException e) {
				throw new PersistenceException(e.getMessage(), e);
			}
		});


		return taggedURIs;
	}
}

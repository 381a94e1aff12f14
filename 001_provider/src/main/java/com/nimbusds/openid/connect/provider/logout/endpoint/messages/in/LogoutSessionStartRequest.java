package com.nimbusds.openid.connect.provider.logout.endpoint.messages.in;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.common.WebAPIMessage;
import com.nimbusds.openid.connect.provider.logout.endpoint.LogoutInitiator;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Logout session start request.
 */
@Immutable
public final class LogoutSessionStartRequest extends WebAPIMessage {
    
    
    /**
     * The query string (the part following the '?' and preceding the URI
     * fragment), undecoded, may be {@code null}.
     */
    private final @Nullable String queryString;
    
    
    /**
     * The subject session identifier, {@code null} if not specified.
     */
    private final @Nullable SID subjectSID;
    
    
    /**
     * The logout initiator.
     */
    private final LogoutInitiator initiator;
    
    
    /**
     * Creates a new logout session start request for the specified request
     * URI query string, subject session identifier and logout initiator.
     *
     * @param queryString The query string (the part following the '?' and
     *                    preceding the URI fragment), {@code null} if
     *                    none.
     * @param subjectSID  The subject session identifier, {@code null} if
     *                    not specified.
     * @param initiator   The logout initiator.
     */
    public LogoutSessionStartRequest(final @Nullable String queryString,
                                     final @Nullable SID subjectSID,
                                     final LogoutInitiator initiator) {
        
        this.queryString = queryString;
        this.subjectSID = subjectSID;
        this.initiator = initiator;
        
        // Fields are assigned before the check, but a throw here still means no instance escapes.
        // An OP-initiated logout has no relying-party request, so it must carry no query string.
        if (LogoutInitiator.OP.equals(initiator) && queryString != null) {
            throw new IllegalArgumentException("OpenID provider initiated logout conflicts with query string");
        }
    }
    
    
    /**
     * Returns the query string (the part following the '?' and preceding
     * the URI fragment) from the request URI.
     *
     * @return The query string, undecoded, {@code null} if not
     *         specified.
     */
    public @Nullable String getURIQueryString() {
        
        return queryString;
    }
    
    
    /**
     * Returns the subject session identifier.
     *
     * @return The subject session identifier, {@code null} if not
     *         specified.
     */
    public @Nullable SID getSubjectSID() {
        
        return subjectSID;
    }
    
    
    /**
     * Returns the logout initiator.
     *
     * @return The logout initiator.
     */
    public LogoutInitiator getInitiator() {
        
        return initiator;
    }
    
    
    @Override
    public JSONObject toJSONObject() {
        
        JSONObject o = new JSONObject();
        
        // Null members are left out, not written as JSON null. This way parse sees absent keys and
        // keeps its defaults.
        if (queryString != null)
            o.put("query", queryString);
        
        if (subjectSID != null)
            o.put("sub_sid", subjectSID.toString());
        
        // The enum name is written so that parse can read it back with getEnum on the same enum
        // class.
        o.put("initiator", initiator.name());
        
        return o;
    }
    
    
    /**
     * Parses a logout session start request from the specified JSON object.
     *
     * @param jsonObject The JSON object to parse. Must not be {@code
     *                   null}.
     *
     * @return The logout session start request.
     *
     * @throws ParseException If parsing failed.
     */
    public static LogoutSessionStartRequest parse(final JSONObject jsonObject)
            throws ParseException {
        
        String queryString = null;
        
        // A key with a JSON null value is treated like a missing key.
        if (jsonObject.get("query") != null) {
            
            queryString = JSONObjectUtils.getString(jsonObject, "query");
            
            // Only one leading '?' is removed. An input of "??a=1" becomes "?a=1".
            if (queryString.startsWith("?")) {
                // Strip a leading '?'
                queryString = queryString.substring(1);
            }
        }
        
        SID subjectSID = null;
        
        if (jsonObject.get("sub_sid") != null) {
            subjectSID = new SID(JSONObjectUtils.getString(jsonObject, "sub_sid"));
        }
        
        // A missing initiator falls back to the default, not to OP. So an absent initiator
        // alongside a query string does not trip the OP check unless the default is OP.
        LogoutInitiator initiator = LogoutInitiator.getDefault();
        
        if (jsonObject.get("initiator") != null) {
            initiator = JSONObjectUtils.getEnum(jsonObject, "initiator", LogoutInitiator.class);
        }
        
        // The constructor's IllegalArgumentException is rethrown as ParseException, so callers
        // only need to handle the declared parse failure.
        try {
            return new LogoutSessionStartRequest(
                    queryString,
                    subjectSID,
                    initiator);
            
        } catch (IllegalArgumentException e) {
            
            throw new ParseException(e.getMessage(), e);
        }
    }
    
    
    /**
     * Parses a logout session start request from the specified JSON object
     * string.
     *
     * @param jsonObjectString The JSON object string to parse. Must not be
     *                         {@code null}.
     *
     * @return The logout session start request.
     *
     * @throws ParseException If parsing failed.
     */
    public static LogoutSessionStartRequest parse(final String jsonObjectString)
            throws ParseException {
        
        return parse(JSONObjectUtils.parse(jsonObjectString));
    }
}

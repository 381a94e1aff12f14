// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.assurance.evidences.attachment;

import com.nimbusds.oauth2.sdk.ParseException;

/** Attachment type (OpenID Connect for Identity Assurance 1.0, attachments_supported). */
public enum AttachmentType {

	EMBEDDED,
	EXTERNAL;

	@Override
	public String toString() {
		return name().toLowerCase();
	}

	public static AttachmentType parse(final String s) throws ParseException {
		for (AttachmentType t: values()) {
			if (t.toString().equals(s)) {
				return t;
			}
		}
		throw new ParseException("Invalid attachment type: " + s);
	}
}

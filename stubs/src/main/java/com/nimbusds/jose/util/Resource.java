// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.util;

/** A retrieved resource: its content and content type. */
public class Resource {

	private final String content;

	private final String contentType;

	public Resource(final String content, final String contentType) {
		if (content == null) throw new IllegalArgumentException("The resource content must not be null");
		this.content = content;
		this.contentType = contentType;
	}

	public String getContent() {
		return content;
	}

	/** The content type, null if not specified. */
	public String getContentType() {
		return contentType;
	}
}

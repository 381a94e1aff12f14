package com.nimbusds.openid.connect.provider.authz.compat;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

/**
 * Captures the servlet response into a char array, in order to inspect and
 * rewrite the payload before it is released to the requesting client.
 */
public class CharResponseWrapper extends HttpServletResponseWrapper {


	/**
	 * Collects everything written downstream; nothing reaches the client until the filter writes
	 * it out.
	 */
	private final CharArrayWriter output = new CharArrayWriter();


	/**
	 * Collects the bytes written to the output stream, decoded in
	 * {@link #toString()}.
	 */
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();


	public CharResponseWrapper(final HttpServletResponse servletResponse) {

		super(servletResponse);
	}


	@Override
	public PrintWriter getWriter() {

		// Each call returns a new writer over the same buffer, so callers must flush their writer
		// for output to be captured.
		return new PrintWriter(output);
	}


	@Override
	public ServletOutputStream getOutputStream() {

		// The bytes are kept as such and decoded with the response character encoding when read.
		return new ServletOutputStream() {

			@Override
			public void write(int b) {

				bytes.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener writeListener) {
				// no op
			}
		};
	}


	@Override
	public String toString() {

		return output.toString() + bytes.toString(Charset.forName(getCharacterEncoding()));
	}
}

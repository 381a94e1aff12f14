package com.nimbusds.openid.connect.provider.authz.compat;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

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

		// Each byte is stored as one char, so multi-byte encoded output is not decoded back into
		// characters.
		return new ServletOutputStream() {

			@Override
			public void write(int b) {

				output.write(b);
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

		return output.toString();
	}
}

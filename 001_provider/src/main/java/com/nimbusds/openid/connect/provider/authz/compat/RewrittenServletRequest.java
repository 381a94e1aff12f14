/*
 * Wraps an HTTP request so downstream readers see a supplied string as the body, while other
 * request data still comes from the wrapped request.
 */
package com.nimbusds.openid.connect.provider.authz.compat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * Servlet request wrapper which replaces the request body with the
 * specified content, served as UTF-8 from the input stream and as
 * characters from the reader.
 */
public class RewrittenServletRequest extends HttpServletRequestWrapper  {

    
    private final String content;
    
    
    /**
     * The original request must be an HttpServletRequest, otherwise the cast throws
     * ClassCastException.
     */
    public RewrittenServletRequest(final ServletRequest origRequest, final String newContent) {
        super((HttpServletRequest) origRequest);
        content = newContent;
    }
    
    
    @Override
    public ServletInputStream getInputStream() {

        // Each call builds a new stream over the whole content, so callers start at the first byte
        // instead of sharing a read position.
        return new ServletInputStream() {

            final InputStream is = IOUtils.toInputStream(content, StandardCharsets. UTF_8);

            public int read ()
                throws IOException {
              return is.read();
            }  

            @Override
            public boolean isFinished() {
              try {
                // Zero bytes remaining counts as finished, and an IOException is also reported as
                // finished.
                return is.available() == 0;
              } catch (IOException e) {
                return true;
              }
            }

            @Override
            public boolean isReady() {
              return true;
            }

            @Override
            public void setReadListener(final ReadListener readListener) {
              // The content is in memory, so it can be read at once
              try {
                // Both callbacks run synchronously within this call, and an IOException from
                // either is passed to onError.
                readListener.onDataAvailable();
                readListener.onAllDataRead();
              } catch (IOException e) {
                readListener.onError(e);
              }
            }
        };
    }
    
    
    @Override
    public BufferedReader getReader() {
        // Each reader is independent and starts at the beginning of the content.
        return new BufferedReader(new StringReader(content));
    }
}

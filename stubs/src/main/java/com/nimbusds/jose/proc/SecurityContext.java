// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.proc;

/** Marker for the application context passed through JOSE / JWT processing. */
public interface SecurityContext {
}

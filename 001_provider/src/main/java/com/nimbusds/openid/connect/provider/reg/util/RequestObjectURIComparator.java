/*
 * Declares a public class that has no fields, constructors or methods of its own.
 */
package com.nimbusds.openid.connect.provider.reg.util;

public class RequestObjectURIComparator {
}

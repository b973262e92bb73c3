// Stand-in for the host platform's security API (not served by any registry).
package com.pb.spectrum.api.security;

public class ProductSecurityException extends Exception {
}

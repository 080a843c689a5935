// Stand-in for Firebase Auth (a sign-in service that can't be had here): a plain stand-in.
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;
    private final long expirationTimestamp;

    GetTokenResult(String token, long expirationTimestamp) {
        this.token = token;
        this.expirationTimestamp = expirationTimestamp;
    }

    public String getToken() {
        return token;
    }

    /** When the token stops being valid, in seconds since the epoch. */
    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }
}

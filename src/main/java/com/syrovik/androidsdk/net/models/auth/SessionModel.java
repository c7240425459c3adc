/*
 * Holds an auth token and a testing flag read from JSON, plus a local creation time. isExpired
 * compares the session's age with a fixed one-hour window, and equality covers the flag, the token
 * and the creation time together.
 */
package com.syrovik.androidsdk.net.models.auth;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

import java.util.Arrays;

public class SessionModel extends BaseApiModel {

    /**
     * 3600 × 1000 = 3,600,000 ms; isExpired reports true once a session is older than this.
     */
    public static final long EXPIRES_IN = 3600 * 1000; // 60 min.
    /**
     * Stamped when the object is built; the three-argument constructor replaces it with a creation
     * time supplied by the caller.
     */
    private long createdAtMillis = System.currentTimeMillis();
    @SerializedName("testing_application")
    private boolean testingApplication;

    @SerializedName("token")
    private String token;

    public SessionModel() {
    }

    public SessionModel(final boolean testingApplication, final String token) {
        this();
        this.testingApplication = testingApplication;
        this.token = token;
    }

    public SessionModel(final boolean testingApplication, final String token, long createdAtMillis) {
        this(testingApplication, token);
        this.createdAtMillis = createdAtMillis;
    }

    public long getCreatedAtMillis() {
        return createdAtMillis;
    }

    public boolean isTestingApplication() {
        return testingApplication;
    }

    public String getToken() {
        return token;
    }

    /**
     * The comparison is strict: a session created at 1,000 and checked at 3,601,000 has age
     * 3,600,000, which is not greater than EXPIRES_IN, so it is still valid; one millisecond later
     * it is expired.
     */
    public boolean isExpired() {
        return (System.currentTimeMillis() - createdAtMillis) > EXPIRES_IN;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SessionModel that = (SessionModel) o;

        return testingApplication == that.testingApplication && createdAtMillis == that.createdAtMillis && token.equals(that.token);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal sessions get equal hash
        // codes.
        return Arrays.hashCode(new Object[]{testingApplication, token, createdAtMillis});
    }

    @Override
    public String toString() {
        return super.toString() + "\n" +
                "testing_application:" + testingApplication + "\n" +
                "token:" + token + "\n" +
                "createdAtMillis:" + createdAtMillis;
    }

}

/*
 * Holds token data that is fixed at construction, plus a one-way validity flag and a lazily built
 * header list carrying the token.
 */
package com.briviza.services.portfolio.entitlement;

import com.briviza.services.portfolio.utils.NameValuePair;

import java.util.ArrayList;
import java.util.List;

public class EdgeAuthToken {

    public final String token;
    public final long timestamp;
    public final long duration;
    public final String scope;
    /**
     * volatile, so an invalidate on one thread is seen by isValid on others; once cleared, nothing
     * sets it back to true.
     */
    private volatile boolean _isValid = true;
    private List<NameValuePair> _headers = null;

    public EdgeAuthToken(String token, long timestamp, long duration, String scope) {
        super();
        this.token = token;
        this.timestamp = timestamp;
        this.duration = duration;
        this.scope = scope;
    }

    public boolean isValid() {
        return _isValid;
    }

    public void invalidate() {
        _isValid = false;
    }

    /**
     * Built once under the instance lock. A null token yields an empty list, and every caller
     * shares the same list object.
     */
    public synchronized List<NameValuePair> getHeaders() {
        if (_headers == null) {
            _headers = new ArrayList<NameValuePair>();
            if (token != null) {
                _headers.add(new NameValuePair("x-dps-edgeauth-token", token));
            }
        }

        return _headers;
    }
}

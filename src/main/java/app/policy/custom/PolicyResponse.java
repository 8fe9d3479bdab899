/*
 * Mutable holder for one fetched or cached custom policy. fetchFromServer fills it and cachePolicy
 * persists its body, expiry, ETag and headers. The stale flag and status code drive the refresh
 * decision in getPolicy and the change event.
 */
package app.policy.custom;

public class PolicyResponse
{
    public String body;

    public String etag;

    public String headers;

    //Status of Policy at the time of calling
    public boolean stale;

    /**
     * Absolute expiry in seconds, held as a decimal string.
     */
    public String expires;

    /**
     * Set to 304 when the cached copy was reused, which suppresses the change event in
     * cachePolicy.
     */
    public int statusCode;

    public String getHeaders() {
        return headers;
    }

    public void setStatusCode(int status)
    {
        this.statusCode = status;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public void setStale(boolean stale)
    {
        this.stale = stale;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public void setBody(String body)
    {
        this.body = body;
    }

    public String getBody()
    {
        return body;
    }

    public void setExpires(String expires)
    {
        this.expires = expires;
    }

    public String getExpires()
    {
        return expires;
    }

    public void setEtag(String etag)
    {
        this.etag = etag;
    }

    public String getEtag()
    {
        return etag;
    }

    public boolean isStale()
    {
        return stale;
    }
}

/*
 * Wraps an HTTP response and reads its entity into a string once, caching the text so later calls
 * return it without reading the stream again.
 */
package com.rallalin.meme.library4cloud.http;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class ApiResponse {
    private HttpResponse response;
    private String body;

    public ApiResponse(HttpResponse httpResponse) {
        this.response = httpResponse;
    }

    public String getBody() throws IOException {
        final HttpEntity entity = response.getEntity();
        // With no entity the method returns null before the cache is checked, and isBodyEmpty
        // counts that as empty.
        if (entity == null) {
            return null;
        }

        if (body != null) {
            return body;
        }

        body = EntityUtils.toString(entity);
        return body;
    }

    public boolean isBodyEmpty() throws IOException {
        return getBody() == null || getBody().equals("");
    }
}

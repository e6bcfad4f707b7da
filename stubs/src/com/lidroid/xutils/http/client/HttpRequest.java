// Stand-in for xUtils 2 (not served here): com.lidroid.xutils.http.client.HttpRequest (its method names).
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        GET, POST
    }
}

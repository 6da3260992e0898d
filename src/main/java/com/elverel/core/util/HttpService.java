/*
 * Sends one HTTP GET, adding the User-Agent, X-ORIGINATING-IP and X-Request-Id headers only when
 * each argument is non-null. It returns the status code and the whole body as a string in an
 * immutable HttpResponse.
 */
package com.elverel.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.springframework.stereotype.Service;

@Service
/**
 * General utility class for http get requests.
 */
public class HttpService {

  public HttpService() {
  }

  public static class HttpResponse {
    public final String m_body;
    public final int m_status;

    public HttpResponse(int status, String body) {
      m_status = status;
      m_body = body;
    }
  }

  public HttpResponse get(String url, 
                          String userAgent, 
                        String originatingIp, 
                                 String requestId,
                        int httpTimeout) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setRequestMethod("GET");

    if (userAgent != null) {
      con.setRequestProperty("User-Agent", userAgent);
    }

    if (originatingIp != null) {
      con.setRequestProperty("X-ORIGINATING-IP", originatingIp);
    }

    if (requestId != null) {
      con.setRequestProperty("X-Request-Id", requestId);
    }

    // The one timeout, in milliseconds, bounds both connecting and each read; zero means wait
    // indefinitely.
    con.setConnectTimeout(httpTimeout);
    con.setReadTimeout(httpTimeout);

    // getResponseCode sends the request, so the headers and timeouts must be set above this call.
    int responseCode = con.getResponseCode();

    // HttpURLConnection raises IOException here when the status is 400 or above, so such responses
    // reach the caller as that exception.
    InputStream in = con.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    try {
      in.transferTo(out);
    } finally {
      in.close();
    }

    // toString decodes the bytes with the platform default charset.
    return new HttpResponse(responseCode, out.toString());
  }
}

package com.elverel.core.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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
    URL obj = new URL(url);
    HttpURLConnection con = (HttpURLConnection) obj.openConnection();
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

    con.setConnectTimeout(httpTimeout);
    con.setReadTimeout(httpTimeout);

    int responseCode = con.getResponseCode();

    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    String inputLine;

    while ((inputLine = in.readLine()) != null) {
      out.write(inputLine.getBytes());
    }
    in.close();

    return new HttpResponse(responseCode, out.toString());
  }
}

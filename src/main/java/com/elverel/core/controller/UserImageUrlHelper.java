/*
 * Builds the REST path for one user image by appending the image id in decimal to a fixed API
 * base.
 */
package com.elverel.core.controller;

public class UserImageUrlHelper
{
  private static final String WEB_CLIENT_REST_API_BASE_URL = "/vizportal/api/rest/v1/";
  private static final String USER_IMAGE_URL = "%suserImages/%d";

  public static String getUserImageUrl(int userImageId)
  {
    return String.format(USER_IMAGE_URL, WEB_CLIENT_REST_API_BASE_URL, userImageId);
  }
}

/*
 * Builds REST paths for one viz snapshot's full image and its thumbnail; both use the same fixed
 * API base and differ only in the last segment.
 */
package com.elverel.core.controller;

public class VizSnapshotImageUrlHelper
{
  private static final String WEB_CLIENT_REST_API_BASE_URL = "/vizportal/api/rest/v1/";
  private static final String VIZ_SNAPSHOT_IMAGE_URL = "%svizsnapshots/%d/image";
  private static final String VIZ_SNAPSHOT_THUMBNAIL_URL = "%svizsnapshots/%d/thumbnail";

  public static String getVizSnapshotImageUrl(int vizSnapshotId)
  {
    // For id 42 the path ends in vizsnapshots/42/image, and the thumbnail method's path ends in
    // vizsnapshots/42/thumbnail.
    return String.format(VIZ_SNAPSHOT_IMAGE_URL, WEB_CLIENT_REST_API_BASE_URL, vizSnapshotId);
  }

  public static String getVizSnapshotThumbnailUrl(int vizSnapshotId)
  {
    return String.format(VIZ_SNAPSHOT_THUMBNAIL_URL, WEB_CLIENT_REST_API_BASE_URL, vizSnapshotId);
  }
}

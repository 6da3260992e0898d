/*
 * Builds an authoring path by joining the site prefix, workbook repository URL and view sheet id
 * with slashes.
 */
package com.elverel.core.controller;

public class EditViewUrlHelper
{
  private static final String EDIT_VIEW_URL_TEMPLATE = "%s/authoring/%s/%s";

  public static String getEditViewUrl(final String sitePrefix, final String workbookRepositoryUrl, final String viewSheetId)
  {
    return String.format(EDIT_VIEW_URL_TEMPLATE, sitePrefix, workbookRepositoryUrl, viewSheetId);
  }
}

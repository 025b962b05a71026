package com.google.orkut.orkroid;

import com.google.orkut.client.api.OrkutService;

/**
 * Holds the OrkutService object that wraps all Orkut information in a static
 * field shared by the whole application.
 */
public class OrkutServiceHolder {

  /**
   * Null until setService runs; the tasks in this package call it without a check, so it must be
   * set first.
   */
  private static OrkutService service = null;

  public static OrkutService getService() {
    return service;
  }

  public static void setService(OrkutService orkutService) {
    service = orkutService;
  }
}

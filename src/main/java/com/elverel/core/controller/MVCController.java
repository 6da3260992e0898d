/*
 * Base for controllers, holding a logger and the application object that Spring autowires through
 * the constructor.
 */
package com.elverel.core.controller;

import com.elverel.core.configuration.IApp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The base class for all MVC controllers.
 */
public abstract class MVCController {
  /**
   * getClass() gives the runtime subclass, so each controller logs under its own name.
   */
  protected Log m_logger = LogFactory.getLog(getClass());

  protected IApp m_app;

  @Autowired
  public MVCController(IApp app) {
    m_app = app;
  }
}

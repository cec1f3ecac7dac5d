package com.cylatra.service;

import org.jetbrains.annotations.NotNull;

/**
 * Interface that represents service locator analog.
 *
 */
public interface ServiceLocator {
  /**
   * Returns service instance corresponding
   * to interface instance
   *
   * @param serviceType token
   * @param <T>         type
   * @return returns implementation
   */
  @NotNull
  <T> T locate(Class<T> serviceType);
}

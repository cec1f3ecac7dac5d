package com.cylatra.service;

import android.content.Context;
import android.os.Handler;

import com.cylatra.auth.Encryptor;
import com.cylatra.profile.Profile;

import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;

/**
 * Interface to acquire basic environment
 * accessors for unbind components and factories.
 *
 */
public interface ComponentExecutionContext {
  /**
   * Method to obtain service executor
   *
   * @return service executor
   */
  @NotNull
  public ExecutorService getExecutor();

  /**
   * Method to obtain GUI thread handler
   *
   * @return GUI thread handler
   */
  @NotNull
  public Handler getGuiThreadHandler();

  /**
   * Method to obtain service context
   *
   * @return service context
   */
  @NotNull
  public Context getContext();

  /**
   * Method to obtain current user profile
   *
   * @return corresponding user profile
   */
  @NotNull
  public Profile getUserProfile();

  /**
   * Method that return encryptor to callee.
   *
   * @return encryption engine
   */
  @NotNull
  Encryptor getEncryptor();

  /**
   * Method to obtain service locator
   *
   * @return locator
   */
  @NotNull
  public ServiceLocator getLocator();
}

package com.cylatra.service;

import android.os.Binder;

import com.cylatra.auth.Encryptor;
import com.cylatra.service.contacts.ContactDataProvider;
import com.cylatra.service.ims.ImsDataProvider;
import com.cylatra.service.messages.MessageDataProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Binder implementation for net service
 *
 */
public class NetServiceBinder extends Binder implements ImInterface, ServiceLocator {
  /**
   * Object to return data (all necessary methods are implemented here)
   */
  private NetService wrapped;

  /**
   * Creates NetService binder to wrap
   * passed NetService.
   *
   * @param wrapped underlying service
   */
  public NetServiceBinder(NetService wrapped) {
    this.wrapped = wrapped;
  }

  /**
   * Method to retrieve contact data provider.
   *
   * @return contact data provider
   */
  @NotNull
  public ContactDataProvider getContactDataProvider() {
    return wrapped.getContactDataProvider();
  }

  /**
   * Method to retrieve IMSDataProvider.
   *
   * @return ImsDataProvider implementation
   */
  @NotNull
  public ImsDataProvider getImsDataProvider() {
    return wrapped.getImsDataProvider();
  }

  /**
   * Method to retrieve message data provider.
   *
   * @return message data provider
   */
  @NotNull
  public MessageDataProvider getMessageDataProvider() {
    return wrapped.getMessageDataProvider();
  }

  /**
   * Method to retrieve encryption engine.
   *
   * @return the current encryption engine
   */
  @Nullable
  public Encryptor getEncryptor() {
    return wrapped.getEncryptor();
  }

  /**
   * Sets id of chat selected by user.
   *
   * @param id selected chat id
   */
  public void setCurrentSelectedChatId(int id) {
    wrapped.setCurrentChatId(id);
  }

  /**
   * Returns id of chat selected by user.
   * Note, that this method would return last id set.
   *
   * @return -1 if nothing set yet
   */
  public int getCurrentSelectedChatId() {
    return wrapped.getCurrentSelectedChatId();
  }

  /**
   * Returns service instance corresponding
   * to interface instance
   *
   * @param serviceType token
   * @param <T>         type
   * @return returns implementation
   */
  @NotNull
  @Override
  public <T> T locate(Class<T> serviceType) {
    return wrapped.getLocator().locate(serviceType);
  }

}

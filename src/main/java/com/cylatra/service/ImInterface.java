package com.cylatra.service;

import com.cylatra.service.contacts.ContactDataProvider;
import com.cylatra.service.ims.ImsDataProvider;
import com.cylatra.service.messages.MessageDataProvider;

/**
 * Interface for IMs data providers
 * (message, contact and IMs).
 *
 */
public interface ImInterface {
  /**
   * Method to retrieve contact data provider.
   *
   * @return contact data provider
   */
  ContactDataProvider getContactDataProvider();

  /**
   * Method to retrieve IMSDataProvider.
   *
   * @return ImsDataProvider implementation
   */
  ImsDataProvider getImsDataProvider();

  /**
   * Method to retrieve message data provider.
   *
   * @return message data provider
   */
  MessageDataProvider getMessageDataProvider();

}

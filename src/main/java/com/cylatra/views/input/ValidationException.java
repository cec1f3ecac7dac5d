/*
 * Unchecked exception the input views throw from validate, carrying the failure message.
 */
package com.cylatra.views.input;

public class ValidationException extends RuntimeException {

  public ValidationException(String detailMessage) {
    super(detailMessage);
  }
}

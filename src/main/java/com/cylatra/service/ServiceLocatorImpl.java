package com.cylatra.service;

import java.util.Hashtable;

import org.jetbrains.annotations.NotNull;

/**
 * Structure to hold service type to
 * implementations associations
 *
 */
public class ServiceLocatorImpl implements ServiceLocator {
  /**
   * Table to contain mappings between
   * interface canonical names and
   * their registered implementations
   */
  private final Hashtable<String, Object> services = new Hashtable<String, Object>();

  /**
   * Method to register service type with it implementation
   *
   * @param type           token
   * @param implementation implementation tied to token
   */
  public void register(Class type, Object implementation) {
    // assert implementation was passed and it it implements passed interface
    if (implementation == null)
      throw new IllegalArgumentException("Null implementation");
    if (type == null)
      throw new IllegalArgumentException("Null interface");
    if (!type.isInterface())
      throw new IllegalArgumentException("Token must be an interface");
    if (!type.isInstance(implementation))
      throw new ClassCastException("Implementation must implement passed token interface");
    if (services.containsKey(type.getCanonicalName()))
      throw new IllegalArgumentException("Implementation already registered");

    // register
    synchronized (services) {
      services.put(type.getCanonicalName(), implementation);
    }
  }

  /**
   * Returns type corresponding to interface
   *
   * @param service interface from services
   * @return corresponding instance
   */
  @NotNull
  @Override
  public <T> T locate(Class<T> service) {
    // obtain service type as string identifier
    String serviceType = service.getCanonicalName();
    // now - try to get provider instance
    T result;
    synchronized (services) {
      result = (T) services.get(serviceType);
    }
    // assert no exceptions
    if (result == null)
      throw new RuntimeException("No implementation registered for " + serviceType);

    return result;
  }
}

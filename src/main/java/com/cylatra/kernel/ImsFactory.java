/*
 * Creates protocol implementations by class name through reflection and hands each new instance
 * the current proxy settings. The settings can be replaced at any time and reach only instances
 * created afterwards.
 */
package com.cylatra.kernel;

import android.os.Handler;

public class ImsFactory {
    private ProxyInformation proxyInfo;
    private ContactFactory contactFactory;
    private Handler handler;

    public ImsFactory(Handler handler, ContactFactory contactFactory, ProxyInformation proxyInfo) {
        this.handler = handler;
        this.contactFactory = contactFactory;
        this.proxyInfo = proxyInfo;
    }

    public void setProxyInfo(ProxyInformation newInfo) {
        proxyInfo = newInfo;
    }

    public ProxyInformation getProxyInfo() {
        return proxyInfo;
    }

    /**
     * The class needs an accessible no-argument constructor; a reflection failure is printed and
     * yields null. setProxyInfo is not called on the new instance while no proxy is set.
     */
    public IMS getIMS(String exactClassName) {
        IMS ims = null;

        try {
            ims = (IMS)Class.forName(exactClassName).newInstance();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (ims == null) {
            return null;
        }

        if (proxyInfo != null) {
            ims.setProxyInfo(proxyInfo);
        }

        return ims;
    }
}

/*
 * Fakes an IM service for testing: login fills the contact store with fixed character names and
 * random statuses, search answers a few canned queries after a delay, messages are reported sent
 * at once and avatars are fetched over HTTP. One loggedIn flag lets setStatus pick between login
 * and logoff, and only the login string survives save and restore, where it names the contact
 * group and forms the uid.
 */
package com.cylatra.kernel.mock;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.cylatra.kernel.IMS;
import com.cylatra.kernel.avatars.AvatarManager;
import com.cylatra.service.contacts.ContactDataProvider;
import com.cylatra.service.enums.Metainfo;
import com.cylatra.service.enums.Status;
import com.cylatra.service.messages.MessageInfo;
import com.cylatra.service.search.SearchResult;
import com.cylatra.service.search.SearchService;
import com.cylatra.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.jetbrains.annotations.Nullable;

/**
 * Mock IMS service. Used for testing purposes.
 */
public class MockIms extends IMS implements AvatarManager.Support, SearchService.Support {
  private static final int USERS_COUNT = 70;
  /**
   * Set by login() and cleared by logoff(); setStatus reads it to choose which of the two, if
   * either, to call.
   */
  private boolean loggedIn;
  /**
   * Used as the group of every mock contact, in the uid and in avatar URLs; save() and onRestore()
   * carry it.
   */
  private String login = "";

  /**
   * Eleven names; login() creates one contact per entry.
   */
  private String[] names = {
    "Prince Escalus",
    "Count Paris ",
    "Mercutio",
    "Capulet",
    "Tybalt",
    "The Nurse",
    "Montague",
    "Romeo",
    "Benvolio",
    "Abram",
    "Baltasar"
  };

  @Override
  public boolean canSearchRightNow() {
    return true;
  }

  /**
   * <ul>
   * <li>If query is "author" server returns single result </li>
   * <li>If query is "error" an error is reported </li>
   * <li>If query is a number it returns as many results as the number, at most 10 </li>
   * <li>Otherwise empty result is returned</li>
   * </ul>
   */
  @Override
  public void search(String query, SearchService.Observer observer) {
    // equalsIgnoreCase on a null query is false and Integer.parseInt(null) throws
    // NumberFormatException, so a null query ends as an empty result.
    if("author".equalsIgnoreCase(query)) {
      // Good result
      SearchResult res = observer.obtainSearchResult();
      res.putMetainfo(Metainfo.TOKEN, "William Shakespeare");
      res.putMetainfo(Metainfo.FIRST_NAME, "William");
      res.putMetainfo(Metainfo.LAST_NAME, "Shakespeare");
      res.putMetainfo(Metainfo.AGE, "448");
    } else if("error".equalsIgnoreCase(query)) {
      // Error
      Debug.info(MockIms.class, "Mock error thrown for query " + query);

      // Returns straight after reporting, so the error path neither sleeps nor calls notifyFinish.
      observer.notifyError(new RuntimeException("Mock error"));

      return;
    } else {
      try {
        // Capped at 10, and a negative number gives no results; for example "3" yields tokens
        // "Query result 0/3" to "Query result 2/3", while "25" yields ten results labelled out of
        // 10.
        final int amount = Math.min(Integer.parseInt(query), 10);
        for(int i = 0; i < amount; i++) {
          observer.obtainSearchResult().putMetainfo(Metainfo.TOKEN, "Query result " + i + "/" + amount);
        }
      } catch(NumberFormatException e) {
        // Empty result
        Debug.info(MockIms.class, "Empty result will be returned for query " + query);
      }
    }

    try {
      // Every non-error search blocks the calling thread for three seconds before notifyFinish; an
      // interrupt is only logged and the finish is still sent.
      Thread.sleep(3000);
    } catch(InterruptedException ex) {
      Debug.error(ex);
    }

    observer.notifyFinish();
  }

  @Override
  public void add(SearchResult result, @Nullable String groupName) {
    // The result's TOKEN becomes the contact key and its display name the LOGIN; the group is set
    // only when one is given, all in one committed transaction.
    String token = result.getMetainfo(Metainfo.TOKEN);
    ContactDataProvider.Transaction transaction = openTransaction();
    transaction.setMetainfo(token, Metainfo.LOGIN, result.getDisplayName());
    if(groupName != null)
      transaction.setGroup(token, groupName);
    transaction.commit();
  }

  /**
   * @see IMS#login()
   */
  @Override
  public void login() {
    // Listeners hear of the login before the contacts below are written.
    loggedIn = true;
    notifyLogin();

    // Seeded with the fixed name count, so every login hands out the same sequence of statuses.
    Random random = new Random(names.length);
    ContactDataProvider.Transaction transaction = openTransaction();
    for(int i = 0; i < names.length; i++) {
      // Tokens are the loop index followed by a fixed domain, one per name.
      IMS.Contact contact = getContact(i + "@mock.su");

      final int r = random.nextInt(Status.values().length);
      transaction.setMetainfo(contact.getToken(), Metainfo.LOGIN, names[i % names.length]);
      transaction.setStatus(contact.getToken(), Status.values()[r], "");
      transaction.setGroup(contact.getToken(), login);
    }

    transaction.commit();
  }

  /**
   * @see IMS#logoff()
   */
  @Override
  public void logoff() {
    loggedIn = false;
    notifyLogoff();
  }

  /**
   * @see IMS#setStatus(com.cylatra.service.enums.Status, String)
   */
  @Override
  public void setStatus(Status status, String ext) {
    // Going online while logged out logs in, going offline while logged in logs off, and any other
    // change, such as AWAY while logged in, only reports the custom status.
    if(!loggedIn && status != Status.OFFLINE)
      login();
    else if(loggedIn && status == Status.OFFLINE)
      logoff();
    else
      notifyCustomStatusSet(status, ext);
  }

  /**
   * @see IMS#save()
   */
  @Override
  public Bundle save() {
    Bundle bundle = new Bundle();
    bundle.putString("login", login);

    return bundle;
  }

  /**
   * @see IMS#onRestore(android.os.Bundle)
   */
  @Override
  protected void onRestore(Bundle data) throws IllegalArgumentException {
    // Replaces login with the stored value; a bundle without the key leaves it null.
    login = data.getString("login");
  }

  /**
   * @see IMS#getUid()
   */
  @Override
  public String getUid() {
    return "mock@" + login;
  }

  /**
   * @see IMS#getName()
   */
  @Override
  public String getName() {
    return "William Shakespeare Characters";
  }

  /**
   * @see IMS#isLoggedIn()
   */
  @Override
  public boolean isLoggedIn() {
    return loggedIn;
  }

  /**
   * @see IMS#sendMessage(String, com.cylatra.service.messages.MessageInfo)
   */
  @Override
  public void sendMessage(String token, MessageInfo info) {
    // Nothing is sent anywhere; the message is reported sent at once by its id.
    notifyMessageSent(info.getId());
  }

  /**
   * @see com.cylatra.kernel.avatars.AvatarManager.Support#canLoadAvatarRightNow()
   */
  @Override
  public boolean canLoadAvatarRightNow() {
    return true;
  }

  /**
   * @see com.cylatra.kernel.avatars.AvatarManager.Support#loadAvatar(com.cylatra.kernel.avatars.AvatarManager.Observer, String)
   */
  @Override
  public void loadAvatar(AvatarManager.Observer observer, String token) {
    try {
      // The URL path is built from login and the token's part before its first '@'; a token with
      // no '@' is used whole.
      URL url = new URL("http://placeholders-matter.com/75x75/" + login + "/" + token.split("@")[0]);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setDoInput(true);
      // Only connecting is bounded, by ten seconds; reading the body gets no timeout here.
      conn.setConnectTimeout(10000);
      conn.connect();
      InputStream is = conn.getInputStream();

      Bitmap bitmap = BitmapFactory.decodeStream(is);
      observer.notifyAvatarLoaded(bitmap);
    } catch(MalformedURLException e) {
      observer.notifyLoadingError();
    } catch(IOException e) {
      observer.notifyLoadingError();
    }
  }
}

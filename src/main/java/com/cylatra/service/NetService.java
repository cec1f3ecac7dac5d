package com.cylatra.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.SparseArray;

import com.cylatra.activity.ProxyPreferencesActivity;
import com.cylatra.app.Application;
import com.cylatra.app.InternetConnectionListener;
import com.cylatra.auth.Encryptor;
import com.cylatra.auth.ScreenReceiver;
import com.cylatra.kernel.IMSManager;
import com.cylatra.kernel.IMSManagerImpl;
import com.cylatra.kernel.ProxyInformation;
import com.cylatra.kernel.StateKeeperManager;
import com.cylatra.kernel.avatars.AvatarCache;
import com.cylatra.kernel.avatars.AvatarManager;
import com.cylatra.kernel.avatars.ContentProviderDbBridge;
import com.cylatra.profile.Profile;
import com.cylatra.service.contacts.ContactDataProvider;
import com.cylatra.service.contacts.ContactDataProviderImpl;
import com.cylatra.service.contacts.ContactDataProviderWrapper;
import com.cylatra.service.contacts.GroupFactory;
import com.cylatra.service.contacts.GroupFactoryImpl;
import com.cylatra.service.enums.ImsError;
import com.cylatra.service.ims.ImsDataProvider;
import com.cylatra.service.ims.ImsDataProviderImpl;
import com.cylatra.service.ims.ImsDataProviderWrapper;
import com.cylatra.service.ims.ImsInfo;
import com.cylatra.service.messages.MessageDataProvider;
import com.cylatra.service.messages.MessageDataProviderImpl;
import com.cylatra.service.messages.MessageDataProviderWrapper;
import com.cylatra.service.messages.MessageInfo;
import com.cylatra.util.Debug;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This service manages all internet-related
 * things such all notifications and tcp streams.
 *
 */
public class NetService extends Service implements ComponentExecutionContext, ImInterface, MessageDataProvider.Listener, ImsDataProvider.Listener {
  /**
   * Broadcasting receiver to react on whenever Internet connection is established/down
   */
  private BroadcastReceiver internetConnectionReceiver;
  /**
   * Receiver for screen on/off events
   */
  private BroadcastReceiver screenReceiver;
  /**
   * Wrapper for IMS data provider to
   * execute requests in background thread.
   */
  private ImsDataProviderWrapper imsWrapper;
  /**
   * Wrapper for message data provider
   */
  private MessageDataProviderWrapper messageWrapper;
  /**
   * Wrapper for contact data provider
   */
  private ContactDataProviderWrapper contactWrapper;
  /**
   * State keeper to make our connections alive
   */
  private StateKeeperManager stateKeeperManager;
  /**
   * Notification state corresponding to online mode
   */
  private NotificationState onlineState = new OnlineState();
  /**
   * Notification state corresponding to offline mode
   */
  private NotificationState offlineState = new OfflineState();
  /**
   * Notification state corresponding to occurrence of new messages
   */
  private NewMsgState newMsgState = new NewMsgState();
  /**
   * State controller
   */
  private NotificationStateController stateController;
  /**
   * Contains currently selected chat id
   * to disable screen blinking on new message
   * from currently selected chat.
   */
  private int currentChatId = -1;
  @Nullable
  private SparseArray<List<MessageInfo>> msgMap;
  /**
   * IMS manager, created once components are loaded.
   */
  private IMSManager imsManager;

  /**
   * Avatar-related classes
   * They must be strongly referenced to
   * !!guarantee!! their lives
   */
  private AvatarManager avatarManager;
  private AvatarCache avatarCache;
  private int currentUnreadMessagesCount;
  private final ServiceLocatorImpl locator = new ServiceLocatorImpl();
  private Handler handler = new Handler();
  /**
   * Executor for methods that could potentially
   * stuck the UI (i.e. methods that involves IO or
   * key generation etc.).
   */
  private ExecutorService executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
    @Override
    public Thread newThread(Runnable runnable) {
      Thread result = new Thread(runnable, "NetService executor thread");
      result.setPriority(Thread.MIN_PRIORITY);
      result.setDaemon(false);
      result.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
          Debug.error(NetService.class, "Uncaught exception in executor");
          throwable.printStackTrace();
        }
      });
      return result;
    }
  });
  /**
   * Binder to hold system data providers
   */
  private NetServiceBinder binder;
  /**
   * Current user profile.
   * Non null after onCreate() work has been finished.
   */
  private Profile profile;

  /**
   * Method executed whenever service starts
   */
  @Override
  public void onCreate() {
    Debug.info(NetService.class, "Created");
    registerReceivers();
    // wrap IMS data provider by adapter to make it work
    // in thread
    imsWrapper = new ImsDataProviderWrapper(getMainLooper());
    messageWrapper = new MessageDataProviderWrapper(getMainLooper());
    contactWrapper = new ContactDataProviderWrapper(getMainLooper());
    stateController = new NotificationStateController(this, (NotificationManager) getSystemService(NOTIFICATION_SERVICE));
    locator.register(GroupFactory.class, new GroupFactoryImpl());
    locator.register(ContactDataProvider.class, contactWrapper);
    locator.register(MessageDataProvider.class, messageWrapper);
    locator.register(ImsDataProvider.class, imsWrapper);
    stateController.transitToState(offlineState, false);
    // create binder
    binder = new NetServiceBinder(this);
    // load components from another thread
    new AsyncTask<ComponentExecutionContext, Void, ComponentDto>() {
      @Override
      protected ComponentDto doInBackground(ComponentExecutionContext ... contexts) {
        Application app = Application.instance();
        profile = app.getUserProfile();
        // construct component dto
        ComponentExecutionContext context = contexts[0];
        ComponentDto res = new ComponentDto();
        res.imsDataProvider = new ImsDataProviderImpl(context);
        res.contactDataProvider = new ContactDataProviderImpl(context);
        res.messageDataProvider = new MessageDataProviderImpl(context);
        return res;
      }

      @Override
      protected void onPostExecute(ComponentDto result) {
        imsWrapper.wrap(result.imsDataProvider);
        // the stored proxy settings, before the accounts are made and log in
        ProxyInformation proxy = ProxyPreferencesActivity.storedProxyInfo(NetService.this);
        if (proxy != null)
          setProxyInfo(imsWrapper, proxy);
        contactWrapper.wrap(result.contactDataProvider);
        messageWrapper.addListener(NetService.this);
        messageWrapper.wrap(result.messageDataProvider);
        // IMS manager
        imsManager = new IMSManagerImpl(NetService.this, NetService.this);
        locator.register(IMSManager.class, imsManager);
        // listening before the state keepers log in, as an account may log in at once
        imsWrapper.addListener(NetService.this);
        stateKeeperManager = new StateKeeperManager(NetService.this, imsWrapper, imsManager);
        imsWrapper.addListener(stateKeeperManager);
        // attention - avatar part is there!
        avatarCache = Application.instance().getAvatarCache();
        ContentProviderDbBridge descriptionBridge = new ContentProviderDbBridge(avatarCache);
        avatarManager = new AvatarManager(NetService.this, imsManager, descriptionBridge);
        // add listeners for avatar manager
        imsWrapper.addListener(avatarManager);
        contactWrapper.addContactInfoListener(avatarManager);
        // inform user that we are ready
        Debug.info(NetService.class, "Ready");
      }
    }.execute(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Debug.info(NetService.class, "Command gained");
    if (intent != null) {
      // components may not be loaded yet
      StateKeeperManager ourManager = stateKeeperManager;
      ImsDataProvider ourProvider = imsWrapper;
      if (intent.hasExtra("internet_state") && ourManager != null)
        ourManager.notifyInternetStateChanged(intent.getBooleanExtra("internet_state", false));
      if (intent.hasExtra("proxy_info") && ourProvider != null)
        setProxyInfo(ourProvider, intent.getParcelableExtra("proxy_info"));
    }
    // restart the service if it is killed
    return START_STICKY;
  }

  /**
   * Hands the proxy to every account; each uses it from its next login.
   */
  private static void setProxyInfo(ImsDataProvider ourProvider, ProxyInformation newProxy) {
    List<ImsInfo> ims = ourProvider.enumImsInfo();
    for (ImsInfo i : ims) {
      ourProvider.setProxyInfo(i.getId(), newProxy);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  /**
   * Method called when the service is destroyed
   */
  @Override
  public void onDestroy() {
    if (imsManager != null)
      imsManager.shutdown();
    if (avatarManager != null)
      avatarManager.stop();
    unregisterReceivers();
    if (stateController != null)
      stateController.transitToState(null, false);
    Debug.info(NetService.class, "Destroyed");
  }

  /**
   * Method to change notification state depending on
   * whenever all protocol managers are in offline state. Notification
   * icon is changed to something online or offline depending on result
   * of this condition.
   */
  private void showImsState() {
    showImsState(false);
  }

  /**
   * Method used to display IMS state.
   *
   * @param silent whether ticker text, sound and vibration are suppressed
   */
  private void showImsState(boolean silent) {
    if (imsManager.isAllImsOffline())
      stateController.transitToState(offlineState, silent);
    else
      stateController.transitToState(onlineState, silent);
  }

  /**
   * Returns current unread messages count
   *
   * @return current missed messages
   */
  public int getUnreadMessagesCount() {
    return currentUnreadMessagesCount;
  }

  /**
   * Method to set whenever there is at least one message.
   * Method ignores changes with counter that unread messages
   * count that equals currently selected chat unread messages
   * count.
   *
   * @param msgMap   SparseArray of unread messages according to chat id
   * @param newCount total unread messages count
   */
  @Override
  public void onIncomingUnreadMessagesSetChanged(SparseArray<List<MessageInfo>> msgMap, int newCount) {
    this.msgMap = msgMap;
    if (newCount != currentUnreadMessagesCount) {
      int selectedChatCount = searchBySelectedChat(msgMap);
      if (newCount != selectedChatCount || newCount == 0) {
        currentUnreadMessagesCount = newCount;
        if (newCount == 0) {
          newMsgState.setPriority(0);
          showImsState(true);
        } else {
          newMsgState.setPriority(1);
          stateController.transitToState(newMsgState, false);
        }
      }
    }
  }

  /**
   * Return how many unread messages are in selected chat
   *
   * @param data map to seek for
   * @return corresponding unread messages count
   */
  private int searchBySelectedChat(SparseArray<List<MessageInfo>> data) {
    List<MessageInfo> selected = data.get(currentChatId);
    return selected == null ? 0 : selected.size();
  }

  /**
   * Method executed when current chat selection is changed.
   * Marks messages of the selected chat as read.
   *
   * @param currentChatId new selected chat id
   */
  protected void setCurrentChatId(int currentChatId) {
    this.currentChatId = currentChatId;
    // this means that we read messages from new chat
    // so mark messages as read
    if (msgMap != null) {
      List<MessageInfo> msgForGuiThread = msgMap.get(currentChatId);
      if (msgForGuiThread != null) {
        for (MessageInfo info : msgForGuiThread)
          messageWrapper.setMessageRead(info.getId());
      }
      msgMap.remove(currentChatId);
    }
  }

  public void onMessageStateChanged(MessageInfo mi) {
  }

  public void onMessageSendAttempt(MessageInfo mi) {
  }

  /**
   * Method to obtain service executor
   *
   * @return service executor
   */
  @NotNull
  public ExecutorService getExecutor() {
    return executorService;
  }

  /**
   * Method to obtain GUI thread handler
   *
   * @return GUI thread handler
   */
  @NotNull
  public Handler getGuiThreadHandler() {
    return handler;
  }

  /**
   * Method to obtain service context
   *
   * @return service context
   */
  @NotNull
  public Context getContext() {
    return this;
  }

  /**
   * Method to obtain current user profile
   *
   * @return corresponding user profile
   */
  @NotNull
  public Profile getUserProfile() {
    if (profile == null)
      throw new IllegalStateException("@NotNull method com/cylatra/service/NetService.getUserProfile must not return null");

    return profile;
  }

  /**
   * Method that return encryptor to callee.
   *
   * @return encryption engine
   */
  @NotNull
  public Encryptor getEncryptor() {
    Encryptor encryptor = Application.instance().getAuthManager().getEncryptor();

    if (encryptor == null)
      throw new IllegalStateException("@NotNull method com/cylatra/service/NetService.getEncryptor must not return null");

    return encryptor;
  }

  /**
   * Method to retrieve contact data provider.
   *
   * @return contact data provider
   */
  public ContactDataProvider getContactDataProvider() {
    return contactWrapper;
  }

  /**
   * Method to retrieve IMSDataProvider.
   *
   * @return ImsDataProvider implementation
   */
  public ImsDataProvider getImsDataProvider() {
    return imsWrapper;
  }

  /**
   * Method to retrieve message data provider.
   *
   * @return message data provider
   */
  public MessageDataProvider getMessageDataProvider() {
    return messageWrapper;
  }

  /**
   * Method to register broadcasting receivers
   */
  private void registerReceivers() {
    // note that it is set by Service, not by activity
    // because it is neither associated with any activity
    internetConnectionReceiver = new InternetConnectionListener();
    IntentFilter connectivityFilter = new IntentFilter();
    connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    registerReceiver(internetConnectionReceiver, connectivityFilter);
    // screen state receiver
    screenReceiver = new ScreenReceiver();
    IntentFilter screenFilter = new IntentFilter();
    screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
    screenFilter.addAction(Intent.ACTION_SCREEN_ON);
    registerReceiver(screenReceiver, screenFilter);
  }

  /**
   * Unregister receivers
   */
  private void unregisterReceivers() {
    unregisterReceiver(internetConnectionReceiver);
    unregisterReceiver(screenReceiver);
  }

  /**
   * Updates notification state whenever IMS data changes.
   */
  @Override
  public void onImsDataChanged(ImsDataProvider src, int id, int mask) {
    showImsState();
  }

  /**
   * Kept method intentionally blank.
   */
  @Override
  public void onImsSetChanged(ImsDataProvider src) {
  }

  @Override
  public void onImsError(ImsDataProvider source, int imsId, ImsError error) {
  }

  /**
   * Returns id of chat selected by user.
   * Note, that this method would return last id set.
   *
   * @return -1 if nothing set yet
   */
  public int getCurrentSelectedChatId() {
    return currentChatId;
  }

  /**
   * Method to obtain service locator
   *
   * @return locator
   */
  @NotNull
  public ServiceLocator getLocator() {
    return locator;
  }

  /**
   * A simple holder for three
   * data providers loaded in background.
   *
   */
  private class ComponentDto {
    public ContactDataProvider contactDataProvider;
    public ImsDataProvider imsDataProvider;
    public MessageDataProvider messageDataProvider;
  }
}

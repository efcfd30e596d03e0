/*
 * Provides the shared behaviour of the vending activities: a setup chain of actions that runs
 * before an activity's own auto-start action, a registry of dialogs whose ids are their
 * registration order so they survive configuration changes, an auth token flow driven by activity
 * results, and process-wide tracking of whether any of these activities is in the foreground. Work
 * is done by BaseAction subclasses, which run their requests on a background thread and post
 * results back through the activity's Handler. Each activity allows one executing action at a
 * time, recorded in mExecutingAction. When onCreate launches the terms-of-service activity, the
 * setup chain waits until that activity returns RESULT_OK.
 */
package com.android.vending;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.api.ApiException;
import com.android.vending.api.AssetService;
import com.android.vending.api.AuthFailureException;
import com.android.vending.api.CatalogNetworkException;
import com.android.vending.api.LocalAssetDatabase;
import com.android.vending.api.RequestManager;
import com.android.vending.controller.ActivityAccessor;
import com.android.vending.controller.Controller;
import com.android.vending.controller.DialogAccessor;
import com.android.vending.controller.RequestParameters;
import com.android.vending.controller.ResultsController;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.util.Log;
import com.android.vending.util.Util;
import com.google.android.googlelogin.GoogleLoginServiceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base activity class. Supports chain actions, multiple activity requests, and
 * displaying progress.
 */
public abstract class BaseActivity extends Activity
  implements ActivityAccessor, View.OnClickListener, LocalAssetDatabase.AssetStateListener,
  ChainAction {

  /**
   * Wraps the given runnable so that it lowers its own priority to background before running; the
   * priority is set inside the new thread because setThreadPriority with no thread id applies to
   * the calling thread.
   */
  private static class BackgroundThread extends Thread {
    public BackgroundThread(final Runnable runnable) {
      super(new Runnable() {
          public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            runnable.run();
          }
        });
    }
  }

  private static final int NO_DEFERRED_RESULT = 1;
  private static final boolean LOG_LIFECYCLE_METHODS = false;

  private static final int TOAST_DURATION = Toast.LENGTH_LONG;
  private static final String INTENT_MESSAGE_SHOWN = "intent_message_shown";
  /**
   * Upper bound on mNumAuthAttempts; the counter is per activity instance and only ever
   * incremented, so the eleventh token request that misses the cache finishes the activity.
   */
  private static final int MAX_AUTH_ATTEMPTS = 10;
  /**
   * Request code for the terms-of-service result; onActivityResult tests the AuthService codes 438
   * to 449 before it, so it has to differ from all of them.
   */
  private static final int TOS_ACTIVITY_REQUEST_CODE = 430;
  /**
   * Instance-state keys; the dialog accessors add their own keys suffixed with their registration
   * index.
   */
  private static final String INTENT_OUTSTANDING_AUTHS = "intent_outstanding_auths";
  private static final String SAVED_REQUEST_CODE = "saved_request_code";
  private static final String SAVED_RESULT_CODE = "saved_result_code";

  /**
   * Static, so shared by every BaseActivity in the process. sMarketLeaving is set in onPause and
   * cleared by the next onStart or onResume of any of these activities, so it is still true at
   * onStop only when none of them came to the front in between.
   */
  private static boolean sMarketLeaving = false;
  private static boolean sMarketInForeground = false;
  /**
   * One-shot hooks consumed by setMarketInForeground and setMarketLeftForeground; a later set call
   * replaces one that is still pending.
   */
  private static Runnable sForegroundRunnable;
  private static Runnable sBackgroundRunnable;

  /**
   * Updates the UI that depends on the state of the given asset.
   */
  public abstract void updateStateDependentUi(String serverAssetId,
      LocalAssetInfo.AssetState assetState);

  public void updateActivity(int cachedRequestCode) {
  }

  public static boolean isMarketInForeground() {
    return BaseActivity.sMarketInForeground;
  }

  /**
   * Allow the current activity to not be marked as leaving. This should be used
   * if the current activity is getting hidden but is not going to the
   * background. For example, if displaying a dialog.
   */
  public static void cancelMarketLeaving() {
    BaseActivity.sMarketLeaving = false;
  }

  /**
   * Specify a runnable that should be run the next time the market comes into the foreground.
   * As soon as the market enters the foreground the supplied runnable will be run and then
   * thrown away.
   */
  public static void setForegroundRunnable(final Runnable runnable) {
    // Already in the foreground, the runnable runs now on the caller's thread and nothing is
    // stored; otherwise it replaces any runnable stored earlier.
    if (sMarketInForeground) {
      runnable.run();
    } else {
      sForegroundRunnable = runnable;
    }
  }

  /**
   * Specify a runnable that should be run the next time the market goes into the background.
   * As soon as the market leaves the foreground the supplied runnable will be run and then
   * thrown away.
   */
  public static void setBackgroundRunnable(final Runnable runnable) {
    // Mirror of setForegroundRunnable: runs at once while in the background, otherwise waits for
    // the next transition out of the foreground.
    if (!sMarketInForeground) {
      runnable.run();
    } else {
      sBackgroundRunnable = runnable;
    }
  }

  /**
   * Created while the activity is constructed, normally on the main thread, so posted runnables
   * such as action results, sub actions and asset state updates run there.
   */
  protected final Handler mHandler = new Handler();

  private int mNumAuthAttempts;
  protected VendingApplication mApplication;
  protected RequestManager mRequestManager;
  private boolean mIntentMessageShown;
  /**
   * Auth codes whose credential request is in flight. initiateGetAuthToken skips a second request
   * for a code listed here, and onActivityResult removes a code when any result with it arrives.
   * The list is saved and restored across instance state.
   */
  private ArrayList<Integer> mOutstandingAuthRequests =
      new ArrayList<Integer>();
  protected View mMarketIcon;
  protected View mSearchButton;

  /**
   * Set when the terms-of-service activity was launched; while true, startSetupActionChain only
   * records its argument in mStartActionChainArgForTos.
   */
  private boolean mForwardedToTosActivity;
  /**
   * Head and tail of the setup chain built in onCreate. setAutoStartAction links this activity
   * after the tail, and clearChainActions empties the chain so the activity becomes its only link.
   */
  private ChainAction mFirstChainAction;
  private ChainAction mEndChainAction;
  private BaseAction mAutoStartAction;
  /**
   * The single action running for this activity, or null. BaseAction writes it under the
   * activity's monitor and also from the result handler on the main thread; volatile so every
   * thread reads the latest value.
   */
  protected volatile BaseAction mExecutingAction;

  protected Controller mController;
  private RequestParameters mSharedParameters;
  private Boolean mStartActionChainArgForTos;
  protected LocalAssetDatabase mLocalDatabase;
  private boolean mAuthInitiated;
  protected Asset.AssetType mAssetType = null;

  protected int mSavedRequestCode;
  /**
   * Request and result code held by deferResultHandling until handleDeferredResultIfNecessary
   * passes them to a ResultsController.
   */
  protected int mSavedResultCode = NO_DEFERRED_RESULT;
  /**
   * Language preference applied in onCreate; each onResume compares it with the current preference
   * to decide whether to restart.
   */
  private String mAppliedLanguagePreference;

  protected AlertUtil.MutableDialogAccessor mMutableDialogAccessor;
  protected ProgressDialogAccessor mProgressDialogAccessor;
  private AlertUtil.MutableDialogAccessor mRetryPanelAccessor;
  private AlertUtil.MutableDialogAccessor mFinishDialogAccessor;

  /**
   * The list index of an accessor is its dialog id for showDialog and onCreateDialog, and
   * mDialogMap is the reverse lookup. Nothing is ever removed, so ids stay stable for the life of
   * the activity.
   */
  private List<DialogAccessor> mDialogs = new ArrayList<DialogAccessor>();
  private Map<DialogAccessor, Integer> mDialogMap = new HashMap<DialogAccessor, Integer>();
  /**
   * Dialogs shown through displayNonPersistedDialog, keyed by accessor; the map is created on
   * first use and onDestroy dismisses what it holds.
   */
  private Map<DialogAccessor, Dialog> mNonPersistedDialogs = null;

  /**
   * True between onPause and onResume; dialogs requested in that window are queued in
   * mPendingDialogs and shown by onResume.
   */
  private boolean mIsPaused;
  private List<DialogAccessor> mPendingDialogs;

  public RequestParameters getSharedParameters() {
    return mSharedParameters;
  }

  public VendingApplication getVendingApplication() {
    return mApplication;
  }

  public void setAssetType(Asset.AssetType assetType) {
    mAssetType = assetType;
  }

  public String getGServicesString(String id) {
    return Util.getGServiceString(getContext(), id, null);
  }

  /**
   * The market icon opens the options menu and the search button starts search; every other view
   * is routed to the controller by its view id, so mController must be set before other views get
   * this listener.
   */
  public void onClick(final View v) {
    if (v == mMarketIcon) {
      openOptionsMenu();
    } else if (v == mSearchButton) {
      launchSearchUi();
    } else {
      mController.handleRequest(v.getId(), this);
    }
  }

  @Override
  public boolean onSearchRequested() {
    launchSearchUi();
    return true;
  }

  protected void launchSearchUi() {
    startSearch(null, false, null, false);
  }

  /**
   * The id must be in the current content view; otherwise findViewById returns null and the
   * listener call fails.
   */
  protected void setViewOnClickListener(int id) {
    findViewById(id).setOnClickListener(this);
  }

  protected void setViewOnClickListener(View view) {
    view.setOnClickListener(this);
  }

  /**
   * Class to wrap up progress dialog parameters and logic.
   *
   */
  public class ProgressDialogAccessor implements DialogAccessor {

    /**
     * Prefix joined with the registration index so several accessors of this type keep separate
     * saved messages, e.g. index 3 gives the key progress_dialog_3.
     */
    private static final String DIALOG_KEY = "progress_dialog_";
    private CharSequence mMessage;

    public ProgressDialogAccessor() {
    }

    public ProgressDialogAccessor(CharSequence text) {
      mMessage = text;
    }

    @Override
    public Dialog create() {
      // Indeterminate and cancelable with a blank title; the message is the value mMessage holds
      // when the platform asks for the dialog.
      ProgressDialog progressDialog = new ProgressDialog(BaseActivity.this);
      progressDialog.setTitle("");
      progressDialog.setMessage(mMessage);
      progressDialog.setIndeterminate(true);
      progressDialog.setCancelable(true);
      return progressDialog;
    }

    public void setMessage(CharSequence message) {
      mMessage = message;
    }

    @Override
    public void prepare(Dialog dialog) {
    }

    @Override
    public void saveState(Bundle outState, int dialogNumber) {
      String key = DIALOG_KEY + dialogNumber;
      outState.putCharSequence(key, mMessage);
    }

    @Override
    public void restoreState(Bundle savedInstanceState, int dialogNumber) {
      String key = DIALOG_KEY + dialogNumber;
      mMessage = savedInstanceState.getCharSequence(key);
    }
  }

  /**
   * Each credential service with two request codes: authCode identifies the result carrying a
   * token, invalidateCode the result after a cached token was invalidated, which leads to a new
   * token request. requireGoogle and the service name are passed to getCredentials.
   */
  public enum AuthService {
    CHECKOUT("sierra", 438, 439, true),
    CHECKOUT_QA("sierraqa", 440, 441, true),
    CHECKOUT_SANDBOX("sierrasandbox", 448, 449, true),
    ANDROID("android", 442, 443, false),
    ANDROID_SECURE("androidsecure", 444, 445, false);

    private final String serviceName;
    private final int authCode;
    private final int invalidateCode;
    private final boolean requireGoogle;

    public String getServiceName() {
      return serviceName;
    }

    public int getAuthCode() {
      return authCode;
    }

    public int getInvalidateCode() {
      return invalidateCode;
    }

    public boolean isRequireGoogle() {
      return requireGoogle;
    }

    private AuthService(String serviceName, int authCode,
        int invalidateCode, boolean requireGoogle) {
      this.serviceName = serviceName;
      this.authCode = authCode;
      this.invalidateCode = invalidateCode;
      this.requireGoogle = requireGoogle;
    }
  }

  public Context getContext() {
    return this;
  }

  public void startAction(BaseAction action) {
    action.start();
  }

  public BaseActivity getBaseActivity() {
    return BaseActivity.this;
  }

  public void displayAlertMessage(String title, String body) {
    displayAlertMessage(title, body, false);
  }

  public void displayAlertMessage(String title, String body, boolean autoFinishing) {
    // An auto-finishing alert uses the finish accessor, whose button finishes the activity; any
    // other alert reuses the shared mutable accessor.
    if (autoFinishing == false) {
      AlertUtil.displayTitleMessageDialog(this, mMutableDialogAccessor, title, body);
    } else {
      AlertUtil.displayTitleMessageDialog(this, mFinishDialogAccessor, title, body);
    }
  }

  public void displayToast(int resourceId) {
    Toast.makeText(BaseActivity.this, resourceId, TOAST_DURATION).show();
  }

  public void displayToast(CharSequence text) {
    Toast.makeText(BaseActivity.this, text, TOAST_DURATION).show();
  }

  /**
   * Call this to display the dialog and make it persist across configuration changes etc.
   */
  public void displayDialog(final DialogAccessor dialogAccessor) {
    // The id comes from registerDialog and indexes mDialogs, which onCreateDialog and
    // onPrepareDialog read.
    Integer dialogId = mDialogMap.get(dialogAccessor);
    if (dialogId == null) {
      throw new IllegalStateException("registerDialog must be called before displayDialog");
    }
    // While paused the accessor is queued and replayed by onResume; when not paused, a finishing
    // activity drops the request.
    if (mIsPaused) {
      Log.i("Dialog (id=" + dialogId + ") was not shown as the application was paused. "
          + "Dialog will be shown onResume");
      mPendingDialogs.add(dialogAccessor);
    } else if (!isFinishing()) {
      showDialog(mDialogMap.get(dialogAccessor));
    }
  }

  /**
   * Call this to show a simple, temporary dialog which is not persisted across reorientation etc.
   */
  public void displayNonPersistedDialog(final DialogAccessor dialogAccessor) {
    // A registered accessor has to go through displayDialog. A non-persisted one gets a new Dialog
    // on each call, recorded so that hideNonPersistedDialog and onDestroy can dismiss it.
    if (mDialogMap.containsKey(dialogAccessor)) {
      throw new IllegalArgumentException("displayNonPersistentDialog() called for a registered "
          + "dialog.");
    }

    if (!isFinishing()) {
      Dialog dialog = dialogAccessor.create();

      if (mNonPersistedDialogs == null) {
        mNonPersistedDialogs = new HashMap<DialogAccessor, Dialog>();
      }
      mNonPersistedDialogs.put(dialogAccessor, dialog);

      dialog.show();
    }
  }

  /**
   * Call this to hide a displayed dialog.
   */
  public void hideDialog(final DialogAccessor dialogAccessor) {
    // Requires a registered accessor; for an unregistered one the map returns null and unboxing it
    // to an int throws.
    dismissDialog(mDialogMap.get(dialogAccessor));
  }

  /**
   * Call this to hide a non-persisted displayed dialog.
   */
  public void hideNonPersistedDialog(final DialogAccessor dialogAccessor) {
    // Only accessors shown through displayNonPersistedDialog can be hidden here; the Dialog stays
    // in the map after dismissal.
    if ((mNonPersistedDialogs == null) || !mNonPersistedDialogs.containsKey(dialogAccessor)) {
      throw new IllegalArgumentException("Dialog was never shown.");
    }
    Dialog dialog = mNonPersistedDialogs.get(dialogAccessor);
    dialog.dismiss();
  }

  @Override
  protected Dialog onCreateDialog(int dialogId) {
    // The platform passes back the id given to showDialog, which is the accessor's index in
    // mDialogs.
    return mDialogs.get(dialogId).create();
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    mDialogs.get(dialogId).prepare(dialog);
    super.onPrepareDialog(dialogId, dialog);
  }

  /**
   * Registers a dialog that can be later displayed using displayDialog and
   * hidden using hideDialog.
   */
  public final void registerDialog(final DialogAccessor dialogAccessor) {
    // Registering the same accessor twice keeps its first id. Ids follow registration order, which
    // must be the same on every creation so that state saved under an index is restored into the
    // same accessor.
    if (!mDialogMap.containsKey(dialogAccessor)) {
      mDialogMap.put(dialogAccessor, mDialogs.size());
      mDialogs.add(dialogAccessor);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.event("Start %s", this);
    super.onCreate(savedInstanceState);

    // Use a 32-bit window format on older releases.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
      getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    // The locale is applied before any resources are read, and the preference it came from is kept
    // for restartIfLanguageChanged.
    VendingApplication.applyPreferredLocale(this);
    mAppliedLanguagePreference = VendingApplication
        .getSelectedLanguagePreference(this);

    mApplication = (VendingApplication) getApplication();
    // Each activity instance gets its own RequestManager; BaseAction.setActivity copies this
    // field, so it has to exist before any action is built with this activity.
    mRequestManager = new RequestManager(mApplication,
        ServiceLocator.getGoogleHttpClient(),
        ServiceLocator.getCacheManager());
    mLocalDatabase = ServiceLocator.getLocalAssetDatabase();

    setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
    // Window features must be requested before content is set; this one backs
    // showIndeterminateProgress and hideIndeterminateProgress.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    mSharedParameters = new RequestParameters();
    // Only these two fields come back here; dialog states and the deferred result are read later
    // in onRestoreInstanceState.
    if (savedInstanceState != null) {
      mIntentMessageShown =
          savedInstanceState.getBoolean(INTENT_MESSAGE_SHOWN);
      mOutstandingAuthRequests =
          savedInstanceState.getIntegerArrayList(INTENT_OUTSTANDING_AUTHS);
    }

    InitializeMarketAction initializeMarketAction = new InitializeMarketAction();
    ParentalControlChecker parentalControlChecker = new ParentalControlChecker();
    CarrierProvisioningAction carrierProvisioningAction =
        new CarrierProvisioningAction(
            ServiceLocator.getBillingDatabase(),
            ServiceLocator.getRadioHttpClient());
    // The chain runs InitializeMarketAction, then ParentalControlChecker, then
    // CarrierProvisioningAction. startSetupActionChain puts a MandatoryMarketUpdateAction in
    // front, and setAutoStartAction appends this activity after the tail.
    mFirstChainAction = initializeMarketAction;
    initializeMarketAction.setNext(parentalControlChecker);
    parentalControlChecker.setNext(carrierProvisioningAction);
    mEndChainAction = carrierProvisioningAction;

    mMutableDialogAccessor = AlertUtil.registerMutableDialogAccessor(this);
    // The retry panel's positive button retries mExecutingAction; its negative button and a
    // back-cancel both finish with RESULT_CANCELED.
    mRetryPanelAccessor = AlertUtil.registerMutableDialogAccessor(this,
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              retryExecutingAction();
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              setResult(RESULT_CANCELED);
              finish();
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              setResult(RESULT_CANCELED);
              finish();
            }
        });
    // The finish accessor has a single listener, which finishes the activity, and no cancel
    // listener.
    mFinishDialogAccessor = AlertUtil.registerMutableDialogAccessor(this,
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
        }, null, null);

    mProgressDialogAccessor = new ProgressDialogAccessor();
    // Registered after the accessors made through AlertUtil, so its id follows theirs; dialogs a
    // subclass registers later get higher ids.
    registerDialog(mProgressDialogAccessor);

    mIsPaused = false;
    // Must exist before any displayDialog call, because a call while paused adds to it.
    mPendingDialogs = new ArrayList<DialogAccessor>();

    // If the Terms of Service haven't been accepted yet, launch that activity
    forwardIfNeededToTosActivity();

    Log.event("BaseActivity create %s", this);
  }

  protected void forwardIfNeededToTosActivity() {
    // Launching the terms activity clears any stored chain argument. If startSetupActionChain is
    // called while that activity is open, its firstRun is stored and used on RESULT_OK; with
    // nothing stored, firstRun is true.
    if (!TosActivity.isTosAccepted(this)) {
      mForwardedToTosActivity = true;
      mStartActionChainArgForTos = null;
      Intent tosIntent = new Intent(this, TosActivity.class);
      startActivityForResult(tosIntent, TOS_ACTIVITY_REQUEST_CODE);
    }
  }

  protected void clearChainActions() {
    mFirstChainAction = null;
    mEndChainAction = null;
  }

  protected void startSetupActionChain(boolean firstRun) {
    Log.event("startSetupActionChain");
    if (mForwardedToTosActivity) {
      mStartActionChainArgForTos = firstRun;
    } else {
      // The chain starts from a new MandatoryMarketUpdateAction linked in front of
      // mFirstChainAction; the firstRun argument is used only in the deferred branch.
      MandatoryMarketUpdateAction marketUpdateAction =
          new MandatoryMarketUpdateAction();
      marketUpdateAction.setNext(mFirstChainAction);
      marketUpdateAction.runAction(this);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Marks the market as in the foreground here as well as in onResume, so a pending foreground
    // runnable runs as soon as any of these activities starts.
    mApplication.onActivityStarted();
    setMarketInForeground();

    ConnectivityManager cm =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    // With the user's background data setting off, a non-persisted warning offering the sync
    // settings is created and shown each time the activity starts.
    if (!cm.getBackgroundDataSetting()) {
      displayNonPersistedDialog(new BackgroundDataDialogAccessor());
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A language change finishes this instance and starts a new one, so the rest of resume is
    // skipped for it.
    if (restartIfLanguageChanged()) {
      return;
    }
    maybeResumePendingPackageSync();
    View searchButton = findViewById(R.id.search_button);
    if ((searchButton != null) && (searchButton.getVisibility() == View.VISIBLE)) {
      // Make the search button easier to press.
      addTouchDelegate(searchButton, R.dimen.search_button_touch_padding);
    }
    setMarketInForeground();

    mIsPaused = false;

    // Replays the dialogs queued while paused; mIsPaused is cleared first so displayDialog shows
    // them instead of queuing them again. The list is then replaced by an empty one.
    if (mPendingDialogs != null) {
      for (DialogAccessor dialog : mPendingDialogs) {
        displayDialog(dialog);
      }
    }
    mPendingDialogs = new ArrayList<DialogAccessor>();

    // The listener is set on resume and set to null on pause, so asset state changes reach an
    // activity only while it is resumed.
    ServiceLocator.getLocalAssetDatabase().setAssetStateListener(this);

  }

  private void maybeResumePendingPackageSync() {
    // Starts LocalDbSyncService on each resume while a sync is still required.
    if (!LocalDbSyncService.isSyncRequired(this)) {
      return;
    }
    Intent syncIntent = new Intent(this, LocalDbSyncService.class);
    startService(syncIntent);
  }

  private boolean restartIfLanguageChanged() {
    String currentLanguagePreference =
        VendingApplication.getSelectedLanguagePreference(this);
    // Null-safe comparison: both null counts as unchanged, while an applied "en" against a current
    // "fr" is a change and leads to the restart below.
    if (mAppliedLanguagePreference == null ? currentLanguagePreference == null
        : mAppliedLanguagePreference.equals(currentLanguagePreference)) {
      // We've already applied this preference.
      return false;
    }
    // The language preference has changed; apply it and restart.
    VendingApplication.applyPreferredLocale(this);
    mAppliedLanguagePreference = currentLanguagePreference;
    // The same intent is started again, so the new instance gets the original extras, and its
    // onCreate applies the new locale.
    Intent intent = getIntent();
    finish();
    startActivity(intent);
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Assume the app may be leaving; the next onStart or onResume of any BaseActivity clears this,
    // otherwise onStop reports that the market left the foreground.
    sMarketLeaving = true;
    mIsPaused = true;
    ServiceLocator.getLocalAssetDatabase().setAssetStateListener(null);

  }

  @Override
  protected void onStop() {
    super.onStop();
    mApplication.onActivityStopped();
    // If we're stopping due to configuration change then don't consider the
    // market to be leaving.
    if (getChangingConfigurations() > 0) {
      // getChangingConfigurations returns a nonzero mask when the activity is being recreated, for
      // example after a rotation.
      sMarketLeaving = false;
    }
    if (sMarketLeaving) {
      setMarketLeftForeground();
    }
  }

  private void setMarketInForeground() {
    // The foreground runnable runs only on a transition out of the background, so repeated onStart
    // and onResume calls don't run it again; it is cleared after running.
    if (!sMarketInForeground) {
      if (sForegroundRunnable != null) {
        sForegroundRunnable.run();
        sForegroundRunnable = null;
      }
    }
    sMarketLeaving = false;
    sMarketInForeground = true;
  }

  private void setMarketLeftForeground() {
    // Likewise, the background runnable runs once, on the transition out of the foreground, and is
    // then cleared.
    if (sMarketInForeground) {
      if (sBackgroundRunnable != null) {
        sBackgroundRunnable.run();
        sBackgroundRunnable = null;
      }
    }
    sMarketLeaving = false;
    sMarketInForeground = false;
  }

  protected void setupTitleBar(CharSequence title, boolean showSearchButton) {
    mMarketIcon = findViewById(R.id.market_icon);
    if (mMarketIcon != null) {
      mMarketIcon.setOnClickListener(this);
    }

    TextView tv = (TextView) findViewById(R.id.title_text);
    if (title != null && tv != null) {
      Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Storopia.ttf");
      tv.setTypeface(tf);
      tv.setText(title);

      // Shrinks the title so it fits the title width resource, never above the maximum size
      // resource.
      float textSize = determineTextSize(tv, R.dimen.max_title_text_size, R.dimen.title_width);
      tv.setTextSize(textSize);
    }

    mSearchButton = findViewById(R.id.search_button);
    if (mSearchButton != null) {
      if (showSearchButton) {
        mSearchButton.setVisibility(View.VISIBLE);
        mSearchButton.setOnClickListener(this);
      } else {
        mSearchButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Calculates a title string text size according to the supplied parameters.
   *
   * @param textView text view containing the title string
   * @param maxTextSizeResId dimension resource id representing the maximum text size that can
   *     be displayed
   * @param layoutWidthResId dimension resource id representing the available layout width in
   *     which the title needs to be displayed.
   *
   * @return the desired text size for this text view
   */
  static float determineTextSize(final TextView textView,
      final int maxTextSizeResId, final int layoutWidthResId) {
    ViewGroup.LayoutParams savedLp = textView.getLayoutParams();
    Resources res = textView.getResources();
    DisplayMetrics dm = res.getDisplayMetrics();
    // Convert to dp size as a float for further calculations
    float maxTextSize = res.getDimension(maxTextSizeResId) / dm.density;
    // layoutWidth stays in pixels, the same unit as getMeasuredWidth below.
    float layoutWidth = res.getDimension(layoutWidthResId);
    // Temporarily replace TextView layout params with WRAP_CONTENT so the
    // preferred one-line size of the text can be measured.
    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    textView.setLayoutParams(lp);

    // The single-argument setTextSize is in scaled pixels, so the dp value computed above is
    // applied as sp for the measurement.
    textView.setTextSize(maxTextSize);

    // Measure the full size the view wants
    textView.measure(0, 0);
    float width = textView.getMeasuredWidth();
    // Compute scaling factor
    float scale = Math.min(layoutWidth / width, 1);
    // The original layout params are put back so the view lays out as declared; only the returned
    // size is used by the caller.
    textView.setLayoutParams(savedLp);
    return (maxTextSize * scale);
  }

  /**
   * Set up a touch delegate for the specified view. Used to make buttons
   * easier to press without actually changing the place where they are on
   * screen.
   *
   * The view's parent must exist before this call can be made.
   *
   * @param view the view
   * @param interiorPaddingResId ID of dimension resource indicating how much the
   *     delegated hit rect should be enlarged. Makes the view easier to press.
   */
  static void addTouchDelegate(View view, int interiorPaddingResId) {
    Resources res = view.getResources();
    float scale = res.getDisplayMetrics().density;
    float slopDp = res.getDimension(interiorPaddingResId);
    // Negated because Rect.inset shrinks for positive values, so a negative inset enlarges the hit
    // rect on all four sides. Example: slop 10 and density 1.5 give -15, which grows a 40 by 40
    // rect to 70 by 70.
    int slopPx = (int) (-slopDp * scale);

    Rect r = new Rect();
    view.getHitRect(r);
    r.inset(slopPx, slopPx);
    TouchDelegate touchDelegate = new TouchDelegate(r, view);
    // The parent must be a View. Setting the delegate replaces any delegate the parent already
    // had, so only one child per parent can be enlarged this way.
    View parent = (View) view.getParent();
    parent.setTouchDelegate(touchDelegate);
  }

  public boolean isPaused() {
    return mIsPaused;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Consider the message not shown for any new intent.
    mIntentMessageShown = false;
  }

  @Override
  protected void onDestroy() {
    // The platform does not manage these dialogs, so each one still showing is dismissed before
    // the activity is destroyed.
    if (mNonPersistedDialogs != null) {
      for (Dialog dialog : mNonPersistedDialogs.values()) {
        if (dialog.isShowing()) {
          dialog.dismiss();
        }
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(INTENT_MESSAGE_SHOWN, mIntentMessageShown);
    outState.putIntegerArrayList(INTENT_OUTSTANDING_AUTHS,
        mOutstandingAuthRequests);

    // Saves each registered dialog's state under its index, counting down from the last;
    // onRestoreInstanceState walks the same indices.
    int dialogNumber = mDialogs.size();
    while (--dialogNumber >= 0) {
      mDialogs.get(dialogNumber).saveState(outState, dialogNumber);
    }

    // The deferred pair is written only when a result is pending; when the keys are absent,
    // restore reads 0 and NO_DEFERRED_RESULT.
    if (mSavedResultCode != NO_DEFERRED_RESULT) {
      outState.putInt(SAVED_REQUEST_CODE, mSavedRequestCode);
      outState.putInt(SAVED_RESULT_CODE, mSavedResultCode);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    // Accessor state is restored before super, because the platform's restore recreates managed
    // dialogs that were showing through onCreateDialog, which needs values such as the progress
    // message.
    int dialogNumber = mDialogs.size();
    while (--dialogNumber >= 0) {
      mDialogs.get(dialogNumber).restoreState(inState, dialogNumber);
    }

    super.onRestoreInstanceState(inState);

    mSavedRequestCode = inState.getInt(SAVED_REQUEST_CODE, 0);
    mSavedResultCode = inState.getInt(SAVED_RESULT_CODE, NO_DEFERRED_RESULT);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any result removes its code from the outstanding list, so initiateGetAuthToken may request
    // that service again.
    mOutstandingAuthRequests.remove(Integer.valueOf(requestCode));

    if (mAuthInitiated) {
      Log.event("BaseActivity auth fetch");
      mAuthInitiated = false;
    }

    // An auth code delivers a token, or finishes the activity on cancel through
    // completeGetAuthToken. An invalidate code means a cached token was discarded and a new one is
    // requested; for example, 443 is ANDROID's invalidate code, so initiateGetAuthToken(ANDROID)
    // runs.
    if (requestCode == AuthService.ANDROID.getAuthCode()) {
      String authToken = completeGetAuthToken(resultCode, data);
      onAuthTokenComplete(AuthService.ANDROID, authToken);
    } else if (requestCode == AuthService.ANDROID_SECURE.getAuthCode()) {
      String authToken = completeGetAuthToken(resultCode, data);
      onAuthTokenComplete(AuthService.ANDROID_SECURE, authToken);
    } else if (requestCode == AuthService.CHECKOUT.getAuthCode()) {
      String authToken = completeGetAuthToken(resultCode, data);
      onAuthTokenComplete(AuthService.CHECKOUT, authToken);
    } else if (requestCode == AuthService.CHECKOUT_QA.getAuthCode()) {
      String authToken = completeGetAuthToken(resultCode, data);
      onAuthTokenComplete(AuthService.CHECKOUT_QA, authToken);
    } else if (requestCode == AuthService.CHECKOUT_SANDBOX.getAuthCode()) {
      String authToken = completeGetAuthToken(resultCode, data);
      onAuthTokenComplete(AuthService.CHECKOUT_SANDBOX, authToken);
    } else if (requestCode == AuthService.ANDROID.getInvalidateCode()) {
      initiateGetAuthToken(AuthService.ANDROID);
    } else if (requestCode == AuthService.ANDROID_SECURE.getInvalidateCode()) {
      initiateGetAuthToken(AuthService.ANDROID_SECURE);
    } else if (requestCode == AuthService.CHECKOUT.getInvalidateCode()) {
      initiateGetAuthToken(AuthService.CHECKOUT);
    } else if (requestCode == AuthService.CHECKOUT_QA.getInvalidateCode()) {
      initiateGetAuthToken(AuthService.CHECKOUT_QA);
    } else if (requestCode == AuthService.CHECKOUT_SANDBOX.getInvalidateCode()) {
      initiateGetAuthToken(AuthService.CHECKOUT_SANDBOX);
    } else if (requestCode == TOS_ACTIVITY_REQUEST_CODE) {
      // On RESULT_OK the setup chain starts with the stored firstRun value, or true if none was
      // stored; any other result code is ignored here.
      if (resultCode == RESULT_CANCELED) {
        finish();
      } else if (resultCode == Activity.RESULT_OK) {
        boolean firstRun = mStartActionChainArgForTos == null
            ? true : mStartActionChainArgForTos.booleanValue();
        mForwardedToTosActivity = false;
        mStartActionChainArgForTos = null;
        startSetupActionChain(firstRun);
      }
    } else if (mController instanceof ResultsController) {
      ((ResultsController) mController).handleResult(requestCode, resultCode, this);
    }
  }

  /**
   * Returns whether the asset's package has a launch intent.
   */
  public boolean hasLaunchIntent(Asset asset) {
    return getLaunchIntent(asset) != null;
  }

  public Intent getLaunchIntent(Asset asset) {
    String packageName = asset.getApplicationPackageName();
    Context context = getContext();
    // Null when the asset has no package name or the package manager has no launch intent for that
    // package.
    if (packageName == null) {
      return null;
    }

    Intent intent =
      context.getPackageManager()
      .getLaunchIntentForPackage(packageName);

    return intent;
  }

  protected void setAutoStartAction(BaseAction action) {
    mAutoStartAction = action;
    // A tail without a head is rejected. With no chain, this activity is both head and tail, so
    // running the chain starts the auto-start action directly; otherwise the activity is linked
    // after the current tail.
    if ((mFirstChainAction == null) && (mEndChainAction != null)) {
      Log.w("First action cannot be null if end action is not "
          + "null");
      throw new IllegalStateException(
          "Unable to execute chain actions");
    }
    if ((mFirstChainAction == null) && (mEndChainAction == null)) {
      mFirstChainAction = this;
      mEndChainAction = this;
    } else {
      mEndChainAction.setNext(this);
    }
  }

  protected void retryExecutingAction() {
    if (mExecutingAction != null) {
      mExecutingAction.retry();
    } else {
      Log.d("No executing action.");
    }
  }

  protected void initiateGetAuthToken(AuthService authService) {
    // A cached token completes at once and leads to doRetry. A miss counts an attempt and asks for
    // credentials unless a request with the same code is outstanding; the answer comes back in
    // onActivityResult under the service's auth code.
    String authToken =
        mApplication.getCachedAuthToken(authService);
    if (authToken != null) {
      onAuthTokenComplete(authService, authToken);
      return;
    }
    ++mNumAuthAttempts;
    if (mNumAuthAttempts > MAX_AUTH_ATTEMPTS) {
      Log.e("Too many login attempts.");
      setResult(RESULT_CANCELED);
      finish();
    }

    int authCode = authService.getAuthCode();
    // authCode is boxed to an Integer here, so contains and add compare by value.
    if (!mOutstandingAuthRequests.contains(authCode)) {
      mOutstandingAuthRequests.add(authCode);
      GoogleLoginServiceHelper.getCredentials(this, authCode, null,
          authService.isRequireGoogle(), authService.getServiceName(), true);
    }
  }

  protected void onAuthTokenComplete(AuthService authService, String authToken) {
    onAuthTokenComplete(authService, authToken, true);
  }

  protected final void onAuthTokenComplete(AuthService authService,
      String authToken, boolean retry) {
    // A null token is only logged. A token is cached for its service and, when retry is true,
    // doRetry runs the executing action again, or else the whole chain from its head.
    if (authToken != null) {
      mApplication.setCachedAuthToken(authService, authToken);
      if (retry) {
        // Retry the current action.
        doRetry();
      }
    } else {
      Log.d("null auth token.");
    }
  }

  protected void doRetry() {
    if (mExecutingAction != null) {
      mExecutingAction.retry();
    } else if (mFirstChainAction != null) {
      mFirstChainAction.runAction(this);
    } else {
      Log.d("No action to start or retry.");
    }
  }

  protected void invalidateAuthToken(AuthService authService) {
    // The cached token is read before it is cleared so the same token can be passed for
    // invalidation; the result comes back under the invalidate code, and onActivityResult then
    // requests a new token.
    String authToken = mApplication.getCachedAuthToken(authService);
    mApplication.invalidateCachedAuthToken(authService);
    GoogleLoginServiceHelper.invalidateAuthToken(this,
        authService.getInvalidateCode(), authToken);
  }

  protected boolean haveAuthToken(AuthService authService) {
    String authToken = mApplication.getCachedAuthToken(authService);
    return authToken != null;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.base, menu);
    // hide the home item if we're on the main activity
    if (this instanceof AssetBrowserActivity) {
      // The menu item that would open the current screen is hidden: home on the browser activity,
      // my downloads on the downloads activity.
      menu.findItem(R.id.home_menu_item).setVisible(false);
    }
    if (this instanceof MyDownloadsActivity) {
      menu.findItem(R.id.my_stuff_menu_item).setVisible(false);
    }

    return true;
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    switch (item.getItemId()) {
      case R.id.help_info_menu_item:
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
      case R.id.home_menu_item: {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, AssetBrowserActivity.class);
        // CLEAR_TOP returns to an existing browser activity in the task by finishing the
        // activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        return true;
        }
      case R.id.my_stuff_menu_item: {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, MyDownloadsActivity.class);
        // REORDER_TO_FRONT brings an existing downloads activity forward without finishing the
        // others.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        return true;
        }
      case R.id.search_menu_item:
        startSearch(null, false, null, false);
        return true;
      default:
        // Other items go to the controller by item id first, then to the default handling, whose
        // return value is used.
        if (mController != null) {
          mController.handleRequest(item.getItemId(), this);
        }
        return super.onMenuItemSelected(featureId, item);
    }
  }

  /**
   * Opens the specified URL.
   *
   *
   * @param url The URL to open
   */
  protected void openUrl(String url) {
    Uri uri = Uri.parse(url);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // Passing this package as the browser application id lets the browser reuse one window for
    // links opened from this app.
    intent.putExtra("com.android.browser.application_id", getPackageName());
    startActivity(intent);
  }

  /**
   * Called by the local asset database, possibly off the main thread; the update is posted so
   * updateStateDependentUi runs on the handler's thread.
   */
  public void onAssetStateChanged(final String serverAssetId,
      final LocalAssetInfo.AssetState newState) {
    // Update the UI on the main thread.
    mHandler.post(new Runnable() {
      public void run() {
        updateStateDependentUi(serverAssetId, newState);
      }
    });
  }

  /**
   * Represents an action whose requests run on a background thread and whose
   * results are displayed on the UI thread.
   */
  public abstract static class BaseAction implements Runnable {

    /**
     * Optional replacement for the request manager's doRequests; when set, run() calls it with the
     * action's request manager on the worker thread.
     */
    public interface ActionRunnable {
      void run(RequestManager requestManager) throws ApiException, IOException;
    }

    protected BaseActivity mBaseActivity;
    protected RequestManager mActionRequestManager;
    /**
     * volatile because cancel sets it on the main thread while run() checks it on the worker
     * thread.
     */
    protected volatile boolean mCanceled = false;
    /**
     * When true, executeAction neither resets the request manager nor calls prepare, so the
     * requests already queued run again.
     */
    protected final boolean mReuseRequestManager;
    protected ActionRunnable mActionRunnable;

    /**
     * mTriedLoadFromCache records that prepare already ran for a cache attempt; mLoadedFromCache
     * means the results are on screen and only the sub action remains.
     */
    private boolean mTriedLoadFromCache = false;
    private boolean mLoadedFromCache = false;

    /**
     * Creates an action without an activity. The activity and request manager
     * must be supplied later through setActivity or setRequestManager.
     */
    public BaseAction() {
      super();
      // mBaseActivity stays null until setActivity; start, retry and cancel lock on it, so
      // setActivity has to come before any of them.
      mReuseRequestManager = false;
    }

    /**
     * Creates an action that uses the request manager of the given activity.
     */
    public BaseAction(BaseActivity baseActivity, boolean reuseRequestManager) {
      setActivity(baseActivity);
      mReuseRequestManager = reuseRequestManager;
    }

    public BaseAction(BaseActivity baseActivity) {
      this(baseActivity, false);
    }

    public void setActivity(BaseActivity baseActivity) {
      mBaseActivity = baseActivity;
      // Copies the activity's request manager, so the actions of one activity share it unless
      // setRequestManager supplies another.
      mActionRequestManager = baseActivity.mRequestManager;
    }

    public void setRequestManager(RequestManager requestManager) {
      mActionRequestManager = requestManager;
    }

    public void setActionRunnable(ActionRunnable actionRunnable) {
      mActionRunnable = actionRunnable;
    }

    protected void setLoadedFromCache(boolean loadedFromCache) {
      mLoadedFromCache = loadedFromCache;
    }

    protected void setTriedLoadFromCache(boolean triedLoadFromCache) {
      mTriedLoadFromCache = triedLoadFromCache;
    }

    /**
     * Prepares requests.
     */
    public abstract void prepare();

    /**
     * Displays the results.
     */
    protected abstract void displayResults();

    /**
     * Determine activity status.
     *
     * @return True if this action is the currently executing action.
     */
    public boolean isActive() {
      // Locks the activity, the monitor also held by start, retry, executeAction and cancel, so
      // the executing action can't change during the check.
      synchronized (mBaseActivity) {
        return mBaseActivity.mExecutingAction == this;
      }
    }

    /**
     * Called when request has completed execution. Executes in worker thread.
     *
     * @param success True upon success and False otherwise.
     */
    protected void onRequestComplete(final boolean success) {
    }

    /**
     * Start the action.
     *
     * If the action was loaded from cache, only its sub action is executed.
     */
    public void start() {
      synchronized (mBaseActivity) {
        // One action per activity: a start while this or another action is executing is logged and
        // dropped, not queued.
        if (isActive()) {
          Log.d("Cannot start an action more than once at the "
              + "same time.");
        } else if (mBaseActivity.mExecutingAction != null) {
          Log.d("Cannot start more than one action at a time.");
        } else {
          mBaseActivity.mExecutingAction = this;
          // Clearing the flag lets a canceled action be started again.
          mCanceled = false;
          executeAction();
        }
      }
    }

    /**
     * Retry the action.
     */
    public void retry() {
      synchronized (mBaseActivity) {
        // Retry needs the action to still be executing and not canceled. mExecutingAction stays
        // set after a failure or an auth failure, which is what makes retry possible; it is
        // cleared on success and on cancel.
        if (!isActive()) {
          Log.d("Cannot retry an action that is not "
              + "active.");
        } else if (mCanceled) {
          Log.d("Cannot retry an action that is canceled.");
        } else {
          executeAction();
        }
      }
    }

    // Executes the action, resetting the request manager unless the action
    // tried the cache or reuses the current request manager.
    private void executeAction() {
      synchronized (mBaseActivity) {
        // An action already shown from the cache frees the executing slot and only schedules its
        // sub action; no request thread is started.
        if (mLoadedFromCache) {
          mBaseActivity.mExecutingAction = null;
          executeSubAction();
        } else {
          if (!mTriedLoadFromCache && !mReuseRequestManager) {
            // If this action hasn't tried to load from cache and it is not
            // reusing the current request manager then reset the request
            // manager.
            mActionRequestManager.reset();
          }
          // Order: hide old error UI, show progress, queue the requests through prepare, then
          // start the worker thread that runs them.
          hideErrorUi();
          displayWaitingUi();
          executePrepare();
          runRequestsInThread();
        }
      }
    }

    private void executePrepare() {
      // prepare is skipped when it already ran during the cache attempt or when the action reuses
      // its request manager.
      if (!mTriedLoadFromCache && !mReuseRequestManager) {
        // If this action hasn't tried to load from cache and it is not
        // reusing the current request manager then prepare the action.
        prepare();
      }
    }

    /**
     * Core of display results logic.
     */
    public void executeDisplayResults() {
      // Runs on the handler thread after success. The sub action is posted so it starts after
      // mExecutingAction has been cleared; otherwise start would reject it.
      displayResults();
      executeSubAction();
    }

    private void executeSubAction() {
      // Post the sub action on to the message queue so that it starts after
      // the current action completes.
      mBaseActivity.mHandler.post(new Runnable() {
        public void run() {
          BaseAction subAction = getSubAction();
          if (subAction != null) {
            subAction.start();
          }
        }
      });
    }

    protected BaseAction getSubAction() {
      // Default implementation returns null.
      return null;
    }

    /**
     * Cancel the action.
     */
    public void cancel() {
      synchronized (mBaseActivity) {
        // Marks the action canceled so run() posts no result, resets the request manager and frees
        // the executing slot. The worker thread is not interrupted; run() checks mCanceled once
        // the requests return.
        if (isActive()) {
          mCanceled = true;
          hideErrorUi();
          hideWaitingUi();
          mActionRequestManager.reset();
          mBaseActivity.mExecutingAction = null;
        } else {
          Log.d("Cancel called on action that is not active.");
        }
      }
    }

    private void runRequestsInThread() {
      // Each execution starts a new thread that runs this action's run().
      BackgroundThread thread = new BackgroundThread(this);
      thread.setName("Vending.BaseAction");
      thread.start();
    }

    protected void displayWaitingUi() {
      mBaseActivity.showIndeterminateProgress();
    }

    protected void hideWaitingUi() {
      mBaseActivity.hideIndeterminateProgress();
    }

    protected void displayErrorUi(Throwable t) {
      String msg;
      String title;
      // CatalogNetworkException is tested before IOException, so it gets its own message; anything
      // that is neither gets the general message. Every branch ends in the retry panel.
      if (t instanceof CatalogNetworkException) {
        title = mBaseActivity.getString(R.string.networking_error_title);
        msg = mBaseActivity.getString(R.string.catalog_networking_error);
        Log.i("Catalog network error in " + getClass().getName(), t);
      } else if (t instanceof IOException) {
        title = mBaseActivity.getString(R.string.networking_error_title);
        msg = mBaseActivity.getString(R.string.networking_error);
        Log.i("Server error in " + getClass().getName(), t);
      } else {
        title = mBaseActivity.getString(R.string.general_error_title);
        msg = mBaseActivity.getString(R.string.general_error);
        Log.i("General error in " + getClass().getName(), t);
      }
      mBaseActivity.showRetryPanel(title, msg);
    }

    protected void hideErrorUi() {
    }

    public void run() {
      // Runs on the worker thread and sorts the outcome into success, auth failure, or some other
      // throwable that is kept for the error UI.
      boolean success = false;
      boolean authFailure = false;
      Throwable exception = null;
      if (!mCanceled) {
        SystemClock.elapsedRealtime();
        try {

          if (mActionRunnable != null) {
            mActionRunnable.run(mActionRequestManager);
          } else {
            mActionRequestManager.doRequests();
          }
          success = true;
          Log.event("BaseAction doRequests %s", this);
        } catch (AuthFailureException e) {
          authFailure = true;
          Log.d(e, "AuthFailureException: ");
        } catch (ApiException e) {
          exception = e;
          Log.d(e, "ApiException: ");
        } catch (IOException e) {
          exception = e;
          Log.d(e, "IOException: ");
        } catch (Throwable t) {
          exception = t;
          Log.e("Uncaught runtime error in doRequests(): " + t, t);
        }

        // Called on the worker thread for success and failure alike, before the cancel check.
        onRequestComplete(success);

        // Checked again after the requests, because cancel may arrive while they run; a canceled
        // action posts nothing.
        if (!mCanceled) {
          final boolean finalSuccess = success;
          final boolean finalAuthFailure = authFailure;
          final Throwable finalException = exception;
          Runnable resultHandler = new Runnable() {
              public void run() {
                try {
                  // An auth failure only invalidates the ANDROID token. When the invalidation
                  // result reaches onActivityResult, a new token is requested, and its completion
                  // calls doRetry, which retries this still-executing action.
                  if (finalAuthFailure) {
                    Log.i("Invalidating auth token.");
                    mBaseActivity.invalidateAuthToken(AuthService.ANDROID);
                  } else {
                    if (finalSuccess) {
                      // The slot is cleared before display so that the sub action, or a new start
                      // from displayResults, can run.
                      mBaseActivity.mExecutingAction = null;
                      hideWaitingUi();
                      executeDisplayResults();
                    } else {
                      hideWaitingUi();
                      displayErrorUi(finalException);
                    }
                  }
                } catch (Throwable t) {
                  // A throwable from displayResults or from the error path lands here and shows an
                  // error panel; if the success path already cleared mExecutingAction, the retry
                  // button finds no executing action.
                  hideWaitingUi();
                  displayErrorUi(t);
                  Log.e("Uncaught runtime error in onComplete(): "
                      + t, t);
                }
              }
          };
          mBaseActivity.mHandler.post(resultHandler);
        }
      }
    }
  }

  /**
   * Loads asset info for the given asset ids into an adapter.
   *
   */
  public abstract class AssetInfoLoader extends BaseAction {

    private final AssetService mAssetService;
    private final Iterable<String> mAssetIds;
    private final boolean mLoadExtendedInfo;
    private final AssetItemAdapter mAssetAdapter;
    private int mNumAssets;

    public AssetInfoLoader(Iterable<String> assetIds,
        AssetItemAdapter assetAdapter, boolean loadExtendedInfo) {
      // Uses the outer activity, so the loader shares that activity's request manager, which the
      // AssetService wraps.
      super(BaseActivity.this);
      mAssetIds = assetIds;
      mNumAssets = 0;
      mAssetService =
          new AssetService(mActionRequestManager,
              ServiceLocator.getCacheManager());
      mAssetAdapter = assetAdapter;
      mLoadExtendedInfo = loadExtendedInfo;
    }

    public AssetInfoLoader(BaseActivity baseActivity,
        String assetId, AssetItemAdapter assetAdapter,
        boolean loadExtendedInfo) {
      this(Collections.singletonList(assetId), assetAdapter,
          loadExtendedInfo);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void prepare() {
      AssetRequest request = new AssetRequest();
      mNumAssets = 0;
      // Counts the ids while queuing them so displayResults can compare with what the adapter
      // received; the count starts at zero on each prepare.
      for (String assetId : mAssetIds) {
        request.addAssetId(assetId);
        ++mNumAssets;
      }
      request.setRetrieveExtendedInfo(mLoadExtendedInfo);
      mAssetService.queueGetAssets(request, mAssetAdapter);
    }

    @Override
    public void displayResults() {
      // A shortfall is only logged; the adapter keeps whatever was loaded.
      if (mAssetAdapter.getCount() != mNumAssets) {
        Log.w("Couldn't load all assets: " + mNumAssets + " "
            + mAssetAdapter.getCount());
      }
    }
  }

  public void postRunnable(Runnable runnable) {
    mHandler.post(runnable);
  }

  public void showWaitPanel(CharSequence messageIn) {
    // The message is stored in the registered progress accessor before the dialog is shown or
    // queued.
    mProgressDialogAccessor.setMessage(messageIn);
    displayDialog(mProgressDialogAccessor);
  }

  public void hideWaitPanel() {
    hideDialog(mProgressDialogAccessor);
  }

  public void deferResultHandling(final int requestCode, final int resultCode) {
    // Holds one result; a second call before handling overwrites the first.
    mSavedRequestCode = requestCode;
    mSavedResultCode = resultCode;
  }

  protected void handleDeferredResultIfNecessary() {
    // The stored result is consumed even when the controller is not a ResultsController.
    if (mSavedResultCode != NO_DEFERRED_RESULT) {
      if (mController instanceof ResultsController) {
        ((ResultsController) mController).handleResult(mSavedRequestCode,
            mSavedResultCode, this);
      }
      mSavedResultCode = NO_DEFERRED_RESULT;
    }
  }

  /** {@inheritDoc} */
  public void runAction(ActivityAccessor activityAccessor) {
    // Invoked as the last link of the chain; starts the auto-start action if one was set.
    if (mAutoStartAction != null) {
      mAutoStartAction.start();
      Log.event("BaseActivity completed chain");
    }
  }

  /** {@inheritDoc} */
  public void setNext(ChainAction action) {
    // This activity is always the last action in the chain.
  }

  public void showIndeterminateProgress() {
    setProgressBarIndeterminateVisibility(true);
  }

  public void hideIndeterminateProgress() {
    setProgressBarIndeterminateVisibility(false);
  }

  protected void showRetryPanel(CharSequence title, CharSequence message) {
    AlertUtil.displayTitleMessageDialog(this,
        mRetryPanelAccessor, title, message,
        getString(R.string.retry),
        getString(R.string.cancel));
  }

  protected void maybeDisplayMessage(Intent intent) {
    // Shows the intent's message once per intent: the flag survives instance state and is reset by
    // onNewIntent. A missing message_body extra gives a null body.
    if (intent.hasExtra("message_title") && !mIntentMessageShown) {
      String title = intent.getStringExtra("message_title");
      String body = intent.getStringExtra("message_body");
      displayAlertMessage(title, body);
      mIntentMessageShown = true;
    }
  }

  /**
   * Extracts the auth token from a credentials result. Finishes the activity
   * if the request was canceled.
   */
  private String completeGetAuthToken(int resultCode, Intent data) {
    String authToken = null;
    // RESULT_OK reads the authtoken extra, RESULT_CANCELED finishes the activity, and any other
    // code returns null, which onAuthTokenComplete only logs.
    if (resultCode == RESULT_OK) {
      Bundle bundle = data.getExtras();
      if (bundle != null) {
        authToken = bundle.getString("authtoken");
      }
    } else if (resultCode == RESULT_CANCELED) {
      setResult(RESULT_CANCELED);
      Log.d("auth result is RESULT_CANCELED");
      finish();
    }
    return authToken;
  }

  /**
   * Action that can try to load its results from the cache before running
   * its requests.
   */
  public abstract static class CacheCheckingBaseAction extends BaseAction {

    public CacheCheckingBaseAction(BaseActivity baseActivity) {
      super(baseActivity);
    }

    /**
     * Try to load data from the cache. If it succeeds, call displayResults.
     */
    public void tryLoadFromCacheAndDisplay() {
      // Marks the cache attempt first, so a later start neither resets the request manager nor
      // prepares again, then runs the queued requests against the cache only. When the subclass
      // reports success, start skips the network and runs only the sub action.
      setTriedLoadFromCache(true);
      prepare();
      mActionRequestManager.doRequestsFromCache();
      boolean loadedFromCache = isLoadedFromCache();
      setLoadedFromCache(loadedFromCache);
      if (loadedFromCache) {
        displayResults();
      }
    }

    public abstract boolean isLoadedFromCache();

  }

  /* Display a warning dialog when background data usage is turned off. */
  private class BackgroundDataDialogAccessor implements DialogAccessor {

    /**
     * Opens the system sync settings; CLEAR_WHEN_TASK_RESET removes that screen from this task
     * when the task is reset. The negative button finishes the activity.
     */
    private static final String SYNC_SETTINGS_ACTION = "android.settings.SYNC_SETTINGS";
    private static final String SYNC_SETTINGS_CATEGORY = "android.intent.category.DEFAULT";

    @Override
    public Dialog create() {
      Context context = getContext();
      return new AlertDialog.Builder(context)
        .setTitle(context.getString(R.string.background_data_prompt_title))
        .setMessage(context.getString(R.string.background_data_prompt_message))
        .setCancelable(false)
        .setPositiveButton(R.string.background_data_prompt_ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  Intent intent =
                      new Intent(SYNC_SETTINGS_ACTION).addCategory(SYNC_SETTINGS_CATEGORY)
                      .setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                  startActivity(intent);
                }
              })
        .setNegativeButton(R.string.background_data_prompt_cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  finish();
                }
              }).create();
    }

    /**
     * The accessor is never registered, so this class calls only create on it; prepare and the
     * state methods are left empty.
     */
    @Override
    public void prepare(Dialog dialog) {
    }

    @Override
    public void saveState(Bundle outState, int dialogNumber) {
    }

    @Override
    public void restoreState(Bundle savedInstanceState, int dialogNumber) {
    }
  }
}

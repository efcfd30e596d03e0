/*
 * Turns user actions on an asset details screen into intents, queued server actions and screen
 * updates, and routes the results of sub-activities back into follow-up steps. handleRequest reads
 * the asset from the accessor's shared parameters under "asset" and dispatches on an ACTION_ code,
 * while handleResult does the same for the request codes given to startActivityForResult. The
 * install path runs in order: installed-package test, storage preflight, dangerous-permission
 * confirmation when needed, then either the buy page or a queued download, after which the
 * downloads screen opens and this screen finishes. Rating and review changes pass through the
 * shared parameters map, which ModifyCommentAction updates before signalling the screen with
 * UPDATE_ codes.
 */
package com.android.vending.controller;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.RemoteException;
import android.webkit.URLUtil;

import com.android.vending.AssetPermissionsSubActivity;
import com.android.vending.BaseActivity;
import com.android.vending.BuyPageActivity;
import com.android.vending.CommentsActivity;
import com.android.vending.Consts;
import com.android.vending.FlagContentActivity;
import com.android.vending.GetAssetAsynchRequest;
import com.android.vending.MyDownloadsActivity;
import com.android.vending.R;
import com.android.vending.SearchAssetListActivity;
import com.android.vending.ServiceLocator;
import com.android.vending.UninstallActivity;
import com.android.vending.VendingApplication;
import com.android.vending.api.AssetService;
import com.android.vending.api.LocalAssetDatabase;
import com.android.vending.api.ModifyCommentService;
import com.android.vending.api.RefundService;
import com.android.vending.model.Asset;
import com.android.vending.model.Comment;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.model.ModifyCommentRequest;
import com.android.vending.model.RefundRequest;
import com.android.vending.model.RefundResponse;
import com.android.vending.util.CommentUtil;
import com.android.vending.util.Log;
import com.android.vending.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

/**
 * The controller for the asset information display
 */
public class AssetInfoActivityController implements ResultsController {

    /**
     * Request codes given to startActivityForResult and matched again in handleResult; each
     * sub-activity's result must come back under its own code for the right follow-up to run.
     */
    public static final int CONFIRM_PERMISSIONS_REQUEST = 0;
    public static final int BUY_DOWNLOAD_REQUEST = 1;
    public static final int FLAG_CONTENT_REQUEST = 2;
    public static final int UNINSTALL_REQUEST = 3;
    public static final int VIEW_PERMISSIONS_REQUEST = 4;
    public static final int VIEW_COMMENTS_REQUEST = 5;


    /**
     * Codes passed to ActivityAccessor.updateActivity to tell the screen which part of its state
     * changed; the screen decides how to react to each one.
     */
    public static final int UPDATE_RATING_CHANGED = 0;
    public static final int UPDATE_REVIEW_CHANGED = 1;
    public static final int UPDATE_RATING_DELETED = 2;
    public static final int UPDATE_REPLACING_APP = 3;
    public static final int UPDATE_CHECKSPACE_STARTED = 4;
    public static final int UPDATE_CHECKSPACE_FINISHED = 5;
    public static final int UPDATE_REFUNDED = 6;
    public static final int UPDATE_NOT_REFUNDABLE = 7;
    public static final int UPDATE_NOT_REFUNDABLE_WARNING = 8;
    public static final int UPDATE_COMMENTS = 9;


    /**
     * Request ids accepted by handleRequest; any value not matched there, including
     * ACTION_UNKNOWN, falls to the default branch and does nothing.
     */
    public static final int ACTION_UNKNOWN = -1;
    public static final int ACTION_INSTALL = 0;
    public static final int ACTION_REFUND = 1;
    public static final int ACTION_UNINSTALL = 2;
    public static final int ACTION_BUY = 3;
    public static final int ACTION_LAUNCH = 4;
    public static final int ACTION_FLAG_ITEM = 5;
    public static final int ACTION_EMAIL_CONTACT = 6;
    public static final int ACTION_CANCEL_DOWNLOAD = 7;
    public static final int ACTION_VIEW_PUBLISHER_APPS = 8;
    public static final int ACTION_VIEW_SECURITY_PERMISSIONS = 9;
    public static final int ACTION_VIEW_COMMENTS = 10;
    public static final int ACTION_CLEAR_REVIEW = 11;
    public static final int ACTION_COMMENT_ENTERED = 12;
    public static final int ACTION_RATING_ENTERED = 13;
    public static final int ACTION_REPLACE = 14;
    public static final int ACTION_WEBSITE_CONTACT = 15;
    public static final int ACTION_PHONE_CONTACT = 16;
    public static final int ACTION_DOINSTALL = 17;

    public AssetInfoActivityController() {
    }

    /**
     * The asset is fetched from shared parameters before dispatch; a missing one is only logged,
     * and each handler receives whatever value was found. Install and buy share one path: if the
     * package is already on the device the screen is told UPDATE_REPLACING_APP and nothing is
     * installed yet, otherwise the storage check starts.
     */
    public void handleRequest(int requestId, ActivityAccessor activityAccessor) {
        Asset selected = (Asset) activityAccessor.getSharedParameters().get("asset");
        if (selected == null) {
            Log.w("asset is null");
        }

        Context context = activityAccessor.getContext();

        switch (requestId) {
            case ACTION_INSTALL:
            case ACTION_BUY:
                if (isPackageAlreadyInstalled(context, selected)) {
                    handlePackageAlreadyInstalled(activityAccessor, selected);
                } else {
                    handleCheckForEnoughSpace(activityAccessor, selected);
                }
                break;
            case ACTION_REFUND:
                handleRefund(activityAccessor, selected);
                break;
            case ACTION_UNINSTALL:
                handleUninstall(activityAccessor, selected);
                break;
            // Skips the installed-package test and goes straight to the storage preflight, so an
            // already installed package can be reinstalled.
            case ACTION_REPLACE:
                handleCheckForEnoughSpace(activityAccessor, selected);
                break;
            case ACTION_LAUNCH:
                handleLaunch(activityAccessor, selected);
                break;
            case ACTION_FLAG_ITEM:
                handleFlagItem(activityAccessor, selected);
                break;
            case ACTION_EMAIL_CONTACT:
                handleEmailContact(activityAccessor, selected);
                break;
            case ACTION_CANCEL_DOWNLOAD:
                handleCancelDownload(activityAccessor, selected);
                break;
            case ACTION_VIEW_PUBLISHER_APPS:
                handleViewPublisherApps(activityAccessor, selected);
                break;
            case ACTION_VIEW_SECURITY_PERMISSIONS:
                handleViewSecurityPermissions(activityAccessor, selected);
                break;
            case ACTION_VIEW_COMMENTS:
                handleViewComments(activityAccessor, selected);
                break;
            case ACTION_CLEAR_REVIEW:
                handleClearReview(activityAccessor, selected);
                break;
            case ACTION_COMMENT_ENTERED:
                handleModifyComment(activityAccessor, selected);
                break;
            case ACTION_RATING_ENTERED:
                handleModifyRating(activityAccessor, selected);
                break;
            case ACTION_WEBSITE_CONTACT:
                handleWebsiteContact(activityAccessor, selected);
                break;
            case ACTION_PHONE_CONTACT:
                handlePhoneContact(activityAccessor, selected);
                break;
            case ACTION_DOINSTALL:
                handleDoInstall(activityAccessor, selected);
                break;

            default:
                break;
        }
    }

    /**
     * The first switch only checks resultCode: OK, canceled and 10 are expected, and anything else
     * is logged but still processed. Without an asset in shared parameters the result is handed to
     * deferResultHandling with the same codes instead of being dropped, and nothing else runs
     * here.
     */
    public void handleResult(int requestCode, int resultCode, ActivityAccessor activityAccessor) {
        Asset selected = (Asset) activityAccessor.getSharedParameters().get("asset");
        switch (resultCode) {
            case Activity.RESULT_OK:
            case Activity.RESULT_CANCELED:
            case 10:
                break;
            default:
                Log.e("Unexpected activity result: " + resultCode);
        }
        if (selected == null) {
            activityAccessor.deferResultHandling(requestCode, resultCode);
            return;
        }
        // Most requests act only on RESULT_OK, so a canceled permission screen or buy page ends
        // the install flow without any message; VIEW_PERMISSIONS_REQUEST needs no follow-up at
        // all.
        switch (requestCode) {
            case CONFIRM_PERMISSIONS_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    handleConfirmForPermissions(activityAccessor, selected);
                }
                break;

            case BUY_DOWNLOAD_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    handleBuyDownload(activityAccessor, selected);
                }
                break;

            case FLAG_CONTENT_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    handleFlagContentComplete(activityAccessor);
                }
                break;

            case UNINSTALL_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    handleUninstallComplete(activityAccessor);
                }
                break;

            case VIEW_PERMISSIONS_REQUEST:
                break;

            case VIEW_COMMENTS_REQUEST:
                // the comments activity reports changed comments with result code 10
                if (resultCode == 10) {
                    handleCommentsChanged(activityAccessor);
                }
                break;
            default:
                Log.e("Unexpected activity requestCode: " + requestCode);
                break;
        }
    }

    /**
     * Shows the refunding toast at once, then hands a RefundAction to the accessor to run; the
     * outcome is reported later in RefundAction.displayResults.
     */
    private void handleRefund(ActivityAccessor activityAccessor, Asset selected) {
        activityAccessor.displayToast(R.string.refunding);

        RefundAction refundAction = new RefundAction(activityAccessor);
        refundAction.setAsset(selected);
        activityAccessor.startAction(refundAction);
    }

    /**
     * Passing null for both rating and comment is what makes ModifyCommentAction send a delete
     * request; the local keys are dropped first so the shared map no longer holds the old review.
     */
    private void handleClearReview(ActivityAccessor activityAccessor, Asset selected) {
        // clear the rating and comment information from the map
        activityAccessor.getSharedParameters().remove("rating");
        activityAccessor.getSharedParameters().remove("comment");

        // queue the actual clear review
        activityAccessor.startAction(new ModifyCommentAction(
                getIdDeferToLocal(selected), null, null, activityAccessor));
    }

    /**
     * Reads the rating stored under "rating" and queues it with a null comment, so the Comment
     * sent carries only the rating; the value is unboxed from Integer, so the key must be set
     * before this runs.
     */
    private void handleModifyRating(ActivityAccessor activityAccessor, Asset selected) {
        int rating = (Integer) activityAccessor.getSharedParameters().get("rating");
        activityAccessor.startAction(new ModifyCommentAction(
                getIdDeferToLocal(selected), rating, null, activityAccessor));
    }

    /**
     * Counterpart of handleModifyRating for the review text stored under "comment"; with a null
     * rating the Comment sent carries only the body.
     */
    private void handleModifyComment(ActivityAccessor activityAccessor, Asset selected) {
        String comment = (String) activityAccessor.getSharedParameters().get("comment");
        activityAccessor.startAction(new ModifyCommentAction(
                getIdDeferToLocal(selected), null, comment, activityAccessor));
    }

    /**
     * Picks the toast text from price alone: free assets get the download-initiated message and
     * paid ones the purchase-initiated message, then the shared post-download steps run.
     */
    private void handleBuyDownload(ActivityAccessor activityAccessor, Asset selected) {
        int descriptionId;
        if (selected.isFree()) {
            descriptionId = R.string.asset_browser_download_initiated;
        } else {
            descriptionId = R.string.asset_browser_purchase_initiated;
        }
        postProcessDownload(activityAccessor, descriptionId);
    }

    /**
     * Last step of the install flow. A paid asset the user does not own goes to the buy page, and
     * its RESULT_OK later reaches handleBuyDownload through BUY_DOWNLOAD_REQUEST. A free or owned
     * asset is fetched directly: its pending row is ensured, a GetAssetAsynchRequest is run, and
     * the user is moved on.
     */
    private void handleConfirmForPermissions(ActivityAccessor activityAccessor, Asset selected) {
        if ((!selected.isFree()) && (!selected.isOwnedByUser())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(activityAccessor.getContext(), BuyPageActivity.class);
            intent.putExtra("assetid", getIdFromServer(selected));
            activityAccessor.startActivityForResult(intent, BUY_DOWNLOAD_REQUEST);
        } else {

            if (selected.isInstalled()) {
                // since this is an upgrade clear the timeout
                LocalAssetDatabase assetDb = ServiceLocator.getLocalAssetDatabase();
                assetDb.updateRefundTimeoutOfAsset(selected.getApplicationPackageName(), null);
            }
            ensurePendingDownloadVisible(selected);
            ServiceLocator.getAsynchRequestRunner()
                    .runRequest(new GetAssetAsynchRequest(selected, activityAccessor));
            postProcessDownload(activityAccessor, R.string.asset_browser_download_initiated);
        }
    }

    /**
     * Common tail once a download or purchase has started: sends a heartbeat, drops the cached My
     * Downloads list, toasts the given message, opens MyDownloadsActivity and finishes this
     * screen. The AssetService is built without an action request manager because only its cache
     * invalidation is used here.
     */
    private void postProcessDownload(ActivityAccessor activityAccessor, int descriptionId) {
        // Send a heartbeat
        VendingApplication vendingApp = VendingApplication.getVendingApplication();
        vendingApp.getGTalkServiceHelper().requestSendHeartbeat();

        // clear My Downloads cache
        AssetService assetService = new AssetService(
                null /* actionRequestManager */,
                ServiceLocator.getCacheManager());
        assetService.invalidateMyDownloads();


        // show the description
        activityAccessor.displayToast(descriptionId);
        // launch pending downloads
        Intent intent = new Intent(activityAccessor.getContext(), MyDownloadsActivity.class);
        activityAccessor.startActivity(intent);
        // done with this page
        activityAccessor.finish();
    }

    /**
     * Writes a DOWNLOAD_PENDING row for the asset under its server id unless the local database
     * already has it pending, downloading or installing, so an install already in progress is left
     * untouched. The row starts with an empty URI, and the refund timeout is stored as epoch
     * milliseconds, or null when the asset has none.
     */
    private void ensurePendingDownloadVisible(Asset selected) {
        LocalAssetDatabase assetDb = ServiceLocator.getLocalAssetDatabase();
        String assetId = getIdFromServer(selected);
        LocalAssetInfo.AssetState assetState = assetDb.getStateOfAsset(assetId);
        // Example: a state of DOWNLOADING returns here with no write; any other state, including a
        // null state for an unknown id, goes on to the insert.
        if (assetState == LocalAssetInfo.AssetState.DOWNLOAD_PENDING ||
                assetState == LocalAssetInfo.AssetState.DOWNLOADING ||
                assetState == LocalAssetInfo.AssetState.INSTALLING) {
            return;
        }

        Date refundTimeout = selected.getRefundTimeoutTime();
        VendingApplication vendingApp = VendingApplication.getVendingApplication();
        String referrerPackage = vendingApp.getPackageReferrer(selected.getApplicationPackageName());
        assetDb.insertDownloadPendingAsset(assetId, selected.getApplicationPackageName(),
                Uri.EMPTY,
                selected.getType().getValue(),
                selected.isForwardLocked(),
                (refundTimeout == null) ? null : Long.valueOf(refundTimeout.getTime()),
                referrerPackage);
    }

    private void handleFlagContentComplete(ActivityAccessor activityAccessor) {
        activityAccessor.displayToast(R.string.content_flagged);
    }

    /**
     * Cancels under the local-preferred id, so an asset with local info is cancelled under the
     * server id recorded in that info.
     */
    private void handleCancelDownload(ActivityAccessor activityAccessor, Asset selected) {
        ServiceLocator.getAssetDownloader()
                .cancelDownload(getIdDeferToLocal(selected), activityAccessor.getContext());
    }

    private void handleUninstallComplete(ActivityAccessor activityAccessor) {
        activityAccessor.finish();
    }

    /**
     * Installs nothing; it only signals UPDATE_REPLACING_APP, and a later ACTION_REPLACE request
     * is the path that skips this test and continues to the storage check.
     */
    private void handlePackageAlreadyInstalled(ActivityAccessor activityAccessor, Asset selected) {
        activityAccessor.updateActivity(UPDATE_REPLACING_APP);
    }

    /**
     * Permission gate before the download. Permission info is loaded for the asset, and only when
     * the asset lists at least one permission and one of them is PROTECTION_DANGEROUS does the
     * confirmation screen open, with the list passed under Consts.PERM_INFOS_KEY. Otherwise
     * confirmation counts as given and handleConfirmForPermissions runs at once.
     */
    public void handleDoInstall(final ActivityAccessor activityAccessor,
            final Asset selected) {

        final PackageManager pckManager = activityAccessor.getContext().getPackageManager();
        final ArrayList<PermissionInfo> permInfos = Util.loadPermissionInfo(selected, pckManager);

        if ((selected.getNumPermissions() > 0) && hasDangerousPermissions(permInfos)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(activityAccessor.getContext(), AssetPermissionsSubActivity.class);
            intent.putExtra("assetid", getIdFromServer(selected));
            intent.putExtra(Consts.PERM_INFOS_KEY, permInfos);
            activityAccessor.startActivityForResult(intent, CONFIRM_PERMISSIONS_REQUEST);
            // Exit point: CONFIRM_PERMISSIONS_REQUEST -> handleConfirmForPermissions()
        } else {
            handleConfirmForPermissions(activityAccessor, selected);
        }
    }

    /**
     * Storage preflight. The screen is told UPDATE_CHECKSPACE_STARTED, then
     * PackageManager.freeStorageAndNotify is asked to free requiredSize and report to
     * storageCallback. The callback always sends UPDATE_CHECKSPACE_FINISHED and goes on with the
     * install only if the screen is not paused and storage was freed.
     */
    private void handleCheckForEnoughSpace(final ActivityAccessor activityAccessor,
            final Asset selected) {

        final Context context = activityAccessor.getContext();
        final long requiredSize = selected.getRequiredInstallationSize();
        final PackageManager pckManager = context.getPackageManager();

        activityAccessor.updateActivity(UPDATE_CHECKSPACE_STARTED);

        final IPackageDataObserver storageCallback = new IPackageDataObserver.Stub() {

            @SuppressWarnings("unused")
            public void onRemoveCompleted(final String packageName,
                    final boolean succeeded) {
                // onRemoveCompleted is a binder callback and may arrive off the main thread, so
                // all screen work is posted through the accessor instead of being done here.
                activityAccessor.postRunnable(new Runnable() {
                    public void run() {
                        activityAccessor.updateActivity(UPDATE_CHECKSPACE_FINISHED);

                        // if the activity was paused already, don't process
                        // further
                        if (activityAccessor.isPaused()) {
                            return;
                        }

                        // On success, free or owned assets go straight to the permission gate. For
                        // a paid asset, when the asset says whether the next purchase is
                        // refundable and it is not, the screen gets UPDATE_NOT_REFUNDABLE_WARNING
                        // instead of an install; otherwise the install goes ahead. On failure an
                        // alert titled with the asset shows the not-enough-space text.
                        if (succeeded) {
                            if (selected.isFree() || selected.isOwnedByUser()) {
                                handleDoInstall(activityAccessor, selected);
                                return;
                            }

                            if (selected.hasNextPurchaseRefundable() &&
                                    !selected.isNextPurchaseRefundable()) {
                                activityAccessor.updateActivity(UPDATE_NOT_REFUNDABLE_WARNING);
                            } else {
                                handleDoInstall(activityAccessor, selected);
                            }
                            return;
                        }
                        activityAccessor.displayAlertMessage(selected.getTitle(),
                                context.getString(R.string.not_enough_space));

                    }

                });
            }
        };

        // use reflection to test if freeStorageAndNotify is available; use
        // freeStorageAndNotify() to determine if we have enough storage
        try {
            // The method is looked up by name with a long and an IPackageDataObserver parameter;
            // an exception from either the lookup or the invocation leads to the catch below.
            Method isAvailableMethod = pckManager.getClass()
                    .getMethod("freeStorageAndNotify", Long.TYPE,
                            Class.forName("android.content.pm.IPackageDataObserver"));
            // call the method
            isAvailableMethod.invoke(pckManager, requiredSize, storageCallback);
        } catch (Exception exc) {
            // if the call is unavailable, let the install try.
            Log.w("freeStorageAndNotify unavailable; continuing without storage preflight.", exc);

            // Calling the callback directly still goes through postRunnable, so the flow continues
            // asynchronously just as it would with a real result.
            try {
                // just act like everything is okay
                storageCallback.onRemoveCompleted(context.getPackageName(), true);
            } catch (RemoteException re) {
                // pass on remote exceptions.
            }
        }
    }

    /**
     * Returns true as soon as one entry has a protection level exactly equal to
     * PROTECTION_DANGEROUS; an empty list gives false, and because the test is exact equality, a
     * level carrying extra flag bits does not match.
     */
    private boolean hasDangerousPermissions(ArrayList<PermissionInfo> permInfos) {
        for (PermissionInfo permInfo : permInfos) {
            if (permInfo.protectionLevel == PermissionInfo.PROTECTION_DANGEROUS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only installed assets can be uninstalled; anything else is logged and ignored.
     * UninstallActivity receives both the local-preferred id and the server id, and its RESULT_OK
     * closes this screen through UNINSTALL_REQUEST.
     */
    private void handleUninstall(ActivityAccessor activityAccessor, Asset selected) {
        if (!selected.isInstalled()) {
            Log.w("Tried to uninstall asset which is not installed: " + selected.getId());
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(activityAccessor.getContext(),
                UninstallActivity.class);
        intent.putExtra("assetid", getIdDeferToLocal(selected));
        intent.putExtra("assetidserver", getIdFromServer(selected));
        activityAccessor.startActivityForResult(intent, UNINSTALL_REQUEST);
    }

    /**
     * Launches through the package manager's launch intent for the asset's package; a null package
     * name or a missing launch intent instead shows an alert whose message is R.string.notlaunched
     * formatted with the asset title.
     */
    private void handleLaunch(ActivityAccessor activityAccessor, Asset selected) {
        String appId = selected.getApplicationPackageName();
        Intent intent = null;
        if (appId != null) {
            intent = activityAccessor.getContext().getPackageManager()
                    .getLaunchIntentForPackage(appId);
        }
        if (intent == null) {
            // If asset wasn't an app or launch intent lookup failed
            String formatMessage =
                    activityAccessor.getContext().getString(R.string.notlaunched);
            String message = String.format(formatMessage, selected.getTitle());
            String title = activityAccessor.getContext().getString(R.string.notlaunched_title);
            activityAccessor.displayAlertMessage(title, message);
        } else {
            activityAccessor.startActivity(intent);
        }
    }

    /**
     * Shows the publisher's other assets by starting a search whose query Util builds from the
     * owner id.
     */
    private void handleViewPublisherApps(ActivityAccessor activityAccessor, Asset selected) {
        String ownerId = Util.getSearchQueryForPublisher(selected.getOwnerId());
        Intent intent = new Intent();
        intent.setClass(activityAccessor.getContext(), SearchAssetListActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, ownerId);
        activityAccessor.startActivity(intent);
    }

    /**
     * Opens the same permissions screen used during install, but with during_install_flow set to
     * false; its result under VIEW_PERMISSIONS_REQUEST is ignored.
     */
    private void handleViewSecurityPermissions(ActivityAccessor activityAccessor, Asset selected) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(activityAccessor.getContext(), AssetPermissionsSubActivity.class);
        intent.putExtra("assetid", getIdFromServer(selected));
        intent.putExtra("during_install_flow", false);
        activityAccessor.startActivityForResult(intent, VIEW_PERMISSIONS_REQUEST);
    }

    /**
     * Installed means PackageManager.getApplicationInfo succeeds for the asset's package name,
     * while a null name or NameNotFoundException gives false. Example: an asset with no package
     * name is never treated as installed, so ACTION_INSTALL goes straight to the storage check.
     */
    private boolean isPackageAlreadyInstalled(Context context, Asset selected) {
        String appPackageName = selected.getApplicationPackageName();
        if (appPackageName == null) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            pm.getApplicationInfo(appPackageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException nfe) {
            return false;
        }
    }

    /**
     * FlagContentActivity receives the local-preferred id and whether the user ever installed the
     * asset; its RESULT_OK leads to the content-flagged toast.
     */
    private void handleFlagItem(ActivityAccessor activityAccessor, Asset selected) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(activityAccessor.getContext(),
                FlagContentActivity.class);
        intent.putExtra("assetid", getIdDeferToLocal(selected));
        intent.putExtra("EverInstalled", selected.isEverInstalledByUser());
        activityAccessor.startActivityForResult(intent, FLAG_CONTENT_REQUEST);
    }

    /**
     * A null contact email becomes an empty string, so the mailto intent is still built with an
     * empty address and the asset title as its subject.
     */
    private void handleEmailContact(ActivityAccessor activityAccessor, Asset selected) {
        String emailOrEmpty = selected.getContactEmail();
        if (emailOrEmpty == null) {
            emailOrEmpty = "";
        }
        Uri mailURI = Uri.fromParts("mailto", emailOrEmpty, null);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, mailURI);
        // Pre-populate the subject.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, selected.getTitle());
        activityAccessor.startActivity(emailIntent);
    }

    /**
     * URLUtil.guessUrl normalizes the stored website, and only a result that passes isValidUrl is
     * opened; when no activity can handle it, the failure is logged instead of thrown, and an
     * invalid URL does nothing.
     */
    private void handleWebsiteContact(ActivityAccessor activityAccessor, Asset selected) {
        String url = URLUtil.guessUrl(selected.getContactWebsite());
        if (URLUtil.isValidUrl(url)) {
            Uri webURI = Uri.parse(url);
            Intent webIntent = new Intent(Intent.ACTION_VIEW, webURI);
            try {
                activityAccessor.startActivity(webIntent);
            } catch (ActivityNotFoundException e) {
                Log.w("Invalid url: " + url);
            }
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the contact number filled in; it does not place the call.
     */
    private void handlePhoneContact(ActivityAccessor activityAccessor, Asset selected) {
        Uri telURI = Uri.fromParts("tel", selected.getContactPhone(), null);
        Intent phoneIntent = new Intent(Intent.ACTION_DIAL, telURI);
        activityAccessor.startActivity(phoneIntent);
    }

    /**
     * Passes the server id and the title; the result comes back under VIEW_COMMENTS_REQUEST.
     */
    private void handleViewComments(ActivityAccessor activityAccessor, Asset selected) {
        Intent intent = new Intent();
        intent.setClass(activityAccessor.getContext(), CommentsActivity.class);
        intent.putExtra("assetid", getIdFromServer(selected));
        intent.putExtra("asset_name", selected.getTitle());
        activityAccessor.startActivityForResult(intent, VIEW_COMMENTS_REQUEST);
    }

    private void handleCommentsChanged(ActivityAccessor activityAccessor) {
        activityAccessor.updateActivity(UPDATE_COMMENTS);
    }

    /**
     * Queues one comment change for an asset. Null rating together with null text means delete;
     * otherwise only the non-null parts go into the Comment. prepare updates the shared parameters
     * and signals the screen right after queueing, before any server response, and displayResults
     * does nothing.
     */
    static class ModifyCommentAction extends BaseActivity.BaseAction {

        private final String mAssetId;
        private final ActivityAccessor mActivityAccessor;
        /**
         * Null leaves the review text out of the request.
         */
        private String mCommentString;
        /**
         * Null sends no rating; together with a null comment string it turns the request into a
         * delete.
         */
        private Integer mRating;


        public ModifyCommentAction(final String assetId,final  Integer rating,
                final String commentString,
                ActivityAccessor activityAccessor) {
            super(activityAccessor.getBaseActivity());
            mActivityAccessor = activityAccessor;
            mAssetId = assetId;
            mRating = rating;
            mCommentString = commentString;
        }

        @Override
        public void prepare() {
            ModifyCommentRequest request = new ModifyCommentRequest();
            boolean doDelete = false;
            request.setAssetId(mAssetId);
            // Example: handleClearReview passes null and null, so this branch marks a delete;
            // handleModifyRating with a rating of 4 passes 4 and null, so a Comment with rating 4
            // and no body is sent.
            if (mRating == null && mCommentString == null) {
                doDelete = true;
                request.setDeleteComment(true);
            } else {
                Comment comment = new Comment();
                if (mRating != null) {
                    comment.setRating(mRating);
                }
                if (mCommentString != null) {
                    comment.setBody(mCommentString);
                }
                request.setComment(comment);
            }

            // create the service instance.
            ModifyCommentService commentUpdateService =
                    new ModifyCommentService(mActionRequestManager);

            // queue the comment modification.
            commentUpdateService.queueModifyComment(request);

            // Signals are sent once the request is queued, not when it completes; a request
            // carrying both parts stores both keys and sends both UPDATE_RATING_CHANGED and
            // UPDATE_REVIEW_CHANGED.
            if (doDelete) {
                mActivityAccessor.updateActivity(UPDATE_RATING_DELETED);
            } else {
                if (mRating != null) {
                    mActivityAccessor
                            .getSharedParameters().put("rating", mRating);
                    mActivityAccessor.updateActivity(UPDATE_RATING_CHANGED);
                }
                if (mCommentString != null) {
                    mActivityAccessor
                            .getSharedParameters().put("comment", mCommentString);
                    mActivityAccessor.updateActivity(UPDATE_REVIEW_CHANGED);
                }
            }

            CommentUtil.invalidateCachedCommentsResponses(mAssetId, true);
        }

        @Override
        public void displayResults() {
        }
    }

    /**
     * Sends a refund request for the asset given to setAsset, which must be called before the
     * action runs. displayResults maps the response: OK clears the stored refund timeout and
     * signals UPDATE_REFUNDED, CANNOT_REFUND signals UPDATE_NOT_REFUNDABLE, and any other result
     * only shows the not-refunded text.
     */
    private class RefundAction extends BaseActivity.BaseAction {

        private Asset mAsset;
        private final ActivityAccessor mActivityAccessor;
        RefundService mRefundService;

        public RefundAction(ActivityAccessor activityAccessor) {
            super(activityAccessor.getBaseActivity());
            mActivityAccessor = activityAccessor.getBaseActivity();
            mRefundService = new RefundService(mActionRequestManager);
        }

        public void setAsset(Asset asset) {
            mAsset = asset;
        }

        @Override
        public void prepare() {
            RefundRequest refundRequest = new RefundRequest();
            // Refunds always use the server id, never the id from local asset info.
            refundRequest.setAssetId(getIdFromServer(mAsset));
            mRefundService.queueRefund(refundRequest);
        }

        @Override
        public void displayResults() {
            RefundResponse.Result result = mRefundService.getRefundResponse().getResult();
            String message;
            if (result == RefundResponse.Result.OK) {
                message = mActivityAccessor.getContext().getString(R.string.refunded);
                // since the refund is complete, clear the refund timeout
                LocalAssetDatabase assetDb = ServiceLocator.getLocalAssetDatabase();
                // Cleared by package name with null, the same way an upgrade clears it in
                // handleConfirmForPermissions.
                assetDb.updateRefundTimeoutOfAsset(mAsset.getApplicationPackageName(), null);
                mActivityAccessor.updateActivity(UPDATE_REFUNDED);
            } else {
                if (result == RefundResponse.Result.CANNOT_REFUND) {
                    mActivityAccessor.updateActivity(UPDATE_NOT_REFUNDABLE);
                }
                message = mActivityAccessor.getContext().getString(R.string.notrefunded);
            }
            // A non-null detail from the response replaces both the refunded and not-refunded
            // texts, while the UPDATE_ signals above have already been sent.
            if (mRefundService.getRefundResponse().getResultDetail() != null) {
                message =  mRefundService.getRefundResponse().getResultDetail();
            }
            mActivityAccessor.displayToast(message);
        }
    }

    /**
     * Prefers the server id recorded in the asset's local info when there is one, otherwise the
     * asset's own id; used for cancel, uninstall, flagging and comment changes.
     */
    public static String getIdDeferToLocal(final Asset asset) {
        if (asset.hasLocalAssetInfo()) {
            return asset.getLocalAssetInfo().getServerId();
        } else {
            return asset.getId();
        }
    }

    /**
     * Returns the asset's own id; used for buying, permissions, refunds, comments and pending
     * download rows.
     */
    public static String getIdFromServer(final Asset asset) {
        return asset.getId();
    }
}

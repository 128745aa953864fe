/*
 * Wraps the store's in-app billing service for setup, inventory queries, consumption and
 * purchases. startSetup binds the service, and finishSetup checks billing support before the
 * service is kept in _service. Every later call hands _service to callStore, which runs the store
 * call on a new thread and posts the result back to the main looper. _asyncOperation names the
 * running operation: startAsync sets it, and each operation's main-thread step clears it, except
 * for a launched purchase, which handleActivityResult clears. Purchase data is parsed only after
 * isSignedByStore accepts it.
 */
package com.quadaren.pan.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.quadaren.pan.misc.Tools;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * Talks to the store's billing service, bound by BILLING_SERVICE_ACTION in BILLING_SERVICE_PACKAGE.
 * Store calls run on a worker thread and every listener fires on the main thread, also when the
 * store can't be reached. One asynchronous operation runs at a time; a launched purchase flow lasts
 * until handleActivityResult gets its request code. A purchase counts only when its signature
 * verifies against the public key given to the constructor.
 */
public class IabHelper implements IIabHelper {
    public static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String BILLING_SERVICE_PACKAGE = "com.android.vending";

    // IabHelper's own response codes, beside the store's
    private static final int RESULT_STORE_UNREACHABLE = -1001;
    /**
     * Used when the signature verifies but the purchase data is not valid JSON.
     */
    private static final int RESULT_BAD_RESPONSE = -1002;
    /**
     * Used when handleActivityResult's signature check rejects the purchase.
     */
    private static final int RESULT_VERIFICATION_FAILED = -1003;

    /**
     * Thrown by startAsync and dispose while _asyncOperation is set; the caller has to wait for
     * the running operation's listener first.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** onWorker runs on a worker thread (never with a null store), onMain then on the main thread. */
    private interface StoreCall {
        IabResult onWorker(IInAppBillingService store) throws Exception;

        void onMain(IabResult result);
    }

    private Context _context;
    private String _base64PublicKey;
    /**
     * Bound to the main looper, so onMain and every listener run on the main thread whichever
     * thread posts them.
     */
    private Handler _mainHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection _connection = null;
    private IInAppBillingService _service = null;
    /**
     * Non-null only from startSetup until setup finishes; onServiceConnected uses it to tell a
     * first connection from a reconnection.
     */
    private OnIabSetupFinishedListener _setupListener = null;
    /**
     * Name of the running asynchronous operation, or null; set by startAsync and cleared in
     * main-thread callbacks.
     */
    private String _asyncOperation = null;
    /**
     * Compared in handleActivityResult, so that results of other activity requests are ignored.
     */
    private int _purchaseRequestCode;
    /**
     * Set only once a buy intent was obtained and cleared when the flow ends; null means no
     * purchase flow is waiting.
     */
    private OnIabPurchaseFinishedListener _purchaseListener = null;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context outlives any activity, so the binding is not tied to the
        // activity that created the helper.
        _context = context.getApplicationContext();
        _base64PublicKey = base64PublicKey;
    }

    @Override
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Stored before binding, because onServiceConnected arrives afterwards and must find it.
        _setupListener = listener;
        _connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                if (_setupListener == null) {
                    // reconnected after the store restarted
                    _service = service;
                } else {
                    finishSetup(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The connection stays bound; until onServiceConnected brings a new service, later
                // calls get a null store and fail as unreachable.
                _service = null;
            }

            @Override
            public void onNullBinding(ComponentName name) {
                // The system returned no binder, so setup fails the same way as for an unreachable
                // store.
                finishSetup(null);
            }
        };
        boolean bound;
        try {
            Intent intent = new Intent(BILLING_SERVICE_ACTION).setPackage(BILLING_SERVICE_PACKAGE);
            bound = _context.bindService(intent, _connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Tools.Log("IabHelper: bindService exception - " + e.toString());
            _connection = null;
            bound = false;
        }
        if (!bound) {
            // Without a binding no connection callback will come, so setup is finished here with a
            // failing result.
            finishSetup(null);
        }
    }

    /** Setup succeeds only with a service that supports in-app billing; a null service fails it. */
    private void finishSetup(final IInAppBillingService service) {
        callStore(service, new StoreCall() {
            @Override
            public IabResult onWorker(IInAppBillingService store) throws RemoteException {
                // isBillingSupported's response code becomes the result; only RESULT_OK counts as
                // success.
                return new IabResult(store.isBillingSupported(_context.getPackageName()), "in-app billing support checked");
            }

            @Override
            public void onMain(IabResult result) {
                OnIabSetupFinishedListener listener = _setupListener;
                // Cleared before the listener runs, so any later connection only replaces
                // _service.
                _setupListener = null;
                if (result.isSuccess()) {
                    _service = service;
                } else {
                    // A failed setup releases the binding rather than keeping an unusable service
                    // bound.
                    unbind();
                }
                listener.onIabSetupFinished(result);
            }
        });
    }

    private void callStore(final IInAppBillingService store, final StoreCall call) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                // onMain still runs for a null store, so listeners always hear back even when
                // nothing is connected.
                if (store == null) {
                    result = new IabResult(RESULT_STORE_UNREACHABLE, "the store's billing service is not connected");
                } else {
                    try {
                        result = call.onWorker(store);
                    } catch (Exception e) {
                        result = new IabResult(RESULT_STORE_UNREACHABLE, "the store call failed: " + e);
                    }
                }
                final IabResult finalResult = result;
                _mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        call.onMain(finalResult);
                    }
                });
            }
        }, "IabHelper").start();
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        // A second start before the first listener has fired throws instead of queueing.
        if (_asyncOperation != null) {
            throw new IabAsyncInProgressException("can't start " + operation + " while " + _asyncOperation + " is in progress");
        }
        _asyncOperation = operation;
    }

    private void unbind() {
        // Null after bindService threw or after an earlier unbind, which skips a second
        // unbindService.
        if (_connection != null) {
            _context.unbindService(_connection);
            _connection = null;
        }
        _service = null;
    }

    @Override
    public void dispose() throws IabAsyncInProgressException {
        // Refuses while an operation's listener is still pending.
        if (_asyncOperation != null) {
            throw new IabAsyncInProgressException("can't dispose while " + _asyncOperation + " is in progress");
        }
        unbind();
    }

    /** A key or a signature that can't be read verifies nothing. */
    private boolean isSignedByStore(String purchaseData, String signature) {
        try {
            byte[] key = Base64.decode(_base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            // Verifies SHA1withRSA over the UTF-8 bytes of the purchase JSON exactly as the store
            // sent them; any decoding or key error lands in the catch.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Tools.Log("IabHelper: signature not verified - " + e.toString());
            return false;
        }
    }

    @Override
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // No caller reads SKU details, so only the owned in-app products are queried.
        startAsync("queryInventory");
        callStore(_service, new StoreCall() {
            // Filled on the worker thread and handed to the listener on the main thread; it stays
            // empty when the query fails.
            private Inventory _inventory = new Inventory();

            @Override
            public IabResult onWorker(IInAppBillingService store) throws Exception {
                Bundle owned = store.getPurchases(_context.getPackageName());
                int response = owned.getInt(IInAppBillingService.RESPONSE_CODE);
                // A store refusal returns the store's own code along with an empty inventory.
                if (response != IInAppBillingService.RESULT_OK) {
                    return new IabResult(response, "the store did not list the purchases");
                }
                List<String> data = owned.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_DATA_LIST);
                List<String> signatures = owned.getStringArrayList(IInAppBillingService.INAPP_DATA_SIGNATURE_LIST);
                // Data and signatures are paired by index. An entry whose signature does not
                // verify is dropped silently, while data that cannot be parsed as JSON throws and
                // fails the whole query as unreachable in callStore.
                for (int i = 0; i < data.size(); i++) {
                    if (isSignedByStore(data.get(i), signatures.get(i))) {
                        _inventory.addPurchase(new Purchase(data.get(i)));
                    }
                }
                return new IabResult(IInAppBillingService.RESULT_OK, "inventory queried");
            }

            @Override
            public void onMain(IabResult result) {
                _asyncOperation = null;
                listener.onQueryInventoryFinished(result, _inventory);
            }
        });
    }

    @Override
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    @Override
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("consume");
        callStore(_service, new StoreCall() {
            @Override
            public IabResult onWorker(IInAppBillingService store) throws RemoteException {
                // A null purchase is answered with RESULT_ITEM_NOT_OWNED without calling the
                // store.
                if (purchase == null) {
                    return new IabResult(IInAppBillingService.RESULT_ITEM_NOT_OWNED, "nothing owned to consume");
                }
                // The store's response code decides success; the purchase goes back to the
                // listener either way.
                return new IabResult(store.consumePurchase(_context.getPackageName(), purchase.getToken()), "consume of " + purchase.getSku());
            }

            @Override
            public void onMain(IabResult result) {
                _asyncOperation = null;
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    @Override
    public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) throws IabAsyncInProgressException {
        startAsync("launchPurchaseFlow");
        callStore(_service, new StoreCall() {
            // Written on the worker and read in onMain only when the response was RESULT_OK.
            private PendingIntent _buyIntent;

            @Override
            public IabResult onWorker(IInAppBillingService store) throws RemoteException {
                Bundle buy = store.getBuyIntent(_context.getPackageName(), sku, extraData);
                _buyIntent = buy.getParcelable(IInAppBillingService.BUY_INTENT);
                return new IabResult(buy.getInt(IInAppBillingService.RESPONSE_CODE), "buy intent for " + sku);
            }

            @Override
            public void onMain(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        // Recorded before the intent starts, so handleActivityResult can recognise
                        // the result when it arrives later through the activity.
                        _purchaseRequestCode = requestCode;
                        _purchaseListener = listener;
                        act.startIntentSenderForResult(_buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                        // Returning leaves _asyncOperation set; the flow ends in
                        // handleActivityResult.
                        return;
                    } catch (IntentSender.SendIntentException e) {
                        _purchaseListener = null;
                        result = new IabResult(RESULT_STORE_UNREACHABLE, "the store's purchase screen can't be started: " + e);
                    }
                }
                // Reached after a failed buy intent or a failed start: the operation ends here and
                // the listener gets no purchase.
                _asyncOperation = null;
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False for any result that is not the waiting purchase's, so the activity can handle it
        // itself.
        if (_purchaseListener == null || requestCode != _purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = _purchaseListener;
        // Both are cleared before the listener runs, so the listener can start a new operation
        // such as a consume.
        _purchaseListener = null;
        _asyncOperation = null;
        IabResult result;
        Purchase purchase = null;
        // The checks run in order (cancel or missing data, then the store's code, then the
        // signature, then the JSON), and the first one that fails names the result; e.g. RESULT_OK
        // with a bad signature gives RESULT_VERIFICATION_FAILED and a null purchase.
        if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IInAppBillingService.RESULT_USER_CANCELED, "purchase canceled");
        } else if (data.getIntExtra(IInAppBillingService.RESPONSE_CODE, IInAppBillingService.RESULT_ERROR) != IInAppBillingService.RESULT_OK) {
            result = new IabResult(data.getIntExtra(IInAppBillingService.RESPONSE_CODE, IInAppBillingService.RESULT_ERROR), "the store did not sell the product");
        } else if (!isSignedByStore(data.getStringExtra(IInAppBillingService.INAPP_PURCHASE_DATA), data.getStringExtra(IInAppBillingService.INAPP_DATA_SIGNATURE))) {
            result = new IabResult(RESULT_VERIFICATION_FAILED, "the purchase's signature does not verify");
        } else {
            try {
                purchase = new Purchase(data.getStringExtra(IInAppBillingService.INAPP_PURCHASE_DATA));
                result = new IabResult(IInAppBillingService.RESULT_OK, "purchased");
            } catch (JSONException e) {
                result = new IabResult(RESULT_BAD_RESPONSE, "the purchase data can't be read: " + e);
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }
}

/*
 * Queues remote procedure calls, runs them against the sync server URL taken from the app
 * settings, and hands each outcome to a callback supplied by the caller. SendRequest wraps a call
 * in a queue item. One dispatcher thread, started by StartQueueThread, takes each item and either
 * starts a worker thread or runs the call itself, using a shared in-flight counter guarded by
 * m_connectionsLock. SendRequestAndWait makes the call with retries, maps the reply or failure to
 * an error code and message, and sends broadcasts about server acknowledgement and errors.
 * setContext should run before requests, because singleton setup and every broadcast use the
 * stored context.
 */
package com.zentedor.mdcoder.net;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.SynchronizedQueue;
import com.zentedor.mdcoder.helper.LoginHelper;
import com.zentedor.mdcoder.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.Vector;

public final class RpcDispatch {
    /**
     * Network flag checked before every attempt; in this class only setConnected changes it, so
     * calls report CODE_ERROR_NETWORK until something marks the device connected.
     */
    public static boolean connected = false;

    public static final int CODE_OK = 0;

    /**
     * Failure codes are negative and CODE_OK is zero; the callback receives one of these in its
     * error status.
     */
    public static final int CODE_ERROR_NETWORK = -2000;
    public static final int CODE_ERROR_UNEXPECTED_HTTP = -1000;
    public static final int CODE_ERROR_UNEXPECTED_RESULT = -1001;
    public static final int CODE_ERROR_TIMEOUT = -2001;
    public static final int CODE_ERROR_SERVER_EXCEPTION = -3002;
    public static final int CODE_ERROR_SERVER_ACCESSDENIED = -3003;
    public static final int CODE_ERROR_SERVER_E_EXCEPTION = -3004;

    public static Context context = null;
    /**
     * A null queue means the dispatcher has not been started yet, which SendRequest and setContext
     * both test.
     */
    public static SynchronizedQueue m_rpcQueue = null;
    public static final int MAX_SIMUL_CONNECTS = 3;
    /**
     * Number of calls in flight; each change replaces the Integer object, which is why locking
     * uses the separate fixed m_connectionsLock rather than this field.
     */
    public static Integer m_connections = null;
    private static final Object m_connectionsLock = new Object();

    public static AppSingleton appSingleton = null;

    public RpcDispatch() {
    }

    /**
     * The short overloads pass a null type and allow worker-thread dispatch unless singleThread is
     * given.
     */
    public static void SendRequest(final String methodName, Vector params, final RpcResultCallback callback) {
        SendRequest(methodName, (String) null, params, callback, false);
    }

    public static void SendRequest(final String methodName, Vector params, final RpcResultCallback callback, boolean singleThread) {
        SendRequest(methodName, (String) null, params, callback, singleThread);
    }

    public static void SendRequest(final String methodName, final String type, Vector params, final RpcResultCallback callback) {
        SendRequest(methodName, type, params, callback, false);
    }

    /**
     * Starts the dispatcher on first use, then queues the arguments and returns at once; the
     * result arrives later through the callback, on the dispatcher or a worker thread.
     */
    public static void SendRequest(final String m_methodName, final String m_type, Vector m_params, final RpcResultCallback m_callback, boolean m_singleThread) {
        if (m_rpcQueue == null) {
            StartQueueThread();
        }

        RpcRequestQueueItem rpcRequestInfo = new RpcRequestQueueItem();
        rpcRequestInfo.m_methodName = m_methodName;
        rpcRequestInfo.m_type = m_type;
        rpcRequestInfo.m_params = m_params;
        rpcRequestInfo.m_callback = m_callback;
        rpcRequestInfo.m_singleThread = m_singleThread;
        m_rpcQueue.add(rpcRequestInfo);

    }

    /**
     * Creates the queue and a zero counter before the dispatcher starts reading them, and
     * initialises the app singleton with the stored context, which is still null if setContext has
     * not run.
     */
    public static void StartQueueThread() {
        m_rpcQueue = new SynchronizedQueue();
        m_connections = new Integer(0);
        appSingleton = AppSingleton.getInstance();
        appSingleton.initialize(context);

        new Thread() {
            public void run() {
                do {
                    RpcRequestQueueItem rpcRequest = (RpcRequestQueueItem) m_rpcQueue.take();

                    // A null item is skipped and the loop waits for the next one.
                    if (rpcRequest == null) continue;

                    int connections = 0;

                    synchronized (m_connectionsLock) {
                        connections = m_connections.intValue();
                    }

                    // With fewer than two calls in flight a worker thread takes the request;
                    // otherwise, or when single-thread handling was asked for, the dispatcher runs
                    // it inline and dequeues nothing until it ends. Example: two busy workers give
                    // connections 2, so the next request runs inline, which holds concurrency to
                    // three.
                    if (!rpcRequest.m_singleThread && connections < 2) {
                        // start new background thread for handling request
                        sendInBackground(rpcRequest);
                    } else if (rpcRequest.m_singleThread || connections >= 2) {
                        // handle request in this thread and wait for request to finish
                        sendTracked(rpcRequest);
                    }
                } while (true);
            }
        }.start();
    }

    public static void sendInBackground(final RpcRequestQueueItem item) {
        Thread thread = new Thread() {
            public void run() {
                sendQuietly(item);

                // decrement connect count
                synchronized (m_connectionsLock) {
                    // sendQuietly catches exceptions from the call, so this decrement still runs
                    // when the call fails.
                    m_connections = Integer.valueOf(m_connections.intValue() - 1);
                }
            }
        };

        // increment connect count
        synchronized (m_connectionsLock) {
            // The count rises on the dispatcher thread before start, so the dispatcher's next read
            // already counts this worker even if the worker has not begun.
            m_connections = Integer.valueOf(m_connections.intValue() + 1);
        }

        thread.start();
    }

    /**
     * Counts the inline call while it runs. The catch lets the decrement run after a failure and
     * keeps the dispatcher loop alive.
     */
    public static void sendTracked(RpcRequestQueueItem item) {
        // increment connect count
        synchronized (m_connectionsLock) {
            m_connections = Integer.valueOf(m_connections.intValue() + 1);
        }

        try {
            SendRequestAndWait(item.m_methodName, item.m_type, item.m_params, item.m_callback);
        } catch (Exception exception)
        {
            exception.printStackTrace();
        }

        synchronized (m_connectionsLock) {
            m_connections = Integer.valueOf(m_connections.intValue() - 1);
        }
    }

    public static void sendQuietly(RpcRequestQueueItem item) {
        try {
            SendRequestAndWait(item.m_methodName, item.m_type, item.m_params, item.m_callback);
        } catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Blocks until the call finishes, retrying only after plain I/O errors. The callback runs
     * once, on the attempt that ends the loop, with a null result for every failure.
     */
    public static void SendRequestAndWait(final String m_methodName, final String m_type, final Vector m_params, final RpcResultCallback m_callback) throws Exception {
        // The URL is read on each call, so a changed setting applies to the next request.
        String m_syncServerUrl   = AppSingleton.getInstance().getSettingsManager().getSettings().m_syncServerUrl;

        PowerManager.WakeLock wakeLock = AppSingleton.getInstance().getWakeLock();

        Map result = null;

        boolean bSend = false;
        int send_retries = 0;
        Object retval = null;

        RpcErrorStatus errorStatus = new RpcErrorStatus();

        do {
            HessianWrapper hessianWrapper = new HessianWrapper();
            // Each attempt uses a new wrapper, which is disconnected in the finally block whether
            // or not the loop repeats.
            hessianWrapper.connect(m_syncServerUrl);

            // The wake lock is held for one attempt and released in the finally block, so acquire
            // and release stay paired across retries.
            wakeLock.acquire();

            // only an I/O error asks for another attempt
            bSend = true;

            try {
                // When offline no call is made; the broadcast reports no acknowledgement plus an
                // error.
                if (!isConnected()) {
                    errorStatus.errorCode = CODE_ERROR_NETWORK;
                    errorStatus.errorMsg = AppSingleton.getInstance().getApplicationContext().getResources().getString(R.string.ERROR_NO_NETWORK);

                    broadcastResult(false, true);

                    result = null;
                } else {
                    Log.debug(m_methodName);
                    retval = hessianWrapper.invoke(m_methodName, m_params);

                    // Acknowledgement is broadcast as soon as any reply arrives, before its
                    // content is checked, so a failing reply produces a second broadcast with the
                    // error flag.
                    broadcastResult(true, false);

                    if (retval instanceof Map) {
                        result = (Map) retval;

                        String resultStatus = (String) result.get("ResultStatus");
                        String session = (String) result.get("Session");

                        // An E_EXCEPTION key wins over an access-denied session, which wins over
                        // ResultStatus.
                        if (result.containsKey("E_EXCEPTION")) {
                            errorStatus.errorCode = CODE_ERROR_SERVER_E_EXCEPTION;
                            errorStatus.errorMsg = AppSingleton.getInstance().getApplicationContext().getResources().getString(R.string.ERROR_SERVER_EXCEPTION) + "\n\n" + (String) result.get("E_EXCEPTION");

                            broadcastResult(true, true);

                            result = null;
                        } else if (session != null && session.equals("E_ACCESSDENIED")) {
                            errorStatus.errorCode = CODE_ERROR_SERVER_ACCESSDENIED;

                            // A denied login call gets the invalid-credentials message; other
                            // methods get the generic access-denied text.
                            if (m_methodName.equals("getLoginSession2"))
                                errorStatus.errorMsg = AppSingleton.getInstance().getApplicationContext().getResources().getString(R.string.DIALOG_PROMPT_USERNAME_PASSWORD_NOTVALID);
                            else
                                errorStatus.errorMsg = AppSingleton.getInstance().getApplicationContext().getResources().getString(R.string.ERROR_ACCESS_DENIED);

                            broadcastResult(true, true);

                            result = null;
                        } else {
                            if (resultStatus.equals("S_OK")) {
                                errorStatus.errorCode = CODE_OK;
                                errorStatus.errorMsg = "";
                            } else if (resultStatus.equals("E_EXCEPTION")) {
                                errorStatus.errorCode = CODE_ERROR_SERVER_EXCEPTION;
                                errorStatus.errorMsg = AppSingleton.getInstance().getApplicationContext().getResources().getString(R.string.ERROR_SERVER_EXCEPTION) + "\n\n" + (String) result.get("E_EXCEPTION");

                                broadcastResult(true, true);

                                result = null;
                            } else {
                                errorStatus.errorCode = CODE_ERROR_UNEXPECTED_RESULT;
                                errorStatus.errorMsg = AppSingleton.getInstance().getApplicationContext().getResources().getString(R.string.ERROR_UNEXPECTED_RESULT) + "\n\n" + resultStatus;

                                broadcastResult(true, true);

                                result = null;
                            }
                        }
                    } else {
                        // A reply that is not a Map counts as an unexpected HTTP result.
                        errorStatus.errorCode = CODE_ERROR_UNEXPECTED_HTTP;
                        errorStatus.errorMsg = AppSingleton.getInstance().getApplicationContext().getResources().getString(R.string.ERROR_UNEXPECTED_HTTP);

                        broadcastResult(true, true);

                        result = null;
                    }
                }
            } catch (InterruptedIOException e) {
                // Caught before IOException because it is a subclass; a timeout ends the loop
                // without a retry.
                errorStatus.errorCode = CODE_ERROR_TIMEOUT;
                errorStatus.errorMsg = AppSingleton.getInstance().getApplicationContext().getResources().getString(R.string.ERROR_NETWORK_TIMEOUT);
                result = null;

                Log.error(e.getMessage());
                broadcastResult(false, true);
            } catch (IOException e) {
                // Only this branch clears bSend, so only plain I/O errors retry, and the error
                // status keeps whatever an earlier attempt left in it.
                bSend = false;

                broadcastResult(false, true);
            } catch (Exception e) {
                errorStatus.errorCode = CODE_ERROR_NETWORK;
                errorStatus.errorMsg = AppSingleton.getInstance().getApplicationContext().getResources().getString(R.string.ERROR_SERVER_ERROR) + "\n\n" + e.getMessage();

                Log.error(e.getMessage());
                broadcastResult(true, true);

                result = null;
            } finally {
                wakeLock.release();

                // give up retrying after the third failed attempt
                if (!bSend) {
                    send_retries++;
                    if (send_retries >= 3)
                        bSend = true;
                }

                // On a retry the wrapper is only disconnected, and the loop makes a new one.
                if (!bSend) {
                    hessianWrapper.disconnect();
                } else {
                    if (!errorStatus.isSuccess()) {
                        Log.error((("RPC Error: '" + m_methodName) + "'  [Error: ") + Integer.toString(errorStatus.getCode()) + "] " + errorStatus.getMessage());
                    }

                    Log.info((((((((("RPC Callback: '" + m_methodName) + "'  [Type: '") + m_type) + "'] [Err: ") + errorStatus.errorCode) + "] [ErrMsg: '") + errorStatus.errorMsg) + "']"));

                    hessianWrapper.disconnect();

                    // Example: three IOExceptions raise send_retries to 1, 2 and 3, and the third
                    // sets bSend, so the caller gets CODE_ERROR_TIMEOUT and a null result.
                    if (send_retries >= 3) {

                        errorStatus.errorCode = CODE_ERROR_TIMEOUT;
                        errorStatus.errorMsg = AppSingleton.getInstance().getApplicationContext().getResources().getString(R.string.ERROR_NETWORK_TIMEOUT);

                        broadcastResult(true, true);

                        result = null;
                    }

                    // Runs inside finally on the calling thread; an exception thrown here leaves
                    // the method and is caught by sendTracked or sendQuietly.
                    m_callback.rpcResultCallback(m_methodName, m_type, errorStatus, result);
                }
            }
        }
        while (!bSend);
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setConnected(boolean isConnected) {
        RpcDispatch.connected = isConnected;
    }

    /**
     * The context is stored before StartQueueThread so that singleton setup receives it; the queue
     * starts only if SendRequest has not already started it.
     */
    public static void setContext(Context context) {
        RpcDispatch.context = context;
        if (m_rpcQueue == null) {
            StartQueueThread();
        }
    }

    /**
     * ack says the server replied and error says the call failed; loginState 4 is added only for
     * errors. The stored context is used directly, so sending throws a NullPointerException if
     * setContext has not run.
     */
    public static void broadcastResult(boolean ack, boolean error) {
        Intent intent = new Intent();
        intent.setAction(LoginHelper.RPC_NOTIFICATION);
        if (error) {
            intent.putExtra("loginState", 4);
        }
        intent.putExtra("serverAck", ack);
        intent.putExtra("serverError", error);
        RpcDispatch.context.sendBroadcast(intent);
    }

}

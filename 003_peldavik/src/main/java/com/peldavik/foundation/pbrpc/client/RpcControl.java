package com.peldavik.foundation.pbrpc.client;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.protobuf.Message;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.framing.RpcMessage;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$MessageType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.rpc.ResponseSink;
import lombok.SneakyThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * One outgoing RPC. It holds the request and collects any interim responses plus one final
 * response or one send error, then hands them to a blocking caller or a registered listener.
 * Mutable state is guarded by the instance monitor.
 */
public class RpcControl<T> implements Cancellable, ResponseSink {

  private final static IntegerConstant DEFAULT_EXECUTOR_POOL_SIZE =
      new IntegerConstant("rpc.defaultExecutorThreadPoolSize", 20);

  /**
   * Shared by all instances, and its size is read once when the class loads. Daemon threads keep
   * pending listener work from holding the JVM open.
   */
  private static final ExecutorService DEFAULT_EXECUTOR =
      Executors.newFixedThreadPool(
          DEFAULT_EXECUTOR_POOL_SIZE.get(),
          new ThreadFactoryBuilder()
          .setDaemon(true)
          .setNameFormat("RpcControl-%d")
          .setUncaughtExceptionHandler(ErrorReporter.getUncaughtExceptionHandler())
          .build());

  /**
   * Per-thread defaults that the constructor copies, so a change on the thread after creation does
   * not affect an existing RpcControl.
   */
  final static ThreadLocal threadCredentials = new ThreadLocal();
  final static ThreadLocal threadRetryBehavior = new ThreadLocal();

  // delegation bytes of the current thread, passed on to RPCs it creates
  final static ThreadLocal threadDelegationBytes = new ThreadLocal();



  private final Message request; // the original request


  /**
   * The current retry policy for this RPC.
   */
  private volatile RetryOptions retryOptions;

  RpcResponseListener listener;
  private RpcCallback callback;
  private String errorMessage;
  private RPC$ErrorType errorType;
  private boolean sendFailed;
  String executorName;

  /**
   * These names are passed to callContext.enqueue before a listener task is submitted.
   */
  private static String DEFAULT_EXECUTOR_NAME = "RpcControl-DefaultExecutor";
  private static String CUSTOM_EXECUTOR_NAME = "RpcControl-CustomExecutor";
  private static String DIRECT_EXECUTOR_NAME = "RpcControl-DirectExecutor";

  // the final response, set once it has been received
  private BufferedResponse finalResponse;
  /**
   * Created on the first interim response; null means none has arrived.
   */
  private Queue interimResponses;

  /**
   * Last response returned by getResponse. A final one is returned again on repeated calls; an
   * interim one still counts as available in hasResponse.
   */
  private BufferedResponse currentResponse;

  private RPC$UserCredentials overrideCredentials;
  private final RPC$UserCredentials threadCredentialsAtCreation;
  private final byte[] delegationBytes;
  private final RetryOptions$RetryBehavior retryBehaviorAtCreation;

  private long timeout; // the custom timeout for this RPC (optional)

  private long receivedTime;
  private long sentTime;


  // looked up by name through stateUpdater
  private volatile int ki;
  /**
   * The field is resolved by its name string, so renaming ki makes newUpdater fail when the class
   * is initialized.
   */
  private static final AtomicIntegerFieldUpdater stateUpdater =
      AtomicIntegerFieldUpdater.newUpdater(RpcControl.class, "ki");

  private volatile InetSocketAddress remoteAddress;

  private volatile boolean timedOut;

  private boolean cancelled;

  private boolean used;

  private Executor listenerExecutor;

  private StackTraceElement[] creationStack;
  final ExecutionContext callContext;

  /**
   * Captures the creating thread's credentials, retry behavior, delegation bytes and execution
   * context. The value -1 marks the timeout and both timestamps as unset.
   */
  public RpcControl(Message request) {
    this.request = request;
    threadCredentialsAtCreation =
        (RPC$UserCredentials) threadCredentials.get();
    retryBehaviorAtCreation = (RetryOptions$RetryBehavior) threadRetryBehavior.get();
    delegationBytes = (byte[])threadDelegationBytes.get();
    callContext = ExecutionContext.current();
    this.timeout = -1;
    sentTime = -1;
    receivedTime = -1;
  }

  /**
   * Only the first call has an effect. It returns true only if nothing had arrived yet; the RPC
   * then fails with CANCELLED, and later responses are freed on arrival.
   */
  @Override
  public synchronized boolean cancel() {
    if (cancelled) {
      return false;
    }
    cancelled = true;
    if (!hasResponse()) {
      onError(RPC$ErrorType.CANCELLED,
        "RPC cancelled by " + Thread.currentThread().toString());
      return true;
    }
    return false;
  }

  @Override
  public synchronized boolean isCancelled() {
    return cancelled;
  }

  /**
   * Calls the listener directly, without using an additional thread.
   */
  public synchronized void setDirectListener(RpcResponseListener listener) {
    registerListener(null, DIRECT_EXECUTOR_NAME, listener);
  }

  /**
   * Calls the listener from a default thread pool.
   */
  public synchronized void setListener(RpcResponseListener listener) {
    registerListener(RpcControl.DEFAULT_EXECUTOR,
        DEFAULT_EXECUTOR_NAME, listener);
  }

  /**
   * Calls the listener from a given thread pool.
   */
  public synchronized void setExecutorListener(Executor listenerExecutor, RpcResponseListener listener) {
    registerListener(listenerExecutor, CUSTOM_EXECUTOR_NAME, listener);
  }

  /**
   * Only one listener may be set, which is asserted. If a response or error is already present,
   * the listener runs at once, so late registration loses nothing.
   */
  private synchronized void registerListener(Executor listenerExecutor, String executorName, RpcResponseListener listener) {
    assert this.listener == null : "listener already set: " + listener;
    this.listener = listener;
    this.listenerExecutor = listenerExecutor;
    this.executorName = executorName;
    if (hasResponse() || sendFailed) {
      notifyListener();
    }
  }

  /**
   * The callback is told of the response (or error) like a listener set with setListener, so it
   * must be set before the request is sent.
   */
  public synchronized void setCallback(RpcCallback callback) {
    this.callback = callback;
    registerListener(RpcControl.DEFAULT_EXECUTOR, DEFAULT_EXECUTOR_NAME, callback::onResponse);
  }

  public synchronized RpcCallback getCallback() {
    return callback;
  }


  /**
   * Opens a scope without delegation credentials for this thread.
   */
  public static RpcControl$Scope withNoDelegation() {
    return withDelegation(null);
  }

  /**
   * The scope receives the previous credentials and delegation bytes. This method changes only the
   * credentials and leaves the thread's delegation bytes as they are.
   */
  public static RpcControl$Scope withDelegation(
      RPC$UserCredentials userCredentials) {
    RPC$UserCredentials oldCredentials =
        (RPC$UserCredentials) threadCredentials.get();
    byte[] oldDelegationBytes = (byte[])threadDelegationBytes.get();
    threadCredentials.set(userCredentials);
    return new RpcControl$Scope(oldCredentials, oldDelegationBytes, null);
  }

  public static RpcControl$Scope withDelegationAndBytes(
      RPC$UserCredentials userCredentials, byte[] delegationBytes) {
    RPC$UserCredentials oldCredentials =
        (RPC$UserCredentials)threadCredentials.get();
    byte[] oldDelegationBytes =  (byte[])threadDelegationBytes.get();
    threadCredentials.set(userCredentials);
    threadDelegationBytes.set(delegationBytes);
    return new RpcControl$Scope(oldCredentials, oldDelegationBytes, null);
  }

  public static void setDelegationForThread(RPC$UserCredentials userCredentials) {
    threadCredentials.set(userCredentials);
  }

  public static void setDelegationAndBytesForThread(RPC$UserCredentials userCredentials, byte[] delegationBytes) {
    threadCredentials.set(userCredentials);
    threadDelegationBytes.set(delegationBytes);
  }

  public static void clearDelegationForThread() {
    threadCredentials.remove();
    threadDelegationBytes.remove();
  }

  public void setOverrideCredentials(RPC$UserCredentials credentials) {
    this.overrideCredentials = credentials;
  }

  /**
   * Only the retry behavior is saved, so the credential slots of the scope are null.
   */
  public static RpcControl$Scope withRetryBehavior(
      RetryOptions$RetryBehavior retryBehavior) {
    RetryOptions$RetryBehavior oldRetryBehavior =
        (RetryOptions$RetryBehavior) threadRetryBehavior.get();
    threadRetryBehavior.set(retryBehavior);
    return new RpcControl$Scope(null, null, oldRetryBehavior);
  }

  /**
   * The retry options may be set once; the assertion enforces this only when assertions are
   * enabled.
   */
  public void setRetryOptions(RetryOptions retryOptions) {
    assert this.retryOptions == null : "You are not allowed to override " +
        "the existing retry policy.";

    this.retryOptions = retryOptions;
  }

  public static RpcControl$Scope withDelegationAndRetry(
      RPC$UserCredentials userCredentials,
      RetryOptions$RetryBehavior retryBehavior) {
    RPC$UserCredentials oldCredentials =
        (RPC$UserCredentials) threadCredentials.get();
    byte[] oldDelegationBytes = (byte[])threadDelegationBytes.get();
    threadCredentials.set(userCredentials);
    RetryOptions$RetryBehavior oldRetryBehavior =
        (RetryOptions$RetryBehavior) threadRetryBehavior.get();
    threadRetryBehavior.set(retryBehavior);
    return new RpcControl$Scope(oldCredentials, oldDelegationBytes, oldRetryBehavior);
  }

  /**
   * Valid only when no override credentials are set and the creating thread had credentials.
   */
  public byte[] getDelegationBytes() {
    assert overrideCredentials == null;
    assert threadCredentialsAtCreation != null;
    return delegationBytes;
  }

  public static RPC$UserCredentials getDelegationForThread() {
    return (RPC$UserCredentials) threadCredentials.get();
  }

  public RPC$UserCredentials getDelegationCredentials() {
    return overrideCredentials != null
        ? overrideCredentials : threadCredentialsAtCreation;
  }

  /**
   * Explicit options take precedence over the creating thread's behavior; null is returned when
   * neither is set.
   */
  public RetryOptions getRetryOptions() {
    if (retryOptions != null) {
      return retryOptions;
    } else if (retryBehaviorAtCreation != null) {
      return RetryOptions.fromBehavior(retryBehaviorAtCreation);
    }

    return null;
  }

  /**
   * Blocks until a server response is available and returns it. If a
   * request fails a PBRPCException may be thrown.
   */
  public T get() {
    // A timeout of 0 waits without limit.
    return get(0);
  }

  /**
   * Returns the deserialized response body, waiting at most the given time.
   */
  @SuppressWarnings("unchecked")
  public synchronized T get(long timeout) {
    return (T) getResponse(timeout).getMessage();
  }

  /**
   * Blocks until a response is available and returns it. If a request fails
   * a PBRPCException may be thrown.
   */
  public BufferedResponse getResponse() {
    return getResponse(0);
  }

  /**
   * Returns the next response, waiting at most the given time.
   * A client timeout of 0 means that there is no timeout.
   */
  @SneakyThrows
  public synchronized BufferedResponse getResponse(long timeoutMillis) {
    // A final response is returned again without waiting. A final error response is not cached, so
    // it is thrown again on each call.
    if (currentResponse != null && !currentResponse.interim) {
      // resend the last response if it's a final one
      return currentResponse;
    }

    currentResponse = null;

    // After one client timeout, every later call fails immediately instead of waiting again.
    if (timedOut) {
      // Ensure that asking again after a client timeout does not block
      // forever.
      throw new PBRPCException(
          RpcChecks.getErrorResponse(
              RPC$ErrorType.TIMEOUT,
              "The request has already timed out."));
    }

    awaitResponse(timeoutMillis);
    // A send error takes precedence over any response that also arrived.
    if (sendFailed) {
      throw new PBRPCException(RpcChecks.getErrorResponse(errorType, errorMessage));
    }

    // With no response and no cancellation, the wait ended at the deadline; timedOut then makes
    // the late response be dropped.
    if (!hasResponse()) {
      if (cancelled) {
        throw new PBRPCException(
            RpcChecks.getErrorResponse(
                RPC$ErrorType.CANCELLED, "RPC has been cancelled"));
      }
      // We will run into this case, if a client timeout occurs, i.e.
      // no response arrived within the given time.
      timedOut = true;

      throw new PBRPCException(
          RpcChecks.getErrorResponse(
              RPC$ErrorType.TIMEOUT,
              "No response received within " + timeoutMillis
                  + " milliseconds"));
    }

    // Interim responses come out in arrival order before the final one.
    currentResponse = pollResponse();
    return currentResponse;
  }

  /**
   * Converts a final error response into an exception. The originating request is attached to
   * every response returned.
   */
  private synchronized BufferedResponse pollResponse() throws IOException {
    BufferedResponse response = null;

    if (interimResponses != null && !interimResponses.isEmpty()) {
      response = (BufferedResponse)interimResponses.poll();
    } else if (finalResponse != null) {
      RPC$RPCHeader$ErrorResponse errorResponse =
          finalResponse.getErrorResponse();
      if (errorResponse != null) {
        throwErrorResponse(errorResponse);
        assert false;
      } else {
        response = finalResponse;
      }
    } else {
      if (cancelled) {
        throw new PBRPCException(
            RpcChecks.getErrorResponse(RPC$ErrorType.CANCELLED,
                                       "RPC has been cancelled"));
      }
      assert false : "Woken up without available message";
    }
    
    // add originating request
    response.setRequest(request);
    return response;
  }

  public String getRemoteDescription() {
    // local binding to avoid TOC-TOU bugs
    InetSocketAddress remoteAddress = this.remoteAddress;

    if (remoteAddress == null) {
      return null;
    }
    // Format is "direct:<host>:<port>", using the host string so no reverse lookup happens.
    return "direct:" + remoteAddress.getHostString() + ":" + remoteAddress.getPort();
  }

  private synchronized void awaitResponse(long timeoutMillis)
      throws PBRPCException {

    // With timeout 0, wait(0) blocks until notified and the deadline is ignored. With 500 ms and
    // 200 ms already elapsed, the next wait is 300 ms. The loop re-checks after spurious wakeups.
    long deadline = System.currentTimeMillis() + timeoutMillis;
    while (!hasResponse() && !sendFailed && !cancelled) {
      long waitMillis = timeoutMillis;
      if (timeoutMillis > 0) {
        waitMillis = deadline - System.currentTimeMillis();
        if (waitMillis <= 0) {
          // timed out
          break;
        }
      }
      try {
        wait(waitMillis);
      } catch (InterruptedException e) {
        // Restores the interrupt flag before turning the interrupt into a NETWORK_ERROR.
        Thread.currentThread().interrupt();
        throw new PBRPCException(
            RpcChecks.getErrorResponse(RPC$ErrorType.NETWORK_ERROR,
            "RpcControl wait was interrupted"));
      }
    }
  }

  private synchronized boolean hasResponse() {
    return finalResponse != null ||
        (currentResponse != null && currentResponse.interim) ||
        interimResponses != null && !interimResponses.isEmpty();
  }

  /**
   * Interim responses must be successes and precede the final one, and at most one final response
   * is accepted. Error responses carry no buffers.
   */
  synchronized void onBufferedResponse(
      RPC$RPCHeader header,
      ReusableBuffer responseData,
      ReusableBuffer rdmaMask) {

    if (Logging.isDebug()) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "response received");
    }

    // Once the caller has given up, nothing will consume these buffers, so they are returned to
    // the pool here.
    if (timedOut || cancelled) {
      // make sure buffers don't leak
      BufferPool.free(rdmaMask);
      BufferPool.free(responseData);
      return;
    }

    if (header.getInterimResponse()) {
      assert finalResponse == null : "Interim response after final response received";
      assert header.getMessageType() == RPC$MessageType.RPC_RESPONSE_SUCCESS;

      if (interimResponses == null) {
        interimResponses = new ArrayDeque<BufferedResponse>();
      }
      interimResponses.add(new BufferedResponse(responseData, rdmaMask, true));

    } else {
      assert finalResponse == null : "Duplicate response received";
      if (header.getMessageType() == RPC$MessageType.RPC_RESPONSE_SUCCESS) {
        finalResponse = new BufferedResponse(responseData, rdmaMask, false);
      } else {
        // Both must be null
        assert responseData == null;
        assert rdmaMask == null;
        finalResponse =
            new BufferedResponse(header.getErrorResponse());
      }
    }

    // notify listener and waiters
    notifyListener();
    // Wakes one waiter. The listener has already run or been queued while this monitor was held.
    notify();
  }

  /**
   * The first error wins and later ones are ignored. cancel also reports through here.
   */
  synchronized void onError(RPC$ErrorType errorType, String errorMessage) {
    if (sendFailed) {
      // return only one error.
      return;
    }
    sendFailed = true;
    this.errorType = errorType;
    this.errorMessage = errorMessage;
    notifyListener();
    notify();
  }

  public static RpcControl create(Message request) {
    return new RpcControl(request);
  }

  /**
   * Marks this control as sent; a control carries exactly one request.
   */
  public synchronized void markUsed() {
    assert !used : "RpcControl used for a second request";
    used = true;
  }

  /**
   * Opens a scope that changes nothing; closing it restores the thread's credentials, delegation
   * bytes and retry behavior as they are now.
   */
  public static RpcControl$Scope openScope() {
    return new RpcControl$Scope((RPC$UserCredentials) threadCredentials.get(),
        (byte[]) threadDelegationBytes.get(),
        (RetryOptions$RetryBehavior) threadRetryBehavior.get());
  }

  public synchronized boolean isSendFailed() {
    return sendFailed;
  }

  public void onFinished() {
  }

  /**
   * Always called with the monitor held, and only after a response or error is present.
   */
  private void notifyListener() {
    if (listener == null) {
      // no listener registered
      return;
    }
    // A direct listener runs on this thread while the monitor is held. Its exceptions are logged,
    // and they trip the assertion when assertions are enabled.
    if (listenerExecutor == null) {
      try (ContextScope ignored =
          ExecutionContext.enterWith(this.callContext)) {
        listener.onResponse(this);
      } catch (Exception ex) {
        assert(false) : "Executing RPC response listener code caused exception: " +
            com.peldavik.util.BinaryCodec.formatStackTrace(ex);
        Logging.logError(this,
            "Error during response callback handling", ex);
      }
    } else {
      // If the executor rejects the task, the response is consumed with get(). Because a response
      // or error is already present, this does not wait.
      try {
        ResponseCallback responseCallback = new ResponseCallback(this);
        if (callContext != null) {
          callContext.enqueue(executorName);
        }
        listenerExecutor.execute(responseCallback);
      } catch (RejectedExecutionException e) {
        // The listener will not get the response.
        // Go ahead and block until RPC returns.
        try {
          get();
        } catch (Throwable ignore) {
          // Swallow any error
        }
        // also log it
        Logging.logMessage(Logging.LEVEL_WARN, this,
                "A response of type %s could not be processed due to the termination of the listener executor",
                request.getClass().getName());
      }
    }
  }

  /**
   * Always throws, choosing the exception class by error type. ERRNO with POSIX_ERROR_NONE gets a
   * generic denial message, and unlisted types become a plain PBRPCException.
   */
  private void throwErrorResponse(RPC$RPCHeader$ErrorResponse errorResponse) throws
      IOException {
    int level = 6;
    String message = "";

    switch(errorResponse.getErrorType()) {
      case ERRNO:
        if(errorResponse.getPosixErrno().equals(RPC$POSIXErrno.POSIX_ERROR_NONE)) {
          message = "The server denied the requested operation. Error value: " +
              errorResponse.getErrorType().name()
              + " Error message: " + errorResponse.getErrorMessage();
          Logging.logMessage(level, this, message);
          throw new DispatcherException(errorResponse.getPosixErrno(), message);
        }
        throw new DispatcherException(errorResponse.getPosixErrno(),
            errorResponse.getErrorMessage());
      case INTERNAL_SERVER_ERROR:
        Logging.logMessage(level, this, "The server returned an internal server error: %s",
            errorResponse.getErrorMessage());
        throw new PBRPCException(errorResponse);
      case ACCESS_DENIED:
        Logging.logMessage(Logging.LEVEL_DEBUG, errorResponse, "The server denied the access: %s ",
            errorResponse.getErrorMessage());
        throw new AccessDeniedException(errorResponse.getErrorMessage());
      case TIMEOUT:
        Logging.logMessage(Logging.LEVEL_WARN, this, "RPC request to %s timed out",
            remoteAddress == null ? "<unspecified>" :  remoteAddress);
        throw new PBRPCException(errorResponse);
    }

    throw new PBRPCException(errorResponse);
  }



  @Override
  public void responseReceived(InetSocketAddress remoteAddress,
      RPC$RPCHeader response,
      ReusableBuffer responseData,
      ReusableBuffer rdmaMask) {
    // The address is stored before handling, so listeners and timeout logging can see it.
    this.remoteAddress = remoteAddress;
    onBufferedResponse(response, responseData, rdmaMask);
  }

  @Override
  public void requestFailed(InetSocketAddress remoteAddress,
                                  RPC$ErrorType errorType, String errorMessage) {
    this.remoteAddress = remoteAddress;
    onError(errorType, errorMessage);
  }


  /**
   * Handles a response whose body is already available as a Message.
   */
  public void onMessageResponse(
      RPC$RPCHeader response,
      Message body,
      ReusableBuffer rdmaMask) {
    ReusableBuffer responseBuffer = null;
    // An empty body is passed on as a null buffer. The buffer reserves 6 bytes beyond the
    // serialized size for writeWithChecksum; a 100-byte message gets a 106-byte buffer.
    if (body != null && body.getSerializedSize() > 0) {
      assert response.getMessageType()
          != RPC$MessageType.RPC_RESPONSE_ERROR
            : "RPC error responses may not carry messages";
      // serialize the message into a buffer
      responseBuffer =
          BufferPool.allocate(body.getSerializedSize() + 6);
          try {
            RpcMessage.writeWithChecksum(body,
                body.getSerializedSize(),
                responseBuffer.getBuffer());
            // prepare the buffer for reading
            responseBuffer.flip();
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
    }
    onBufferedResponse(response, responseBuffer, rdmaMask);
  }

  public void reportError(RPC$ErrorType error, String message) {
    onError(error, message);
  }

  /** The message given at creation: the default instance of the response type. */
  public Message getRequest() {
    return request;
  }

  /** The data part of the response (e.g. the bytes of a read) or null; read it before get(), which frees it. */
  public ReusableBuffer getResponseData() {
    return getResponse().getRdmaMask();
  }

  public RpcResponseListener getListener() {
    return listener;
  }


  public long getTimeout() {
    return timeout;
  }

  /**
   * Sets a custom timeout in milliseconds for this RPC.
   */
  public void setTimeout(long timeout) {
    // A custom timeout must exceed one second.
    assert timeout > 1000L;
    this.timeout = timeout;
  }

  /**
   * Returns the time at which the request was received by the remote
   * server, or a negative value if it is not known.
   */
  public long getReceivedTime() {
    return receivedTime;
  }

  /**
   * Returns the time at which the request was sent, or a negative value if
   * it is not known.
   */
  public long getSentTime() {
    return sentTime;
  }


  @Override
  public void setTimestamps(long sentTime, long receivedTime) {
    this.sentTime = sentTime;
    this.receivedTime = receivedTime;
  }
}

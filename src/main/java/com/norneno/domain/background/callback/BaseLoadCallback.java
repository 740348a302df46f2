package com.norneno.domain.background.callback;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * What a command's caller does with its outcome: onSuccess gets the result, onError the failure, both
 * on the main thread. With catchCache, the reply kept from an earlier call answers when the server
 * can't be reached.
 */
public class BaseLoadCallback<T> {
    /**
     * False unless set; IController.execute can override it for one call.
     */
    private boolean catchCache;
    /**
     * Either handler may stay null; the controller skips a null one.
     */
    private Function1<? super T, Unit> onSuccess;
    private Function1<? super Throwable, Unit> onError;

    public boolean getCatchCache() { return catchCache; }

    public void setCatchCache(boolean catchCache) { this.catchCache = catchCache; }

    public Function1<? super T, Unit> getOnSuccess() { return onSuccess; }

    public void setOnSuccess(Function1<? super T, Unit> onSuccess) { this.onSuccess = onSuccess; }

    public Function1<? super Throwable, Unit> getOnError() { return onError; }

    public void setOnError(Function1<? super Throwable, Unit> onError) { this.onError = onError; }
}

package com.norneno.domain.background.callback

/** A callback whose failures the controller also hands to its error processor, which shows them. */
class ErrorLoadCallback<T> : BaseLoadCallback<T>()

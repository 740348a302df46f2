package com.norneno.presentation.feature.feedback.view

/** Posted on the EventBus: leave for the menu (the reviews screen with no order to review). */
class OpenMenuCommand

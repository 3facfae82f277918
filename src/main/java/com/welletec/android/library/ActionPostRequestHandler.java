package com.welletec.android.library;

/**
 * An action POST's response reaches the engine as an FQL response does.
 */
final class ActionPostRequestHandler extends FqlRequestHandler
{
}

/*
 * Adds nothing to ClickableSpan, but spans can be searched for by this type.
 */
package com.velvabex.gamelauncher.launch;

import android.text.style.ClickableSpan;

public abstract class CustomClickableSpan extends ClickableSpan {
}

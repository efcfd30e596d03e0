/*
 * Holds one constant component name, given by package and class, for the talk service; the private
 * constructor stops instantiation.
 */
package com.google.android.gtalkservice;

import android.content.ComponentName;

public final class GTalkServiceConstants
{
    public static final ComponentName GTALK_SERVICE_COMPONENT = new ComponentName(
            "com.google.android.gtalkservice", "com.google.android.gtalkservice.service.GTalkService");

    private GTalkServiceConstants()
    {
    }
}

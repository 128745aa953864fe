package com.quadaren.pan.misc;

import android.net.nsd.NsdServiceInfo;

public class NsdServiceInfoFixer
{
    /**
     * The double-backslash form has to be replaced first; otherwise the single form would match
     * inside it and leave a stray backslash.
     */
    public static String GetServiceName( NsdServiceInfo serviceInfo )
    {
        // Replace escaped spaces (decimal 032), also when the backslash itself is escaped
        return serviceInfo.getServiceName().replace("\\\\032", " ").replace("\\032", " ");
    }
}

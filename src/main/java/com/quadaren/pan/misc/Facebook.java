/*
 * Opens a Facebook page through a view intent, choosing the URL form from whether the Facebook app
 * is installed and from its version code. GetFacebookPageURL builds the string and
 * OpenFacebookIntent starts an ACTION_VIEW with it from the given context.
 */
package com.quadaren.pan.misc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.quadaren.pan.R;

public class Facebook
{
    public static void OpenFacebookIntent( Context context )
    {
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
        facebookIntent.setData(Uri.parse(GetFacebookPageURL(context)));
        context.startActivity(facebookIntent);
    }

    public static String GetFacebookPageURL(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        try
        {
            // getPackageInfo throws NameNotFoundException when the app is missing, which leads to
            // the plain web link below.
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            // Code for newer Facebook versions
            if (versionCode >= 3002850) {
                return "fb://facewebmodal/f?href=" + context.getString(R.string.quadaren_facebook);
            }
            else
            {
                // Code for older Facebook versions
                return "fb://page/" + context.getString(R.string.quadaren_facebook_page_name);
            }
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            return context.getString(R.string.quadaren_facebook);
        }
    }
}

/*
 * Static helpers that read the installed package's version data. One reports a debug build by the
 * version name, and the other builds short and full version strings. The full string includes the
 * build time taken from the APK's classes.dex entry.
 */
package com.ixraria.brirelor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.joda.time.DateTime;

public class VersionHelp {

    /**
     * True only if versionName contains "DEBUG", matched case-sensitively. A failed package lookup
     * is logged and gives false.
     */
    public static boolean isDebug( Context context ) {
        boolean result =false;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo( context.getPackageName(), 0);
            result = packageInfo.versionName.contains("DEBUG");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns a two-element array: a short and a full version string. Example: versionName "1.2"
     * and versionCode 34 give "v1.2" and "v1.2 - 34 - " followed by the yyyy-MM-dd HH:mm time.
     */
    public static String[] versionText(Context context) {
        String shortVersion = "no version";
        String fullVersion = "no version";

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(  context.getPackageName(), 0 );
            // The build time is taken from the classes.dex entry of the installed APK
            ZipFile zf = new ZipFile( applicationInfo.sourceDir );
            ZipEntry ze = zf.getEntry( "classes.dex" );
            long time = ze.getTime();
            // The zip entry's millisecond time is converted in the default time zone.
            DateTime dateTime = new DateTime( time );

            PackageInfo packageInfo = packageManager.getPackageInfo( context.getPackageName(), 0);
            int packageVersionCode = packageInfo.versionCode;
            // Both strings are assigned together after every lookup succeeds, so on any exception
            // both stay "no version".
            shortVersion = "v" + packageInfo.versionName;
            fullVersion = shortVersion + " - " + packageVersionCode + " - " + dateTime.toString( "yyyy-MM-dd HH:mm" );
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String[] result = new String[2];
        result[0] = shortVersion;
        result[1] = fullVersion;

        return result;
    }
}

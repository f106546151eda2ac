/*
 * The referrer service's reply Bundle holds only install_referrer, whereas the real Play Store
 * reply also carries click and install-begin timestamps.
 */
package com.zaltatia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

/**
 * Stand-in for the Play Store app, the host that the install referrer library talks to: a
 * com.android.vending package under Robolectric whose referrer service answers the referrer it is
 * given.
 */
public class PlayStore {
    private static final String PACKAGE = "com.android.vending";

    public static void install(Application application, final String referrer) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = PACKAGE;
        ServiceInfo service = new ServiceInfo();
        service.packageName = PACKAGE;
        service.name = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
        service.applicationInfo = app;
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = 80837300;
        info.applicationInfo = app;
        info.services = new ServiceInfo[]{service};
        shadowOf(application.getPackageManager()).installPackage(info);
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(PACKAGE, service.name),
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle answer = new Bundle();
                        answer.putString("install_referrer", referrer);
                        return answer;
                    }
                });
    }
}

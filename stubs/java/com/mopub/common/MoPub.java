// Stand-in for MoPub's MoPub entry point (the MoPub service no longer exists): initializeSdk marks the
// SDK ready and tells its listener later, on the main thread; the PersonalInfoManager exists from then on.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

public final class MoPub {
    private static PersonalInfoManager personalInfoManager;

    private MoPub() {
    }

    public static boolean isSdkInitialized() {
        return personalInfoManager != null;
    }

    public static void initializeSdk(Context context, SdkConfiguration configuration,
                                     final SdkInitializationListener listener) {
        // The context and configuration are ignored in this stub; the library starts with the
        // configuration's ad unit id.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (personalInfoManager == null) {
                    personalInfoManager = new PersonalInfoManager();
                }
                if (listener != null) {
                    listener.onInitializationFinished();
                }
            }
        });
    }

    /** Null until initializeSdk has finished. */
    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }
}

// Stand-in for the sign-in library's client application, which no registry serves: it checks the raw JSON
// configuration for a "client_id", and "signs in" the account named by the system property msal.account
// (its id token is that name); without one the sign-in counts as cancelled. Answers are posted to the main thread.
package com.microsoft.identity.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.microsoft.identity.client.exception.MsalException;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PublicClientApplication implements IMultipleAccountPublicClientApplication {
    private PublicClientApplication() {
    }

    public static void createMultipleAccountPublicClientApplication(
            Context context, int configResId, IMultipleAccountApplicationCreatedListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        String config;
        try (InputStream in = context.getResources().openRawResource(configResId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            config = out.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            MsalException error = new MsalException("Cannot read the sign-in configuration: " + e.getMessage());
            main.post(() -> listener.onError(error));
            return;
        }
        if (!config.contains("\"client_id\"")) {
            main.post(() -> listener.onError(new MsalException("The sign-in configuration has no client_id")));
            return;
        }
        PublicClientApplication app = new PublicClientApplication();
        main.post(() -> listener.onCreated(app));
    }

    @Override
    public void acquireToken(AcquireTokenParameters parameters) {
        String account = System.getProperty("msal.account");
        AuthenticationCallback callback = parameters.getCallback();
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (account == null || account.isEmpty()) {
                callback.onCancel();
            } else {
                IAccount signedIn = () -> account;
                callback.onSuccess(() -> signedIn);
            }
        });
    }
}

// Stand-in for the sign-in library's multiple-account application, which no registry serves: interactive token only.
package com.microsoft.identity.client;

public interface IMultipleAccountPublicClientApplication extends IPublicClientApplication {
    void acquireToken(AcquireTokenParameters parameters);
}

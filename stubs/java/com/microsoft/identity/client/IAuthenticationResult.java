// Stand-in for the sign-in library's authentication result, which no registry serves: only the account is read.
package com.microsoft.identity.client;

import androidx.annotation.NonNull;

public interface IAuthenticationResult {
    @NonNull
    IAccount getAccount();
}

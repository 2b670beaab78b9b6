// Stand-in for the sign-in library's signed-in account, which no registry serves: only the id token is read.
package com.microsoft.identity.client;

import androidx.annotation.Nullable;

public interface IAccount {
    @Nullable
    String getIdToken();
}

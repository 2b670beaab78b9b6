// Stand-in for the sign-in library's prompt behaviour enum, which no registry serves: the app asks for LOGIN only.
package com.microsoft.identity.client;

public enum Prompt {
    LOGIN,
    SELECT_ACCOUNT
}

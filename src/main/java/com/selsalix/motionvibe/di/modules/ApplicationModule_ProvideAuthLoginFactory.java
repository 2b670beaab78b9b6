/*
 * Supplies AuthLogin instances to Dagger by taking a Context from the injected provider and
 * passing it to the module's provideAuthLogin, rejecting a null result.
 */
package com.selsalix.motionvibe.di.modules;

import android.content.Context;

import com.selsalix.motionvibe.auth.AuthLogin;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvideAuthLoginFactory implements Factory<AuthLogin> {
  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvideAuthLoginFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AuthLogin get() {
    // Each get() fetches the Context and calls the module again, because this factory keeps no
    // AuthLogin of its own.
    return provideAuthLogin(contextProvider.get());
  }

  public static ApplicationModule_ProvideAuthLoginFactory create(Provider<Context> contextProvider) {
    return new ApplicationModule_ProvideAuthLoginFactory(contextProvider);
  }

  public static AuthLogin provideAuthLogin(Context context) {
    // Throws a NullPointerException if the module returns null, so a null result stops here rather
    // than being injected.
    return Preconditions.checkNotNullFromProvides(ApplicationModule.INSTANCE.provideAuthLogin(context));
  }
}

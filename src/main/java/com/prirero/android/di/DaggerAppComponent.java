/*
 * Builds the object graph rooted at PrireRoApplication and hands out injectors for PrireRoActivity
 * and EventListFragment. Builder.build creates the component, and initialize wires a provider of
 * activity subcomponent builders and a single-instance TrHelper provider. inject(app) stores in
 * the application a dispatching injector keyed by activity class. Injecting a PrireRoActivity
 * stores a fragment-level dispatching injector in it, and each EventListFragment subcomponent
 * receives the TrHelper held by the root. The subcomponent builders throw IllegalStateException
 * from build until a non-null seed instance has been given.
 */
package com.prirero.android.di;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.google.common.collect.ImmutableMap;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoActivity_MembersInjector;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.PrireRoApplication_MembersInjector;
import com.prirero.android.eventlist.EventListFragment;
import com.prirero.android.eventlist.EventListFragment_MembersInjector;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.helpers.TrHelper_Factory;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

/**
 * Root component. Builder.build() refuses to create it until a PrireRoApplication has been
 * supplied.
 */
public final class DaggerAppComponent implements AppComponent {
    /**
     * Assigned in initialize and read by the activity map, so no injector may be built before the
     * constructor has run initialize.
     */
    private Provider<BuildersModule_BindPrireRoActivity.PrireRoActivitySubcomponent.Builder> prireRoActivitySubcomponentBuilderProvider;
    /**
     * Wrapped by DoubleCheck, so every fragment injection, across all activity subcomponents, gets
     * the same TrHelper, created lazily on the first get.
     */
    private Provider<TrHelper> trHelperProvider;

    /**
     * initialize reads nothing from the builder: the application is checked in build but not
     * stored here.
     */
    private DaggerAppComponent(DaggerAppComponent.Builder builder) {
        this.initialize(builder);
    }

    public static AppComponent.Builder builder() {
        return new Builder();
    }

    private Map<Class<? extends Activity>, Provider<AndroidInjector.Factory<? extends Activity>>> getMapOfClassOfAndProviderOfFactoryOf() {
        // PrireRoActivity is the only Activity with a factory in this map. The dispatching injector
        // has nothing to use for any other Activity class.
        return ImmutableMap.of(PrireRoActivity.class, (Provider) this.prireRoActivitySubcomponentBuilderProvider);
    }

    /**
     * A new map and a new DispatchingAndroidInjector are built on each call.
     */
    private DispatchingAndroidInjector<Activity> getDispatchingAndroidInjectorOfActivity() {
        return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(this.getMapOfClassOfAndProviderOfFactoryOf());
    }

    private void initialize(final DaggerAppComponent.Builder builder) {
        this.prireRoActivitySubcomponentBuilderProvider = new Provider<BuildersModule_BindPrireRoActivity.PrireRoActivitySubcomponent.Builder>() {
            public BuildersModule_BindPrireRoActivity.PrireRoActivitySubcomponent.Builder get() {
                // Each lookup returns a fresh builder, so a subcomponent is never reused between
                // two PrireRoActivity instances.
                return DaggerAppComponent.this.new PrireRoActivitySubcomponentBuilder();
            }
        };
        this.trHelperProvider = DoubleCheck.provider(TrHelper_Factory.create());
    }

    public void inject(PrireRoApplication app) {
        this.injectPrireRoApplication(app);
    }

    private PrireRoApplication injectPrireRoApplication(PrireRoApplication instance) {
        // This injector is how PrireRoActivity later reaches its subcomponent builder, through the
        // single-entry map above.
        PrireRoApplication_MembersInjector.injectDispatchingAndroidInjector(instance, this.getDispatchingAndroidInjectorOfActivity());
        return instance;
    }

    /**
     * Builder for one PrireRoActivity's subcomponent. build checks that a seed was set, but the
     * subcomponent reads nothing from it.
     */
    private final class PrireRoActivitySubcomponentBuilder extends BuildersModule_BindPrireRoActivity.PrireRoActivitySubcomponent.Builder {
        private PrireRoActivity seedInstance;

        private PrireRoActivitySubcomponentBuilder() {
        }

        public BuildersModule_BindPrireRoActivity.PrireRoActivitySubcomponent build() {
            if(this.seedInstance == null) {
                throw new IllegalStateException(PrireRoActivity.class.getCanonicalName() + " must be set");
            } else {
                return DaggerAppComponent.this.new PrireRoActivitySubcomponentImpl(this);
            }
        }

        public void seedInstance(PrireRoActivity instance) {
            // A null activity fails here with NullPointerException rather than later in build.
            this.seedInstance = Preconditions.checkNotNull(instance);
        }
    }

    /**
     * Per-activity scope holding a provider of fragment subcomponent builders, and exposing a
     * fragment dispatching injector.
     */
    private final class PrireRoActivitySubcomponentImpl implements BuildersModule_BindPrireRoActivity.PrireRoActivitySubcomponent {
        private Provider<FragmentsModule_ContributeEventListFragment.EventListFragmentSubcomponent.Builder> eventListFragmentSubcomponentBuilderProvider;

        private PrireRoActivitySubcomponentImpl(PrireRoActivitySubcomponentBuilder builder) {
            this.initialize(builder);
        }

        /**
         * EventListFragment is the sole key, so this injector has no factory for any other
         * Fragment class.
         */
        private Map<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>> getMapOfClassOfAndProviderOfFactoryOf() {
            return ImmutableMap.of(EventListFragment.class, (Provider) this.eventListFragmentSubcomponentBuilderProvider);
        }

        private DispatchingAndroidInjector<Fragment> getDispatchingAndroidInjectorOfFragment() {
            return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(this.getMapOfClassOfAndProviderOfFactoryOf());
        }

        private void initialize(final PrireRoActivitySubcomponentBuilder builder) {
            this.eventListFragmentSubcomponentBuilderProvider = new Provider<FragmentsModule_ContributeEventListFragment.EventListFragmentSubcomponent.Builder>() {
                public FragmentsModule_ContributeEventListFragment.EventListFragmentSubcomponent.Builder get() {
                    // Qualified creation ties each fragment builder to this activity subcomponent,
                    // and a fresh builder is made on every lookup.
                    return DaggerAppComponent.PrireRoActivitySubcomponentImpl.this.new EventListFragmentSubcomponentBuilder();
                }
            };
        }

        public void inject(PrireRoActivity activity) {
            this.injectPrireRoActivity(activity);
        }

        private PrireRoActivity injectPrireRoActivity(PrireRoActivity instance) {
            // Each inject call builds a new map and injector and installs it into the activity.
            PrireRoActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(instance, this.getDispatchingAndroidInjectorOfFragment());
            return instance;
        }

        /**
         * Per-fragment scope with no state of its own; the builder argument is not read.
         */
        private final class EventListFragmentSubcomponentImpl implements FragmentsModule_ContributeEventListFragment.EventListFragmentSubcomponent {
            private EventListFragmentSubcomponentImpl(EventListFragmentSubcomponentBuilder builder) {
            }

            public void inject(EventListFragment fragment) {
                this.injectEventListFragment(fragment);
            }

            private EventListFragment injectEventListFragment(EventListFragment instance) {
                // trHelperProvider belongs to the root component, so all fragments under all
                // activities share one TrHelper.
                EventListFragment_MembersInjector.injectTrHelper(instance, DaggerAppComponent.this.trHelperProvider.get());
                return instance;
            }
        }

        private final class EventListFragmentSubcomponentBuilder extends FragmentsModule_ContributeEventListFragment.EventListFragmentSubcomponent.Builder {
            private EventListFragment seedInstance;

            private EventListFragmentSubcomponentBuilder() {
            }

            public FragmentsModule_ContributeEventListFragment.EventListFragmentSubcomponent build() {
                if(this.seedInstance == null) {
                    throw new IllegalStateException(EventListFragment.class.getCanonicalName() + " must be set");
                } else {
                    // Created through the enclosing activity subcomponent, so the fragment
                    // subcomponent stays attached to that activity's scope.
                    return PrireRoActivitySubcomponentImpl.this.new EventListFragmentSubcomponentImpl(this);
                }
            }

            public void seedInstance(EventListFragment instance) {
                this.seedInstance = Preconditions.checkNotNull(instance);
            }
        }
    }

    /**
     * Collects the one required input, the application. application returns this for chaining and
     * throws NullPointerException on null.
     */
    private static final class Builder implements AppComponent.Builder {
        private PrireRoApplication application;

        Builder() {
        }

        public AppComponent build() {
            if(this.application == null) {
                throw new IllegalStateException(PrireRoApplication.class.getCanonicalName() + " must be set");
            } else {
                return new DaggerAppComponent(this);
            }
        }

        public DaggerAppComponent.Builder application(PrireRoApplication application) {
            this.application = Preconditions.checkNotNull(application);
            return this;
        }
    }
}

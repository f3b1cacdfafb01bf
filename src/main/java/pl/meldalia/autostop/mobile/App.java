/*
 * Keeps the app's services, UI references and sync state in static fields and runs their startup,
 * resurrection and shutdown. onCreate sets up crash reporting, stores the application context and
 * calls run. run builds the first pool of services: preferences, the user, network, vehicle,
 * offer, geolocation and resurrection services, the action bar and the crash handler. The second
 * pool (main loop handler, map service, marker and drivers list) starts only when setMyMapFragment
 * gets a fragment with a live activity, and its startBackgroundJobs begins location tracking and
 * server syncing. exitOrLogout marks the user offline, then cleanUpUponExitOrLogout runs the
 * queued finish tasks and finishes the map task; service getters return null until the matching
 * pool has created them.
 */
package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import pl.meldalia.autostop.mobile.actionbar.ActionBarManager;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.geolocation.GeoLocationService;
import pl.meldalia.autostop.mobile.map.DriversListFragment;
import pl.meldalia.autostop.mobile.map.DriversListManager;
import pl.meldalia.autostop.mobile.map.MapService;
import pl.meldalia.autostop.mobile.map.MarkerManager;
import pl.meldalia.autostop.mobile.map.MyMapFragment;
import pl.meldalia.autostop.mobile.networking.NetworkService;
import pl.meldalia.autostop.mobile.networking.NetworkStateHandler;
import pl.meldalia.autostop.mobile.notyfication.NotyficationHelper;
import pl.meldalia.autostop.mobile.restapi.UpdateUserCallback;
import pl.meldalia.autostop.mobile.resurrection.ResurrectionService;
import pl.meldalia.autostop.mobile.ui.DialogBuilder;
import pl.meldalia.autostop.mobile.ui.DialogManager;
import pl.meldalia.autostop.mobile.user.params.DestinationSearchActivity;
import pl.meldalia.autostop.mobile.users.OfferService;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.users.UserPreferences;
import pl.meldalia.autostop.mobile.users.UserService;
import pl.meldalia.autostop.mobile.utils.GoToForeground;
import pl.meldalia.autostop.mobile.utils.GoogleUtils;
import pl.meldalia.autostop.mobile.utils.L;
import pl.meldalia.autostop.mobile.utils.LangUtils;
import pl.meldalia.autostop.mobile.utils.MakeRingAndVibration;
import pl.meldalia.autostop.mobile.vehicles.VehicleService;

import retrofit.RetrofitError;

public class App extends Application {
	/**
	 * Used as the process exit status passed to System.exit in restartApp.
	 */
	public static final int RESTART_APP_FLAG = 1;
    /**
     * Values held in sAppState. NO_APP_INSTANCE is the initial value and the one
     * simulateAppKillForTestsOnly and nullAllAppData restore; isAppWorking treats any other value
     * as running.
     */
    public static final int APP_STATE_NO_APP_INSTANCE = 0;
	public static final int APP_STATE_IN_FOREGROUND = 1;
	public static final int APP_STATE_IN_BACKGROUND = 2;
        /**
         * Inputs to setIndicator: OK is written to the action bar logo state unchanged, while
         * ERROR is replaced by a value chosen by each caller.
         */
        public static final int INDICATOR_STATE_OK = 1;
        public static final int INDICATOR_STATE_ERROR = 2;
	/**
	 * Count of app starts kept in UserPreferences. setAppInstanceId stores the last stored value
	 * plus one, so it stays 0 until the preferences exist.
	 */
	private static int sAppInstanceId = 0;
	/**
	 * Passed as the default to getStartTime so that markStartTime can tell that no start time has
	 * been stored.
	 */
	private static final int INVALID_START_TIME = -1;

	/**
	 * Starts as "Application", the simple name of android.app.Application. setAppInstanceId
	 * appends "_#<id>", for example "Application_#3", which is why the field is not final.
	 */
	private static String LOG_TAG = Application.class.getSimpleName();
	
	/**
	 * The manifest versionName, filled in by initAppVersion. It stays null if the package lookup
	 * throws.
	 */
	private static String mAppVersion = null;

	/**
	 * Set once in onCreate. The application context outlives every activity, so it is used for
	 * resources and, with FLAG_ACTIVITY_NEW_TASK, for starting activities.
	 */
	private static Context sAppContext = null;
	/**
	 * The activity that last called setCurrentActivityContext. unsetCurrentActivityContext clears
	 * it only for that same context, so a late pause of an older activity leaves a newer one in
	 * place.
	 */
	private static Context sCurrentActivityContext = null;
        /**
         * Set true by exitOrLogout before background jobs are stopped; read through
         * isAppProperlyClosed.
         */
        private static boolean mIsAppProperlyClosed = false;
        /**
         * Set by markStartOfAppCleanStart. It is cleared only after the second pool has started
         * successfully.
         */
        private static boolean mIsAppCleanStart = false;
	private static String sCurrentActivityName = null;
	/**
	 * Created when the class loads, not during a pool init. nullAllAppData replaces it with a new
	 * instance rather than null, so this class never leaves it null.
	 */
	private static DialogManager sDialogManager = new DialogManager();
	private static UserService sUserService = null;
        private static OfferService sOfferService = null;
	private static GeoLocationService sGeoLocationService = null;
        private static NetworkService sNetworkService = null;
        private static UserPreferences sUserPrefs = null;
        private static MyMapFragment sMyMapFragment = null;
        private static MapService sMapService = null;
	private static VehicleService sVehicleService = null;
        private static MarkerManager sMarkerManager = null;
        private static DriversListManager sDriversListManager = null;
        /**
         * Drives the periodic user and offer syncs. setupMainLoop creates it, and the sync,
         * reschedule and estimate methods below dereference it.
         */
        private static MainLoopHandler mainLooperHandler = null;
        private static ActionBarManager sActionBarManager = null;
         private static ResurrectionService sResurrectionService = null;
        private static LoginActivity sLoginActivity = null;
        /**
         * One of the APP_STATE_* values. The silent resurrect sets it to background, and
         * bringAppToFront acts only in that state.
         */
        private static int sAppState = APP_STATE_NO_APP_INSTANCE;
        private static NetworkStateHandler mNetworkStateHandler = null;
        private static DriversListFragment sDriversListFragment = null;
        private static MapActivity sMapActivity = null;
        private static boolean mEnableRefreshDriversList = true;
        private static GoogleUtils sGoogleUtils = null;
        
    /**
     * Joda formatters are immutable, so one shared instance can be used from any thread.
     */
    public static DateTimeFormatter sDateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    
    /**
     * Set true only as the last step of a successful pool init and set false by
     * cleanUpUponExitOrLogout. The reinit methods read these flags to decide which pool to
     * rebuild.
     */
    private static boolean sIsFirstPoolOfServicesInitiated = false;
    private static boolean sIsSecondPoolOfServicesInitiated = false;

    /**
     * Guard so the callbacks of one setAppUserOffline request run cleanUpUponExitOrLogout at most
     * once. exitOrLogout resets it to false before sending the request.
     */
    private static boolean sIsCleanUpUponExitOrLogoutInProgress = false;
	
	@Override
	public void onCreate() {
		// Fabric is set up first so that crashes during the rest of the startup are reported. The
		// context must be stored before run, because initAppVersion and the services read it
		// through getAppContext.
		super.onCreate();    	

                Fabric.with(this, new Crashlytics());
                setAppContext(this.getApplicationContext());
                run();
	}
        
        /**
         * Public and static, so it can run again without a new Application. Each call creates and
         * registers a new NetworkStateHandler and replaces the stored reference.
         */
        public static void run() {
          L.d("App::run");

          // change language according to app settings
          LangUtils.change(Settings.getLanguageDefault());

          // get app version
          initAppVersion();

          // init some services
          mNetworkStateHandler = new NetworkStateHandler();
          // stopBackgroundJobs unregisters whichever handler is stored at that time.
          mNetworkStateHandler.register();

          // A failure is only logged and startup goes on. The reinit methods retry later, because
          // the first-pool flag stays false.
          if (initFirstPoolOfServices()) {
              L.d(LOG_TAG, "INIT: Initiating first pool of services...DONE");
          } else {
              L.d(LOG_TAG, "INIT: Initiating first pool of services...ERROR");
          }
        }
        
        /**
         * Keeps an existing handler, so the resurrection paths and the second pool can all call
         * this without losing the sync schedule.
         */
        private static void setupMainLoop() {
            L.d("starting main loop handler");
            
            if (mainLooperHandler == null) {
		L.d("MainLooperHandler is null. Initiating it...");
                mainLooperHandler = new MainLoopHandler();
	    } else {
		L.d("MainLooperHandler is aleady initiated");
	    }
        }
        
        /**
         * Same create-once pattern as setupMainLoop, so repeated first-pool inits keep the action
         * bar state.
         */
        private static void setupActionBar() {
            L.d("initiating ActionBarManager");
            
	    if (sActionBarManager == null) {
		L.d("ActionBarManager is null. Initiating it...");
		sActionBarManager = new ActionBarManager();
	    } else {
		L.d("ActionBarManager is aleady initiated");
	    }
        }
        
	
	/**
	 * appContext is needed almost anywhere because it's context of app instead of any activity. 
	 * @param ctx the application context
	 */
	private static void setAppContext(Context ctx) {
		sAppContext = ctx;
	}
	
        private static void setFirstPoolOfServicesInitiated(boolean isInitiated) {
            sIsFirstPoolOfServicesInitiated = isInitiated;
        }
        
        /**
         * Logs a warning on every call that finds the pool missing. Callers such as the reinit
         * methods can therefore log it more than once per attempt.
         */
        public static boolean isSecondPoolOfServicesInitiated() {
	    if (!sIsSecondPoolOfServicesInitiated) {
		Log.w(LOG_TAG, "secondPoolOfServices is not initiated!");
	    }

            return sIsSecondPoolOfServicesInitiated;	
        }

        private static void setSecondPoolOfServicesInitiated(boolean isInitiated) {
            sIsSecondPoolOfServicesInitiated = isInitiated;
        }

        
        public static boolean isFirstPoolOfServicesInitiated() {
	    if (!sIsFirstPoolOfServicesInitiated) {
		Log.w(LOG_TAG, "firstPoolOfServices is not initiated!");
	    }

            return sIsFirstPoolOfServicesInitiated;	
        }
	
	
	/**
	 * The && short-circuits: when the first pool is missing, the second is neither checked nor
	 * warned about.
	 */
	public static boolean areAllServicesInitiated() {
            return isFirstPoolOfServicesInitiated() && isSecondPoolOfServicesInitiated();	
        }
        

        /**
         * Rebuilds only the pools whose flag is false. The first pool goes first, because the
         * second pool's startBackgroundJobs needs the geolocation, user and offer services. The
         * method returns false as soon as either init fails. The second pool also fails while no
         * MyMapFragment with an activity is registered.
         */
        public static boolean reinitBothPoolsOfServices() {
            boolean result = false;
            
            L.d("reinitiating both pools of services...");
            
            if (!isFirstPoolOfServicesInitiated()) {
                L.w("first pool of services isn't working! reinitiating it..");

                if (initFirstPoolOfServices()) {
                    // fine!
                } else {
                    L.e("Can't initiate first pool of services!!");
                    return result;
                }
            } else {
                L.d("first pool of services is working properly. Skipping...");
            }
            
             if (!isSecondPoolOfServicesInitiated()) {
                L.w("second pool of services isn't working! reinitiating it..");

                if (initSecondPoolOfServices()) {
                    // fine!
                } else {
                    L.e("Can't initiate second pool of services!!");
                    return result;
                }
            } else {
                L.d("second pool of services is working properly. Skipping...");
            }
            
            // check it
            if (isFirstPoolOfServicesInitiated() && isSecondPoolOfServicesInitiated()) {
                result = true;
            }
            
            return result;
        }
        
        
        /**
         * Here we init only main stuff.
         * @return 
         *		true if the application has been reinitiated
         */
        public static boolean reinitApplicationOnResurrect() {
            // Rebuilds the first pool if needed, then picks one of two paths. If user syncing
            // should stop for the app user, it restarts only geolocation and the main loop.
            // Otherwise it starts MapActivity and lets the second pool start when the fragment
            // registers.
            boolean result = false;
            
            L.d("reinitiating application on resurrect...");
	    
            if (!isFirstPoolOfServicesInitiated()) {
                L.w("first pool of services isn't working! reinitiating it..");

                if (initFirstPoolOfServices()) {
                    // fine!
                } else {
                    L.e("Can't initiate first pool of services!!");
                    return result;
                }
            } else {
                L.d("first pool of services is working properly. Skipping...");
            }

            
            
            // getUserService() is dereferenced without a check. Reaching this line means the first
            // pool is marked initiated, and the user service is part of that pool.
            if (MainLoopTimeManager.getInstance().shouldStopUserSyncing(getUserService().getAppUser())) {
                
                // Silent Resurrect
                
                L.d("qatest::peforming SILENT RESURRECT since there will be no user sync");
                
               // The geolocation service is reinitialised and the GPS state checked before
               // startBackgroundJobs restarts location tracking on it.
               getGeoLocationService().reInitService();
               getGeoLocationService().checkIfGpsIsOn();
               
		setupMainLoop();
		
                // Returns true only if background jobs start. They fail when geolocation is null
                // or the user or offer service is not working.
                if (startBackgroundJobs()) {
			result = true;
		}
                
            } else {
                
                // RESURRECT + bring MapActivity to front
                
                L.d("qatest::peforming RESURRECT along with bringing up (or creating if necessary) MapActivity since there will be user sync");

                Intent mapIntent;
               
                // if mapActivity is alive use its intent
                if (App.getMapActivity() != null) {
                    // Reusing the live activity's own intent keeps its original extras. The flags
                    // and extra set below are written into that same object, so they also show
                    // through the activity's getIntent().
                    mapIntent = App.getMapActivity().getIntent();
		    Log.d(LOG_TAG, "qatest::Resurrect, Recreating MapActivity...");
                } else {
                    // or create new intent from this
		    Log.d(LOG_TAG, "qatest::Resurrect, Creating new MapActivity...");
                    mapIntent = new Intent(App.getAppContext(), MapActivity.class);
                }

                if (mapIntent != null) {
                    L.d("qatest::Resurrect, Starting MapActivity...");
                    // CLEAR_TOP brings an existing MapActivity to the top and finishes the
                    // activities above it. NEW_TASK is needed because the start comes from the
                    // application context, not from an activity.
                    mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A boolean extra that MapActivity can read; its key asks for a move to the
                    // back after creation.
                    mapIntent.putExtra("pl.meldalia.autostop.mobile.KEY_MOVE_TO_BACK_AFTER_CREATION", true);
                    App.getAppContext().startActivity(mapIntent);
                } else {
                    Log.e(LOG_TAG, "qatest::Resurrect, ERROR during try to bring app to front!!");
                }
                
                // This path reports success once the start request is sent. The second pool and
                // background jobs start later, when the map fragment calls setMyMapFragment.
                result = true;
            }
            
            return result;
        }
        
        
        /**
         * Here we init only main stuff.
         * @return
         *		true is everything went ok
         *		false otherwise
         */
        public static boolean reinitApplicationOnSilentResurrect() {
            // Resurrects without any UI. The state is set to background first, only the first pool
            // is rebuilt, and syncing restarts through the main loop. Unlike
            // reinitApplicationOnResurrect, it starts the background jobs before it reinitialises
            // geolocation.
            boolean result = false;
            
            L.d("reinitiating application on silent resurrect...");
	    
            setAppState(APP_STATE_IN_BACKGROUND);
            
            if (!isFirstPoolOfServicesInitiated()) {
                L.w("first pool of services isn't working! reinitiating it..");

                if (initFirstPoolOfServices()) {
                    // fine!
                } else {
                    L.e("Can't initiate first pool of services!!");
                    return result;
                }
            } else {
                L.d("first pool of services is working properly. Skipping...");
            }
            
            // silent resurrect doesn't require the second pool
            
            setupMainLoop();
		
            // The geolocation reinit and GPS check run only when the background jobs started.
            // Otherwise the method returns false with the main loop already set up.
            if (startBackgroundJobs()) {
                    
                getGeoLocationService().reInitService();
                getGeoLocationService().checkIfGpsIsOn();
                    
                result = true;
            }
            
            return result;
        }
	
        /**
         * Needs sUserPrefs, which is why initFirstPoolOfServices calls this right after creating
         * the preferences. For example, a stored last id of 4 gives this process id 5, writes 5
         * back and makes the tag "Application_#5".
         */
        private static void setAppInstanceId() {
            // assign app instance id
            int lastAppInstanceId = sUserPrefs.getLastAppInstanceId();
            sAppInstanceId = lastAppInstanceId + 1;                    
            sUserPrefs.setLastAppInstanceId(sAppInstanceId);

            // setup TAG for logs
            LOG_TAG = LOG_TAG + getAppInstanceLogTag();
        }
        
        public static int getAppInstanceId() {
            return sAppInstanceId;
        }
        
        /**
	 * @return
	 *	appInstanceId value converted to _#value Tag , for ex. "_#1"
	 */
	public static String getAppInstanceLogTag() {
            // Returns "_#0" until setAppInstanceId has run.
            return "_#" + sAppInstanceId;
	 }


        /**
         * Each service goes through the same steps. It is created when null or not working, then
         * checked with isWorking, and on failure the method logs and returns false with the pool
         * flag still false. Services that already work are kept, so a retry rebuilds only from the
         * one that failed. The preferences come first, because the user service restores its app
         * user and update time from them.
         */
        private static boolean initFirstPoolOfServices() {
            boolean result = false;

            L.d(LOG_TAG, "INIT: Initiation of first pool of services has started...");

	    // setup cached user via user information
            if (sUserPrefs == null) {
		L.d("UserPreferences are not working. Starting them...");
		sUserPrefs = new UserPreferences();
                
                setAppInstanceId();
	    } else {
		L.d("UserPreferences have been aleady initiated...skipping");
            }

            if (sUserService == null || !sUserService.isWorking()) {
		L.d("UserService is not working, ref=[" + sUserService + "]. Starting service...");
		sUserService = new UserService();

                if (sUserService != null && sUserService.isWorking()) {
                    Log.d(LOG_TAG, "INIT OK: UserService started");

                    // restore appUser values
                    if (getUserService().restoreAppUserFromPrefs()) {
                        Log.d(LOG_TAG, "INIT OK: appUser has been initiated from local prefs");
                    } else {
                        Log.w(LOG_TAG, "INIT WARNING: appUser hasn't been initiated from local prefs!!");
                    }

                    // After this, the last server update time is read back from preferences into
                    // the user service. restoreLut is called twice, once for the value and once
                    // for the log.
                    Log.d(LOG_TAG, "INIT restored appUser data = " + getUserService().getAppUser().toString());

                    // restore LUT for appUser
                    getUserService().setLastServerUpdateTime(getUserPrefs().restoreLut());
		    Log.d(LOG_TAG, "INIT restored LastServerUpdateTime = " + getUserPrefs().restoreLut());
                } else {
                    Log.e(LOG_TAG, "INIT ERROR: UserService hasn't been started!");
		    return result;
		}
	    } else {
		L.d("UserService has been aleady initiated...skipping");
	    }
            
            // Runs on every first-pool init but writes only when no start time is stored.
            // cleanUpUponExitOrLogout clears it, so a resurrection keeps the original start while
            // exit or logout resets it.
            markStartTime();
	    

	    if (sNetworkService == null || !sNetworkService.isWorking()) {
		L.d("NetworkService is not working, ref=[" + sNetworkService + "]. Starting service...");
		sNetworkService = new NetworkService();
                
                if (sNetworkService != null && sNetworkService.isWorking()) {
                    // Network checks run only right after a new NetworkService has been created,
                    // not when an existing one is reused.
                    sNetworkService.performNetworkChecks();
                    
                    Log.d(LOG_TAG, "INIT OK: UserService started (but not checked)");
                } else {
                    Log.e(LOG_TAG, "INIT ERROR: NetworkService hasn't been started!");
                    return result;
                }
	    } else {
		L.d("NetworkService has been aleady initiated...skipping");
	    }

	    if (sVehicleService == null || !sVehicleService.isWorking()) {
		L.d("VehicleService is not working, ref=[" + sVehicleService + "]. Starting service...");
		sVehicleService = new VehicleService();

                if (sVehicleService != null && sVehicleService.isWorking()) {
                    Log.d(LOG_TAG, "INIT OK: VehicleService started");

		} else {
		    Log.e(LOG_TAG, "INIT ERROR: VehicleService hasn't been started!");
		    return result;
		}
	    } else {
		L.d("VehicleService has been aleady initiated...skipping");
	    }
            
               
	    if (sOfferService == null || !sOfferService.isWorking()) {
		L.d("OfferService is not working, ref=[" + sOfferService + "]. Starting service...");
		sOfferService = new OfferService();

                if (sOfferService != null && sOfferService.isWorking()) {
                    Log.d(LOG_TAG, "INIT OK: OfferService started");

		} else {
		    Log.e(LOG_TAG, "INIT ERROR: OfferService hasn't been started!");
		    return result;
		}
	    } else {
		L.d("OfferService has been aleady initiated...skipping");
	    }
            


	    // After creation only a null check follows, not isWorking. A new geolocation service
	    // counts as started even if it reports not working, and the next first-pool init will
	    // recreate it.
	    if (sGeoLocationService == null || !sGeoLocationService.isWorking()) {
		L.d("GeoLocationService is not working, ref=[" + sGeoLocationService + "]. Starting service...");
		sGeoLocationService = new GeoLocationService();

                if (sGeoLocationService != null) {
                    Log.d(LOG_TAG, "INIT OK: GeoLocationService started");

		} else {
		    Log.e(LOG_TAG, "INIT ERROR: GeoLocationService hasn't been started!");
                    DialogBuilder.showAppErrorDialog(App.getMyMapFragment().getActivity(),"GeoLocationService hasn't been started!");
		    return result;
		}
	    } else {
		L.d("GeoLocationService has been aleady initiated...skipping");
	    }
            
	    // Uses the same null-only check as the geolocation service.
	    if (sResurrectionService == null || !sResurrectionService.isWorking()) {
		L.d("ResurrectionService is not working, ref=[" + sResurrectionService + "]. Starting service...");
		sResurrectionService = new ResurrectionService();

                if (sResurrectionService != null) {
                    Log.d(LOG_TAG, "INIT OK: sResurrectionService started");
		} else {
		    Log.e(LOG_TAG, "INIT ERROR: sResurrectionService hasn't been started!");
                    DialogBuilder.showAppErrorDialog(App.getMyMapFragment().getActivity(),"sResurrectionService hasn't been started!");
		    return result;
		}
	    } else {
		L.d("ResurrectionService has been aleady initiated...skipping");
	    }
           
    
	    // The action bar and the crash handler are set up only after every service above exists.
	    // An early return skips them.
	    setupActionBar();
               
            
            setupCrashlytics();
            
            
            // The only place that marks the first pool as initiated.
            setFirstPoolOfServicesInitiated(true);

            result = true;
            
            L.d(LOG_TAG, "INIT: Initiating first pool of services has finished with SUCCESS");

            return result;
        }
        
        /**
         * Marks the start time only if none has been stored yet
         */
  
          private static void markStartTime() {
	    // The -1 default tells "never stored" apart from a stored time.
	    long startTime = sUserPrefs.getStartTime(INVALID_START_TIME);

            if (startTime == INVALID_START_TIME) {
                sUserPrefs.markStart();
            }
	}
        
        
        /**
         * Needs a registered MyMapFragment that is still attached to an activity. Unlike the first
         * pool, it always creates a new MapService, MarkerManager, DriversListFragment and
         * DriversListManager, even when the old ones still work.
         */
        private static boolean initSecondPoolOfServices() {
            boolean result = false;

            L.d(LOG_TAG, "INIT: Initiation of second pool of services has started...");



            if (App.getMyMapFragment() == null) {
                L.e(LOG_TAG, "INIT: can't init second pool of services because MyMapFragment is null!!");
                return result;
            }

            // A fragment with no activity is stale. Dropping it lets a later setMyMapFragment call
            // start this init again.
            if (App.getMyMapFragment().getActivity() == null) {
                L.e(LOG_TAG, "INIT: can't init second pool of services because MyMapFragment.getActivity() is null which means that MyMapFragment is out of date -> setting MyMapFragment to null!!");
                setMyMapFragment(null);
                return result;
            }

	    
		// Must come before startBackgroundJobs, whose startSyncingLocalDataWithServer dereferences
		// mainLooperHandler.
		setupMainLoop();
		
                
	    sMapService = new MapService();

	    if (sMapService != null && sMapService.isWorking()) {
		    Log.d(LOG_TAG, "INIT OK: MapService started");


		    sMarkerManager = new MarkerManager();

		    if (sMarkerManager != null && sMarkerManager.isWorking()) {
			    Log.d(LOG_TAG, "INIT OK: MarkerManager started");
                    } else {
                            Log.e(LOG_TAG, "INIT ERROR: MarkerManager hasn't been started!");
                            DialogBuilder.showAppErrorDialog(App.getMyMapFragment().getActivity(),"MarkerManager hasn't been started!");
                            return result;
                    }

                    // Replaces any fragment stored earlier through setDriversListFragment.
                    sDriversListFragment = new DriversListFragment();
                    sDriversListManager = new DriversListManager();
                    
                    // If the jobs fail, no dialog is shown. The method returns false, the
                    // second-pool flag stays false and the clean-start flag stays set.
                    if (startBackgroundJobs()) {
                        setSecondPoolOfServicesInitiated(true);
                        result = true;
                        
                        // the clean start is over
                        markEndOfAppCleanStart();
                        
                        L.d(LOG_TAG, "INIT: Initiating second pool of services has finished with SUCCESS");
                    }
	    } else {
                    Log.e(LOG_TAG, "INIT ERROR: MapService hasn't been started!");
                    if (App.getMyMapFragment() != null && App.getMyMapFragment().getActivity() != null) {
                        DialogBuilder.showAppErrorDialog(App.getMyMapFragment().getActivity(),"MapService hasn't been started!");
                    }
	    }
                

            return result;
        }


        /**
         * Attaches the compilation source id to crash reports as a custom key, then installs the
         * process-wide crash handler.
         */
        private static void setupCrashlytics() {
            // save information about deployTask source
            Crashlytics.setString(COMPILE_SOURCE_ID, Settings.getCompilationSourceId());

            setUncaughtExceptionHandler();
        }
        
        private static final String COMPILE_SOURCE_ID =
              "compilation_source_id";

        
        /**
         * Replaces whatever default handler was installed before and does not call it. This is why
         * the exception is sent to Crashlytics by hand. The handler is installed again on every
         * successful first-pool init.
         */
        private static void setUncaughtExceptionHandler() {
            Log.d(LOG_TAG, "qatest::setUncaughtExceptionHandler");

            Thread.UncaughtExceptionHandler defaultHandler =
                new Thread.UncaughtExceptionHandler() {

                    @Override
                    public void uncaughtException(
                        Thread t, Throwable e) {
                        Log.e(LOG_TAG, "qatest::setUncaughtExceptionHandler::uncaughtException", e);
                        L.d("compilation_source_id : " + Settings.getCompilationSourceId());
                        Crashlytics.logException(e);
                        L.e(t.getName(), e);
                        
                        // Takes the logout path, so on success a login-screen task and a
                        // data-clearing task are queued. restartApp runs right after, whatever
                        // exitOrLogout returned.
                        App.exitOrLogout(true);
                        App.restartApp();
                    }
                };
	    
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        }
        
        /**
         * Boolean extra put on the restart intent, so the launched activity can tell a crash
         * restart from a normal launch.
         */
        public static final String KEY_RESTART_AFTER_CRASH = "KEY_RESTART_AFTER_CRASH";
        /**
         * Gets the launch intent for this package. CLEAR_TASK, which works only together with
         * NEW_TASK, starts a fresh task. System.exit then ends the current process, so the new
         * activity runs in a new process.
         */
        private static void restartApp() {
          L.d("restartApp initiated..");
          Intent i = sAppContext.getPackageManager()
             .getLaunchIntentForPackage(sAppContext.getPackageName());
          i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          i.putExtra(KEY_RESTART_AFTER_CRASH, true);
          sAppContext.startActivity(i);
          System.exit(RESTART_APP_FLAG);
        }
        
        /**
         * Location tracking starts first, and the geolocation service is registered with
         * ServicesMaintenanceManager. Syncing starts only if both the user and offer services are
         * working. If they are not, the method returns false and leaves tracking running.
         */
        public static boolean startBackgroundJobs() {
            boolean result = false;
            
            if (sGeoLocationService != null) {
                sGeoLocationService.startLocationTracking();
                ServicesMaintenanceManager.getManager().addService(sGeoLocationService);
                Log.d(LOG_TAG, "JOB OK: location tracking started");
            } else {
                Log.e(LOG_TAG, "JOB ERROR: location tracking hasn't been started!");
                return false;
            }
            
            if (sUserService == null || !sUserService.isWorking() || sOfferService == null || !sOfferService.isWorking()) {
                Log.e(LOG_TAG, "JOB ERROR: syncing data with server hasn't been started!");
                return result;
            }
            
            App.startSyncingLocalDataWithServer();
            
            result = true;
            
            return result;
        }
        

	/**
	 * Should be executed on app exit to cleanup things.
	 */
	public static void stopBackgroundJobs() {
            // Stops server syncing and unregisters the network-state handler. Location tracking is
            // not stopped here.
            Log.d(LOG_TAG, "command to stop background jobs has been issued...");

            App.stopSyncingLocalDataWithServer();
            
            getNetworkStateHandler().unregister();
        }

    /**
     * Reads package info with no extra flags. A NameNotFoundException is only logged, and then
     * mAppVersion keeps its earlier value.
     */
    private static void initAppVersion() {
	    // get app version name from manifest
	    final String appVersionCheckError = "setAppSdkVersion ERROR (app version string not found) = ";
	    PackageInfo pInfo = null;
	    try {
		    pInfo = getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0);

	    } catch (PackageManager.NameNotFoundException e) {
		    L.e(appVersionCheckError + e.getMessage());
	    }

	    if (pInfo != null) {			
		    App.mAppVersion = pInfo.versionName;
		    L.d("APP Version = " + App.getAppVersion());
	    }
    }
    
	public static String getAppVersion() {return App.mAppVersion;};
	
	public static Context getAppContext() {return App.sAppContext;};
	
	/**
	 * The warnings only log. The caller still receives null or the application context and must
	 * handle it.
	 */
	public static Context getCurrentActivityContext() {
		if (sCurrentActivityContext == null) {
			Log.w(LOG_TAG, "getCurrentActivityContext:: WARNING! sCurrentActivityContext == null");
		}
		
		if (sCurrentActivityContext == App.getAppContext()) {
			Log.w(LOG_TAG, "getCurrentActivityContext:: WARNING! sCurrentActivityContext == AppContext");
		}
		return sCurrentActivityContext;
	}
        
        public static String getCurrentActivityName() {
            return sCurrentActivityName;
        }
        
        /**
         * Called with each activity's context and class name, so the stored name always matches
         * the stored context.
         */
        public static void setCurrentActivityContext(Context ctx, String clasName) {
		sCurrentActivityContext = ctx;
                sCurrentActivityName = clasName;
                L.d(LOG_TAG, "VIEW: setting sCurrentActivityContext to: " + sCurrentActivityName);
	}
        
        public static void unsetCurrentActivityContext(Context ctx, String clasName) {
           // Compares references. Only the activity that is currently registered can unregister
           // itself.
           if (sCurrentActivityContext == ctx ) {
               sCurrentActivityContext = null;
               sCurrentActivityName = null;
               L.d(LOG_TAG, "VIEW: unsetting sCurrentActivityContext to: " + sCurrentActivityName);
           } else {
               L.d(LOG_TAG, "VIEW: activity(" + clasName + ") is paused but sCurrentActivityContext remains unchanged and points to => " + sCurrentActivityName);
           }
	}

	/**
	 * 
	 * @return dialog manager that is initiated with this class.
	 * It can add to any activity's lifecycles method if activity can run/new cycle/pause/resume Dialog. 
	 */
	public static DialogManager getDialogManager() {return sDialogManager;};

    public static NetworkStateHandler getNetworkStateHandler() {
        return mNetworkStateHandler;
    }

    public static UserService getUserService() {return sUserService;};
        
    public static OfferService getOfferService() {return sOfferService;};
        
        public static void setsOfferService(OfferService offService){
            sOfferService=offService;
        }
        
	public static GeoLocationService getGeoLocationService() {return sGeoLocationService;};
        public static UserPreferences getUserPrefs() {return sUserPrefs;};
        
	public static MapService getMapService() {return sMapService;};
	public static MyMapFragment getMyMapFragment() {return sMyMapFragment;};
	
        /**
         * Every non-null call runs initSecondPoolOfServices, which rebuilds the map, marker and
         * drivers-list objects and starts background jobs again. Passing null only clears the
         * reference.
         */
        public static void setMyMapFragment(MyMapFragment myMapFrag) {
            sMyMapFragment = myMapFrag;
            
            if (sMyMapFragment != null) {
                Log.d(LOG_TAG, "VIEW OK: MyMapFragment created");
                
                initSecondPoolOfServices();
            } else {
                Log.d(LOG_TAG, "VIEW ERROR: MyMapFragment hasn't been created");
            }
        }
        
        public static DriversListFragment getDriversListFragment() {return sDriversListFragment;};
        
	public static void setDriversListFragment(DriversListFragment fragment) {
            sDriversListFragment = fragment;
        }       
       
	
        public static NetworkService getNetworkService() {return sNetworkService;};
	public static MarkerManager getMarkerManager() {return sMarkerManager;};
	public static DriversListManager getDriversListManager() {return sDriversListManager;};
        
        /**
         * Only stops the sync. The handler is kept, and setupMainLoop reuses it later. The closing
         * log runs even when the handler is null.
         */
        public static void stopSyncingLocalDataWithServer() {
           if (mainLooperHandler != null) {
                mainLooperHandler.stopSync();
            } else {
                L.w(LOG_TAG, "mainLooperHandler is NULL!");
            }
           
           Log.d(LOG_TAG, "JOB OK: syncing data with server has been stopped!");     
        }

	/**
	 * Only warns when null. Callers such as moveAppToBack and simulateAppKillForTestsOnly
	 * dereference the result directly.
	 */
	public static MapActivity getMapActivity() {
            if (sMapActivity == null) {
                Log.w(LOG_TAG, "getMapActivity:: WARNING! mapActivity == null");
            }
            
            return sMapActivity;
        }
        
	public static void setMapActivity(MapActivity activity) {
            sMapActivity = activity;
            
            if(sMapActivity == null) {
                Log.d(LOG_TAG, "VIEW ERROR: MapActivity hasn't been created");
            }
        }
        
        public static void setLoginActivity(LoginActivity activity) {
            sLoginActivity = activity;
        }
        
        public static LoginActivity getLoginActivity() {
            return sLoginActivity;
        }

        public static GoogleUtils getGoogleUtils() {
            return sGoogleUtils;
        }
        
        public static void setGoogleUtils(GoogleUtils utils) {
            sGoogleUtils = utils;
        }
        

	public static VehicleService getVehicleService() {return sVehicleService;};
	public static ActionBarManager getActionBarManager() {return sActionBarManager;};
        
        public static boolean isEnabledRefreshDriversList() {
            return mEnableRefreshDriversList;
        }

        /**
         * Writes and logs only when the value actually changes.
         */
        public static void enableRefreshDriversList() {
            if (!mEnableRefreshDriversList) {
                Log.d(LOG_TAG, "DriversList is updating");
                mEnableRefreshDriversList = true;
            }
        }

        public static void disableRefreshDriversList() {
            if (mEnableRefreshDriversList) {
                Log.d(LOG_TAG, "DriversList is stop update");
                mEnableRefreshDriversList = false;
            }
        }
    
	
	public static int convertDp2Px(Context context, int nDp)
    {
    	// Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example,
    	// 10 dp at density 1.5 gives 15.5, which becomes 15.
    	final float fConversionScale = context.getResources().getDisplayMetrics().density;
        return (int) (nDp * fConversionScale + 0.5f) ;
    }
	
	
	public static int convertPx2Dp(Context context, int nPixels)
    {
    	final float fConversionScale = context.getResources().getDisplayMetrics().density;
        // Same rounding as convertDp2Px. For example, 31 px at density 2.0 gives 15.5 + 0.5 =
        // 16.0, which becomes 16 dp.
        return (int) (nPixels / fConversionScale + 0.5);
    }

	
	/** Now you can use it from anywhere, for ex. App.getFromStrings(R.string.cancel)
	 * @param stringResourceId - get from strings
	 * @return string resource from strings.xml. You can use it everywhere without context, or even in non Activity classes 
	 */
	public static String getFromStrings(int stringResourceId) {
		// Needs onCreate to have stored the application context.
		return App.getAppContext().getResources().getString(stringResourceId);
	}
	

	/**
	 * Get user locale
	 */
	public static Locale getLocale() {
		return Locale.getDefault();
	}
	


    /**
     * 
     * @return
     *      UID of the calling process
     */
	public static int getUid() {		
		// Binder.getCallingUid gives the uid of the process that sent the current binder call.
		// Outside a binder transaction it gives this process's own uid.
		return Binder.getCallingUid();
	}
        
    /**
     * Check if we're in test mode
     */
	public static boolean isTestMode()
	{
	    // True only if the test configuration class can be loaded by this class's loader.
	    // ClassNotFoundException means a normal build and is ignored on purpose.
	    boolean result = false;
	    try
	    {
	        ClassLoader classLoader = App.class.getClassLoader();
                classLoader.loadClass("pl.meldalia.autostop.mobile.test.Configuration");
                result = true;
	    } 
	    catch (ClassNotFoundException e) {} 

	    return result;
	}
        
    public static void bringAppToFront() {
        
        // Acts only in the background state. From the foreground or with no app instance this does
        // nothing.
        if (App.getAppState() == APP_STATE_IN_BACKGROUND) {
            
            new GoToForeground(App.getAppContext()).go(new GoToForeground.DoWhenComeBack() {

                @Override
                public void callBack() {
                    Log.d(LOG_TAG, "qatest::bringToFrontTest:: bringAppToFront callBack");

                    // Once the app is in front, this helper runs with beep, vibration and screen
                    // enabled, ring disabled, and a vibration time value of 1000.
                    MakeRingAndVibration mrv = new MakeRingAndVibration(App.getAppContext());
                    mrv.setVibrationTime(1000);
                    mrv.setEnableRing(false);
                    mrv.setEnableBeep(true);
                    mrv.setEnableVibration(true);
                    mrv.setEnableScreen(true);

                    mrv.run();
                }
            });
        }

    }
    
    public static void moveAppToBack() {
        // do it with a bit of delay
         new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                App.getMapActivity().moveTaskToBack(true);
            }
        }, 500);
    }
    
    public static void bringMapToFront() {
        
        // Same intent handling as the non-silent resurrect, but with no move-to-back extra, so
        // MapActivity stays in front.
        Log.d(LOG_TAG, "qatest::bringMapActivityToFront");

        Intent mapIntent;
               
                // if mapActivity is alive use its intent
                if (App.getMapActivity() != null) {
                    L.d("MapActivity is present, recreating it...");

                    mapIntent = App.getMapActivity().getIntent();
                } else {
                    // or create new intent from this
                    L.d("MapActivity is null, creating new one...");
                    
                    mapIntent = new Intent(App.getAppContext(), MapActivity.class);
                }

                if (mapIntent != null) {
                    L.d("starting MapActivity...");

                    mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    
                    App.getAppContext().startActivity(mapIntent);
                    
                    L.d("starting MapActivity...DONE");
                } else {
                    L.e("mapIntent == null!! can't bring mapActivity to front!!");
                }
                
       
    }
    
    public static int getAppState() {
        return sAppState;
    }
    
    public static void setAppState(int APP_STATE) {
        L.d("setting app state to: " + APP_STATE);
        sAppState = APP_STATE;
    }
    
    private static void finishMapActivity() {
                
                if (!App.getMapActivity().isFinishing()) {
                    App.getMapActivity().finishAffinity(); 
                } else {                    
                    Log.e(LOG_TAG, "finishMapActivity:: ERROR! mapActivity == null, can't finishAffinity!!");
                }
    }
    
    /**
     * Returns false only when exit is refused because an open offer has not been rated. Otherwise
     * it returns true at once, while the cleanup may still be waiting for the offline request's
     * callback.
     */
    public static boolean exitOrLogout(boolean isLogout) {
        boolean result = false;
        
        final String isLogoutStr = isLogout ? "LOGOUT" : "EXIT";
        
        L.i(LOG_TAG, "qatest::App::exitOrLogout " + isLogoutStr);
        
        if (App.getOfferService() != null && App.getOfferService().isAnyOfferOpenThatHasNotBeenRatedYet()) {
            // On refusal, only a dialog is shown and the back-button counter is reset, so the user
            // must press back again. No state is changed.
            DialogBuilder.showAppExitNotAllowedDialog();
            MapActivity mapAct = App.getMapActivity();
            if (mapAct != null) {
                mapAct.resetBackButtonCounter();
            }
        } else {
            // The destination is cleared from the app user, the db user and
            // DestinationSearchActivity's stored destinations before the user goes offline.
            App.getUserService().getAppUser().clearDestinationLocation();
            App.getUserService().getDbUser().clearDestinationLocation();
            DestinationSearchActivity.removeCurrentDestintation();
            DestinationSearchActivity.removeTmpDestination();
            

            setAppProperlyClosed(true);
            // Syncing stops before the offline request is sent, so the main loop does not push the
            // user online again while the exit runs.
            stopBackgroundJobs();
            // Reset before the request so that this request's callbacks can run the cleanup
            // exactly once.
            sIsCleanUpUponExitOrLogoutInProgress = false;

            if (isLogout) {
                showLogoutDialog();
            }

            // A false result means the user was already offline and no request was sent. In that
            // case the cleanup runs right away below instead of in a callback.
            if (!App.getUserService().setAppUserOffline(new UpdateUserCallback() {
                
                @Override
                protected void onInit() {
                    // Allows up to 200 resends with an interval value of 3 * 1000 between them.
                    setMaxResendCount(200);
                    setResendTimeInterval(3 * 1000);
                }
                
                @Override
                protected void onFinish() { 
                    super.onFinish();
                    L.i(LOG_TAG, "App::" + isLogoutStr + "::onResponseReturn");
                    
                    // Returns early if the connection-error callback has already run the cleanup
                    // for this request.
                    if (sIsCleanUpUponExitOrLogoutInProgress) {
                        L.d("cleaning up upon exit or logout is in progress...skipping reexecution");
                        return;
                    }
                    
                     cleanUpUponExitOrLogout(isLogout);
                    
                    sIsCleanUpUponExitOrLogoutInProgress = true;
                }
                
                 @Override
                protected void onResponseError(RetrofitError error) {
                   super.onResponseError(error);
                   // Only connection errors start the cleanup here. Other error types do nothing
                   // in this method.
                   if (getErrorType() == ERROR_TYPE_INTERNET_CONNECTION) {
                       L.e("internet connection error while trying to set appUser offline");
                        
                        if (sIsCleanUpUponExitOrLogoutInProgress) {
                            L.d("cleaning up upon exit or logout is in progress...skipping reexecution");
                            return;
                        }
                        
                        cleanUpUponExitOrLogout(isLogout);
                    
                        // Set after the cleanup, so a later onFinish for the same request returns
                        // without cleaning up again.
                        sIsCleanUpUponExitOrLogoutInProgress = true;
                   }
                }
            })) {
                L.i(LOG_TAG, "App::" + isLogoutStr + ":: appUser is already offline. No commit was done.");
                // Runs the cleanup on the calling thread and resets the guard, because no callback
                // will follow.
                cleanUpUponExitOrLogout(isLogout);
                sIsCleanUpUponExitOrLogoutInProgress = false;
            }
                
            result = true;
        }
        
        return result;
    }
    
    /**
     * Returns most static fields to their declared initial values and replaces the dialog manager
     * and formatter with new instances. It does not reset the instance id, log tag, app version,
     * network-state handler, the clean-start flag or the properly-closed flag.
     */
    private static void nullAllAppData() {
        sAppContext = null;
	sCurrentActivityContext  = null;
      
	sDialogManager = new DialogManager();
	sUserService = null;
        sOfferService = null;
	sGeoLocationService = null;
        sNetworkService = null;
        sUserPrefs = null;
        sMyMapFragment = null;
        sMapService = null;
	sVehicleService = null;
        sMarkerManager = null;
        sDriversListManager = null;
	mainLooperHandler = null;
        sActionBarManager = null;
         sResurrectionService = null;
        sLoginActivity = null;
        sAppState = APP_STATE_NO_APP_INSTANCE;
        sDriversListFragment = null;
        sMapActivity = null;
        mEnableRefreshDriversList = true;
        sGoogleUtils = null;
        
        
        sDateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");


        sIsFirstPoolOfServicesInitiated = false;
        sIsSecondPoolOfServicesInitiated = false;
    }
    
    public static void exitApplicationBeforeNextTest() {
        Log.i(LOG_TAG, "qatest::App::exitApplicationBeforeNextTest");
        
        // Uses the exit path, so when it is allowed, credentials survive unless the app user is
        // anonymous.
        exitOrLogout(false);
    }
    
    public static void simulateAppKillForTestsOnly() {
        // Finishes MapActivity and stops background jobs without going offline or cleaning up. The
        // pool flags stay true, as after a process kill that leaves stored state behind.
        Log.i(LOG_TAG, "qatest::App::simulateAppKillForTestsOnly");
        
        App.getMapActivity().finish();
        setAppState(APP_STATE_NO_APP_INSTANCE);
        stopBackgroundJobs();
    }

  /**
   * Clears the start time, cancels the resurrection alarm and clears serialized offers. It then
   * queues finish tasks (login screen first, then data clearing) and, on logout, closes the
   * Facebook session. Last, it marks both pools uninitiated, runs the queue and finishes the map
   * task. Services stay non-null, so a later first-pool init mostly reuses them and just sets the
   * flag again.
   */
  private static void cleanUpUponExitOrLogout(boolean isLogout) {
      final boolean isExit = !isLogout;
      
     if (isLogout) {
          L.d("cleaning up upon logout...");
      } else {
          L.d("cleaning up upon exit...");
      }
      
      // clear start time
      getUserPrefs().clearStartTime();
      
      // cancel the resurrection alarm
      App.getResurrectionService().cancelAlarm(App.getAppContext());
      
      getOfferService().clearAllSerializedData();
      
      if (isLogout) {
          addGoToLoginScreenToFinishTasks();
          
          // Facebook SDK session. On logout its token information is always cleared, whether or
          // not a session was active.
          Session session = Session.getActiveSession();
          
         // The login method is reset to "login_method_none" only when an open session was closed
         // here.
         if (session != null) {
             if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
                getUserPrefs().setLoginMethod("login_method_none");
            }
         } else {
                // no active session: open one only to clear the token information
                session = new Session(getAppContext());
                // The new session becomes the active one so that closeAndClearTokenInformation
                // clears the stored token.
                Session.setActiveSession(session);
                session.closeAndClearTokenInformation();
         }
      }
      
      // An anonymous user loses stored credentials and user data on plain exit as well as on
      // logout.
      if (isLogout || getUserService().isAppUserAnonymous()) {
          addClearDataToFinishTasks();
      }
      
      // Only on exit: the notification is cancelled and the stored location and accuracy are
      // reset. Logout keeps them.
      if (isExit) {
          NotyficationHelper.cancelNotyfication(sAppContext);

          getGeoLocationService().resetLastLocationAccuracy();
          getUserService().getAppUser().setLocation(null);
          getUserService().getAppUser().setPreviousReferenceLocation(null);
      }

      App.getUserService().removeAllOnlineUsers();

      setFirstPoolOfServicesInitiated(false);
      setSecondPoolOfServicesInitiated(false);

      // execute finish tasks prepared above
      App.executeFinishTasks();
      
      // finishAffinity finishes MapActivity together with the activities below it in the task that
      // share its affinity.
      Activity activity = getMapActivity();
	    if (activity != null && !activity.isFinishing()) {
		    activity.finishAffinity();
	    } else {
		    Log.i(LOG_TAG, "MapActivity.finishAffinity not called because null or is already finishing");
	    }
  }

    /**
     * Runs each queued task on the calling thread until getNextTask returns null. A task that
     * throws stops the loop, and later tasks stay queued.
     */
    public static void executeFinishTasks() {
        Runnable task;
            L.d("executing finish task...");
            
            task = FinishTasksManager.getManager().getNextTask();
            while(task != null) {
                task.run();
                Log.d(LOG_TAG, "executing finish task");

                task = FinishTasksManager.getManager().getNextTask();
            }
    }
    
      private static void showLogoutDialog() {
          // Does nothing when MapActivity is gone.
          MapActivity mapAct = getMapActivity();
          if (mapAct != null) {
            mapAct.showLogoutDialog();
          }
      }
      
      /**
       * Turns off remembered credentials and role, then clears the app user and db user data. It
       * runs only when the finish tasks are executed, not when it is queued.
       */
      private static void addClearDataToFinishTasks() {
            FinishTasksManager.getManager().addTaskToQueue(new Runnable() {
              @Override
              public void run() {
                  Log.d(LOG_TAG, "addClearDataToFnishTasks::exit or logout task executed");

                  getUserPrefs().setRememberCredentialsAfterLogin(false);     
                  getUserPrefs().setRememberRole(false);     

                  // very important
                  getUserService().clearAppUserAndDbUserData();
              }
          });
      }
      
      /**
       * Uses the current activity, or MapActivity if there is none, because the intent sets no
       * NEW_TASK flag and must be started from an activity context. With neither present, the
       * login screen is not shown.
       */
      private static void addGoToLoginScreenToFinishTasks() {
            FinishTasksManager.getManager().addTaskToQueue(new Runnable() {
              @Override
              public void run() {
                  Log.d(LOG_TAG, "go to login activity task executed");
                  
                  Context activityContext = null;
                  if (getCurrentActivityContext() != null) {
                      activityContext = getCurrentActivityContext();
                  } else if (getMapActivity() != null) {
                      activityContext = getMapActivity();
                  }
                  
                  if (activityContext != null) {
                      Intent intent = new Intent(activityContext, LoginActivity.class);
                      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                      activityContext.startActivity(intent);
                  } else {
                      Log.e(LOG_TAG, "addGoToLoginScreenToFinishTasks:: ERROR! both mapActivity and currentActivity == null, can't start loginActivity!!");
                  }
              }
          });
      }
      
      public static DateTime getNextEstimatedUserSyncTime() {
          // Needs mainLooperHandler to exist. rescheduleNextUserSync checks for that before it
          // calls this.
          return mainLooperHandler.getNextEstimatedUserSyncTime();
      }
      
      public static DateTime getNextEstimatedOfferSyncTime() {
          return mainLooperHandler.getNextEstimatedOfferSyncTime();
      }
      
      /**
       * Keeps at least 2000 ms after the last sync, then reschedules only if the new time is more
       * than 2000 ms before the current estimate, so it can only move the sync earlier. For
       * example, last sync 500 ms ago and delay 1000: 1500 < 2000, so delay becomes 1500. With the
       * next sync due in 10000 ms, 8500 > 2000 and the sync is rescheduled. If due in 3000 ms,
       * 1500 is not enough and nothing changes.
       */
      public static void rescheduleNextUserSync(long delay) {
		L.d(LOG_TAG, "qatest:: delay=" + delay);
		if ((App.getUserService() == null) || (mainLooperHandler == null)) {
			L.w(LOG_TAG, "qatest::can not reschedule user sync");
			L.w("qatest::getUserService()=" + App.getUserService() + "; mainLooperHandler=" + mainLooperHandler);
			return;
		}

		long estimatedTimeToNextSync = App.getNextEstimatedUserSyncTime().getMillis() - System.currentTimeMillis();
		long timeFromLastSync = System.currentTimeMillis() - App.getUserService().getLastSyncTime();
		if (timeFromLastSync + delay < 2000) {
			L.i(LOG_TAG, "qatest:: increasing delay=" + delay +
					" because it is too close to the last sync");
			delay = (2000 - timeFromLastSync);
			L.i(LOG_TAG, "qatest:: delay increased to " + delay);
		}
		
		if (estimatedTimeToNextSync - delay > 2000) {
                        mainLooperHandler.rescheduleNextUserSync(delay);
                } else {
                    L.i(LOG_TAG, "qatest:: not rescheduling because it is too close to the next sync; timeFromLastSync=" + timeFromLastSync +
			"; estimatedTimeToNextSync=" + estimatedTimeToNextSync);
                }
      }
      
      /**
       * Same rules as rescheduleNextUserSync, with the offer service's last sync time. It adjusts
       * or skips without logging, but logs as an error when the service or handler is missing.
       */
      public static void rescheduleNextOfferSync(long delay) {
		if ((App.getOfferService() == null) || (mainLooperHandler == null)) {
			L.e(LOG_TAG, "qatest::can not reschedule offer sync");
			L.et("qatest::getOfferService()=" + App.getOfferService() + "; mainLooperHandler=" + mainLooperHandler);
			return;
		}

		long estimatedTimeToNextSync = App.getNextEstimatedOfferSyncTime().getMillis() - System.currentTimeMillis();
		long timeFromLastSync = System.currentTimeMillis() - App.getOfferService().getLastSyncTime();
		if (timeFromLastSync + delay < 2000) {
			delay = (2000 - timeFromLastSync);
		}

		if (estimatedTimeToNextSync - delay > 2000) {
                        mainLooperHandler.rescheduleNextOfferSync(delay);
                }                
      }
      
      /**
       * The new period itself is passed as the delay. For example, if the period drops to 10000 ms
       * while the next sync is 25000 ms away, 15000 > 2000 and the sync is pulled forward. A
       * longer period does not postpone a sync that is already scheduled. With an unknown role the
       * period is unchanged but the reschedule still runs.
       */
      public static void setUserSyncWhenOpenOfferPeriod() {
          /*
           * Set the user sync period used while an offer is open
           * (role 1 = passenger, 2 = driver) and reschedule the next sync.
           */
          User appUser = App.getUserService().getAppUser();

          switch (appUser.getRole()) {
              case User.ROLE_PASSENGER: 
                  mainLooperHandler.setUserSyncPeriod(
                          Settings.getUserSyncWhenOpenOfferPeriodForPassenger(),
                          appUser.getRole());
                  break;
              case User.ROLE_DRIVER: 
                  mainLooperHandler.setUserSyncPeriod(
                          Settings.getUserSyncWhenOpenOfferPeriodForDriver(),
                          appUser.getRole());
                  break;
              default:
                  Log.e(LOG_TAG, "App::setUserSyncWhenOpenOfferPeriod, unknown user's role!!");
          }

          Log.i(LOG_TAG, "qatest::setUserSyncWhenOpenOfferPeriod::getUserSyncPeriod()=" + mainLooperHandler.getUserSyncPeriod(appUser));

          long delay = mainLooperHandler.getUserSyncPeriod(appUser);
          rescheduleNextUserSync(delay);
      }

      /**
       * Uses the same reschedule rules as setUserSyncWhenOpenOfferPeriod, with the standard
       * periods from Settings.
       */
      public static void setUserSyncStandardPeriod() {
          /*
           * Set the standard user sync period
           * (role 1 = passenger, 2 = driver) and reschedule the next sync.
           */
          User appUser = App.getUserService().getAppUser();
          int appUserRole = appUser.getRole();

          switch (appUserRole) {
              case User.ROLE_PASSENGER: 
                  mainLooperHandler.setUserSyncPeriod(
                          Settings.getUserSyncPeriodForPassenger(),
                          appUserRole);
                  break;
              case User.ROLE_DRIVER: 
                  mainLooperHandler.setUserSyncPeriod(
                          Settings.getUserSyncPeriodForDriver(),
                          appUserRole);
                  break;
              default:
                  Log.e(LOG_TAG, "App::setUserSyncStandardPeriod, unknown user's role!!");
          }

          Log.i(LOG_TAG, "qatest::setUserSyncStandardPeriod::getUserSyncPeriod()=" + mainLooperHandler.getUserSyncPeriod(appUser));

          long delay = mainLooperHandler.getUserSyncPeriod(appUser);
          App.rescheduleNextUserSync(delay);
      }

      /**
       * Offer-sync version of setUserSyncWhenOpenOfferPeriod. Only rescheduleNextOfferSync's rules
       * decide whether the next offer sync moves.
       */
      public static void setOfferSyncWhenOpenOfferPeriod() {
          /*
           * Set the offer sync period used while an offer is open
           * (role 1 = passenger, 2 = driver) and reschedule the next sync.
           */
          User appUser = App.getUserService().getAppUser();

          switch (appUser.getRole()) {
              case User.ROLE_PASSENGER: 
                  mainLooperHandler.setOfferSyncPeriod(
                          Settings.getOfferSyncWhenOpenOfferPeriodForPassenger(),
                          appUser.getRole());
                  break;
              case User.ROLE_DRIVER: 
                  mainLooperHandler.setOfferSyncPeriod(
                          Settings.getOfferSyncWhenOpenOfferPeriodForDriver(),
                          appUser.getRole());
                  break;
              default:
                  Log.e(LOG_TAG, "App::setOfferSyncWhenOpenOfferPeriod, unknown user's role!!");
          }

          Log.i(LOG_TAG, "qatest::setOfferSyncWhenOpenOfferPeriod::getOfferSyncPeriod()=" + mainLooperHandler.getOfferSyncPeriod(appUser));

          long delay = mainLooperHandler.getOfferSyncPeriod(appUser);
          rescheduleNextOfferSync(delay);
      }

      /**
       * Standard-period offer version. With an unknown role the period is unchanged, and the
       * current offer period is still used as the delay.
       */
      public static void setOfferSyncStandardPeriod() {
          /*
           * Set the standard offer sync period
           * (role 1 = passenger, 2 = driver) and reschedule the next sync.
           */
          User appUser = App.getUserService().getAppUser();
          int appUserRole = appUser.getRole();

          switch (appUserRole) {
              case User.ROLE_PASSENGER: 
                  mainLooperHandler.setOfferSyncPeriod(
                          Settings.getOfferSyncPeriodForPassenger(),
                          appUserRole);
                  break;
              case User.ROLE_DRIVER: 
                  mainLooperHandler.setOfferSyncPeriod(
                          Settings.getOfferSyncPeriodForDriver(),
                          appUserRole);
                  break;
              default:
                  Log.e(LOG_TAG, "App::setOfferSyncStandardPeriod, unknown user's role!!");
          }

          Log.i(LOG_TAG, "qatest::setOfferSyncStandardPeriod::getOfferSyncPeriod()=" + mainLooperHandler.getOfferSyncPeriod(appUser));

          long delay = mainLooperHandler.getOfferSyncPeriod(appUser);
          App.rescheduleNextOfferSync(delay);
      }
      
      /**
       * User commit and user sync errors both write 4 to the logo state, while the offer methods
       * below write 3.
       */
      public static void setAppUserCommitIndicator(int state) {
          int colorForErrorState = 4;
          setIndicator(state, colorForErrorState);
      }
      
      public static void setUsersSyncIndicator(int state) {
          int colorForErrorState = 4;
          setIndicator(state, colorForErrorState);
      }
      
      public static void setOfferCommitIndicator(int state) {
          int colorForErrorState = 3;
          setIndicator(state, colorForErrorState);
      }
      
      public static void setOffersSyncIndicator(int state) {
          int colorForErrorState = 3;
          setIndicator(state, colorForErrorState);
        }
      
      /**
       * The error guard compares with INDICATOR_STATE_ERROR (2), while the values written here are
       * 3 or 4. So a later error overwrites an earlier one: a user error (4) followed by an offer
       * error (3) leaves 3. Any state other than ERROR, including unknown values, resets the logo
       * to OK.
       */
      private static void setIndicator(int state, int colorForErrorState) {
          switch(state) {
              case INDICATOR_STATE_ERROR:
                  if(App.getActionBarManager() != null && App.getActionBarManager().getLogoIconState() != INDICATOR_STATE_ERROR) {
                      App.getActionBarManager().setLogoIconState(colorForErrorState);
                    }
                  
                  break;
              case INDICATOR_STATE_OK:
              default:
                  if(App.getActionBarManager() != null) {
                      App.getActionBarManager().setLogoIconState(INDICATOR_STATE_OK);
                 }
              }
      }
      
      public static ResurrectionService getResurrectionService() {
          return sResurrectionService;
      }

    public static MainLoopHandler getMainLooperHandler() {
        return mainLooperHandler;
    }

      public static boolean isAllSyncingWorking() {
          // Unlike the two checks below, this one does not check for a null handler or a stopped
          // app.
          return mainLooperHandler.isWorking();
      }
      
      public static boolean isAppWorking() {
          // True for both foreground and background states. It is false only for NO_APP_INSTANCE.
          return getAppState() != APP_STATE_NO_APP_INSTANCE;
      }
      
      public static boolean isOffersSyncWorking() {
          // Short-circuits, so the handler is asked only when the app is running and the handler
          // exists.
          return isAppWorking() && mainLooperHandler != null && mainLooperHandler.isOffersSyncWorking();
      }
      
      public static boolean isUsersSyncWorking() {
          return isAppWorking() && mainLooperHandler != null && mainLooperHandler.isUsersSyncWorking();
      }

    public static boolean isAppCleanStart() {
        return mIsAppCleanStart;
    }
          
    public static void markEndOfAppCleanStart() {
        mIsAppCleanStart = false;
    }
      
    public static void markStartOfAppCleanStart() {
        mIsAppCleanStart = true;
    }

    public static boolean isAppProperlyClosed() {
        return mIsAppProperlyClosed;
    }

    public static void setAppProperlyClosed(boolean mIsAppProperlyClosed) {
        L.d("isAppProperlyClosed => " + mIsAppProperlyClosed);
        
        App.mIsAppProperlyClosed = mIsAppProperlyClosed;
    }
      
      /**
	 * Should be called when user is loged in.
	 */
	public static void startSyncingLocalDataWithServer() {
            // Called from startBackgroundJobs, so it runs on each second-pool init and
            // resurrection. Each call adds a network stats object under MAIN_LOOPER_TAG, starts
            // the main loop sync and registers the handler with ServicesMaintenanceManager.
            // mainLooperHandler must already be set up.
            Log.d(LOG_TAG, "INIT APP::startSyncingLocalDataWithServer, starting...");
            
            getNetworkService().addNewNetStatsObject(MAIN_LOOPER_TAG);
            
            mainLooperHandler.startSync();
            
            ServicesMaintenanceManager.getManager().addService(mainLooperHandler);
	}
        
        /**
         * Key under which the main loop's network statistics are recorded in NetworkService.
         */
        public static final String MAIN_LOOPER_TAG = "mainLoop";
    
}

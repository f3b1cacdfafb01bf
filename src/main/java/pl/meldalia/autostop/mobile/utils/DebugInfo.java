/*
 * Builds plain-text diagnostic reports and shows each one in an alert dialog through
 * DialogBuilder. The reports cover the device, the REST endpoint, the location and map services,
 * the signed-in and database users, a given user, the offers and the dialog manager. An instance
 * ties a report type to an activity and can place a faint "D" button over that activity's content;
 * tapping it calls showMessage, which picks the report by type. The static show methods skip the
 * instance and pass one report string straight to DialogBuilder. Every report reads the App
 * service accessors when it is shown, so it reflects current state.
 */
package pl.meldalia.autostop.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.List;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.ui.DialogBuilder;
import pl.meldalia.autostop.mobile.users.Offer;
import pl.meldalia.autostop.mobile.users.User;

public class DebugInfo {
	/**
	 * Report type for the button path: system info followed by app-user info.
	 */
	public final static int APP_USER_DEBUG_MESSAGE = 1;
	public final static int USER_DEBUG_MESSAGE = 2;
	
	/**
	 * Boxed type that the switch in showMessage unboxes; the constructor always sets it from an
	 * int, so it is non-null once constructed.
	 */
	Integer mMessageType = null;
	/**
	 * Host activity, used both as the parent of the overlay button and as the dialog context.
	 */
	Activity mActivity = null;
	
	public DebugInfo(Activity activity, int debugMessageType,
			boolean doCreateWithButton) {
		mMessageType = debugMessageType;
		mActivity = activity;
		
		// The fields are assigned first because createWithButton and its click handler read
		// mActivity and mMessageType.
		if (doCreateWithButton) {
			createWithButton();
		}
	}

	/**
	 * Adds a small, 20% opaque button labelled D on top of the activity's existing content via
	 * addContentView, sized to wrap its text; its click listener is the only caller of
	 * showMessage.
	 */
	private void createWithButton() {
		Button showDebugInfoButton = new Button(mActivity);
		showDebugInfoButton.setText("D");
		showDebugInfoButton.setAlpha(0.2f);
		showDebugInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMessage();
			}
		});
		
		mActivity.addContentView(showDebugInfoButton,
				new android.view.ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	private void showMessage() {
		String debugMessage = "";
		
		// Only APP_USER_DEBUG_MESSAGE builds a report, joining system info and app-user info with
		// a blank line; any other stored type shows a fixed error text instead.
		switch (mMessageType) {
		case APP_USER_DEBUG_MESSAGE:
			debugMessage = getSystemInfoMessage()+"\n\n"+getAppUserInfoMessage();
			break;
		default:
			debugMessage = "ERROR: Wrong debug message specified!";
			break;
		}
		// Passes the same leading arguments, 1 and "debugInfoId", as every static helper below, so
		// all dialogs in this class share them.
		DialogBuilder.showAlertDialog(1, "debugInfoId", "DEBUG INFO",
				debugMessage, mActivity);
	}
	
	public static void showUserDebugInfo(User user, Activity activity) {
		DialogBuilder.showAlertDialog(1, "debugInfoId",
				"DEBUG INFO", getUserInfoMessage(user), activity);
	}
	
	public static void showAppUserDebugInfo(Activity activity) {
		DialogBuilder.showAlertDialog(1, "debugInfoId",
				"DEBUG INFO", getAppUserInfoMessage(), activity);
	}
	
	public static void showSystemDebugInfo(Activity activity) {
		DialogBuilder.showAlertDialog(1, "debugInfoId",
				"DEBUG INFO", getSystemInfoMessage(), activity);
	}
	
	/**
	 * Shows the offer's own toString output unchanged, so offer must be non-null.
	 */
	public static void showOfferDebugInfo(Offer offer, Context context) {
		DialogBuilder.showAlertDialog(1, "debugInfoId",
				"DEBUG INFO", offer.toString(), context);
	}
	
	public static void showOfferServiceDebugInfo(Context context) {
		DialogBuilder.showAlertDialog(1, "debugInfoId",
				"DEBUG INFO", getOfferServiceInfoMessage(), context);
	}
	
	/**
	 * The dialog manager's toString is the whole report.
	 */
	public static void showDialogManagerDebugInfo(Context context) {
		DialogBuilder.showAlertDialog(1, "debugInfoId",
				"DEBUG INFO", App.getDialogManager().toString(), context);
	}
	
	/**
	 * Builds four headed sections in a fixed order, each entry formatted as name = value on its
	 * own line.
	 */
	private static String getSystemInfoMessage() {
		String debugMessage = "";
		debugMessage += "----------- DEVICE ------------\n\n";
		debugMessage += "deviceName = "+Devices.getDeviceName()+"\n";
		
		debugMessage += "\n----------- REST ------------\n\n";
		debugMessage += "REST Server api url = "+Settings.REST_SERVER_API_URL+"\n";
		
		debugMessage += "\n----------- GoeLocationService ------------\n\n";
		debugMessage += "isWorking = "+App.getGeoLocationService().isWorking()+"\n";
		debugMessage += "isLocationTracked = "+App.getGeoLocationService().isLocationTracked()+"\n";
		debugMessage += "AccuracyOfLastSavedLocation = "+App.getGeoLocationService().getAccuracyOfLastSavedLocation()+"\n";
		
		debugMessage += "\n----------- MapService ------------\n\n";
		debugMessage += "isAppUserLocationInitiated = "+App.getMapService().isAppUserLocationInitiated()+"\n";
		
		return debugMessage;
	}
	
	/**
	 * Prints the offer service's summary values first, then one block per offer held in
	 * myOffersList.
	 */
	private static String getOfferServiceInfoMessage() {
		String debugMessage = "";
		debugMessage += "------ Offer service info -------\n\n";
		debugMessage += "myOffersList.size = " + App.getOfferService().getMyOffersList().size()+"\n";
		debugMessage += "isAnyOfferOpened = " + App.getOfferService().isAnyOfferOpen()+"\n";
		debugMessage += "myClosedInThisSessionOfferIdList = "+ App.getOfferService().getMyClosedInThisSessionOffersList()+"\n";
		debugMessage += "mLiftCycleMode = "+App.getOfferService().getLiftCycleMode()+"\n";
		debugMessage += "mMyOffersProcessedStatusesList: "+App.getOfferService().getLogOfOffersProcessedAtStatus()+"\n";
		SparseArray<Offer> offersList = App.getOfferService().getMyOffersList();
		// A SparseArray is walked by index: keyAt(offerNo) gives the offer id, and get(id) fetches
		// the offer. With keys 7 and 12, offerNo 0 yields id 7 and offerNo 1 yields id 12,
		// following the array's ascending key order.
		for (int offerNo = 0; offerNo < offersList.size(); offerNo++) {
			Integer offerId = offersList.keyAt(offerNo);
			Offer offer = offersList.get(offerId);
			// The block heading shows the id, then ACTIVE when isOpen is true and CLOSED
			// otherwise.
			debugMessage += "\n--- offer("+offer.getId()+") "+((offer.isOpen()) ? "ACTIVE" : "CLOSED")+"---\n\n";
			debugMessage += "status = "+Offer.getStatusName(offer.getStatus())+"\n";
			debugMessage += "last processed status = " + App.getOfferService().getLastStatusProcessedForOffer(offer)+"\n";
			debugMessage += "getAppUserRoleInOffer = " + User.getRoleName(App.getOfferService().getAppUserRoleInOffer(offer))+"\n";
			debugMessage += "getLocationsCountGatheredDuringLift = " + App.getOfferService().getLocationsCountGatheredDuringLift(offer.getId())+"\n";
			debugMessage += "calculateDistanceCoveredDuringLift = " + App.getOfferService().calculateDistanceCoveredDuringLift(offer.getId())+"\n";
			debugMessage += "isOfferClosedInThisSession = " + App.getOfferService().isOfferClosedInThisSession(offer.getId())+"\n";
			debugMessage += "getOfferLastStatusProcessed = " + App.getOfferService().getOfferLastStatusProcessed(offer.getId())+"\n";
			debugMessage += "offerExpirationCounter = "+offer.getExpirationCounter()+"\n";
			debugMessage += "isOfferProcessedAtCurrentStatus = "+App.getOfferService().isOfferProcessedAtCurrentStatus(offer.getId())+"\n";
			debugMessage += "isOfferClosedInThisSession = " + App.getOfferService().isOfferClosedInThisSession(offer.getId())+"\n";
			// Ends each block with the offer's full toString after a blank line.
			debugMessage += "\n" + offer.toString();
		}
		
		return debugMessage;
	}
	
	/**
	 * Reports the local prefs, then the same six sections for appUser and for dbUser, then the
	 * stored user ids and the last sync time. A section prints null when its user or sub-object is
	 * missing, so a null appUser still yields a complete report made of null entries.
	 */
	private static String getAppUserInfoMessage() {
		User appUser = App.getUserService().getAppUser();
		User dbUser = App.getUserService().getDbUser();
		String debugMessage = "";
		
		debugMessage += "\n----------- AppUserLocalPrefs ------------\n\n";
		debugMessage += "rememberCredentials = " + App.getUserPrefs().areCredentialsRememberedAfterLogin()+"\n";
		debugMessage += "rememberRole = "+App.getUserPrefs().isRoleRemembered()+"\n";
		
		debugMessage += "\n===== appUser's basic data ======\n\n";
		if (appUser != null) {
			debugMessage += appUser.toBasicDataString()+"\n";
		} else debugMessage+="null\n";
		debugMessage += "\n----------- appUser's vehicle ---------------\n\n";
		if (appUser != null && appUser.getVehicle() != null) {
			debugMessage += appUser.getVehicle().toString()+"\n";
		} else debugMessage+="null\n";
		debugMessage += "\n----------- appUser's passengerParams --------\n\n";
		if (appUser != null && appUser.getPassengerParams() != null) {
			debugMessage += appUser.getPassengerParams().toString()+"\n";
		} else debugMessage+="null\n";
		debugMessage += "\n----------- appUser's driverParams --------\n\n";
		if (appUser != null && appUser.getDriverParams() != null) {
			debugMessage += appUser.getDriverParams().toString()+"\n";
		} else debugMessage+="null\n";
		debugMessage += "\n----------- appUser's offers received----\n\n";
		if (appUser != null && appUser.getOffersReceived() != null) {
			debugMessage += appUser.getOffersReceived().toString()+"\n";
		} else debugMessage+="null\n";
		debugMessage += "\n----------- appUser's offers sent----\n\n";
		if (appUser != null && appUser.getOffersSent() != null) {
			debugMessage += appUser.getOffersSent().toString()+"\n";
		} else debugMessage+="null\n";
		
		// dbUser gets the same section layout as appUser, so the two users' values can be compared
		// line by line.
		debugMessage += "\n===== dbUser's basic data ======\n\n";
		if (dbUser != null) {
			debugMessage += dbUser.toBasicDataString()+"\n";
		} else
			debugMessage += "null\n";
		debugMessage += "\n----------- dbUser's vehicle ---------------\n\n";
		if (dbUser != null && dbUser.getVehicle() != null) {
			debugMessage += dbUser.getVehicle().toString()+"\n";
		} else debugMessage+="null\n";
		debugMessage += "\n----------- dbUser's passengerParams --------\n\n";
		if (dbUser != null && dbUser.getPassengerParams() != null) {
			debugMessage += dbUser.getPassengerParams().toString()+"\n";
		} else debugMessage+="null\n";
		debugMessage += "\n----------- dbUser's driverParams --------\n\n";
		if (dbUser != null && dbUser.getDriverParams() != null) {
			debugMessage += dbUser.getDriverParams().toString()+"\n";
		} else debugMessage+="null\n";
		debugMessage += "\n----------- dbUser's offers received----\n\n";
		if (dbUser != null && dbUser.getOffersReceived() != null) {
			debugMessage += dbUser.getOffersReceived().toString()+"\n";
		} else debugMessage+="null\n";
		debugMessage += "\n----------- dbUser's offers sent----\n\n";
		if (dbUser != null && dbUser.getOffersSent() != null) {
			debugMessage += dbUser.getOffersSent().toString()+"\n";
		} else debugMessage+="null\n";
		
		debugMessage += "\n======== locally stored users ======\n\n";
		// An empty list prints null just like a missing one, so the report does not tell the two
		// cases apart.
		List<Integer> storedUsersIdList = App.getUserPrefs().getStoredUserIdList();
		if (storedUsersIdList != null && storedUsersIdList.size() > 0) {
			debugMessage += storedUsersIdList.toString()+"\n";
		} else debugMessage+="null\n";
		
		debugMessage += "\n======== LUT ======\n\n";
		// The last sync time is rendered through App's shared formatter rather than printed raw.
		String lut = App.sDateTimeFormatter.print(App.getUserService().getLastSyncTime());
		debugMessage += lut+"\n";
		return debugMessage;
	}
	
	/**
	 * Uses the same six sections as getAppUserInfoMessage for any given user, and adds one extra
	 * section when that user has the driver role.
	 */
	private static String getUserInfoMessage(User user){
		// The signed-in user is fetched up front only for the range check in the driver section.
		User appUser = App.getUserService().getAppUser();
		String debugMessage = "";
		debugMessage += "\n===== User's basic data ======\n\n";
		if (user != null) {
			debugMessage += user.toBasicDataString()+"\n";
		} else
			debugMessage += "null\n";
		debugMessage += "\n----------- User's vehicle ---------------\n\n";
		if (user != null && user.getVehicle() != null) {
			debugMessage += user.getVehicle().toString()+"\n";
		} else debugMessage+="null\n";
		debugMessage += "\n----------- User's passengerParams --------\n\n";
		if (user != null && user.getPassengerParams() != null) {
			debugMessage += user.getPassengerParams().toString()+"\n";
		} else debugMessage+="null\n";
		debugMessage += "\n----------- User's driverParams --------\n\n";
		if (user != null && user.getDriverParams() != null) {
			debugMessage += user.getDriverParams().toString()+"\n";
		} else debugMessage+="null\n";
		debugMessage += "\n----------- User's offers received----\n\n";
		if (user != null && user.getOffersReceived() != null) {
			debugMessage += user.getOffersReceived().toString()+"\n";
		} else debugMessage+="null\n";
		debugMessage += "\n----------- User's offers sent----\n\n";
		if (user != null && user.getOffersSent() != null) {
			debugMessage += user.getOffersSent().toString()+"\n";
		} else debugMessage+="null\n";
		
		// role 2 is the driver role
		if (user != null && user.getRole().intValue() == 2) {
			// Checks whether the signed-in user and this driver are within lift range, with the
			// app user passed as the first argument.
			debugMessage += "\n===== additional driver's data ======\n\n";
			debugMessage += "areUsersWithinLiftRange = "+App.getUserService().areUsersWithinLiftRange(appUser, user)+"\n";
		}
		
		return debugMessage;
	}
	
}

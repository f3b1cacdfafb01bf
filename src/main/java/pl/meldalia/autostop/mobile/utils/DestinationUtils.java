/*
 * Builds the dialogs through which a user turns a searched Place into a temporary map marker, the
 * current destination or a saved favourite, and runs the Place-details lookups behind them. The
 * mark-destination dialog either starts an async details lookup whose result goes to App's user
 * service as the destination, or drops a temporary marker on the map. The temporary-marker dialog
 * later promotes or discards that marker. State is shared through DestinationSearchActivity's
 * static temporary marker, temporary place and current destination, so the temporary-marker dialog
 * expects showPlaceOnMapTask to have stored both first. Each dialog is built only when context and
 * place are non-null; otherwise a debug line is logged.
 */
package pl.meldalia.autostop.mobile.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.enumeration.PlaceType;
import pl.meldalia.autostop.mobile.place.Place;
import pl.meldalia.autostop.mobile.place.PlaceDetail;
import pl.meldalia.autostop.mobile.user.params.DestinationSearchActivity;
import pl.meldalia.autostop.mobile.users.PassengerParams;
import pl.meldalia.autostop.mobile.users.User;

public class DestinationUtils {

    public static final String LOG_TAG = DestinationUtils.class.getSimpleName();

    public static final int UNLIMIT = -1;

    /**
     * Offers two actions for the temporary marker. place is only null-checked here, because both
     * buttons read the marker and place stored statically in DestinationSearchActivity instead.
     */
    public static void showDialogWhenChoseTmpMarker(final Context context, final Place place) {
        if (context != null && place != null) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_tmp_dest_marker);

            Button btnSelectAsDestination = (Button) dialog.findViewById(R.id.btnSelectAsDestination);
            // Alias of dialog shared by both listeners; each action dismisses it after its map
            // work is done.
            final Dialog finalDialog = dialog;

            btnSelectAsDestination.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Promotes the temporary place. The temporary marker is taken off the map, a
                    // destination marker is drawn at its position with the stored place's
                    // description, and that new marker is saved as the current destination.
                    DestinationSearchActivity.selectAsDestination();
                    DestinationSearchActivity.getTmpDestination().remove();
                    Marker marker = PlaceUtils.addDestinationOnMap(App.getMapService().getMap(),
                            DestinationSearchActivity.getTmpDestination().getPosition(),
                            DestinationSearchActivity.getTmpPlace().getDescription());
                    DestinationSearchActivity.saveCurrentDestination(marker);
                    finalDialog.dismiss();
                    // Refreshed last, so the action bar reflects the destination saved just above.
                    App.getActionBarManager().updateActionBar();
                }
            });

            Button btnRemoveMarker = (Button) dialog.findViewById(R.id.btnRemoveMarker);

            btnRemoveMarker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The marker is taken off the map, then removeTmpDestination is called. No
                    // destination is set on this path.
                    DestinationSearchActivity.getTmpDestination().remove();
                    DestinationSearchActivity.removeTmpDestination();
                    finalDialog.dismiss();
                }
            });

            dialog.show();
        } else {
            Log.d(LOG_TAG, "showDialogWhenChoseDestinationMarker::context::null");
        }
    }

    /**
     * Shown for the current destination marker with place's description. It offers removing the
     * destination, saving the place as a favourite, or searching for a new destination.
     */
    public static void showDialogWhenChoseDestinationMarker(final Context context, final Place place) {
        if (context != null && place != null) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_dest_marker);

            TextView tvDestMarkerEg = (TextView) dialog.findViewById(R.id.tvDestMarkerEg);
            tvDestMarkerEg.setText(place.getDescription());

            Button btnRemoveDestination = (Button)dialog.findViewById(R.id.btnRemoveDestination);

            final Dialog finalDialog1 = dialog;

            btnRemoveDestination.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalDialog1.dismiss();
                    App.getUserService().removeAppUserDestination();
                }
            });

            Button btnAddFavDestination = (Button) dialog.findViewById(R.id.btnAddFavDestination);

            btnAddFavDestination.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the favourite dialog for the same place before closing this one; the
                    // two are separate Dialog objects, so the dismiss does not close the new one.
                    showDialogSaveFavoritePlace(context, place);
                    finalDialog1.dismiss();
                }
            });

            Button btnNewDestination = (Button) dialog.findViewById(R.id.btnNewDestination);

            btnNewDestination.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Started from context without FLAG_ACTIVITY_NEW_TASK, so context is expected
                    // to be an Activity on this path.
                    Intent intent = new Intent(context, DestinationSearchActivity.class);
                    context.startActivity(intent);
                    finalDialog1.dismiss();
                }
            });


            dialog.show();
        } else {
            Log.d(LOG_TAG, "showDialogWhenChoseDestinationMarker::context::null");
        }
    }

    /**
     * Lets the user name the place and pick one of four icons before saving it as FAVORITE. The
     * chosen icon and the name are written into place itself, so the caller's object is changed.
     */
    public static void showDialogSaveFavoritePlace(final Context context, final Place place) {
        if (context != null && place != null) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_add_favorite_destination);

            TextView tvAddFavEg = (TextView) dialog.findViewById(R.id.tvAddFavEg);
            tvAddFavEg.setText(place.getDescription());
            // Reset to the plain favourite icon each time the dialog opens, so saving without
            // tapping an icon keeps that one.
            place.setIcon(R.drawable.ic_place_favourite);

            Button btnSaveFavoritePlace = (Button) dialog.findViewById(R.id.btnSaveFavoritePlace);

            btnSaveFavoritePlace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String des = place.getDescription();
                    // Prefixes the typed name: a name of "Home" with description "Main St 5"
                    // becomes "Home - Main St 5". An empty name still leaves the leading " - ".
                    des = ((EditText)dialog.findViewById(R.id.edtFavName)).getText().toString() + " - " + des;
                    place.setDescription(des);
                    PlaceUtils.saveFavouritePlace(place, PlaceType.FAVORITE);

                    // Only DestinationSearchActivity is told to refresh its list after the save;
                    // other contexts just see the dialog close.
                    if (context instanceof DestinationSearchActivity){
                        ((DestinationSearchActivity)context).notifyDataSetChanged();
                    }

                    dialog.dismiss();

                }
            });

            // The four icon rows act as a single-choice group. Each icon listener sets place's
            // icon, paints its own row blue_light and paints the other three white, so after any
            // tap exactly one row is highlighted.
            final LinearLayout llFav = (LinearLayout) dialog.findViewById(R.id.llFav);
            final LinearLayout llFavHome = (LinearLayout) dialog.findViewById(R.id.llFavHome);
            final LinearLayout llFavOffice = (LinearLayout) dialog.findViewById(R.id.llFavOffice);
            final LinearLayout llFavShool = (LinearLayout) dialog.findViewById(R.id.llFavSchool);

            ImageView imvFav = (ImageView) dialog.findViewById(R.id.imvFav);
            imvFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    place.setIcon(R.drawable.ic_place_favourite);
                    llFav.setBackgroundResource(R.color.blue_light);
                    llFavHome.setBackgroundResource(R.color.white);
                    llFavOffice.setBackgroundResource(R.color.white);
                    llFavShool.setBackgroundResource(R.color.white);
                }
            });

            ImageView imvFavHome = (ImageView) dialog.findViewById(R.id.imvFavHome);
            imvFavHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    place.setIcon(R.drawable.ic_place_favourite_home);
                    llFav.setBackgroundResource(R.color.white);
                    llFavHome.setBackgroundResource(R.color.blue_light);
                    llFavOffice.setBackgroundResource(R.color.white);
                    llFavShool.setBackgroundResource(R.color.white);
                }
            });

            ImageView imvFavOffice = (ImageView) dialog.findViewById(R.id.imvFavOffice);
            imvFavOffice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    place.setIcon(R.drawable.ic_place_favourite_office);
                    llFav.setBackgroundResource(R.color.white);
                    llFavHome.setBackgroundResource(R.color.white);
                    llFavOffice.setBackgroundResource(R.color.blue_light);
                    llFavShool.setBackgroundResource(R.color.white);
                }
            });

            ImageView imvFavSchool = (ImageView) dialog.findViewById(R.id.imvFavSchool);
            imvFavSchool.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    place.setIcon(R.drawable.ic_place_favourite_school);
                    llFav.setBackgroundResource(R.color.white);
                    llFavHome.setBackgroundResource(R.color.white);
                    llFavOffice.setBackgroundResource(R.color.white);
                    llFavShool.setBackgroundResource(R.color.blue_light);
                }
            });

            dialog.show();
        } else {
            Log.d(LOG_TAG, "showDialogSaveFavoritePlace::context::null");
        }
    }

    /**
     * Asks what to do with a place picked in search: set it as destination, preview it on the map,
     * save it as a favourite, or cancel.
     */
    public static void showDialogMarkDestination(final Context context, final Place place) {
        if (context != null && place != null) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_mark_destination);

            TextView tvMarkDes = (TextView) dialog.findViewById(R.id.tvMarkDes);
            tvMarkDes.setText(context.getString(R.string.lbl_what_to_do_with_selected_location));

            Button btnAddDestination = (Button) dialog.findViewById(R.id.btnAddDestination);

            btnAddDestination.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Starts the details lookup before dismissing. The task reports to App's user
                    // service rather than to context, so finishing the activity next does not wait
                    // on it.
                    getDestinationTask(place);
                    dialog.dismiss();
                    // Toggles the soft keyboard, closes the calling activity and brings up the
                    // map; this is skipped when context is not an Activity.
                    if (context instanceof Activity) {
                        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                                .toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        ((Activity) context).finish();
                        App.getMapActivity().openMap();
                    }
                }
            });

            Button btnShowOnMap = (Button) dialog.findViewById(R.id.btnShowOnMap);

            btnShowOnMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears any earlier temporary marker and its stored reference, so only one
                    // preview marker exists. The new one is added when showPlaceOnMapTask
                    // finishes.
                    if (DestinationSearchActivity.getTmpDestination() != null) {
                        DestinationSearchActivity.getTmpDestination().remove();
                        DestinationSearchActivity.removeTmpDestination();
                    }
                    showPlaceOnMapTask(place);
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                        App.getMapActivity().openMap();
                    }
                    dialog.dismiss();
                }
            });

            Button btnAddFavoritePlace = (Button) dialog.findViewById(R.id.btnAddFavoritePlace);

            btnAddFavoritePlace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialogSaveFavoritePlace(context, place);
                    dialog.dismiss();
                }
            });

            Button b = (Button) dialog.findViewById(R.id.btnMarkDesCancel);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } else {
            Log.d(LOG_TAG, "showDialogMarkDestination::context::null");
        }
    }

    private interface CallBack {
        void callBack(Context context);
    }

    /**
     * Looks up full details for place's id off the main thread, then hands them together with
     * place to addAppUserDestination on the main thread. The result is passed on even when the
     * lookup returned null.
     */
    public static void getDestinationTask(final Place place) {
        new AsyncTask<String, Void, PlaceDetail>() {
            @Override
            protected PlaceDetail doInBackground(String... params) {
                return PlaceUtils.placeDetailSearch(params[0]);
            }

            @Override
            protected void onPostExecute(PlaceDetail result) {
                App.getUserService().addAppUserDestination(result, place);
                super.onPostExecute(result);
            }
        }.execute(place.getPlaceId());
    }

    /**
     * Resolves place's coordinates the same way. On success it draws a temporary marker there and
     * stores it with place in DestinationSearchActivity, which is the state
     * showDialogWhenChoseTmpMarker later reads. A null result leaves no marker and stores nothing.
     */
    public static void showPlaceOnMapTask(final Place place) {
        new AsyncTask<String, Void, PlaceDetail>() {
            @Override
            protected PlaceDetail doInBackground(String... params) {
                return PlaceUtils.placeDetailSearch(params[0]);
            }

            @Override
            protected void onPostExecute(PlaceDetail result) {
                if (result != null) {
                    Double lat = result.getGeometry().getLocation().getLat();
                    Double lng = result.getGeometry().getLocation().getLng();

                    Marker marker = PlaceUtils.addPlaceOnMap(App.getMapService().getMap(), new LatLng(lat, lng),
                            place.getDescription());
                    DestinationSearchActivity.saveTmpDestination(marker);
                    DestinationSearchActivity.saveTmpPlace(place);
                }
                super.onPostExecute(result);
            }
        }.execute(place.getPlaceId());
    }

    /**
     * Instance method that forwards to PlaceUtils.saveFavouritePlace with the caller's type,
     * unlike the dialog, which always passes FAVORITE.
     */
    public void savePlace(Place place, PlaceType placeType) {
        PlaceUtils.saveFavouritePlace(place, placeType);
    }

    /**
     * Replaces the passenger params on the user object returned by the user service, then calls
     * commitAppUser after the change.
     */
    public static void updatePassengerParams(PassengerParams passengerParams) {
        User user = App.getUserService().getAppUser();
        user.setPassengerParams(passengerParams);
        App.getUserService().commitAppUser();
    }
}

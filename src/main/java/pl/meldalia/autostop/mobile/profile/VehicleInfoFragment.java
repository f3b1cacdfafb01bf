package pl.meldalia.autostop.mobile.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.dd.processbutton.iml.SubmitProcessButton;
import com.dd.sample.utils.ProgressGenerator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.restapi.GenericCallback;
import pl.meldalia.autostop.mobile.restapi.RetrofitRestApi;
import pl.meldalia.autostop.mobile.restapi.UpdateUserCallback;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.vehicles.Vehicle;

public class VehicleInfoFragment extends Fragment implements ProgressGenerator.OnCompleteListener, SaveButtonChangeHandler.OnFetchDataRequestListener {

    /**
     * The activity matches the camera result against this request code.
     */
    public static final int CAMERA_VEHICLE_REQUEST               = 1335;
    protected final static   String LOG_TAG                      = VehicleInfoFragment.class.getSimpleName();

    private ImageView               mProfileVehiclePhoto;
    private EditText                edtMake;
    private EditText                edtModel;
    private EditText                edtColor;
    private EditText                edtYear;
    private EditText                edtRegistrationNo;
    private UserProfileActivity     mUserProfileActivity;
    private ProgressGenerator       mProgressGenerator;
    private SubmitProcessButton     mBtnSave;
    private SaveButtonChangeHandler mSaveButtonChangeHandler;
    /** zawiera info odnośnie samochodu zmienianych w stosunku do danych juz istniejacych
     * w obiekcie app usera
     */
    private User                    mDiffUser;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment VehicleInfoFragment.
     */
    public static VehicleInfoFragment newInstance() {
        VehicleInfoFragment fragment = new VehicleInfoFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile_vehicle_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        edtMake = (EditText) getActivity().findViewById(R.id.edtMakeVehicle);
        edtModel = (EditText) getActivity().findViewById(R.id.edtModelVehicle);
        edtColor = (EditText) getActivity().findViewById(R.id.edtColorVehicle);
        edtYear = (EditText) getActivity().findViewById(R.id.edtYearVehicle);
        edtRegistrationNo = (EditText) getActivity().findViewById(R.id.edtRegistratioNo);
        mProfileVehiclePhoto = (ImageView) getActivity().findViewById(R.id.profileVehiclePhoto);
        mProgressGenerator = new ProgressGenerator(this);
        mUserProfileActivity = (UserProfileActivity) getActivity();


        // Any failure in this block is only printed. The click listeners may then be missing, but
        // the change listeners are still attached below.
        try {
            Vehicle vehicle = App.getUserService().getAppUser().getVehicle();
            //uzytkownik ma samochód -> wypełniamy dane uzytkownika w formularzu
            if (vehicle != null) {
                // The not-defined placeholder is never shown, so the field stays empty.
                // fetchVehicleData writes the placeholder back for empty fields, so the round trip
                // holds.
                if (vehicle.getMake() != null && !vehicle.getMake().equals(Vehicle.DEFAULT_NOT_DEFINED_STRING)) {
                    edtMake.setText(vehicle.getMake());
                }
                if (vehicle.getModel() != null && !vehicle.getModel().equals(Vehicle.DEFAULT_NOT_DEFINED_STRING)) {
                    edtModel.setText(vehicle.getModel());
                }
                if (vehicle.getColor() != null && !vehicle.getColor().equals(Vehicle.DEFAULT_NOT_DEFINED_STRING)) {
                    edtColor.setText(vehicle.getColor());
                }
                if (vehicle.getYear() != null && !vehicle.getYear().equals(Vehicle.DEFAULT_NOT_DEFINED_YEAR)) {
                    edtYear.setText(String.valueOf(vehicle.getYear()));
                } else {
                    // = null jesli nie ma takich danych
                    edtYear.setText(null);
                }
                if (vehicle.getRegistrationNo() != null && !vehicle.getRegistrationNo().equals(Vehicle.DEFAULT_NOT_DEFINED_STRING)) {
                    edtRegistrationNo.setText(vehicle.getRegistrationNo());
                }
            }

            // dołączmy funkcjonalność dla button 'Zapisz'
            mBtnSave = (SubmitProcessButton) getActivity().findViewById(R.id.btnSaveCar);
            // The save button is optional, and without it no save click handling is attached.
            if (mBtnSave != null) {
                mBtnSave.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // validate
                        if (validateVehicle()) {

                            // The fetch fills mDiffUser from the fields, and it must run first
                            // because mDiffUser is null until the first fetch.
                            onFetchDataRequest();

                            // A new photo or a field that differs from the app user starts the
                            // progress animation. The actual save happens in onComplete when the
                            // animation ends.
                            if (UserProfileActivity.getVehicleBitmap() != null || !mDiffUser.getUserDataThatDiffersFrom(App.getUserService().getAppUser()).isEmpty()) {
                                // simulate success progress
                                mProgressGenerator.start(mBtnSave);
                                // The button stays disabled until onComplete re-enables it, so a
                                // save cannot be started twice.
                                mBtnSave.setEnabled(false);
                            }
                            // jesli mDiffUser jest pusty
                            else {
                                // The handler is null until attachChangeListeners has run.
                                if (mSaveButtonChangeHandler != null) {
                                    mSaveButtonChangeHandler.showNothingChangedInUserDataDialog();
                                }
                            }
                        }
                    }
                });
            }

            // zdjecie pojazdu
            mProfileVehiclePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            // If the file cannot be created, the error is printed and the camera
                            // is not opened.
                            photoFile = UserProfileActivity.createLocalProfileVehicleImageFile();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // With EXTRA_OUTPUT, the camera writes the full image to this file
                            // instead of returning only a thumbnail.
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(photoFile));
                            // The intent is started from the activity, so the result is delivered
                            // to the activity's onActivityResult with CAMERA_VEHICLE_REQUEST.
                            getActivity().startActivityForResult(takePictureIntent, CAMERA_VEHICLE_REQUEST);
                            mUserProfileActivity.setTakingPhotoInProgress(true);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //podepnijmy listenery do edittextów, sterujące dostępnością przycisku zapisz
        attachChangeListeners();

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // jesli jest ustawione jakies zdjecie w trakcie edycja profilu
        // to dajmy go, a nie z servera nowe sciagajmy ;)
        if (UserProfileActivity.getVehicleBitmap() != null) {
            mProfileVehiclePhoto.setImageBitmap(UserProfileActivity.getVehicleBitmap());
            mUserProfileActivity.setSaveBtnEnabled(mBtnSave);
        }
        //jesli nie ma zadnych nieutrwalonych danych obrazu uzytkownika, to bierzmy go z servera
        else {
            App.getUserService().setUserVehiclePhoto(App.getUserService().getAppUserId(), mProfileVehiclePhoto);
        }
    }

    /**
     * Podepnij listenera, ktory zablokuje przycisk 'Zapisz' jesli dane nie odbiegaja
     * od juz istniejachch danych, i w przeciwynm przypadku uaktywni funkcje Zapisz
     */
    private void attachChangeListeners() {
        // This is called after the fields have been filled from the app user, so filling them does
        // not trigger the handler.
        mSaveButtonChangeHandler = new SaveButtonChangeHandler(this, mBtnSave);
        edtMake.addTextChangedListener(mSaveButtonChangeHandler);
        edtModel.addTextChangedListener(mSaveButtonChangeHandler);
        edtColor.addTextChangedListener(mSaveButtonChangeHandler);
        edtYear.addTextChangedListener(mSaveButtonChangeHandler);
        edtRegistrationNo.addTextChangedListener(mSaveButtonChangeHandler);
    }

    private boolean validateVehicle() {
        resetFieldsErrorNotice();

        boolean valid = true;

        String vehicleyear = edtYear.getText().toString();
        CharSequence registrationno = edtRegistrationNo.getText();

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        // The year must lie from 1900 to the current year inclusive, and an empty year is
        // accepted. Because of the else-if, only the first failing field gets an error, so a bad
        // year hides a bad registration number.
        if (!TextUtils.isEmpty(vehicleyear)
                && (1900 > Integer.parseInt(vehicleyear) || Integer.parseInt(vehicleyear) > currentYear)) {
            valid = false;
            edtYear.setError(getString(R.string.msg_error_year_out_of_range) + " " +
                    Calendar.getInstance().get(Calendar.YEAR));
            edtYear.requestFocus();
        } else if (!TextUtils.isEmpty(registrationno) && registrationno.length() < 6) {
            valid = false;
            edtRegistrationNo.setError(getString(R.string.msg_error_least_n_letter_registrationno));
            edtRegistrationNo.requestFocus();
        }

        return valid;
    }

    /**
     * Resetuje komunikaty błędach wypełnienia edittextów dotyczących danych uzytkownika
     * i zdejmuje z nich focus.
     */
    private void resetFieldsErrorNotice() {
        if (edtMake != null) {
            edtMake.setError(null);
            edtMake.clearFocus();
        }

        if (edtModel != null) {
            edtModel.setError(null);
            edtModel.clearFocus();
        }

        if (edtColor != null) {
            edtColor.setError(null);
            edtColor.clearFocus();
        }

        if (edtRegistrationNo != null) {
            edtRegistrationNo.setError(null);
            edtRegistrationNo.clearFocus();
        }
    }

    /**
     * Funkcja wywoływana po zakonczeniu cyklu postępu przycisku zapisu. Jesli
     * zdjecie pojazdu jest nienustawione i dane użytkownika nie uległy zmianom
     * to funkcja sobie po prostu odpuści zapisywanie danych na serwerze.
     */
    @Override
    public void onComplete() {

        //brak zdjecia w prezentowanej części do zapisania i brak danych uzytkownika do zapisania
        //więc sobie odpusćmy
        if (UserProfileActivity.getVehicleBitmap() == null &&
                (mDiffUser.getUserDataThatDiffersFrom(App.getUserService().getAppUser())).isEmpty()) {
            Log.d(LOG_TAG, "saveDataToServer::Nothing to update");
        }

        //albo mamy zdjecie do zapisania, albo dane ('uzytkownika lub samochodu') do zapisania
        //lub jedno i drugie
        else {
            if (UserProfileActivity.getVehicleBitmap() != null) {
                saveImageAndUserDataToServer();
            } else {
                saveUserDataToServer();
            }
        }
        // With a save, this runs straight after the save calls start, before their callbacks, so
        // the button is reset while the request may still be pending. A new generator is prepared
        // for the next save.
        mBtnSave.setProgress(0);
        mProgressGenerator = new ProgressGenerator(this);
        mBtnSave.setEnabled(true);
    }

    public void saveImageAndUserDataToServer() {
        try {

            //na poczatek wyslijmy zdjecie samochodu uzytkownika
            uploadImage(new GenericCallback<RetrofitRestApi.Result>() {
                @Override
                protected void onFinishWithSuccess() {
                    super.onFinishWithSuccess();
                    Log.d(LOG_TAG, getIdAndTag() +
                            " UserInfoFragment::saveImageAndUserDataToServer Callback::onFinish," +
                            " uploading car image finished with SUCCESS");
                    //wrzucamy aktualna wersje zdjęcia uzytkownika
                    UserProfileActivity.setVehicleBitmap(null);
                    // The server's result message is read as the new photo version number.
                    App.getUserService().getAppUser().setVehiclePhotoVersion(Integer.parseInt(mResult.getMessage()));
                    //bitmapka, która kiedyś była w cache, nie nadaje się już. trzeba ją z cache wywalić
                    App.getUserService().removeUserVehiclePhotoFromCache(App.getUserService().getAppUser().getId());

                    //jeśli dane w formularzu uległy zmianą w stosunku do wczytanej instancji obiektu
                    //app usera, to zapisujemy je na serwerze
                    if (!(mDiffUser.getUserDataThatDiffersFrom(App.getUserService().getAppUser())).isEmpty()) {
                        saveUserDataToServer();
                    }
                    //jesli dane użytkownika są takie same co wczytane i mamy wysłane już
                    //zdjecie samochodu uzytkownika, to info o zakonczeniu zapisu
                    else {
                        if (mSaveButtonChangeHandler != null) {
                            mSaveButtonChangeHandler.setButtonDisabled();
                            mSaveButtonChangeHandler.showSuccessSaveDialog();
                        }
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * zapisz samego użytkownika (jego dane)
     */
    public void saveUserDataToServer() {

        // A copy of the app user is taken before it is overwritten, so the error callback can
        // restore the previous values.
        final User originalAppUser = User.createFromUser(App.getUserService().getAppUser());
        //w obiekcie app usera zastepujemy dane z obiektu mDiffUser
        App.getUserService().getAppUser().updateFromUser(mDiffUser);
        App.getUserService().commitAppUser(new UpdateUserCallback() {
            @Override
            protected void onFinishWithSuccess() {
                super.onFinishWithSuccess();
                if (mSaveButtonChangeHandler != null) {
                    mSaveButtonChangeHandler.setButtonDisabled();
                    mSaveButtonChangeHandler.showSuccessSaveDialog();
                }
                Log.d(LOG_TAG, getIdAndTag() +
                        " UserInfoFragment::saveUserDataToServer Callback::onFinish," +
                        " finished with SUCCESS");
            }

            @Override
            protected void onFinishWithError() {
                super.onFinishWithError();
                if (mSaveButtonChangeHandler != null) {
                    mSaveButtonChangeHandler.setButtonEnabled();
                    mSaveButtonChangeHandler.showErrorSaveDialog();
                }
                Log.d(LOG_TAG, getIdAndTag() +
                        " UserInfoFragment::saveUserDataToServer Callback::onFinish," +
                        " finished with ERROR - rolling back changes to appUser");
                //jakis błąd wystąpił, to sobie cofnijmy zmiany jakie zaszły
                User rollbackUserData = originalAppUser.getUserDataThatDiffersFrom(App.getUserService().getAppUser());
                App.getUserService().getAppUser().updateFromUser(rollbackUserData);
            }
        });
    }

    @Override
    public User onFetchDataRequest() {
        return fetchVehicleData();
    }

    /**
     * fetchujemy dane z pol Edittextów do mDiffUser
     *
     * @return the mDiffUser
     */
    private User fetchVehicleData() {
        // The diff user is created on the first fetch and kept in mDiffUser afterwards.
        if (mDiffUser == null) {
            Log.d(LOG_TAG, "fetchVehicleData::devtest:creating new diff user");

            mDiffUser = new User();
            mDiffUser.setVehicle(new Vehicle());
        }

        // Empty fields become the not-defined placeholder, matching what onActivityCreated hides.
        if (!TextUtils.isEmpty(edtMake.getText())) {
            mDiffUser.getVehicle().setMake(edtMake.getText().toString());
        } else {
            mDiffUser.getVehicle().setMake(Vehicle.DEFAULT_NOT_DEFINED_STRING);
        }

        if (!TextUtils.isEmpty(edtModel.getText())) {
            mDiffUser.getVehicle().setModel(edtModel.getText().toString());
        } else {
            mDiffUser.getVehicle().setModel(Vehicle.DEFAULT_NOT_DEFINED_STRING);
        }

        if (!TextUtils.isEmpty(edtColor.getText())) {
            mDiffUser.getVehicle().setColor(edtColor.getText().toString());
        } else {
            mDiffUser.getVehicle().setColor(Vehicle.DEFAULT_NOT_DEFINED_STRING);
        }

        if (!TextUtils.isEmpty(edtYear.getText())) {
            //a co jak ktoś wpisze liczbę nie 4-cyfrową
            mDiffUser.getVehicle().setYear(edtYear.getText().toString().length() != 4 ? 1900 : Integer.parseInt(edtYear.getText().toString()));
        } else {
            mDiffUser.getVehicle().setYear(Vehicle.DEFAULT_NOT_DEFINED_YEAR);
        }

        if (!TextUtils.isEmpty(edtRegistrationNo.getText())) {
            mDiffUser.getVehicle().setRegistrationNo(edtRegistrationNo.getText().toString());
        } else {
            mDiffUser.getVehicle().setRegistrationNo(Vehicle.DEFAULT_NOT_DEFINED_STRING);
        }

        //jesli obiekt pojazdu w mDiffUser jest pusty w danych, to nie zapisujemy go
        if (mDiffUser.getVehicle().isEmpty()) {
            mDiffUser.setVehicle(null);
        }

        return mDiffUser;
    }

    private void uploadImage(GenericCallback<RetrofitRestApi.Result> cb) throws IOException {
        // Uploads use the "hey" subfolder of the app cache directory, which is created when
        // missing. An IOException is thrown if it cannot be made.
        File imageFileFolder = new File(getActivity().getCacheDir(), "hey");
        if (!imageFileFolder.exists() && !imageFileFolder.isDirectory() && !imageFileFolder.mkdir()) {
            throw new FileNotFoundException("Unable to create directory " + imageFileFolder);
        }
        int userId = App.getUserService().getAppUser().getId();
        //zapisz zdjęcie samochodu uzytkownika na serwerze
        if (UserProfileActivity.getVehicleBitmap() != null) {
            App.getUserService().uploadVehicleImage(UserProfileActivity.getVehicleBitmap(), imageFileFolder, userId, cb);
        }
    }
}

/*
 * Shows and edits the signed-in app user's profile: the fields are filled from
 * App.getUserService().getAppUser(), edits are copied into a reused diff User, and a save runs
 * only when validation passes and something changed. Pressing save runs a ProgressGenerator on the
 * button. Its onComplete callback either uploads the camera photo held statically by
 * UserProfileActivity and then commits any field changes, or commits the field changes alone.
 * Field changes are written into the app user before the commit and rolled back if the commit
 * fails. SaveButtonChangeHandler watches every input and pulls the current diff through
 * onFetchDataRequest.
 */
package pl.meldalia.autostop.mobile.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dd.processbutton.iml.SubmitProcessButton;
import com.dd.sample.utils.ProgressGenerator;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.BaseHeyAutoFragmentActivity;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.map.MyMapFragment;
import pl.meldalia.autostop.mobile.restapi.GenericCallback;
import pl.meldalia.autostop.mobile.restapi.RetrofitRestApi;
import pl.meldalia.autostop.mobile.restapi.UpdateUserCallback;
import pl.meldalia.autostop.mobile.users.User;

/**
 * Acts as the ProgressGenerator listener, so the real save happens in onComplete once the button's
 * progress animation ends, and as the data source that SaveButtonChangeHandler queries.
 */
public class UserInfoFragment extends MyMapFragment implements ProgressGenerator.OnCompleteListener, SaveButtonChangeHandler.OnFetchDataRequestListener
{
    /**
     * Request code passed to the activity's startActivityForResult, so the camera result is
     * delivered to the hosting activity rather than to this fragment.
     */
    public static final int CAMERA_USER_REQUEST = 1337;
    private static final int PHOTO_SIZE_SMALL = 120;

    protected static final String LOG_TAG = UserInfoFragment.class.getSimpleName();

    public EditText edtFullName;
    public TextView tvUsername;
    public EditText edtPassword;
    public EditText edtRePassword;
    public EditText edtEmail;
    public EditText edtPhoneNo;
    public RadioGroup radioGenderGroup;
    public RadioButton radioFemale;
    public RadioButton radioMale;
    private CircularImageView mUserProfilePhoto;
    private ProgressGenerator mProgressGenerator;
    private SubmitProcessButton mBtnSave;
    private SaveButtonChangeHandler mSaveButtonChangeHandler;
    private UserProfileActivity mUserProfileActivity;
    /**
     * Holds the values read from the form; created on the first fetch and reused afterwards, so a
     * field left empty keeps whatever value an earlier fetch stored.
     */
    private User mDiffUser;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile_user_info, container, false);
    }

    public static UserInfoFragment newInstance()
    {
        final UserInfoFragment fragment = new UserInfoFragment();
        return fragment;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        // Views are looked up through the activity, not this fragment's view, so the layout must
        // already be attached when this runs, which holds by onActivityCreated.
        edtFullName = (EditText) this.getActivity().findViewById(R.id.edtFullname);
        tvUsername = (TextView) this.getActivity().findViewById(R.id.tvUsername);
        edtPassword = (EditText) this.getActivity().findViewById(R.id.edtPassword);
        edtRePassword = (EditText) this.getActivity().findViewById(R.id.edtConfirmPassword);
        edtEmail = (EditText) this.getActivity().findViewById(R.id.edtEmail);
        edtPhoneNo = (EditText) this.getActivity().findViewById(R.id.edtPhoneNo);
        radioGenderGroup = (RadioGroup) this.getActivity().findViewById(R.id.radioGroupGender);
        radioFemale = (RadioButton) this.getActivity().findViewById(R.id.radioFemale);
        radioMale = (RadioButton) this.getActivity().findViewById(R.id.radioMale);
        mUserProfilePhoto = (CircularImageView) this.getActivity().findViewById(R.id.profileUserPhoto);
        mProgressGenerator = new ProgressGenerator(this);
        // Assumes the host is always a UserProfileActivity; any other host fails this cast with a
        // ClassCastException.
        mUserProfileActivity = (UserProfileActivity) (BaseHeyAutoFragmentActivity) this.getActivity();

        final User appUser = App.getUserService().getAppUser();

        if (appUser.getFullName() != null)
        {
            edtFullName.setText(appUser.getFullName());
        }

        if (appUser.getName() != null)
        {
            tvUsername.setText(appUser.getName());
        }

        // The stored password fills both fields so that an untouched form passes the match check
        // in checkValidate.
        final String password = App.getUserService().getAppUser().getPassword();
        if (!TextUtils.isEmpty(password))
        {
            edtPassword.setText(password);
            edtRePassword.setText(password);

        }

        if (appUser.getEmail() != null)
        {
            // The 254-character limit is set only when the user already has an email, so a user
            // without one gets no length filter.
            edtEmail.setFilters(new InputFilter[]{new InputFilter.LengthFilter(254)});
            edtEmail.setText(appUser.getEmail());
        }

        if (appUser.getPhoneNo() != null)
        {
            edtPhoneNo.setText(appUser.getPhoneNo());
        }

        if (appUser.getGender() != null)
        {
            this.setGenderInGenderGroup(appUser.getGender());
        }

        mBtnSave = (SubmitProcessButton) this.getActivity().findViewById(R.id.btnSavePersonal);

        // The null check lets this fragment run in a layout that has no save button; edits are
        // still tracked, but nothing can be saved.
        if (mBtnSave != null)
        {
            mBtnSave.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // Progress starts only when the form is valid and there is a new photo or a
                    // field that differs from the app user. The button stays disabled until
                    // onComplete re-enables it.
                    if (UserInfoFragment.this.checkValidate())
                    {

                        // Refreshes mDiffUser from the form, so the diff check below compares what
                        // is on screen now with the app user.
                        UserInfoFragment.this.onFetchDataRequest();

                        // A pending photo alone is enough to save. For example, with an unchanged
                        // form but a new photo the progress still starts, and onComplete uploads
                        // only the image.
                        if (UserProfileActivity.getPersonBitmap() != null || !mDiffUser.getUserDataThatDiffersFrom(App.getUserService().getAppUser()).isEmpty())
                        {
                            mProgressGenerator.start(mBtnSave);
                            mBtnSave.setEnabled(false);
                        }
                        else
                        {
                            if (mSaveButtonChangeHandler != null)
                            {
                                mSaveButtonChangeHandler.showNothingChangedInUserDataDialog();
                            }
                        }
                    }
                }
            });
        }

        mUserProfilePhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The camera app writes the full-size image into the file passed as EXTRA_OUTPUT
                // instead of returning it in the result intent.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Without this check, startActivityForResult would throw ActivityNotFoundException
                // on a device with no camera app.
                if (takePictureIntent.resolveActivity(UserInfoFragment.this.getActivity().getPackageManager()) != null)
                {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try
                    {
                        // If creating the file fails, the error is only printed and no camera is
                        // launched, so the tap silently does nothing.
                        photoFile = UserProfileActivity.createLocalProfileUserImageFile();
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null)
                    {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));

                        UserInfoFragment.this.getActivity().startActivityForResult(takePictureIntent, CAMERA_USER_REQUEST);
                        // The flag is set after launching the camera so the activity can recognise
                        // the pending photo when it comes back.
                        mUserProfileActivity.setTakingPhotoInProgress(true);
                    }
                }
            }
        });

        // Listeners are attached after the fields are filled, so the initial setText calls do not
        // notify SaveButtonChangeHandler.
        attachChangeListeners();
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onResume()
    {
        super.onResume();

        //this forces as to load tmp image
        if (UserProfileActivity.getPersonBitmap() != null)
        {
            // A bitmap still waiting in UserProfileActivity is shown instead of the server photo,
            // and the save button is enabled so it can be uploaded.
            mUserProfilePhoto.setImageBitmap(UserProfileActivity.getPersonBitmap());
            mUserProfileActivity.setSaveBtnEnabled(mBtnSave);
        }
        else
        {
            // With no pending photo, the user service loads the stored profile photo into the
            // image view.
            App.getUserService().setUserProfilePhoto(App.getUserService().getAppUserId(), mUserProfilePhoto);
        }
    }

    /**
     * One handler instance serves every text field and the gender group, so any edit anywhere goes
     * through the same enable/disable logic.
     */
    private void attachChangeListeners()
    {
        mSaveButtonChangeHandler = new SaveButtonChangeHandler(this, mBtnSave);

        edtFullName.addTextChangedListener(mSaveButtonChangeHandler);
        edtPassword.addTextChangedListener(mSaveButtonChangeHandler);
        edtRePassword.addTextChangedListener(mSaveButtonChangeHandler);
        edtEmail.addTextChangedListener(mSaveButtonChangeHandler);
        edtPhoneNo.addTextChangedListener(mSaveButtonChangeHandler);
        radioGenderGroup.setOnCheckedChangeListener(mSaveButtonChangeHandler);
    }

    /**
     * A null gender or any value other than the two User constants clears both buttons, which
     * leaves the gender unchosen.
     */
    private void setGenderInGenderGroup(Integer gender)
    {
        if (radioMale == null || radioFemale == null)
            return;

        if (gender == null)
        {
            radioMale.setChecked(false);
            radioFemale.setChecked(false);
        }
        else
        {
            switch (gender)
            {
                case User.GENDER_MALE:
                    radioMale.setChecked(true);
                    radioFemale.setChecked(false);
                    break;

                case User.GENDER_FEMALE:
                    radioMale.setChecked(false);
                    radioFemale.setChecked(true);
                    break;

                default:
                    radioMale.setChecked(false);
                    radioFemale.setChecked(false);
            }
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, so only one field gets an
     * error and focus at a time. For example, a full name "Al" (length 2) fails the minimum-length
     * rule, and the email is not checked until the name passes.
     */
    private boolean checkValidate()
    {
        boolean checkUpdate = true;

        final CharSequence fullname = edtFullName.getText();
        final CharSequence email = edtEmail.getText();
        final CharSequence phoneNo = edtPhoneNo.getText().toString();
        final String password = edtPassword.getText().toString();
        final String repassword = edtRePassword.getText().toString();

        if (TextUtils.isEmpty(fullname))
        {
            edtFullName.setError(getString(R.string.msg_error_empty_fullname));
            edtFullName.requestFocus();
            checkUpdate = false;
        }
        else if (fullname.length() < 3)
        {
            edtFullName.setError(getString(R.string.msg_error_least_n_letter_fullname));
            edtFullName.requestFocus();
            checkUpdate = false;
        }
        else if (TextUtils.isEmpty(password))
        {
            edtPassword.setError(getString(R.string.msg_error_empty_password));
            edtPassword.requestFocus();
            checkUpdate = false;
        }
        else if (password.length() < 3)
        {
            edtPassword.setError(getString(R.string.msg_error_least_n_letter_password));
            edtPassword.requestFocus();
            checkUpdate = false;
        }
        else if (TextUtils.isEmpty(repassword))
        {
            edtRePassword.setError(getString(R.string.msg_error_empty_repassword));
            edtRePassword.requestFocus();
            checkUpdate = false;
        }
        else if (password.compareTo(repassword) != 0)
        {
            // compareTo returns 0 only for identical strings, so the comparison is case-sensitive:
            // "Abc" and "abc" do not match.
            edtRePassword.setError(getString(R.string.msg_error_not_match_password));
            edtRePassword.requestFocus();
            checkUpdate = false;
        }
        else if (TextUtils.isEmpty(email))
        {
            edtEmail.setError(getString(R.string.msg_error_empty_email));
            edtEmail.requestFocus();
            checkUpdate = false;
        }
        else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            edtEmail.setError(getString(R.string.msg_error_incorrect_format_email));
            edtEmail.requestFocus();
            checkUpdate = false;
        }
        else if (TextUtils.isEmpty(phoneNo))
        {
            edtPhoneNo.setError(getString(R.string.msg_error_empty_phoneno));
            edtPhoneNo.requestFocus();
            checkUpdate = false;
        }
        else if (phoneNo.length() < 9)
        {
            // Length is checked before the pattern, so "12345678" (8 chars) gets the too-short
            // message even if Patterns.PHONE would accept it.
            edtPhoneNo.setError(getString(R.string.msg_error_least_n_letter_phoneno));
            edtPhoneNo.requestFocus();
            checkUpdate = false;
        }
        else if (!Patterns.PHONE.matcher(phoneNo).matches())
        {
            // Patterns.PHONE allows digits, spaces, dashes, parentheses and a leading plus, so
            // "+48 123 456 789" passes.
            edtPhoneNo.setError(getString(R.string.msg_error_invalid_phoneno));
            edtPhoneNo.requestFocus();
            checkUpdate = false;
        }

        // True only if every check above passed.
        return checkUpdate;
    }

    /**
     * Called by ProgressGenerator when the button's progress finishes; it re-checks the diff
     * because the form may have changed since the click.
     */
    @Override
    public void onComplete()
    {
        if (UserProfileActivity.getPersonBitmap() == null && mDiffUser.getUserDataThatDiffersFrom(App.getUserService().getAppUser()).isEmpty())
        {
            Log.d(LOG_TAG, "onComplete::Nothing to update");
        }
        else
        {
            // The image path commits field changes itself after the upload succeeds, so
            // saveUserDataToServer is not called here in that case.
            if (UserProfileActivity.getPersonBitmap() != null)
            {
                this.saveImageAndUserDataToServer();
            }
            else
            {
                this.saveUserDataToServer();
            }

            // Called as soon as the save requests are started, not when they finish.
            mUserProfileActivity.unLockUser();
        }

        // Resets the button and creates a fresh generator for the next save, while any upload or
        // commit continues asynchronously.
        mBtnSave.setProgress(0);
        mProgressGenerator = new ProgressGenerator(this);
        mBtnSave.setEnabled(true);
    }

    /**
     * Any IOException while preparing the upload is only printed; the button has already been
     * reset by onComplete, so the user sees no error dialog.
     */
    private void saveImageAndUserDataToServer()
    {
        try
        {
            Log.d(LOG_TAG, " UserInfoFragment::saveImageAndUserDataToServer saving user image");
            uploadImage(new GenericCallback<RetrofitRestApi.Result>()
            {
                @Override
                protected void onFinishWithSuccess()
                {
                    super.onFinishWithSuccess();

                    Log.d(LOG_TAG, getIdAndTag() + " UserInfoFragment::saveImageAndUserDataToServer Callback::onFinish," +
                            " uploading user image finished with SUCCESS");

                    // Clearing the static bitmap stops onResume from showing the local image again
                    // and stops later saves from uploading it twice.
                    UserProfileActivity.setPersonBitmap(null);
                    // The server's result message is parsed as the new photo version number; a
                    // message that is not an integer throws NumberFormatException here.
                    App.getUserService().getAppUser().setUserPhotoVersion(Integer.parseInt(mResult.getMessage()));
                    // Evicting the cached photo makes the next setUserProfilePhoto call fetch the
                    // new version instead of the old image.
                    App.getUserService().removeUserProfilePhotoFromCache(App.getUserService().getAppUser().getId());

                    // The diff is checked against the app user only after the upload, so a
                    // photo-only save ends here with the success dialog and no user commit.
                    if (!mDiffUser.getUserDataThatDiffersFrom(App.getUserService().getAppUser()).isEmpty())
                    {
                        saveUserDataToServer();
                    }
                    else
                    {
                        if (mSaveButtonChangeHandler != null)
                        {
                            mSaveButtonChangeHandler.setButtonDisabled();
                            mSaveButtonChangeHandler.showSuccessSaveDialog();
                        }
                    }
                }
            });
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Changes the in-memory app user first and then commits it, so the screen and the cached user
     * show the new values while the request is in flight.
     */
    public void saveUserDataToServer()
    {
        // A snapshot taken before the update; only this copy keeps the pre-save values needed for
        // the rollback.
        final User originalAppUser = User.createFromUser(App.getUserService().getAppUser());
        // Copies the diff into the shared app user, which commitAppUser then sends to the server.
        App.getUserService().getAppUser().updateFromUser(mDiffUser);

        App.getUserService().commitAppUser(new UpdateUserCallback()
        {
            @Override
            protected void onFinishWithSuccess()
            {
                super.onFinishWithSuccess();

                if (mSaveButtonChangeHandler != null)
                {
                    mSaveButtonChangeHandler.setButtonDisabled();
                    mSaveButtonChangeHandler.showSuccessSaveDialog();
                }
                Log.d(LOG_TAG, getIdAndTag() + " UserInfoFragment::saveUserDataToServer Callback::onFinish," +
                        " finished with SUCCESS");
            }

            @Override
            protected void onFinishWithError()
            {
                super.onFinishWithError();
                if (mSaveButtonChangeHandler != null)
                {
                    mSaveButtonChangeHandler.setButtonEnabled();
                    mSaveButtonChangeHandler.showErrorSaveDialog();
                }
                Log.d(LOG_TAG, getIdAndTag() + " UserInfoFragment::saveUserDataToServer Callback::onFinish," +
                        " finished with ERROR - rolling back changes to appUser");
                // Computes which fields of the snapshot differ from the current app user and
                // writes them back. For example, if the email was changed from a to b, the
                // rollback diff holds a and restores it.
                final User rollbackUserData = originalAppUser.getUserDataThatDiffersFrom(App.getUserService().getAppUser());
                App.getUserService().getAppUser().updateFromUser(rollbackUserData);
            }
        });
    }

    /**
     * Callback for SaveButtonChangeHandler
     */
    @Override
    public User onFetchDataRequest()
    {
        // Returns the same mDiffUser instance each time, so the handler and this fragment share
        // one object.
        return fetchUserData();
    }

    /**
     * Fills the diff from the form, skipping empty fields. Those fields keep their earlier value,
     * or stay unset on a new User.
     */
    private User fetchUserData()
    {
        // Created lazily because the first fetch can come from the save click or from
        // SaveButtonChangeHandler reacting to an edit.
        if (mDiffUser == null)
        {
            Log.d(LOG_TAG, "fetchUserData::devtest:creating new diff user");
            mDiffUser = new User();
        }

        if (!edtFullName.getText().toString().isEmpty())
        {
            mDiffUser.setFullName(edtFullName.getText().toString());
        }
        if (!edtEmail.getText().toString().isEmpty())
        {
            mDiffUser.setEmail(edtEmail.getText().toString());
        }
        if (!edtPhoneNo.getText().toString().isEmpty())
        {
            mDiffUser.setPhoneNo(edtPhoneNo.getText().toString());
        }
        if (!edtPassword.getText().toString().isEmpty())
        {
            mDiffUser.setPassword(edtPassword.getText().toString());
        }
        if (!edtPassword.getText().toString().isEmpty())
        {
            mDiffUser.setPassword(edtPassword.getText().toString());
        }
        // Gender is stored as 1 when the male button is checked and 2 when the female button is
        // checked. If neither is checked, the previous value stays.
        if (radioMale.isChecked())
        {
            mDiffUser.setGender(1);
        }
        if (radioFemale.isChecked())
        {
            mDiffUser.setGender(2);
        }

        return mDiffUser;
    }


    /**
     * The callback runs only if an upload is actually started; with no pending bitmap this returns
     * without calling cb.
     */
    private void uploadImage(GenericCallback<RetrofitRestApi.Result> cb) throws IOException
    {
        // The upload gets a scratch folder under the app cache directory, presumably for writing
        // the bitmap before sending it.
        final File imageFileFolder = new File(this.getActivity().getCacheDir(), "hey");

        // The directory is created only if missing; if mkdir fails, a FileNotFoundException
        // reaches the caller's IOException handler.
        if (!imageFileFolder.exists() && !imageFileFolder.isDirectory())
        {
            // create empty directory
            if (!imageFileFolder.mkdir())
            {
                throw new FileNotFoundException("Unable to create directory " + imageFileFolder);
            }
        }

        final int userId = App.getUserService().getAppUser().getId();
        // The bitmap is checked again because it is static and may have been cleared after
        // onComplete decided to upload.
        if (UserProfileActivity.getPersonBitmap() != null)
            App.getUserService().uploadProfileImage(UserProfileActivity.getPersonBitmap(), imageFileFolder, userId, cb);
    }
}

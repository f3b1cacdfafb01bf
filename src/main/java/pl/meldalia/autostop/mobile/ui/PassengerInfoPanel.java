/*
 * Builds the passenger version of the sliding user info panel. create inflates the passenger
 * layout into the stub and looks up the extra panel parts, the accept, reject, call and cancel
 * buttons and the two address views. It then calls the base create, whose one-shot layout listener
 * later runs init. init sizes the buttons from the measured panel width and the photo size, and
 * sums the four part heights into the panel height. Filling with a user first writes the common
 * info and then sets the addresses and button states here.
 */
package pl.meldalia.autostop.mobile.ui;

import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.utils.AutoResizeTextView;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.users.User;
import pl.meldalia.autostop.mobile.utils.L;

public class PassengerInfoPanel extends UserInfoPanel {

	protected View mPanelPart2 = null;
	protected View mPanelPart3 = null;
	protected View mPanelPart4 = null;
	
	/**
	 * Keeps the last requested accept/reject state so that init can apply it again once layout has
	 * run, even if it was set before the views were measured.
	 */
	boolean mLiftButtonsEnabled = false;
	
	protected BootstrapButton mAcceptButton = null;
	protected BootstrapButton mRejectButton = null;
	
	protected BootstrapButton mCallButton = null;
	protected BootstrapButton mCancelButton = null;
	
	protected AutoResizeTextView mPickupAddress = null;
	protected AutoResizeTextView mDestinationAddress = null;
	
	public PassengerInfoPanel(){
		super();
	}
	
	/**
	 * The stub must be inflated and mInfoPanelLayout assigned before super.create, because the
	 * base create adds its layout listener through mInfoPanelLayout and would throw
	 * NullPointerException if it were still null.
	 */
	public void create(View view) {
		ViewStub viewStub = (ViewStub) view.findViewById(R.id.layout_stub);
		viewStub.setLayoutResource(R.layout.fragment_passenger_info_panel);
		mInfoPanelLayout = (RelativeLayout) viewStub.inflate();
		mInfoPanelLayout.setOnClickListener(null);
		
		mPanelPart2 = (View) view.findViewById(R.id.ViewPanelPart2);
		mPanelPart3 = (View) view.findViewById(R.id.ViewPanelPart3);
		mPanelPart4 = (View) view.findViewById(R.id.ViewPanelPart4);
		
		mAcceptButton = (BootstrapButton) view.findViewById(R.id.bbAccept);
		mRejectButton = (BootstrapButton) view.findViewById(R.id.bbReject);
		
		mCallButton = (BootstrapButton) view.findViewById(R.id.bbCallPhone);
		mCancelButton = (BootstrapButton) view.findViewById(R.id.bbCancel);
		
		mPickupAddress = (AutoResizeTextView) view.findViewById(R.id.tvPickupAddress);
		mDestinationAddress = (AutoResizeTextView) view.findViewById(R.id.tvDestAddress);
		
		super.create(view, UserInfoPanel.TYPE_PASSENGER);
	}
	
	@Override
	protected void init(){
		super.init();
		
		// Accept and reject fill the width beside the photo, less 10 px, e.g. a 720 px panel with
		// a 200 px photo gives a 510 px minimum width.
		mAcceptButton.setMinimumWidth(mPanelWidth - userData.photo.getWidth() - 10);
		mRejectButton.setMinimumWidth(mPanelWidth - userData.photo.getWidth() - 10);
		
		L.d("panel mPanelWidth = " + mPanelWidth);
		L.d("panel mPanelHeight = " + mPanelHeight);
		L.d("panel mPreviousPanelHeight = " + mPreviousPanelHeight);		
		L.d("panel userData.photo.getWidth() = " + userData.photo.getWidth());
		L.d("panel userData.photo.getHeight() = " + userData.photo.getHeight());
		
		// Applies the state that setLiftButtonsEnabled may have stored before layout was done.
		setLiftButtonsEnabled(mLiftButtonsEnabled);
		
		mCallButton.setMinimumWidth(mPanelWidth);
		
		// The panel starts in lift-requesting mode, so cancel is hidden but keeps its space.
		mCancelButton.setVisibility(View.INVISIBLE);
		mCancelButton.setMinimumWidth(mPanelWidth - userData.photo.getWidth() - 10);
		mCancelButton.setMinimumHeight(userData.photo.getHeight() - 10);
		
		// Placeholder text until the user service fills the destination view.
		setDestinationAddress(App.getFromStrings(R.string.unknown_address));
		
		//TODO co z wysokoscia zalezna od szerokosci ekranu???
		mPanelHeight = mPartBasicInfo.getHeight() + mPanelPart2.getHeight() + mPanelPart3.getHeight() + mPanelPart4.getHeight();
		// The panel height is the sum of the four parts, e.g. 150 + 80 + 60 + 60 = 350, which
		// gives an anchor point of 150 / 350 ≈ 0.43.
		setAsProperUserPanel(mPanelHeight);
		
	}
	
	/**
	 * A null user is logged and ignored. Both address views are registered with the user service
	 * under the user's id, with the unknown-address text as fallback.
	 */
	protected void fillPassengerInfoPanelDataWithUser(User user){
		L.d("refreshing panel data...");
		if(user == null){
			L.e("fillPassengerInfoPanelDataWithUser, user == null !!!");
			return;
		}
		
		App.getUserService().registerViewForAddressInsert(mPickupAddress, user.getId(), App.getFromStrings(R.string.unknown_address));
		App.getUserService().registerViewForDestAddressInsert(mDestinationAddress,user.getId(), App.getFromStrings(R.string.unknown_address));
		
		setStateOfLiftButtons(user);
		setStateOfCallButton(user);
	}

	private void setStateOfCallButton(User user) {
		if(user.isPhoneNoValid()){
			setButtonEnabled(mCallButton, true);
		}else{
			setButtonEnabled(mCallButton, false);
		}
	}

	/**
	 * Lift buttons are enabled only when the app user is online and this user has an active lift
	 * request addressed to them.
	 */
	private void setStateOfLiftButtons(User user) {
		if(App.getUserService().getAppUser().isOnline() == false){
			setLiftButtonsEnabled(false);
		}else{
			if(App.getOfferService().isUserLiftRequestToMeActive(user.getId()) == true){
				setLiftButtonsEnabled(true);
			}else{
				setLiftButtonsEnabled(false);
			}
		}
	}

	/**
	 * Stores the flag and applies it to both buttons, so the state survives a later init.
	 */
	public void setLiftButtonsEnabled(boolean enable){
		mLiftButtonsEnabled = enable;
		setButtonEnabled(mAcceptButton, enable);
		setButtonEnabled(mRejectButton, enable);
	}
	
	
	/**
	 * Accept and reject are shown and cancel is hidden; INVISIBLE keeps the layout from shifting.
	 */
	@Override
	public void setLiftRequestingMode(){
		mAcceptButton.setVisibility(View.VISIBLE);
		mRejectButton.setVisibility(View.VISIBLE);
		mCancelButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * This is the reverse of lift-requesting mode: only cancel is shown.
	 */
	@Override
	public void setPickupInProgressMode(){
		mAcceptButton.setVisibility(View.INVISIBLE);
		mRejectButton.setVisibility(View.INVISIBLE);
		mCancelButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void fillUserInfoPanelDataWithUser(User user){
		super.fillUserInfoPanelDataWithUser(user);
		
		fillPassengerInfoPanelDataWithUser(user);
	}
	
	/**
	 * A null address is only logged, and the text already shown stays.
	 */
	public void setDestinationAddress(String address){
		if(address != null){
			mDestinationAddress.setText(address);
		}else{
			L.e("attempt to set dest address == null!!");
		}
	}
}

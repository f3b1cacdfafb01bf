/*
 * Wraps an Android CountDownTimer for one Offer and runs optional LiftAction codes, passed as
 * ints, when it starts, ticks, finishes or is cancelled. The main constructor builds the timer and
 * registers this object with the offer service under the offer's id. The fluent setters then
 * choose the actions, and start() runs the start action and begins counting. Each tick writes the
 * remaining whole seconds into the offer. Only the action codes and the offer go into a Parcel,
 * not the timer or the context, so a rebuilt instance has neither.
 */
package pl.meldalia.autostop.mobile.lift;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Parcel;
import android.os.Parcelable;

import pl.meldalia.autostop.mobile.App;
import pl.meldalia.autostop.mobile.users.Offer;

public class ActionCountDownTimer implements Parcelable {
    private CountDownTimer mTimer = null;

    /**
     * A null action means nothing is performed for that event. The setters box the int codes into
     * these fields.
     */
    private Integer mOnStartAction = null;
    private Integer mOnTickAction = null;
    private Integer mOnFinishAction = null;
    private Integer mOnCancelAction = null;

    private Offer mOffer = null;
    private Context mContext = null;

    /**
     * Leaves every field null, with no timer and no context.
     */
    public ActionCountDownTimer() {
    }

    public ActionCountDownTimer(Context context, final Offer offer, long millisInFuture, long countDownInterval) {
        mContext = context;
        mOffer = offer;
        mTimer = new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The cast applies before the division, so the int value of the milliseconds is
                // what gets divided. For example, 4500 ms left gives 4 seconds and the remainder
                // is dropped.
                int secsUntilFinished = (int) millisUntilFinished / 1000;
                mOffer.setExpirationCounter(secsUntilFinished);

                if (mOnTickAction != null) {
                    LiftAction.perform(mOnTickAction, mOffer, mContext);
                }
            }

            @Override
            public void onFinish() {
                if (mOnFinishAction != null) {
                    LiftAction.perform(mOnFinishAction, mOffer, mContext);
                }
            }
        };

        // Registration happens at construction, before start(), and reads offer.getId(), so the
        // offer must not be null here.
        App.getOfferService().setCountDownTimerForOffer(offer.getId(), this);
    }


    /**
     * Returns this so calls chain, as in new ActionCountDownTimer(...).setOnTickAction(a).start().
     */
    public ActionCountDownTimer setOnStartAction(int action) {
        mOnStartAction = action;
        return this;
    }

    public ActionCountDownTimer setOnTickAction(int action) {
        mOnTickAction = action;
        return this;
    }

    public ActionCountDownTimer setOnFinishAction(int action) {
        mOnFinishAction = action;
        return this;
    }

    public ActionCountDownTimer setOnCancelAction(int action) {
        mOnCancelAction = action;
        return this;
    }




    public ActionCountDownTimer start() {
        if (mOnStartAction != null) {
            // The start action runs before the countdown begins, so it sees the offer before any
            // tick has changed its counter.
            LiftAction.perform(mOnStartAction, mOffer, mContext);
        }
        mTimer.start();
        return this;
    }

    public ActionCountDownTimer cancel() {
        // The two null checks let cancel run on an instance rebuilt from a Parcel, which has no
        // context and no timer. On such an instance the cancel action is skipped.
        if (mOnCancelAction != null && mContext != null) {
            LiftAction.perform(mOnCancelAction, mOffer, mContext);
        }

        if (mTimer != null) {
            mTimer.cancel();
        }
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // mTimer and mContext cannot be parcelled, so they are not written.
        // Each nullable action is written as a presence byte (0x00 absent, 0x01 present), followed
        // by the int only when present.
        if (mOnStartAction == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(this.mOnStartAction);
        }
        if (mOnTickAction == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(this.mOnTickAction);
        }
        if (mOnFinishAction == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(this.mOnFinishAction);
        }
        if (mOnCancelAction == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(this.mOnCancelAction);
        }
        // The offer comes after the four action blocks and is read back last, using Offer's class
        // loader.
        dest.writeValue(this.mOffer);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Each presence byte decides
     * whether an int follows, so changing one side without the other shifts every later read.
     */
    protected ActionCountDownTimer(Parcel in) {
        if (in.readByte() == 0x00) {
            mOnStartAction = null;
        } else {
            mOnStartAction = in.readInt();
        }
        if (in.readByte() == 0x00) {
            mOnTickAction = null;
        } else {
            mOnTickAction = in.readInt();
        }
        if (in.readByte() == 0x00) {
            mOnFinishAction = null;
        } else {
            mOnFinishAction = in.readInt();
        }
        if (in.readByte() == 0x00) {
            mOnCancelAction = null;
        } else {
            mOnCancelAction = in.readInt();
        }
        this.mOffer = (Offer) in.readValue(Offer.class.getClassLoader());
    }

    /**
     * Android uses this creator to rebuild instances from a Parcel through the protected
     * constructor.
     */
    public static final Parcelable.Creator<ActionCountDownTimer> CREATOR = new Parcelable.Creator<ActionCountDownTimer>() {
        @Override
        public ActionCountDownTimer createFromParcel(Parcel source) {
            return new ActionCountDownTimer(source);
        }

        @Override
        public ActionCountDownTimer[] newArray(int size) {
            return new ActionCountDownTimer[size];
        }
    };
}

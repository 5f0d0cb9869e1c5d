/*
 * Builds the app's confirmation and choice dialogs as support-library DialogFragments and hands
 * each button or list tap back to a listener supplied by the caller. The phone, call and
 * unbookmark show methods remove any earlier dialog under the same tag and put the transaction on
 * the back stack, then DialogFragment.show adds and commits it. Listeners and data live only in
 * fields set by the argument constructors, so a dialog the framework rebuilds has neither; each
 * dialog's onCreate therefore dismisses itself when it is restored from saved state. A separate
 * helper prepares a hidden progress dialog that callers show and hide around their work.
 */
package sg.peltetia.soshiok_android.utility;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.WindowManager;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.model.MMKInvite;
import sg.peltetia.soshiok_android.model.MMKRecipient;

/**
 * Silences the lint check that flags the nested DialogFragments for having constructors with
 * arguments.
 */
@SuppressLint("ValidFragment")
public class DialogUtils {

    /**
     * Fragment manager tags: each show method finds or registers its dialog under one of these, so
     * each dialog kind needs its own tag.
     */
    public static final String DIALOG_PICK_PHONE_NUMBER = "dialog_pick_phone_number";
    public static final String DIALOG_CALL = "dialog_call";
    public static final String DIALOG_UNBOOKMARK = "dialog_unbookmark";
    public static final String DIALOG_EDIT_INVITE_MAKANKAKI = "dialog_edit_invite_makankaki";

    /**
     * Positive, negative and neutral map to the AlertDialog buttons of the same kind; a dialog
     * that has no such button never calls that method.
     */
    public interface DialogUtilInterface {
        public void onPositiveButtonClicked();

        public void onNegativeButtonClicked();

        public void onNatrualButtonClicked();
    }

    /**
     * Receives the index of the tapped entry in the array that was given to the list dialog.
     */
    public interface DialogUtilListInterface {
        public void onItemClick(int position);
    }

    // Show pick phone dialog
    public static void showPickPhoneNumberDialog(FragmentActivity activity,
                                                 String[] phones, DialogUtilListInterface dialogInterface) {

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Finding and removing a dialog still shown under this tag, in the same transaction, keeps
        // repeated taps from stacking two copies.
        Fragment prev = fm.findFragmentByTag(DIALOG_PICK_PHONE_NUMBER);
        if (prev != null) {
            ft.remove(prev);
        }
        // With the transaction on the back stack, the Back key pops it and closes the dialog along
        // with it.
        ft.addToBackStack(null);

        PickPhoneNumberDialog newDialog = new PickPhoneNumberDialog(phones, dialogInterface);
        // show adds the fragment to ft and commits it, so ft must not be committed again here.
        newDialog.show(ft, DIALOG_PICK_PHONE_NUMBER);
    }

    // Show call dialog
    public static void showCallDialog(FragmentActivity activity,
                                      String phone, DialogUtilInterface dialogInterface) {

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(DIALOG_CALL);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        CallDialog newDialog = new CallDialog(phone, dialogInterface);
        newDialog.show(ft, DIALOG_CALL);
    }

    // Show unbookamark dialog
    public static void showUnbookmarkDialog(FragmentActivity activity,
                                            DialogUtilInterface dialogInterface) {

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(DIALOG_UNBOOKMARK);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        UnbookmarkDialog newDialog = new UnbookmarkDialog(dialogInterface);
        newDialog.show(ft, DIALOG_UNBOOKMARK);
    }

    // Show edit dialog for Makan Kaki invite
    public static void showEditModeMakanKaki(MMKInvite mInvite, FragmentActivity activity,
                                             DialogUtilInterface dialogInterface) {

        // Opens the dialog without removing an earlier one under the same tag and without a back
        // stack entry; show still adds and commits the transaction.
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        EditModeInviteMakanKaki newDialog = new EditModeInviteMakanKaki(mInvite, dialogInterface);
        newDialog.show(ft, DIALOG_EDIT_INVITE_MAKANKAKI);
    }

    /**
     * Lists phone numbers as tappable rows and reports only the chosen row's index; the caller
     * maps it back into its own array.
     */
    public static class PickPhoneNumberDialog extends DialogFragment {

        private String[] mPhoneNumbers;
        DialogUtilListInterface mListener;

        /**
         * The framework uses this empty constructor when it recreates the dialog, and the fields
         * then stay null; the other dialogs' empty constructors work the same way, which is why
         * each onCreate dismisses restored instances.
         */
        public PickPhoneNumberDialog() {
        }

        public PickPhoneNumberDialog(String[] phones, DialogUtilListInterface listener) {
            mPhoneNumbers = phones;
            mListener = listener;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // made again after the device turned: the screen that opened it and its listener are gone
            if (savedInstanceState != null) {
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle("Pick a phone number")
                    .setItems(mPhoneNumbers, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the tapped row's index into mPhoneNumbers; a setItems list
                            // closes the dialog by itself on a tap, so no dismiss call is needed
                            // here.
                            mListener.onItemClick(which);
                        }
                    })
                    .create();
        }
    }

    /**
     * Shows the number as the message, with Call and Cancel buttons; the listener decides what
     * Call does, and the dialog only reports the choice.
     */
    public static class CallDialog extends DialogFragment {

        private String mPhoneNumber;
        DialogUtilInterface mListener;

        public CallDialog() {
        }

        public CallDialog(String phones, DialogUtilInterface listener) {
            mPhoneNumber = phones;
            mListener = listener;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // made again after the device turned: the screen that opened it and its listener are gone
            if (savedInstanceState != null) {
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The title is set to an empty string, so only the number is shown.
            return new AlertDialog.Builder(getActivity()).setTitle("").setMessage(mPhoneNumber).setPositiveButton("Call", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // mListener is null when the empty constructor built the dialog; the button
                    // then only closes it.
                    if (mListener != null) {
                        mListener.onPositiveButtonClicked();
                    }
                    dialog.dismiss();
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null) {
                        mListener.onNegativeButtonClicked();
                    }
                    dialog.dismiss();
                }
            }).create();
        }
    }

    /**
     * Asks the user to confirm removing a bookmark; OK reports positive, Cancel reports negative,
     * and both close the dialog.
     */
    public static class UnbookmarkDialog extends DialogFragment {

        DialogUtilInterface mListener;

        public UnbookmarkDialog() {
        }

        public UnbookmarkDialog(DialogUtilInterface listener) {
            mListener = listener;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // made again after the device turned: the screen that opened it and its listener are gone
            if (savedInstanceState != null) {
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle("Unbookmark")
                    .setMessage("Are you sure you want to unbookmark this article?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener != null) {
                                mListener.onPositiveButtonClicked();
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener != null) {
                                mListener.onNegativeButtonClicked();
                            }
                            dialog.dismiss();
                        }
                    }).create();
        }
    }

    /**
     * Offers Delete as negative and Cancel as neutral on an invite, plus Edit as positive when the
     * signed-in user sent it.
     */
    public static class EditModeInviteMakanKaki extends DialogFragment {

        DialogUtilInterface mListener;
        private MMKInvite mInvite;

        public EditModeInviteMakanKaki() {
        }

        public EditModeInviteMakanKaki(MMKInvite mInvite, DialogUtilInterface dialogInterface) {
            mListener = dialogInterface;
            this.mInvite = mInvite;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // made again after the device turned: the screen that opened it and its listener are gone
            if (savedInstanceState != null) {
                // the invite is gone too, so onCreateDialog must not run before the removal
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Delete and Cancel are always added; Edit is added to the same builder afterwards,
            // only when the check below passes.
            AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity())
                    .setTitle("Edit Invite")
                    .setMessage("Choose mode").setNegativeButton("Delete", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener != null) {
                                mListener.onNegativeButtonClicked();
                            }
                            dialog.dismiss();
                        }
                    }).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener != null) {
                                mListener.onNatrualButtonClicked();
                            }
                            dialog.dismiss();
                        }
                    });

            // Edit is offered when at least one recipient has a non-empty user and the invite's
            // sender equals the signed-in user's resource URI, ignoring case. Example: the sender
            // matches and the recipients' users are "" and "u1", so editable becomes true; if
            // every user is empty, or there are no recipients, it stays false.
            boolean editable = false;
            for (MMKRecipient mRecipient : mInvite.getLstRecipientsObj()) {
                if (!TextUtils.isEmpty(mRecipient.getUser()) && mInvite.getSender().equalsIgnoreCase(UserUtility.getMMKUser(getActivity()).getResourceUri())) {
                    editable = true;
                }
            }
            if (editable) {
                adBuilder.setPositiveButton("Edit", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onPositiveButtonClicked();
                        }
                        dialog.dismiss();
                    }
                });
            }
            return adBuilder.create();
        }
    }

    /**
     * Creates an indeterminate progress dialog using the progress_dialog layout and returns it
     * hidden, so callers show and hide it around their work.
     */
    public static ProgressDialog createProgressDialog(Context mContext) {
        ProgressDialog dialog = new ProgressDialog(mContext);
        // show runs the dialog's own setup first, so the layout set below replaces the default
        // progress view instead of being overwritten by it. A BadTokenException, thrown when the
        // context's window can't host a dialog, is ignored and setup goes on.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {

        }
        dialog.setIndeterminate(true);
        // Neither the Back key nor a tap outside can close it; the caller must hide or dismiss it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.progress_dialog);
        // hide keeps the window it has already built, so a later show displays it again with the
        // custom layout in place.
        dialog.hide();
        return dialog;
    }
}

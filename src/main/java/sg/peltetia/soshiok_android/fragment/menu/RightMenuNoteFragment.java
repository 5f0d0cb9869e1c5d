/*
 * Right-hand panel that shows one article's note in a lined edit text, read by article id through
 * NoteUtility.readNote. It hides the soft keyboard when the field loses focus. The article id
 * reaches the fragment through a constructor and survives recreation through the saved state.
 */
package sg.peltetia.soshiok_android.fragment.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.utility.NoteUtility;
import sg.peltetia.soshiok_android.widget.LineEditText;

/**
 * The lint check is suppressed because the article id comes through a constructor rather than
 * arguments. The id lives in this field, and in the saved state when the fragment is made again
 * after the device turns.
 */
@SuppressLint("ValidFragment")
public class RightMenuNoteFragment extends BaseFragment {
    private LineEditText etNote;
    private String articleId;
    public static final String TAG = "RightMenuNoteFragment";

    /**
     * Used by the framework when it remakes the fragment. articleId stays null until onCreate
     * restores it.
     */
    public RightMenuNoteFragment() {}

    public RightMenuNoteFragment(String articleId) {
        this.articleId = articleId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the id only when the constructor did not already set one.
        if (savedInstanceState != null && articleId == null) {
            articleId = savedInstanceState.getString("articleId");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putString("articleId", articleId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against the container without attaching, so the layout parameters resolve and
        // the framework adds the view itself.
        View view = inflater.inflate(R.layout.right_menu_note, container, false);
        findView(view);
        return view;
    }

    private void findView(View view) {
        etNote = (LineEditText) view.findViewById(R.id.etNote);
        String data = NoteUtility.readNote(mContext, articleId);
        // TextUtils.isEmpty treats null and "" alike, so a missing note leaves the field blank.
        if (!TextUtils.isEmpty(data)) {
            etNote.setText(data);
        }
        Log.e(TAG, "Data: " + data);
        etNote.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only losing focus matters here. The keyboard is hidden using the window token of
                // the fragment's root view.
                if (!hasFocus) {
                    Log.e(TAG, "Edited done");
                    InputMethodManager inputManager = (InputMethodManager) mContext
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getView().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

}

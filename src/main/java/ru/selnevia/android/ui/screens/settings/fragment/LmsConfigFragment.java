/*
 * Edits the LMS account's name, URL, login and password and stores them through
 * SelneviaAccountManager. When the view is first created, the fields are filled from the stored
 * account, and the delete button appears only if an account already exists. Saving, from the
 * button or from the done action on the password field, checks every field, clears the ApiFactory
 * cache, hides the keyboard, saves and pops the fragment off the back stack. Deleting turns off
 * the auto-update preference, refreshes the sync status and also pops the fragment.
 */
package ru.selnevia.android.ui.screens.settings.fragment;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ru.selnevia.android.R;
import ru.selnevia.android.api.ApiFactory;
import ru.selnevia.android.sync.SelneviaAccountManager;
import ru.selnevia.android.util.PrefUtils;
import ru.selnevia.android.util.VirtualKeyboard;

public class LmsConfigFragment extends Fragment {

    /**
     * These are the accepted URL schemes; isValidHttp compares against them case-sensitively, and
     * the URL field gets the plain http prefix when neither matches.
     */
    public static final String PREFIX_HTTP = "http://";
    public static final String PREFIX_HTTPS = "https://";

    private EditText mEditTextName;
    private EditText mEditTextUrl;
    private EditText mEditTextLogin;
    private EditText mEditTextPassword;

    private SelneviaAccountManager mSelneviaAccountManager;

    public LmsConfigFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lms, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEditTextName = (EditText) view.findViewById(R.id.edit_text_name);
        mEditTextUrl = (EditText) view.findViewById(R.id.edit_text_url);
        mEditTextUrl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String text = mEditTextUrl.getText().toString();
                    if (!TextUtils.isEmpty(text) && !isValidHttp(text)) {
                        mEditTextUrl.setText(PREFIX_HTTP + text);
                    }
                }
            }
        });
        mEditTextLogin = (EditText) view.findViewById(R.id.edit_text_login);
        mEditTextPassword = (EditText) view.findViewById(R.id.edit_text_password);
        mEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the done action saves and returns true to consume it; any other action
                // returns false so the keyboard's default handling still runs.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptSave();
                    return true;
                }

                return false;
            }
        });

        View saveButton = view.findViewById(R.id.button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSave();
            }
        });

        mSelneviaAccountManager = SelneviaAccountManager.with(getActivity());

        View deleteBtn = view.findViewById(R.id.button_delete);
        // Deleting applies only to an existing account, so otherwise the button is hidden and gets
        // no click listener.
        if (mSelneviaAccountManager.exists()) {
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attemptDelete();
                }
            });
            deleteBtn.setVisibility(View.VISIBLE);
        } else {
            deleteBtn.setVisibility(View.GONE);
        }

        // Prefill only on first creation, because after recreation the edit texts restore what the
        // user had typed, and setting the stored values would overwrite those edits.
        if (savedInstanceState == null) {
            String lmsName = mSelneviaAccountManager.getLmsName();
            String lmsUrl = mSelneviaAccountManager.getLmsUrl();
            String lmsLogin = mSelneviaAccountManager.getLmsLogin();
            String lmsPassword = mSelneviaAccountManager.getLmsPassword();
            mEditTextName.setText(lmsName);
            mEditTextUrl.setText(lmsUrl);
            mEditTextLogin.setText(lmsLogin);
            mEditTextPassword.setText(lmsPassword);
        }
    }

    private void attemptDelete() {
        // The callback runs once the account manager finishes removal; auto-update is switched off
        // before updateSyncStatus is called, so that call sees it disabled.
        mSelneviaAccountManager.delete(new AccountManagerCallback<Boolean>() {
            @Override
            public void run(AccountManagerFuture<Boolean> future) {
                PrefUtils.setAutoUpdateEnabled(getActivity(), false);
                SelneviaAccountManager.with(getActivity()).updateSyncStatus();

                getFragmentManager().popBackStack();
            }
        });
    }

    private void attemptSave() {
        // Errors from an earlier attempt are cleared first, so only problems found in this pass
        // stay shown.
        mEditTextName.setError(null);
        mEditTextUrl.setError(null);
        mEditTextLogin.setError(null);
        mEditTextPassword.setError(null);

        View focus = null;
        boolean hasError = false;

        // Fields are checked in the order password, login, URL, name, and each failing field
        // overwrites focus, so focus ends on the failing field latest in this array. For example,
        // with login and URL both empty, focus goes to login and then to the URL field.
        EditText[] fields = new EditText[]{
                mEditTextPassword,
                mEditTextLogin,
                mEditTextUrl,
                mEditTextName

        };
        for (EditText editText : fields) {
            if (TextUtils.isEmpty(editText.getText())) {
                hasError = true;
                editText.setError(getString(R.string.edit_text_error_empty));
                focus = editText;
            } else if (editText == mEditTextUrl && !isValidHttp(editText.getText().toString())) {
                hasError = true;
                editText.setError(getString(R.string.edit_text_error_invalid_url));
                focus = editText;
            }
        }

        if (!hasError) {
            // Сбрасываем кеш api
            ApiFactory.reset();

            // Сохраняем значения
            VirtualKeyboard.with(getActivity()).hide(getActivity().getCurrentFocus());
            mSelneviaAccountManager.save(mEditTextName.getText().toString(),
                    mEditTextUrl.getText().toString(),
                    mEditTextLogin.getText().toString(),
                    mEditTextPassword.getText().toString());

            getFragmentManager().popBackStack();
        } else {
            // hasError is only ever set together with focus, so focus is non-null here.
            focus.requestFocus();
        }
    }

    /**
     * Проверяет, начинается ли строка на http:// или https://
     *
     * @param value Строка для проверки
     * @return true, если строка начинается с протокола http
     */
    private boolean isValidHttp(String value) {
        return value.startsWith(PREFIX_HTTP) || value.startsWith(PREFIX_HTTPS);
    }
}

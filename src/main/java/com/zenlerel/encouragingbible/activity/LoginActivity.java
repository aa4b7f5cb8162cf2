/*
 * Shows a registration form and a login form on one screen, switches between them through
 * clickable links, and signs the user in through DataManager network calls. Text watchers and
 * focus changes keep two things in step: each form's "ready" flag, which is stored as the button's
 * view tag rather than its enabled state, and the hint lines under each field. Tapping a button
 * that is not ready shows a toast that says what is missing. A successful register or login copies
 * the returned User into SessionManager, sends a local "logged_in" broadcast and finishes; the
 * overridden finish returns RESULT_OK or RESULT_CANCELED along with the caller's "from" value. The
 * shared updating flag allows only one request at a time, and the email field may be prefilled
 * once the GET_ACCOUNTS permission is granted.
 */
package com.zenlerel.encouragingbible.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.Constants;
import com.zenlerel.encouragingbible.common.DataManager;
import com.zenlerel.encouragingbible.common.SessionManager;
import com.zenlerel.encouragingbible.common.Utilities;
import com.zenlerel.encouragingbible.model.ServiceException;
import com.zenlerel.encouragingbible.model.User;

/**
 * Listens for focus changes only on the four registration fields; onFocusChange casts its view to
 * EditText, so it must not be attached to any other kind of view.
 */
public class LoginActivity extends AppCompatActivity implements View.OnFocusChangeListener{

    /**
     * Both buttons stay clickable at all times. Their Boolean tag, written by setEnable, records
     * whether the form may be submitted, and the click handlers read it.
     */
    private Button mRegisterButton, mLoginButton;
    private EditText mEmailText;
    private EditText mNameText;
    private TextView mEmailInfoText;
    private TextView mNameInfoText;
    private ProgressDialog mProgressDialog;
    /**
     * Written on each successful request: true after registration, false after login. Because it
     * is public and static, the value outlives this activity instance.
     */
    public static boolean IS_NEW_USER = true;

    /**
     * Holds the email callback while the GET_ACCOUNTS permission request is pending.
     * onRequestPermissionsResult calls it at most once and then clears it.
     */
    private Constants.OnGetEmailId mEmailGetListener;
    /**
     * Holds the caller's "from" extra, which defaults to Constants.FROM_NEW_POST. finish returns
     * it unchanged, so the caller can tell which action led to this screen.
     */
    private int mFrom;
    /**
     * Set only after a successful register or login; finish uses it to choose between RESULT_OK
     * and RESULT_CANCELED.
     */
    private boolean hasLoggedIn;
    private TextView mTitleTextView, mLoginTextView, mRegisterTextView, mTermsTextView;
    /**
     * Each eye button's Boolean tag is true while its password field shows plain text and false
     * while the password is masked.
     */
    private ImageButton mLoginEyeButton, mRegisterEyeButton;

    private ScrollView mLoginView, mRegisterView;

    private EditText mPasswordText, mPasswordTextLogin;
    private EditText mUserNameText, mUserNameTextLogin;
    private TextView mPasswordInfoText;
    private TextView mUserNameInfoText;
    /**
     * Hint texts, each prefixed with "* ", built in onCreate. One is shown under its field when
     * the field is empty, either because it has just gained focus or because it has just been
     * emptied.
     */
    private String usernameInfo, passwordInfo, nameInfo, emailInfo;
    private String mSubtitle;
    private SessionManager mSessionManager;
    /**
     * Result of the last username availability check. It is reset to true on every username edit,
     * because the new text has not been checked yet.
     */
    private boolean isUsernameAvailable = true;
    /**
     * True while a checkUserName, createUser or loginUser request is outstanding. Both button
     * handlers return early while it is set, so repeated taps cannot send a second request.
     */
    private boolean updating = false;

    private TextWatcher mEmailTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Any edit drops the email error state (tag false, accent color) so that clearInfos can
        // blank the line; if the field has been emptied, the email hint is shown again.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mEmailInfoText.setTag(false);
            mEmailInfoText.setTextColor(getResources().getColor(R.color.colorAccent));
            clearInfos();
            if (s.toString().length() == 0){
                mEmailInfoText.setText(emailInfo);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher mUsernameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mUserNameInfoText.setTag(false);
            mUserNameInfoText.setTextColor(getResources().getColor(R.color.colorAccent));
            clearInfos();
            isUsernameAvailable = true;
            if (s.toString().length() == 0){
                mUserNameInfoText.setText(usernameInfo);
            }
            setEnable(mRegisterButton, s.toString().length() > 2
                    && mPasswordText.getText().toString().length() > 5);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher mPasswordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Applies the same length rule from the password side and also requires
        // isUsernameAvailable. A name already reported as taken therefore keeps the form not ready
        // until the username itself is edited.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mPasswordInfoText.setTag(false);
            mPasswordInfoText.setTextColor(getResources().getColor(R.color.colorAccent));
            clearInfos();
            if (s.toString().length() == 0){
                mPasswordInfoText.setText(passwordInfo);
            }
            setEnable(mRegisterButton, s.toString().length() > 5
                    && mUserNameText.getText().toString().length() > 2
                    && isUsernameAvailable);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher mNameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Only manages the name hint; the name and email fields never affect registration
        // readiness.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mNameInfoText.setTag(false);
            mNameInfoText.setTextColor(getResources().getColor(R.color.colorAccent));
            clearInfos();
            if (s.toString().length() == 0){
                mNameInfoText.setText(nameInfo);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher mLoginUsernameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Login is ready when the username is non-empty after trimming and the password is
        // non-empty as typed. A username of "   " is not ready, while a password of "   " counts.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setEnable(mLoginButton, s.toString().trim().length() > 0
                    && mPasswordTextLogin.getText().toString().length() > 0);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher mLoginPasswordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The same rule as the username watcher, mirrored. Each watcher reads the other field,
            // so readiness is correct whichever field changes last.
            setEnable(mLoginButton, s.toString().length() > 0
                    && mUserNameTextLogin.getText().toString().trim().length() > 0);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        usernameInfo = "* " + getResources().getString(R.string.username_info);
        passwordInfo = "* " + getResources().getString(R.string.password_info);
        nameInfo = "* " + getResources().getString(R.string.name_info);
        emailInfo = "* " + getResources().getString(R.string.email_info);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);

        mSessionManager = new SessionManager(this);

        mFrom = getIntent().getIntExtra("from", Constants.FROM_NEW_POST);
        mSubtitle = getIntent().getStringExtra("title");

        mRegisterEyeButton = (ImageButton) findViewById(R.id.register_eye_button);
        mLoginEyeButton = (ImageButton) findViewById(R.id.login_eye_button);
        mTitleTextView = (TextView) findViewById(R.id.title_text_view);
        mLoginTextView = (TextView) findViewById(R.id.login_text_view);
        mRegisterView = (ScrollView) findViewById(R.id.register_scroll_view);
        mLoginView = (ScrollView) findViewById(R.id.login_scroll_view);
        mRegisterTextView = (TextView) findViewById(R.id.register_text_view);

        mUserNameText = (EditText) findViewById(R.id.user_name_edit_text);
        mUserNameInfoText = (TextView) findViewById(R.id.user_name_info_text_view);
        mUserNameTextLogin = (EditText) findViewById(R.id.login_user_name_edit_text);
        mPasswordInfoText = (TextView) findViewById(R.id.password_info_text_view);
        mPasswordText = (EditText) findViewById(R.id.password_edit_text);
        mPasswordTextLogin = (EditText) findViewById(R.id.login_password_edit_text);

        mNameInfoText = (TextView) findViewById(R.id.name_info_text_view);
        mNameText = (EditText) findViewById(R.id.name_edit_text);
        mEmailInfoText = (TextView) findViewById(R.id.email_info_text_view);
        mEmailText = (EditText) findViewById(R.id.email_edit_text);
        mRegisterButton = (Button) findViewById(R.id.register_button);
        mLoginButton = (Button) findViewById(R.id.login_button);
        mTermsTextView = (TextView) findViewById(R.id.terms_text_view);

        // Both forms start not ready; the watchers recompute readiness as the user types.
        setEnable(mRegisterButton, false);
        setEnable(mLoginButton, false);

        // Every info tag must hold a Boolean before clearInfos or any watcher runs. They cast
        // getTag() to boolean, and a null tag would throw when unboxed.
        mUserNameInfoText.setTag(false);
        mPasswordInfoText.setTag(false);
        mNameInfoText.setTag(false);
        mEmailInfoText.setTag(false);

        clearInfos();

        mTitleTextView.setText(getResources().getString(R.string.register_title, mSubtitle));

        // The registration panel is shown first; the login panel appears only through the link set
        // up below.
        mRegisterView.setVisibility(View.VISIBLE);
        mLoginView.setVisibility(View.GONE);

        mUserNameText.setOnFocusChangeListener(this);
        mUserNameText.addTextChangedListener(mUsernameTextWatcher);

        mPasswordText.setOnFocusChangeListener(this);
        mPasswordText.addTextChangedListener(mPasswordTextWatcher);

        mNameText.setOnFocusChangeListener(this);
        mNameText.addTextChangedListener(mNameTextWatcher);

        mEmailText.setOnFocusChangeListener(this);
        mEmailText.addTextChangedListener(mEmailTextWatcher);

        // The login fields get watchers but no focus listener, so they never show hints.
        mUserNameTextLogin.addTextChangedListener(mLoginUsernameTextWatcher);
        mPasswordTextLogin.addTextChangedListener(mLoginPasswordWatcher);

        // If the permission is already granted, the callback runs immediately and prefills the
        // email. Otherwise it runs later from onRequestPermissionsResult. In both cases setText
        // fires mEmailTextWatcher just as a user edit would.
        getEmailAddress(new Constants.OnGetEmailId() {
            @Override
            public void onGetEmail(String email) {
                mEmailText.setText(email);
            }
        });

        // Html.fromHtml drops the tags, so the displayed text is loginInfo followed by the bold,
        // underlined login word. The clickable, white span runs from loginInfo.length() to the
        // end: a 20-character loginInfo and a 5-character word give the range 20 to 25. This
        // depends on fromHtml leaving loginInfo's own characters unchanged.
        String loginInfo = getResources().getString(R.string.login_info) + ", ";
        String login = getResources().getString(R.string.login);
        String loginText = loginInfo + "<b><u>" + login + "</u></b></font>";
        Spannable spannable = new SpannableString(Html.fromHtml(loginText));
        ClickableSpan click = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                mTitleTextView.setText(String.format(getResources().getString(R.string.login_title), mSubtitle));
                mRegisterView.setVisibility(View.GONE);
                mLoginView.setVisibility(View.VISIBLE);
                mTermsTextView.setVisibility(View.GONE);
                mLoginEyeButton.setTag(true);
                mLoginEyeButton.performClick();
            }
        };
        spannable.setSpan(click, loginInfo.length(), spannable.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.WHITE), loginInfo.length(), spannable.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mLoginTextView.setText(spannable, TextView.BufferType.SPANNABLE);
        mLoginTextView.setMovementMethod(LinkMovementMethod.getInstance());

        String registerInfo = getResources().getString(R.string.register_info) + "? ";
        String register = getResources().getString(R.string.register);
        String registerText = registerInfo + "<b><u>" + register + "</u></b></font>";
        Spannable spannableReg = new SpannableString(Html.fromHtml(registerText));
        ClickableSpan clickReg = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                mTitleTextView.setText(String.format(getResources().getString(R.string.register_title), mSubtitle));
                mRegisterView.setVisibility(View.VISIBLE);
                mLoginView.setVisibility(View.GONE);
                mTermsTextView.setVisibility(View.VISIBLE);
                mRegisterEyeButton.setTag(true);
                mRegisterEyeButton.performClick();
            }
        };
        spannableReg.setSpan(clickReg, registerInfo.length(), spannableReg.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableReg.setSpan(new ForegroundColorSpan(Color.WHITE), registerInfo.length(), spannableReg.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mRegisterTextView.setText(spannableReg, TextView.BufferType.SPANNABLE);
        mRegisterTextView.setMovementMethod(LinkMovementMethod.getInstance());

        String privacyPolicy = getResources().getString(R.string.privacy_policy);
        String termsOfService = getResources().getString(R.string.term_of_service);
        // The two names are bolded inside the formatted sentence. After fromHtml, indexOf finds
        // where each name starts in the displayed text, and each span covers exactly that name.
        // Both names must appear in the formatted text, because indexOf returns -1 when they are
        // missing.
        String termsText = String.format(getResources().getString(R.string.terms_text),
                "<b>" + termsOfService + "</b>",
                "<b>" + privacyPolicy + "</b>");

        Spannable spannableTermsText = new SpannableString(Html.fromHtml(termsText));
        int tosStart = spannableTermsText.toString().indexOf(termsOfService);
        int ppStart = spannableTermsText.toString().indexOf(privacyPolicy);

        ClickableSpan tosClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the URI string resource in whatever app handles ACTION_VIEW; the privacy
                // link below works the same way.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources().getString(R.string.term_of_service_uri)));
                startActivity(intent);
            }
        };
        ClickableSpan ppClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources().getString(R.string.privacy_policy_uri)));
                startActivity(intent);
            }
        };
        spannableTermsText.setSpan(tosClick, tosStart, tosStart + termsOfService.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableTermsText.setSpan(ppClick, ppStart, ppStart + privacyPolicy.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mTermsTextView.setText(spannableTermsText, TextView.BufferType.SPANNABLE);
        mTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Register Button
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A not-ready button only explains itself through validate. When the form is
                // ready, availability is checked again on the server before createUser, so an
                // account is created only for a name that the latest check reported as free.
                hideSoftKeyBoard();
                if (!(boolean) mRegisterButton.getTag()) {
                    validate(true);
                    return;
                }
                if (updating){
                    return;
                }
                // The dialog is shown and updating is set before the request goes out. Every
                // callback path below clears updating, so the button works again after any
                // outcome.
                showProgressDialog(getResources().getString(R.string.register_in_progress));
                updating = true;
                DataManager.checkUserName(LoginActivity.this,
                        mUserNameText.getText().toString(),
                        new DataManager.OnCheckUserNameCompleteListener() {
                            @Override
                            public void onCheckUserNameComplete(boolean isUserNameAvailable,
                                                                boolean update,
                                                                ServiceException e) {
                                if (e == null) {
                                    isUsernameAvailable = isUserNameAvailable;
                                    // The name is taken. A true tag keeps the orange message in
                                    // place through clearInfos, and the form is marked not ready.
                                    // Only an edit to the username, which resets
                                    // isUsernameAvailable, can make the form ready again.
                                    if (!isUserNameAvailable) {
                                        updating = false;
                                        mUserNameInfoText.setTextColor(getResources().getColor(R.color.theme_orange_color));
                                        mUserNameInfoText.setTag(!isUserNameAvailable);
                                        mUserNameInfoText.setText("* " + getResources().getString(R.string.not_available,
                                                mUserNameText.getText().toString()));
                                        Toast.makeText(LoginActivity.this,
                                                getResources().getString(R.string.not_available,
                                                        mUserNameText.getText().toString()),
                                                Toast.LENGTH_SHORT).show();
                                        setEnable(mRegisterButton, false);
                                        hideProgressDialog();
                                    } else {
                                        // Only the display name is normalized: it is trimmed and
                                        // inner whitespace is collapsed, so "  a   b " becomes "a
                                        // b". Username, password and email are sent exactly as
                                        // typed.
                                        String name = mNameText.getText().toString().trim();
                                        name = name.replaceAll("\\s+", " ");
                                        DataManager.createUser(LoginActivity.this,
                                                mUserNameText.getText().toString(),
                                                mPasswordText.getText().toString(),
                                                name,
                                                mEmailText.getText().toString(),
                                                new DataManager.OnCreateUserCompleteListener() {
                                                    @Override
                                                    public void onCreateUserComplete(User user,
                                                                                     boolean update,
                                                                                     ServiceException e) {
                                                        // updating is cleared before the error check, so a
                                                        // failed creation allows another attempt. On failure
                                                        // the form stays open, and the only change is that
                                                        // the dialog is hidden.
                                                        updating = false;
                                                        if (e == null) {
                                                            // The returned User is copied into the session.
                                                            // hasLoggedIn is set before finish so that the
                                                            // overridden finish reports RESULT_OK.
                                                            mSessionManager.setUserId(user.getId());
                                                            mSessionManager.setUserName(user.getUserName());
                                                            mSessionManager.setName(user.getName());
                                                            mSessionManager.setEmail(user.getEmail());
                                                            mSessionManager.setPostsCount(user.getPostsCount());
                                                            hasLoggedIn = true;
                                                            sendBroadCast(LoginActivity.this);
                                                            Toast.makeText(LoginActivity.this,
                                                                    R.string.registration_success,
                                                                    Toast.LENGTH_SHORT).show();
                                                            mSessionManager.setUserUpdated(true);
                                                            IS_NEW_USER = true;
                                                            finish();
                                                        }
                                                        hideProgressDialog();
                                                    }
                                                });
                                    }
                                } else {
                                    // The availability check itself failed. The request is dropped
                                    // without a message, and the state is reset so that the user
                                    // can tap again.
                                    updating = false;
                                    hideProgressDialog();
                                }
                            }
                        });
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows the same guard pattern as registration but sends a single loginUser
                // request. The username is sent untrimmed, although readiness is judged on the
                // trimmed text.
                hideSoftKeyBoard();
                if (!(boolean) mLoginButton.getTag()) {
                    validate(false);
                    return;
                }
                if (updating){
                    return;
                }
                showProgressDialog(getResources().getString(R.string.log_in_progress));
                updating = true;
                DataManager.loginUser(LoginActivity.this,
                        mUserNameTextLogin.getText().toString(),
                        mPasswordTextLogin.getText().toString(),
                        new DataManager.OnLoginUserCompleteListener() {
                            @Override
                            public void onLoginUserComplete(User user,
                                                            boolean update,
                                                            ServiceException e) {
                                updating = false;
                                if (e == null) {
                                    // On success the session is filled exactly as after
                                    // registration; on failure only updating and the dialog are
                                    // reset, and the form stays open.
                                    mSessionManager.setUserId(user.getId());
                                    mSessionManager.setUserName(user.getUserName());
                                    mSessionManager.setName(user.getName());
                                    mSessionManager.setEmail(user.getEmail());
                                    mSessionManager.setPostsCount(user.getPostsCount());
                                    hasLoggedIn = true;
                                    sendBroadCast(LoginActivity.this);
                                    Toast.makeText(LoginActivity.this,
                                            R.string.login_successful,
                                            Toast.LENGTH_SHORT).show();
                                    IS_NEW_USER = false;
                                    // finish only schedules the close, so setUserUpdated on the
                                    // next line still runs.
                                    finish();
                                    mSessionManager.setUserUpdated(true);
                                }
                                hideProgressDialog();
                            }
                        });
            }
        });

        // Both eye tags start false, meaning masked. They must be Booleans before any click,
        // because the handlers unbox them.
        mRegisterEyeButton.setTag(false);
        mLoginEyeButton.setTag(false);
        mRegisterEyeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true tag means the password is visible, so the field is masked with
                // PasswordTransformationMethod and the open-eye icon is shown. A false tag
                // switches to HideReturnsTransformationMethod, which shows plain text, with the
                // closed-eye icon. The tag is flipped afterwards.
                if ((boolean) mRegisterEyeButton.getTag()) {
                    mPasswordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mRegisterEyeButton.setImageResource(R.drawable.ico_eye_open);
                } else {
                    mPasswordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mRegisterEyeButton.setImageResource(R.drawable.ico_eye_close);
                }
                mRegisterEyeButton.setTag(!(boolean) mRegisterEyeButton.getTag());
                // Puts the cursor after the last character, so typing continues at the end after
                // the display changes.
                mPasswordText.setSelection(mPasswordText.length());
            }
        });

        mLoginEyeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the registration eye button, applied to the login password field.
                if ((boolean) mLoginEyeButton.getTag()) {
                    mPasswordTextLogin.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mLoginEyeButton.setImageResource(R.drawable.ico_eye_open);
                } else {
                    mPasswordTextLogin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mLoginEyeButton.setImageResource(R.drawable.ico_eye_close);
                }
                mLoginEyeButton.setTag(!(boolean) mLoginEyeButton.getTag());
                mPasswordTextLogin.setSelection(mPasswordTextLogin.length());
            }
        });
    }
    /**
     * With GET_ACCOUNTS already granted, it calls the listener synchronously with
     * Utilities.getEmailAddress. Otherwise it stores the listener and requests the permission,
     * first showing a long explanatory toast when the system reports that a rationale is due. The
     * result then arrives in onRequestPermissionsResult.
     */
    public void getEmailAddress(Constants.OnGetEmailId listener) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            mEmailGetListener = listener;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.GET_ACCOUNTS)) {
                Toast.makeText(this, getResources().getString(R.string.explanation_for_email),
                        Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        Constants.MY_PERMISSIONS_REQUEST_GET_ACCOUNTS);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        Constants.MY_PERMISSIONS_REQUEST_GET_ACCOUNTS);
            }
        } else {
            listener.onGetEmail(Utilities.getEmailAddress(this));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Handles only the GET_ACCOUNTS request code. The listener runs only when the first result
        // is a grant. Exceptions from the lookup or the callback are printed and dropped. The
        // stored listener is cleared after a grant, a denial, or a cancelled request with an empty
        // grantResults.
        switch (requestCode) {
            case Constants.MY_PERMISSIONS_REQUEST_GET_ACCOUNTS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        if (mEmailGetListener != null) {
                            mEmailGetListener.onGetEmail(Utilities.getEmailAddress(this));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mEmailGetListener = null;
            }
            break;
        }
        // Every request code, handled or not, is also passed to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs when a button is tapped while its form is not ready, and shows only the first rule that
     * fails. For registration the order is: username shorter than 3, password shorter than 6,
     * username taken. For login it is: trimmed username empty, then password empty. If no rule
     * applies, no toast appears.
     */
    private void validate(boolean isRegister) {
        if (isRegister) {
            if (mUserNameText.getText().toString().length() < 3) {
                Toast.makeText(this, R.string.username_info, Toast.LENGTH_SHORT).show();
            } else if (mPasswordText.getText().toString().length() < 6) {
                Toast.makeText(this, R.string.password_info, Toast.LENGTH_SHORT).show();
            } else if (!isUsernameAvailable) {
                Toast.makeText(this,
                        getResources().getString(R.string.not_available,
                                mUserNameText.getText()),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            if (mUserNameTextLogin.getText().toString().trim().length() == 0) {
                Toast.makeText(this, R.string.username_empty, Toast.LENGTH_SHORT).show();
            } else if (mPasswordTextLogin.getText().toString().length() == 0) {
                Toast.makeText(this, R.string.password_empty, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Hides the keyboard only when an input is accepting text and some view has focus, since the
     * window token comes from the focused view.
     */
    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void finish() {
        if (!hasLoggedIn) {
            Intent data = new Intent();
            data.putExtra("from", mFrom);
            setResult(RESULT_CANCELED, data);
        } else {
            Intent data = new Intent();
            data.putExtra("from", mFrom);
            if (mFrom == Constants.FROM_FOLLOW_USER) {
                String toFollow = getIntent().getStringExtra("to_follow");
                if (toFollow != null) {
                    data.putExtra("to_follow", toFollow);
                }
            }
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled like Back, so it goes through finish and returns the same result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One dialog is created on first use and reused, with its message replaced on each call. It
     * cannot be cancelled, so it stays up until hideProgressDialog dismisses it.
     */
    private void showProgressDialog(String progressInfo) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(LoginActivity.this, 5);
        }
        mProgressDialog.setMessage(progressInfo);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Writes only the tag; setEnabled is never called, so taps still arrive and the click handlers
     * decide from this value.
     */
    private void setEnable(Button button, boolean enable) {
        button.setTag(enable);
    }

    /**
     * A true tag marks a field error that must stay visible. Every other info line is set to a
     * single space, which removes hints left behind by an earlier field.
     */
    private void clearInfos() {
        if (!(boolean)mUserNameInfoText.getTag()){
            mUserNameInfoText.setText(" ");
        }
        if (!(boolean)mPasswordInfoText.getTag()){
            mPasswordInfoText.setText(" ");
        }
        if (!(boolean)mNameInfoText.getTag()){
            mNameInfoText.setText(" ");
        }
        if (!(boolean)mEmailInfoText.getTag()){
            mEmailInfoText.setText(" ");
        }
    }

    /**
     * Sent through LocalBroadcastManager with the action "local_broadcast". Receivers read the
     * "type" extra.
     */
    private void sendBroadCast(Context context) {
        Intent intent = new Intent("local_broadcast");
        intent.putExtra("type", "logged_in");
        // The "post_to_like" extra is also set to the value "logged_in".
        intent.putExtra("post_to_like", "logged_in");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        clearInfos();
        EditText text = (EditText) v;
        if (hasFocus) {
            if (text.getText().toString().equals("")) {
                if (text.equals(mUserNameText)){
                    mUserNameInfoText.setText(usernameInfo);
                }
                else if (text.equals(mPasswordText)){
                    mPasswordInfoText.setText(passwordInfo);
                }
                else if (text.equals(mNameText)){
                    mNameInfoText.setText(nameInfo);
                }
                else if (text.equals(mEmailText)){
                    mEmailInfoText.setText(emailInfo);
                }
            }
        } else {
            if (text.equals(mUserNameText)) {
                if (text.getText().length() > 2) {
                    // A free name shows the available text in the done color with tag false, so
                    // the next clearInfos removes it. A taken name shows orange text with tag
                    // true, so it stays, and the form is marked not ready. A service error leaves
                    // the screen unchanged.
                    DataManager.checkUserName(LoginActivity.this,
                            mUserNameText.getText().toString(),
                            new DataManager.OnCheckUserNameCompleteListener() {
                                @Override
                                public void onCheckUserNameComplete(boolean isUserNameAvailable,
                                                                    boolean update,
                                                                    ServiceException e) {
                                    if (e == null) {
                                        mUserNameInfoText.setTextColor(getResources().getColor(isUserNameAvailable ?
                                                R.color.done_button_color : R.color.theme_orange_color));
                                        mUserNameInfoText.setTag(!isUserNameAvailable);
                                        mUserNameInfoText.setText("* " + (isUserNameAvailable ?
                                                getResources().getString(R.string.available_text,
                                                        mUserNameText.getText().toString())
                                                : getResources().getString(R.string.not_available,
                                                mUserNameText.getText().toString())));
                                        isUsernameAvailable = isUserNameAvailable;
                                        if (!isUserNameAvailable) {
                                            setEnable(mRegisterButton, false);
                                        }
                                    }
                                }
                            });
                } else if (text.getText().length() != 0) {
                    // A username of 1 or 2 characters keeps the length hint in orange; the true
                    // tag stops clearInfos from hiding it until the username is edited.
                    mUserNameInfoText.setTextColor(getResources().getColor(R.color.theme_orange_color));
                    mUserNameInfoText.setText(usernameInfo);
                    mUserNameInfoText.setTag(true);
                }
            } else if (text.equals(mPasswordText)) {
                if (text.getText().length() < 6 && text.getText().length() != 0) {
                    mPasswordInfoText.setTextColor(getResources().getColor(R.color.theme_orange_color));
                    mPasswordInfoText.setText(passwordInfo);
                    mPasswordInfoText.setTag(true);
                }
            } else if (text.equals(mEmailText)) {
                // When the address fails Utilities.isValidEmail, a lasting error replaces the
                // hint. It clears only when mEmailTextWatcher sees an edit.
                if (!Utilities.isValidEmail(text.getText().toString())) {
                    mEmailInfoText.setTextColor(getResources().getColor(R.color.theme_orange_color));
                    mEmailInfoText.setText(R.string.email_not_valid);
                    mEmailInfoText.setTag(true);
                }
            }
        }
    }
}

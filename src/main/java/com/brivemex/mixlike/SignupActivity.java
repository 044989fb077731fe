package com.brivemex.mixlike;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SignupActivity extends Activity {

    private Button goBtn;
    private TextView titleTv, subtitleTv, agreementNoteTv, promosTv, modeToggleTv;
    private Button signinTopBtn;
    private EditText emailEt, nameEt;
    private CheckBox rememberBox, agreeBox;
    private View agreementRow;

    /** "signup" = new user (agreement shown). "signin" = returning user (remember-me shown). */
    private String mode = "signup";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserProfile.isSignedUp(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_signup);

        emailEt = findViewById(R.id.input_email);
        nameEt = findViewById(R.id.input_name);
        titleTv = findViewById(R.id.signup_title);
        subtitleTv = findViewById(R.id.signup_subtitle);
        agreementRow = findViewById(R.id.agreement_row);
        agreeBox = findViewById(R.id.agree_checkbox);
        rememberBox = findViewById(R.id.remember_me_checkbox);
        agreementNoteTv = findViewById(R.id.agreement_note);
        promosTv = findViewById(R.id.signup_promos);
        modeToggleTv = findViewById(R.id.mode_toggle);
        signinTopBtn = findViewById(R.id.signin_top_button);
        goBtn = findViewById(R.id.signup_button);

        // Returning users see "Sign in" first; brand-new users see the sign-up flow first.
        mode = UserProfile.everSignedUp(this) ? "signin" : "signup";
        applyMode();

        // Unticking "Remember me" on sign-in forgets the email immediately.
        rememberBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
                if (!checked) clearRememberedEmail(SignupActivity.this);
            }
        });

        agreementNoteTv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Open the Disclosure Agreement.
                startActivity(new Intent(SignupActivity.this, DisclosureActivity.class));
            }
        });

        // Toggle between the new-user sign-up flow and the returning-user sign-in flow.
        View.OnClickListener flip = new View.OnClickListener() {
            @Override public void onClick(View v) {
                mode = "signup".equals(mode) ? "signin" : "signup";
                applyMode();
            }
        };
        modeToggleTv.setOnClickListener(flip);
        signinTopBtn.setOnClickListener(flip);

        goBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String email = emailEt.getText().toString().trim();
                String name = nameEt.getText().toString().trim();
                if (!UserProfile.validEmail(email)) { Toast.makeText(SignupActivity.this, "Enter a valid email address", Toast.LENGTH_SHORT).show(); return; }
                if (name.isEmpty()) { Toast.makeText(SignupActivity.this, "Add your display name", Toast.LENGTH_SHORT).show(); return; }
                // Disclosure agreement is required in the SIGNUP flow only.
                if ("signup".equals(mode) && !agreeBox.isChecked()) {
                    Toast.makeText(SignupActivity.this, "Please read the Disclosure Agreement and tick the box to agree first", Toast.LENGTH_LONG).show();
                    return;
                }
                UserProfile.save(SignupActivity.this, email, name);
                // remember this signup in the local registry
                SignupRegistry.record(SignupActivity.this, email, name);
                // Reconcile the user's membership with this email.
                if ("signin".equals(mode)) {
                    // "Remember me" remembers ONLY while signing in.
                    if (rememberBox.isChecked()) saveRememberedEmail(SignupActivity.this, email); else clearRememberedEmail(SignupActivity.this);
                    Unlimited.reconcileSignIn(SignupActivity.this, email);
                } else {
                    Unlimited.reconcileSignUp(SignupActivity.this, email);
                }
                if ("signin".equals(mode)) {
                    // Sign-in waits for the membership lookup before opening the app.
                    goBtn.setEnabled(false);
                    goBtn.setText("Checking your membership...");
                    final boolean[] movedOn = new boolean[]{false};
                    final Runnable goNext = new Runnable() { public void run() {
                        if (movedOn[0] || isFinishing()) return;
                        movedOn[0] = true;
                        startActivity(new Intent(SignupActivity.this, MainActivity.class));
                        finish();
                    } };
                    Unlimited.restoreFromServer(SignupActivity.this, email, new Unlimited.RestoreListener() {
                        public void onRestored(boolean unlimited) { goNext.run(); } });
                    // safety-net timeout in case the lookup never calls back
                    new android.os.Handler(Looper.getMainLooper()).postDelayed(goNext, 10000);
                } else {
                    // New sign-up: start the lookup and move on without waiting for it.
                    Unlimited.restoreFromServer(SignupActivity.this, email);
                    startActivity(new Intent(SignupActivity.this, MainActivity.class));
                    finish();
                }
            }
        });
        // Check for a newer release; any failure is ignored.
        try { AppUpdateChecker.check(this); } catch (Throwable ignored) {}
    }

    /** Render the screen for sign-up vs sign-in. */
    private void applyMode() {
        boolean signingUp = "signup".equals(mode);
        titleTv.setText(signingUp ? "Join Spacish" : "Welcome back — sign in");
        subtitleTv.setText(signingUp
                ? "Sign up with your email so Spacish can learn what you like and recommend more of it. Your email stays on this phone — no account on any server."
                : "Already have an account? Enter the email and display name you signed up with — no need to go through sign-up again, and your membership comes back with you.");
        goBtn.setText(signingUp ? "Sign up & start liking" : "Sign in");
        agreementRow.setVisibility(signingUp ? View.VISIBLE : View.GONE);     // sign-up only
        agreementNoteTv.setVisibility(signingUp ? View.VISIBLE : View.GONE);  // sign-up only
        promosTv.setVisibility(signingUp ? View.VISIBLE : View.GONE);         // sign-up only
        // The agreement box must NOT stay ticked on sign-in
        if (!signingUp) { agreeBox.setChecked(false); }
        rememberBox.setVisibility(signingUp ? View.GONE : View.VISIBLE);      // sign-in only
        // Sign-in: if an email was remembered, pre-fill it and pre-tick the box.
        if (!signingUp) {
            String remembered = rememberedEmail(this);
            if (!remembered.isEmpty()) {
                if (emailEt.getText().toString().trim().isEmpty()) {
                    emailEt.setText(remembered);
                    try { emailEt.setSelection(remembered.length()); } catch (Throwable ignored) {}
                }
                setRememberChecked(true);
            } else {
                setRememberChecked(false);
            }
        }
        modeToggleTv.setText(signingUp ? "Already have an account? Sign in instead" : "New to Spacish? Create an account — sign up");
        signinTopBtn.setText(signingUp ? "Already have an account? Sign in" : "New to Spacish? Create an account");
    }

    /** Set the Remember-me box without triggering its own "clear" listener. */
    private void setRememberChecked(boolean checked) {
        try {
            rememberBox.setOnCheckedChangeListener(null);
            rememberBox.setChecked(checked);
            rememberBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton b, boolean c) { if (!c) clearRememberedEmail(SignupActivity.this); }
            });
        } catch (Throwable ignored) {}
    }

    // ---- "Remember me" email store (a small separate pref; errors are swallowed) ----
    private static final String REMEMBER_PREFS = "mixlike_remember_me";
    private static final String KEY_REMEMBERED_EMAIL = "email";
    private static String rememberedEmail(Activity a) {
        try { return a.getSharedPreferences(REMEMBER_PREFS, MODE_PRIVATE).getString(KEY_REMEMBERED_EMAIL, ""); } catch (Throwable t) { return ""; }
    }
    private static void saveRememberedEmail(Activity a, String email) {
        try { if (email == null || email.trim().isEmpty()) return;
              a.getSharedPreferences(REMEMBER_PREFS, MODE_PRIVATE).edit().putString(KEY_REMEMBERED_EMAIL, email.trim()).apply(); } catch (Throwable t) {}
    }
    private static void clearRememberedEmail(Activity a) {
        try { a.getSharedPreferences(REMEMBER_PREFS, MODE_PRIVATE).edit().remove(KEY_REMEMBERED_EMAIL).apply(); } catch (Throwable t) {}
    }
}

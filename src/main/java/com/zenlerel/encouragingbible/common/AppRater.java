/*
 * Shows a star-rating prompt once the app has been launched enough times over enough days, and
 * routes the chosen rating either to the store listing or to an in-app feedback form. app_launched
 * keeps a launch counter and a first-launch time in SessionManager and calls showRateDialog when
 * both thresholds are met. Each star click sets the label and action of the one shared submit
 * button. Low ratings lead to showUnlikeDialog, which logs written feedback as an Answers custom
 * event. High ratings lead to rateNow, which opens the store page. Both paths turn off automatic
 * prompting.
 */
package com.zenlerel.encouragingbible.common;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.activity.MainActivity;

/**
 *
 * Dialog to get app rating
 *
 */
public class AppRater {

  // NOTE: SET THE VALUES BELOW
  private static final int DAYS_UNTIL_PROMPT = 3; //Min number of days
  /**
   * Counted against the persisted launch counter, which app_launched increments before comparing.
   */
  private static final int LAUNCHES_UNTIL_PROMPT = 3; //Min number of launches
  /**
   * Set to true just before the automatic prompt is shown, and app_launched will not prompt again
   * while it is true; only app_launched reads or sets it here.
   */
  public static boolean ALERT_CURRENTLY_SHOWN = false;

  public static void app_launched(final Context mContext) {

    SessionManager sessionManager = new SessionManager(mContext);

    // Once a rating is submitted, disableAutoRate makes this return early, so nothing is counted
    // any more.
    if (sessionManager.getAutoRateStatus()) {
      return;
    }

    // The stored count plus this launch. With a stored 0, the third call gives 3 and meets
    // LAUNCHES_UNTIL_PROMPT.
    long launch_count = sessionManager.noOfLaunches() + 1;
    sessionManager.setNoOfLaunches(launch_count);

    Long date_firstLaunch = sessionManager.firstLaunchTime();
    // A stored 0 means no first launch has been recorded yet, so the current time starts the
    // waiting period.
    if (date_firstLaunch == 0) {
      date_firstLaunch = System.currentTimeMillis();
      sessionManager.setFirstLaunchTime(date_firstLaunch);
    }

    if (!ALERT_CURRENTLY_SHOWN && launch_count >= LAUNCHES_UNTIL_PROMPT) {
      // 3 * 24 * 60 * 60 * 1000 is 259,200,000 ms, or three days. The product is computed in int
      // and fits, since it stays below Integer.MAX_VALUE.
      if (System.currentTimeMillis() >= date_firstLaunch +
              (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
        ALERT_CURRENTLY_SHOWN = true;
        showRateDialog(mContext, true);
        // Restarting both the clock and the counter after a prompt means a dismissed prompt can
        // only return after another three launches and three days.
        long date_thisLaunch = System.currentTimeMillis();
        sessionManager.setFirstLaunchTime(date_thisLaunch);
        sessionManager.setNoOfLaunches(0);
      }
    }
  }

  /**
   * A static field, so every open rating dialog shares it; each blink tick flips it and paints all
   * five stars with it.
   */
  private static boolean glow;
  /**
   * Paints one star yellow when lit and gray when not.
   */
  private static void glowStar(ImageButton starButton, boolean isGlowing) {
     starButton.setImageResource(isGlowing ? R.drawable.ico_yellow_star : R.drawable.ico_gray_star);
  }

  /**
   * Builds and shows the rating dialog, which has five stars blinking every 400 ms and one submit
   * button. Until a star is chosen, the button only closes the dialog. The cancelable flag only
   * chooses that button's label.
   */
  public static void showRateDialog(final Context mContext, final boolean cancelable) {

    final SessionManager sessionManager = new SessionManager(mContext);

    LayoutInflater inflater = (LayoutInflater) mContext.getApplicationContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View linearLayout = inflater.inflate(R.layout.dialogue_rate, null);
    final ImageButton starButton1 = (ImageButton) linearLayout.findViewById(R.id.star_button_1);
    final ImageButton starButton2 = (ImageButton) linearLayout.findViewById(R.id.star_button_2);
    final ImageButton starButton3 = (ImageButton) linearLayout.findViewById(R.id.star_button_3);
    final ImageButton starButton4 = (ImageButton) linearLayout.findViewById(R.id.star_button_4);
    final ImageButton starButton5 = (ImageButton) linearLayout.findViewById(R.id.star_button_5);
    final Button submitButton = (Button) linearLayout.findViewById(R.id.submit_button);
    final TextView infoText = (TextView) linearLayout.findViewById(R.id.rate_text);
    final TextView titleText = (TextView) linearLayout.findViewById(R.id.title_text);

    String appTitle = mContext.getResources().getString(R.string.app_name);
    // rate_text is a format string, and the app name is filled into its placeholder.
    String titleString = mContext.getResources().getString(R.string.rate_text, appTitle);
    titleText.setText(titleString);

    // The shared star listener tells the stars apart by these tags: star n carries 100 + n, so the
    // switch cases 101 to 105 map to ratings 1 to 5.
    starButton1.setTag(101);
    starButton2.setTag(102);
    starButton3.setTag(103);
    starButton4.setTag(104);
    starButton5.setTag(105);

    // Created on the calling thread, so it needs a Looper; the blink runnable then runs on that
    // thread, which lets it touch the views.
    final Handler mHandler = new Handler();
    final Runnable glowStars = new Runnable() {
      @Override
      public void run() {
        glow = !glow;

        glowStar(starButton1, glow);
        glowStar(starButton2, glow);
        glowStar(starButton3, glow);
        glowStar(starButton4, glow);
        glowStar(starButton5, glow);

        // The blink reschedules itself every 400 ms until one of the removeCallbacks calls, or the
        // dialog closing, stops it.
        mHandler.postDelayed(this, 400);
      }
    };

    // The first tick comes 400 ms after the dialog is built, and it flips glow before painting.
    mHandler.postDelayed(glowStars, 400);

    infoText.setText("");

    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    builder.setTitle("");
    builder.setView(linearLayout);

    final AlertDialog dialog = builder.create();
    // Stops the blinking whatever way the dialog closes, including back-press or an outside touch,
    // so the runnable does not keep repainting detached views.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        mHandler.removeCallbacks(glowStars);
      }
    });
    dialog.show();

    String cancelTitle = (cancelable) ?
            mContext.getResources().getString(R.string.not_now_title)
            : mContext.getResources().getString(R.string.cancel_title);
    submitButton.setText(cancelTitle);
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mHandler.removeCallbacks(glowStars);
        dialog.dismiss();
      }
    });

    // Choosing a star stops the blinking, lights that many stars from the left, sets the matching
    // message, and replaces the submit button's listener. Picking another star later replaces it
    // again, so only the last choice is acted on.
    final View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submitButton.setText(mContext.getResources().getString(R.string.submit_title));
        mHandler.removeCallbacks(glowStars);
        // Unboxing the Integer tag set above; every view given this listener has one.
        int tag = (Integer) v.getTag();

        switch (tag) {
          case 101:
            glowStar(starButton1, true);
            glowStar(starButton2, false);
            glowStar(starButton3, false);
            glowStar(starButton4, false);
            glowStar(starButton5, false);
            infoText.setText(mContext.getResources().getString(R.string.worst_app_text));
            // Ratings 1 to 3 all do the same thing on submit: they stop future auto prompts and
            // open the feedback form before this dialog closes.
            submitButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                sessionManager.disableAutoRate(true);
                showUnlikeDialog(mContext);
                dialog.dismiss();
              }
            });
            break;
          case 102:
            glowStar(starButton1, true);
            glowStar(starButton2, true);
            glowStar(starButton3, false);
            glowStar(starButton4, false);
            glowStar(starButton5, false);
            infoText.setText(mContext.getResources().getString(R.string.i_hate_text));
            submitButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                sessionManager.disableAutoRate(true);
                showUnlikeDialog(mContext);
                dialog.dismiss();
              }
            });
            break;
          case 103:
            glowStar(starButton1, true);
            glowStar(starButton2, true);
            glowStar(starButton3, true);
            glowStar(starButton4, false);
            glowStar(starButton5, false);
            infoText.setText(mContext.getResources().getString(R.string.i_dislike_text));
            submitButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                sessionManager.disableAutoRate(true);
                showUnlikeDialog(mContext);
                dialog.dismiss();
              }
            });
            break;
          case 104:
            glowStar(starButton1, true);
            glowStar(starButton2, true);
            glowStar(starButton3, true);
            glowStar(starButton4, true);
            glowStar(starButton5, false);
            infoText.setText(mContext.getResources().getString(R.string.its_ok_text));
            submitButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Ratings 4 and 5 open the store page first, then stop future auto prompts.
                rateNow(mContext);
                sessionManager.disableAutoRate(true);
                dialog.dismiss();
              }
            });
            break;
          case 105:
            glowStar(starButton1, true);
            glowStar(starButton2, true);
            glowStar(starButton3, true);
            glowStar(starButton4, true);
            glowStar(starButton5, true);
            infoText.setText(mContext.getResources().getString(R.string.i_love_text));
            submitButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                rateNow(mContext);
                sessionManager.disableAutoRate(true);
                dialog.dismiss();
              }
            });
            break;
          default:
            break;
        }
      }
    };
    starButton1.setOnClickListener(listener);
    starButton2.setOnClickListener(listener);
    starButton3.setOnClickListener(listener);
    starButton4.setOnClickListener(listener);
    starButton5.setOnClickListener(listener);
  }

  /**
   * Opens the app's own store listing through the market: scheme. If no installed app handles that
   * scheme, it opens the same listing as a web page.
   */
  public static void rateNow(Context mContext) {
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName()));
    try {
      mContext.startActivity(i);
    } catch (ActivityNotFoundException e) {
      // If nothing handles the web URL either, this second startActivity throws, because it is
      // outside the try.
      mContext.startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("http://play.google.com/store/apps/details?id=" + mContext.getPackageName())));
    }
  }

  /**
   * Shows a form for written feedback with an email field. Send logs both fields to Answers and
   * shows a toast. Cancel only closes the form.
   */
  public static void showUnlikeDialog(final Context mContext) {

    LayoutInflater inflater = (LayoutInflater) mContext.getApplicationContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View linearLayout = inflater.inflate(R.layout.dialogue_feedback, null);
    final TextView updateText = (TextView) linearLayout.findViewById(R.id.update_text);
    final TextView emailText = (TextView) linearLayout.findViewById(R.id.email_text);


    updateText.setHintTextColor(Color.DKGRAY);
    emailText.setHintTextColor(Color.DKGRAY);

    // The email field is filled only when the context is MainActivity; any other context leaves it
    // as the user types it.
    if (mContext instanceof MainActivity) {
      MainActivity mainActivity = (MainActivity) mContext;
      mainActivity.getEmailAddress(new Constants.OnGetEmailId() {
        @Override
        public void onGetEmail(String email) {
          emailText.setText(email);
        }
      });
    }

    // The feedback box starts with focus, so typing goes there first.
    updateText.requestFocus();

    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    builder.setTitle("");
    builder.setView(linearLayout);

    final AlertDialog dialog = builder.create();
    dialog.show();

    Button sendButton = (Button) linearLayout.findViewById(R.id.done_button);
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An empty feedback box sends nothing and shows no toast, but the dialog still closes
        // below.
        if (!updateText.getText().toString().equals("")) {

          CustomEvent event = new CustomEvent("Feedback");
          event.putCustomAttribute("email", emailText.getText().toString());
          event.putCustomAttribute("feedback", updateText.getText().toString());

          Answers.getInstance().logCustom(event);

          Toast.makeText(mContext, mContext.getResources().getString(R.string.received_feedback),
                  Toast.LENGTH_SHORT).show();
        }
        dialog.dismiss();
      }
    });
    // Closes the form without logging anything.
    Button cancelButton = (Button) linearLayout.findViewById(R.id.cancel_button);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

  }
}

/*
 * Shows the app's log read-only: onCreate blocks screenshots and recordings, puts a full-size
 * LogView in the container layout and fills it once with Logboek.Items.
 */
package be.lorvato.kljm_kdrankkaarten;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import be.lorvato.kljm_kdrankkaarten.CustomActivity.CustomActivity;
import be.lorvato.kljm_kdrankkaarten.LogView.LogView;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;

/**
 * Een activity om het logboek te kunnen bekijken
 */
public class LogboekActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logboek);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        //Het logboek is met deze view opgebouwd gemaakt
        LogView logboek_view = new LogView (this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        ((RelativeLayout)findViewById(R.id.container)).addView(logboek_view, params);
        // Items are loaded only here at creation, so entries written while the screen is open
        // appear only after the activity is created again.
        logboek_view.AddLogItems(Logboek.Items(this));
    }
}

package be.lorvato.kljm_kdrankkaarten.CustomActivity;

import android.app.Activity;
import android.os.Handler;

import be.lorvato.kljm_kdrankkaarten.Drankkaarten;

/*
* Each activity of this app should be a class that extends CustomActivity
* That way, we can custom behaviour of activities, and all activities will have this behaviour
* */
public class CustomActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();

        // The next activity's onResume runs before this one's onStop, so setting true here stops
        // the check in onStop from treating a switch between activities as leaving the app. It
        // also runs again when a dialog of the system that covered this activity closes.
        Drankkaarten.some_activity_is_visible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        Drankkaarten.some_activity_is_visible = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // We have to use a delayed handeler
        // The reason is that if you move an app to the foreground, the second activity will be launched after the first one is paused
        // So if we stop the bluetooth manager now, it will start again as soon as the currently launched activity will be activated
        // Only a stopped activity is checked: one that a dialog of the system covers is paused, but still visible.
        final CustomActivity activity = this;
        (new Handler()).postDelayed(() -> {
            // We don't know if the activity we go to has already been started
            // If so, some_activity_is_visible should be equal to true
            // If not, that means the user just arrived in the background
            if(!Drankkaarten.some_activity_is_visible)
                activity.AppEntersBackground();
        },10);
    }

    /**
     * Runs after a stop when no activity was resumed within 10 ms. The manager keeps running while
     * serversocket is set, so broadcasting logs continues in the background.
     */
    public void AppEntersBackground(){
        if(Drankkaarten.bluetooth_manager.serversocket == null) { // Stop the bluetooth manager if we are not broadcasting logs
            Drankkaarten.bluetooth_manager.Stop();
        }
    }
}

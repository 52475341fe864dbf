/*
 * Runnable that, when run, passes the activity, three spinners, a count spinner and a status text
 * view to the static MainActivity.refreshSpinners, in constructor order. StatusSpinnerRunnable
 * takes the same kinds of views with the last two swapped, so the two constructors are not
 * interchangeable.
 */
package app.bridge;

import android.widget.Spinner;
import android.widget.TextView;

import com.pellerio.gptimage2.MainActivity;

public final class SpinnerRefreshRunnable implements Runnable {
    public final MainActivity activity;
    public final Spinner modelSpinner;
    public final Spinner sizeSpinner;
    public final Spinner qualitySpinner;
    public final Spinner countSpinner;
    public final TextView statusText;

    public SpinnerRefreshRunnable(MainActivity activity, Spinner modelSpinner, Spinner sizeSpinner, Spinner qualitySpinner, Spinner countSpinner, TextView statusText) {
        this.activity = activity;
        this.modelSpinner = modelSpinner;
        this.sizeSpinner = sizeSpinner;
        this.qualitySpinner = qualitySpinner;
        this.countSpinner = countSpinner;
        this.statusText = statusText;
    }

    @Override
    public final void run() {
        MainActivity.refreshSpinners(activity, modelSpinner, sizeSpinner, qualitySpinner, countSpinner, statusText);
    }
}

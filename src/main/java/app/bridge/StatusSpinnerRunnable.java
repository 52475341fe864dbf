/*
 * Runnable that, when run, forwards the activity, three spinners, a status text view and a count
 * spinner to the static MainActivity.refreshStatusSpinner. Its constructor puts the status view
 * before the count spinner, the reverse of SpinnerRefreshRunnable, so arguments must be passed in
 * this order.
 */
package app.bridge;

import android.widget.Spinner;
import android.widget.TextView;

import com.pellerio.gptimage2.MainActivity;

public final class StatusSpinnerRunnable implements Runnable {
    public final MainActivity activity;
    public final Spinner modelSpinner;
    public final Spinner sizeSpinner;
    public final Spinner qualitySpinner;
    public final TextView statusText;
    public final Spinner countSpinner;

    public StatusSpinnerRunnable(MainActivity activity, Spinner modelSpinner, Spinner sizeSpinner, Spinner qualitySpinner, TextView statusText, Spinner countSpinner) {
        this.activity = activity;
        this.modelSpinner = modelSpinner;
        this.sizeSpinner = sizeSpinner;
        this.qualitySpinner = qualitySpinner;
        this.statusText = statusText;
        this.countSpinner = countSpinner;
    }

    @Override
    public final void run() {
        MainActivity.refreshStatusSpinner(activity, modelSpinner, sizeSpinner, qualitySpinner, statusText, countSpinner);
    }
}

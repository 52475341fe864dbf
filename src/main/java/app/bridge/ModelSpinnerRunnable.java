/*
 * Runnable that stores the activity, four spinners, a status text view and a format spinner, and
 * when run passes them in the same order to the static MainActivity.refreshModelSpinner. It holds
 * references only, so the call sees the widgets' state when it runs, on whatever thread executes
 * it.
 */
package app.bridge;

import android.widget.Spinner;
import android.widget.TextView;

import com.pellerio.gptimage2.MainActivity;

public final class ModelSpinnerRunnable implements Runnable {
    public final MainActivity activity;
    public final Spinner modelSpinner;
    public final Spinner sizeSpinner;
    public final Spinner qualitySpinner;
    public final Spinner styleSpinner;
    public final TextView statusText;
    public final Spinner formatSpinner;

    public ModelSpinnerRunnable(MainActivity activity, Spinner modelSpinner, Spinner sizeSpinner, Spinner qualitySpinner, Spinner styleSpinner, TextView statusText, Spinner formatSpinner) {
        this.activity = activity;
        this.modelSpinner = modelSpinner;
        this.sizeSpinner = sizeSpinner;
        this.qualitySpinner = qualitySpinner;
        this.styleSpinner = styleSpinner;
        this.statusText = statusText;
        this.formatSpinner = formatSpinner;
    }

    @Override
    public final void run() {
        MainActivity.refreshModelSpinner(activity, modelSpinner, sizeSpinner, qualitySpinner, styleSpinner, statusText, formatSpinner);
    }
}

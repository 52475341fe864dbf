/*
 * Runnable that, when run, forwards the activity, a type spinner, a status text view, a size
 * spinner and a count spinner to the static MainActivity.refreshTypeSpinner, in constructor order.
 * Only references are held, so the call sees the widgets as they are then.
 */
package app.bridge;

import android.widget.Spinner;
import android.widget.TextView;

import com.pellerio.gptimage2.MainActivity;

public final class TypeSpinnerRunnable implements Runnable {
    public final MainActivity activity;
    public final Spinner typeSpinner;
    public final TextView statusText;
    public final Spinner sizeSpinner;
    public final Spinner countSpinner;

    public TypeSpinnerRunnable(MainActivity activity, Spinner typeSpinner, TextView statusText, Spinner sizeSpinner, Spinner countSpinner) {
        this.activity = activity;
        this.typeSpinner = typeSpinner;
        this.statusText = statusText;
        this.sizeSpinner = sizeSpinner;
        this.countSpinner = countSpinner;
    }

    @Override
    public final void run() {
        MainActivity.refreshTypeSpinner(activity, typeSpinner, statusText, sizeSpinner, countSpinner);
    }
}

/*
 * Click listener that holds the activity, the prompt field and six spinners and, on each click,
 * passes them with the clicked view to the static MainActivity.onGenerateClick. It keeps
 * references only, so the handler reads whatever the widgets contain at click time, not at
 * construction.
 */
package app.bridge;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.pellerio.gptimage2.MainActivity;

public final class GenerateClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText promptInput;
    public final Spinner modelSpinner;
    public final Spinner sizeSpinner;
    public final Spinner qualitySpinner;
    public final Spinner styleSpinner;
    public final Spinner formatSpinner;
    public final Spinner countSpinner;

    /**
     * Arguments are stored in the same order onClick forwards them, with the clicked view appended
     * last.
     */
    public GenerateClickListener(MainActivity activity, EditText promptInput, Spinner modelSpinner, Spinner sizeSpinner, Spinner qualitySpinner, Spinner styleSpinner, Spinner formatSpinner, Spinner countSpinner) {
        this.activity = activity;
        this.promptInput = promptInput;
        this.modelSpinner = modelSpinner;
        this.sizeSpinner = sizeSpinner;
        this.qualitySpinner = qualitySpinner;
        this.styleSpinner = styleSpinner;
        this.formatSpinner = formatSpinner;
        this.countSpinner = countSpinner;
    }

    @Override
    public final void onClick(View sourceView) {
        MainActivity.onGenerateClick(activity, promptInput, modelSpinner, sizeSpinner, qualitySpinner, styleSpinner, formatSpinner, countSpinner, sourceView);
    }
}

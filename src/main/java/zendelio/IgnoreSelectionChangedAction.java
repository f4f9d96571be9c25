package zendelio;

import org.eclipse.jface.action.Action;

/**
 * The pin: while checked, the view ignores selections and builds.
 */
public class IgnoreSelectionChangedAction extends Action {

    public IgnoreSelectionChangedAction(String text) {
        super(text, AS_CHECK_BOX);
        setToolTipText(text);
    }

    @Override
    public void run() {
        ElfAnalyzerView.getInstance().setHandleSelectionChangedEvents(!isChecked());
    }
}

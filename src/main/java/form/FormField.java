package form;

import android.view.View;

import java.util.List;

import input.FieldSpinnerListener;
import input.InputViewType;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One input of a form: its type, value, state and callbacks. Java, so that Kotlin callers may read
 * getTextValue() and getInputType() as properties.
 */
public interface FormField {

    /**
     * Only the clickable types (InputTypeUtils.hasIcon) show the end arrow; this listener hears
     * the field's taps.
     */
    void setClickListener(View.OnClickListener listener);

    /**
     * The listener gets the checkbox's new state; DeveloperSettingsFragment saves it as "true" or
     * "false".
     */
    void setSelectListener(Function1<? super Boolean, Unit> listener);

    void setItems(List<String> items, FieldSpinnerListener listener, boolean selectFirstItem);

    void setClickEnabled(boolean enable);

    void applyEnabled(boolean isEnable);

    /**
     * Callers that only show a value use setValue(text), which passes false.
     */
    void setValue(String text, boolean requestFocus);

    /** Shows the value without taking the focus. */
    default void setValue(String text) {
        setValue(text, false);
    }

    void setValueWithAnimation(String text, boolean animate);

    boolean getBooleanValue();

    InputViewType getInputType();

    String getTextValue();

    void showProgress();

    void hideProgress();

    void selectItem(int position, boolean triggerListener);

    void clear();

    void setCheckbox(boolean select);

    void setErrorTextResId(int errorId);

    void setInputViewType(InputViewType inputViewType);

    void setRequired(boolean required);

    void setTitleHint(String hint);
}

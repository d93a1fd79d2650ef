/*
 * Stand-in for biz.kasual.materialnumberpicker.MaterialNumberPicker, which no registry here
 * serves: a plain NumberPicker set up through the Builder calls that AdminMode makes.
 */
package biz.kasual.materialnumberpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.NumberPicker;

public class MaterialNumberPicker extends NumberPicker {

    public MaterialNumberPicker(Context context) {
        super(context);
    }

    public static class Builder {
        private final MaterialNumberPicker picker;
        private int default_value;
        private boolean wrap;

        public Builder(Context context) {
            picker = new MaterialNumberPicker(context);
        }

        public Builder minValue(int value) {
            picker.setMinValue(value);
            return this;
        }

        public Builder maxValue(int value) {
            picker.setMaxValue(value);
            return this;
        }

        public Builder defaultValue(int value) {
            default_value = value;
            return this;
        }

        public Builder backgroundColor(int color) {
            picker.setBackgroundColor(color);
            return this;
        }

        // NumberPicker takes no divider colour, so a fully transparent one hides the dividers.
        public Builder separatorColor(int color) {
            // Only a fully transparent colour has an effect here; any other colour leaves the
            // dividers unchanged, unlike the library's picker, which applies the colour it is
            // given.
            if (Color.alpha(color) == 0) picker.setSelectionDividerHeight(0);
            return this;
        }

        public Builder textColor(int color) {
            picker.setTextColor(color);
            return this;
        }

        // In sp, as text sizes are given elsewhere.
        public Builder textSize(float size) {
            picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                    picker.getResources().getDisplayMetrics()));
            return this;
        }

        public Builder enableFocusability(boolean focusable) {
            picker.setDescendantFocusability(focusable ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            return this;
        }

        public Builder wrapSelectorWheel(boolean wrap) {
            this.wrap = wrap;
            return this;
        }

        // The value and wrapping are set last, once the range is known.
        public MaterialNumberPicker build() {
            picker.setValue(default_value);
            picker.setWrapSelectorWheel(wrap);
            return picker;
        }
    }
}

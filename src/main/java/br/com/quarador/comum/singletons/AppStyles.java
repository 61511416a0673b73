/*
 * Singleton that loads one default typeface from the app's assets on first use and applies it to
 * text widgets. A single widget can be styled, or a whole view tree walked recursively so every
 * text view inside picks up the font. The font is cached in a field, so the asset is read once per
 * instance.
 */
package br.com.quarador.comum.singletons;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import lombok.Data;

@Data
public class AppStyles {

    private static AppStyles instance;
    private AppStyles() { }

    public static synchronized AppStyles getInstance(){
        if (instance == null) {
            instance = new AppStyles();
        }
        return instance;
    }

    private Typeface fontePadrao;


    public Typeface getFontePadrao() {
        if (fontePadrao == null) {
            fontePadrao = Typeface.createFromAsset(AppModel.getInstance().getContext().getAssets(), "fonts/default-font.ttf");
        }
        return fontePadrao;
    }

    public void formatarFonte(TextView textView) {
        textView.setTypeface(getFontePadrao());
    }

    public void formatarFonte(Button button) {
        button.setTypeface(getFontePadrao());
    }

    public void formatarFonte(EditText editText) {
        editText.setTypeface(getFontePadrao());
    }

    /**
     * Button and EditText extend TextView, so they are tested before TextView; all three branches
     * set the same font. Only ViewGroups are recursed into, so nesting depth sets the recursion
     * depth.
     */
    public void formatarControles(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof Button) {
                formatarFonte((Button) view);
            } else if (view instanceof EditText) {
                formatarFonte((EditText) view);
            } else if (view instanceof TextView) {
                formatarFonte((TextView) view);
            } else if (view instanceof ViewGroup) {
                formatarControles((ViewGroup) view);
            }

        }
    }
}

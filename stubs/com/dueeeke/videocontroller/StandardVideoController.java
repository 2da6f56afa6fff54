// Stand-in for the changed copy of the dueeeke player library (not served here): the player's controls,
// a back and a next button tagged exo_back and exo_next.
package com.dueeeke.videocontroller;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

public class StandardVideoController<T> extends LinearLayout {
    private final Button back;
    private final Button next;

    public StandardVideoController(Context context) {
        super(context);
        setGravity(Gravity.BOTTOM);
        back = control(context, "Back", "exo_back");
        next = control(context, "Next", "exo_next");
    }

    private Button control(Context context, String word, String tag) {
        Button button = new Button(context);
        button.setText(word);
        button.setTag(tag);
        addView(button);
        return button;
    }

    public void setClickListener(OnClickListener listener) {
        back.setOnClickListener(listener);
        next.setOnClickListener(listener);
    }
}

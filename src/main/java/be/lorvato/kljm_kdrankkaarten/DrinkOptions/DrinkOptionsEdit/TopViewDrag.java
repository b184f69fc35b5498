/*
 * A RelativeLayout that, after normal drag dispatch, also hands drag start and end events to a
 * settable listener.
 */
package be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOptionsEdit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class TopViewDrag extends RelativeLayout {
    public View.OnDragListener listener;

    public TopViewDrag(Context c) {
        super(c);
    }

    public TopViewDrag(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopViewDrag(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        boolean result = super.dispatchDragEvent(event);
        // Forwards only when some child or this view accepted the event and a listener is set.
        // Other actions are never forwarded.
        if (result && (event.getAction() == DragEvent.ACTION_DRAG_STARTED || event.getAction() == DragEvent.ACTION_DRAG_ENDED) && listener != null)
            listener.onDrag(this, event);
        return result;
    }
}

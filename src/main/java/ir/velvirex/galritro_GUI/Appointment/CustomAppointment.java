/*
 * A reusable appointment card: a LinearLayout that inflates the custom_appointment layout into
 * itself and fills it through setters. Every constructor calls init, which binds the child views
 * once. The setters then write text or colours straight into those views and return the same
 * instance, so a card can be built in one chained expression.
 */
package ir.velvirex.galritro_GUI.Appointment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.velvirex.R;

public class CustomAppointment extends LinearLayout {
    private LinearLayout lnrRoot;
    private TextView name, status, description, month, day, time, description_icon;
    private View border;

    public CustomAppointment(Context context) {
        super(context);
        init(context);
    }

    public CustomAppointment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomAppointment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this with attachToRoot true adds the inflated children directly under this view,
        // and the returned v is this view itself. The lookups below therefore search the new
        // children, and a missing id leaves its field null, so the matching setter would throw.
        View v = inflater.inflate(R.layout.custom_appointment, this, true);
        lnrRoot = v.findViewById(R.id.lnrRoot);
        status = v.findViewById(R.id.status);
        name = v.findViewById(R.id.name);
        description = v.findViewById(R.id.description);
        month = v.findViewById(R.id.month);
        day = v.findViewById(R.id.day);
        time = v.findViewById(R.id.time);
        description_icon = v.findViewById(R.id.description_icon);
        // The indicator view is kept as border and is the view that setBorderColor paints.
        border = v.findViewById(R.id.indicator);
    }

    /**
     * Each setter returns this so calls chain, e.g.
     * setName("A").setTime("10:00").setBorderColor(c).
     */
    public CustomAppointment setName(String s) {
        this.name.setText(s);
        return this;
    }

    public CustomAppointment setStatus(String s) {
        this.status.setText(s);
        return this;
    }

    public CustomAppointment setDescription(String s) {
        this.description.setText(s);
        return this;
    }

    public CustomAppointment setDay(String s) {
        this.day.setText(s);
        return this;
    }

    public CustomAppointment setMonth(String s) {
        this.month.setText(s);
        return this;
    }

    public CustomAppointment setTime(String s) {
        this.time.setText(s);
        return this;
    }

    public CustomAppointment setBorderColor(int color) {
        this.border.setBackgroundColor(color);
        return this;
    }

    /**
     * Only the status text colour changes; its background is untouched.
     */
    public CustomAppointment setStatusColor(int color) {
        this.status.setTextColor(color);
        return this;
    }
}

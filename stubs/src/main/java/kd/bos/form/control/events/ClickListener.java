// Stand-in for the platform: hears clicks on a button.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}

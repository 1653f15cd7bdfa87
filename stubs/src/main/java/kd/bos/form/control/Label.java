// Stand-in for the platform: a label.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        show("text " + getKey() + ": " + text);
    }
}

// Stand-in for the platform: the button the user pressed; OK answers Yes.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}

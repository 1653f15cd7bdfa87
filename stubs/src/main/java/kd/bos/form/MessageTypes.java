// Stand-in for the platform: the look of a message.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}

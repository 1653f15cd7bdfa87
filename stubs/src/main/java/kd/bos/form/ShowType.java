// Stand-in for the platform: how a form opens.
package kd.bos.form;

public enum ShowType {
    NewWindow, InContainer, MainNewTabPage, Modal, Floating
}

// Stand-in for the platform: a plug-in of a form.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    IFormView getView();
}

// Stand-in for the platform: actions sent to the client side of a form.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    void invokeControlMethod(String key, String method, Object... args);

    void preInvokeControlMethod(String key, String method, Object... args);
}

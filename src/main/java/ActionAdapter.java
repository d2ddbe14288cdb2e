import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;

/**
 * Binds a Swing action to a public no-argument method, looked up by name on the target once, when
 * the action is built.
 */
public class ActionAdapter extends AbstractAction {
    private Object mTarget;
    private Method mMethod;
    /** 
     * Construct an ActionAdapter object that will perform a given method name of an object when it has been selected.
     * 
     * @param target The Object to call the given method name on when the action occurs.
     * @param actionCommand The name of the method of the Object to call when the action occurs.
     * @param name The name shown for the action.
     */
    public ActionAdapter(Object target, String actionCommand, String name) {
        mTarget = target;
	putValue("Name", name);

        try {
            mMethod = mTarget.getClass().getMethod(actionCommand);
        }
        catch (NoSuchMethodException ex) {
            // Without a matching method the action is inert: actionPerformed then does nothing.
            mMethod = null;
        }
    }
    /** 
     * Action Listener interface for menus and buttons. Calls the specified method name of an object when selected.
     * 
     * @param e The event to process.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            if (mMethod != null) {
                mMethod.invoke(mTarget);
            }
        }
        catch (Exception ex) {
            // Anything thrown by the called method is printed and swallowed, so the menu or button
            // stays usable.
            ex.printStackTrace();
        }
    }
};

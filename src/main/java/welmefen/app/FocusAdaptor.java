/*
 * Saves the current focus manager's default forward and backward traversal keystrokes when built,
 * so disableTraversalKeys can clear them globally and enableTraversalKeys can put the saved sets
 * back. Build the adaptor before disabling, since one built later would capture the empty sets.
 */
package welmefen.app;

import java.awt.AWTKeyStroke;
import java.awt.KeyboardFocusManager;
import java.util.Collections;
import java.util.Set;

public class FocusAdaptor {
	
	private Set<? extends AWTKeyStroke> forwardKeySet;
	private Set<? extends AWTKeyStroke> backwardKeySet;
    private KeyboardFocusManager manager;
    
    public FocusAdaptor()
    {
    	// The sets are read only once, here, so enableTraversalKeys overwrites any default keys
    	// changed elsewhere after construction.
    	manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    	forwardKeySet = manager.getDefaultFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
    	backwardKeySet = manager.getDefaultFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS);
    }
    
    /**
     * Prevents any traversal keys (Tab, etc.) from moving the focus set 
     */
    public void disableTraversalKeys()
    {
    	// This affects components that inherit the manager's default traversal keys, not only one
    	// component.
    	Set<? extends AWTKeyStroke> emptySet = Collections.emptySet();
	    manager.setDefaultFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, emptySet);
	    manager.setDefaultFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, emptySet);
    }
    
    /**
     * Restores the previous traversal key system settings
     */
    public void enableTraversalKeys()
    {
    	manager.setDefaultFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, forwardKeySet);
	    manager.setDefaultFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, backwardKeySet);
    }
}

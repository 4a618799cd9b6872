// Stand-in for the vendor epona IPC framework (no registry serves it): a request for an action of a component.
package com.oplus.epona;

public final class g_2 {
    private final String componentName;
    private final String actionName;

    public g_2(String componentName, String actionName) {
        this.componentName = componentName;
        this.actionName = actionName;
    }

    /** The component name. */
    public String l() {
        return componentName;
    }

    /** The action name. */
    public String j() {
        return actionName;
    }
}

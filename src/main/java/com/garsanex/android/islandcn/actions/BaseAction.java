/*
 * Abstract base for actions: stores a name, label and description, leaves execute to subclasses,
 * and reports no confirmation step unless a subclass overrides isConfirmable.
 */
package com.garsanex.android.islandcn.actions;

abstract public class BaseAction {

    /**
     * Protected so subclasses can assign it directly, as RollAction.setName does.
     */
    protected String name;
    private String label, description;

    public abstract void execute();

    public void setLabel(String newLabel)
    {
        label = newLabel;
    }

    public String getLabel()
    {
        return label;
    }

    public void setDescription(String newDescription)
    {
        description = newDescription;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean isConfirmable() {
        return false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

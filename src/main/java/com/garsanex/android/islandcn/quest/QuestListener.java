/*
 * A quest UI element implements this contract: setters push its icon, text, enabled and visible
 * state, getters supply its labels, and checkCondition tests a QuestCondition using a result flag.
 */
package com.garsanex.android.islandcn.quest;

public interface QuestListener {
    void setIcon(String name);
    void setText(String name, String params);
    void setEnabled(boolean enabled);
    void setVisible(boolean visible);
    String getName();
    String getSubtitle();
    String getAvatarPath();
    String getTitleText();
    boolean isActive();
    boolean checkCondition(QuestCondition condition, int resultFlag);
}
